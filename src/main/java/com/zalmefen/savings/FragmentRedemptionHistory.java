/*
 * Shows the user's redeemed offers as a list and opens a detail screen for the tapped entry. Each
 * onResume clears the list, shows the progress bar and starts a background request. The request
 * URL carries the user's login details and the location held in preferences. The request calls
 * back into onThreadCompleted, which copies the "results" array into redeemedOffersArray and hands
 * it to the list adapter. Fragment navigation (back, and opening a detail) goes through the
 * listener set by setFraqmentAddRequestListener. A separate helper decodes an image file
 * downsampled and rotated to match its EXIF orientation.
 */
package com.zalmefen.savings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.zalmefen.common.EntertainerConstants;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.outlets.RedeemsOffersListViewAdaptor;
import com.zalmefen.sabbentertainer.R;
import com.zalmefen.startup.InterfaceAddFragmentRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment registers itself as the back-button click listener, the request callback and the
 * list item listener.
 */
public class FragmentRedemptionHistory extends Fragment implements View.OnClickListener, OnThreadCompleted, AdapterView.OnItemClickListener {
	private View view;
	private Context activityContext;
	private SharedPreferences passingByPrefs;
	private ProgressBar progreesBarLoading;
	private ImageButton imageBtnBack;
	private RedeemsOffersListViewAdaptor listViewAdaptor;

	/**
	 * Created in onCreateView, so onResume and both callbacks depend on the view having been built
	 * first.
	 */
	private ArrayList<JSONObject> redeemedOffersArray;
	/**
	 * Passed to the request and checked in onThreadCompleted to route the response.
	 */
	private static final int THREAD_ID_REDEEMS_OFFERS = 1;
	private String curentLat = "0", currentLong = "0";
	/**
	 * Stays null until the setter is called; onClick then does nothing.
	 */
	private InterfaceAddFragmentRequest fragmentAddListner;

	public FragmentRedemptionHistory() {
	}

