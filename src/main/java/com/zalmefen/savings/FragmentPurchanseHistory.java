/*
 * Shows the signed-in user's purchase history as a list. Each time the fragment resumes, it clears
 * the list and requests the purchases from the web service on a background AsyncTask, with this
 * fragment as the completion callback. onThreadCompleted parses the "results" array of the JSON
 * reply into redeemedOffersArray, sorts it by outlet distance and hands it to the list adaptor.
 * The back button asks the registered InterfaceAddFragmentRequest to remove the fragment.
 * decodeFile is a standalone helper that loads a downsampled image file and rotates it to match
 * its EXIF orientation.
 */
package com.zalmefen.savings;

import android.app.Activity;
import android.content.Context;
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
import com.zalmefen.sabbentertainer.R;
import com.zalmefen.startup.InterfaceAddFragmentRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentPurchanseHistory extends Fragment implements View.OnClickListener, OnThreadCompleted , AdapterView.OnItemClickListener
{
	/**
	 * Set in onAttach. setScreenViews, which runs later from onCreateView, builds the list adaptor
	 * with it.
	 */
	private Context activityContext;
	/**
	 * Only set through setFraqmentAddRequestListener; while it is null the back button does
	 * nothing.
	 */
	private InterfaceAddFragmentRequest fragmentAddListner;

	private ImageButton imageBtnBack;
	private ListView listViewOffers;
	private ListviewPurchasedItemAdaptor listViewAdaptor;

	private ProgressBar progreesBarLoading;
	private View view;
	/**
	 * Created empty in onCreateView, emptied on each resume and refilled on each reply; it is the
	 * list the adaptor shows.
	 */
	private ArrayList<JSONObject> redeemedOffersArray;
	/**
	 * Tags the purchases request so onThreadCompleted can tell its reply apart from any other
	 * thread id.
	 */
	private final static int THREAD_ID_PURCHASED_OFFERS = 1;

	public FragmentPurchanseHistory()
	{}

	public FragmentPurchanseHistory(Activity context, ViewPager swapPager, int offersType)
	{}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// After super.onAttach, getActivity() returns the activity just attached.
		activityContext = getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	private void loadData()
	{
		loadRedeemsOffers();
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		// Logs the analytics screen event only when the fragment becomes visible; a logging
		// failure is ignored.
		if (!hidden)
		{
			try
			{
				FlurryAgent.logEvent("ScreenPurchaseHistory");
			} catch (Exception e)
			{}
		}
		super.onHiddenChanged(hidden);

	}

	private void loadRedeemsOffers()
	{
		try
		{
			// The bar is still null if onCreateView has not run yet.
			if (progreesBarLoading != null)
				progreesBarLoading.setVisibility(View.VISIBLE);

			// The query values come from the stored login data: user id, currency, language and
			// session token.
			String urlPost = "?" + "user_id=" + LoginUserInfo.getUserID(getActivity()) + "&currency=" + LoginUserInfo.getCurrencyCode(getActivity()) + "&language="
					+ LoginUserInfo.getUserLanguage(getActivity()) + "&session_token=" + LoginUserInfo.getSessionToken(getActivity()) + "&wlcompany=" + "SAAB";

			AsyncTask<Void, Void, String> dataLoadingThread = new PostGetRequestAsyncThread(this, null, WebservicesLinks.getPurchasesOffers(LoginUserInfo.getUserID(getActivity())) + urlPost, THREAD_ID_PURCHASED_OFFERS);
			// On API 11 and up the task runs on the shared thread pool instead of the default
			// serial executor, so it is not queued behind other AsyncTasks. Any exception while
			// building or starting it is swallowed, and then no request is sent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				dataLoadingThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			else
				dataLoadingThread.execute((Void[]) null);
		} catch (Exception e)
		{}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// Inflated with a null parent, so no layout parameters from the container are applied to
		// the root.
		view = inflater.inflate(R.layout.layout_dialog_purchsase_history, null);
		// Must exist before onResume, which clears it.
		redeemedOffersArray = new ArrayList<JSONObject>();
		setScreenViews(view);
		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads on every resume, so coming back to this screen always fetches a fresh list.
		redeemedOffersArray.clear();
		loadData();
	}

	private void setScreenViews(View view)
	{
		progreesBarLoading = (ProgressBar) view.findViewById(R.id.progressbar_load_data);
		imageBtnBack = (ImageButton) view.findViewById(R.id.imagebtn_header_back);
		
		imageBtnBack.setOnClickListener(this);

		listViewOffers = (ListView) view.findViewById(R.id.listview_purchased_history);
		// activityContext is already set here because onAttach runs before onCreateView.
		listViewAdaptor = new ListviewPurchasedItemAdaptor(activityContext);
		listViewOffers.setAdapter(listViewAdaptor);
		listViewOffers.setOnItemClickListener(this);

	}

	@Override
	public void onClick(View clickedView)
	{
		if (clickedView == imageBtnBack)
		{
			if (fragmentAddListner != null)
			{
				try
				{
					fragmentAddListner.onRemoveFragment(this, "redemption_history", EntertainerConstants.TAB_TYPE_SAVING);
				} catch (Exception e)
				{}
			}
		}
	}

	@Override
	public void onThreadCompleted(String result, int threadId)
	{

		// Hidden on every reply, including a null result.
		if (progreesBarLoading != null)
			progreesBarLoading.setVisibility(View.GONE);
		// A null result leaves the list as it was.
		if (result != null)
		{
			Log.e("redeems Offers====>", result);
			if (threadId == THREAD_ID_PURCHASED_OFFERS)
			{
				// Cleared before parsing so that a reply replaces the list instead of appending to
				// it. If parsing throws partway, the items added so far are kept and the rest are
				// skipped.
				redeemedOffersArray.clear();
				try
				{
					JSONObject tempJsonObj = new JSONObject(result);
					if (tempJsonObj.has("results"))
					{
						JSONArray temJsonArray = tempJsonObj.getJSONArray("results");
						if (temJsonArray != null)
						{
							for (int i = 0; i < temJsonArray.length(); i++)
							{
								redeemedOffersArray.add(temJsonArray.getJSONObject(i));
							}
						}
					}
				} catch (Exception e)
				{

				}
				// Runs even when parsing failed, so the adaptor shows whatever was parsed,
				// possibly an empty list.
				sortReddmsOffersArray();
				addOutletsViews();
			}
		}
	}

	private void addOutletsViews()
	{
		// Hands the same list instance to the adaptor; notifyDataSetChanged makes the ListView
		// redraw from it.
		listViewAdaptor.setOffersJsaonArray(redeemedOffersArray);
		listViewAdaptor.notifyDataSetChanged();
	}

	private void sortReddmsOffersArray()
	{
		try
		{
			// Sorts in place, nearest outlet first. Example: with distances 2.5 and 0.8,
			// Double.compare returns a positive value, so the record at 0.8 is placed first.
			Collections.sort(redeemedOffersArray, new Comparator<JSONObject>()
			{
				@Override
				public int compare(JSONObject lhs, JSONObject rhs)
				{
					// This value is returned unchanged if reading either record throws.
					int i =-1;
					try
					{
						// distances compare as numbers; a record without one goes last (NaN)
						JSONObject l = lhs.optJSONObject("outlet"), r = rhs.optJSONObject("outlet");
						 i= Double.compare(l == null ? Double.NaN : l.optDouble("distance"), r == null ? Double.NaN : r.optDouble("distance"));
					} catch (Exception e)
					{
						
					}
					return i;
				}
			});

		} catch (Exception e)
		{}
	}

	public void filterCountryChenged()
	{

	}

	public void filterChenged(CompoundButton buttonView, boolean isChecked)
	{

	}

	/**
	 * Returns null for a null path or for any failure while decoding or reading the EXIF data.
	 */
	public Bitmap decodeFile(String path)
	{
		try
		{
			if (path == null)
				return null;

			// bounds-only options for the image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);

			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;

			// Halves the size while both halves stay at 70 pixels or more, doubling the sample
			// size each time. Example: 1000x600 becomes 500x300, then 250x150, then 125x75, and
			// stops because 62 is below 70, giving scale 8. If the bounds decode fails, outWidth
			// is -1, so the loop stops at once with scale 1.
			while (true)
			{
				if (width_tmp / 2 < 70 || height_tmp / 2 < 70)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// A sample size of 8 makes the decoder return about one eighth of each dimension.
			o2.inSampleSize = scale;

			Bitmap bm = BitmapFactory.decodeFile(path, o2);
			ExifInterface exif = new ExifInterface(path);

			// A missing orientation tag reads as normal, and the bitmap is then returned
			// unrotated.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			Log.e("ExifInteface .........", "rotation =" + orientation);

			Log.e("orientation", "" + orientation);
			Matrix m = new Matrix();

			// Only the 90, 180 and 270 degree orientations rotate the image; mirrored orientations
			// fall through and are returned unrotated.
			if ((orientation == ExifInterface.ORIENTATION_ROTATE_180))
			{
				m.postRotate(180);
				Log.e("in orientation", "" + orientation);
				// createBitmap builds a new, filtered bitmap from the rotation matrix; for 90 and
				// 270 degrees its width and height are swapped.
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
				return bm;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
			{
				m.postRotate(90);
				Log.e("in orientation", "" + orientation);
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
				return bm;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
			{
				m.postRotate(270);
				Log.e("in orientation", "" + orientation);
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
				return bm;
			}
			return bm;
		} catch (Exception e)
		{
		}
		return null;
	}

	public void setFraqmentAddRequestListener(InterfaceAddFragmentRequest fraqmentAddListenr)
	{
		// A null argument is ignored, so once the listener is set it cannot be cleared here.
		if (fraqmentAddListenr != null)
			fragmentAddListner = fraqmentAddListenr;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if(redeemedOffersArray!=null && redeemedOffersArray.size()>0)
		{
		}
	}
}
