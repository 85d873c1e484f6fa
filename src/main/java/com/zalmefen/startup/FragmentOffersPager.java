/*
 * Shows a swipeable, tabbed list of offer screens with a header that carries the user's location
 * name and a summary of the selected offer categories. onCreateView builds the five pages, their
 * titles and the tab strip; onActivityCreated then loads the shared preferences, registers a
 * broadcast receiver and fills both header texts, so the views must exist before that step runs.
 * The receiver listens while the fragment is visible and refreshes the location or the category
 * text. Selecting a page widens how many pages stay loaded and starts a background in-app message
 * check for that page. The header map button opens a map fragment once Google Play Services is
 * confirmed available.
 */
package com.zalmefen.startup;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zalmefen.common.EntertainerConstants;
import com.zalmefen.common.GoogleMapPaginationFragment;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.PagerSlidingTabStrip;
import com.zalmefen.messages.InAppMessageHandler;
import com.zalmefen.messages.TrigerCheckTask;
import com.zalmefen.outlets.FragmentMembersRedeemableOffers;
import com.zalmefen.outlets.FragmentOffersFavourites;
import com.zalmefen.outlets.FragmentOffersMonthlyOffers;
import com.zalmefen.outlets.FragmentOutletsCountries;
import com.zalmefen.outlets.FragmentSabbOutlets;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Hosts the offer pages and acts as both the page-change listener and the click listener for its
 * own header button.
 */
