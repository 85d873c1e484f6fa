/*
 * Feeds the hero pager one HeroPhotoFragment per image URL, using a list that is set after
 * construction.
 */
package com.zalmefen.outlets;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class HeroPhotosPagerAdaptor extends FragmentPagerAdapter {
	private ArrayList<String> heroImagesArayList;

	public HeroPhotosPagerAdaptor(FragmentManager fm) {
		super(fm);
	}

	public void setHeroImagesArray(ArrayList<String> heroImagesArayList) {
		this.heroImagesArayList = heroImagesArayList;
	}

	@Override
	public int getCount() {
		// A null list, for example when the activity got no extras, gives zero pages instead of
		// throwing.
		return heroImagesArayList != null ? heroImagesArayList.size() : 0;
	}

	@Override
	public float getPageWidth(int position) {
		return 1f;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragmnet = null;
		// If the lookup fails, the method falls back to a fragment with no arguments instead of
		// passing the exception on.
		try {
			fragmnet = HeroPhotoFragment.newInstance(heroImagesArayList
					.get(position));
		} catch (Exception e) {
			fragmnet = new HeroPhotoFragment();
		}
		return fragmnet;
	}

}
