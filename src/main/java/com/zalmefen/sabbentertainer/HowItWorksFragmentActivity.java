/*
 * Shows a swipeable tutorial of TutorialPhotoFragment pages with a circle indicator. Before
 * inflating the layout it may switch the app locale to Chinese. The launching intent decides how
 * the screen is left. With an "is_first_launch" extra, the back controls are hidden and a Next
 * button clears the first-start flag and opens FragmentActivityPager; otherwise only Back is
 * offered, and it just closes the screen.
 */
package com.zalmefen.sabbentertainer;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmefen.common.CirclePageIndicator;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.tabs.FragmentActivityPager;

import java.util.Locale;

public class HowItWorksFragmentActivity extends FragmentActivity implements
		View.OnClickListener, ViewPager.OnPageChangeListener {

	private ViewPagerAdapter pagerAdaptor;
	private ViewPager swapPager;
	private TextView textViewNext;
	/**
	 * Page count reported by the adapter; getItem is asked for positions 0 to this value minus
	 * one.
	 */
	private int tutoScreenCounts = 5;
	private ImageView imgViewBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Runs before setContentView so the layout is inflated with resources for the chosen
		// locale.
		setLanguage();
		setContentView(R.layout.fragment_activity_howitworks);

		pagerAdaptor = new ViewPagerAdapter(getSupportFragmentManager());
		swapPager = (ViewPager) findViewById(R.id.pager);
		swapPager.setAdapter(pagerAdaptor);
		swapPager.setCurrentItem(0);
		swapPager.setOnPageChangeListener(this);

		CirclePageIndicator indicatorSwapPager = (CirclePageIndicator) findViewById(R.id.indicator);
		indicatorSwapPager.setViewPager(swapPager);
		indicatorSwapPager.setCurrentItem(0);

		imgViewBack = (ImageView) findViewById(R.id.imageView_back);
		imgViewBack.setOnClickListener(this);
		textViewNext = (TextView) findViewById(R.id.textview_next);
		textViewNext.setOnClickListener(this);
		// Hidden by default; checkLastActivityData shows it only in the first-launch case.
		textViewNext.setVisibility(View.INVISIBLE);
		checkLastActivityData();
		setScreenViews();

	}

	private void setLanguage() {

		try {

			String language = LoginUserInfo.getSystemLanguage(this);
			// "cn", "zh" and "tw" all load the same "cn" locale, and any other language leaves the
			// current locale unchanged.
			if (language.equalsIgnoreCase("cn")){
				doChangeLanguage("cn");
			}else if(language.equalsIgnoreCase("zh")){
     			doChangeLanguage("cn");
			}
			if (language.equalsIgnoreCase("tw")){
				doChangeLanguage("cn");
			}
			
			

		} catch (Exception e) {
		}

	}
	
	private void doChangeLanguage(String languageToLoad){
		
		try{
			Locale locale = new Locale(languageToLoad);
			// Sets both the JVM default locale and the resource configuration, so formatting and
			// string lookups follow the same language.
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}catch(Exception e){
			
		}
		
	}
	

	private void checkLastActivityData() {

		if (getIntent().getExtras() != null) {
			// Only the presence of the key matters, not its value.
			if (getIntent().getExtras().containsKey("is_first_launch")) {
				textViewNext.setVisibility(View.VISIBLE);
				imgViewBack.setVisibility(View.INVISIBLE);
				findViewById(R.id.textview_back).setVisibility(View.INVISIBLE);
			}
		}
	}

	private void setScreenViews() {

	}

	@Override
	public void onClick(View v) {
		if (v == imgViewBack) {

			try {
				finish();

			} catch (Exception e) {
			}
		} else if (v == textViewNext) {
			try {
				// The flag is cleared before the main screen is started, so it is already false
				// when that screen runs.
				LoginUserInfo.setFristStart(false, this);
				Intent intent = new Intent(this, FragmentActivityPager.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				// Finishing removes the tutorial from the back stack, so Back from the main screen
				// does not return here.
				finish();
			} catch (Exception e) {
			}
		}

	}

	/**********************************************************
	 * 
	 * Custom view pager adapter for the how it works screen
	 **********************************************************/

	public class ViewPagerAdapter extends FragmentPagerAdapter {

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tutoScreenCounts;
		}

		@Override
		public float getPageWidth(int position) {
			// Each page takes the full pager width, so one tutorial page shows at a time.
			return 1f;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when no fragment for the position already
			// exists in the manager.
			return TutorialPhotoFragment.newInstance(position);
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

}
