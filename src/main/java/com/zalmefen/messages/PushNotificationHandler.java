/*
 * Shows a popup for an incoming push notification whose JSON payload arrives in the intent extra
 * "push_notification_data", displaying its "msg" text and, when the payload has a "target" and a
 * user ID is stored, a show button that routes to the screen that target code names. The parsed
 * payload and the optional "p_id" and "o_id" values are kept in fields, so showPushNotifaction
 * must run before any click handler or server callback reads them. Some targets open dialogs or
 * activities at once, while product detail, checkout and my info start background requests through
 * PostGetRequestAsyncThread whose results return to onThreadCompleted tagged with a thread ID that
 * selects how each is handled. FlurryAgent events are logged both when the popup opens and when
 * the show button is pressed.
 */
package com.zalmefen.messages;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalmefen.buy.ActivityBuyItemDetail;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.ProgressDialogCustom;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.common.WebviewDialog;
import com.zalmefen.common.WebviewDialogForCookies;
import com.zalmefen.sabbentertainer.HowItWorksFragmentActivity;
import com.zalmefen.sabbentertainer.R;
import com.zalmefen.settings.DialogLocationSelection;
import com.zalmefen.settings.MyInfoDialog;
import com.zalmefen.settings.PurchaseHistoryDialog;
import com.zalmefen.settings.RedemptionHistoryDialog;
import com.zalmefen.tabs.FragmentActivityPager;
import com.zalmefen.tabs.OnTabsSelectionListener;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push notifications handling
 */
public class PushNotificationHandler implements OnThreadCompleted {
	/**
	 * Target codes compared with the payload's "target" integer in both switches of this class; a
	 * value matching none of them falls to default and does nothing.
	 */
	public static final int MY_OFFERS = 1;
	public static final int NEW_OFFERS = 2;
	public static final int MONTHLY_OFFERS = 3;
	public static final int LOCKED_OFFERS = 4;
	public static final int BUY = 5;
	public static final int SAVINGS = 6;
	public static final int MY_INFO = 7;
	public static final int HELP = 8;
	public static final int REDEMPTION_HISTORY = 9;
	public static final int PURCHASE_HISTORY = 10;
	public static final int LOCATION_SCREEN = 11;
	public static final int CHECKOUT = 12;
	public static final int INSTRUCTIONS = 13;
	public static final int PRODUCT_DETAIL = 14;
	public static final int TRAVEL_OFFERS = 15;
	public static final int MERCHENT_DETAIL = 16;

	/**
	 * Built once by setMessageDialog and reused for later notifications, so each call to
	 * showPushNotifaction rewrites its text, visibility and listeners on the same dialog.
	 */
	private Dialog showPushNotifcationPopUp;
	/**
	 * Parsed payload of the latest notification; the click handler and the analytics switch read
	 * "target" from it later, so a newer notification replaces what an open popup's show button
	 * acts on.
	 */
	private JSONObject strBroadCastMessageJson;
	private Context context;
	/**
	 * productId comes from "p_id" and feeds the checkout URL and the product lookup in
	 * onThreadCompleted; outletID comes from "o_id" and is passed to openMerchent.
	 */
	private String productId,outletID;

	private OnTabsSelectionListener tabsSelection;
	/**
	 * Shared spinner shown by doMagentoLogin and loadProductsOffers and cancelled at the start of
	 * every onThreadCompleted call, whatever the thread ID or result.
	 */
	private ProgressDialogCustom dialogProgressLoading;
	// the ID for the thread to distinguish the operation;
	private static final int THREAD_ID_GET_CURRIENCIES = 1;
	private static final int THREAD_ID_MAGENTO_LOGIN = 2;
	private static final int THREAD_ID_ALL_PRODUCTS = 3;
	/**
	 * Kept so the asynchronous currencies result can be handed to the dialog opened by
	 * showUserInfoDialog; null until a MY_INFO target is shown.
	 */
	private MyInfoDialog userInfoDialog;

