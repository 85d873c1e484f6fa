/*
 * Shows the offers returned by one server search on a single field, with the field name, search
 * text and header title taken from the fragment's arguments. Once the activity is created, it
 * reads the stored latitude and longitude and builds a GET query with currency, location,
 * language, session token and a fixed limit. It runs that query on a background request thread,
 * which calls back into onThreadCompleted. That callback parses the "results" array into a shared
 * list, hands it to the list adapter and toggles a no-results panel. Tapping a row opens an outlet
 * detail fragment in the search tab, and the back button removes this fragment from that tab.
 */
package com.zalmefen.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmefen.common.EntertainerConstants;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.outlets.FragmentOutletDetail;
import com.zalmefen.outlets.OffersListViewAdaptor;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.R;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentTypedSearched extends Fragment implements View.OnClickListener, OnThreadCompleted,
        AdapterView.OnItemClickListener {

    /**
     * Set in onAttach and used later for the preferences lookup and the list adapter.
     */
    private Context activityContext;

    // Defined Constants
    private static final int THREAD_ID_MORE_OFFERS = 0;
    private View view;
    private SharedPreferences passingByPrefs;
    /**
     * Default to "0", the same fallback used when the preferences hold no location; both are
     * refreshed on each load.
     */
    private String curentLat = "0", currentLong = "0";
    /**
     * Sent as the limit parameter, so at most this many rows are asked for in the single request.
     */
    private String limitPerPage = "100";
    /**
     * Holds the parsed rows whose indexes match list positions minus the header row; cleared on
     * every callback.
     */
    private ArrayList<JSONObject> allOffersJsonArrayList;
    /**
     * Kept so that a request still running can be cancelled before a new one starts.
     */
    private AsyncTask<Void, Void, String> dataRequestThread;
    private ListView listViewOffers;
    private OffersListViewAdaptor listViewAdaptor;
    private ProgressBar progreesBarLoading;
    private View includerSearchOffers;
    private String cusineName = "";
    private String typeToSearch;
    private TextView textViewTitle;
    private String headerTitle;

    // Screen Elements
    private ImageButton imgBtnBack;

    //Default constructor required
    public FragmentTypedSearched() {

    }

    /**
     * The keys written here must match the ones read back in onCreate.
     */
    public FragmentTypedSearched(String cusineName, String title, String typeToSearch) {
        // kept in the arguments: Android recreates the fragment through the empty constructor
        Bundle args = new Bundle();
        args.putString("cusine_name", cusineName);
        args.putString("title", title);
        args.putString("type_to_search", typeToSearch);
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activityContext = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on arguments set by the three-argument constructor, so the values survive the
        // fragment being recreated.
        cusineName = getArguments().getString("cusine_name");
        headerTitle = getArguments().getString("title");
        typeToSearch = getArguments().getString("type_to_search");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The latitude and longitude keys are read from this preferences file in loadMoreOffers.
        passingByPrefs = activityContext.getSharedPreferences("sabb_entertainer_preferences", Context.MODE_PRIVATE);
        allOffersJsonArrayList = new ArrayList<JSONObject>();
        // The views already exist here because onCreateView runs before onActivityCreated, so the
        // progress bar and no-results panel are set.
        loadMoreOffers();

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.layout_searched_cuisine_offers, null);
        setScreenViews(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @SuppressLint("InlinedApi")
    private void loadMoreOffers() {
        String queryName;
        try {
            // Encodes the trimmed text, e.g. "Thai & Sushi" becomes "Thai+%26+Sushi"; the fallback
            // only escapes spaces and ampersands, giving "Thai%20%26%20Sushi".
            queryName = URLEncoder.encode(cusineName.trim(), "utf-8");
        } catch (Exception e) {
            queryName = cusineName.trim().replace(" ", "%20").replace("&", "%26");
        }
        if (dataRequestThread != null && dataRequestThread.getStatus() == AsyncTask.Status.RUNNING)
            dataRequestThread.cancel(true);

        curentLat = passingByPrefs.getString("latitude", "0");
        currentLong = passingByPrefs.getString("longitude", "0");

        String latLong = "&lat=" + curentLat + "&lng="
                + currentLong;
        String currency = LoginUserInfo.getCurrencyCode(getActivity());
        String language = LoginUserInfo.getUserLanguage(getActivity());
        String locationId = LoginUserInfo.getUserLocation(getActivity());

        String urlPart = "";
        // typeToSearch supplies the parameter name, so a type of "cuisine" with the text "Thai"
        // adds "&cuisine=Thai".
        urlPart = urlPart + "&" + typeToSearch + "=" + queryName;

        if (progreesBarLoading != null)
            progreesBarLoading.setVisibility(View.VISIBLE);

        // THREAD_ID_MORE_OFFERS is passed so that onThreadCompleted can tell this request's result
        // apart.
        dataRequestThread = new PostGetRequestAsyncThread(this, null, WebservicesLinks.getOutletsAllLink()
                + "?currency=" + currency + "&location_id=" + locationId + urlPart

                + "&language=" + language + "&limit=" + limitPerPage
                + "&session_token=" + LoginUserInfo.getSessionToken(getActivity()) + latLong
                + "&wlcompany=" + "SAAB", THREAD_ID_MORE_OFFERS);

        // From Honeycomb on, execute() runs tasks one at a time on a single background thread, so
        // the thread pool executor lets this request run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            dataRequestThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        else
            dataRequestThread.execute((Void[]) null);
        // Hidden while loading; addOutletsViews shows it again only when no rows come back.
        includerSearchOffers.setVisibility(View.GONE);

    }

    private void setScreenViews(View view) {
        includerSearchOffers = view.findViewById(R.id.includer_no_results);
        imgBtnBack = (ImageButton) view.findViewById(R.id.imagebtn_header_back);
        imgBtnBack.setOnClickListener(this);

        textViewTitle = (TextView) view.findViewById(R.id.textview_header_title);

        listViewOffers = (ListView) view.findViewById(R.id.listview_offers_items);
        View header = getActivity().getLayoutInflater().inflate(R.layout.layout_includer_progress_bar, null, false);
        // The header holds the progress bar layout and is added as non-selectable, which shifts
        // every row's position by one.
        listViewOffers.addHeaderView(header, null, false);
        listViewOffers.setHeaderDividersEnabled(false);
        View footerListCusine = getActivity().getLayoutInflater().inflate(R.layout.layout_includer_loading_more,
                null, false);
        // The footer is also non-selectable, so clicks on it never reach onItemClick.
        listViewOffers.addFooterView(footerListCusine, null, false);
        listViewOffers.setFooterDividersEnabled(false);
        listViewAdaptor = new OffersListViewAdaptor(activityContext);
        listViewOffers.setAdapter(listViewAdaptor);
        listViewOffers.setOnItemClickListener(this);

        textViewTitle.setText(headerTitle);

        progreesBarLoading = (ProgressBar) view.findViewById(R.id.progressbar_loading_data);
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView == imgBtnBack) {
            try {
                // Any exception from the removal is ignored, leaving the fragment in place.
                EntertainerAppClass.getFragmentTabInstance().onRemoveFragment(this, "search_fragment", EntertainerConstants.TAB_TYPE_SEARCH);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onThreadCompleted(String result, int threadId) {
        if (progreesBarLoading != null)
            progreesBarLoading.setVisibility(View.GONE);
        Log.e("Offers---", "" + result);
        // Cleared before the result is checked, so rows from an earlier response never mix with
        // new ones.
        allOffersJsonArrayList.clear();
        if (result != null && threadId == THREAD_ID_MORE_OFFERS) {

            try {
                // The catch sits outside the loop, so if the fourth of five objects fails to
                // parse, the three rows already added are still shown.
                JSONObject tempJsonObj = new JSONObject(result);
                if (tempJsonObj.has("results")) {
                    JSONArray temJsonArray = tempJsonObj.getJSONArray("results");
                    if (temJsonArray != null) {
                        for (int i = 0; i < temJsonArray.length(); i++) {
                            allOffersJsonArrayList.add(temJsonArray.getJSONObject(i));
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Runs even when parsing threw, so a malformed response with no rows added shows the
            // no-results panel.
            addOutletsViews();
        }

    }

    private void addOutletsViews() {
        listViewAdaptor.setOffersJsaonArray(allOffersJsonArrayList);
        listViewAdaptor.notifyDataSetChanged();
        // An empty list shows the no-results panel, and any rows hide it.
        if (allOffersJsonArrayList.size() == 0)
            includerSearchOffers.setVisibility(View.VISIBLE);
        else
            includerSearchOffers.setVisibility(View.GONE);

    }

    @Override
    public void onItemClick(AdapterView<?> selectedList, View arg1, int position, long arg3) {

        // position is offset by one because of the list header view
        JSONObject object = allOffersJsonArrayList.get(position - 1);
        // The detail fragment gets the raw JSON row and the "type_search" tag, and is added to the
        // search tab under the same "search_fragment" name used when removing this fragment.
        FragmentOutletDetail fragmentDetail = new FragmentOutletDetail(object, "type_search");
        fragmentDetail.setSelectedTab(EntertainerConstants.TAB_TYPE_SEARCH);
        EntertainerAppClass.getFragmentTabInstance().onAddFragment(fragmentDetail, "search_fragment", EntertainerConstants.TAB_TYPE_SEARCH);

    }
}
