/*
 * Shows a two-page swipeable pager whose pages are two empty FragmentContainerGenral hosts,
 * created once in setScreenViews and handed back by the inner adapter. The pager is built in
 * onCreateView on the child fragment manager and is reset to the first page on every resume. The
 * page-change, click and settings callbacks have empty bodies, so changing pages has no other
 * effect here.
 */
package com.zalmefen.tabs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmefen.sabbentertainer.R;

public class FragmentSettingPager extends Fragment implements ViewPager.OnPageChangeListener, SettingSubFragmentClickListener {
private ViewPager swapPager;
    private MyAdapter pagerAdaptor;
    private FragmentManager fragManager;
    /**
     * Content of page 0 and page 1; getItem returns these same instances instead of creating new
     * ones.
     */
    private Fragment settingFragment, settingSubFragment;

    public FragmentSettingPager() {
    }

    public FragmentSettingPager(Activity context, ViewPager pagerCurrent) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_view_pager_container, null);
        // The child manager is used because the pages are fragments nested inside this fragment.
        fragManager = getChildFragmentManager();
        setScreenViews(view);
        return view;
    }

    private void setScreenViews(View view) {

        pagerAdaptor = new MyAdapter(fragManager);//Fragment pager for scrolling

        swapPager = (ViewPager) view.findViewById(R.id.pager_menu);

        swapPager.setAdapter(pagerAdaptor);
        swapPager.setOnPageChangeListener(this);
        // A limit of 2 with only two pages keeps both pages alive, so neither is destroyed while
        // swiping.
        swapPager.setOffscreenPageLimit(2);
        settingFragment = new FragmentContainerGenral();

        settingSubFragment = new FragmentContainerGenral();
        swapPager.setCurrentItem(0);

        pagerAdaptor.notifyDataSetChanged();

    }

    @Override
    public void onResume() {
        try {
            // The try guards this call because swapPager is only assigned once onCreateView has
            // run.
            swapPager.setCurrentItem(0);
        } catch (Exception e) {

        }
        super.onResume();
    }


    public void onClick(View v) {

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {

    }




    @Override
    public void myInfoClicked()
    {

    }

    @Override
    public void resetCodeClicked()
    {

    }

    @Override
    public void termsAndConditionsClicked()
    {

    }

    @Override
    public void termsRulesOfUseClicked()
    {

    }

    @Override
    public void termsRulesOfHotelClicked()
    {

    }

    public class MyAdapter extends FragmentStatePagerAdapter
    {
        public MyAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public float getPageWidth(int position)
        {
            // A width of 1 makes each page fill the whole pager.
            return 1f;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes every notifyDataSetChanged drop and recreate each page instead
            // of keeping the existing one.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Positions other than 0 or 1 yield null; a getCount of 2 keeps the pager from asking
            // for them.
            switch (position)
            {
                case 0:
                    return settingFragment;
                case 1:
                    return settingSubFragment;
                default:
                    return null;
            }

        }

    }
}
