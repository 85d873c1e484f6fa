/*
 * Shows the signed-in user's purchase history in a dialog, loading it page by page from a web
 * service. The constructor binds the views and requests the first page, and onScroll asks for the
 * next page once the last row is visible. Each reply arrives in onThreadCompleted, which appends
 * the "results" objects to redeemedOffersArray, re-sorts the whole list by date and hands it to
 * the list adapter. An empty "results" array sets isEndOfData, which stops further page requests.
 */
package com.zalmefen.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalmefen.common.ConnectionDetector;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.sabbentertainer.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseHistoryDialog extends Dialog implements View.OnClickListener, OnThreadCompleted,AdapterView.OnItemClickListener, AbsListView.OnScrollListener{

	private ListView					listViewOffers;
	
	private TextView 					tvClose;
	private ProgressBar 	        progreesBarLoading;
	private ProgressBar 	        progreesBarLoadingMore;
	private View					includerNoPurchases;
	private Context						context;
	
	private PostGetRequestAsyncThread	dataLoadingThread;
	private ArrayList<JSONObject> 		redeemedOffersArray;
	private ListviewPurchasedItemAdaptor		listViewAdaptor;
	/**
	 * Page size sent as the limit parameter; onScroll and the failure paths move pageOffSet in
	 * steps of 10 to match it.
	 */
	private String		                limitPerPage			= "10";
	/**
	 * Set once a page comes back empty and never reset, so paging stops for the rest of the
	 * dialog's life.
	 */
	private boolean		                isEndOfData				= false;
	/**
	 * Offset of the page last requested: 0, then 10, 20 and so on.
	 */
	private int			                pageOffSet				= 0;
	
	/**
	 * Parses each purchase's "date" field, a timestamp with a zone suffix, for sorting.
	 */
	private SimpleDateFormat			dateTimeFormator;	
	private static final int			THREAD_ID_PURCHASED_OFFERS	= 1;

	@SuppressLint("SimpleDateFormat")
	public PurchaseHistoryDialog(Context context) {
		super(context, R.style.dialog_style_animation);
		setContentView(R.layout.layout_dialog_purchsase_history);

		this.context = context;
		// Locale.ENGLISH keeps parsing independent of the device's locale.
		dateTimeFormator = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.ENGLISH);
		redeemedOffersArray = new ArrayList<JSONObject>();
		// A logging failure is swallowed so it cannot stop the dialog from opening.
		try{
			FlurryAgent.logEvent("ScreenPurchaseHistory");
		}catch (Exception e) {
        }
		// Views must be bound before loadData, since the reply updates the adapter and progress
		// bars.
		setScreenViews();
		if (progreesBarLoading != null)
			progreesBarLoading.setVisibility(View.VISIBLE);
		loadData();
	}

	private void loadData() {
			loadRedeemsOffers();
	}

	@SuppressLint("InlinedApi")
	private void loadRedeemsOffers() {
		try {
			// Query string for one page; with pageOffSet 20 it carries "&limit=10&offset=20".
			String urlPost = "?user_id=" + LoginUserInfo.getUserID(context) + "&currency="
					+ LoginUserInfo.getCurrencyCode(context)
					+ "&language=" + LoginUserInfo.getUserLanguage(context)
					+ "&session_token="
					+ LoginUserInfo.getSessionToken(context) + "&limit="
					+ limitPerPage + "&offset=" + pageOffSet +"&wlcompany="+"SAAB";

			// Passing this dialog as the listener routes the reply to onThreadCompleted with
			// THREAD_ID_PURCHASED_OFFERS.
			dataLoadingThread = new PostGetRequestAsyncThread(this, null,
					WebservicesLinks
							.getPurchasesOffers(LoginUserInfo.getUserID(context))
							+ urlPost, THREAD_ID_PURCHASED_OFFERS);
			dataLoadingThread.executeTask();
		} catch (Exception e) {
			// If building or starting the request throws, no reply will come, so both spinners are
			// hidden here.
			if (progreesBarLoading != null)
				progreesBarLoading.setVisibility(View.GONE);
			if (progreesBarLoadingMore != null)
				progreesBarLoadingMore.setVisibility(View.GONE);
		}
	}

	private void setScreenViews() {
		progreesBarLoading = (ProgressBar) findViewById(R.id.progressbar_load_data);
		progreesBarLoadingMore = (ProgressBar) findViewById(R.id.progressbar_load_data_more);
		includerNoPurchases					= findViewById(R.id.includer_no_purchase);
		tvClose = (TextView) findViewById(R.id.tv_popup_ok);
		tvClose.setOnClickListener(this);
		listViewOffers = (ListView) findViewById(R.id.listview_purchased_history);
		listViewAdaptor = new ListviewPurchasedItemAdaptor(context);
		listViewOffers.setAdapter(listViewAdaptor);
		listViewOffers.setOnItemClickListener(this);
		listViewOffers.setOnScrollListener(this);
	}

	@Override
	public void onClick(View clickedView) {
		 if (clickedView == tvClose) {
			cancel();
		}
	}
	
	@Override
	public void onThreadCompleted(String result, int threadId) {
		if (progreesBarLoading != null)
			progreesBarLoading.setVisibility(View.GONE);
		if (progreesBarLoadingMore != null)
			progreesBarLoadingMore.setVisibility(View.GONE);
		JSONObject tempJsonObj;
		if (result != null) {
			if (threadId == THREAD_ID_PURCHASED_OFFERS) {
				try {
					tempJsonObj = new JSONObject(result);
					if (tempJsonObj.has("results")) {
						JSONArray temJsonArray = tempJsonObj.getJSONArray("results");
						// An empty page marks the end of the data; the loop below then adds
						// nothing.
						if (temJsonArray.length() == 0)
							isEndOfData = true;
						if (temJsonArray != null) {
							for (int i = 0; i < temJsonArray.length(); i++) {
								redeemedOffersArray.add(temJsonArray.getJSONObject(i));
							}
						}
					}
				} catch (Exception e) {
					// an unreadable page is asked for again, as a failed one
					if(pageOffSet>0)
						pageOffSet-=10;
				}
				// The whole list is re-sorted after every page, so rows stay in date order across
				// pages.
				sortReddmsOffersArray();
			}
		} else{
			// failed request: step back so the same page is requested again
			if(pageOffSet>0)
				pageOffSet-=10;
		}
		// Runs on success and failure alike, so the empty-state view is updated even when the
		// first request fails.
		addOutletsViews();
	}

	private void addOutletsViews() {
		if(redeemedOffersArray.size()==0){
			includerNoPurchases.setVisibility(View.VISIBLE);
		}else{
			includerNoPurchases.setVisibility(View.GONE);
		}
		listViewAdaptor.setOffersJsaonArray(redeemedOffersArray);
		listViewAdaptor.notifyDataSetChanged();
	}

	private void sortReddmsOffersArray() {
		try{
			// newest first
			Collections.sort(redeemedOffersArray,new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					// Comparing rhs to lhs reverses the natural order, so later dates come first;
					// if either date is missing or unparseable the pair compares as -1.
					int i=-1;
					try {
						i = dateTimeFormator.parse(rhs.getString("date")).compareTo(dateTimeFormator.parse(lhs.getString("date")));
					} catch (Exception e) {
					}
					return i;
				}
			});
		}catch (Exception e) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
		if (redeemedOffersArray != null)
			redeemedOffersArray.size();
	}
	
	public void filterCountryChenged() {
	}

	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem,int visibleItemCount, int itmesCount) {
		// Fires only when the last row is visible, more data may exist, no request is still
		// running and the device is online; the status check keeps scrolling from sending the same
		// offset twice.
		if (listView.getLastVisiblePosition() == itmesCount - 1
				&& listView.getLastVisiblePosition() != -1 && !isEndOfData
				&& (dataLoadingThread == null || dataLoadingThread.getStatus() == AsyncTask.Status.FINISHED)
				&& ConnectionDetector.checkInternetConnection(context)) {
			// The offset moves forward before loadData, so 0 becomes 10 and the next page is
			// requested.
			pageOffSet += 10;
			loadData();
			if (progreesBarLoadingMore != null)
				progreesBarLoadingMore.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
}
