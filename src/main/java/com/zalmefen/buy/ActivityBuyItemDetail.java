/*
 * Shows the detail screen for one purchasable item, given as a JSON string in the intent extras.
 * It also pages through a list of partner merchants for that item and opens a checkout web dialog
 * for buying or gifting it. onCreate inflates the views, parses the item, fills the detail views
 * and starts the first merchant request. Each network request carries a thread id, and the
 * response comes back through onThreadCompleted, which routes it by that id. The fields
 * dataRequestThread, pageOffSet and isEndOfData are shared between onScroll and loadMarchents so
 * that only one page request runs at a time and paging stops at the last page.
 */
package com.zalmefen.buy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalmefen.common.ConnectionDetector;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.ProgressDialogCustom;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.common.WebviewDialogForCookies;
import com.zalmefen.sabbentertainer.LoginActivity;
import com.zalmefen.sabbentertainer.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityBuyItemDetail extends Activity implements
		OnThreadCompleted, View.OnClickListener, AbsListView.OnScrollListener {

	// basic layout object
	private ImageButton imgeBtnBack;

	private ImageView imageviewBuyItemDetail;
	private TextView textViewDisc, textViewDetail, textViewName, textViewTitle,
			textViewPrice;
	private LinearLayout linearLayoutCatogryContaner;
	private ProgressBar progressBarLoadinImage, progressBarLoadinPartners,
			progressBarLoadinPartnersIntial;
	private Button btnGiftNow, btnBuyNow;
	private ListView listViewPartners;

	/**
	 * Used both as the page size in the merchant request and as the threshold for detecting the
	 * last page; pageOffSet advances by this amount, giving offsets 0, 20, 40 and so on.
	 */
	private int limitPerPage = 20;
	private int pageOffSet = 0;
	/**
	 * Set once a page returns fewer than limitPerPage results and never reset, so no further pages
	 * are requested after that.
	 */
	private boolean isEndOfData = false;

	// each thread resposne by category
	private static final int THREAD_ID_MAGENTO_LOGIN_FOR_BUY = 0;
	/**
	 * These ids are passed to each request and handed back to onThreadCompleted to decide how the
	 * response is handled.
	 */
	private static final int THREAD_ID_MORE_MARCEHNTS = 1;
	private static final int THREAD_ID_MAGENTO_LOGIN_FOR_GIFT = 2;
	/**
	 * Holds the most recent request of any kind, so a running buy or gift login also blocks
	 * onScroll from starting a new page until it finishes.
	 */
	private PostGetRequestAsyncThread dataRequestThread;

	// common progress loading orbe
	private ProgressDialogCustom dialogProgressLoading;
	// json object to have laste activity data
	private JSONObject buyItemJSon;

	private ListAdaptorBuyPartners listviewAaptor;

	/**
	 * Accumulates merchants across all pages; the whole list is handed to the adaptor after each
	 * page.
	 */
	private ArrayList<JSONObject> pertnersListItems;

	/**
	 * Order matters: views must exist before setScreenValues writes to them, and buyItemJSon must
	 * be parsed before setScreenValues and loadMarchents read it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_fragment_buy_item_detail);
		setScreenViews();

		// Created before the first request so the response handler has a list to append to.
		pertnersListItems = new ArrayList<JSONObject>();
		// get the last Activity Data
		getLastActivityData();
		// set the screen values like title etc
		setScreenValues();
		// Log Event for Flurry
		FlurryAgent.logEvent("ScreenProductDetail");
		// load Partners
		loadMarchents();
	}

	/**
	 * get the last activity data passed in the intent extras
	 */
	private void getLastActivityData() {
		try {
			// If the extra is missing or is not valid JSON, buyItemJSon stays null; the later
			// reads then throw inside their own try blocks, so the detail views stay empty and no
			// merchant request is sent.
			buyItemJSon = new JSONObject(getIntent().getExtras().getString(
					"last_activity_data"));
		} catch (Exception exp) {
			// item data stays unset
		}
	}

	/**
	 * intilising all the views, setting other
	 */
	private void setScreenViews() {

		// Looked up first because the header and footer are inflated with this list as their
		// layout parent.
		listViewPartners = (ListView) findViewById(R.id.listview_partners);

		/*
		 * header of the listview
		 */
		View listHeaderView = getLayoutInflater().inflate(
				R.layout.layout_buy_item_detail_includer, listViewPartners,
				false);
		/*
		 * footer of the listview
		 */
		View listFooterView = getLayoutInflater().inflate(
				R.layout.layout_includer_progress_bar, listViewPartners, false);

		// The header and footer are added as non-selectable and before setAdapter, which older
		// Android versions require for header and footer views.
		listViewPartners.addHeaderView(listHeaderView, null, false);
		listViewPartners.addFooterView(listFooterView, null, false);

		listviewAaptor = new ListAdaptorBuyPartners(this);

		listViewPartners.setAdapter(listviewAaptor);
		// seton srloll listner
		listViewPartners.setOnScrollListener(this);

		// common progress bar for loading data
		dialogProgressLoading = new ProgressDialogCustom(this);

		imgeBtnBack = (ImageButton) findViewById(R.id.imagebtn_header_back);

		imgeBtnBack.setOnClickListener(this);

		// The back button is made visible explicitly for this screen.
		imgeBtnBack.setVisibility(View.VISIBLE);

		textViewTitle = (TextView) findViewById(R.id.textview_header_title);

		textViewName = (TextView) findViewById(R.id.textview_but_item_name);
		textViewDisc = (TextView) findViewById(R.id.textview_but_item_discrption);
		textViewPrice = (TextView) findViewById(R.id.textview_but_item_price);
		textViewDetail = (TextView) findViewById(R.id.textview_but_item_detail);
		imageviewBuyItemDetail = (ImageView) findViewById(R.id.imageview_buy_item);
		btnBuyNow = (Button) findViewById(R.id.btn_buy_now);
		btnBuyNow.setOnClickListener(this);
		btnGiftNow = (Button) findViewById(R.id.btn_gift_now);
		btnGiftNow.setOnClickListener(this);
		progressBarLoadinImage = (ProgressBar) findViewById(R.id.progressbar_iamge_loading_detail);
		progressBarLoadinPartners = (ProgressBar) findViewById(R.id.progressbar_loading_data);
		progressBarLoadinPartnersIntial = (ProgressBar) findViewById(R.id.progressbar_loading_intial);
		linearLayoutCatogryContaner = (LinearLayout) findViewById(R.id.layout_catogary_container);

	}

	/**
	 * settin the values to the screen viws that comes from json serbvice
	 */
	private void setScreenValues() {
		try {

			// The title is fixed text, not taken from the item.
			textViewTitle.setText("Detail");
			// settin item title
			if (buyItemJSon.has("name")) {
				// Each field falls back to empty text when the key is absent, so the view never
				// shows stale text.
				textViewName.setText(buyItemJSon.getString("name"));
			} else {
				textViewName.setText("");
			}
			// settin item disciptionr
			if (buyItemJSon.has("details")) {
				textViewDisc.setText(buyItemJSon.getString("details"));
			} else {
				textViewDisc.setText("");
			}
			// settin item price
			if (buyItemJSon.has("prices")
					&& buyItemJSon.getJSONObject("prices").has(
							LoginUserInfo.getCurrencyCode(this))) {
				// Price shows only if the "prices" object has a key for the user's currency code;
				// for example, prices {"USD":"10"} with code USD gives the currency name, a space,
				// then 10.
				textViewPrice.setText(LoginUserInfo
						.getCurrencyName(ActivityBuyItemDetail.this)
						+ " "
						+ buyItemJSon.getJSONObject("prices").getString(
								LoginUserInfo.getCurrencyCode(this)));
			} else {
				textViewPrice.setText("");
			}
			// setion item catogries if exits
			if (buyItemJSon.has("categories")) {
				// Categories become small icons in the container rather than text.
				addTypes(buyItemJSon.getJSONArray("categories"),
						linearLayoutCatogryContaner);
			}
			// settin item detial
			if (buyItemJSon.has("description")) {
				textViewDetail.setText(buyItemJSon.getString("description"));
			}
			// loading the item image
			if (buyItemJSon.has("image")) {
				// The spinner is shown before loading starts; the loader listener hides it again
				// on success or failure.
				progressBarLoadinImage.setVisibility(View.VISIBLE);
				setImage(buyItemJSon.getString("image"));
			}
		} catch (Exception excep) {
			// leave remaining values unset

		}

	}

	/**
	 * loading image using universla loader lib
	 * 
	 * @param imageUrl
	 */

	private void setImage(String imageUrl) {

		ImageLoader imageLoader = ImageLoader.getInstance();

		// The launcher icon is used for an empty or failed URL. The image is cached on disc and
		// not scaled, RGB_565 halves memory per pixel compared with ARGB_8888, and the image fades
		// in over 300 ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher)
				.resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.NONE)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		imageLoader.displayImage(imageUrl, imageviewBuyItemDetail, options,
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						progressBarLoadinImage.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						// Hidden on failure as well as on completion, so the spinner never
						// outlives the load.
						progressBarLoadinImage.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						progressBarLoadinImage.setVisibility(View.GONE);
					}
				});

	}

	/**
	 * Every response, including merchant pages, closes the progress dialog and re-enables both
	 * buttons that onClick disabled.
	 */
	@Override
	public void onThreadCompleted(String response, int thradId) {
		if (dialogProgressLoading != null) {
			dialogProgressLoading.cancel();
		}
		// hiding the initial progress bar
		if (progressBarLoadinPartnersIntial != null) {
			progressBarLoadinPartnersIntial.setVisibility(View.GONE);
		}
		// settin the button enable
		btnGiftNow.setEnabled(true);
		btnBuyNow.setEnabled(true);

		// For a null response only the reset above happens, and the paging spinner keeps its
		// state.
		if (response != null) {
			try {

				JSONObject tempJsonObj = new JSONObject(response);
				// check for services authentication
				if (tempJsonObj.has("status_code")
						&& tempJsonObj.getInt("status_code") == 403) {
					try {
						Session.getActiveSession().closeAndClearTokenInformation();
					} catch (Exception ex) {
						// no active facebook session
					}
					// logout user

					try {
						LoginUserInfo.logOutUser(ActivityBuyItemDetail.this);
					} catch (Exception exp) {
						// ignore logout failure
					}
					try {
					Intent intent = new Intent(ActivityBuyItemDetail.this,
							LoginActivity.class);

					startActivity(intent);
					finish();
					}
					catch (Exception exp) {
						// ignore navigation failure
					}

				
					return;
				}

				// opening webview to check out
				if (thradId == THREAD_ID_MAGENTO_LOGIN_FOR_BUY) {
					// it contains url within jsnonobject
					if (buyItemJSon.has("url") && tempJsonObj.has("altoken")) {
						// lunching custom webview dailog
						WebviewDialogForCookies checkOutDialog = new WebviewDialogForCookies(
								ActivityBuyItemDetail.this);
						// Tapping outside the dialog dismisses it.
						checkOutDialog.setCanceledOnTouchOutside(true);

						checkOutDialog
						.setTitle(getResources().getString(
								R.string.buy_now));

						String systemLanguage = "";

						// A language parameter is appended only for languages other than English;
						// for example, "de" adds "&language=de" and "en" adds nothing.
						if (!LoginUserInfo.getSystemLanguage(this).equals("en")) {
							systemLanguage = "&language=" + LoginUserInfo.getSystemLanguage(this);
						}
						
						// The checkout link is the base checkout URL followed by
						// magento_product_id, the altoken from this response and the user id. It
						// opens only when the item has a "url" key and the response has an
						// "altoken"; otherwise nothing is shown.
						checkOutDialog
								.loadPage(WebservicesLinks.getBuyCheckOutUrl()
										+ buyItemJSon
												.getString("magento_product_id")
										+ "&altoken="
										+ tempJsonObj.getString("altoken")
										+ "&cid="
										+ LoginUserInfo
												.getUserID(ActivityBuyItemDetail.this)
										+ systemLanguage);

						checkOutDialog.show();

					}
				} else if (thradId == THREAD_ID_MAGENTO_LOGIN_FOR_GIFT) {
					if (buyItemJSon.has("url") && tempJsonObj.has("altoken")) {
						// lunching custom webview dailog
						WebviewDialogForCookies checkOutDialog = new WebviewDialogForCookies(
								ActivityBuyItemDetail.this);
						checkOutDialog.setCanceledOnTouchOutside(true);
						
						checkOutDialog
						.setTitle(getResources().getString(
								R.string.gift_now));
						
						String systemLanguage = "";

						if (!LoginUserInfo.getSystemLanguage(this).equals("en")) {
							systemLanguage = "&language=" + LoginUserInfo.getSystemLanguage(this);
						}

						// Same link shape as the buy flow, but with giftId in place of
						// magento_product_id.
						checkOutDialog
								.loadPage(WebservicesLinks.getBuyCheckOutUrl()
										+ buyItemJSon
												.getString("giftId")
										+ "&altoken="
										+ tempJsonObj.getString("altoken")
										+ "&cid="
										+ LoginUserInfo
												.getUserID(ActivityBuyItemDetail.this)
										+ systemLanguage);

						checkOutDialog.show();

					}
				} else if (thradId == THREAD_ID_MORE_MARCEHNTS) {

					// If "results" is missing, getJSONArray throws and the catch below hides the
					// paging spinner.
					JSONArray marcehntsArrayList = tempJsonObj
							.getJSONArray("results");

					// checking if has more pages or not
					if (marcehntsArrayList != null
							&& marcehntsArrayList.length() < limitPerPage) {
						// For example, with a limit of 20, a page of 13 results marks the end of
						// data.
						isEndOfData = true;
					}

					if (marcehntsArrayList.length() > 0) {
						for (int i = 0; i < marcehntsArrayList.length(); i++) {
							// New results are appended rather than replacing earlier pages.
							pertnersListItems.add(marcehntsArrayList
									.getJSONObject(i));
						}
						// passing the arryalist to arrayadaptor
						listviewAaptor.setOffersJsaonArray(pertnersListItems);
						// notifying data set chnaged
						listviewAaptor.notifyDataSetChanged();
					}
					// hiding the paging progress bar when all data is loaded
					if (progressBarLoadinPartners != null && isEndOfData) {
						// The spinner stays visible while more pages may follow, acting as the
						// loading row at the list bottom.
						progressBarLoadinPartners.setVisibility(View.GONE);
					}
				}
			} catch (Exception ex) {
				// hiding the paging progress bar
				if (progressBarLoadinPartners != null) {
					// Any parse failure hides the paging spinner.
					progressBarLoadinPartners.setVisibility(View.GONE);
				}
			}
		}

	}

	@Override
	public void onClick(View v) {

		if (v == imgeBtnBack) {
			finish();
		} else if (v == btnBuyNow) {
			// checks button if enable or not
			if (btnGiftNow.isEnabled() && btnBuyNow.isEnabled()) {
				// opening dailog
				if (dialogProgressLoading != null) {
					dialogProgressLoading.show();
				}
				// disableing the buttin
				btnBuyNow.setEnabled(false);

				// The login response, routed by this id, leads to the buy checkout.
				doMagentoLogin(THREAD_ID_MAGENTO_LOGIN_FOR_BUY);
			}
		} else if (v == btnGiftNow) {
			if (btnBuyNow.isEnabled() && btnGiftNow.isEnabled()) {
				// opening dailog
				if (dialogProgressLoading != null) {
					dialogProgressLoading.show();
				}

				// disableing the buttin
				btnGiftNow.setEnabled(false);

				doMagentoLogin(THREAD_ID_MAGENTO_LOGIN_FOR_GIFT);

			}

		}
	}

	/**
	 * doing auto magento login for buy items
	 */
	@SuppressLint("InlinedApi")
	private void doMagentoLogin(int callForID) {
		try {

			// The session token and user id go in the POST body, while the URL is built from the
			// user id plus a language query parameter.
			ArrayList<NameValuePair> valuestoPost = new ArrayList<NameValuePair>();
			valuestoPost.add(new BasicNameValuePair("session_token",
					LoginUserInfo.getSessionToken(this)));
			valuestoPost.add(new BasicNameValuePair("user_id", LoginUserInfo
					.getUserID(this)));

			dataRequestThread = new PostGetRequestAsyncThread(this,
					valuestoPost, WebservicesLinks.getMagentoAutoLoginToken(""
							+ LoginUserInfo.getUserID(ActivityBuyItemDetail.this))
							+ "?language="
							+ LoginUserInfo
									.getUserLanguage(ActivityBuyItemDetail.this),
					callForID);
			// From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool
			// executor is used to let requests run in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dataRequestThread.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, null);
			} else {
				// On older versions execute already uses a pool.
				dataRequestThread.execute((Void[]) null);
			}
		} catch (Exception exp) {
			// request not started
		}
	}

	/**
	 * add type icon according to category names
	 * 
	 * @param catogeries
	 * @param layoutTypeContaner
	 */
	private void addTypes(JSONArray catogeries, LinearLayout layoutTypeContaner) {

		try {
			// Screen density converts the icon size from dp to pixels.
			float scaleOfScreen = getResources().getDisplayMetrics().density;

			for (int j = 0; j < catogeries.length(); j++) {
				String type = catogeries.getString(j).trim();
				ImageView imagViewBodyIocn = new ImageView(
						ActivityBuyItemDetail.this);

				// Names must match exactly after trimming; an unknown category still adds an empty
				// 20x16 dp ImageView.
				if (type.equals("Body")) {
					imagViewBodyIocn
							.setImageResource(R.drawable.body_icon);
				} else if (type.equals("Sports")) {
					imagViewBodyIocn
							.setImageResource(R.drawable.sport_icon);
				} else if (type.equals("Pleasure & Leisure")) {
					imagViewBodyIocn
							.setImageResource(R.drawable.leaisure_icon);

				} else if (type.equals("Leisure")) {
					imagViewBodyIocn
							.setImageResource(R.drawable.leaisure_icon);
				} else if (type.equals("Pleasure")) {
					imagViewBodyIocn
							.setImageResource(R.drawable.leaisure_icon);

				} else if (type.equals("Travel")) {
					imagViewBodyIocn
							.setImageResource(R.drawable.traverl_icon);
				} else if (type.equals("Restaurants & Bars")) {
					imagViewBodyIocn
							.setImageResource(R.drawable.resturent_icon);
				}else if (type.equals("Restaurants and Bars")) {
					imagViewBodyIocn
							.setImageResource(R.drawable.resturent_icon);
				}else if (type.equals("Kids")) {
					imagViewBodyIocn
							.setImageResource(R.drawable.kids_icon);
				}

				// Adding 0.5 before truncating rounds the value; at density 1.5 the width is
				// 20*1.5+0.5=30.5, giving 30 px, and the height is 16*1.5+0.5=24.5, giving 24 px.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						(int) (20 * scaleOfScreen + 0.5f),
						(int) (16 * scaleOfScreen + 0.5f));

				imagViewBodyIocn.setLayoutParams(params);
				imagViewBodyIocn.setScaleType(ImageView.ScaleType.FIT_CENTER);

				// Each icon is inserted at index 0, so icons appear in reverse array order, ahead
				// of any existing children.
				layoutTypeContaner.addView(imagViewBodyIocn, 0);
			}
		} catch (Exception exp) {
			// stop adding icons
		}
	}

	@SuppressLint("InlinedApi")
	private void loadMarchents() {

		try {
			String currencyCode = LoginUserInfo
					.getCurrencyCode(ActivityBuyItemDetail.this);

			// The language is "en" for every item except the one with sku D15HKHK, which uses the
			// system language.
			String sysLangage = "en";
			if (buyItemJSon.getString("sku").equals("D15HKHK")) {
				sysLangage =LoginUserInfo.getSystemLanguage(this);
			}
			
			// This is a GET request with no POST values; the page is chosen by pageOffSet and
			// limitPerPage.
			dataRequestThread = new PostGetRequestAsyncThread(this, null,
					WebservicesLinks.getMerchantsAllLink() + "?currency="
							+ currencyCode + "&language=" + sysLangage + "&sort=alpha" + "&limit="
							+ limitPerPage + "&product_sku="
							+ buyItemJSon.getString("sku") + "&offset="
							+ pageOffSet + "&session_token="
							+ LoginUserInfo.getSessionToken(this),
					THREAD_ID_MORE_MARCEHNTS);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dataRequestThread.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, null);
			} else {
				dataRequestThread.execute((Void[]) null);
			}

			// The spinner is shown only after the request has started without throwing.
			if (progressBarLoadinPartners != null) {
				progressBarLoadinPartners.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			// request not started
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem,
			int visibleItemCount, int itmesCount) {

		// The last visible position equals the item count minus one only at the very bottom, and
		// the count includes the header and footer; for example, header plus 20 merchants plus
		// footer gives 22 items, so the bottom is position 21.
		if (listView.getLastVisiblePosition() == itmesCount - 1) {
			// It is scrolled all the way down here
			try {
				// onScroll fires many times while at the bottom, so these guards stop duplicate
				// requests: data must remain, no request may be running, and there must be a
				// connection.
				if (!isEndOfData
						&& (dataRequestThread == null || dataRequestThread
								.getStatus() == AsyncTask.Status.FINISHED) && ConnectionDetector.checkInternetConnection(this)) {
					// The offset advances before the request, so the first scroll moves it from 0
					// to 20.
					pageOffSet += limitPerPage;
					loadMarchents();
				}
			} catch (Exception exp) {
				// next page not requested
			}

		}
	}

}