	public FragmentRedemptionHistory(Activity context, ViewPager swapPager,
			int offersType) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Captured here because onCreate reads preferences through it, which needs the fragment
		// attached first.
		activityContext = getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		passingByPrefs = activityContext.getSharedPreferences(
				"sabb_entertainer_preferences", Context.MODE_PRIVATE);
	}

	private void loadData() {
		loadRedeemsOffers();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Logs the screen event each time the fragment becomes visible; logging errors are
		// ignored.
		if (!hidden) {
			try {
				FlurryAgent.logEvent("ScreenRedemptionHistory");
			} catch (Exception e) {
			}
		}
		super.onHiddenChanged(hidden);
	}

	private void loadRedeemsOffers() {
		try {
			// With no stored location the string ends "&lat=0&lng=0", because the preference
			// defaults are "0".
			String urlPost = "?user_id="
					+ LoginUserInfo.getUserID(getActivity()) + "&currency="
					+ LoginUserInfo.getCurrencyCode(getActivity())
					+ "&language="
					+ LoginUserInfo.getUserLanguage(getActivity())
					+ "&session_token="
					+ LoginUserInfo.getSessionToken(getActivity())
					+ "&wlcompany=SAAB";
			curentLat = passingByPrefs.getString("latitude", "0");
			currentLong = passingByPrefs.getString("longitude", "0");
			urlPost = urlPost + "&lat=" + curentLat + "&lng="+ currentLong;

			// The final URL is the user-specific endpoint followed by the query string, and the
			// result comes back tagged with THREAD_ID_REDEEMS_OFFERS.
			AsyncTask<Void, Void, String> dataLoadingThread = new PostGetRequestAsyncThread(
					this,
					null,
					WebservicesLinks
							.getAllRedeemsOffer(LoginUserInfo
									.getUserID(getActivity())) + urlPost,
					THREAD_ID_REDEEMS_OFFERS);

			// On API 11 and above the task runs on the shared thread pool, so it does not queue
			// behind other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dataLoadingThread.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				dataLoadingThread.execute((Void[]) null);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so the container's layout parameters are not applied to the
		// root.
		view = inflater.inflate(R.layout.layout_dialog_redemption_hsitory,
				null);
		redeemedOffersArray = new ArrayList<JSONObject>();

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
		// Each resume discards the shown entries and fetches the whole list again.
		redeemedOffersArray.clear();
		if (null != progreesBarLoading)
			progreesBarLoading.setVisibility(View.VISIBLE);
		loadData();
	}

	private void setScreenViews(View view) {
		progreesBarLoading = (ProgressBar) view
				.findViewById(R.id.progressbar_load_data);
		imageBtnBack = (ImageButton) view
				.findViewById(R.id.imagebtn_header_back);
		imageBtnBack.setOnClickListener(this);
		// The adapter starts empty and gets data only from addOutletsViews.
		listViewAdaptor = new RedeemsOffersListViewAdaptor(activityContext);
		ListView listViewOffers = (ListView) view.findViewById(R.id.listview_redemption_history);
		listViewOffers.setVisibility(View.VISIBLE);
		listViewOffers.setAdapter(listViewAdaptor);
		listViewOffers.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View clickedView) {
		if (clickedView == imageBtnBack) {
			if (null != fragmentAddListner) {
				try {
					fragmentAddListner.onRemoveFragment(this,
							"redemption_history", EntertainerConstants.TAB_TYPE_SAVING);
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void onThreadCompleted(String result, int threadId) {
		// The progress bar is hidden for any response, including a null one.
		if (null != progreesBarLoading)
			progreesBarLoading.setVisibility(View.GONE);
		if (null != result) {
			Log.e("redeems Offers====>", result);
			if (threadId == THREAD_ID_REDEEMS_OFFERS) {
				// Clearing again makes the response replace the entries instead of adding to them.
				redeemedOffersArray.clear();
				JSONObject tempJsonObj;
				try {
					tempJsonObj = new JSONObject(result);
					// If "results" is missing or parsing fails, the list keeps whatever was added,
					// and addOutletsViews still refreshes the adapter.
					if (tempJsonObj.has("results")) {
						JSONArray temJsonArray = tempJsonObj
								.getJSONArray("results");
						if (null != temJsonArray) {
							for (int i = 0; i < temJsonArray.length(); i++) {
								redeemedOffersArray.add(temJsonArray
										.getJSONObject(i));

							}
						}
					}
				} catch (Exception e) {
				}
				addOutletsViews();
			}
		}
	}

	private void addOutletsViews() {
		// The adapter receives this same list object.
		listViewAdaptor.setOffersJsaonArray(redeemedOffersArray);
		listViewAdaptor.notifyDataSetChanged();

	}

	public void filterChenged(CompoundButton buttonView, boolean isChecked) {
	}

	/**
	 * Decodes in two passes. For example, a 1000x800 image halves to 500x400, 250x200 and then
	 * 125x100; the next halving would give 62, under 70, so the scale is 8. Returns null for a
	 * null path or any exception.
	 */
	public Bitmap decodeFile(String path) {// you can provide file path here
		if (path == null) {
			return null;
		}
		try {

			int orientation;
			BitmapFactory.Options o = new BitmapFactory.Options();
			// This bounds-only pass reads the dimensions without allocating pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);

			int REQUIRED_SIZE = 70;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			// Halves the size until the next halving would drop either side below 70.
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			Bitmap bm = BitmapFactory.decodeFile(path, o2);
			ExifInterface exif = new ExifInterface(path);
			// Only the three rotation values change the bitmap; any other orientation returns it
			// unrotated.
			orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			Log.e("ExifInteface .........", "rotation =" + orientation);

			Log.e("orientation", "" + orientation);
			Matrix m = new Matrix();

			if ((orientation == ExifInterface.ORIENTATION_ROTATE_180)) {
				m.postRotate(180);
				Log.e("in orientation", "" + orientation);
				// Rotates with filtering; for 90 and 270 the width and height are swapped.
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
						bm.getHeight(), m, true);
				return bm;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				m.postRotate(90);
				Log.e("in orientation", "" + orientation);
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
						bm.getHeight(), m, true);
				return bm;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				m.postRotate(270);
				Log.e("in orientation", "" + orientation);
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
						bm.getHeight(), m, true);
				return bm;
			}
			return bm;
		} catch (Exception e) {
		}

		return null;

	}

	public void setFraqmentAddRequestListener(
			InterfaceAddFragmentRequest fraqmentAddListenr) {
		// A null argument is ignored, so any earlier listener is kept.
		if (null != fraqmentAddListenr) {
			fragmentAddListner = fraqmentAddListenr;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		// The list position is used directly as an index into redeemedOffersArray, so the adapter
		// must show the entries in the same order.
		if (null != redeemedOffersArray && redeemedOffersArray.size() > 0) {

			try {
				// The detail fragment gets the clicked JSON entry and the same listener, so it can
				// add or remove fragments in turn.
				FragmentPurchasedDetail fragmentDetail = new FragmentPurchasedDetail(
						redeemedOffersArray.get(index));
				fragmentDetail
						.setFraqmentAddRequestListener(fragmentAddListner);
				fragmentAddListner.onAddFragment(fragmentDetail,
						"redeemption_detail", EntertainerConstants.TAB_TYPE_SAVING);
			} catch (Exception e) {
			}

		}

	}

	public void filterCountryChenged() {
	}
}
