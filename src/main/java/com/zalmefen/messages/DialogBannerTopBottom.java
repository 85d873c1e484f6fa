/*
 * Shows a server-supplied HTML banner in a borderless, non-blocking dialog that slides in at the
 * top or bottom of the screen and turns taps on its links into in-app navigation. The constructor
 * builds the window, wires the WebView and its link interceptor, then loads the HTML. Each
 * intercepted link is decoded and checked for a brace token; a matching token sends a broadcast,
 * opens another screen, or starts a background request, and the banner then closes itself. Request
 * results come back through onThreadCompleted, tagged with a thread ID, and use productID and
 * userInfoDialog, which were set before the request started.
 */
package com.zalmefen.messages;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.zalmefen.buy.ActivityBuyItemDetail;
import com.zalmefen.common.EntertainerConstants;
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

import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DialogBannerTopBottom extends Dialog implements
		OnThreadCompleted {

	public static final String MY_OFFERS     = "{1}";
	public static final String NEW_OFFERS    = "{2}";
	public static final String MONTHLY_OFFERS = "{3}";
	public static final String LOCKED_OFFERS =  "{4}";
	public static final String BUY           =  "{5}";
	public static final String SAVINGS       =  "{6}";
	public static final String MY_INFO       =  "{7}";
	public static final String HELP          =  "{8}";
	public static final String REDEMPTION_HISTORY    =  "{9}";
	public static final String PURCHASE_HISTORY    =  "{10}";	
	public static final String LOCATION_SCREEN    =  "{11}";
	public static final String CHECKOUT         = "{12}";
	public static final String INSTRUCTIONS     = "{13}";
	public static final String PRODUCT_DETAIL   = "{14}";
	public static final String TRAVEL_OFFERS    = "{15}";
	public static final String MERCHENT_DETAIL    = "{16}";
	

	
	/**
	 * Tags passed to PostGetRequestAsyncThread so that the single onThreadCompleted callback can
	 * tell which request a result belongs to.
	 */
	private static final int THREAD_ID_GET_CURRIENCIES = 1;
	private static final int THREAD_ID_MAGENTO_LOGIN = 2;
	private static final int THREAD_ID_ALL_PRODUCTS = 3;
	
	/**
	 * Created on first use by doMagentoLogin or loadProductsOffers and reused after that;
	 * onThreadCompleted cancels it whenever any request finishes.
	 */
	private ProgressDialogCustom dialogProgressLoading = null;
	
	private WebView webViewBanner;
	private MyInfoDialog userInfoDialog;
	/**
	 * Written by getProductID just before a checkout or product request starts, and read when that
	 * request's result arrives.
	 */
	private String productID;
	private Context context;

	public DialogBannerTopBottom(Context context, String msg, String topButtom) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_banner_top);

		this.context = context;
		
		// setContentView must run before setScreenViews, because findViewById returns null until
		// the layout is inflated. The client is attached before the HTML loads, so every link in
		// the banner is already routed through handleUrlToJump.
		setThemeStyle(topButtom);
		setScreenViews();
		setWebViewClient();
		setScreenValues(msg);
		
	}

	// Non-modal, unfocusable banner window pinned to the top or bottom edge
	private void setThemeStyle(String topButtom) {
		
		try{
			Window window = getWindow();
			// NOT_TOUCH_MODAL passes touches outside the banner to the activity behind it,
			// NOT_FOCUSABLE leaves keyboard focus with that activity, and WATCH_OUTSIDE_TOUCH
			// still reports those outside touches to this window.
			window.setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL); 
			window.setFlags(LayoutParams.FLAG_NOT_FOCUSABLE, LayoutParams.FLAG_NOT_FOCUSABLE);
			window.setFlags(LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
			window.clearFlags(LayoutParams.FLAG_DIM_BEHIND);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = LayoutParams.MATCH_PARENT ;
			// Any value other than "top" places the banner at the bottom. A null value throws
			// here, and the empty catch leaves the flags that were already set in place.
			if(topButtom.equals("top")){
				lp.gravity= Gravity.TOP;
				getWindow().setWindowAnimations(R.style.translateDialogAnimation_slow);
			}else{
				lp.gravity= Gravity.BOTTOM;
				getWindow().setWindowAnimations(R.style.translateDialogAnimation_slow_bottom);
			}
		}catch(Exception e){}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setScreenViews() {
		webViewBanner = (WebView) findViewById(R.id.webView_banner_top);
		
		webViewBanner.setVerticalScrollBarEnabled(false);
		webViewBanner.setHorizontalScrollBarEnabled(false);
		
		// Lets scripts inside the server-supplied banner HTML run.
		webViewBanner.getSettings().setJavaScriptEnabled(true);
		
		ImageView ivClose = (ImageView) findViewById(R.id.iv_close);
		ivClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();				
			}
		});

	}

	private void setScreenValues(String msg) {
		if(msg != null){
			// With a null base URL the HTML is loaded as inline text in UTF-8. A null msg leaves
			// the WebView empty, but the close button still works.
			webViewBanner.loadDataWithBaseURL(null, msg, "text/html", "utf-8", null);
		}
	}
	
	private void setWebViewClient(){
		
		WebViewClient client = new WebViewClient(){

		

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Returning true tells the WebView not to load the URL itself. This stays true if
				// decoding or handling throws, so a failing link is swallowed and not opened.
				boolean dissmiss = true;
				try{
					
					// Decoding turns percent-encoded braces (%7B, %7D) back into "{" and "}", so
					// the token checks can match.
					url = URLDecoder.decode(url, "UTF-8");
					
					dissmiss = handleUrlToJump(url);
				}catch(Exception e){}
				return dissmiss;
			}
			
		};
		webViewBanner.setWebViewClient(client);
	}

	// Maps the placeholder tokens in banner links to in-app actions
	private boolean handleUrlToJump(String url) {
		// Ends up false only for links with no token; the WebView then opens those inside the
		// banner. A null url returns true.
		boolean dismiss = true;
		if(url!= null){
			if(url.contains(MY_OFFERS)){
				dismiss = true;
				try{
					// Each tab branch sends a broadcast with this action and puts the target tab
					// key in "broadcast_sabbinapp_msg"; any receiver registered for the action can
					// switch tabs.
					Intent broadCastIntent = new Intent("com.zalmefen.sabbentertainer");
					broadCastIntent.putExtra("broadcast_sabbinapp_msg", "my_offers");
					context.sendBroadcast(broadCastIntent);	
					
					// The inner catch keeps an analytics failure from skipping the rest of the
					// branch, and the outer catch makes sure dismiss() below still runs.
					try {
						FlurryAgent.logEvent("InAppActionMyOffers");
					} catch (Exception ev) {
					}

				}catch(Exception e){}

				dismiss();
			}else if(url.contains(NEW_OFFERS)){
				dismiss = true;
				try{
					Intent broadCastIntent = new Intent("com.zalmefen.sabbentertainer");
					broadCastIntent.putExtra("broadcast_sabbinapp_msg", "new_offers");
					context.sendBroadcast(broadCastIntent);	
					
					try {
						FlurryAgent.logEvent("InAppActionNewOffers");
					} catch (Exception ev) {
					}

				}catch(Exception e){}

				dismiss();
			}else if(url.contains(MONTHLY_OFFERS)){
				dismiss = true;
				try{
					Intent broadCastIntent = new Intent("com.zalmefen.sabbentertainer");
					broadCastIntent.putExtra("broadcast_sabbinapp_msg", "monthly_offers");
					context.sendBroadcast(broadCastIntent);		
					
					try {
						FlurryAgent.logEvent("InAppActionMonthlyOffers");
					} catch (Exception ev) {
					}

				}catch(Exception e){}

				dismiss();
			}
			else if(url.contains(TRAVEL_OFFERS)){
				dismiss = true;
				try{
					Intent broadCastIntent = new Intent("com.zalmefen.sabbentertainer");
					broadCastIntent.putExtra("broadcast_sabbinapp_msg", "travel_offers");
					context.sendBroadcast(broadCastIntent);		
					
					try {
						FlurryAgent.logEvent("InAppActionTravelOffers");
					} catch (Exception ev) {
					}

				}catch(Exception e){}

				dismiss();
			}
			else if(url.contains(LOCKED_OFFERS)){
				dismiss = true;
				try{
					Intent broadCastIntent = new Intent("com.zalmefen.sabbentertainer");
					broadCastIntent.putExtra("broadcast_sabbinapp_msg", "locked_offers");
					context.sendBroadcast(broadCastIntent);	
					
					try {
						FlurryAgent.logEvent("InAppActionLockedOffers");
					} catch (Exception ev) {
					}


				}catch(Exception e){}

				dismiss();
			}else if(url.contains(BUY)){
				dismiss = true;
				
				try{
					Intent broadCastIntent = new Intent("com.zalmefen.sabbentertainer");
					broadCastIntent.putExtra("broadcast_sabbinapp_msg", EntertainerConstants.TAB_TYPE_BUY);
					context.sendBroadcast(broadCastIntent);
					try {
						FlurryAgent.logEvent("InAppActionBuy");
					} catch (Exception ev) {
					}
				}catch(Exception e){}
				dismiss();
			}else if(url.contains(SAVINGS)){
				dismiss = true;
				try{
				Intent broadCastIntent = new Intent("com.zalmefen.sabbentertainer");
				broadCastIntent.putExtra("broadcast_sabbinapp_msg", EntertainerConstants.TAB_TYPE_SAVING);
				context.sendBroadcast(broadCastIntent);	
				
				try {
					FlurryAgent.logEvent("InAppActionSaving");
				} catch (Exception ev) {
				}

				}catch(Exception e){}
				dismiss();
			}else if(url.contains(MY_INFO)){
				// Opens the info dialog and then starts a currency request whose result fills that
				// dialog later.
				showUserInfoDialog();
				try {
					FlurryAgent.logEvent("InAppActionMyInfo");
				} catch (Exception ev) {
				}
				dismiss = true;
				dismiss();
				
			}else if(url.contains(HELP)){
				showHelpDialog();
				try {
					FlurryAgent.logEvent("InAppActionHelp");
				} catch (Exception ev) {
				}
				dismiss = true;
				dismiss();
				
			}else if(url.contains(REDEMPTION_HISTORY)){
				showRedemptionHistory();
				try {
					FlurryAgent.logEvent("InAppActionRedemptionHistory");
				} catch (Exception ev) {
				}
				dismiss = true;
				dismiss();
				
			}else if(url.contains(PURCHASE_HISTORY)){
				showPurchaseHistory();
				try {
					FlurryAgent.logEvent("InAppActionHistory");
				} catch (Exception ev) {
				}
				dismiss = true;
				dismiss();
				
			}else if(url.contains(LOCATION_SCREEN)){
				showLocationScreen();
				try {
					FlurryAgent.logEvent("InAppActionScreen");
				} catch (Exception ev) {
				}
				dismiss = true;
				dismiss();
			}else if(url.contains(CHECKOUT)){
				// Starts an asynchronous login; the checkout page opens only when
				// onThreadCompleted receives the token, after this banner has already been
				// dismissed.
				openCheckOutPage(url);
				try {
					FlurryAgent.logEvent("InAppActionCheckout");
				} catch (Exception ev) {
				}
				dismiss = true;
				dismiss();
				
			}else if(url.contains(PRODUCT_DETAIL)){
				openProductDetailPage(url);
				try {
					FlurryAgent.logEvent("InAppActionProductDeatil");
				} catch (Exception ev) {
				}
				dismiss = true;
				dismiss();				
			}else if(url.contains(MERCHENT_DETAIL)){
				openMerchentDetailPage(url);		
				dismiss = true;
				dismiss();				
			}
			else if(url.contains(INSTRUCTIONS)){
				openInstructions();
				try {
					FlurryAgent.logEvent("InAppActionInstructions");
				} catch (Exception ev) {
				}
				dismiss = true;
				dismiss();
			}
			else{
				dismiss = false;
			}
		}

		return dismiss;
	}

	private void openProductDetailPage(String url) {
		getProductID(url, PRODUCT_DETAIL);
		loadProductsOffers();
		
	}
	
	private void openMerchentDetailPage(String url){
		try{
			// Strips the token prefix in the same way as getProductID. If context is not a
			// FragmentActivityPager, the cast throws and the empty catch silently ignores the tap.
			String outletID = url.replace("http://"+MERCHENT_DETAIL+"/", "");
			outletID = outletID.replace(MERCHENT_DETAIL+"/", "");
			((FragmentActivityPager)context).openMerchent(outletID);
		}catch(Exception e){}
	}

	private void openInstructions() {
		Intent intent = new Intent(context, HowItWorksFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION );
		context.startActivity(intent);
	}

	private void openCheckOutPage(String url) {
		getProductID(url, CHECKOUT);

		doMagentoLogin();
	}

	private void getProductID(String url, String tag) {
		productID = url.replace("http://"+tag+"/", "");
		productID = productID.replace(tag+"/", "");
	}

	private void showLocationScreen() {
		DialogLocationSelection locSlaectionD =new DialogLocationSelection(context);
		// The country list is refreshed before the dialog is shown.
		locSlaectionD.refershContriesList();
		locSlaectionD.show();
		
	}

	private void showPurchaseHistory() {
		try{
		PurchaseHistoryDialog purHisDiag = new PurchaseHistoryDialog(context);
		purHisDiag.show();
		}catch(Exception e){}
	}

	private void showRedemptionHistory() {
		try{
			RedemptionHistoryDialog redmepHisDiag = new RedemptionHistoryDialog(context);
			redmepHisDiag.show();
		}catch(Exception e){}

		
	}

	private void showHelpDialog() {
		try{
			
			WebviewDialog webViewD = new WebviewDialog(context);
			webViewD.setTitle(context.getResources().getString(R.string.help));
			// The help page URL is chosen by the user's saved language.
			webViewD.loadPage(WebservicesLinks.getHelpLinks(LoginUserInfo.getUserLanguage(context)));
			
			webViewD.show();
		}catch(Exception e){}
		
		
	}
	private void showUserInfoDialog() {
		// Kept in a field so that onThreadCompleted can pass it the currency list when the request
		// returns.
		userInfoDialog = new MyInfoDialog(context);
		userInfoDialog.show();
		
		loadCurrencies();
	}

	@SuppressLint("InlinedApi")
	private void loadCurrencies() {
		try {

			AsyncTask<Void, Void, String> loginThread = new PostGetRequestAsyncThread(
					this,
					null,
					WebservicesLinks.getCurrenciesApi() + "?language="
							+ LoginUserInfo.getSystemLanguage(context),
							THREAD_ID_GET_CURRIENCIES);

			// From Honeycomb onward, AsyncTask.execute runs tasks one at a time on a serial
			// executor, so the thread pool lets this request run in parallel with other tasks.
			// Older versions fall back to plain execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loginThread.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, null);
			} else {
				loginThread.execute((Void[]) null);
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onThreadCompleted(String apiResult, int threadID) {
		
		// Cancelled for every result, including the currency request, which never shows it; the
		// null check covers the case where no progress dialog was ever created.
		if(dialogProgressLoading != null){
			dialogProgressLoading.cancel();
		}
		// A null result is ignored apart from cancelling the progress dialog.
		if (apiResult != null) {
			if (threadID == THREAD_ID_GET_CURRIENCIES) {
				try {

					JSONObject tempJsonObj = new JSONObject(apiResult);
					// Expects {"results":[...]}; each element is copied into a list for the info
					// dialog. A missing key throws, and the catch leaves the dialog unfilled.
					JSONArray tempJsaonArray = tempJsonObj.getJSONArray("results");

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
			else if(threadID == THREAD_ID_MAGENTO_LOGIN){
				try {
					JSONObject tempJsonObj = new JSONObject(apiResult);

					WebviewDialogForCookies webViewDialog = new WebviewDialogForCookies(context);
					webViewDialog.setCanceledOnTouchOutside(true);
					webViewDialog.setTitle(context.getResources().getString(R.string.buy_now));
					// Builds the checkout URL from productID, the user language, the "altoken"
					// from the login response and the user id. If "altoken" is missing, getString
					// throws and no dialog opens.
					webViewDialog.loadPage(WebservicesLinks.getBuyCheckOutUrl() +
							productID+"&language="+LoginUserInfo.getUserLanguage(context)
							+"&altoken=" + tempJsonObj.getString("altoken")+
							"&cid="+LoginUserInfo.getUserID(context));
					webViewDialog.show();

				} catch (Exception e) {
				}
			}
			else if(threadID == THREAD_ID_ALL_PRODUCTS){
				try {
					JSONObject tempJsonObj = new JSONObject(apiResult);
					JSONArray tempJsonArray = tempJsonObj.getJSONArray("results");
					// A non-numeric productID (for example "12?x=1") throws NumberFormatException
					// here, and the catch means nothing opens.
					int priductId = Integer.valueOf(productID.trim());
					
					for(int i=0; i<tempJsonArray.length(); i++){
						// Only the first product whose magento_product_id matches is opened; break
						// ends the search. If nothing matches, nothing happens.
						if(tempJsonArray.getJSONObject(i).getInt("magento_product_id") == priductId){
							Intent intent = new Intent(context, ActivityBuyItemDetail.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION );
							intent.putExtra("last_activity_data", tempJsonArray.getJSONObject(i).toString());
							context.startActivity(intent);
							break;
						}
					}

				} catch (Exception e) {
				}
				
			}
		}

	}

	@SuppressLint("InlinedApi")
	private void doMagentoLogin() {
		try{
			ArrayList<NameValuePair> valuestoPost = new ArrayList<NameValuePair>();
			// The login request posts the session token and user id as form fields.
			valuestoPost.add(new BasicNameValuePair("session_token",LoginUserInfo.getSessionToken(context)));
			valuestoPost.add(new BasicNameValuePair("user_id",LoginUserInfo.getUserID(context)));

			AsyncTask<Void, Void, String> loginThread = new PostGetRequestAsyncThread(
					this,
					valuestoPost,
					WebservicesLinks.getMagentoAutoLoginToken(LoginUserInfo.getUserID(context)),
					THREAD_ID_MAGENTO_LOGIN);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loginThread.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, null);
			} else {
				loginThread.execute((Void[]) null);
			}
			
			// The progress dialog is shown after the task starts; onThreadCompleted cancels it
			// when the response arrives.
			if(dialogProgressLoading == null){
				dialogProgressLoading = new ProgressDialogCustom(context);
			}
			dialogProgressLoading.show();
		}catch(Exception e){
			
		}

	}
	@SuppressLint("InlinedApi")
	private void loadProductsOffers() {

		String currencyValue = LoginUserInfo.getCurrencyCode(context);
		// The product list is always requested for all locations and digital items, priced in the
		// user's saved currency.
		String locationId = "All";
		String type = "Digital";
		String systemLanguage = LoginUserInfo.getSystemLanguage(context);

		AsyncTask<Void, Void, String> dataRequestThread = new PostGetRequestAsyncThread(
				this,
				null,
				WebservicesLinks.getProducts()
				+ "?currency=" + currencyValue
				+ "&location_id=" + locationId
				+ "&type=" + type
				+ "&language="
				+ systemLanguage
				+ "&session_token=" +
				LoginUserInfo.getSessionToken(context),
				THREAD_ID_ALL_PRODUCTS);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dataRequestThread.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, null);
		} else {
			dataRequestThread.execute((Void[]) null);
		}
		
		if(dialogProgressLoading == null){
			dialogProgressLoading = new ProgressDialogCustom(context);
		}
		dialogProgressLoading.show();
	}

	
}
