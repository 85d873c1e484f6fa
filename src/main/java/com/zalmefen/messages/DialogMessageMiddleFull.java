/*
 * Shows an HTML message in a WebView dialog and turns taps on links that carry brace tokens such
 * as "{5}" into in-app navigation. The WebViewClient URL-decodes each link, and handleUrlToJump
 * checks it against the tokens in a fixed order. A match sends a section broadcast, opens another
 * dialog or activity, or starts a background request, and then dismisses this dialog. Requests run
 * on PostGetRequestAsyncThread and come back through onThreadCompleted, where the thread id
 * decides how the JSON reply is used. The productID and userInfoDialog fields carry state from the
 * link handler to that callback, so they are set before each request starts.
 */
package com.zalmefen.messages;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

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

public class DialogMessageMiddleFull extends Dialog implements OnThreadCompleted
{

	/**
	 * Tokens are matched as substrings of the decoded URL. The closing brace keeps "{1}" from
	 * matching inside "{10}" through "{16}". If a URL holds several tokens, the first branch in
	 * handleUrlToJump wins.
	 */
	public static final  String MY_OFFERS="{1}";
	public static final  String NEW_OFFERS="{2}";
	public static final  String MONTHLY_OFFERS="{3}";
	public static final  String LOCKED_OFFERS="{4}";
	public static final  String BUY="{5}";
	public static final  String SAVINGS="{6}";
	public static final  String MY_INFO="{7}";
	public static final  String HELP="{8}";
	public static final  String REDEMPTION_HISTORY="{9}";
	public static final  String PURCHASE_HISTORY="{10}";
	public static final  String LOCATION_SCREEN="{11}";
	public static final  String CHECKOUT="{12}";
	public static final  String INSTRUCTIONS="{13}";
	public static final  String PRODUCT_DETAIL="{14}";
	public static final  String TRAVAL_OFFERS="{15}";
	public static final  String MERCHENT_DETAIL="{16}";


	private WebView webViewBanner;
	private Context context;
	private MyInfoDialog userInfoDialog;
	private ProgressDialogCustom dialogProgressLoading;
	/**
	 * Each id is passed to the request thread and returned with its result, so onThreadCompleted
	 * can tell the three kinds of reply apart.
	 */
	private static final int THREAD_ID_GET_CURRIENCIES =1;
	private static final int THREAD_ID_MAGENTO_LOGIN =2;
	private static final int THREAD_ID_ALL_PRODUCTS =3;

	/**
	 * Set from the last product or checkout link tapped, and read when the reply arrives. A newer
	 * tap overwrites it before an older request returns.
	 */
	private String productID;

