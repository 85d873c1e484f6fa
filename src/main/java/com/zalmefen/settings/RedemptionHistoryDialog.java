/*
 * Shows the signed-in user's redemption history as a list grouped by month, newest first. The
 * constructor builds the views and sends the first request. onThreadCompleted adds each page of
 * results to redeemedOffersArray and asks for the next page, moving the offset on by that page's
 * size, until an empty page arrives. makeGroupsOfData then sorts the collected offers and splits
 * them into month groups in monthsArrayList and monthsDataHashMap, the same two objects the
 * adapter received in its constructor. Tapping an offer opens a detail dialog for it, and the
 * close text cancels the dialog.
 */
package com.zalmefen.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.sabbentertainer.R;
import com.zalmefen.startup.InterfaceAddFragmentRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RedemptionHistoryDialog extends Dialog implements View.OnClickListener,OnThreadCompleted,ExpandableListView.OnChildClickListener{
	
	private TextView tvClose; 
	private AsyncTask<Void, Void, String> dataLoadingThread;
	private ExpandableListView listViewExpendableList;
	private ArrayList<JSONObject> redeemedOffersArray;
	private ArrayList<Date> monthsArrayList;
	/**
	 * Keys are group positions 0, 1, 2 and so on, matching indexes in monthsArrayList, so the
	 * adapter can look up the offers of the group it is drawing.
	 */
	private HashMap<Integer, ArrayList<JSONObject>> monthsDataHashMap;
	private RedemptionHistoryExpandleAdaptor listViewExpendableAdaptor;
	private View includerNoRedeemsOffers;
	
	private String curentLat = "0";
	private String currentLong = "0";
	private String limitPerPage = "20";
	/**
	 * Offset of the next page, moved on by the length of each non-empty page; with a limit of 20,
	 * pages of 20, 20 and 5 rows request offsets 0, 20, 40 and then 45.
	 */
	private int pageOffSet = 0;
	private Context context;
	private SharedPreferences passingByPrefs;
	private ProgressBar progreesBarLoading;
	
	private static final int THREAD_ID_REDEEMS_OFFERS = 1;
	
    private SimpleDateFormat dateTimeFormator;
	
	@SuppressLint({ "UseSparseArrays", "SimpleDateFormat" })
	public RedemptionHistoryDialog(Context context) {
	    super(context,R.style.dialog_style_animation);
	    setContentView(R.layout.layout_dialog_redemption_hsitory);
	    // Parses the "date" field of every offer; the trailing z accepts a general time-zone
	    // suffix, and Locale.ENGLISH makes parsing ignore the device language.
	    dateTimeFormator = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz",Locale.ENGLISH);
		this.context = context;
		this.passingByPrefs = context.getSharedPreferences("sabb_entertainer_preferences", Context.MODE_PRIVATE);
		redeemedOffersArray = new ArrayList<JSONObject>();
		monthsArrayList = new ArrayList<Date>();
		monthsDataHashMap = new HashMap<Integer, ArrayList<JSONObject>>();
		// Must run before the progress bar is shown below, because setScreenViews is what looks up
		// progreesBarLoading.
		setScreenViews();
		
		try {
			FlurryAgent.logEvent("ScreenRedemptionHistory");
		} catch (Exception e) {}
		
		redeemedOffersArray.clear();
		progreesBarLoading.setVisibility(View.VISIBLE);
		loadData();
	}
	
	
	private void loadData()
	{
		loadRedeemsOffers();
	}
	@SuppressLint("InlinedApi")
	private void loadRedeemsOffers()
	{
		try {
			
			String urlPost = "?user_id="+LoginUserInfo.getUserID(context)+
    				"&currency="+LoginUserInfo.getCurrencyCode(context)+"&language="+LoginUserInfo.getSystemLanguage(context)+"&session_token="+LoginUserInfo.getSessionToken(context);
			
			// Latitude and longitude fall back to "0" when the preferences never stored them.
			curentLat = passingByPrefs.getString("latitude", "0");
			currentLong = passingByPrefs.getString("longitude", "0");
			
			urlPost = urlPost+"&lat="+curentLat+"&lng="+currentLong+"&limit="+limitPerPage+"&offset="+pageOffSet+"&wlcompany="+"SAAB";
			
			dataLoadingThread = new PostGetRequestAsyncThread(this, null, WebservicesLinks.getAllRedeemsOffer(LoginUserInfo.getUserID(context))+urlPost, THREAD_ID_REDEEMS_OFFERS);
			// From Honeycomb on, plain execute runs tasks one after another on a shared serial
			// executor, so the thread pool is chosen there; older versions use execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){ dataLoadingThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null); }
			else{dataLoadingThread.execute((Void[])null);}  
		}
		      
	   catch (Exception e) {
	}
	
		
    }
	
	private void setScreenViews()
	{
		progreesBarLoading = (ProgressBar)findViewById(R.id.progressbar_load_data);
		
		includerNoRedeemsOffers = findViewById(R.id.includer_no_redeems_offer);
		
		tvClose = (TextView)findViewById(R.id.tv_popup_ok);
		tvClose.setOnClickListener(this);
		listViewExpendableList = (ExpandableListView)findViewById(R.id.expandableListView_history);
		listViewExpendableAdaptor = new RedemptionHistoryExpandleAdaptor(getContext(), monthsArrayList ,monthsDataHashMap);
		listViewExpendableList.setAdapter(listViewExpendableAdaptor);
        listViewExpendableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// consume group clicks so the month groups stay expanded
				return true;
			}
		}) ;
		
		listViewExpendableList.setOnChildClickListener(this);
		
	}

	@Override
	public void onClick(View clickedView) {


		if (clickedView == tvClose) {

			cancel();
		}
	}


	@Override
	public void onThreadCompleted(String result, int threadId) {


		// A null result counts as a failed request and goes to the else branch.
		if (result != null) {
			if(threadId == THREAD_ID_REDEEMS_OFFERS)
			{
				try{
					JSONObject tempJsonObj = new JSONObject(result);
					if(tempJsonObj.has("results"))
					{
						JSONArray temJsonArray = tempJsonObj.getJSONArray("results");
						if(temJsonArray != null)
						{
							for(int i=0;i<temJsonArray.length();i++)
							{
								redeemedOffersArray.add(temJsonArray.getJSONObject(i));
							}
						}
						// an empty page means all pages are loaded
						if(temJsonArray.length() == 0){

							// Grouping runs only after the final empty page, so the month list and
							// map are filled once, from the complete list.
							makeGroupsOfData();

							if(progreesBarLoading != null)
							{
								progreesBarLoading.setVisibility(View.GONE);
							}
						}

						else{
							pageOffSet = pageOffSet +  temJsonArray.length();
							loadData();

						}
					}
				}catch(Exception e)
				{
					// A parse error stops the paging and hides the spinner without showing the
					// pages already collected.
					if(progreesBarLoading != null)
					{
						progreesBarLoading.setVisibility(View.GONE);
					}
				}
			}

		}
		
		else
		{
			// a failed page ends the paging: the pages loaded before it are shown
			if(redeemedOffersArray.size() > 0)
			{
				makeGroupsOfData();
			}
			if(progreesBarLoading != null)
			{
				progreesBarLoading.setVisibility(View.GONE);
			}
		}
	}
	
	private void makeGroupsOfData()
	{
		try {
		
		// Shows the no-offers view when the list is empty; the loop below then adds no groups
		// because it does not run.
		setOutletsViews();
		sortReddmsOffersArray();
		
		// prevDate starts as the date of the first, newest offer; grouping relies on the sort
		// above so that offers of one month sit next to each other.
		Date prevDate = null;
		if(redeemedOffersArray.size()>0)
		{
			prevDate = dateTimeFormator.parse(redeemedOffersArray.get(0).getString("date"));
		}
		
		// group the sorted offers by month and year
		ArrayList<JSONObject> tempJsonArryList = new ArrayList<JSONObject>();
		for(int i=0;i<redeemedOffersArray.size();i++)
		{
			Date tmepDate = dateTimeFormator.parse(redeemedOffersArray.get(i).getString("date"));
			// An offer joins the open group while its year and month match prevDate; otherwise the
			// finished group is stored under the next position and a new group starts. For three
			// offers, two in one month and one in the month before, the third offer closes group 0
			// with two offers and opens group 1.
			if((prevDate.getYear() == tmepDate.getYear()) && (prevDate.getMonth() == tmepDate.getMonth()))
			{
				tempJsonArryList.add(redeemedOffersArray.get(i));
			}
			else{
				monthsArrayList.add(prevDate);
				monthsDataHashMap.put(monthsArrayList.size()-1, tempJsonArryList);
				tempJsonArryList = new ArrayList<JSONObject>();
				prevDate = tmepDate;
				tempJsonArryList.add(redeemedOffersArray.get(i));
				
			}
			// The last offer also closes the open group, since no later offer would reach the else
			// branch; a single offer yields one group of one.
			if(i == redeemedOffersArray.size()-1)
			{
				monthsArrayList.add(tmepDate);
				monthsDataHashMap.put(monthsArrayList.size()-1, tempJsonArryList);
				tempJsonArryList = new ArrayList<JSONObject>();
			}
		}
		
		listViewExpendableAdaptor.setAdaptorData(monthsArrayList, monthsDataHashMap);
		listViewExpendableAdaptor.notifyDataSetChanged();
		
		// Every group is expanded at once, and the group click listener keeps them expanded.
		for (int i=0; i < listViewExpendableAdaptor.getGroupCount(); i++)
		{
			listViewExpendableList.expandGroup(i);
		}
		
		} catch (Exception e) {
		}
	}
	
	
	private void setOutletsViews()
	{
		if(redeemedOffersArray.size()==0)
		{
			includerNoRedeemsOffers.setVisibility(View.VISIBLE);
		}
		else{
			includerNoRedeemsOffers.setVisibility(View.GONE);
		}
	}
	
	private void sortReddmsOffersArray()
	{
		try {
			// newest first
			Collections.sort(redeemedOffersArray,new Comparator<JSONObject>() {

				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					int resulat = -1;
				      try {
				    	  // Comparing rhs to lhs reverses the natural date order, giving newest
				    	  // first; if either date fails to parse, -1 is returned.
				    	  resulat = dateTimeFormator.parse(rhs.getString("date")).compareTo(dateTimeFormator.parse(lhs.getString("date")));
					} catch (Exception e) {
					}
				      return resulat;
				}
			});
	
		} catch (Exception e) {
		}
	}

	public void filterChenged(CompoundButton buttonView, boolean isChecked) {
		
	}

	public void setFraqmentAddRequestListener(
			InterfaceAddFragmentRequest fraqmentAddListenr) {
		
	}


	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		if(monthsDataHashMap!=null && monthsDataHashMap.size()>0)
		{
			try {
				// groupPosition and childPosition index straight into monthsDataHashMap; any
				// lookup failure is swallowed and no dialog opens.
				RedeemptionDetailDialog detailDialog = new RedeemptionDetailDialog(context, monthsDataHashMap.get(groupPosition).get(childPosition));
				detailDialog.show();
			} catch (Exception e) {}
		}
		
		// Returning false leaves the click unconsumed by this listener.
		return false;
	}
	

}
