/*
 * Runs the main tabbed screen: a FragmentTabs content fragment with a sliding side menu that holds
 * a FragmentCatogriesPager. onCreate may send the user to location setup, builds the views,
 * registers a broadcast receiver and handles any deep link carrying an outlet_id, which opens that
 * outlet after a background lookup. Each onResume fetches the tabs fragment again from
 * EntertainerAppClass and sends users with no stored ID to login. Otherwise it registers for GCM,
 * binds up to two location services, shows pending push data and may prompt for a rating. onPause
 * unbinds the services again and, like finish, sets the "is_tabs_visible" preference to false.
 */
package com.zalmefen.tabs;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zalmefen.common.DialogGpsSetting;
import com.zalmefen.common.DialogRateEntertainer;
import com.zalmefen.common.EntertainerConstants;
import com.zalmefen.common.FusedLocationService;
import com.zalmefen.common.LocationAdaptorDetector;
import com.zalmefen.common.LocationUpdateService;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.ProgressDialogCustom;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.messages.InAppMessageHandler;
import com.zalmefen.messages.PushNotificationHandler;
import com.zalmefen.messages.TrigerCheckTask;
import com.zalmefen.outlets.FragmentOutletDetail;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.LoginActivity;
import com.zalmefen.sabbentertainer.R;
import com.zalmefen.sabbentertainer.SetLocationActivity;
import com.zalmefen.sabbentertainer.SplashScreenActivity;
import com.zalmefen.slidingmenu.SlidingMenu;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentActivityPager extends FragmentActivity implements View.OnClickListener,OnThreadCompleted{

	private FragmentCatogriesPager filtrationFragments;
	private SlidingMenu menu ;
	private FragmentTabs fragmentTab;
	private long back_pressed;
	private Toast toastToExit;
	private DialogGpsSetting alertLocationSettingDialog;
	private SharedPreferences entertaienrPrefs;
	private ProgressDialogCustom progressBarLoadingMerchent;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity_pager);
		// Runs before the preferences and views are set up; when it redirects, finish() is called
		// but the rest of onCreate still runs.
		checkUpdatedVersion();
		entertaienrPrefs =getSharedPreferences("sabb_entertainer_preferences", Context.MODE_PRIVATE) ;
		setScreenViews();
		try
		{
			// Only intents with this custom action reach the receiver; on API 33+ it is registered
			// as not exported, so broadcasts from other apps are not delivered to it.
			IntentFilter screenStateFilter = new IntentFilter("com.zalmefen.sabbentertainer");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				this.registerReceiver(screenBroadcastReciver, screenStateFilter, Context.RECEIVER_NOT_EXPORTED);
			else
				this.registerReceiver(screenBroadcastReciver, screenStateFilter);
		}catch(Exception e){}

		// Passing null makes checkDeepLinkingData fall back to the intent that launched the
		// activity.
		checkDeepLinkingData(null);
		InAppMessageHandler.syncInAppMessages(LoginUserInfo.getUserID(this), LoginUserInfo.getUserLocation(this));
	}

	/**
	 * Reads the intent's data URI and passes its outlet_id query parameter to openMerchent;
	 * intents without data do nothing, and any exception is swallowed.
	 */
	private void checkDeepLinkingData(Intent data) {
		try
		{
		if(data==null){
			data=getIntent();
		}
		Uri url = data.getData();
		if (url != null) {
		       String outletID = url.getQueryParameter("outlet_id");
		       openMerchent(outletID);
		}
		}catch(Exception e){}
	}

	/**
	 * Redirects to SetLocationActivity only when a user ID exists and the stored location is the
	 * empty string; with no user ID it returns, leaving onResume to route the user to login.
	 */
	private void checkUpdatedVersion() {
		try
		{
		if(!LoginUserInfo.getUserLocation(this).equals("") || LoginUserInfo.getUserID(this)==null){
			return;
		}else{
			Intent intent = new Intent(this, SetLocationActivity.class);		
			startActivity(intent);
			finish();
		}
		}catch(Exception e)
		{
				
		}
	}

	/**
	 * Puts the tabs fragment in content_frame and the menu pager in menu_frame; the menu
	 * transaction comes after setMenu so the menu layout is in place first.
	 */
	private void setScreenViews() {
		
		filtrationFragments = FragmentCatogriesPager.newInstance() ;
		fragmentTab=FragmentTabs.newInstance();
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,fragmentTab ).commit();
		menu = new SlidingMenu(this);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.size_device_15);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.size_device_60);
		menu.setFadeDegree(0.35f);
		menu.setFadeEnabled(true);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu_frame);
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, filtrationFragments ).commit();
	}
	/**
	 * Toggles the side menu; the View parameter lets a layout's onClick attribute call it.
	 */
	public void menuBtnClicked(View view) {
		if (menu.isMenuShowing()) {
			menu.showContent();
		} else {
			menu.showMenu();
		}
	}

	/**
	 * Any exception, such as a call made before setScreenViews created the menu, is ignored and
	 * leaves the touch mode unchanged.
	 */
	public void setMenuScrolAble(boolean isScrolabel) {
		try
		{
			// touch mode 0 lets the menu be swiped open, 2 disables swiping
			if(isScrolabel)
			{
				menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			}else {
				menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			}
		}catch(Exception e)
		{
				
		}
	}
	@SuppressLint("InlinedApi")
	public void openMerchent(final String outletID){
		try
		{
           String curentLat=entertaienrPrefs.getString("latitude", "0");
           String currentLong=entertaienrPrefs.getString("longitude", "0");
    		boolean isLocationEnabled  = LocationAdaptorDetector.getLocationGPSNetworkEnabilty(this);
    		String currency = LoginUserInfo.getCurrencyCode(this);
    		String language = LoginUserInfo.getUserLanguage(this);
    		String urlPart="";
    		if(isLocationEnabled){
    			urlPart += "&sort=default&lat="+curentLat+"&lng="+currentLong;
    		}else{
    			urlPart += "&sort=alpha";
    		}
    		PostGetRequestAsyncThread dataRequestThread = new PostGetRequestAsyncThread(
    				new OnThreadCompleted() {
    					@Override
    					public void onThreadCompleted(String result,int threadId) {
    						// Dismisses the dialog before parsing, so it closes even when the
    						// response is empty or malformed.
    						if(progressBarLoadingMerchent!=null)
    						progressBarLoadingMerchent.dismiss();
    						try {
    							JSONObject tempJsonObj = new JSONObject(result);
    							if(tempJsonObj.has("results")){
    								JSONArray temJsonArray = tempJsonObj.getJSONArray("results");
    								// Only the first result is used; a missing or empty "results"
    								// array leaves the current screen as it is.
    								if(temJsonArray!=null && temJsonArray.length()>0){
    									FragmentOutletDetail fragmentDetail=new FragmentOutletDetail(temJsonArray.getJSONObject(0),"members");
    									// Switches to offer list 0 before adding the detail
    									// fragment to the offers tab through the app-level tabs
    									// instance.
    									fragmentTab.setCurrentOfferList(0);
    									EntertainerAppClass.getFragmentTabInstance().onAddFragment(fragmentDetail,"outlet_detail",EntertainerConstants.TAB_TYPE_OFFERS);
    								}
    							}
    							
    						} catch (Exception e) {
    						}
    					}
    				}, null, WebservicesLinks.getOutletsAllLink()+"?currency="+currency+urlPart+"&language="+language+
    				"&session_token="+LoginUserInfo.getSessionToken(this)+"&outlet_id="+Uri.encode(outletID),121212);
    		// On API 11+ the task runs on the thread pool, so it does not queue behind other
    		// AsyncTasks on the serial executor.
    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    			dataRequestThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    		} 
    		else {
    			dataRequestThread.execute((Void[]) null);
    		}
    		// One dialog instance is created and reused by later calls.
    		if(progressBarLoadingMerchent==null)
    		{
    			progressBarLoadingMerchent = new ProgressDialogCustom(this);	
    		}
    		progressBarLoadingMerchent.show();
		}catch(Exception e){}
    }
	

	/**
	 * After the handler shows the notification, the key is removed from the activity's intent, so
	 * a later checkActivityData in onResume does not show it again.
	 */
	protected void showPushNotifaction(Intent intent) {
		try
		{
			new PushNotificationHandler().showPushNotifaction(this, intent, fragmentTab);
			getIntent().removeExtra("push_notification_data");
		}catch(Exception e){
		}
	}
	
	/**
	 * Maps the "broadcast_sabbinapp_msg" value to a tab or offer list: my_offers 0, new_offers 1,
	 * monthly_offers 2, travel_offers 3, locked_offers 4. Unknown values do nothing, and a missing
	 * key throws an exception that is swallowed.
	 */
	private void handleInappBroadcast(final Intent intent){
		try
		{
			Bundle data=intent.getExtras();
			if(data.get("broadcast_sabbinapp_msg").equals(EntertainerConstants.TAB_TYPE_SAVING)){
				fragmentTab.setSavingTabSelected();
			}else if(data.get("broadcast_sabbinapp_msg").equals(EntertainerConstants.TAB_TYPE_BUY)){
				fragmentTab.setAccountTabSelected();
			}else if(data.get("broadcast_sabbinapp_msg").equals("my_offers")){
				fragmentTab.setCurrentOfferList(0);
			}else if(data.get("broadcast_sabbinapp_msg").equals("new_offers")){
				fragmentTab.setCurrentOfferList(1);
			}else if(data.get("broadcast_sabbinapp_msg").equals("monthly_offers")){
				fragmentTab.setCurrentOfferList(2);
			}else if(data.get("broadcast_sabbinapp_msg").equals("travel_offers")){
				fragmentTab.setCurrentOfferList(3);
			}else if(data.get("broadcast_sabbinapp_msg").equals("locked_offers")){
				fragmentTab.setCurrentOfferList(4);
			}
		}catch(Exception e){}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onResume() {
		// Fetched again on every resume so that later calls use the current app-level tabs
		// instance.
		fragmentTab = getFragmentTabs();
		EntertainerAppClass.setLanguage();
		try
		{
			AppEventsLogger.activateApp(FragmentActivityPager.this,getResources().getString(R.string.facebook_app_id));
		}catch(Exception e){}
		try
		{
			entertaienrPrefs.edit().putBoolean("is_tabs_visible", true).commit();
		}catch(Exception e)
		{
		}
		try
		{
			FlurryAgent.onStartSession(this,"YOUR_FLURRY_API_KEY");
		}catch(Exception e){}
		// With no stored user ID the user is logged out and sent to login. If push data is
		// present, all extras go with them so the notification is not lost.
		if(LoginUserInfo.getUserID(this)==null){
			LoginUserInfo.logOutUser(this);
			Intent loginIntent = new Intent(this, LoginActivity.class);
			Bundle activityBundle = getIntent().getExtras(); 
			if(activityBundle!=null  && activityBundle.containsKey("push_notification_data")){
				loginIntent.putExtras(activityBundle);
			}
			startActivity(loginIntent);
			finish();
		}else{
			
			// Order on resume: close the menu, GCM registration, location binding, pending push
			// data, then the rating check.
			menu.showContent();
			startPushNotificationServic();
			doBindService();
			checkActivityData();
			checkUserAppRate();
		}
		super.onResume();
	}

	/**
	 * Compares every FragmentTabs in the support fragment manager with the app-level instance. The
	 * first mismatch restarts the app through the splash screen. The app-level instance is
	 * returned in every case.
	 */
	private FragmentTabs getFragmentTabs() {
		try
		{
			FragmentTabs fragmentTab = EntertainerAppClass.getFragmentTabInstance();
			List<Fragment> fragmentLists=getSupportFragmentManager().getFragments();
			for(int i=0;i<fragmentLists.size();i++){
				if(fragmentLists.get(i) instanceof FragmentTabs){
					if(fragmentLists.get(i)!=fragmentTab){
						restartApp();
						break;
					}
				}
			}
		}catch(Exception e){}
		return EntertainerAppClass.getFragmentTabInstance();
	}

	/**
	 * The activity finishes before the app-level tabs reference is cleared.
	 */
	private void restartApp() {
		Intent intent = new Intent(this, SplashScreenActivity.class);
		startActivity(intent);
		finish();
		EntertainerAppClass.setFragmentTabsManagerToNull();
	}

    /**
     * The first call only stores the current time. Later calls show the rating dialog once at
     * least one full day (86,400,000 ms) has passed. For example, 23 hours gives diffDays 0, while
     * 24 hours gives 1. Nothing here updates the stored time or the rated flag, so after a day
     * every resume shows the dialog while the flag stays false.
     */
    private void checkUserAppRate() {
    	try
    	{
			if(!entertaienrPrefs.getBoolean("is_user_rated", false)){
				if(entertaienrPrefs.getLong("last_date_time", 0)==0){
					entertaienrPrefs.edit().putLong("last_date_time", Calendar.getInstance().getTimeInMillis()).commit();
				}else{
					long oldTime = entertaienrPrefs.getLong("last_date_time", 0);
					long currentTime = Calendar.getInstance().getTimeInMillis();
					long diff = currentTime-oldTime;
					long diffDays = diff / (24 * 60 * 60 * 1000);
					if(diffDays>=1){
						new DialogRateEntertainer(this).show();
					}
				}
			}
    	}catch(Exception e){
    	}
	}
    @Override
	public void finish() {
    	try
    	{
			entertaienrPrefs.edit().putBoolean("is_tabs_visible", false).commit();
    	}catch(Exception e)
    	{
    		
    	}
		try
		{
			if(mBoundService!=null){
				mBoundService.stopAllTrackers();
			}
			if(mBoundServiceNetworkLocator!=null){
				mBoundServiceNetworkLocator.stopAllUpdates();
			}
			doUnbindService();
		}catch(Exception e){}
		try
		{
			unregisterReceiver(screenBroadcastReciver);
		}catch(Exception e){}
		super.finish();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		try
		{
			doUnbindService();
			unregisterReceiver(screenBroadcastReciver);
		}catch(Exception e){}
	}
	@Override
	protected void onPause() {
		try
		{
			entertaienrPrefs.edit().putBoolean("is_tabs_visible", false).commit();
		}catch(Exception e)
		{
			
		}
		doUnbindService();
		super.onPause();
	}
	@Override
	protected void onStop() 
	{
		// Ends the Flurry session that onResume starts.
		super.onStop();
		try
		{
			FlurryAgent.onEndSession(this);
		}catch(Exception e){}
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * An open menu is closed first, and the menu pager returns to its normal page. Otherwise, when
	 * the tabs fragment allows closing, two presses within 2000 ms exit. A press at t=0 shows the
	 * toast; a press at 1500 ms exits; a press at 2500 ms would show the toast again. back_pressed
	 * starts at 0, so the first press always shows the toast.
	 */
	public void onBackPressed() {
		try
		{
			if(menu.isMenuShowing())
			{
				if(filtrationFragments!=null)
					filtrationFragments.setCurrentNormalItem();
				menu.showContent();
			}else if(fragmentTab.isCloseApp()){
				if (back_pressed + 2000 > System.currentTimeMillis()) {
					if(toastToExit!=null)
					toastToExit.cancel();
					super.onBackPressed();
					EntertainerAppClass.closeApplication();
				} else {
					if(toastToExit==null)
					{
						
						// The toast is built once from layout_exit_toast and reused for later
						// presses.
						toastToExit=new Toast(this);
						toastToExit.setGravity(Gravity.BOTTOM, 0, 30);
						toastToExit.setDuration(Toast.LENGTH_SHORT);
						LayoutInflater li = getLayoutInflater();
						View toastView = li.inflate(R.layout.layout_exit_toast, new LinearLayout(this),false);
						toastToExit.setView(toastView);
					}
					toastToExit.show();
				}
				back_pressed = System.currentTimeMillis();
			}else if((fragmentTab==null)||(filtrationFragments)==null){
				super.onBackPressed();
				EntertainerAppClass.closeApplication();
			}
		}
		catch(Exception e)
		{			
			super.onBackPressed();
			EntertainerAppClass.closeApplication();
		}	
	}
	@Override
	public void onClick(View v) {
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  
	{  
		super.onActivityResult(requestCode, resultCode, data);
	    try
		{
	      // Forwards the result to the Facebook session; when there is no active session, the
	      // exception is swallowed.
	      Session.getActiveSession().onActivityResult(FragmentActivityPager.this, requestCode,
	          resultCode, data);
		}catch(Exception e)
		{
			
		}
	}

	/**
	 * Set asynchronously by the connection callbacks below; both stay null until a bind connects.
	 */
	private LocationUpdateService mBoundService=null;
	private FusedLocationService mBoundServiceNetworkLocator=null;
	/**
	 * True once any bind was attempted; doUnbindService uses it to decide whether to unbind.
	 */
	private boolean mIsBound=false;
	
	

	/**
	 * With the network provider on, FusedLocationService is bound only when Play services is
	 * available, but mIsBound is set either way. With it off, the settings dialog is shown. With
	 * GPS on, LocationUpdateService is also bound, so both services can be bound at once.
	 */
	void doBindService() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );
		boolean enabledNetGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean enabledNetWork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if(enabledNetWork){
			if(checkGooglePlayServicesAvailability()){
				bindService(new Intent(this, FusedLocationService.class),
						mConnectionNetwork, Context.BIND_AUTO_CREATE);
			}
			mIsBound=true;
		}else{
			showSettingsAlert();
		}
		if(enabledNetGps){
			bindService(new Intent(this, LocationUpdateService.class),
					mConnectionGPS, Context.BIND_AUTO_CREATE);
			mIsBound=true;
		}
	}
	
	
	/**
	 * Tracking is stopped before unbinding. mIsBound makes repeated calls from onPause, finish and
	 * onDestroy skip the unbind step, while the stop calls still run whenever a service reference
	 * is set.
	 */
	void doUnbindService() {
		if(mBoundService!=null){
			mBoundService.stopAllTrackers();
		}
		if(mBoundServiceNetworkLocator!=null){
			mBoundServiceNetworkLocator.stopAllUpdates();
		}
		if (mIsBound) {
			// bound before their connection calls back too: each is unbound on its own
			try{
				unbindService(mConnectionNetwork);
			}catch (Exception e) {
			}
			try{
				unbindService(mConnectionGPS);
			}catch (Exception e) {
			}
			mIsBound = false;
		}
	}
	
	/**
	 * The cast works only because the binder comes from LocationUpdateService's own
	 * LocalGPSBinder.
	 */
	private ServiceConnection mConnectionGPS = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, 
				IBinder service) {
			mBoundService = ((LocationUpdateService.LocalGPSBinder)service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};
	private ServiceConnection mConnectionNetwork = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, 
				IBinder service) {
			mBoundServiceNetworkLocator = ((FusedLocationService.LocalNetworkBinder)service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundServiceNetworkLocator = null;
		}
	};
	

	/**
	 * Creates the dialog once; later calls cancel and show the same instance, so dialogs do not
	 * stack.
	 */
	public void showSettingsAlert() { 
		try
		{
			if(alertLocationSettingDialog==null)
			{
				alertLocationSettingDialog=new DialogGpsSetting(this);
				alertLocationSettingDialog.show();
			}
			else{
				alertLocationSettingDialog.cancel();
				alertLocationSettingDialog.show();
			}
		}catch(Exception e){}
	}


	/**
	 * Returns true only for ConnectionResult.SUCCESS; every other code or an exception gives
	 * false.
	 */
	public boolean checkGooglePlayServicesAvailability() {
		boolean IsGooglePlayServicesAvailable=false;
		try
		{
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if(resultCode ==ConnectionResult.SUCCESS){
				IsGooglePlayServicesAvailable=true;
			}
		}catch(Exception e){}
		return IsGooglePlayServicesAvailable;
	}
	
	/**
	 * Checks keys in priority order: push data first, then the in-app message, then sync
	 * completion. An intent with no extras throws at getExtras, and the exception is swallowed.
	 */
	BroadcastReceiver screenBroadcastReciver = new BroadcastReceiver() 
	{ 
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    { 
	    	try{
		    	if(intent.getExtras().containsKey("push_notification_data")){
		    		showPushNotifaction(intent);					
		    	}else if(intent.getExtras().containsKey("broadcast_sabbinapp_msg")){
		    		handleInappBroadcast(intent);
		    	}else if(intent.getExtras().containsKey("in_app_sync_complete")){
		    		// The trigger check runs on a new thread, off the main thread that delivers
		    		// the broadcast.
		    		new Thread(new TrigerCheckTask(InAppMessageHandler.APP_LAUNCH, FragmentActivityPager.this)).start();
		    	}
	    	}catch(Exception e){}
	    }
	}; 
	@Override
	public void onThreadCompleted(String result, int threadId) {
		
	}
	
	/**
	 * Runs on every resume. It acts only while "push_notification_data" is still in the intent,
	 * which showPushNotifaction then removes.
	 */
	private void checkActivityData() {

		Bundle activityBundle = getIntent().getExtras(); 
		if(activityBundle!=null  && activityBundle.containsKey("push_notification_data")){
			try
			{
				FlurryAgent.logEvent("EventLaunchFromNotification");
			}catch(Exception e){}
			showPushNotifaction(getIntent());					
		}

	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		checkDeepLinkingData(intent);
		try
		{
			getIntent().putExtras(intent);
			checkActivityData();
		}catch(Exception e)
		{
			
		}
	}
   /**
    * Registers with GCM when there is no registration ID or the resume counter is at least 20,
    * then adds one to the counter. At 19 with an ID there is no registration and the counter
    * becomes 20; the next call registers again. Nothing here resets the counter.
    */
   private void startPushNotificationServic() {
	  try
	  {
	    if(GCMRegistrar.getRegistrationId(this).equals("") || (LoginUserInfo.getPushResumeCount(this)>=20)){
		   GCMRegistrar.checkDevice(this);
		   GCMRegistrar.checkManifest(this);
	       GCMRegistrar.register(this, getResources().getString(R.string.google_project_key));
	    }
	    LoginUserInfo.setPushResumeCount(this,LoginUserInfo.getPushResumeCount(this)+1);
	  }catch(Exception e){
		  
	  }
	}   

}