	/*
	 * Method to open the push notification popup
	 * 
	 * @param context
	 * 
	 * @param intent
	 */
	public void showPushNotifaction(Context context, Intent intent,
			OnTabsSelectionListener tabsSelection) {
		// Stored because the click listeners and server callbacks run after this method returns
		// and need both.
		this.context = context;
		this.tabsSelection = tabsSelection;
		try {
			// Wrapped on its own so an analytics failure cannot stop the popup from being built.
			FlurryAgent.logEvent("EventLaunchFromNotification");
		} catch (Exception e) {
		}

		// Missing extras, a payload that is not JSON or one without "msg" end this block through
		// the catch, and no popup is shown.
		try {
			// Must run before the findViewById calls, since the views belong to the dialog's
			// content layout.
			setMessageDialog(context);
			strBroadCastMessageJson = new JSONObject(intent.getExtras()
					.getString("push_notification_data"));
			TextView strTextViewBroadCastMessage = (TextView) showPushNotifcationPopUp
					.findViewById(R.id.textView_message);
			strTextViewBroadCastMessage.setText(strBroadCastMessageJson
					.getString("msg"));
			TextView textViewCross = (TextView) showPushNotifcationPopUp
					.findViewById(R.id.textview_popup_ok);

			// Cleared first so values from an earlier notification do not carry over when this
			// payload lacks "p_id" or "o_id".
			productId = null;
			outletID = null;
			if (strBroadCastMessageJson.has("p_id")) {
				productId = strBroadCastMessageJson
						.getString("p_id");
			}
			
			if(strBroadCastMessageJson.has("o_id")){
				outletID = strBroadCastMessageJson
						.getString("o_id");
			}
			
		

			// The OK button only cancels the popup; no target action runs.
			textViewCross.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					if (showPushNotifcationPopUp != null) {
						showPushNotifcationPopUp.cancel();

					}

				}
			});

			TextView textViewShow = (TextView) showPushNotifcationPopUp
					.findViewById(R.id.textview_popup_show);
			setShowCickListener(context,textViewShow);
			showPushNotifcationPopUp.show();
		} catch (Exception ex) {
		}

		// Runs whether or not the popup was built; with no stored payload or no readable "target"
		// the exception is caught and nothing is logged.
		checkNotificationsForFlury();
	}

	/*
	 * Do the business if an item is available on the notification and the
	 * user is logged in, otherwise hide the show button
	 */
	private void setShowCickListener(Context context, TextView textViewShow) {

		try {
			// Both conditions must hold for the button to appear; otherwise it is set to GONE,
			// which matters because the reused dialog may still show the button from an earlier
			// notification.
			if (strBroadCastMessageJson.has("target")
					&& LoginUserInfo.getUserID(context) != null) {
				textViewShow.setVisibility(View.VISIBLE);
				// Replaces any listener left on the reused button by an earlier notification.
				textViewShow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						handleShowTargetClick();
					}
				});

			} else {
				textViewShow.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}

	}

	/*
	 * Check the push notification for flurry analytics
	 */
	private void checkNotificationsForFlury() {
		try {
			// getInt throws when "target" is missing or cannot be read as a number, which skips
			// all logging through the catch below.
			int targetId = strBroadCastMessageJson
					.getInt("target");
			// Logs only the notification's arrival; handleShowTargetClick logs separate events
			// ending in "Show" when the user acts. MERCHENT_DETAIL has no case here, so its
			// arrival logs nothing.
			switch (targetId) {
			case MY_OFFERS:

				FlurryAgent.logEvent("PushNotificationMyOffers");
				break;
			case NEW_OFFERS:

				FlurryAgent.logEvent("PushNotificationNewOffers");
				break;

			case MONTHLY_OFFERS:

				FlurryAgent.logEvent("PushNotificationMonthlyOffers");
				break;

			case LOCKED_OFFERS:

				FlurryAgent.logEvent("PushNotificationLockedOffers");
				break;

			// My Savings
			case SAVINGS:

				FlurryAgent.logEvent("PushNotificationSaving");
				break;

			// My Info
			case MY_INFO:

				FlurryAgent.logEvent("PushNotificationMyInfo");
				break;

			// help
			case HELP:

				FlurryAgent.logEvent("PushNotificationHelp");
				break;

			// Buy offers
			case BUY:

				FlurryAgent.logEvent("PushNotificationBuy");
				break;

			// REDEMPTION_HISTORY
			case REDEMPTION_HISTORY:

				// Redemption and purchase history log the same event name here, so the two cannot
				// be told apart at arrival.
				FlurryAgent.logEvent("PushNotificationHistory");
				break;

			// PURCHASE_HISTORY
			case PURCHASE_HISTORY:

				FlurryAgent.logEvent("PushNotificationHistory");
				break;

			// LOCATION_SCREEN
			case LOCATION_SCREEN:

				FlurryAgent.logEvent("PushNotificationScreen");
				break;

			// CHECKOUT
			case CHECKOUT:

				FlurryAgent.logEvent("PushNotificationCheckOut");
				break;

			// INSTRUCTIONS
			case INSTRUCTIONS:

				FlurryAgent.logEvent("PushNotificationInstructions");
				break;

			// PRODUCT_DETAIL
			case PRODUCT_DETAIL:

				FlurryAgent.logEvent("PushNotificationProductDetail");
				break;

			// TRAVEL_OFFERS
			case TRAVEL_OFFERS:

				FlurryAgent.logEvent("PushNotificationTravelOffers");
				break;

			default:
				break;
			}
		} catch (Exception w) {
		}

	}

	/*
	 * Create the pop instance if it is not already created
	 * 
	 * @param context
	 */
	private void setMessageDialog(Context context) {
		// Creates the dialog only on the first call; later calls reuse it even if passed a
		// different context.
		if (showPushNotifcationPopUp == null) {
			showPushNotifcationPopUp = new Dialog(context,
					R.style.dialog_style_simple);
			showPushNotifcationPopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
			showPushNotifcationPopUp.setContentView(R.layout.layout_popup_push_notification);
			// The back key or a touch outside dismisses the popup without running any target.
			showPushNotifcationPopUp.setCancelable(true);
			showPushNotifcationPopUp.setCanceledOnTouchOutside(true);

		}
	}

	/*
	 * Open the appropriate tab depending on the pus notification
	 */
	private void handleShowTargetClick() {

		try {

			// Read again at click time from the stored payload rather than captured when the
			// listener was set.
			int targetId = strBroadCastMessageJson
					.getInt("target");

			switch (targetId) {

			// Offer-list targets pass an index to setCurrentOfferList that does not follow the
			// code order: MY_OFFERS 0, NEW_OFFERS 1, MONTHLY_OFFERS 2, TRAVEL_OFFERS 3,
			// LOCKED_OFFERS 4, so for example code 15 maps to index 3.
			case MY_OFFERS:
				tabsSelection.setCurrentOfferList(0);
				FlurryAgent.logEvent("PushNotificationMyOffersShow");
				break;
			case NEW_OFFERS:
				tabsSelection.setCurrentOfferList(1);
				FlurryAgent.logEvent("PushNotificationNewOffersShow");
				break;

			case MONTHLY_OFFERS:
				tabsSelection.setCurrentOfferList(2);
				FlurryAgent.logEvent("PushNotificationMonthlyOffersShow");
				break;

			case LOCKED_OFFERS:
				tabsSelection.setCurrentOfferList(4);
				FlurryAgent.logEvent("PushNotificationLockedOffersShow");
				break;

			// My Savings
			case SAVINGS:
				tabsSelection.setSavingTabSelected();
				FlurryAgent.logEvent("PushNotificationSavingShow");
				break;

			// My Info
			case MY_INFO:
				showUserInfoDialog();
				FlurryAgent.logEvent("PushNotificationMyInfoShow");
				break;

			// help
			case HELP:
				showHelpDialog();
				FlurryAgent.logEvent("PushNotificationHelpShow");
				break;

			// REDEMPTION_HISTORY
			case REDEMPTION_HISTORY:
				showRedemptionHistory();
				FlurryAgent.logEvent("PushNotificationHistoryShow");
				break;

			// PURCHASE_HISTORY
			case PURCHASE_HISTORY:
				showPurchaseHistory();
				FlurryAgent.logEvent("PushNotificationPurchaseShow");
				break;

			// LOCATION_SCREEN
			case LOCATION_SCREEN:
				showLocationScreen();
				FlurryAgent.logEvent("PushNotificationLocationShow");
				break;

			// CHECKOUT
			case CHECKOUT:
				openCheckOutPage();
				FlurryAgent.logEvent("PushNotificationCheckOutShow");
				break;

			// INSTRUCTIONS
			case INSTRUCTIONS:
				openInstructions();
				FlurryAgent.logEvent("PushNotificationInstructionsShow");
				break;

			// PRODUCT_DETAIL
			case PRODUCT_DETAIL:
				// Opens no screen directly; it starts the product request, and the detail screen
				// opens later from onThreadCompleted.
				openProductDetail();
				FlurryAgent.logEvent("PushNotificationProductDetailShow");
				break;

			// Travel Offers
			case TRAVEL_OFFERS:
				tabsSelection.setCurrentOfferList(3);
				FlurryAgent.logEvent("PushNotificationMonthlyOffersShow");
				break;
			case MERCHENT_DETAIL:
				openMerchentDetailPage();
				FlurryAgent.logEvent("PushNotificationProductDetailShow");
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}

		// Closes the popup after every target, including those whose screens appear later from a
		// server callback, and also when the switch threw.
		if (showPushNotifcationPopUp != null) {
			showPushNotifcationPopUp.cancel();
		}

	}

	/*
	 * Get the product info from the server , Open the buy page for the
	 * particular product after fetching its detail
	 */
	private void openProductDetail() {

		// The whole product list is requested and matched by ID in onThreadCompleted under
		// THREAD_ID_ALL_PRODUCTS.
		loadProductsOffers();
	}

	private void openMerchentDetailPage(){
		// If the stored context is not a FragmentActivityPager the cast throws, the catch swallows
		// it and nothing opens; outletID is null when the payload had no "o_id".
		try {
			((FragmentActivityPager)context).openMerchent(outletID);
			
		} catch (Exception e) {
		}
	}
	/*
	 * Open the instructions screen
	 */
	private void openInstructions() {
		Intent intent = new Intent(context, HowItWorksFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(intent);

	}

	/*
	 * Check out for a paticular product
	 */
	private void openCheckOutPage() {

		// The checkout page needs a token from the server first; the page itself opens in
		// onThreadCompleted under THREAD_ID_MAGENTO_LOGIN.
		doMagentoLogin();
	}

	/*
	 * Open the location screen
	 */
	private void showLocationScreen() {
		DialogLocationSelection locationSelectionDialog = new DialogLocationSelection(context);
		locationSelectionDialog.refershContriesList();
		locationSelectionDialog.show();

	}

	/*
	 * Show purchase History
	 */
	private void showPurchaseHistory() {
		try {
			PurchaseHistoryDialog purHisDiag = new PurchaseHistoryDialog(context);
			purHisDiag.show();
		} catch (Exception e) {
		}
	}

	/*
	 * Show redemption History
	 */
	private void showRedemptionHistory() {
		try {
			RedemptionHistoryDialog redmepHisDiag = new RedemptionHistoryDialog(context);
			redmepHisDiag.show();
		} catch (Exception e) {
		}

	}

	/*
	 * Show help in a web view
	 */
	private void showHelpDialog() {
		try {

			WebviewDialog webViewD = new WebviewDialog(context);
			webViewD.setTitle(context.getResources().getString(R.string.help));
			String userLanguge = LoginUserInfo.getUserLanguage(context);
			String helpLInkLocal = WebservicesLinks.getHelpLinks(userLanguge);
			webViewD.loadPage(helpLInkLocal);
			webViewD.show();
		} catch (Exception e) {
		}
	}

	private void showUserInfoDialog() {
		// A new dialog each time; overwriting the field makes the currencies callback fill the
		// latest one.
		userInfoDialog = new MyInfoDialog(context);
		userInfoDialog.show();
		// Started after show, so the dialog is visible while currencies load; the list arrives
		// later through setCurencesValues.
		loadCurrencies();
	}

	/*
	 * Load currencies from the server
	 */
	@SuppressLint("InlinedApi")
	private void loadCurrencies() {
		try {
			String systemLanguage = LoginUserInfo.getSystemLanguage(context);
			// No post values are passed, only a URL carrying the system language as a query
			// parameter, and the THREAD_ID_GET_CURRIENCIES tag routes the reply.
			PostGetRequestAsyncThread loginThread = new PostGetRequestAsyncThread(
					this, null, WebservicesLinks.getCurrenciesApi() + "?"
							+ "language" + "="
							+ systemLanguage, THREAD_ID_GET_CURRIENCIES);

			// From HONEYCOMB on, AsyncTask.execute runs tasks one at a time on a serial executor,
			// so the thread pool executor is chosen to let this request run beside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loginThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						(Void[]) null);
			} else {
				loginThread.execute((Void[]) null);
			}
		} catch (Exception e) {

		}
	}

	/*
	 * Call back from the server with its result
	 */
	@Override
	public void onThreadCompleted(String result, int threadId) {

		// Cancelled before the null check so a failed request with no result still removes the
		// spinner.
		if (dialogProgressLoading != null) {
			dialogProgressLoading.cancel();
		}

		// A null result is dropped without any message to the user.
		if (result != null) {

			if (threadId == THREAD_ID_GET_CURRIENCIES) {

				try {
					JSONObject jsonObject = new JSONObject(result);

					// Each object in "results" is copied into a list; a missing "results" array
					// throws and the dialog keeps its previous currencies.
					JSONArray tempJsaonArray = jsonObject.getJSONArray("results");
					ArrayList<JSONObject> arrayListCurrencires = new ArrayList<JSONObject>();

					for (int i = 0; i < tempJsaonArray.length(); i++) {
						arrayListCurrencires.add(tempJsaonArray.getJSONObject(i));
					}

					if (userInfoDialog != null) {
						userInfoDialog.setCurencesValues(arrayListCurrencires);
					}

				} catch (Exception e) {
				}

			}

			else if (threadId == THREAD_ID_MAGENTO_LOGIN) {
				try {
					JSONObject tempJsonObj = new JSONObject(result);
					WebviewDialogForCookies webViewDialog = new WebviewDialogForCookies(
							context);
					webViewDialog.setCanceledOnTouchOutside(true);
					webViewDialog.setTitle(context.getResources().getString(
							R.string.buy_now));
					// The checkout URL is built by appending productId, the "altoken" from this
					// response, the user ID as "cid" and the user language.
					webViewDialog.loadPage(WebservicesLinks
							.getBuyCheckOutUrl()
							+ productId
							+ "&altoken="
							+ tempJsonObj.getString("altoken")
							+ "&cid="
							+ LoginUserInfo.getUserID(context)
							+ "&language="
							+ LoginUserInfo.getUserLanguage(context));
					webViewDialog.show();

				} catch (Exception e) {

				}

			}

			// If all products are fetched from server
			else if (threadId == THREAD_ID_ALL_PRODUCTS) {
				try {
					JSONObject tempJsonObj = new JSONObject(result);
					JSONArray tempJsonArray = tempJsonObj.getJSONArray("results");

					// Parsed after trimming, so " 42" becomes 42; a null or non-numeric productId
					// throws and is caught, and nothing opens.
					int priductId = Integer.valueOf(productId.trim());
					// The first product whose "magento_product_id" equals the ID opens
					// ActivityBuyItemDetail with that product's JSON as "last_activity_data"; if
					// none matches, nothing happens.
					for (int i = 0; i < tempJsonArray.length(); i++) {
						if (tempJsonArray.getJSONObject(i).getInt(
								"magento_product_id") == priductId) {
							Intent intent = new Intent(context,
									ActivityBuyItemDetail.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							intent.putExtra("last_activity_data",
									tempJsonArray.getJSONObject(i).toString());

							context.startActivity(intent);
							break;
						}
					}
				} catch (Exception e) {

				}

			}

		}

	}

	/*
	 * Get a magento auto login token before opening the checkout page
	 */
	@SuppressLint("InlinedApi")
	private void doMagentoLogin() {
		try {
			// Without a stored user ID no request is made and no spinner is shown.
			if (LoginUserInfo.getUserID(context) != null) {
				ArrayList<NameValuePair> valuestoPost = new ArrayList<NameValuePair>();
				valuestoPost.add(new BasicNameValuePair(
						"session_token", LoginUserInfo
								.getSessionToken(context)));
				valuestoPost.add(new BasicNameValuePair("user_id", LoginUserInfo
						.getUserID(context)));

				// The session token and user ID are posted, and the user ID also goes into the
				// request URL.
				PostGetRequestAsyncThread dataRequestThread = new PostGetRequestAsyncThread(
						this,
						valuestoPost,
						WebservicesLinks
								.getMagentoAutoLoginToken(LoginUserInfo
										.getUserID(context)),
						THREAD_ID_MAGENTO_LOGIN);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					dataRequestThread.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				} else {
					dataRequestThread.execute((Void[]) null);
				}

				// One spinner instance is reused across requests and only created when first
				// needed.
				if (dialogProgressLoading == null) {
					dialogProgressLoading = new ProgressDialogCustom(context);
				}
				dialogProgressLoading.show();

			}
		} catch (Exception e) {
		}
	}

	/*
	 * Get the product from the server
	 */
	@SuppressLint("InlinedApi")
	private void loadProductsOffers() {
		// The query combines the stored currency and system language with fixed type "Digital" and
		// location "All", plus the session token.
		String currency = LoginUserInfo.getCurrencyCode(context);
		String language = LoginUserInfo.getSystemLanguage(context);
		PostGetRequestAsyncThread dataRequestThread;

		String type = "Digital";
		String location = "All";

		dataRequestThread = new PostGetRequestAsyncThread(this, null,
				WebservicesLinks.getProducts() + "?"
						+ "currency" + "="
						+ currency + "&"
						+ "location_id" + "="
						+ location + "&"
						+ "type" + "=" + type
						+ "&" + "language" + "="
						+ language
						+ "&"
						+ "session_token" + "="
						+ LoginUserInfo.getSessionToken(context),
				THREAD_ID_ALL_PRODUCTS);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dataRequestThread.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			dataRequestThread.execute((Void[]) null);
		}

		if (dialogProgressLoading == null) {
			dialogProgressLoading = new ProgressDialogCustom(context);
		}
		// Shown after the request starts; onThreadCompleted cancels it whatever the outcome.
		dialogProgressLoading.show();

	}

}
