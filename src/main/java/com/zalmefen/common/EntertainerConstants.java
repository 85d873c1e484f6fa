/*
 * Collects the app's shared string keys, fragment tags, broadcast action names and int codes as
 * static constants on a single class, plus one static helper that builds an event record. The
 * helper, logEvent, reads and advances counters held as static state on EventSequanceInfoModel, so
 * every caller in the process shares one screen sequence. Each event captures the screen sequence
 * number before that counter is advanced, which makes the order of calls matter.
 */
package com.zalmefen.common;

import android.content.Context;

import org.json.JSONObject;

/**
 * Only static members are declared, so callers reach every value through the class name, for
 * example EntertainerConstants.LOGIN_USER_ID_KEY.
 */
public class EntertainerConstants {
	
	
	public static final String FRAGMENT_PURCHASE_HISTROY = "purchase_history";
	public static final String FRAGMENT_REDEMPTION_HISTROY = "redemption_history";
	public static final String FRAGMENT_REDEMPTION_HISTROY_DETAIL = "redeemption_detail";
	
	public static final String ENTERTAINER_FLURRY_KEY = "YOUR_FLURRY_API_KEY"; 
	public static final String WHITE_LABEL_KEY = "SAAB" ;
	
	public static final String IS_FIRST_LOUNCH = "is_first_launch";	
	public static final String LAUNCH_TYPE = "lunch_type";
	/**
	 * Lowercase two-letter language codes; String equality is case-sensitive, so a stored value
	 * compared against these must use the same lowercase form.
	 */
	public static final String LANGUAGE_CODE_AR = "ar";
	public static final String LANGUAGE_CODE_ENG = "en";
	public static final String HONG_KONG_SKU = "D15HKHK";
	
	public static final String DEVICE_INTAL_TOKEN = "device_instalation_token";

	public static final String PUSH_NOTIFICATION_DATA = "push_notification_data";
	
	/**
	 * Three distinct image type codes, -1, 0 and 1, so a switch on an int image type can give each
	 * its own case.
	 */
	public static final int IMAGE_TYPE_NORMAL_PHOTO = -1 ;
	public static final int IMAGE_TYPE_AVATAR = 0 ;
	public static final int IMAGE_TYPE_MARCHENT_PHOTO = 1;
	public static final String IN_SYNC_COMPLETE = "in_app_sync_complete";
	
	/**
	 * The four tab indices 0 to 3 below are distinct from one another.
	 */
	public static final int TAB_TYPE_OFFERS = 0;
	public static final int TAB_TYPE_SAVING = 1;	
	public static final int TAB_TYPE_ACCOUNT = 2;
	public static final int TAB_TYPE_SEARCH = 3;
	
	/**
	 * Holds the same value, 2, as TAB_TYPE_ACCOUNT, so the two names cannot be told apart wherever
	 * an int tab type is compared.
	 */
	public static final int TAB_TYPE_BUY = 2;
	
	public static final String OFFERS_FRAMNT_TAG = "Offers";
	public static final String SEARCH_FRAGMENT_KEY = "search_fragment";
	public static final String SAVING_FRAGMENT_KEY = "saving_fragment";
	public static String ACCOUNT_FRAGMENT_KEY = "account_fragment_tabs";
	
	public static final String KIDS_CAT = "kids_cat";		
	public static final String LEWASURE_CAT = "leasure_cat";
	public static final String TRAVEL_CAT = "travel_cat";
	public static final String SERVICES_CAT = "services_cat";
	public static final String RESTURENTS_CAT = "resturents_cat";
	public static final String FILTER_NEAR_ME = "filter_near_me";
	public static final String FILTER_ALPHA = "filter_alpha";
	
	public static final String FILTER_CHANGE_INTENT = "filter_change_intent";		

	public static final String IS_TABS_VISIBLE = "is_tabs_visible";
	
	public static final int SIGNOUT_TRIGER = 0;
	
	
	public static final  int EXPIRY_MID_NOTIFICATION = 9683933;
	public static final  int EXPIRY_END_NOTIFICATION = 4770333;
	
