/*
 * Shows a list of image URLs from the launching intent as swipeable pages with a dot indicator and
 * a title, and closes when the back image is tapped. onCreate reads the URL list and title from
 * the extras, gives the list to a HeroPhotosPagerAdaptor, then binds the pager, indicator and
 * title text. The page-change callbacks are registered but have empty bodies.
 */
package com.zalmefen.outlets;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmefen.common.CirclePageIndicatorWhite;
import com.zalmefen.sabbentertainer.R;

import java.util.ArrayList;

public class HeroImagesFragmentActivity extends FragmentActivity implements
		OnClickListener, OnPageChangeListener {
	private ViewPager swapPager;
	private ArrayList<String> heroImagesArayList;
	private HeroPhotosPagerAdaptor pagerAdaptor;
	private CirclePageIndicatorWhite indicatorSwapPager;
	private TextView textViewTitle;
	private ImageView imgViewBack;
	private String title="";

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.fragment_activity_hero_images);
		// This must run before the adapter is built, because the adapter takes the list field as
		// it is at that moment.
		checkLastActivityData();
		pagerAdaptor = new HeroPhotosPagerAdaptor(getSupportFragmentManager());
		pagerAdaptor.setHeroImagesArray(heroImagesArayList);
		swapPager = (ViewPager) findViewById(R.id.pager);
		indicatorSwapPager = (CirclePageIndicatorWhite) findViewById(R.id.indicator);
		swapPager.setOnPageChangeListener(this);
		imgViewBack = (ImageView) findViewById(R.id.imageView_back);
		imgViewBack.setOnClickListener(this);
		textViewTitle=(TextView) findViewById(R.id.textview_title_hero_image);
		// This needs both the adapter and every view lookup above it to be done.
		setScreenValues();
	}

	private void checkLastActivityData() {
		// With no extras, the list stays null, so the adapter reports zero pages, and the title
		// stays an empty string.
		if (getIntent().getExtras() != null) {
			try {
				heroImagesArayList = getIntent()
						.getExtras()
						.getStringArrayList(
								"hero_images");
				// The title comes from the same extras bundle as the images, under a separate key.
				title=getIntent().getExtras().getString("marchent_outlet_name");
			} catch (Exception e) {
			}

		}

	}

	private void setScreenValues() {
		swapPager.setAdapter(pagerAdaptor);
		swapPager.setCurrentItem(0);
		swapPager.setOffscreenPageLimit(1);
		// The indicator is bound only after the pager has its adapter, so it can read the page
		// count.
		indicatorSwapPager.setViewPager(swapPager);
		indicatorSwapPager.setCurrentItem(0);
		textViewTitle.setText(title);
	}

	@Override
	public void onPageScrollStateChanged(int pageNumber) {
	}

	@Override
	public void onPageScrolled(int pageNumber, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int pageNumber) {
	}

	@Override
	public void onClick(View clickedView) {
		// Only the back image closes the screen; other clicks are ignored.
		if (clickedView == imgViewBack) {
			try {
				finish();
			} catch (Exception e) {
			}
		}

	}
}
