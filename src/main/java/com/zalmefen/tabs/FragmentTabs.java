/*
 * Runs a four-tab bar (offers, savings, account, search) in which each tab keeps its own stack of
 * child fragments in one shared container. Checking a radio button calls onCheckedChanged, which
 * reshows the top of that tab's stack or creates its root fragment. addFragmentTo then commits one
 * transaction that adds or shows that top and hides every other tracked fragment. Nested screens
 * push and pop through onAddFragment and onRemoveFragment, and isCloseApp pops the checked tab,
 * returning true only when nothing is left to pop. curentFragment and the four lists are the
 * shared state these methods update together.
 */
package com.zalmefen.tabs;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.flurry.android.FlurryAgent;
import com.zalmefen.common.EntertainerConstants;
import com.zalmefen.common.GoogleMapPaginationFragment;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.R;
import com.zalmefen.savings.FragmentSavings;
import com.zalmefen.search.FragmentSearch;
import com.zalmefen.settings.SettingFragment;
import com.zalmefen.startup.FragmentOffersPager;
import com.zalmefen.startup.InterfaceAddFragmentRequest;

import java.util.ArrayList;

/**
 * Implements the add and remove request interface so nested screens can push onto or pop from a
 * tab's stack, and the tab-selection listener so other code can switch tabs.
 */
public class FragmentTabs extends Fragment implements View.OnClickListener, InterfaceAddFragmentRequest, RadioGroup.OnCheckedChangeListener, OnTabsSelectionListener {

    private RadioButton radioBtnOffer, radioBtnSavings, radioBtnAccount;
    private RadioButton radioBtnSearch;
    /**
     * Last fragment made visible by adding, removing or switching tabs; the search branch reads it
     * to clear the search text.
     */
    private Fragment curentFragment;

    /**
     * Bound in setScreenViews; addFragmentTo treats null here as the tab views never having been
     * set up.
     */
    private RadioGroup redioGroupTabs;

    /**
     * Per-tab stacks in push order: the last element is the fragment on screen for that tab, and
     * earlier ones stay in the container, hidden. A fragment is pushed at most once, because
     * addFragmentTo checks contains first.
     */
    private ArrayList<Fragment> fragmentsOffersListArray = new ArrayList<Fragment>();
    private ArrayList<Fragment> fragmentSavingsListArray = new ArrayList<Fragment>();
    private ArrayList<Fragment> fragmentSearchListArray = new ArrayList<Fragment>();
    private ArrayList<Fragment> fragmentAccountListArray = new ArrayList<Fragment>();


    /**
     * Method to get the FragmentTabs instance provided by the application class
     *
     * @return FragmentTabs
     */
    public static FragmentTabs newInstance() {
        // Returns whatever instance the application class supplies instead of constructing one
        // here.
        final FragmentTabs fragmentTab = EntertainerAppClass.intilizeFragmentTab();
        return fragmentTab;                                                         // return required object
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The container is given as parent but the view is not attached, since the fragment
        // manager attaches the returned view itself.
        view = inflater.inflate(R.layout.fragment_tabs_container, container, false);
        setScreenViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the radio group is already bound when the offers root is
        // pushed; this seeds the offers stack, which isCloseApp expects to hold at least one
        // entry.
        startOfferTab();
        super.onActivityCreated(savedInstanceState);
    }

