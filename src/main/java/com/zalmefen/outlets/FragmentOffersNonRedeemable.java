/*
 * Shows a paged, pull-to-refresh list of outlets whose top offer is not redeemable. Pages come
 * from the outlets web service, with category and sort filters read from shared preferences, and
 * only rows whose top_offer_redeemability is "0" are kept. Every reload path (resume with an empty
 * list, filter or location broadcast, swipe refresh) cancels a running request, resets pageOffSet
 * and isEndOfData, and calls loadMoreOffers. onThreadCompleted then clears the list for offset 0
 * and appends rows, and scrolling to the bottom fetches the next page. The raw first-page response
 * is cached and shown on resume before the network answers.
 */
package com.zalmefen.outlets;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.facebook.Session;
import com.zalmefen.common.ConnectionDetector;
import com.zalmefen.common.DialogCommon;
import com.zalmefen.common.EntertainerConstants;
import com.zalmefen.common.LocationAdaptorDetector;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.LoginActivity;
import com.zalmefen.sabbentertainer.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentOffersNonRedeemable extends Fragment implements OnClickListener, OnThreadCompleted, OnItemClickListener, OnRefreshListener,OnScrollListener{
	
	/**
	 * Thread id passed to the request and matched in onThreadCompleted to route the response.
	 */
	private static final int THREAD_ID_MORE_OFFERS = 0;
	private View view;
	private SwipeRefreshLayout swipeLayout;
	private SharedPreferences passingByPrefs;
	private String curentLat="0",currentLong="0";
	private View includerNoMoreOffers;
	private ListView listViewOffers;
	private OffersListViewAdaptor listViewAdaptor;
	private ArrayList<JSONObject> outletsJsonArrayListNonRedeemAble;
	private ProgressBar progreesBarLoadingMore;
	private boolean isBodySelected=true;
    private boolean isKidsSelected=true; 
    private boolean isLeisureSelected=true; 
    private boolean isResturentsSelected=true; 
	private boolean isTravelSelected=true;
    private boolean isServicesSelected=true;
    /**
     * Page size sent as limit; a page shorter than this marks the end of data.
     */
    private int limitPerPage=20;
    /**
     * Counts server rows consumed, not rows kept, so it advances even when most rows are filtered
     * out.
     */
    private int pageOffSet=0;
    /**
     * The single in-flight request; reload paths cancel it and onScroll refuses to start another
     * until it is FINISHED.
     */
    private AsyncTask<Void, Void, String> dataRequestThread;
    private boolean isFilterNearMe=true,isFilterAlphaBaticaly=false;
    private boolean isEndOfData=false;
	public static FragmentOffersNonRedeemable newInstance() {
		FragmentOffersNonRedeemable fragmentOffers=new FragmentOffersNonRedeemable();
		Bundle args = new Bundle();
		fragmentOffers.setArguments(args);
		return fragmentOffers;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Filter flags must be read before any request builds its URL; passingByPrefs is already
		// set because onCreate runs earlier.
		loadFilterPreference();
		// Both receivers are registered here and unregistered in onDestroyView, so broadcasts only
		// reach the fragment while it has a view and an activity.
		getActivity().registerReceiver(filterCahnegListener, new IntentFilter("filter_change_intent"));
		getActivity().registerReceiver(screenBroadcastReciver, new IntentFilter("zalmefen.sabbentertainer.location.change"));
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.layout_fragment_offers,container, false);
		// The list is recreated with each view, so onResume finds it empty and reloads from cache
		// and network.
		outletsJsonArrayListNonRedeemAble= new ArrayList<JSONObject>();
		setScreenViews(view);
		
		return view;
		}

	private void setScreenViews(View view) {
		
		includerNoMoreOffers = view.findViewById(R.id.includer_no_more_offers);
		listViewOffers=(ListView)view.findViewById(R.id.listview_offers);
				
		View footer=getActivity().getLayoutInflater().inflate(R.layout.layout_includer_loading_more, null, false);
		// The footer holds the load-more progress bar and is not selectable; it also counts in the
		// item total that onScroll compares against.
		listViewOffers.addFooterView(footer,null,false);
		listViewOffers.setFooterDividersEnabled(false);
		listViewAdaptor=new OffersListViewAdaptor(getActivity());
		listViewOffers.setAdapter(listViewAdaptor);
		listViewOffers.setOnItemClickListener(this);
		progreesBarLoadingMore=(ProgressBar)view.findViewById(R.id.progressbar_load_more_data);
		
		listViewOffers.setOnScrollListener(this);
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container_outlets);
		swipeLayout.setOnRefreshListener(this);
		
		swipeLayout.setColorScheme(R.color.color_standard_blue,R.color.color_standard_blue_light,
        R.color.color_standard_blue,R.color.color_standard_blue_tras);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		passingByPrefs = getActivity().getSharedPreferences("sabb_entertainer_preferences", Context.MODE_PRIVATE);
	}
		
	/**
	 * A broadcast carrying a "location" extra triggers a country reload; any other filter
	 * broadcast rereads the filter flags before reloading.
	 */
	private BroadcastReceiver filterCahnegListener=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getExtras()!=null && intent.getExtras().containsKey("location")){
				filterCountryChenged();
			}else
				loadFilteredValues();
		}
	};
	
	
	/**
	 * Rereads the filters, cancels the running request, empties the list on screen immediately,
	 * then requests page zero.
	 */
	protected void loadFilteredValues() {
		loadFilterPreference();
		if(dataRequestThread!=null && dataRequestThread.getStatus()==Status.RUNNING)
			dataRequestThread.cancel(true);
		
		showProgressBarTop();
		hideProgressBarMore();
		isEndOfData=false;
		pageOffSet=0;
		clearAllArraysData();
		listViewAdaptor.setOffersJsaonArray(outletsJsonArrayListNonRedeemAble);
		listViewAdaptor.notifyDataSetChanged();
		loadMoreOffers();
	}
	
	private void loadFilterPreference(){
		isBodySelected=passingByPrefs.getBoolean("body_cat", true);
		isKidsSelected=passingByPrefs.getBoolean("kids_cat", true);
		isLeisureSelected=passingByPrefs.getBoolean("leasure_cat", true);
		isResturentsSelected=passingByPrefs.getBoolean("resturents_cat", true);
		isTravelSelected=passingByPrefs.getBoolean("travel_cat", true);
		isServicesSelected=passingByPrefs.getBoolean("services_cat", true);
		isFilterNearMe=passingByPrefs.getBoolean("filter_near_me", true);
		isFilterAlphaBaticaly=passingByPrefs.getBoolean("filter_alpha", false);
	}

	@Override
	public void onDestroyView() {
		try{
			if(screenBroadcastReciver!=null)
				getActivity().unregisterReceiver(screenBroadcastReciver);
			if(filterCahnegListener!=null)
				getActivity().unregisterReceiver(filterCahnegListener);
		}catch(Exception e){
			
		}
		super.onDestroyView();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when nothing is shown, so returning to a populated list keeps its scroll
		// position and pages.
		if(outletsJsonArrayListNonRedeemAble.size()==0){
			if(dataRequestThread!=null && dataRequestThread.getStatus()==Status.RUNNING)
				dataRequestThread.cancel(true);
			showProgressBarTop();
			clearAllArraysData();
			isEndOfData=false;
			pageOffSet=0;
			// Cached rows appear first; the network response for offset 0 then clears and replaces
			// them in onThreadCompleted.
			loadDataFromPreferences();
			loadMoreOffers();
		}
	}
	
	private void loadDataFromPreferences(){
		// A null result (no cache yet) leaves the list and the empty-state view untouched.
		String result = PrefrenceDataForOffersSync.getLockedOffersList(getActivity());
		if(result!=null){
			try{
				JSONObject tempJsonObj=new JSONObject(result);
				// A cached 403 error response logs the user out rather than showing rows.
				if(tempJsonObj.has("status") && tempJsonObj.getString("status").equals("error") && tempJsonObj.getInt("status_code")==403){
					logOutUser();
				}else{
					if(tempJsonObj.has("results")){
						JSONArray temJsonArray = tempJsonObj.getJSONArray("results");
						if(temJsonArray!=null){
							clearAllArraysData();
							for(int i=0;i<temJsonArray.length();i++){
								if(temJsonArray.getJSONObject(i).optString("top_offer_redeemability").equals("0")){
									outletsJsonArrayListNonRedeemAble.add(temJsonArray.getJSONObject(i));
								}
							}
						}
					}
				}
			}catch(Exception e){}
			// Runs even when parsing fails, so the empty-state view reflects whatever the list
			// holds.
			addOutletsViews();
		}
	}
	
	@SuppressLint("InlinedApi")
	private void loadMoreOffers() {
		curentLat=passingByPrefs.getString("latitude", "0");
		currentLong=passingByPrefs.getString("longitude", "0");
		String currency=LoginUserInfo.getCurrencyCode(getActivity());
		String language=LoginUserInfo.getUserLanguage(getActivity());
		String locationId=LoginUserInfo.getUserLocation(getActivity());
		String redeemability="not_redeemable";
		String category="";
		// Builds repeated category[] parameters, e.g. only Kids and Travel gives
		// "&category[]=Kids&category[]=Travel".
		if(isResturentsSelected)
			category=category+"&category[]=Restaurants%20and%20Bars";
		if(isLeisureSelected)
			category=category+"&category[]=Leisure";
		if(isBodySelected)
			category=category+"&category[]=Body";
		if(isKidsSelected)
			category=category+"&category[]=Kids";
		if(isTravelSelected)
			category=category+"&category[]=Travel";
		if(isServicesSelected)
			category=category+"&category[]=Services";
		// All six selected collapses to the single value All instead of six parameters.
		if(category.contains("Body") && category.contains("Leisure")&& category.contains("Kids")&& category.contains("Restaurants")&& category.contains("Travel")&& category.contains("Services"))
			category="&category[]=All";
		// No category selected still sends an empty category[] parameter.
		if(category.equals("")){
			category="&category[]=";
		}
		String urlPart="";
		boolean isLocationEnabled=LocationAdaptorDetector.getLocationGPSNetworkEnabilty(getActivity());
		// Coordinates are sent only when location is enabled; with it disabled the sort is always
		// alpha without lat and lng, whatever the flags say.
		if(isFilterAlphaBaticaly && isLocationEnabled)
			urlPart=urlPart+"&sort=alpha&lat="+curentLat+"&lng="+currentLong;
		else if(isFilterNearMe && isLocationEnabled)
			urlPart=urlPart+"&sort=default&lat="+curentLat+"&lng="+currentLong;
		else
			urlPart=urlPart+"&sort=alpha";
		
		
		// Offset and limit come from the shared paging state, and the request always asks for
		// not_redeemable outlets with a fixed wlcompany value and the session token.
		dataRequestThread=new PostGetRequestAsyncThread(this, null, WebservicesLinks.getOutletsAllLink()+"?currency="+currency
				+"&location_id="+locationId+category+urlPart+"&language="+language+"&redeemability="+redeemability+"&limit="+limitPerPage+"&offset="+pageOffSet+
				"&wlcompany="+"SAAB"+"&session_token="+LoginUserInfo.getSessionToken(getActivity())
				, THREAD_ID_MORE_OFFERS);
		// From Honeycomb on, the pool executor lets this request run in parallel with other
		// AsyncTasks instead of queuing behind them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			dataRequestThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
		else
			dataRequestThread.execute((Void[]) null);
		// The empty-state view stays hidden while the request runs and is re-evaluated in
		// addOutletsViews.
		includerNoMoreOffers.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View clickedView) {
	}

	
	
	
	@Override
	public void onThreadCompleted(String result, int threadId) {
		// Both indicators are hidden whatever the result; a null result leaves the list unchanged.
		hideProgressBarMore();
		hideProgressBarTop();
		if(result!=null){
			switch(threadId){
			case THREAD_ID_MORE_OFFERS:
						try{
							JSONObject tempJsonObj=new JSONObject(result);
							// A 403 error status means the session is no longer accepted, so the
							// user is logged out.
							if(tempJsonObj.has("status") && tempJsonObj.getString("status").equals("error") && tempJsonObj.getInt("status_code")==403){
								logOutUser();
							}else{
								if(tempJsonObj.has("results")){
									JSONArray temJsonArray = tempJsonObj.getJSONArray("results");
									if(temJsonArray!=null){
										// E.g. with limit 20, a page of 12 rows sets isEndOfData,
										// so onScroll stops requesting.
										if(temJsonArray.length()<limitPerPage)
											isEndOfData=true;
										// Page zero replaces the list and its raw response becomes
										// the cache read by loadDataFromPreferences.
										if(pageOffSet==0){
											clearAllArraysData();
											PrefrenceDataForOffersSync.setLockedOffersList(result,getActivity());
										}
										// E.g. 20 rows returned with 5 marked "0": pageOffSet
										// grows by 20 and the list by 5.
										pageOffSet+=temJsonArray.length();
										// keep only outlets whose top offer is not redeemable
										for(int i=0;i<temJsonArray.length();i++){
											if(temJsonArray.getJSONObject(i).optString("top_offer_redeemability").equals("0")){
												outletsJsonArrayListNonRedeemAble.add(temJsonArray.getJSONObject(i));
											}
										}
									}
								}
							}
						}catch(Exception e){}
				addOutletsViews();
			}				
		}
	}
	
	/**
	 * Clears the active Facebook session and the stored login, then opens LoginActivity and
	 * finishes this activity; each step's exceptions are swallowed separately so the second runs
	 * even if the first fails.
	 */
	private void logOutUser() {
		try{
			Session.getActiveSession().closeAndClearTokenInformation();
		}catch(Exception e){}
		try{
			LoginUserInfo.logOutUser(getActivity());
			Intent intent = new Intent(getActivity(),LoginActivity.class);
			startActivity(intent);
			getActivity().finish();
		}catch(Exception e){}
	}

	/**
	 * Rebinds the adapter to the shared list and toggles the empty-state view on its size.
	 */
	private void addOutletsViews() {
		try{
		listViewAdaptor.setOffersJsaonArray(outletsJsonArrayListNonRedeemAble);
		listViewAdaptor.notifyDataSetChanged();
				if(outletsJsonArrayListNonRedeemAble.size()==0)
					includerNoMoreOffers.setVisibility(View.VISIBLE);
				else
					includerNoMoreOffers.setVisibility(View.GONE);
			}catch(Exception e){}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		hideProgressBarTop();
		FragmentOutletDetail fragmentDetail=null;
		try{
			// The position is checked against the list size because the footer row also produces
			// clicks.
			if(outletsJsonArrayListNonRedeemAble!=null && position<outletsJsonArrayListNonRedeemAble.size() )
				fragmentDetail=new FragmentOutletDetail(outletsJsonArrayListNonRedeemAble.get(position),"locked");
			EntertainerAppClass.getFragmentTabInstance().onAddFragment(fragmentDetail, "outlet_detail", EntertainerConstants.TAB_TYPE_OFFERS);
		}catch(Exception e){}		
	}
	
	/**
	 * Same reset as loadFilteredValues but keeps the current filter flags.
	 */
	private void filterCountryChenged() {
		if(dataRequestThread!=null && dataRequestThread.getStatus()==Status.RUNNING)
			dataRequestThread.cancel(true);
		showProgressBarTop();
		hideProgressBarMore();
		try{
			isEndOfData=false;
			clearAllArraysData();
			pageOffSet=0;
			listViewAdaptor.setOffersJsaonArray(outletsJsonArrayListNonRedeemAble);
			listViewAdaptor.notifyDataSetChanged();
		}catch(Exception e){}
		loadMoreOffers();
	}

	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,int itmesCount) {
		
		// request the next page once the last row is visible and no request is pending
		if(listView.getLastVisiblePosition()==itmesCount-1){
			try{
			// Blocks while data has ended, a request is pending or running (not FINISHED), or
			// there is no connection.
			if (!(isEndOfData||(dataRequestThread != null && dataRequestThread.getStatus() != Status.FINISHED))&& ConnectionDetector.checkInternetConnection(getActivity())) {
				loadMoreOffers();
				showProgressBaMore();
			}
		}catch(Exception e){}
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	
	private void showProgressBarTop(){
		swipeLayout.setRefreshing(true);
	}
	private void hideProgressBarTop(){
		swipeLayout.setRefreshing(false);
	}
	
	private void showProgressBaMore(){
		if(progreesBarLoadingMore!=null)
			progreesBarLoadingMore.setVisibility(View.VISIBLE);
	}
	private void hideProgressBarMore(){
		if(progreesBarLoadingMore!=null)
			progreesBarLoadingMore.setVisibility(View.GONE);
	}

	/**
	 * On a location change, paging restarts at offset 0; the list is not cleared here but is
	 * replaced when the offset-0 response arrives.
	 */
	BroadcastReceiver screenBroadcastReciver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				if(dataRequestThread!=null && dataRequestThread.getStatus()==Status.RUNNING)
					dataRequestThread.cancel(true);
				isEndOfData=false;
				pageOffSet=0;
				loadMoreOffers();
		}catch(Exception e){}
	}};
	
	/**
	 * Empties the shared list in place, so an adapter already holding this list sees the change
	 * after notifyDataSetChanged.
	 */
	private void clearAllArraysData() {
		  try {
			  outletsJsonArrayListNonRedeemAble.clear();
		} catch (Exception e) {}
	}
	
	@Override
	public void onRefresh() {
		if (ConnectionDetector.checkInternetConnection(getActivity())) {
			// A refresh while a request is still unfinished is ignored and leaves the indicator as
			// it is.
			if (dataRequestThread == null|| dataRequestThread.getStatus() == Status.FINISHED) {
				isEndOfData=false;
				pageOffSet=0;
				showProgressBarTop();
				loadMoreOffers();
			}
		} else {
			// Offline, a dialog explains and the swipe indicator is stopped, since no request will
			// hide it.
			new DialogCommon(getActivity(),getResources().getString(R.string.connection_down)).show();
			hideProgressBarTop();
		}
	}

}
