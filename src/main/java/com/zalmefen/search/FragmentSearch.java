/*
 * Runs a search screen with five modes chosen from a radio group. In name mode the typed text goes
 * to the outlets web service and results arrive in pages; in the cuisine, mall, hotel and area
 * modes the text filters lists loaded from the server. The four lists load as a chain: each
 * answer, handled in onThreadCompleted, starts the next request, and a location broadcast empties
 * the lists and starts the chain again. Every request is built with this fragment and a THREAD_ID
 * constant, and onThreadCompleted branches on that id. Name paging is driven by onScroll, gated by
 * pageOffSet, isEndOfData and isLiveDataInserted. Choosing an offer or a list entry opens a detail
 * fragment in the search tab.
 */
package com.zalmefen.search;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalmefen.common.ConnectionDetector;
import com.zalmefen.common.EntertainerConstants;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.outlets.FragmentOutletDetail;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class FragmentSearch extends Fragment implements View.OnClickListener,
        OnThreadCompleted, AdapterView.OnItemClickListener, View.OnFocusChangeListener,
        RadioGroup.OnCheckedChangeListener, AbsListView.OnScrollListener {

    /**
     * Ids passed with each request, so onThreadCompleted can tell the paged name search apart from
     * the four list loads.
     */
    private static final int THREAD_ID_MORE_OFFERS = 0;
    private static final int THREAD_ID_LOAD_CUISINE = 1;
    private static final int THREAD_ID_LOAD_MALLS = 2;
    private static final int THREAD_ID_LOAD_HOTALS = 3;
    private static final int THREAD_ID_LOAD_AREAS = 4;

    /**
     * Adapter of the name results; addOutletsViews and the reset paths give it
     * allOffersJsonArrayList after each change.
     */
    private SearchNameOffersListViewAdaptor listViewAdaptor;
    /**
     * One adapter serves all four list modes. It is given filteredJsonArrayList, the entries of
     * the current mode's list whose names contain the typed text.
     */
    private ListviewCuisineAdaptor listViewCusineAdaptor;
    /**
     * Full lists as received from the server. Each chain step appends to its own list, and only
     * the location receiver empties them.
     */
    private ArrayList<JSONObject> cusinesArrayList;
    /**
     * Shared result of the four list modes. doSearch and resetJSonLayout rebuild it in place, and
     * it is then handed to the list adapter.
     */
    private ArrayList<JSONObject> filteredJsonArrayList;
    private ArrayList<JSONObject> mallsArrayList;
    private ArrayList<JSONObject> hotalsArrayList;
    private ArrayList<JSONObject> areasArrayList;
    /**
     * Name results of every page fetched for searchedText so far, in the order the server sent
     * them.
     */
    private ArrayList<JSONObject> allOffersJsonArrayList;
    private ProgressBar progreesBarCusineLoading;
    private ImageView imgViewStartSearch;
    private EditText editTextSearch;
    private RadioButton checkBoxName;
    private RadioButton checkBoxCusine;
    private RadioButton checkBoxAreas;
    private RadioButton checkBoxMall;
    private RadioButton checkBoxHotals;
    private ListView listViewOffers;
    private ListView listViewCusine;
    private View view;
    private ProgressBar progreesBarLoading;
    private ProgressBar progreesBarLoadingMore;
    private View includerSearchOffers;
    private String locationId;
    /**
     * Holds latitude, longitude and the filter_alpha sort flag, all read again for each name
     * request.
     */
    private SharedPreferences passingByPrefs;
    /**
     * Coordinates as text; they stay "0" when the preferences hold no value.
     */
    private String curentLat = "0";
    private String currentLong = "0";
    /**
     * The latest name request. It is checked before paging and cancelled before a new search
     * starts.
     */
    private AsyncTask<Void, Void, String> dataRequestThread;
    /**
     * Tasks of the list chain; onCheckedChanged reads their status to decide whether the shared
     * spinner shows.
     */
    private AsyncTask<Void, Void, String> dataCusineThread;
    private PostGetRequestAsyncThread dataMallsThread;
    private PostGetRequestAsyncThread dataHotalsThread;
    private PostGetRequestAsyncThread dataAreasThread;
    private TextView textViewSearchResults;
    /**
     * Page size sent as limit; a page shorter than this ends paging. Example: pages of 20 and then
     * 7 stop paging with pageOffSet at 27.
     */
    private int limitPerPage = 20;
    /**
     * Count of name results received for the current query, sent as offset for the next page;
     * doSearch and clearEditText set it back to 0.
     */
    private int pageOffSet = 0;
    /**
     * Set once the first page returns at least one result; onScroll fetches more pages only while
     * this is true.
     */
    private boolean isLiveDataInserted = false;
    /**
     * Set when a page holds fewer than limitPerPage results, which stops onScroll from asking for
     * more.
     */
    private boolean isEndOfData = false;
    private TextView txtSearchStart;
    // the text of the last search: later pages are of this query, whatever the field holds now
    private String searchedText = "";

    /**
     * Creates the fragment with an empty arguments bundle; nothing in this class reads those
     * arguments.
     */
    public static FragmentSearch newInstance() {
        FragmentSearch fragment = new FragmentSearch();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs after onCreateView, so the radio buttons and spinners already exist. It creates the
     * four list stores, starts the load chain and listens for location changes until
     * onDestroyView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        passingByPrefs = getActivity().getSharedPreferences(
                "sabb_entertainer_preferences", getActivity().MODE_PRIVATE);

        cusinesArrayList = new ArrayList<JSONObject>();
        filteredJsonArrayList = new ArrayList<JSONObject>();
        mallsArrayList = new ArrayList<JSONObject>();
        hotalsArrayList = new ArrayList<JSONObject>();
        areasArrayList = new ArrayList<JSONObject>();

        // The shared spinner shows at start only when a list mode, not name, is selected while the
        // chain loads.
        if (!checkBoxName.isChecked()) {
            if (progreesBarCusineLoading != null) {
                progreesBarCusineLoading.setVisibility(View.VISIBLE);
            }
        }
        loadCusines();
        // Broadcasts with the action filter_change_intent reach locationChangeListner;
        // onDestroyView unregisters it.
        getActivity().registerReceiver(locationChangeListner,
                new IntentFilter("filter_change_intent"));
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.layout_fragment_search, container,
                false);
        // Made together with the views, so onCheckedChanged and the paging code always find a list
        // to read.
        allOffersJsonArrayList = new ArrayList<JSONObject>();
        setScreenViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A failing unregister, for example when the receiver is not registered, is swallowed.
        try {
            if (locationChangeListner != null) {
                getActivity().unregisterReceiver(locationChangeListner);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When the fragment is shown again, it logs a screen event and restarts the list chain if no
     * cuisines are held, for example after the cuisine request returned nothing.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            try {
                FlurryAgent.logEvent("ScreenSearch");
            } catch (Exception e) {
            }
            if (cusinesArrayList == null || cusinesArrayList.size() == 0) {
                loadCusines();
            }
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Fetches the next page of name results for searchedText at offset pageOffSet; the answer
     * comes back under THREAD_ID_MORE_OFFERS. With no saved query it sends nothing and only resets
     * the loading state.
     */
    private void loadMoreOffers() {
        // An empty query shows the empty-state include in name mode and hides the spinner that
        // doSearch turned on.
        if (searchedText.equals("")) {
            if (checkBoxName.isChecked()) {
                includerSearchOffers.setVisibility(View.VISIBLE);
            }
            if (progreesBarLoading != null) {
                progreesBarLoading.setVisibility(View.GONE);
            }
            if (dataRequestThread != null) {
                if (dataRequestThread.getStatus() == AsyncTask.Status.RUNNING) {
                    dataRequestThread.cancel(true);
                }
            }
        } else {
            locationId = LoginUserInfo.getUserLocation(getActivity());

            // Only one name request runs at a time: a running one is cancelled before the next one
            // is built.
            if (dataRequestThread != null) {
                if (dataRequestThread.getStatus() == AsyncTask.Status.RUNNING) {
                    dataRequestThread.cancel(true);
                }
            }
            // Coordinates are read again for every page, so a position stored after the search
            // began is used by the later pages.
            curentLat = passingByPrefs.getString("latitude", "0");
            currentLong = passingByPrefs.getString("longitude", "0");

            String latLong = "&lat=" + curentLat + "&lng=" + currentLong;

            String currency = LoginUserInfo.getCurrencyCode(getActivity());
            String language = LoginUserInfo.getUserLanguage(getActivity());

            String urlPart = "";
            // Only spaces and ampersands are escaped. For example "fish & chips" becomes
            // "fish%20%26%20chips", so the ampersand does not split the query into a new
            // parameter.
            urlPart += "&query=" + searchedText.replace(" ", "%20").replace("&", "%26");
            urlPart += "&query_type=name";
            // The filter_alpha preference picks alphabetical or default order on the server side.
            boolean isFilterAlphaBaticaly = passingByPrefs.getBoolean("filter_alpha", false);
            if (isFilterAlphaBaticaly) {
                urlPart += "&sort=alpha";
            } else {
                urlPart += "&sort=default";
            }
            dataRequestThread = new PostGetRequestAsyncThread(this, null,
                    WebservicesLinks.getOutletsAllLink()
                            + "?currency="
                            + currency
                            + "&location_id="
                            + locationId
                            + urlPart
                            + "&language="
                            + language
                            + "&limit="
                            + limitPerPage
                            + "&offset="
                            + pageOffSet
                            + "&session_token="
                            + LoginUserInfo.getSessionToken(getActivity())
                            + latLong
                            + "&wlcompany="
                            + "SAAB", THREAD_ID_MORE_OFFERS);
            // From Honeycomb on, the task goes to the thread pool, so it can run beside the list
            // chain instead of waiting in the serial queue that execute uses.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                dataRequestThread.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, null);
            } else {
                dataRequestThread.execute((Void[]) null);
            }
            // The empty-state include is hidden while the request is under way; addOutletsViews
            // decides again when results arrive.
            if (checkBoxName.isChecked()) {
                includerSearchOffers.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the list chain with the cuisine request. Its answer, handled under
     * THREAD_ID_LOAD_CUISINE, starts the malls request, and the chain goes on through hotels and
     * areas.
     */
    private void loadCusines() {
        // a new chain (cuisines, then malls, hotels, areas) stops the one before: its late answers were added to the new lists
        for (AsyncTask<Void, Void, String> chained : Arrays.asList(dataCusineThread, dataMallsThread, dataHotalsThread, dataAreasThread)) {
            if (chained != null) {
                chained.cancel(true);
            }
        }
        // The cuisine request sends only the language; the malls, hotels and areas requests also
        // send the location id.
        dataCusineThread = new PostGetRequestAsyncThread(this, null,
                WebservicesLinks.getCuisines() + "?language="
                        + LoginUserInfo.getUserLanguage(getActivity())
                        + "&wlcompany=" + "SAAB", THREAD_ID_LOAD_CUISINE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dataCusineThread.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, null);
        } else {
            dataCusineThread.execute((Void[]) null);
        }
    }

    /**
     * Second link of the chain, started from onThreadCompleted once cuisines answer. It stores the
     * current location id in locationId before building the URL.
     */
    private void loadMalls() {
        locationId = LoginUserInfo.getUserLocation(getActivity());
        dataMallsThread = new PostGetRequestAsyncThread(this, null,
                WebservicesLinks.getMalls() + "?location_id=" + locationId
                        + "&language="
                        + LoginUserInfo.getUserLanguage(getActivity())
                        + "&wlcompany=" + "SAAB", THREAD_ID_LOAD_MALLS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dataMallsThread.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, null);
        } else {
            dataMallsThread.execute((Void[]) null);
        }
    }

    /**
     * Third link, started when malls answer; it follows the same pattern with the hotels link.
     */
    private void loadHotals() {
        locationId = LoginUserInfo.getUserLocation(getActivity());
        dataHotalsThread = new PostGetRequestAsyncThread(this, null,
                WebservicesLinks.getHotels() + "?location_id=" + locationId
                        + "&language="
                        + LoginUserInfo.getUserLanguage(getActivity())
                        + "&wlcompany=" + "SAAB", THREAD_ID_LOAD_HOTALS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dataHotalsThread.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, null);
        } else {
            dataHotalsThread.execute((Void[]) null);
        }
    }

    /**
     * Last link, started when hotels answer; nothing is requested after the areas answer.
     */
    private void loadAreas() {
        locationId = LoginUserInfo.getUserLocation(getActivity());
        dataAreasThread = new PostGetRequestAsyncThread(this, null,
                WebservicesLinks.getNeighborhoods() + "?location_id=" + locationId
                        + "&language="
                        + LoginUserInfo.getUserLanguage(getActivity())
                        + "&wlcompany=" + "SAAB", THREAD_ID_LOAD_AREAS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dataAreasThread.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, null);
        } else {
            dataAreasThread.execute((Void[]) null);
        }
    }

    /**
     * Looks up the views and makes this fragment the listener for clicks, focus, items, scrolling
     * and the radio group. It also gives each list its adapter.
     */
    private void setScreenViews(View view) {
        progreesBarLoading = (ProgressBar) view
                .findViewById(R.id.progressbar_load_data);
        includerSearchOffers = view
                .findViewById(R.id.includer_search_merchent);
        editTextSearch = (EditText) view.findViewById(R.id.edittext_search);
        editTextSearch.clearFocus();
        editTextSearch.setOnFocusChangeListener(this);
        imgViewStartSearch = (ImageView) view
                .findViewById(R.id.imageview_search_icon);
        imgViewStartSearch.setOnClickListener(this);
        listViewOffers = (ListView) view
                .findViewById(R.id.listview_searched_offers);

        View footer = getActivity().getLayoutInflater().inflate(
                R.layout.layout_includer_loading_more, null, false);
        // The footer is added with isSelectable false, and before setAdapter, which older Android
        // versions require for header and footer views.
        listViewOffers.addFooterView(footer, null, false);
        listViewOffers.setFooterDividersEnabled(false);

        listViewAdaptor = new SearchNameOffersListViewAdaptor(getActivity());
        listViewOffers.setAdapter(listViewAdaptor);
        listViewOffers.setOnItemClickListener(this);
        // Only the offers list gets the scroll listener, so onScroll paging applies to name
        // results alone.
        listViewOffers.setOnScrollListener(this);

        progreesBarLoadingMore = (ProgressBar) view
                .findViewById(R.id.progressbar_load_more_data);
        RadioGroup radioGroupSearch = (RadioGroup) view
                .findViewById(R.id.radiogroup_filter_redious);
        radioGroupSearch.setOnCheckedChangeListener(this);
        checkBoxName = (RadioButton) view
                .findViewById(R.id.radiobtn_search_name);
        checkBoxCusine = (RadioButton) view
                .findViewById(R.id.radiobtn_search_cusine);
        checkBoxMall = (RadioButton) view
                .findViewById(R.id.radiobtn_search_mall);
        checkBoxHotals = (RadioButton) view
                .findViewById(R.id.radiobtn_search_hotal);
        checkBoxAreas = (RadioButton) view
                .findViewById(R.id.radiobtn_search_area);
        textViewSearchResults = (TextView) view
                .findViewById(R.id.textview_search_result);

        listViewCusine = (ListView) view
                .findViewById(R.id.listview_searched_cusine);
        View header = getActivity().getLayoutInflater().inflate(
                R.layout.layout_includer_progress_bar, null, false);
        // This header shifts every row of the list down by one, which onItemClick undoes with
        // position - 1.
        listViewCusine.addHeaderView(header, null, false);

        View footerListCusine = getActivity().getLayoutInflater().inflate(
                R.layout.layout_includer_loading_more, null, false);
        listViewCusine.addFooterView(footerListCusine, null, false);
        listViewCusine.setFooterDividersEnabled(false);

        listViewCusineAdaptor = new ListviewCuisineAdaptor(getActivity());
        listViewCusine.setAdapter(listViewCusineAdaptor);
        // Both lists share onItemClick, which tells them apart by the list passed in.
        listViewCusine.setOnItemClickListener(this);
        progreesBarCusineLoading = (ProgressBar) view
                .findViewById(R.id.progressbar_loading_data);
        txtSearchStart = (TextView) view
                .findViewById(R.id.textView_stat_search);
        txtSearchStart.setOnClickListener(this);
    }

    /**
     * The search icon and the start-search text both run the same doSearch.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView == imgViewStartSearch) {
            doSearch();
        } else if (clickedView == txtSearchStart) {
            doSearch();
        }
    }

    /**
     * Handles each answer by its id. Name pages are appended to allOffersJsonArrayList. Each list
     * answer is stored, shown if its mode is selected, and starts the next list request. A null
     * result hides the spinners and, for the list chain, still moves on to the next request.
     */
    @Override
    public void onThreadCompleted(String result, int threadId) {
        if (result != null) {
            if (threadId == THREAD_ID_MORE_OFFERS) {
                if (progreesBarLoading != null) {
                    progreesBarLoading.setVisibility(View.GONE);
                }
                if (progreesBarLoadingMore != null) {
                    progreesBarLoadingMore.setVisibility(View.GONE);
                }
                try {
                    JSONObject tempJsonObj = new JSONObject(result);
                    if (tempJsonObj.has("results")) {
                        JSONArray temJsonArray = tempJsonObj
                                .getJSONArray("results");

                        // A short page is the last one: with limitPerPage 20, a page of 7 sets
                        // isEndOfData.
                        if (temJsonArray.length() < limitPerPage) {
                            isEndOfData = true;
                        }
                        // On the first page, a non-empty answer replaces the list contents and
                        // turns paging on. An empty first page leaves isLiveDataInserted false, so
                        // onScroll never asks for more.
                        if (pageOffSet <= 0) {
                            if (temJsonArray.length() > 0) {
                                allOffersJsonArrayList.clear();
                                isLiveDataInserted = true;
                            }
                        }
                        // The offset grows by what actually arrived: after two pages of 20 it is
                        // 40 for the third request.
                        pageOffSet += temJsonArray.length();
                        if (temJsonArray != null) {
                            for (int i = 0; i < temJsonArray.length(); i++) {
                                allOffersJsonArrayList.add(temJsonArray
                                        .getJSONObject(i));
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // Runs even when parsing throws, so the list shows whatever was added and the
                // empty state is updated.
                addOutletsViews();

            } else if (threadId == THREAD_ID_LOAD_CUISINE) {
                // The next request starts before parsing, so a malformed cuisine answer does not
                // stop malls, hotels and areas from loading.
                loadMalls();
                try {
                    JSONObject temJsonObj = new JSONObject(result);
                    JSONArray tempJsonObjArray = temJsonObj
                            .getJSONArray("results");
                    for (int i = 0; i < tempJsonObjArray.length(); i++) {
                        cusinesArrayList.add(tempJsonObjArray.getJSONObject(i));
                    }
                    if (progreesBarCusineLoading != null) {
                        // The list is pushed to the screen only when its mode is selected;
                        // otherwise onCheckedChanged filters it when that mode is picked.
                        if (checkBoxCusine.isChecked()) {
                            progreesBarCusineLoading.setVisibility(View.GONE);
                            resetJSonLayout(cusinesArrayList);
                        }
                    }
                } catch (Exception e) {

                    if (progreesBarCusineLoading != null) {
                        progreesBarCusineLoading.setVisibility(View.GONE);
                    }
                }
                // Runs after both the success and the catch path, so the list adapter holds
                // filteredJsonArrayList from the first cuisine answer on.
                listViewCusineAdaptor.setAdaptorData(filteredJsonArrayList);
            } else if (threadId == THREAD_ID_LOAD_MALLS) {
                // As with cuisines, hotels are requested before this answer is parsed.
                loadHotals();
                try {
                    JSONObject temJsonObj = new JSONObject(result);
                    JSONArray tempJsonObjArray = temJsonObj
                            .getJSONArray("results");
                    for (int i = 0; i < tempJsonObjArray.length(); i++) {
                        mallsArrayList.add(tempJsonObjArray.getJSONObject(i));
                    }
                    if (progreesBarCusineLoading != null) {
                        if (checkBoxMall.isChecked()) {
                            progreesBarCusineLoading.setVisibility(View.GONE);
                            resetJSonLayout(mallsArrayList);
                        }
                    }
                } catch (Exception e) {
                    if (progreesBarCusineLoading != null) {
                        progreesBarCusineLoading.setVisibility(View.GONE);
                    }
                }
            } else if (threadId == THREAD_ID_LOAD_HOTALS) {
                // Areas are the last request of the chain; the areas answer below starts nothing
                // further.
                loadAreas();
                try {
                    JSONObject temJsonObj = new JSONObject(result);
                    JSONArray tempJsonObjArray = temJsonObj
                            .getJSONArray("results");
                    for (int i = 0; i < tempJsonObjArray.length(); i++) {
                        hotalsArrayList.add(tempJsonObjArray.getJSONObject(i));
                    }
                    if (progreesBarCusineLoading != null) {
                        if (checkBoxHotals.isChecked()) {
                            progreesBarCusineLoading.setVisibility(View.GONE);
                            resetJSonLayout(hotalsArrayList);
                        }
                    }
                } catch (Exception e) {
                    if (progreesBarCusineLoading != null) {
                        progreesBarCusineLoading.setVisibility(View.GONE);
                    }
                }
            } else if (threadId == THREAD_ID_LOAD_AREAS) {
                try {
                    JSONObject temJsonObj = new JSONObject(result);
                    JSONArray tempJsonObjArray = temJsonObj
                            .getJSONArray("results");
                    for (int i = 0; i < tempJsonObjArray.length(); i++) {
                        areasArrayList.add(tempJsonObjArray.getJSONObject(i));
                    }
                    if (progreesBarCusineLoading != null) {
                        if (checkBoxAreas.isChecked()) {
                            progreesBarCusineLoading.setVisibility(View.GONE);
                            resetJSonLayout(areasArrayList);
                        }
                    }
                } catch (Exception e) {
                    if (progreesBarCusineLoading != null) {
                        progreesBarCusineLoading.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // A name request that returned null clears both spinners and leaves pageOffSet and the
            // flags unchanged. If an earlier page had arrived, the next scroll to the end asks for
            // the same offset again.
            if (threadId == THREAD_ID_MORE_OFFERS) {
                if (progreesBarLoading != null) {
                    progreesBarLoading.setVisibility(View.GONE);
                }
                if (progreesBarLoadingMore != null) {
                    progreesBarLoadingMore.setVisibility(View.GONE);
                }
            } else {
                if (progreesBarCusineLoading != null) {
                    progreesBarCusineLoading.setVisibility(View.GONE);
                }
                // a failed list still starts the next one of the chain
                if (threadId == THREAD_ID_LOAD_CUISINE) {
                    loadMalls();
                } else if (threadId == THREAD_ID_LOAD_MALLS) {
                    loadHotals();
                } else if (threadId == THREAD_ID_LOAD_HOTALS) {
                    loadAreas();
                }
            }
        }
    }

    /**
     * Hands the collected results to the name adapter. Only in name mode does it show the results
     * heading and switch the empty-state include on whether any result exists.
     */
    private void addOutletsViews() {
        listViewAdaptor.setOffersJsaonArray(allOffersJsonArrayList);
        listViewAdaptor.notifyDataSetChanged();
        if (checkBoxName.isChecked()) {
            textViewSearchResults.setVisibility(View.VISIBLE);
            if (allOffersJsonArrayList.size() == 0) {
                includerSearchOffers.setVisibility(View.VISIBLE);
            } else {
                includerSearchOffers.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the keyboard and opens a detail screen in the search tab. A name result opens an
     * outlet. A list entry opens a typed search by its value and name, tagged cuisine,
     * neighborhood, hotel or mall after the selected mode.
     */
    @Override
    public void onItemClick(AdapterView<?> selectedList, View arg1, int position,
                            long arg3) {
        hideKeyBoard();
        if (selectedList == listViewOffers) {
            try {
                // The offers list has no header, so position indexes allOffersJsonArrayList
                // directly; a position past its end is ignored.
                FragmentOutletDetail fragmentDetail = new FragmentOutletDetail(allOffersJsonArrayList.get(position), "search");
                fragmentDetail.setSelectedTab(EntertainerConstants.TAB_TYPE_SEARCH);
                EntertainerAppClass.getFragmentTabInstance().onAddFragment(fragmentDetail,
                        "search_fragment",EntertainerConstants.TAB_TYPE_SEARCH);
            } catch (IndexOutOfBoundsException e) {
            }
        } else if (selectedList == listViewCusine) {
            // position - 1 skips the progress bar header of the list
            try {
                FragmentTypedSearched fragmentDetail = null;
                if (checkBoxCusine.isChecked()) {
                    fragmentDetail = new FragmentTypedSearched(
                            filteredJsonArrayList.get(position - 1).getString(
                                    "value"),
                            filteredJsonArrayList.get(position - 1).getString(
                                    "name"), "cuisine");
                } else if (checkBoxAreas.isChecked()) {
                    fragmentDetail = new FragmentTypedSearched(
                            filteredJsonArrayList.get(position - 1).getString(
                                    "value"),
                            filteredJsonArrayList.get(position - 1).getString(
                                    "name"), "neighborhood");
                } else if (checkBoxHotals.isChecked()) {
                    fragmentDetail = new FragmentTypedSearched(
                            filteredJsonArrayList.get(position - 1).getString(
                                    "value"),
                            filteredJsonArrayList.get(position - 1).getString(
                                    "name"), "hotel");
                } else if (checkBoxMall.isChecked()) {
                    fragmentDetail = new FragmentTypedSearched(
                            filteredJsonArrayList.get(position - 1).getString(
                                    "value"),
                            filteredJsonArrayList.get(position - 1).getString(
                                    "name"), "mall");
                }
                EntertainerAppClass.getFragmentTabInstance().onAddFragment(fragmentDetail,
                        "search_fragment",EntertainerConstants.TAB_TYPE_SEARCH);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onFocusChange(View arg0, boolean isSelected) {
    }

    /**
     * Filters the selected list mode by the typed text. Then, in every mode, it resets name paging
     * and starts a fresh name request for the trimmed text.
     */
    private void doSearch() {

        try {
            FlurryAgent.logEvent("EventSearchName");
        } catch (Exception e) {
        }
        try {
            // In name mode no branch below matches, so the list adapter is simply given the
            // emptied filtered list.
            filteredJsonArrayList.clear();
            if (checkBoxCusine.isChecked()) {
                try {
                    FlurryAgent.logEvent("EventSearchCuisine");
                } catch (Exception e) {
                }
                for (int i = 0; i < cusinesArrayList.size(); i++) {
                    // Matching is a case-insensitive substring test with English lower-casing. For
                    // example "ita" matches "Italian", and a blank field matches every name.
                    if (cusinesArrayList.get(i).getString("name")
                            .toLowerCase(Locale.ENGLISH)
                            .contains(editTextSearch.getText().toString().trim().toLowerCase(Locale.ENGLISH))) {
                        filteredJsonArrayList.add(cusinesArrayList.get(i));
                    }
                }
                checkEmptyResult();
            } else if (checkBoxMall.isChecked()) {
                try {
                    FlurryAgent.logEvent("EventSearchMall");
                } catch (Exception e) {
                }
                for (int i = 0; i < mallsArrayList.size(); i++) {
                    if (mallsArrayList.get(i).getString("name")
                            .toLowerCase(Locale.ENGLISH)
                            .contains(editTextSearch.getText().toString().trim().toLowerCase(Locale.ENGLISH))) {
                        filteredJsonArrayList.add(mallsArrayList.get(i));
                    }
                }
                checkEmptyResult();
            } else if (checkBoxHotals.isChecked()) {
                try {
                    FlurryAgent.logEvent("EventSearchHotel");
                } catch (Exception e) {
                }
                for (int i = 0; i < hotalsArrayList.size(); i++) {
                    if (hotalsArrayList.get(i).getString("name")
                            .toLowerCase(Locale.ENGLISH)
                            .contains(editTextSearch.getText().toString().trim().toLowerCase(Locale.ENGLISH))) {
                        filteredJsonArrayList.add(hotalsArrayList.get(i));
                    }
                }
                checkEmptyResult();
            } else if (checkBoxAreas.isChecked()) {
                try {
                    FlurryAgent.logEvent("EventSearchnameNeighbourhood");
                } catch (Exception e) {
                }
                for (int i = 0; i < areasArrayList.size(); i++) {
                    if (areasArrayList.get(i).getString("name")
                            .toLowerCase(Locale.ENGLISH)
                            .contains(editTextSearch.getText().toString().trim().toLowerCase(Locale.ENGLISH))) {
                        filteredJsonArrayList.add(areasArrayList.get(i));
                    }
                }
                checkEmptyResult();
            }
            listViewCusineAdaptor.setAdaptorData(filteredJsonArrayList);
            listViewCusineAdaptor.notifyDataSetChanged();
        } catch (Exception e) {
        }
        try {
            // Paging state is reset before the request, so its answer counts as a first page:
            // pageOffSet 0 lets onThreadCompleted replace the list and set isLiveDataInserted.
            pageOffSet = 0;
            isEndOfData = false;
            isLiveDataInserted = false;
            allOffersJsonArrayList.clear();
            listViewAdaptor.setOffersJsaonArray(allOffersJsonArrayList);
            listViewAdaptor.notifyDataSetChanged();
            if (dataRequestThread != null) {
                if (dataRequestThread.getStatus() == AsyncTask.Status.RUNNING) {
                    dataRequestThread.cancel(true);
                }
            }
            textViewSearchResults.setVisibility(View.GONE);
            if (progreesBarLoading != null) {
                // The main spinner shows only in name mode; loadMoreOffers hides it again when the
                // text is empty.
                if (checkBoxName.isChecked()) {
                    progreesBarLoading.setVisibility(View.VISIBLE);
                }
            }
            if (progreesBarLoadingMore != null) {
                progreesBarLoadingMore.setVisibility(View.GONE);
            }
            // The text is trimmed, so a query of only spaces counts as empty and loadMoreOffers
            // sends no request.
            searchedText = editTextSearch.getText().toString().trim();
            loadMoreOffers();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the empty-state include when the filtered list is empty and makes it INVISIBLE
     * otherwise. INVISIBLE, unlike GONE, keeps its space in the layout.
     */
    private void checkEmptyResult() {
        try {
            if (filteredJsonArrayList.size() == 0) {
                includerSearchOffers.setVisibility(View.VISIBLE);
            } else {
                includerSearchOffers.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Public reset of the name search: stops a running name request, empties the field and the
     * name results, and shows the empty state. Clearing isLiveDataInserted keeps onScroll from
     * paging the previous searchedText afterwards.
     */
    public void clearEditText() {
        try {
            if (dataRequestThread != null) {
                if (dataRequestThread.getStatus() == AsyncTask.Status.RUNNING) {
                    dataRequestThread.cancel(true);
                }
            }
            if (progreesBarLoadingMore != null) {
                progreesBarLoadingMore.setVisibility(View.GONE);
            }
            pageOffSet = 0;
            isEndOfData = false;
            isLiveDataInserted = false;
            editTextSearch.setText("");
            allOffersJsonArrayList.clear();
            textViewSearchResults.setVisibility(View.GONE);
            includerSearchOffers.setVisibility(View.VISIBLE);
            listViewAdaptor.setOffersJsaonArray(allOffersJsonArrayList);
            listViewAdaptor.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Closes the soft keyboard attached to the search field's window; any exception, such as one
     * from a missing activity, is swallowed.
     */
    private void hideKeyBoard() {
        try {
            InputMethodManager keyboard = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Reacts only to broadcasts whose extras carry a location key. It empties the four lists and
     * the filtered list, points the list adapter at the emptied list of the selected mode, and
     * restarts the chain with loadCusines. Name results are kept and only redrawn.
     */
    private BroadcastReceiver locationChangeListner = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null
                    && intent.getExtras().containsKey("location")) {
                try {
                    cusinesArrayList.clear();
                    filteredJsonArrayList.clear();
                    mallsArrayList.clear();
                    hotalsArrayList.clear();
                    areasArrayList.clear();
                    if (checkBoxCusine.isChecked()) {
                        listViewCusineAdaptor.setAdaptorData(cusinesArrayList);
                    } else if (checkBoxAreas.isChecked()) {
                        listViewCusineAdaptor.setAdaptorData(areasArrayList);
                    } else if (checkBoxHotals.isChecked()) {
                        listViewCusineAdaptor.setAdaptorData(hotalsArrayList);
                    } else if (checkBoxMall.isChecked()) {
                        listViewCusineAdaptor.setAdaptorData(mallsArrayList);
                    }
                    listViewCusineAdaptor.notifyDataSetChanged();
                    listViewAdaptor
                            .setOffersJsaonArray(allOffersJsonArrayList);
                    listViewAdaptor.notifyDataSetChanged();
                    loadCusines();
                } catch (Exception e) {
                    // If any step throws, both adapters are still refreshed, so the screen matches
                    // whatever the lists hold.
                    listViewCusineAdaptor.setAdaptorData(cusinesArrayList);
                    listViewCusineAdaptor.notifyDataSetChanged();
                    listViewAdaptor
                            .setOffersJsaonArray(allOffersJsonArrayList);
                    listViewAdaptor.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Switches between the two lists. For a list mode, the shared spinner shows while that mode's
     * task is not yet made or still running, and hides once it has finished. A pending task leaves
     * the spinner unchanged. The mode's full list is then filtered by the current field text, not
     * by searchedText.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Name mode shows the offers list and the empty state when there are no results, plus the
        // spinner if a name request is still running.
        if (checkedId == R.id.radiobtn_search_name) {
            listViewCusine.setVisibility(View.INVISIBLE);
            listViewOffers.setVisibility(View.VISIBLE);
            if (allOffersJsonArrayList.size() == 0) {
                includerSearchOffers.setVisibility(View.VISIBLE);
            } else {
                includerSearchOffers.setVisibility(View.INVISIBLE);
                textViewSearchResults.setVisibility(View.VISIBLE);
            }
            if (dataRequestThread != null) {
                if (dataRequestThread.getStatus() == AsyncTask.Status.RUNNING) {
                    progreesBarLoading.setVisibility(View.VISIBLE);
                }
            }
        } else if (checkedId == R.id.radiobtn_search_cusine) {
            if (progreesBarCusineLoading != null) {
                if (dataCusineThread == null
                        || dataCusineThread.getStatus() == AsyncTask.Status.RUNNING) {
                    progreesBarCusineLoading.setVisibility(View.VISIBLE);
                } else if (dataCusineThread != null && dataCusineThread.getStatus() == AsyncTask.Status.FINISHED) {
                    progreesBarCusineLoading.setVisibility(View.GONE);
                }
            }
            resetJSonLayout(cusinesArrayList);
            try {
                FlurryAgent.logEvent("ScreenSearchByCuisineType");
            } catch (Exception e) {
            }
        } else if (checkedId == R.id.radiobtn_search_area) {
            if (progreesBarCusineLoading != null) {
                if (dataAreasThread == null
                        || dataAreasThread.getStatus() == AsyncTask.Status.RUNNING) {
                    progreesBarCusineLoading.setVisibility(View.VISIBLE);
                } else if (dataAreasThread != null && dataAreasThread.getStatus() == AsyncTask.Status.FINISHED) {
                    progreesBarCusineLoading.setVisibility(View.GONE);
                }
            }
            resetJSonLayout(areasArrayList);
            try {
                FlurryAgent.logEvent("ScreenSearchByNeighbourhood");
            } catch (Exception e) {
            }
        } else if (checkedId == R.id.radiobtn_search_mall) {
            if (progreesBarCusineLoading != null) {
                if (dataMallsThread == null
                        || dataMallsThread.getStatus() == AsyncTask.Status.RUNNING) {

                    progreesBarCusineLoading.setVisibility(View.VISIBLE);
                } else if (dataMallsThread != null && dataMallsThread.getStatus() == AsyncTask.Status.FINISHED) {
                    progreesBarCusineLoading.setVisibility(View.GONE);
                }
            }
            resetJSonLayout(mallsArrayList);
            try {
                FlurryAgent.logEvent("ScreenSearchByMall");
            } catch (Exception e) {
            }
        } else if (checkedId == R.id.radiobtn_search_hotal) {
            if (progreesBarCusineLoading != null) {
                if (dataHotalsThread == null
                        || dataHotalsThread.getStatus() == AsyncTask.Status.RUNNING) {
                    progreesBarCusineLoading.setVisibility(View.VISIBLE);
                } else if (dataHotalsThread != null && dataHotalsThread.getStatus() == AsyncTask.Status.FINISHED) {
                    progreesBarCusineLoading.setVisibility(View.GONE);
                }

            }
            resetJSonLayout(hotalsArrayList);
            try {
                FlurryAgent.logEvent("ScreenSearchByHotel");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds filteredJsonArrayList from the given list with the same substring test as doSearch.
     * It then shows the list view, hides the offers list and the results heading, and updates the
     * empty state.
     */
    private void resetJSonLayout(ArrayList<JSONObject> jsonArrayToFilter) {
        try {
            filteredJsonArrayList.clear();
            for (int i = 0; i < jsonArrayToFilter.size(); i++) {
                if (jsonArrayToFilter.get(i).getString("name")
                        .toLowerCase(Locale.ENGLISH)
                        .contains(editTextSearch.getText().toString().trim().toLowerCase(Locale.ENGLISH))) {
                    filteredJsonArrayList.add(jsonArrayToFilter.get(i));
                }
            }
            listViewOffers.setVisibility(View.INVISIBLE);
            listViewCusine.setVisibility(View.VISIBLE);
            // The name spinner is hidden when a list mode takes over, but only once some name
            // request has been made.
            if (dataRequestThread != null) {
                progreesBarLoading.setVisibility(View.GONE);
            }
            textViewSearchResults.setVisibility(View.GONE);
            listViewCusineAdaptor.setAdaptorData(filteredJsonArrayList);
            listViewCusineAdaptor.notifyDataSetChanged();
            checkEmptyResult();
        } catch (Exception e) {
        }
    }

    /**
     * Asks for the next page when the last row is visible. The footer counts as a row, so 20
     * results make 21 items and the request starts when position 20 comes into view. With no
     * results the footer alone is item 0, and isLiveDataInserted is what blocks a request.
     */
    @Override
    public void onScroll(AbsListView listView, int arg1, int arg2, int itmesCount) {
        if (listView.getLastVisiblePosition() == itmesCount - 1) {
            try {
                if (!isEndOfData) {
                    // Only one page at a time: onScroll fires again and again while the end stays
                    // visible, and a request that has not finished is left alone.
                    if (dataRequestThread == null
                            || dataRequestThread.getStatus() == AsyncTask.Status.FINISHED) {
                        // No request is made without a connection; the next scroll event checks
                        // again.
                        if (ConnectionDetector
                                .checkInternetConnection(getActivity())) {
                            if (isLiveDataInserted) {
                                loadMoreOffers();
                                // The footer spinner shows once the request has started;
                                // onThreadCompleted hides it whether the answer arrives or is
                                // null.
                                showProgressBaMore();
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private void showProgressBaMore() {
        if (progreesBarLoadingMore != null) {
            progreesBarLoadingMore.setVisibility(View.VISIBLE);
        }
    }
}