	/**
	 * BROADCAST_ENTITY_FAV and BROADCAST_ENTITY_CURRENCY_CHANGE both extend this string with a
	 * suffix, so all three action strings differ while sharing one prefix.
	 */
	public static final String BROADCAST_ENTITY_MESSAGE = "com.zalmefen.sabbentertainer";
	public static final String BROADCAST_ENTITY_FAV = "com.zalmefen.sabbentertainer.fav";
	public static final String BROADCAST_INAPP_TRIGER = "broadcast_sabbinapp_msg";
	
	
	public static final String BROADCAST_LOCATION_CHANGE = "zalmefen.sabbentertainer.location.change";
	/**
	 * A compile-time constant built by concatenation, evaluating to
	 * "com.zalmefen.sabbentertainer.currency.change"; changing BROADCAST_ENTITY_MESSAGE changes
	 * this action string too.
	 */
	public static final String BROADCAST_ENTITY_CURRENCY_CHANGE = BROADCAST_ENTITY_MESSAGE + ".currency.change";
	
	
	//login Use information
	public static final String LOGIN_USER_PIN = "login_user_pin";
	/**
	 * One of three distinct preference names in this class, along with ENTERTAINER_PREFERNCE_NAME
	 * and PREFERENE_NAME_OFFERS; the key strings are separate values and do not encode which name
	 * they belong to.
	 */
	public static final String ENTERTAINER_LOGIN_INFO_PREFERNCE_NAME = "login_user_preferences";
	public static final String LOGIN_USER_ID_KEY = "user_id";
	public static final String LOGIN_USER_EMIAL_KEY= "user_email_key";
	public static final String LOGIN_USER_FIRST_NAME_KEY= "user_first_name";
	public static final String LOGIN_USER_MIDDLE_NAME_KEY= "user_middle_name";
	public static final String LOGIN_USER_LAST_NAME_KEY = "user_last_name";	
	public static final String LOGIN_USER_MEMBER_KEY = "user_member_type";
	public static final String LOGIN_USER_SESSION_TOKEN_KEY= "user_session_key";
	public static final String LOGIN_USER_THIRD_PARTIES_EMAIL_KEY = "user_thired_parties_email";
	public static final String LOGIN_USER_DONT_EMAIL_KEY= "user_dont_email";
	public static final String LOGIN_USER_COUNTRY_OF_RESIDENT_KEY= "country_of_resident";
	public static final String LOGIN_USER_CURRENCY_KEY= "user_currency";
	public static final String LOGIN_USER_CURRENCY_NAME= "user_currency_name";
	public static final String LOGIN_USER_MOBILE_NO_KEY = "user_mobile_no";
	public static final String LOGIN_USER_ISNEW_KEY = "is_new_user";
	public static final String IS_USER_RATED_APP = "is_user_rated";
	;
	// Entertainer pref name:
	public static final String ENTERTAINER_PREFERNCE_NAME = "sabb_entertainer_preferences";	
	public static final String ENTERTAINER_LATITUDE_KEY = "latitude";
	public static final String ENTERTAINER_LONGITUDE_KEY = "longitude";
	public static final String ENTERTAINER_CATEGORY = "category";
	public static final String ENTERTAINER_LOCATION = "location";
	public static final String ENTERTAINER_IS_FAVORITES_KEY = "is_favourite";
	public static final String ENTERTAINER_LANGUAGE = "app_language";
	public static final String ENTERTAINER_LANGUAGE_INTENSION_FLAG = "language_intension_flag";
	public static final String ENTERTAINER_SYSTEM_LANGUAGE = "sys_language";
	/**
	 * These strings differ from ENTERTAINER_LATITUDE_KEY and ENTERTAINER_LONGITUDE_KEY
	 * ("latitude", "longitude"), so the two coordinate pairs never share a key.
	 */
	public static final String ENTERTAINER_LOCATION_LAT = "current_location_lat";
	public static final String ENTERTAINER_LOCATION_LON = "current_location_lng";
	public static final String ENTERTAINER_LOCATION_NAME = "location_name_key";	
	public static final String IS_CURRENT_LOCATION_SYNC = "is_current_location_sync";;
	
	public static final String ENTERTAINER_LOCATION_FOR_BUY_PRODUCTS = "select_location_for_buy";
	
	public static final String ScreenMerchantProfile = "MerchantProfile";

	//Offers pref 
	public static final String NEW_OFFERS = "new_offers";
	
	
	public static final String PUSH_RESUME_COUNT = "push_resume_count";
	public static final String MY_OFFERS = "my_offers";
	public static final String TRAVEL_OFFERS = "travel_offers";
	public static final String MONTHLY_OFFERS = "monthly_offers";
	public static final String LOCKED_OFFERS = "locked_offers";
	public static final String PREFERENE_NAME_OFFERS = "offers_sync_data";
	
	
	public static final String USEAR_VALIDATION_EMAIL = "user_validation_email";
	public static final String USEAR_VALIDATION_RESULT = "user_validation_result";
	
