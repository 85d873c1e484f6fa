/*
 * Runs a two-page side-menu pager: page 0 is a container fragment at 85% width that shows either
 * the locations list or settings, and page 1 is the filtration fragment. Sub-menu callbacks hide
 * both container fragments, add the chosen one and scroll to page 0. Country selection, onResume
 * and setCurrentNormalItem scroll back to page 1. Each page change turns a shadow image in the
 * activity layout on or off.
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
import android.widget.ImageView;

import com.zalmefen.sabbentertainer.R;
import com.zalmefen.settings.SettingFragment;
import com.zalmefen.startup.FragmentFiltration;
import com.zalmefen.startup.FragmentLocations;

import java.util.Vector;

public class FragmentCatogriesPager extends Fragment implements
		android.support.v4.view.ViewPager.OnPageChangeListener,
		SubMenuClickListener {
	private View view;
	private ViewPager swapPager;
	private MyAdapter pagerAdaptor;
	private FragmentManager fragManager;
	private Fragment filtrationFragment;
	private Vector<Fragment> fragmentsforPagerList;
	private FragmentLocations fragmentCountires;
	private Fragment fragmentSettingPager;
	private FragmentContainerGenral fragmentContainer;
	/**
	 * Passed to FragmentLocations at construction; it stays 0 here.
	 */
	private int displayCountriesForOffers = 0;

	public static FragmentCatogriesPager newInstance() {
		FragmentCatogriesPager fragmentCat = new FragmentCatogriesPager();
		return fragmentCat;
	}
	
	public FragmentCatogriesPager() {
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Pages use the child fragment manager, so they are nested inside this fragment.
		view = inflater.inflate(R.layout.layout_fragment_filtration_pager, null);
		fragManager = getChildFragmentManager();
		setScreenViews(view);
		return view;
	}

	private void setScreenViews(View view) {
		// getItem reads the fragment fields only when the pager asks for a page, so they are
		// created below and notifyDataSetChanged then refreshes the pager.
		pagerAdaptor = new MyAdapter(fragManager);
		swapPager = (ViewPager) view.findViewById(R.id.pager_menu);
		swapPager.setAdapter(pagerAdaptor);
		swapPager.setOnPageChangeListener(this);
		// A limit of 2 keeps both pages attached when off screen.
		swapPager.setOffscreenPageLimit(2);
		swapPager.setCurrentItem(0);
		fragmentContainer = new FragmentContainerGenral();
		filtrationFragment = new FragmentFiltration();
		fragmentCountires = new FragmentLocations(swapPager,
				displayCountriesForOffers);
		fragmentSettingPager = new SettingFragment();

		// Holds the two fragments shown inside the container, not the pager's own pages: index 0
		// is locations, index 1 is settings; the sub-menu callbacks depend on this order.
		fragmentsforPagerList = new Vector<Fragment>();
		fragmentsforPagerList.add(fragmentCountires);
		fragmentsforPagerList.add(fragmentSettingPager);
		pagerAdaptor.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public class MyAdapter extends FragmentStatePagerAdapter {

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The page count is fixed at 2; page 0 is 0.85 wide so part of page 1 stays visible
			// beside it.
			return 2;
		}
		@Override
		public float getPageWidth(int position) {
			if(position==0){
				return 0.85f;
			}else{
				return 1f;
			}
		}
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = fragmentContainer;
				break;
			case 1:
				fragment = filtrationFragment;
				break;
			}
			return fragment;
		}

	}

	@Override
	public void onResume() {
		try
		{
		 // The menu always opens on page 1 after a resume.
		 swapPager.setCurrentItem(1);
		}catch(Exception e){}
		super.onResume();
	}

	public void onClick(View v) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int pageNo) {
		try
		{
			// Page 0 gets the gradient behind it, and any other page clears it, since resource 0
			// removes the background. If the image view is missing, the exception is swallowed.
			if (pageNo == 0) {
				((ImageView) getActivity().findViewById(
						R.id.imageview_shadow_filtration))
						.setBackgroundResource(R.drawable.gradient_gray_drak_transperent);
			} else {
				((ImageView) getActivity().findViewById(
						R.id.imageview_shadow_filtration))
						.setBackgroundResource(0);
			}
		}catch(Exception e){
			
		}
	}
	@Override
	public void subOtherCountryItemClick() {
		try
		{
			for (int i = 0; i < fragmentsforPagerList.size(); i++)
				fragmentContainer.hideFragmentTo(fragmentsforPagerList.get(i));
			try
			{
				((FragmentLocations) fragmentsforPagerList.get(0)).refershContriesList();
			}catch(Exception e){}
			fragmentContainer.addFragmentTo(fragmentsforPagerList.get(0),"countires_fragment");
			swapPager.setCurrentItem(0);
		   }catch(Exception e)
		{
			
		}
	}
	@Override
	public void subAcountItemClick() {
		try
		{
			for (int i = 0; i < fragmentsforPagerList.size(); i++)
				fragmentContainer.hideFragmentTo(fragmentsforPagerList.get(i));
			fragmentContainer.addFragmentTo(fragmentsforPagerList.get(1),"setting_pager_fragment");
			swapPager.setCurrentItem(0);				
		}catch(Exception e)
		{
			
		}
	}
	
	
	@Override
	public void onCountrySelected() {
		if(swapPager!=null)
		  swapPager.setCurrentItem(1);
	}

	public void setCurrentNormalItem(){
		if(swapPager!=null)
		swapPager.setCurrentItem(1);
	}

}
