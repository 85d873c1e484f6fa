/*
 * Lets the user pick a location from a list fetched from a web service, stores the choice and then
 * opens ResetPinActivity. onResume starts the request while the active list is empty.
 * onThreadCompleted hides the spinner and passes the JSON to a worker thread, which splits the
 * entries by their "active" flag, sorts each list by name and moves entries in the system language
 * to the front. The worker then builds the rows on the UI thread. Tapping an active row puts a
 * check mark on it, and Next uses that row's tag as an index into the active list to save the
 * location.
 */
package com.zalmefen.sabbentertainer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.utils.StaticApiCallsClass;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetLocationActivity extends Activity implements View.OnClickListener,
		OnThreadCompleted {
	private static final int THREAD_ID_GET_COUNTIRES = 0;
	private Button btnNExt;
	private ProgressBar progresssBarLoading;
	private LinearLayout layoutContainerActive, layoutContainerInActive;
	/**
	 * Only the active list can be selected. Row tags are indexes into it, so its order after
	 * sorting and filtering must match the order the rows were added.
	 */
	private ArrayList<JSONObject> countiresArrayListActicve,
			countiresArrayListDeActicve;
	/**
	 * Stays null until an active row is tapped, and Next refuses to continue while it is null.
	 */
	private TextView selectedTextView = null,txtViewComingSoon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_set_loction_activity);
		// Created before any response can be parsed, because the sort comparator reads it.
		sortingCollector = Collator.getInstance(Locale.getDefault());
		setScreenViews();
	}

	private void setScreenViews() {
		btnNExt = (Button) findViewById(R.id.btn_next);
		btnNExt.setOnClickListener(this);

		progresssBarLoading = (ProgressBar) findViewById(R.id.progressbar_loading_countries);
		txtViewComingSoon=(TextView)findViewById(R.id.textview_comming_soon);
		layoutContainerActive = (LinearLayout) findViewById(R.id.layout_active_location_contaner_activity);
		layoutContainerInActive = (LinearLayout) findViewById(R.id.layout_deactive_location_contaner_activity);
		countiresArrayListActicve = new ArrayList<JSONObject>();
		countiresArrayListDeActicve = new ArrayList<JSONObject>();
	}

	@SuppressLint("InlinedApi")
	private void loadCountires() {
		try {
			PostGetRequestAsyncThread getCountriesThread = new PostGetRequestAsyncThread(
					this, null,
					WebservicesLinks.getMarchentsLocations(LoginUserInfo
							.getSystemLanguage(this))
							+ "&wlcompany="
							+ "SAAB", THREAD_ID_GET_COUNTIRES);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getCountriesThread.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				getCountriesThread.execute((Void[]) null);
			}

		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		EntertainerAppClass.setLanguage();
		// Fetches only while no active locations are loaded, so returning to the screen after a
		// successful load does not repeat the request.
		if (countiresArrayListActicve == null
				|| countiresArrayListActicve.size() == 0) {
			loadCountires();
		}

		super.onResume();
	}

	/**
	 * Leaves the body empty and skips super, so the back key does nothing on this screen.
	 */
	public void onBackPressed() {

	}

	@Override
	public void onClick(View clickedView) {

		if (clickedView == btnNExt) {
			if (selectedTextView == null) {
				Toast.makeText(this,
						getResources().getString(R.string.select_location_to_continue),
						Toast.LENGTH_SHORT).show();
			} else {
				try {
					// The tag is the Integer index set in addViews. For example, the third row has
					// tag 2, which maps to countiresArrayListActicve.get(2).
					int selectedItem = Integer.valueOf(selectedTextView.getTag()
							.toString().trim());
					SharedPreferences passingByPrefs = getSharedPreferences(
							"sabb_entertainer_preferences", MODE_PRIVATE);
					LoginUserInfo.setUserLocation(countiresArrayListActicve
							.get(selectedItem).getString("id"), this);
					// "language" is optional, and the location language is stored only when the
					// entry has it.
					if (countiresArrayListActicve.get(selectedItem).has("language")){
						LoginUserInfo.setUserLocationLang(countiresArrayListActicve
								.get(selectedItem).getString("language"), EntertainerAppClass.getContext());
						}
					EntertainerAppClass.setLanguage();
					LoginUserInfo.setUserLocationName(countiresArrayListActicve
							.get(selectedItem).getString("name") + "", this);
					// Latitude and longitude are stored as floats, each with its own commit. A
					// missing "lat" or "lng" makes getDouble throw, which lands in the outer catch
					// before navigation, so the screen stays open.
					passingByPrefs
							.edit()
							.putFloat(
									"current_location_lat",
									(float) countiresArrayListActicve.get(
											selectedItem).getDouble("lat"))
							.commit();
					passingByPrefs
							.edit()
							.putFloat(
									"current_location_lng",
									(float) countiresArrayListActicve.get(
											selectedItem).getDouble("lng"))
							.commit();

					// Forwards the stored push registration id only when it is non-null and
					// non-empty.
					checkGCMRegisteration();
					
					try {
						Intent intent = new Intent(SetLocationActivity.this,
								ResetPinActivity.class);
						startActivity(intent);
					} catch (Exception e) {
					}

					// Finishing here removes this screen, so back from the next screen does not
					// return to it.
					finish();
				} catch (Exception e) {
				}
			}
		}
	}

	private void checkGCMRegisteration() {
		try {
			final String regId = GCMRegistrar
					.getRegistrationId(SetLocationActivity.this);
			if ( regId!= null && (!regId.equals(""))) {
				StaticApiCallsClass.saveRegistrationId(this, regId);
			}
		} catch (Exception e) {
		}		
	}

	@Override
	public void onThreadCompleted(String result, int threadID) {
		// The spinner is hidden even on a null result, which leaves the lists empty so a later
		// onResume retries.
		if (progresssBarLoading != null) {
			progresssBarLoading.setVisibility(View.GONE);
		}
		if (result != null) {
			// Parsing runs on a plain thread. The lists are filled there, and only addViews is
			// posted back to the UI thread.
			new Thread(new UIThreadLocatinsParseRunable(result)).start();
		}
	}

	private class UIThreadLocatinsParseRunable implements Runnable {
		private String result;

		public UIThreadLocatinsParseRunable(String result) {
			this.result = result;
		}

		@Override
		public void run() {
			try {
				// Expects an object with a "results" array whose entries each carry a boolean
				// "active". A parse failure is swallowed, and no rows are built.
				JSONArray tempJsaonArray = new JSONObject(result)
						.getJSONArray("results");
				if (tempJsaonArray.length() > 0) {
					for (int i = 0; i < tempJsaonArray.length(); i++) {
						if (tempJsaonArray.getJSONObject(i).getBoolean("active")) {
							countiresArrayListActicve
									.add(tempJsaonArray.getJSONObject(i));
						} else {
							countiresArrayListDeActicve
									.add(tempJsaonArray.getJSONObject(i));
						}
					}
					sortByLanguageArray(countiresArrayListActicve);
					sortByLanguageArray(countiresArrayListDeActicve);
					
					// The lists must be sorted by name before this call, because the partition
					// keeps their relative order.
					countiresArrayListActicve = filterToTopLanguage(countiresArrayListActicve);
					countiresArrayListDeActicve=filterToTopLanguage(countiresArrayListDeActicve);
					runOnUiThread(new Runnable() {
						public void run() {
							addViews();
						}
					});
				} else {
					// No locations available: go straight on to the PIN setup
					runOnUiThread(new Runnable() {
						public void run() {
							Intent intent = new Intent(
									SetLocationActivity.this,
									ResetPinActivity.class);
							startActivity(intent);
							finish();
						}
					});
				}
			} catch (Exception e) {
			}

		}
	}

	@SuppressLint("InlinedApi")
	private void addViews() {
		// Clears the old rows first so a rebuild does not add duplicates.
		layoutContainerActive.removeAllViews();
		layoutContainerInActive.removeAllViews();
		final int heightInPx = getResources().getDimensionPixelSize(
				R.dimen.size_device_50);
		int paddinginDp = getResources()
				.getDimensionPixelSize(R.dimen.size_device_5);
		int paddinginDrawabe = getResources().getDimensionPixelSize(R.dimen.size_device_20);

		for (int i = 0; i < countiresArrayListActicve.size(); i++) {
			try {				
				TextView txtViewName = new TextView(this);
				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightInPx);
				txtViewName.setLayoutParams(param);
				txtViewName.setText(countiresArrayListActicve.get(i).getString("name"));
				txtViewName.setGravity(Gravity.CENTER_VERTICAL);
				txtViewName.setTextColor(Color.GRAY);
				txtViewName.setPadding(paddinginDp, paddinginDp, paddinginDp, paddinginDp);
				txtViewName.setCompoundDrawablePadding(paddinginDrawabe);
				// The tag holds the index into the active locations list
				txtViewName.setTag(i);
				txtViewName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View textView) {
						// Keeps a single selection by removing the check mark from the previously
						// chosen row.
						if (selectedTextView != null) {
							selectedTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						}
						selectedTextView = (TextView) textView;
						selectedTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_mark_gray, 0);
					}
				});
				layoutContainerActive.addView(txtViewName);
			} catch (Exception e) {
			}
		}
		
		// The "coming soon" header appears only when there are inactive entries. Those rows get no
		// tag or click listener, so they cannot be chosen.
		if(countiresArrayListDeActicve.size()>0)
			txtViewComingSoon.setVisibility(View.VISIBLE);
		for (int i = 0; i < countiresArrayListDeActicve.size(); i++) {
			try {
				TextView txtViewName = new TextView(this);
				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightInPx);
				txtViewName.setLayoutParams(param);
				txtViewName.setText(countiresArrayListDeActicve.get(i).getString("name"));
				txtViewName.setTextColor(Color.GRAY);
				txtViewName.setGravity(Gravity.CENTER_VERTICAL);
				txtViewName.setPadding(paddinginDp, paddinginDp, paddinginDp, paddinginDp);
				txtViewName.setCompoundDrawablePadding(paddinginDrawabe);
				layoutContainerInActive.addView(txtViewName);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Partitions the list in place into entries whose "language" equals the system language,
	 * followed by the rest, keeping the order within each group. For example, [A(en), B(ar),
	 * C(en)] with "en" becomes [A, C, B]. An entry without "language" throws before clear, so the
	 * list is returned unchanged.
	 */
	private ArrayList<JSONObject> filterToTopLanguage(
			ArrayList<JSONObject> arraylist) {
		try {
			String lang=LoginUserInfo.getSystemLanguage(this);
			ArrayList<JSONObject> tempTopLanguages=new ArrayList<JSONObject>();
			ArrayList<JSONObject> tempBottomLanguages=new ArrayList<JSONObject>();

			for(int i=0;i<arraylist.size();i++){
				if(arraylist.get(i).getString("language").equals(lang)){
					tempTopLanguages.add(arraylist.get(i));
				}else{
					tempBottomLanguages.add(arraylist.get(i));
				}
			}
			
			arraylist.clear();
			// Inserting the bottom group and then the top group at index 0 places the top group
			// first.
			arraylist.addAll(0, tempBottomLanguages);
			arraylist.addAll(0, tempTopLanguages);
			return arraylist;		
		} catch (Exception e) {
		}
		return arraylist;
	}

	/**
	 * Converts using the horizontal dpi over the 160 baseline, so 10 dp at an xdpi of 320 gives 20
	 * px. The result stays 60 if reading the metrics fails.
	 */
	public int dpToPx(int dp) {
		int px = 60;
		try {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		} catch (Exception e) {
		}
		return px;
	}

	private Collator sortingCollector;

	/**
	 * Sorts in place by "name" using the locale collator. The comparator returns -1 when either
	 * name cannot be read, and a failing sort is swallowed, which leaves the list in its current
	 * order.
	 */
	private void sortByLanguageArray(ArrayList<JSONObject> languagesListJsaonArray) {
		try {
					
			Collections.sort(languagesListJsaonArray, new Comparator<JSONObject>() {						
						@Override
						public int compare(JSONObject lhs, JSONObject rhs) {
							int code = -1;
							try {
								code = sortingCollector.compare(lhs.getString("name"), rhs.getString("name"));
							} catch (Exception e) {
							}
							return code;
						}
			});
		} catch (Exception e) {
		}
	}
}