    private void setScreenViews(View view) {
        try {
            redioGroupTabs = (RadioGroup) view.findViewById(R.id.radiogroup_tabs);
            // Registered on the group, so checking a button later through the tab-selection
            // methods also runs onCheckedChanged.
            redioGroupTabs.setOnCheckedChangeListener(this);

            // A missing font asset throws here, and the catch then leaves all four buttons
            // unassigned (null).
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeue.ttf");

            radioBtnOffer = (RadioButton) view.findViewById(R.id.radio_offers);
            radioBtnOffer.setTypeface(font, Typeface.BOLD);
            radioBtnSavings = (RadioButton) view.findViewById(R.id.radio_savings);
            radioBtnSavings.setTypeface(font, Typeface.BOLD);

            radioBtnAccount = (RadioButton) view.findViewById(R.id.radio_account);
            radioBtnAccount.setTypeface(font, Typeface.BOLD);

            radioBtnSearch = (RadioButton) view.findViewById(R.id.radio_search);
            radioBtnSearch.setTypeface(font, Typeface.BOLD);
        } catch (Exception e) {

        }

    }

    private void startOfferTab() {

        try {
            // Assigned before the push, so curentFragment is set even if the add below fails.
            curentFragment = FragmentOffersPager.newInstance();
            addFragmentTo(curentFragment, EntertainerConstants.OFFERS_FRAMNT_TAG, EntertainerConstants.TAB_TYPE_OFFERS);
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {

    }


    /**
     * Pushes fragment onto the stack of the tab named by fragmentType, or reshows that stack's top
     * if fragment is already in it. It then hides all other tracked fragments, all in one
     * committed transaction. For example, with offers [A, B] and savings [S], adding C as offers
     * gives [A, B, C], adds C to the container and hides A, B and S. A fragmentType matching no
     * branch commits an empty transaction.
     */
    void addFragmentTo(Fragment fragment, String fragmentTag, int fragmentType) {

        try {
            // A null radio group means the tab views were never bound; in that case the
            // application class is told to close.
            if (redioGroupTabs == null) {
                EntertainerAppClass.closeApplication();
            }
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();

            if (fragmentType== EntertainerConstants.TAB_TYPE_OFFERS)
            {


                // Fragment equality is identity, so only the exact same instance counts as already
                // pushed.
                if (!fragmentsOffersListArray.contains(fragment)) {
                    curentFragment = fragment;
                    fragmentsOffersListArray.add(fragment);
                    ft.add(R.id.fragments_tabs_container_layout, fragment);

                } else {
                    // When the fragment is already stacked, the current top is shown rather than
                    // the passed fragment; onCheckedChanged passes the top itself, so the two
                    // match there.
                    curentFragment = fragmentsOffersListArray.get(fragmentsOffersListArray.size() - 1);
                    ft.show(fragmentsOffersListArray.get(fragmentsOffersListArray.size() - 1));
                }

                // Every fragment of the other three tabs is hidden, including ones already hidden,
                // so that among tracked fragments only this tab's top stays visible.
                for (int i = 0; i < fragmentSavingsListArray.size(); i++) {

                    ft.hide(fragmentSavingsListArray.get(i));
                }

                // Stops one short of the end so the top of this tab's own stack, just added or
                // shown, stays visible while the fragments under it are hidden.
                for (int i = 0; i < fragmentsOffersListArray.size() - 1; i++) {
                    ft.hide(fragmentsOffersListArray.get(i));
                }

                for (int i = 0; i < fragmentSearchListArray.size(); i++) {

                    ft.hide(fragmentSearchListArray.get(i));
                }

                for (int i = 0; i < fragmentAccountListArray.size(); i++) {

                    ft.hide(fragmentAccountListArray.get(i));
                }

            } else if (fragmentType== EntertainerConstants.TAB_TYPE_SAVING)
            {

                // Same push-or-reshow rule as the offers branch, applied to the savings stack; the
                // branches differ only in which list is hidden one short of its end.
                if (!fragmentSavingsListArray.contains(fragment)) {
                    curentFragment = fragment;
                    fragmentSavingsListArray.add(fragment);
                    ft.add(R.id.fragments_tabs_container_layout, fragment);

                } else {
                    curentFragment = fragmentSavingsListArray.get(fragmentSavingsListArray.size() - 1);
                    ft.show(fragmentSavingsListArray.get(fragmentSavingsListArray.size() - 1));
                }

                for (int i = 0; i < fragmentSavingsListArray.size() - 1; i++) {

                    ft.hide(fragmentSavingsListArray.get(i));
                }

                for (int i = 0; i < fragmentsOffersListArray.size(); i++) {
                    ft.hide(fragmentsOffersListArray.get(i));
                }

                for (int i = 0; i < fragmentSearchListArray.size(); i++) {

                    ft.hide(fragmentSearchListArray.get(i));
                }

                for (int i = 0; i < fragmentAccountListArray.size(); i++) {

                    ft.hide(fragmentAccountListArray.get(i));
                }
            } else if (fragmentType== EntertainerConstants.TAB_TYPE_ACCOUNT) {


                // Account branch: push or reshow on the account stack, then hide everything but
                // its top.
                if (!fragmentAccountListArray.contains(fragment)) {
                    curentFragment = fragment;
                    fragmentAccountListArray.add(fragment);
                    ft.add(R.id.fragments_tabs_container_layout, fragment);
                } else {
                    curentFragment = fragmentAccountListArray.get(fragmentAccountListArray.size() - 1);
                    ft.show(fragmentAccountListArray.get(fragmentAccountListArray.size() - 1));
                }

                for (int i = 0; i < fragmentSavingsListArray.size(); i++) {

                    ft.hide(fragmentSavingsListArray.get(i));
                }

                for (int i = 0; i < fragmentsOffersListArray.size(); i++) {
                    ft.hide(fragmentsOffersListArray.get(i));
                }

                for (int i = 0; i < fragmentSearchListArray.size(); i++) {

                    ft.hide(fragmentSearchListArray.get(i));
                }

                for (int i = 0; i < fragmentAccountListArray.size() - 1; i++) {

                    ft.hide(fragmentAccountListArray.get(i));
                }
            } else if (fragmentType== EntertainerConstants.TAB_TYPE_SEARCH) {



                // Search branch: push or reshow on the search stack, then hide everything but its
                // top.
                if (!fragmentSearchListArray.contains(fragment)) {
                    curentFragment = fragment;
                    fragmentSearchListArray.add(fragment);
                    ft.add(R.id.fragments_tabs_container_layout, fragment);

                } else {
                    curentFragment = fragmentSearchListArray.get(fragmentSearchListArray.size() - 1);
                    ft.show(fragmentSearchListArray.get(fragmentSearchListArray.size() - 1));
                }

                for (int i = 0; i < fragmentSavingsListArray.size(); i++) {

                    ft.hide(fragmentSavingsListArray.get(i));
                }

                for (int i = 0; i < fragmentsOffersListArray.size(); i++) {
                    ft.hide(fragmentsOffersListArray.get(i));
                }

                for (int i = 0; i < fragmentSearchListArray.size() - 1; i++) {

                    ft.hide(fragmentSearchListArray.get(i));
                }

                for (int i = 0; i < fragmentAccountListArray.size(); i++) {

                    ft.hide(fragmentAccountListArray.get(i));
                }

                // Each switch to or push onto the search tab clears the search box of the top
                // fragment if it is a FragmentSearch; this inner catch keeps a failure there from
                // skipping the commit below.
                try {
                    if (curentFragment instanceof FragmentSearch)
                        ((FragmentSearch) curentFragment).clearEditText();
                } catch (Exception e) {
                }


            }
            // One commit applies the add or show and all the hides together; the transaction runs
            // asynchronously, after this method returns.
            ft.commit();
        } catch (Exception e) {

        }

    }

    /**
     * Pops the stack of the tab named by fragmentType. If fragment is in that stack, the stack's
     * current top is removed from the container and fragment is dropped from the list; the new
     * top, if any, is shown and becomes curentFragment. Fragments of other tabs are neither shown
     * nor hidden here. With offers [A, B, C] and fragment C, C is removed and B is shown, leaving
     * [A, B].
     */
    void removeFragmentTo(Fragment fragment, int fragmentType) {

        try {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            if (fragmentType== EntertainerConstants.TAB_TYPE_OFFERS)
            {

                if (fragmentsOffersListArray.contains(fragment)) {
                    // The container removal targets the top entry, while the list removal targets
                    // the passed fragment; the two match when the caller passes the top, as
                    // isCloseApp and setCurrentOfferList do.
                    ft.remove(fragmentsOffersListArray.get(fragmentsOffersListArray.size() - 1));
                    fragmentsOffersListArray.remove(fragment);
                    // When the stack becomes empty, nothing is shown and curentFragment keeps its
                    // previous value.
                    if (!fragmentsOffersListArray.isEmpty()) {
                        curentFragment = fragmentsOffersListArray.get(fragmentsOffersListArray.size() - 1);
                        ft.show(fragmentsOffersListArray.get(fragmentsOffersListArray.size() - 1));
                    }

                }
            }
            else if (fragmentType== EntertainerConstants.TAB_TYPE_SAVING)
            {
                if (fragmentSavingsListArray.contains(fragment)) {
                    ft.remove(fragmentSavingsListArray.get(fragmentSavingsListArray.size() - 1));
                    fragmentSavingsListArray.remove(fragment);
                    if (!fragmentSavingsListArray.isEmpty()) {
                        curentFragment = fragmentSavingsListArray.get(fragmentSavingsListArray.size() - 1);
                        ft.show(fragmentSavingsListArray.get(fragmentSavingsListArray.size() - 1));
                    }
                }
            }
            else if (fragmentType== EntertainerConstants.TAB_TYPE_SEARCH)
            {
                if (fragmentSearchListArray.contains(fragment)) {
                    ft.remove(fragmentSearchListArray.get(fragmentSearchListArray.size() - 1));
                    fragmentSearchListArray.remove(fragment);
                    if (!fragmentSearchListArray.isEmpty()) {
                        curentFragment = fragmentSearchListArray.get(fragmentSearchListArray.size() - 1);
                        ft.show(fragmentSearchListArray.get(fragmentSearchListArray.size() - 1));
                    }
                }
            }
            else if (fragmentType== EntertainerConstants.TAB_TYPE_ACCOUNT)
            {
                if (fragmentAccountListArray.contains(fragment)) {
                    ft.remove(fragmentAccountListArray.get(fragmentAccountListArray.size() - 1));
                    fragmentAccountListArray.remove(fragment);
                    if (!fragmentAccountListArray.isEmpty()) {
                        curentFragment = fragmentAccountListArray.get(fragmentAccountListArray.size() - 1);
                        ft.show(fragmentAccountListArray.get(fragmentAccountListArray.size() - 1));
                    }
                }
            }
            ft.commit();
        } catch (Exception e) {

        }

    }

    /**
     * Switches to the tab whose button became checked. It sets side-menu swiping (on only for
     * offers), reshows the tab's top fragment or creates and pushes its root, logs an analytics
     * event and hides the soft keyboard. RadioGroup calls this only when the checked button
     * changes, so checking an already-checked button does nothing here.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {

        if (checkedId == R.id.radio_offers) {
            // setMenuScrol casts the host activity to FragmentActivityPager, so any other host
            // makes this throw, and the call is outside any try.
            setMenuScrol(true);
            // A non-empty stack means the tab was visited before, so its top is passed back and
            // addFragmentTo only reshows it and hides the rest.
            if (fragmentsOffersListArray.size() > 0) {
                addFragmentTo(fragmentsOffersListArray.get(fragmentsOffersListArray.size() - 1), EntertainerConstants.OFFERS_FRAMNT_TAG, EntertainerConstants.TAB_TYPE_OFFERS);
            } else {
                curentFragment = FragmentOffersPager.newInstance();
                addFragmentTo(curentFragment, EntertainerConstants.OFFERS_FRAMNT_TAG, EntertainerConstants.TAB_TYPE_OFFERS);
            }
            // Logging is wrapped so an analytics failure cannot affect the tab switch already
            // requested above.
            try {
                FlurryAgent.logEvent("ScreenOffersList");
            } catch (Exception e) {

            }
        } else if (checkedId == R.id.radio_savings) {
            setMenuScrol(false);
            if (fragmentSavingsListArray.size() > 0) {
                addFragmentTo(fragmentSavingsListArray.get(fragmentSavingsListArray.size() - 1), EntertainerConstants.SAVING_FRAGMENT_KEY, EntertainerConstants.TAB_TYPE_SAVING);
            } else {
                // First visit to savings: its root screen is created and pushed.
                curentFragment = FragmentSavings.newInstance();
                addFragmentTo(curentFragment, EntertainerConstants.SAVING_FRAGMENT_KEY, EntertainerConstants.TAB_TYPE_SAVING);
            }
            try {
                FlurryAgent.logEvent("ScreenSavings");
            } catch (Exception e) {

            }
        } else if (checkedId == R.id.radio_account) {
            setMenuScrol(false);
            if (fragmentAccountListArray.size() > 0) {
                addFragmentTo(fragmentAccountListArray.get(fragmentAccountListArray.size() - 1), EntertainerConstants.ACCOUNT_FRAGMENT_KEY, EntertainerConstants.TAB_TYPE_ACCOUNT);
            } else {
                // First visit to account: the settings screen becomes the root of that stack.
                curentFragment = SettingFragment.newInstance();
                addFragmentTo(curentFragment, EntertainerConstants.ACCOUNT_FRAGMENT_KEY, EntertainerConstants.TAB_TYPE_ACCOUNT);
            }
            try {
                FlurryAgent.logEvent("ScreenBuy");
            } catch (Exception e) {

            }

        } else if (checkedId == R.id.radio_search) {

            setMenuScrol(false);
            if (fragmentSearchListArray.size() > 0) {
                addFragmentTo(fragmentSearchListArray.get(fragmentSearchListArray.size() - 1), EntertainerConstants.SEARCH_FRAGMENT_KEY, EntertainerConstants.TAB_TYPE_SEARCH);
            } else {
                // First visit to search: a new search screen becomes the root of that stack.
                curentFragment = FragmentSearch.newInstance();
                addFragmentTo(curentFragment, EntertainerConstants.SEARCH_FRAGMENT_KEY, EntertainerConstants.TAB_TYPE_SEARCH);
            }
            try {
                FlurryAgent.logEvent("ScreenSearch");
            } catch (Exception e) {

            }

        }

        try {
            // The keyboard is hidden against this fragment's window token, whichever tab was
            // chosen; a null activity or view is absorbed by the catch.
            InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(getView().getWindowToken(), 0);


        } catch (Exception e) {
        }

    }

    @Override
    public void onRemoveFragment(Fragment fragmentToRemove, String fragmentTag, int fragmentType) {
        // Routes a pop request from a nested screen to the stack chosen by fragmentType.
        removeFragmentTo(fragmentToRemove, fragmentType);
    }

    @Override
    public void onAddFragment(Fragment fragmentToAdd, String fragmentTag, int fragmentType) {

        // Routes a push request from a nested screen; the rules of addFragmentTo apply, including
        // hiding every other tab.
        addFragmentTo(fragmentToAdd, fragmentTag, fragmentType);
    }

    /**
     * Returns true when the checked tab's stack holds one fragment or none, meaning there is
     * nothing to pop; otherwise pops that stack's top and returns false. For example, offers [A]
     * gives true, while offers [A, B] removes B, shows A and gives false. If no button is checked
     * the result is false. If an exception escapes, such as from a null button, the initial true
     * is returned.
     */
    public boolean isCloseApp() {
        boolean isClose = true;

        try {


            if (radioBtnOffer.isChecked()) {
                if (fragmentsOffersListArray.size() <= 1) {
                    isClose = true;
                    return true;
                }
                try {

                    // Before a map pagination screen is popped, the tab bar background is reset
                    // and the fragment with id map is removed through the activity's own fragment
                    // manager, which the child stacks here do not track.
                    if (fragmentsOffersListArray.get(fragmentsOffersListArray.size() - 1) instanceof GoogleMapPaginationFragment) {
                        getActivity().findViewById(R.id.radiogroup_tabs).setBackgroundResource(R.drawable.navigationbar_bg);
                        Fragment fragment_byID = getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
                        getActivity().getSupportFragmentManager().beginTransaction().remove(fragment_byID).commit();
                    }
                } catch (Exception e) {

                }
                removeFragmentTo(fragmentsOffersListArray.get(fragmentsOffersListArray.size() - 1), EntertainerConstants.TAB_TYPE_OFFERS);
            } else if (radioBtnSavings.isChecked()) {
                if (fragmentSavingsListArray.size() <= 1) {
                    isClose = true;
                    return true;
                }
                removeFragmentTo(fragmentSavingsListArray.get(fragmentSavingsListArray.size() - 1), EntertainerConstants.TAB_TYPE_SAVING);

            } else if (radioBtnAccount.isChecked()) {
                if (fragmentAccountListArray.size() <= 1) {
                    isClose = true;
                    return true;
                }
                removeFragmentTo(fragmentAccountListArray.get(fragmentAccountListArray.size() - 1), EntertainerConstants.TAB_TYPE_ACCOUNT);

            } else if (radioBtnSearch.isChecked()) {
                if (fragmentSearchListArray.size() <= 1) {
                    isClose = true;
                    return true;
                }
                removeFragmentTo(fragmentSearchListArray.get(fragmentSearchListArray.size() - 1), EntertainerConstants.TAB_TYPE_SEARCH);

            }
            // Reached only after a pop, or when no tab button is checked.
            isClose = false;
        } catch (Exception e) {

        }

        return isClose;


    }


    //to enable or disable scrolling of side menu
    private void setMenuScrol(boolean isscroable) {
        ((FragmentActivityPager) getActivity()).setMenuScrolAble(isscroable);
    }


    /**
     * Checking the button fires onCheckedChanged, which performs the actual switch; the null check
     * skips calls made before the view was built.
     */
    @Override
    public void setSavingTabSelected() {
        if (radioBtnSavings != null)
            radioBtnSavings.setChecked(true);
    }

    @Override
    public void setAccountTabSelected() {
        if (radioBtnAccount != null)
            radioBtnAccount.setChecked(true);
    }

    /**
     * Selects the offers tab, then pops the offers stack from the top until a FragmentOffersPager
     * is on top, and tells that fragment which page to show. With offers [P, D1, D2], where P is
     * the pager, D2 and then D1 are popped and P.setSelectedOfferPage(currentPage) is called.
     */
    @Override
    public void setCurrentOfferList(int currentPage) {

        try {
            if (radioBtnOffer != null)

                radioBtnOffer.setChecked(true);

            // Walking downward works with removal: each removeFragmentTo drops the entry at i,
            // which is the top, so i - 1 is then the new top.
            for (int i = fragmentsOffersListArray.size() - 1; i >= 0; i--) {
                if (fragmentsOffersListArray.get(i) instanceof FragmentOffersPager) {
                    ((FragmentOffersPager) fragmentsOffersListArray.get(i)).setSelectedOfferPage(currentPage);
                    // Stopping at the first pager found from the top keeps any earlier pager lower
                    // in the stack untouched.
                    break;
                } else {
                    removeFragmentTo(fragmentsOffersListArray.get(i), EntertainerConstants.TAB_TYPE_OFFERS);

                }

            }
        } catch (Exception e) {

        }
    }


}