	/**
	 * Any displyType other than "full" gets the centered layout, and a null displyType throws on
	 * equals. The views are looked up first because the client and the content both need
	 * webViewBanner.
	 */
	public DialogMessageMiddleFull(Context context,String msg,String displyType) {
		super(context,R.style.dialog_style_animation);
		if(displyType.equals("full"))
		{
			setContentView(R.layout.layout_message_full_screen);	
		}else
		{
			setContentView(R.layout.layout_message_center);
		}

		this.context=context;
		setScreenViews();
		setWebViewClient();
		setScreenValues(msg);

		try 
		{
			// Exceptions are ignored here, so a missing rl_container or params that are not
			// MarginLayoutParams just keep the layout's own margins.
			DisplayMetrics dm=context.getResources().getDisplayMetrics();
			// narrow side margins on low and medium density screens
			if(dm.densityDpi==DisplayMetrics.DENSITY_LOW || dm.densityDpi==DisplayMetrics.DENSITY_MEDIUM)
			{
				View view=findViewById(R.id.rl_container);
				ViewGroup.MarginLayoutParams params=(ViewGroup.MarginLayoutParams) view.getLayoutParams();
				// These are raw pixel values, not dp.
				params.leftMargin=2;
				params.rightMargin=2;
				view.requestLayout();
			}
		} catch (Exception e) {
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setScreenViews()
	{
		webViewBanner=(WebView) findViewById(R.id.webView_msg_center);
		// JavaScript is enabled so scripts inside the message HTML can run.
		webViewBanner.getSettings().setJavaScriptEnabled(true);

		ImageView ivClose=(ImageView) findViewById(R.id.iv_close);
		ivClose.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private void setScreenValues(String msg)
	{
		if(msg!=null)
		{
			// A null base URL loads the HTML without an origin. A null msg leaves the view blank.
			webViewBanner.loadDataWithBaseURL(null, msg, "text/html", "utf-8", null);
		}
	}

	private void setWebViewClient() 
	{
		WebViewClient client=new WebViewClient()
		{


			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				boolean isHandled=true;
				try
				{
					String decodedUrl= URLDecoder.decode(url,"UTF-8");
					isHandled=handleUrlToJump(decodedUrl);
				}catch(Exception e)
				{
					isHandled=true;
				}

				return isHandled;
			}
		};
		webViewBanner.setWebViewClient(client);


	}

	/**
	 * Returns false only for a non-null URL that matches no token, so ordinary links still load
	 * inside the WebView.
	 */
	private boolean handleUrlToJump(String decodedUrl)
	{
		boolean isHandled=false;
		if(decodedUrl!=null)
		{
			if(decodedUrl.contains(MY_OFFERS))
			{
				try {
					// Whatever listens for this action reads "broadcast_sabbinapp_msg" to choose
					// the section. A failed send is ignored, and the dialog still closes.
					Intent broadCastIntent=new Intent("com.zalmefen.sabbentertainer");
					broadCastIntent.putExtra("broadcast_sabbinapp_msg", "my_offers");
					context.sendBroadcast(broadCastIntent);		
				} catch (Exception e)
				{
				}
				dismiss();
				isHandled=true;
			}else if(decodedUrl.contains(NEW_OFFERS))
			{

				try {
					Intent broadCastIntent=new Intent("com.zalmefen.sabbentertainer");
					broadCastIntent.putExtra("broadcast_sabbinapp_msg", "new_offers");
					context.sendBroadcast(broadCastIntent);			
				} catch (Exception e) {
				}
				dismiss();
				isHandled=true;
			}else if(decodedUrl.contains(MONTHLY_OFFERS))
			{

				try {
					Intent broadCastIntent=new Intent("com.zalmefen.sabbentertainer");
					broadCastIntent.putExtra("broadcast_sabbinapp_msg", "monthly_offers");
					context.sendBroadcast(broadCastIntent);	
				}catch (Exception e) {
				}
				dismiss();
				isHandled=true;
			}else if(decodedUrl.contains(TRAVAL_OFFERS))
			{

				try {
					Intent broadCastIntent=new Intent("com.zalmefen.sabbentertainer");
					broadCastIntent.putExtra("broadcast_sabbinapp_msg", "travel_offers");
					context.sendBroadcast(broadCastIntent);	
				}catch (Exception e) {
				}
				dismiss();
				isHandled=true;
			}else if(decodedUrl.contains(LOCKED_OFFERS))
			{
				try {
					Intent broadCastIntent=new Intent("com.zalmefen.sabbentertainer");
					broadCastIntent.putExtra("broadcast_sabbinapp_msg", "locked_offers");
					context.sendBroadcast(broadCastIntent);		
				} catch (Exception e) 
				{
				}
				dismiss();
				isHandled=true;
			}else if(decodedUrl.contains(BUY))
			{
				try {
					Intent broadCastIntent=new Intent("com.zalmefen.sabbentertainer");
					// The BUY and SAVINGS branches send constants from EntertainerConstants
					// instead of literal section names.
					broadCastIntent.putExtra("broadcast_sabbinapp_msg", EntertainerConstants.TAB_TYPE_BUY);
					context.sendBroadcast(broadCastIntent);	
				} catch (Exception e) 
				{
				}
				dismiss();
				isHandled=true;
			}else if(decodedUrl.contains(SAVINGS))
			{

				try {
					Intent broadCastIntent=new Intent("com.zalmefen.sabbentertainer");
					broadCastIntent.putExtra("broadcast_sabbinapp_msg", EntertainerConstants.TAB_TYPE_SAVING);
					context.sendBroadcast(broadCastIntent);	
				}catch (Exception e) {
				}
				dismiss();
				isHandled=true;
			}else if(decodedUrl.contains(MY_INFO))
			{
				// The new dialog is shown before this one is dismissed. Its currency data arrives
				// later through onThreadCompleted.
				showUserInfoDialog();
				dismiss();
				isHandled=true;
			}else if(decodedUrl.contains(HELP))
			{
				showHelpDialog();
				dismiss();
				isHandled=true;
			}else if(decodedUrl.contains(REDEMPTION_HISTORY))
			{
				showRedemptionHistory();
				dismiss();
				isHandled=true;
			}else if(decodedUrl.contains(PURCHASE_HISTORY))
			{
				showPurchaseHistory();
				dismiss();
				isHandled=true;
			}else if(decodedUrl.contains(LOCATION_SCREEN))
			{
				showLocationScreen();
				dismiss();
				isHandled=true;
			}else if(decodedUrl.contains(CHECKOUT))
			{
				// The full decoded URL is passed on so the ID after the token can be cut out.
				openCheckOutPage(decodedUrl);
				dismiss();
				isHandled=true;
			}else if(decodedUrl.contains(PRODUCT_DETAIL))
			{
				openProductDetailPage(decodedUrl);
				dismiss();
				isHandled=true;
			}else if(decodedUrl.contains(MERCHENT_DETAIL))
			{
				openMerchentDetailPage(decodedUrl);
				dismiss();
				isHandled=true;
			}else if(decodedUrl.contains(INSTRUCTIONS))
			{
				openInstructions();
				dismiss();
				isHandled=true;
			}
		}else
		{
			// no url: treat as handled so nothing is loaded
			isHandled=true;
		}

		return isHandled;
	}

	private void openProductDetailPage(String decodedUrl) 
	{
		getProductID(decodedUrl, PRODUCT_DETAIL);
		loadProductsOffers();
	}

	private void openMerchentDetailPage(String decodedUrl) 
	{
		try 
		{
			String outletID=decodedUrl.replace("http://"+MERCHENT_DETAIL+"/", "");
			outletID=outletID.replace(MERCHENT_DETAIL+"/", "");

			((FragmentActivityPager)context).openMerchent(outletID);
		} catch (Exception e) {
		}

	}

	private void openInstructions() 
	{
		Intent intent=new Intent(context, HowItWorksFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(intent);
	}

	private void openCheckOutPage(String decodedUrl) 
	{
		getProductID(decodedUrl, CHECKOUT);		
		doMagentoLogin();
	}

	private void getProductID(String decodedUrl,String payLoad)
	{
		String temp="http://"+payLoad+"/";
		productID=decodedUrl.replace(temp, "");
		productID=productID.replace(payLoad+"/", "");
	}

	private void showLocationScreen()
	{
		DialogLocationSelection locationSelectDialog=new DialogLocationSelection(context);
		// The country list is refreshed before the dialog is shown.
		locationSelectDialog.refershContriesList();
		locationSelectDialog.show();
	}

	private void showPurchaseHistory()
	{
		try 
		{
			PurchaseHistoryDialog purHisDiag=new PurchaseHistoryDialog(context);
			purHisDiag.show();	
		} catch (Exception e) 
		{
		}
	}

	private void showRedemptionHistory()
	{
		try 
		{
			RedemptionHistoryDialog redmepHisDiag=new RedemptionHistoryDialog(context);
			redmepHisDiag.show();	
		} catch (Exception e) {
		}
	}

	private void showHelpDialog()
	{

		try {
			WebviewDialog webViewD=new WebviewDialog(context);
			webViewD.setTitle(context.getResources().getString(R.string.help));
			webViewD.loadPage(WebservicesLinks.getHelpLinks(LoginUserInfo.getUserLanguage(context)));
			webViewD.show();	

		} catch (Exception e) {
		}
	}

	private void showUserInfoDialog()
	{
		// The field is kept so the currency reply can be delivered to this dialog instance.
		userInfoDialog=new MyInfoDialog(context);
		userInfoDialog.show();

		loadCurrencies();
	}

	@SuppressLint("InlinedApi")
	private void loadCurrencies()
	{
		try 
		{
			AsyncTask<Void, Void, String> loginThread;
			// A GET with no post values that asks for currencies in the system language. From
			// Honeycomb on, the thread pool executor lets it run alongside other AsyncTasks rather
			// than queuing behind them.
			loginThread=new PostGetRequestAsyncThread(this,null,WebservicesLinks.getCurrenciesApi()+"?language="+LoginUserInfo.getSystemLanguage(context),THREAD_ID_GET_CURRIENCIES);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				loginThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			else
				loginThread.execute((Void[])null);	
		} catch (Exception e) 
		{
		}

	}

	@Override
	public void onThreadCompleted(String result, int threadId) 
	{
		// Every reply cancels the progress dialog, including the currency reply, whose request
		// never showed it.
		if(dialogProgressLoading!=null)
		{
			dialogProgressLoading.cancel();
		}
		// A null result is dropped, and parse errors in every branch are swallowed, so a failed
		// request shows nothing.
		if(result!=null)
		{
			if(threadId==THREAD_ID_GET_CURRIENCIES)
			{
				try 
				{
					// Expects an object with a "results" array. Each element is copied into a list
					// for MyInfoDialog.
					JSONObject jsonObject=new JSONObject(result);
					JSONArray tempJsaonArray=jsonObject.getJSONArray("results");
					ArrayList<JSONObject>arrayListCurrencires=new ArrayList<JSONObject>();
					for(int i=0;i<tempJsaonArray.length();i++)
					{
						arrayListCurrencires.add(tempJsaonArray.getJSONObject(i));

					}
					if(userInfoDialog!=null)
					{
						userInfoDialog.setCurencesValues(arrayListCurrencires);
					}
				} catch (Exception e) {
				}
			}else if(threadId==THREAD_ID_MAGENTO_LOGIN)
			{
				try 
				{

					// The login reply must carry an "altoken" string, or the checkout page is not
					// opened.
					JSONObject tempJsonObj=new JSONObject(result);
					WebviewDialogForCookies webViewDialog=new WebviewDialogForCookies(context);
					webViewDialog.setCanceledOnTouchOutside(true);
					webViewDialog.setTitle(context.getResources().getString(R.string.buy_now));
					// Appends productID, the token, the user id and the language to the checkout
					// base URL. For example, productID "105" with altoken "t" gives base +
					// "105&altoken=t&cid=…".
					webViewDialog.loadPage(WebservicesLinks.getBuyCheckOutUrl()+productID+"&altoken="+tempJsonObj.getString("altoken")+"&cid="+LoginUserInfo.getUserID(context)+"&language="+LoginUserInfo.getUserLanguage(context));
					webViewDialog.show();
				} catch (Exception e) {
				}


			}else if(threadId==THREAD_ID_ALL_PRODUCTS)
			{
				try {
					JSONObject jsonObject=new JSONObject(result);
					JSONArray tempJsonArray=jsonObject.getJSONArray("results");

					// productID must parse as an int after trimming. "105" matches the first
					// result whose magento_product_id is 105, while "105/" throws and nothing
					// opens. If no item matches, nothing happens.
					int priductId=Integer.valueOf(productID.trim()).intValue();
					for(int i=0;i<tempJsonArray.length();i++)
					{
						if(tempJsonArray.getJSONObject(i).getInt("magento_product_id")==priductId)
						{

							//open detail of this item
							Intent intent=new Intent(context, ActivityBuyItemDetail.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							// The whole product object is passed as a JSON string for the detail
							// screen.
							intent.putExtra("last_activity_data",tempJsonArray.getJSONObject(i).toString());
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
	private void doMagentoLogin()
	{
		try 
		{
			ArrayList<NameValuePair>valuestoPost=new ArrayList<NameValuePair>();
			valuestoPost.add(new BasicNameValuePair("session_token", LoginUserInfo.getSessionToken(context)));
			valuestoPost.add(new BasicNameValuePair("user_id", LoginUserInfo.getUserID(context)));
			AsyncTask<Void, Void, String> dataRequestThread;
			dataRequestThread=new PostGetRequestAsyncThread(this,valuestoPost,WebservicesLinks.getMagentoAutoLoginToken(LoginUserInfo.getUserID(context)),THREAD_ID_MAGENTO_LOGIN);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				dataRequestThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			else
				dataRequestThread.execute((Void[])null);	

			if(dialogProgressLoading==null)
			{
				dialogProgressLoading=new ProgressDialogCustom(context);
			}

			dialogProgressLoading.show();
		} catch (Exception e) 
		{
		}
	}

	@SuppressLint("InlinedApi")
	private void loadProductsOffers()
	{
		AsyncTask<Void, Void, String> dataRequestThread;
		String currency=LoginUserInfo.getCurrencyCode(context);
		String language=LoginUserInfo.getUserLanguage(context);
		String type="Digital";
		dataRequestThread=new PostGetRequestAsyncThread(this,null,WebservicesLinks.getProducts()+"?currency="+currency+"&location_id="+"All"+"&type="+type+"&language="+language+"&session_token="+LoginUserInfo.getSessionToken(context),THREAD_ID_ALL_PRODUCTS);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			dataRequestThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		else
			dataRequestThread.execute((Void[])null);	

		// The progress dialog is shown after the request starts, and onThreadCompleted cancels it
		// when any reply arrives.
		if(dialogProgressLoading==null)
		{
			dialogProgressLoading=new ProgressDialogCustom(context);
		}

		dialogProgressLoading.show();
	}


}