public class FragmentOffersPager extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    
    private TextView txtViewTitle, txtViewOfferCat;
    private View view;
    private FragmentManager  fragManager;
    private Button buttonHeaderMap; 
    
    /**
     * Tab titles, kept index-for-index with fragmentsforPagerList so page N and title N describe
     * the same screen.
     */
    private ArrayList<String> fragmentsTitlesList;
    
    private ViewPager swapPagerOffers;  
    private MyAdapter pagerAdaptor; 
    /**
     * Pre-built page fragments; their order sets the tab order and must match the trigger array in
     * onPageSelected.
     */
    private List<Fragment> fragmentsforPagerList;
    
    private SharedPreferences passingByPrefs;   
    /**
     * Category filter flags; they start true and are overwritten from preferences in
     * setFilterValues.
     */
    private boolean isBodySelected = true, isKidsSelected = true, isLeisureSelected = true, isResturentsSelected = true, isTravelSelected = true, isServicesSelected = true;

    public static FragmentOffersPager newInstance() {
        return new FragmentOffersPager();
    }
    
    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        // Preferences must be loaded before setFilterValues runs, or it would read from a null
        // field.
        passingByPrefs = getActivity().getSharedPreferences("sabb_entertainer_preferences", Context.MODE_PRIVATE);
        registerReceiver();
        setHeaderValues();
        setFilterValues();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        view = inflater.inflate(R.layout.layout_fragment_offers_pager, container, false);
        // A child fragment manager keeps the pager's pages nested inside this fragment's lifecycle
        // instead of the activity's.
        fragManager = getChildFragmentManager();
        setScreenViews(view);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Filter broadcasts are only received while the fragment is shown; hiding it stops updates
        // and showing it re-registers and logs a screen view.
        if(!hidden) {
            try {
                FlurryAgent.logEvent("ScreenOffersList");
            } catch(Exception scrEx) {}
            registerReceiver();
        } else {
            unRegisterReceiver();
        }
        super.onHiddenChanged(hidden);
    }
    
    public void registerReceiver() {
        try {
            // Any failure here, such as no attached activity, is swallowed, so registration can
            // silently not happen.
            getActivity().registerReceiver(filterCahnegListener, new IntentFilter("filter_change_intent"));
        } catch(Exception regEx) { } 
    }
    
    public void unRegisterReceiver() {
        try {
            // unregisterReceiver throws when the receiver is not registered; the empty catch lets
            // this be called from both onHiddenChanged and onDestroyView without crashing.
            getActivity().unregisterReceiver(filterCahnegListener);
        } catch(Exception unRegEx) { }  
    }
    
    private BroadcastReceiver filterCahnegListener=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast carrying a "location" extra only refreshes the title; any other
            // broadcast on this action re-reads the category preferences.
            if(intent.getExtras() != null && intent.getExtras().containsKey("location"))
                setHeaderValues();
            else
                setFilterValues();
        } 
    };

    @Override
    public void onDestroyView() {
        unRegisterReceiver();
        super.onDestroyView();
    }
    
    private void setScreenViews(View view) {
        
        // The adapter is created while the page list is still null, so getCount reports 0 until
        // the list is filled.
        pagerAdaptor = new MyAdapter(fragManager);
        swapPagerOffers = (ViewPager) view.findViewById(R.id.pager_offer);
        swapPagerOffers.setAdapter(pagerAdaptor);   
        
        buttonHeaderMap = (Button) view.findViewById(R.id.textview_header_right);
        buttonHeaderMap.setVisibility(View.VISIBLE);
        buttonHeaderMap.setOnClickListener(this);
         
        txtViewTitle = (TextView) view.findViewById(R.id.textview_header_title);
        txtViewOfferCat = (TextView) view.findViewById(R.id.textview_offer_cat);
        
        fragmentsforPagerList = new Vector<Fragment>();
        fragmentsTitlesList = new ArrayList<String>();

        // Pages are added in a fixed order: redeemable offers, outlets, monthly, travel countries,
        // favourites, each with its title added right after.
        fragmentsforPagerList.add(FragmentMembersRedeemableOffers.newInstance(0));
        fragmentsTitlesList.add(String.format("%s", getResources().getString(R.string.my_offers)));

        fragmentsforPagerList.add(FragmentSabbOutlets.newInstance(0));
        fragmentsTitlesList.add(String.format("%s", getResources().getString(R.string.sabb)));
        
        fragmentsforPagerList.add(FragmentOffersMonthlyOffers.newInstance());
        fragmentsTitlesList.add(String.format("%s", getResources().getString(R.string.monthly)));

        fragmentsforPagerList.add(FragmentOutletsCountries.newInstance());
        fragmentsTitlesList.add(String.format("%s", getResources().getString(R.string.travel_cap)));
        
        fragmentsforPagerList.add(FragmentOffersFavourites.newInstance());
        fragmentsTitlesList.add(String.format("%s", getResources().getString(R.string.favorites)));
        
        // Tells the adapter the page count has changed from 0 to 5 now that both lists are filled.
        pagerAdaptor.notifyDataSetChanged();
        
        ImageButton imgBtnMenu = (ImageButton) view.findViewById(R.id.imagebtn_header_back);
        imgBtnMenu.setVisibility(View.VISIBLE);

        PagerSlidingTabStrip indicator = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        indicator.setViewPager(swapPagerOffers);

        indicator.setIndicatorColor(Color.rgb(250, 175, 67));
        indicator.setUnderlineColor(Color.rgb(250, 175, 67));
        indicator.setUnderlineHeight(2);
        indicator.setTextSize((int) getActivity().getResources().getDimension(R.dimen.size_pager_indicator_text));
        indicator.setTabPaddingLeftRight((int) getActivity().getResources().getDimension(R.dimen.size_pager_indicator_padding));
        indicator.setIndicatorHeight(8);
        indicator.setDividerColor(Color.GRAY);

        // Starts by keeping one page on each side loaded; onPageSelected raises this as the user
        // moves right.
        swapPagerOffers.setOffscreenPageLimit(1);
        // Page events are registered on the tab strip, which is attached to the pager, not
        // directly on the pager.
        indicator.setOnPageChangeListener(this);
    }
    
    protected void setFilterValues() {
        // Each key defaults to true, so with nothing stored every category counts as selected and
        // the text reads as "all".
        isBodySelected = passingByPrefs.getBoolean("body_cat", true);
        isKidsSelected = passingByPrefs.getBoolean("kids_cat", true);
        isLeisureSelected = passingByPrefs.getBoolean("leasure_cat", true);
        isResturentsSelected = passingByPrefs.getBoolean("resturents_cat", true);
        isTravelSelected = passingByPrefs.getBoolean("travel_cat", true);
        isServicesSelected = passingByPrefs.getBoolean("services_cat", true);
        
        setCatValues();
    }
    
    private void setCatValues() {
        try {
            String cato = "";
            // All six selected collapses to the single "all" label instead of listing every
            // category.
            if(isBodySelected && isKidsSelected && isLeisureSelected && isResturentsSelected && isTravelSelected && isServicesSelected) {
                cato = getResources().getString(R.string.all);
            } else {
                // Builds a comma list with kids first, then body. For example, only kids and
                // travel gives "Kids, Travel, " before trimming.
                if(isKidsSelected)
                cato += getResources().getString(R.string.kids) +", ";
                if(isBodySelected)
                    cato += getResources().getString(R.string.body) +", ";
                if(isLeisureSelected)
                    cato += getResources().getString(R.string.leisure) +", ";
                if(isResturentsSelected)
                    cato += getResources().getString(R.string.resturensts_and_bars) +", ";
                if(isTravelSelected)
                    cato += getResources().getString(R.string.travel) +", ";
                if(isServicesSelected)
                    cato += getResources().getString(R.string.services) +", ";
                // Removes the trailing comma and space, turning "Kids, Travel, " into "Kids,
                // Travel"; with nothing selected the string stays empty and the label is blank.
                if(cato.trim().endsWith(",")) {
                    cato = cato.substring(0, cato.length() - 2);
                }
            }
            // Any exception in this block leaves the previous label text in place.
            txtViewOfferCat.setText(cato);
        } catch(Exception catEx) {}
    }
    
    private void setHeaderValues() {
        try {
            // The title shows the stored location name; any failure keeps the old title.
            txtViewTitle.setText(LoginUserInfo.getUserLocationName(getActivity()));
        } catch(Exception hEx) { }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View clickedView) {
       
        // Only the header map button is handled; other clicks are ignored.
        if(clickedView == buttonHeaderMap) {
            try {
                // The map fragment is pushed into the offers tab through the app's tab host only
                // when Play Services checks out; otherwise the check shows its own dialog.
                if(checkGooglePlayServicesAvailability()) {
                    GoogleMapPaginationFragment googleFrag = new GoogleMapPaginationFragment();
                    EntertainerAppClass.getFragmentTabInstance().onAddFragment(googleFrag, "map_fragment", EntertainerConstants.TAB_TYPE_OFFERS);
                }
                
            } catch(Exception clkEx) { }
        }
    }
    
    public boolean checkGooglePlayServicesAvailability() {
        boolean available = false;
        try {
            // Any result other than SUCCESS shows a non-cancelable error dialog from Play Services
            // and leaves the method returning false.
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
            if (resultCode != ConnectionResult.SUCCESS) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), 69);
                dialog.setCancelable(false);
                dialog.show();
            } else {
                available = true;
            }
        } catch(Exception availEx) { }
        return available;
    }

    /**
     * FragmentStatePagerAdapter saves and removes pages outside the loaded range; getItem hands
     * back the same pre-built instances rather than creating new ones.
     */
    public class MyAdapter extends FragmentStatePagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Returns 0 before setScreenViews fills the list, which avoids a null dereference
            // during the adapter's early calls.
            return (fragmentsforPagerList!=null? fragmentsforPagerList.size() : 0);
        }
        
        /**
         * Each page fills the full pager width.
         */
        public float getPageWidth(int position) {
                return 1f;
        }
 
        @Override
        public Fragment getItem(int position) {
            return fragmentsforPagerList.get(position);
        }
        
        @Override
        public CharSequence getPageTitle(int position) { 
            // The "Offers" fallback is used only while the titles list is still null.
            return ((fragmentsTitlesList != null) ? fragmentsTitlesList.get(position) : "Offers");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int pageNo) {
        // keep every page up to the selected one alive
        if(pageNo > swapPagerOffers.getOffscreenPageLimit() - 1) {
            // The limit only grows. Starting at 1, selecting page 3 gives 3 > 0, so the limit
            // becomes 4; then selecting page 1 gives 1 > 3, which is false, so the limit stays 4.
            swapPagerOffers.setOffscreenPageLimit(pageNo + 1);
        }
        // Maps the page index to its message trigger ID, so pageNo must be between 0 and 4,
        // matching the five pages in order.
        trigerCheck(new int[] {InAppMessageHandler.MY_OFFERS, InAppMessageHandler.NEW_OFFERS, InAppMessageHandler.MONTHLY_OFFERS, InAppMessageHandler.TRAVEL_OFFERS, InAppMessageHandler.LOCKED_OFFERS}[pageNo]);
    }
    
    /**
     * This does nothing before onCreateView has created the pager.
     */
    public void setSelectedOfferPage(int pageIndex) {
        if(swapPagerOffers != null)
            swapPagerOffers.setCurrentItem(pageIndex);
    }
    
    void trigerCheck(int trigerID) {
        // getActivity is read on the calling thread before the task starts, and each page
        // selection starts a new thread with no reference kept to it.
        Thread triggrThread = new Thread(new TrigerCheckTask(trigerID, getActivity()));
        triggrThread.start();
    }
}