	public static final String SABB_CELL_NO = "00000000";
	
	public static final String USER_MEMBER_EXPIRY = "member_expiry_date";
	public static final String USER_USING_TRIAL = "using_trial";	
	public static final String USER_MEMBER_EXPIRY_MESSAGE = "member_expiry_message";
	public static final String USER_MEMBER_START_DATE = "member_start_date";
	public static final String HERO_IMAGES_PASS_KEY = "hero_images";
	
	public static final String LAST_LOGIN_USER_EMAIL = "last_login_user_email";
	public static final String MARCHENT_JSON_KEY = "marchent_json_key";
	
	public static final String MARCHENT_OUTLET_NAME = "marchent_outlet_name";
	
	public static final String REDEEMPTION_COUNT = "redemption_count";
	
	public static final String FRAGMENT_COUNTRIES_TAG = "countires_fragment";
	public static final String FRAGMENT_DETAIL_OUTLET = "outlet_detail";
	public static final String FRAGMENT_SETTING_PAGER_TAG = "setting_pager_fragment";
	/**
	 * Holds the same string, "search_fragment", as SEARCH_FRAGMENT_KEY, so a tag lookup by either
	 * name matches the same entry.
	 */
	public static final String FRAGMENT_SEARCH_KEY = "search_fragment";
	public static final String FRAGMENT_MAP_TAG = "map_fragment";
	
	public static final String FRAGMENT_COUNTRY_TRAVEL = "fragment_country_travels";
	public static final String FRAGMENT_BUY = "fragment_buy";
	public static final String FRAGMENT_DETAIL_BUY = "fragment_buy_detail";
	public static final String FRAGMENT_DETAIL_BUY_OFFERS = "tag_buy_item_offer";
	
	
	public static final String LOGIN_AUTHRIZED_TERMS = "is_user_auth";
	
	public static final String UBER_CLIENT_ID = "YOUR_UBER_CLIENT_ID";
	public static final String UBER_SERVER_TOKEN = "YOUR_UBER_SERVER_TOKEN";
	
	public static final String LAST_DATE_TIME = "last_date_time";
	public static final String EXP_NOTIFICATION_TYPE = "expiry_time"; 	
	
	public static final String BASIC_AUTH_ADMIN = "YOUR_BASIC_AUTH_USER";
	public static final String BASIC_AUTH_PASS = "YOUR_BASIC_AUTH_PASSWORD";
	
	
	//Category Ids:
	public static final String BODY_CAT  = "body_cat";
	
	/**
	 * Fills a fresh JSONObject with the shared sequence number, the given screen name, the shared
	 * screen sequence number and the action. When isActionImp is true it then advances the shared
	 * screen counter by one, so the next call records the new value. Any exception raised inside
	 * the try block is caught and discarded, and control leaves the block before the counter
	 * update is reached.
	 */
	public static void logEvent(Context context, String screanName, String action, boolean isActionImp) 
    {
    	 JSONObject eventInfoJson  =  new JSONObject();
    	 try
    	 {
    		 // The sequence number is only read here and is not advanced, so repeated calls record
    		 // the same value until other code changes it.
    		 eventInfoJson.put("sequence_no", EventSequanceInfoModel.getSequence_no());
    		 eventInfoJson.put("current_screen", screanName);
    		 // This value is read before the increment below, so the event carries the
    		 // pre-increment number; for example, with the counter at 4 the JSON gets 4 and the
    		 // counter ends at 5.
    		 eventInfoJson.put("screen_sequence_number", EventSequanceInfoModel.getScreen_sequence_number());
			 eventInfoJson.put("action", action);
    		 // When isActionImp is false the shared counter is left unchanged, so several
    		 // unimportant actions on one screen all record the same screen sequence number.
    		 if(isActionImp)
    		 {
    			 // The read-then-set pair is not atomic, so two threads calling this at once can
    			 // both read 4 and both write 5, losing one increment.
    			 int currentScreenSequence = EventSequanceInfoModel.getScreen_sequence_number() + 1;
    			 EventSequanceInfoModel.setScreen_sequence_number(currentScreenSequence);    						
    		 }    		 
    	 }
    	 catch (Exception ex) 
    	 {}
    }
	
}
