/*
 * Shows a paged, pull-to-refresh list of outlet offers fetched from a web service, filtered by
 * category and sort choices kept in SharedPreferences. When the fragment resumes with an empty
 * list, it first shows the cached first page from PrefrenceDataForOffersSync and then requests
 * page one. Each response is appended to allOffersJsonArrayList and advances pageOffSet by the
 * number of items received; a page shorter than limitPerPage marks the end of the data. Reaching
 * the last row, swipe refresh and two broadcasts (filter change and location change) all start
 * requests through loadData, and the filter and location paths first cancel a running request and
 * reset paging. Before display, each item is tagged is_favourite by checking its merchant id
 * against the local database.
 */
package com.zalmefen.outlets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zalmefen.common.ConnectionDetector;
import com.zalmefen.common.DatabaseHandler;
import com.zalmefen.common.DialogCommon;
import com.zalmefen.common.EntertainerConstants;
import com.zalmefen.common.LocationAdaptorDetector;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSabbOutlets extends Fragment implements View.OnClickListener, OnThreadCompleted, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Tag passed with every list request; onThreadCompleted only processes results that carry this
     * id.
     */
    private final static int THREAD_ID_MORE_OFFERS = 0;

    private DatabaseHandler dataBasehandler;
    private OffersListViewAdaptor listViewAdaptor;

    private ListView listViewOffers;
    private View view;

    private SharedPreferences passingByPrefs;
    private SwipeRefreshLayout swipeLayout;
    private ProgressBar progreesBarLoadingMore;

    /**
     * Coordinates are kept as strings, default to "0", are re-read from preferences on every
     * request and are pasted straight into the query.
     */
    private String curentLat = "0";
    private String currentLong = "0";
    /**
     * Offers in display order, handed to the adapter after each change; clearing it and notifying
     * the adapter empties the list view.
     */
    private ArrayList<JSONObject> allOffersJsonArrayList;

    /**
     * Last request started; its status decides whether onScroll and onRefresh may start another,
     * and it is cancelled when the filters or location change.
     */
    private AsyncTask<Void, Void, String> dataRequestThread;

    /**
     * Category switches, all true by default, reloaded by loadFilterPreference; each true flag
     * adds one category[] parameter to the request.
     */
    private boolean isBodySelected = true;
    private boolean isKidsSelected = true;
    private boolean isLeisureSelected = true;
    private boolean isResturentsSelected = true;
    private boolean isTravelSelected = true;
    private boolean isServicesSelected = true;
    private  View includerNoMoreOffers;

    private boolean isFilterNearMe;
    private boolean isFilterAlphaBaticaly;

    /**
     * Page size sent as limit; a response with fewer items than this ends paging.
     */
    private int limitPerPage = 20;
    /**
     * Offset for the next request, equal to the number of items received since the last reset; two
     * full pages of 20 make it 40.
     */
    private int pageOffSet = 0;

    /**
     * Set when a short page arrives; it stops onScroll from asking for further pages until a reset
     * clears it.
     */
    private boolean isEndOfData = false;

    public FragmentSabbOutlets() {
    }

    /**
     * Stores the tab type under TAB_TYPE in the fragment arguments.
     */
    public static FragmentSabbOutlets newInstance(int offerTypePassed) {
        FragmentSabbOutlets fragmentOffers = new FragmentSabbOutlets();
        Bundle args = new Bundle();
        args.putInt("TAB_TYPE", offerTypePassed);
        fragmentOffers.setArguments(args);
        return fragmentOffers;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Filter flags must be loaded before any request is built, and onResume, which can start
        // one, runs after this callback. The swipe layout already exists here because onCreateView
        // runs first.
        loadFilterPreference();
        showProgressBarTop();

        // Both receivers are unregistered in onDestroyView, so they live only as long as the view.
        getActivity().registerReceiver(filterCahnegListener, new IntentFilter("filter_change_intent"));
        getActivity().registerReceiver(screenBroadcastReciver, new IntentFilter("zalmefen.sabbentertainer.location.change"));

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Any exception from inflation or view setup is swallowed, which can leave view null
            // or only partly wired.
            view = inflater.inflate(R.layout.layout_fragment_offers, container, false);
            // A new list comes with each new view, so recreating the view drops the loaded items
            // and onResume fetches them again.
            allOffersJsonArrayList = new ArrayList<>();
            setScreenViews(view);
        } catch (Exception ex) {
        }
        return view;
    }

    private void setScreenViews(View view) {
        includerNoMoreOffers= view.findViewById(R.id.includer_no_more_offers);
        listViewOffers = (ListView) view.findViewById(R.id.listview_offers);
        View footer = getActivity().getLayoutInflater().inflate(R.layout.layout_includer_loading_more, null, false);
        // Non-selectable footer for the loading-more state; it makes the adapter row count one
        // more than the item count, which both onScroll and onItemClick account for.
        listViewOffers.addFooterView(footer, null, false);
        listViewOffers.setFooterDividersEnabled(false);
        listViewAdaptor = new OffersListViewAdaptor(getActivity());
        listViewOffers.setAdapter(listViewAdaptor);
        listViewOffers.setOnItemClickListener(this);
        progreesBarLoadingMore = (ProgressBar) view.findViewById(R.id.progressbar_load_more_data);
        listViewOffers.setOnScrollListener(FragmentSabbOutlets.this);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container_outlets);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(R.color.color_standard_blue, R.color.color_standard_blue_light, R.color.color_standard_blue, R.color.color_standard_blue_tras);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Helper used only by addOutletsViews to look up favourites.
        dataBasehandler = DatabaseHandler.getHelper(getActivity());
        // The same preferences file supplies the category flags, the sort flags and the latitude
        // and longitude.
        passingByPrefs = getActivity().getSharedPreferences("sabb_entertainer_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Single entry point for every fetch; it always requests the page at the current pageOffSet.
     */
    private void loadData() {
        loadMoreOffers();
    }

    /**
     * Full reload after a filter change: re-reads preferences, cancels an in-flight request,
     * resets paging and empties the visible list before asking for page one.
     */
    protected void loadFilteredValues() {
        loadFilterPreference();
        // Only a RUNNING request is cancelled; one still PENDING is left alone.
        if (dataRequestThread != null)
            if (dataRequestThread.getStatus() == AsyncTask.Status.RUNNING) {
                dataRequestThread.cancel(true);
            }
        showProgressBarTop();
        hideProgressBarMore();
        isEndOfData = false;
        pageOffSet = 0;
        try {
            allOffersJsonArrayList.clear();
            listViewAdaptor.setOffersJsaonArray(allOffersJsonArrayList);
            listViewAdaptor.notifyDataSetChanged();
        } catch (Exception ex) {
        }
        loadData();
    }

    private void loadFilterPreference() {
        isBodySelected = passingByPrefs.getBoolean("body_cat", true);
        isKidsSelected = passingByPrefs.getBoolean("kids_cat", true);
        isLeisureSelected = passingByPrefs.getBoolean("leasure_cat", true);
        isResturentsSelected = passingByPrefs.getBoolean("resturents_cat", true);
        isTravelSelected = passingByPrefs.getBoolean("travel_cat", true);
        isServicesSelected = passingByPrefs.getBoolean("services_cat", true);
        // sorting Shared pref
        isFilterNearMe = passingByPrefs.getBoolean("filter_near_me", true);
        isFilterAlphaBaticaly = passingByPrefs.getBoolean("filter_alpha", false);
    }

    @Override
    public void onDestroyView() {
        try {
            if (filterCahnegListener != null) {
                getActivity().unregisterReceiver(filterCahnegListener);
            }

            if (screenBroadcastReciver != null) {
                getActivity().unregisterReceiver(screenBroadcastReciver);
            }

        } catch (Exception ex) {
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches only when nothing is loaded, so returning to this fragment keeps the pages
        // already shown.
        if (allOffersJsonArrayList.size() == 0) {
            if (dataRequestThread != null)
                if (dataRequestThread.getStatus() == AsyncTask.Status.RUNNING) {
                    dataRequestThread.cancel(true);
                }
            showProgressBarTop();
            isEndOfData = false;
            pageOffSet = 0;
            try {
                allOffersJsonArrayList.clear();
            } catch (Exception ex) {
            }
            // The cached first page is shown at once while the request for offset 0 runs; when
            // that response arrives, onThreadCompleted clears these items and replaces them.
            loadDataFormPrefrences();
            loadData();
        }
    }

    private void loadDataFormPrefrences() {
        // Null means nothing is cached; addOutletsViews is then skipped and the list stays empty
        // until the response.
        String result = PrefrenceDataForOffersSync.getSabbOffersList(getActivity());
        if (result != null) {
            try {
                JSONObject tempJsonObj = new JSONObject(result);
                if (tempJsonObj.has("results")) {
                    JSONArray temJsonArray = tempJsonObj.getJSONArray("results");
                    if (temJsonArray.length() > 0) {
                        for (int i = 0; i < temJsonArray.length(); i++) {
                            allOffersJsonArrayList.add(temJsonArray.getJSONObject(i));
                        }
                    }
                }
            } catch (Exception ex) {
            }
            // Runs even if parsing failed partway, so any items already added still get their
            // favourite flags.
            addOutletsViews();
        }
    }

    @SuppressLint("InlinedApi")
    private void loadMoreOffers() {

        curentLat = passingByPrefs.getString("latitude", "0");
        currentLong = passingByPrefs.getString("longitude", "0");
        String currency = LoginUserInfo.getCurrencyCode(getActivity());
        String language = LoginUserInfo.getUserLanguage(getActivity());
        String locationId = LoginUserInfo.getUserLocation(getActivity());
        String urlPart = "";
        boolean isLocationEnabled = LocationAdaptorDetector.getLocationGPSNetworkEnabilty(getActivity());

        // Alpha sort takes priority over near-me, and coordinates are sent only when location is
        // enabled. For example, filter_alpha false, filter_near_me true and location off give
        // "&sort=alpha" with no lat/lng.
        if (isFilterAlphaBaticaly && isLocationEnabled) {
            urlPart += "&sort=alpha&lat=" + curentLat + "&lng=" + currentLong;

        } else if (isFilterNearMe && isLocationEnabled) {
            urlPart += "&sort=default&lat=" + curentLat + "&lng=" + currentLong;
        } else {
            urlPart += "&sort=alpha";
        }

        // One category[] entry per selected flag, in a fixed order.
        String category = "";
        if (isResturentsSelected) {
            category += "&category[]=Restaurants%20and%20Bars";
        }
        if (isLeisureSelected) {
            category += "&category[]=Leisure";
        }
        if (isBodySelected) {
            category += "&category[]=Body";
        }
        if (isKidsSelected) {
            category += "&category[]=Kids";
        }
        if (isTravelSelected) {
            category += "&category[]=Travel";
        }

        if (isServicesSelected) {
            category += "&category[]=Services";
        }
        // When all six categories are selected, the entries collapse into the single value All.
        if (category.contains("Body") && category.contains("Leisure") && (category.contains("Kids")) && category.contains("Restaurants") && (category.contains("Travel")) && category.contains("Services")) {
            category = "&category[]=All";
        }
        // With no category selected, an empty category[] value is sent instead of leaving the
        // parameter out.
        if (category.equals(""))
            category = "&category[]=";

        // The query combines currency, location id, categories, sort, language, paging and session
        // token; the second page with defaults carries limit=20&offset=20.
        dataRequestThread = new PostGetRequestAsyncThread(FragmentSabbOutlets.this, null, (WebservicesLinks.getOutletsAllLink()) + "?currency=" + currency + "&location_id=" + locationId + category + urlPart + "&language=" + language + "&limit=" + limitPerPage + "&offset=" + pageOffSet + "&iswlcompany=true&wlcompany=" + "SAAB" + "&session_token=" + LoginUserInfo.getSessionToken(getActivity()), THREAD_ID_MORE_OFFERS);
        // On newer platforms the task runs on the thread pool executor, so it is not queued behind
        // other AsyncTasks; older ones use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dataRequestThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        } else {
            dataRequestThread.execute((Void[]) null);
        }
        // The empty-state view is hidden while a request is pending; addOutletsViews shows it
        // again if the list ends up empty.
        includerNoMoreOffers.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View clickedView) {

    }

    @Override
    public void onThreadCompleted(String result, int threadId) {
        // Both spinners are cleared on every completion, including a null result.
        hideProgressBarTop();
        hideProgressBarMore();
        // A null result leaves the list and paging untouched, so scrolling to the end again
        // retries the same offset.
        if (result != null) {
            switch (threadId) {
                case THREAD_ID_MORE_OFFERS:
                    try {
                        JSONObject tempJsonObj = new JSONObject(result);
                        if (tempJsonObj.has("results")) {
                            JSONArray temJsonArray = tempJsonObj.getJSONArray("results");
                            if (temJsonArray != null) {
                                // A short page, such as 7 items against a limit of 20, marks the
                                // end; an empty page does too.
                                if (temJsonArray.length() < limitPerPage) {
                                    isEndOfData = true;
                                }
                                if (pageOffSet > 0) {

                                } else {
                                    if (temJsonArray.length() > 0)
                                        allOffersJsonArrayList.clear();
                                }

                                // The first page replaces any cached or older items, and its raw
                                // response is saved as the cache that loadDataFormPrefrences
                                // reads.
                                if (pageOffSet == 0) {
                                    allOffersJsonArrayList.clear();
                                    PrefrenceDataForOffersSync.setSabbOffersList(result, getActivity());
                                }
                                // The offset grows by the real count, for example 0 to 20 to 40 to
                                // 47.
                                pageOffSet += temJsonArray.length();

                                if (temJsonArray.length() > 0) {
                                        for (int i = 0; i < temJsonArray.length(); i++) {
                                            allOffersJsonArrayList.add(temJsonArray.getJSONObject(i));
                                        }
                                }
                            }
                        }

                    } catch (Exception ex) {
                    }
                    // Runs even when parsing throws, re-tagging and redrawing whatever the list
                    // holds.
                    addOutletsViews();
                    break;
            }
        }
    }

    /**
     * Collects merchant ids, passes them with the user id to checkFavouritesIdsList, and treats
     * the returned ids as favourites. It then writes is_favourite true or false into each item
     * before handing the list to the adapter.
     */
    private void addOutletsViews() {
        ArrayList<Integer> indsArrayList = new ArrayList<>();
        // Making ID List
        for (int i = 0; i < allOffersJsonArrayList.size(); i++) {
            try {
                // An item without merchant or id is skipped here, and it gets no is_favourite key
                // below because the same lookup throws there first.
                indsArrayList.add(allOffersJsonArrayList.get(i).getJSONObject("merchant").getInt("id"));
            } catch (Exception ex) {
            }
        }
        // Check Against IDS in Favourite List
        indsArrayList = dataBasehandler.checkFavouritesIdsList(LoginUserInfo.getUserID(getActivity()), indsArrayList);
        for (int i = 0; i < allOffersJsonArrayList.size(); i++) {
            try {
                if (indsArrayList.contains(allOffersJsonArrayList.get(i).getJSONObject("merchant").getInt("id"))) {
                    allOffersJsonArrayList.get(i).put("is_favourite", true);
                } else {
                    allOffersJsonArrayList.get(i).put("is_favourite", false);
                }
            } catch (Exception ex) {
            }
        }
        listViewAdaptor.setOffersJsaonArray(allOffersJsonArrayList);
        listViewAdaptor.notifyDataSetChanged();
        // An empty list shows the no-more-offers view in place of rows.
        if (allOffersJsonArrayList.size() == 0) {
            includerNoMoreOffers.setVisibility(View.VISIBLE);
        } else {
            includerNoMoreOffers.setVisibility(View.GONE);
        }
    }

    /**
     * Restaurants and leisure are each added in two spellings here. When all five of those groups
     * are selected, the category string is emptied whether or not Services is selected.
     */
    public void showItemsOnMap() {
        /**
         * If All Selected show All
         */

        String category = "";

        if (isResturentsSelected) {
            category += "&category[]=Restaurants%20and%20Bars&category[]=Restaurants%20&%20Bars";
        }
        if (isLeisureSelected) {
            category += "&category[]=Pleasure%20&%20Leisure&category[]=Pleasure%20and%20Leisure";
        }
        if (isBodySelected) {
            category += "&category[]=Body";
        }
        if (isKidsSelected) {
            category += "&category[]=Kids";
        }
        if (isTravelSelected) {
            category += "&category[]=Travel";
        }

        if (isServicesSelected) {
            category += "&category[]=Services";
        }
        String sort;
        if (category.contains("Body") && category.contains("Pleasure") && (category.contains("Kids")) && category.contains("Restaurants") && (category.contains("Travel"))) {
            category = "";
        }
        // The alpha flag gives alpha sort, and every other case gives default sort; location is
        // not checked here.
        if (isFilterAlphaBaticaly) {
            sort = "&sort=alpha";

        } else if (isFilterNearMe) {
            sort = "&sort=default";
        } else {
            sort = "&sort=default";
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {

        try {
            if (allOffersJsonArrayList != null) {
                // Skips the footer row, whose position equals the item count. The tapped offer
                // object and "members" go to the detail fragment, which is added on the offers
                // tab.
                if (position < allOffersJsonArrayList.size()) {
                    FragmentOutletDetail fragmentDetail = new FragmentOutletDetail(allOffersJsonArrayList.get(position), "members");
                    EntertainerAppClass.getFragmentTabInstance().onAddFragment(fragmentDetail, "outlet_detail", EntertainerConstants.TAB_TYPE_OFFERS);
                }
            }
        } catch (Exception ex) {
        }

    }

    /**
     * An intent carrying a location extra only resets and reloads; any other intent re-reads the
     * filter preferences first.
     */
    private BroadcastReceiver filterCahnegListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null && intent.getExtras().containsKey("location")) {
                filterCountryChenged();
            } else {
                loadFilteredValues();
            }
        }
    };

    /**
     * Same reset as loadFilteredValues, but without re-reading the filter preferences.
     */
    private void filterCountryChenged() {
        if (dataRequestThread != null)
            if (dataRequestThread.getStatus() == AsyncTask.Status.RUNNING) {
                dataRequestThread.cancel(true);
            }
        showProgressBarTop();
        hideProgressBarMore();
        isEndOfData = false;
        pageOffSet = 0;
        try {
            allOffersJsonArrayList.clear();
            listViewAdaptor.setOffersJsaonArray(allOffersJsonArrayList);
            listViewAdaptor.notifyDataSetChanged();
        } catch (Exception ex) {
        }
        loadData();
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int itmesCount) {
        // True when the last adapter row, the footer, is visible; itmesCount includes the footer,
        // so with 20 items this fires once position 20 shows. It also fires for an empty list,
        // where the footer is at position 0.
        if (listView.getLastVisiblePosition() == itmesCount - 1) {
            if (!isEndOfData) {
                // Only one request at a time: a pending or running task blocks new page requests.
                if (dataRequestThread == null || dataRequestThread.getStatus() == AsyncTask.Status.FINISHED) {
                    if (ConnectionDetector.checkInternetConnection(getActivity())) {
                        loadData();
                        showProgressBaMore();
                    }
                }
            }
        }
    }

    /**
     * Restarts paging at offset 0 but keeps the current items on screen until the first page's
     * response clears them; unlike the filter path, it neither reloads preferences nor shows a
     * spinner.
     */
    BroadcastReceiver screenBroadcastReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (dataRequestThread != null)
                    if (dataRequestThread.getStatus() == AsyncTask.Status.RUNNING) {
                        dataRequestThread.cancel(true);
                    }

                isEndOfData = false;
                pageOffSet = 0;
                loadData();
            } catch (Exception ex) {
            }
        }
    };

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    private void showProgressBarTop() {
        swipeLayout.setRefreshing(true);
    }

    private void hideProgressBarTop() {
        swipeLayout.setRefreshing(false);
    }

    /**
     * Null checks keep these helpers usable even if the spinner view was not found.
     */
    private void showProgressBaMore() {
        if (progreesBarLoadingMore != null)
            progreesBarLoadingMore.setVisibility(View.VISIBLE);
    }

    private void hideProgressBarMore() {
        if (progreesBarLoadingMore != null)
            progreesBarLoadingMore.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        if (ConnectionDetector.checkInternetConnection(getActivity())) {
            if (dataRequestThread == null || dataRequestThread.getStatus() == AsyncTask.Status.FINISHED) {
                isEndOfData = false;
                pageOffSet = 0;
                showProgressBarTop();
                loadData();
            }
        } else {
            new DialogCommon(getActivity(), getResources().getString(R.string.connection_down)).show();
            hideProgressBarTop();
        }
    }

}
