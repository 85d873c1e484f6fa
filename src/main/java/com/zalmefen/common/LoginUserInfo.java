/*
 * Keeps the signed-in user's profile, session data and app settings in one private
 * SharedPreferences file, loaded into a static field the first time a method that takes a Context
 * runs. processUserInfo and processCompleteInfo copy fields from server JSON into it one setter at
 * a time, processMemberInfoJson applies membership updates, and logOutUser clears the session and
 * profile keys. Getters return a fixed default when a key is absent. Location, location language,
 * location name and PIN are stored under keys suffixed with a user ID. Setters that take no
 * Context write only after some other method has loaded the preferences, so a Context-taking
 * method must run first.
 */
package com.zalmefen.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

import com.zalmefen.messages.InAppMessageHandler;

import java.util.Locale;

import org.json.JSONObject;

public class LoginUserInfo {

	/**
	 * Shared by every method and assigned on first use by the loader below; while it is null, the
	 * setters that take no Context silently write nothing.
	 */
	private static SharedPreferences entertianerUserPrefs;
	
	/**
	 * Opens the private file "login_user_preferences"; Android returns the same SharedPreferences
	 * object for a given name within the process, so the Context passed does not change which data
	 * is seen.
	 */
	private static void intialzeSharedPreferecnes(Context context)
	{
		entertianerUserPrefs = context.getSharedPreferences("login_user_preferences", Context.MODE_PRIVATE);
	}
	
	
	/**
	 * Stores the login response. user_id, member_type, currency and session_token are required,
	 * and getString throws on a missing one, which the empty catch swallows. Each setter commits
	 * on its own, so fields written before a failure stay: with no "currency" key, the user ID,
	 * validation result and member type are saved, but the old currency code and session token
	 * remain.
	 */
	public static void processUserInfo(JSONObject userInfoJson,Context context)
	{

		try{
			// Loaded here because setUserID and the other Context-free setters below skip the
			// write while the field is null.
			if(entertianerUserPrefs == null)
				intialzeSharedPreferecnes(context);

			if(entertianerUserPrefs!=null)
			{
				LoginUserInfo.setUserID(userInfoJson.getString("user_id"));

				// Written as soon as user_id has been read, before the remaining required keys are
				// checked.
				LoginUserInfo.setValidationResult("11",context);
				LoginUserInfo.setMemberType(userInfoJson.getString("member_type"));
				LoginUserInfo.setCurrencyCode(userInfoJson.getString("currency"));
				LoginUserInfo.setSessionToken(userInfoJson.getString("session_token"));
				// Optional keys: when absent, any value stored earlier is left as it was.
				if(userInfoJson.has("new_user"))
					LoginUserInfo.setNewUser(userInfoJson.getBoolean("new_user"));
				if(userInfoJson.has("device_install_token"))
					LoginUserInfo.setDeviceUniqueToken(userInfoJson.getString("device_install_token"),context);
			}
		}
		catch(Exception ex)
		{

		}
	}

	/**
	 * Clears the stored session and profile. Passing null to putString removes the key, so
	 * afterwards getUserID returns null and the string getters return "". Keys not touched here
	 * survive logout: validation result and email, terms flag, trial flag, languages, device
	 * token, first-launch flag, middle name, currency name, and the per-user location and PIN
	 * keys.
	 */
	public static void logOutUser(Context context)
	{

		try{
			if(entertianerUserPrefs == null)
				intialzeSharedPreferecnes(context);

			// Runs first; if this call throws, the catch below skips all of the clearing.
			InAppMessageHandler.emptyMessageDB(context);
			if(entertianerUserPrefs!=null)
			{
				 LoginUserInfo.setPushResumeCount(context,18);
				LoginUserInfo.setUserID(null);
				LoginUserInfo.setMemberType(null);
				LoginUserInfo.setCurrencyCode(null);
				LoginUserInfo.setSessionToken(null);
				
				LoginUserInfo.setNewUser(null);
				LoginUserInfo.setUserEmail(null);
				LoginUserInfo.setDoNotEmail(null);
				LoginUserInfo.setDoNotEmailThirdParties(null);
				LoginUserInfo.setMobileNo(null);
				LoginUserInfo.setCountryOfRedes(null);
				LoginUserInfo.setFirstName(null);
				LoginUserInfo.setLastName(null);
				LoginUserInfo.setMemberExpiray(null);
				
			}
		}
		catch(Exception ex)
		{

		}
	}

	/**
	 * Parses the full profile response. The seven string keys from email through default_currency
	 * are required and read in order, so a missing one stops the update partway, with earlier
	 * fields already committed and the terms flag not set. default_currency overwrites the
	 * currency code stored at login.
	 */
	public static void processCompleteInfo(String result,Context context)
	{


		try{
			if(entertianerUserPrefs == null)
				intialzeSharedPreferecnes(context);
			// Written before the JSON is parsed, so the count changes even when result is not
			// valid JSON and everything after it is skipped.
			setPushResumeCount(context, 100);
			if(entertianerUserPrefs!=null)
			{
				JSONObject userInfo = new JSONObject(result);
				
				LoginUserInfo.setUserEmail(userInfo.getString("email"));
				LoginUserInfo.setDoNotEmail(userInfo.getString("do_not_email"));
				LoginUserInfo.setDoNotEmailThirdParties(userInfo.getString("third_do_not_email"));
				LoginUserInfo.setMobileNo(userInfo.getString("mobile_phone"));
				LoginUserInfo.setCountryOfRedes(userInfo.getString("country_of_residence"));
				LoginUserInfo.setFirstName(userInfo.getString("firstname"));
				LoginUserInfo.setLastName(userInfo.getString("lastname"));
				LoginUserInfo.setCurrencyCode(userInfo.getString("default_currency"));
				// Within this method, reached only after all seven required keys were read.
				LoginUserInfo.setUserAuthRizedToTerms(true);
				// Optional: expiry and trial keep their previous stored values when these keys are
				// absent.
				if(userInfo.has("membership_expiration_date"))
					LoginUserInfo.setMemberExpiray(userInfo.getString("membership_expiration_date"));
				
				if(userInfo.has("using_trial"))
					LoginUserInfo.setUsingTrial(context,userInfo.getInt("using_trial"));
				
			}
		}
		catch(Exception ex)
		{

		}
	}

	

	/**
	 * Returns null, not "", when no user is stored; the location and PIN getters use this null to
	 * decide whether to look up a per-user key.
	 */
	public static String getUserID(Context context)
	{
		String userId = null;
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);

		if(entertianerUserPrefs!=null)
		{
			userId = entertianerUserPrefs.getString("user_id", null);
		}
		return userId;
	}

	public static void setUserID(String userId)
	{
		if(entertianerUserPrefs!=null)
		{
			// commit() writes to disk synchronously on the calling thread, once for each setter
			// call.
			entertianerUserPrefs.edit().putString("user_id",userId).commit();
		}
	}

	public static String getMemberType(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		String memberType ="";
		if(entertianerUserPrefs!=null)
		{
			memberType = entertianerUserPrefs.getString("user_member_type", "");

		}
		return memberType;
	}

	public static void setMemberType(String memberType)
	{
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString("user_member_type", memberType).commit();
		}
	}


	/**
	 * Falls back to the currency code when no name is stored or the name is empty: with no
	 * user_currency_name and user_currency "USD", the result is "USD".
	 */
	public static String getCurrencyName(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		String curruencyName = entertianerUserPrefs.getString("user_currency_name", "");
		if(curruencyName.equals(""))
			curruencyName = entertianerUserPrefs.getString("user_currency", "");

		return curruencyName;
	}

	public static void setCurrencyName(String currencyName)
	{
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString("user_currency_name", currencyName).commit();
		}
	}

	public static String getCurrencyCode(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		String currencyCode = "";
		if(entertianerUserPrefs!=null)
		{
			currencyCode = entertianerUserPrefs.getString("user_currency", "");

		}
		return currencyCode;
	}

	public static void setCurrencyCode(String currencyCode)
	{
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString("user_currency", currencyCode).commit();
		}
	}
	
	/**
	 * This method never returns null; the key is absent after logout, which gives false.
	 */
	public static Boolean getNewUser(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		Boolean isNewUser =false;
		if(entertianerUserPrefs!=null)
		{
			isNewUser = entertianerUserPrefs.getBoolean("is_new_user", false);

		}
		return isNewUser;
	}

	public static void setNewUser(Boolean isNewUser)
	{
		if(entertianerUserPrefs!=null)
		{
			// null removes the key instead of being unboxed for putBoolean, which would throw a
			// NullPointerException.
			if(isNewUser == null)
				entertianerUserPrefs.edit().remove("is_new_user").commit();
			else
				entertianerUserPrefs.edit().putBoolean("is_new_user", isNewUser).commit();
		}
	}

	public static String getSessionToken(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		String sessionToken ="";
		if(entertianerUserPrefs!=null)
		{
			sessionToken = entertianerUserPrefs.getString("user_session_key", "");

		}
		return sessionToken;
	}

	public static void setSessionToken(String sessionToken)
	{
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString("user_session_key", sessionToken).commit();
		}
	}

	
	public static String getUserEmail(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		String userEmail ="";
		if(entertianerUserPrefs!=null)
		{
			userEmail = entertianerUserPrefs.getString("user_email_key", "");

		}
		return userEmail;
	}
	
	public static void setUserEmail(String userEmail)
	{
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString("user_email_key", userEmail).commit();
		}
	}
	
	
	public static String getDoNotEmail(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		String doNotEmail ="";
		if(entertianerUserPrefs!=null)
		{
			doNotEmail = entertianerUserPrefs.getString("user_dont_email", "");

		}
		return doNotEmail;
	}

	public static void setDoNotEmail(String doNotEmail)
	{
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString("user_dont_email", doNotEmail).commit();
		}
	}
	
	public static String getMobileNo(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		String mobileNo ="";
		if(entertianerUserPrefs!=null)
		{
			mobileNo = entertianerUserPrefs.getString("user_mobile_no", "");

		}
		return mobileNo;
	}

	public static void setMobileNo(String mobileNo)
	{
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString("user_mobile_no", mobileNo).commit();
		}
	}
	
	public static String getCountryOfRedes(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		String countryOfRedes ="";
		if(entertianerUserPrefs!=null)
		{
			countryOfRedes = entertianerUserPrefs.getString("country_of_resident", "");

		}
		return countryOfRedes;
	}
	
	public static void setCountryOfRedes(String countryOfRedes)
	{
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString("country_of_resident", countryOfRedes).commit();
		}
	}
	
	public static String getFirstName(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		String firstName ="";
		if(entertianerUserPrefs!=null)
		{
			firstName = entertianerUserPrefs.getString("user_first_name", "");

		}
		return firstName;
	}
	
	public static void setFirstName(String firstName)
	{
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString("user_first_name", firstName).commit();
		}
	}
	
	public static String getLastName(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		String lastName ="";
		if(entertianerUserPrefs!=null)
		{
			lastName = entertianerUserPrefs.getString("user_last_name", "");

		}
		return lastName;
	}
	
	public static void setLastName(String lastName)
	{
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString("user_last_name", lastName).commit();
		}
	}
	
	public static String getMiddleName(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		String middleName ="";
		if(entertianerUserPrefs!=null)
		{
			middleName = entertianerUserPrefs.getString("user_middle_name", "");

		}
		return middleName;
	}
	
	public static void setMiddleName(String middleName)
	{
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString("user_middle_name", middleName).commit();
		}
	}
	
	public static String getDoNotEmailThirdParties(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		String dontEmailThirdParties ="";
		if(entertianerUserPrefs!=null)
		{
			dontEmailThirdParties = entertianerUserPrefs.getString("user_thired_parties_email", "");

		}
		return dontEmailThirdParties;
	}
	
	public static void setDoNotEmailThirdParties(String dontEmailThirdParties)
	{
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString("user_thired_parties_email", dontEmailThirdParties).commit();
		}
	}
	
	
	/**
	 * Stores under "location_" plus the current user ID, e.g. user ID "42" gives key
	 * "location_42", so each user on the device keeps a separate value. Store the user ID first,
	 * since the key is built from whatever getUserID returns.
	 */
	public static void setUserLocation(String location,Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString("location_"+LoginUserInfo.getUserID(context), location).commit();
		}
	}
	
	/**
	 * Looks the key up only when a user ID is stored, otherwise returns ""; getUserID runs twice,
	 * once for the check and once to build the key.
	 */
	public static String getUserLocation(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		String dontEmailThirdParties ="";
		if(LoginUserInfo.getUserID(context)!=null)
		{
			dontEmailThirdParties = entertianerUserPrefs.getString("location_"+ LoginUserInfo.getUserID(context), "");

		}
		return dontEmailThirdParties;
	}
	
	/**
	 * Same per-user keying as the location, with prefix "location_lang_".
	 */
	public static void setUserLocationLang(String locationLang,Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString("location_lang_"+LoginUserInfo.getUserID(context), locationLang).commit();
		}
	}
	
	public static String getUserLocationLang(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		String dontEmailThirdParties ="";
		if(LoginUserInfo.getUserID(context)!=null)
		{
			dontEmailThirdParties = entertianerUserPrefs.getString("location_lang_"+ LoginUserInfo.getUserID(context), "");

		}
		return dontEmailThirdParties;
	}
	
	/**
	 * Same per-user keying, with prefix "loc_name_".
	 */
	public static void setUserLocationName(String locaName,Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString("loc_name_"+LoginUserInfo.getUserID(context), locaName).commit();
		}
	}
	
	public static String getUserLocationName(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		
		String dontEmailThirdParties ="";
		if(LoginUserInfo.getUserID(context)!=null)
		{
			dontEmailThirdParties = entertianerUserPrefs.getString("loc_name_"+ LoginUserInfo.getUserID(context), "");

		}
		return dontEmailThirdParties;
	}
	
	/**
	 * Returns "0" both when no user ID is stored and when the current user has no PIN; for user ID
	 * "42" the key is "pin_42".
	 */
	public static String getLoginUserPin(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		
		String pin ="0";
		if(LoginUserInfo.getUserID(context)!=null)
		{
			pin = entertianerUserPrefs.getString(String.format(Locale.ENGLISH,"pin_%s",LoginUserInfo.getUserID(context)), "0");

		}
		return pin;
	}
	
	/**
	 * Takes the user ID explicitly instead of reading the stored one, so a PIN can be saved for
	 * any ID; getLoginUserPin reads only the entry for the stored ID.
	 */
	public static void setLoginUserPin(String loginPin_,String userID,Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString(String.format(Locale.ENGLISH,"pin_%s",userID), loginPin_).commit();
		}
	}
	
	public static void setMemberExpiray(String memberExpiray)
	{
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString("member_expiry_date", memberExpiray).commit();
		}
	}
	
	public static String getMemberExpiray(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);

		String memberExpiray = "";
		if(entertianerUserPrefs!=null)
		{
			memberExpiray = entertianerUserPrefs.getString("member_expiry_date", "");

		}
		return memberExpiray;
	}
	
	public static void setUserLanguage(Context context,String sysLang)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		entertianerUserPrefs.edit().putString("app_language", sysLang).commit();
	}
	
	/**
	 * Returns "en" until a language has been stored.
	 */
	public static String getUserLanguage(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		return entertianerUserPrefs.getString("app_language", "en");
	}
	
	
	public static void setSystemLanguage(Context context,String sysLang)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		entertianerUserPrefs.edit().putString("sys_language", sysLang).commit();
	}
	
	/**
	 * Kept separately from the app language under its own key, also defaulting to "en".
	 */
	public static String getSystemLanguage(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		return entertianerUserPrefs.getString("sys_language", "en");
	}
	
	
	/**
	 * Written at login when the response carries device_install_token, and kept across logout.
	 */
	public static void setDeviceUniqueToken(String deviceToken,Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString("device_instalation_token", deviceToken).commit();
		}
	}
	
	public static String getDeviceUniqueToken(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		String userId = null;
		if(entertianerUserPrefs!=null)
		{
			userId = entertianerUserPrefs.getString("device_instalation_token", null);
		}
		return userId;
	}
	
	
	public static void setPushResumeCount(Context context,int resumeCount){
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putInt("push_resume_count", resumeCount).commit();
		}
	}
	
	/**
	 * Defaults to 10 when no count has been stored.
	 */
	public static int getPushResumeCount(Context context){
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		return entertianerUserPrefs!=null ?entertianerUserPrefs.getInt("push_resume_count", 10):10;
	}
	
	public static void setUsingTrial(Context context,int isTrial){
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putInt("using_trial", isTrial).commit();
		}
	}
	
	/**
	 * Defaults to 0 when the key is absent.
	 */
	public static int getUsingTrial(Context context){
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		return entertianerUserPrefs!=null ?entertianerUserPrefs.getInt("using_trial", 0):10;
	}
	
	/**
	 * Applies a partial membership update in which every key is optional. setMemberType and
	 * setMemberExpiray do not load the preferences, so they take effect only if an earlier call
	 * already loaded them; setUsingTrial loads them from the activity. A non-integer using_trial
	 * throws after the first two writes, and the exception is swallowed.
	 */
	public static void processMemberInfoJson(JSONObject memberInfoJson,FragmentActivity activity)
	{
		try
		{
			
			if(memberInfoJson.has("member_type"))
				setMemberType(memberInfoJson.getString("member_type"));
			if(memberInfoJson.has("membership_expiration_date"))
				setMemberExpiray(memberInfoJson.getString("membership_expiration_date"));
			if(memberInfoJson.has("using_trial"))
				setUsingTrial(activity,memberInfoJson.getInt("using_trial"));
		}
		catch(Exception ex)
		{
			
		}
	}
	
	public static void setValidationEmail(String email,Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString("user_validation_email", email).commit();
		}
	}
	
	/**
	 * Unlike most getters here, defaults to null when unset.
	 */
	public static String getValidationEmail(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		String validationEmail =null;
		if(entertianerUserPrefs!=null)
		{
			validationEmail = entertianerUserPrefs.getString("user_validation_email",null);
		}
		return validationEmail;
	}
	
	/**
	 * processUserInfo writes this on login; logOutUser leaves it in place.
	 */
	public static void setValidationResult(String validationResult,Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putString("user_validation_result", validationResult).commit();
		}
	}
	
	/**
	 * The local starts as null but the lookup default is "", so null comes back only if the
	 * preferences could not be loaded.
	 */
	public static String getValidationResult(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		String validationResult =null;
		if(entertianerUserPrefs!=null)
		{
			validationResult = entertianerUserPrefs.getString("user_validation_result","");
		}
		return validationResult;
	}
	
	/**
	 * Takes no Context, so it writes only once the preferences are loaded; processCompleteInfo
	 * loads them before calling it.
	 */
	public static void setUserAuthRizedToTerms(boolean isUserAuth)
	{
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putBoolean("is_user_auth", isUserAuth).commit();
		}
	}
	
	public static boolean getUserAuthRizedToTerms(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		boolean isUserAuthtiZed = false;
		if(entertianerUserPrefs!=null)
		{
			isUserAuthtiZed = entertianerUserPrefs.getBoolean("is_user_auth", false);
		}
		return isUserAuthtiZed;
	}
	
	public static void setFristStart(boolean isFristLaunch,Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		if(entertianerUserPrefs!=null)
		{
			entertianerUserPrefs.edit().putBoolean("is_first_launch", isFristLaunch).commit();
		}
	}
	
	/**
	 * Defaults to true, so a first launch is reported until setFristStart(false) has been stored.
	 */
	public static boolean getFristStart(Context context)
	{
		if(entertianerUserPrefs == null)
			intialzeSharedPreferecnes(context);
		boolean isFirst = true;
		if(entertianerUserPrefs!=null)
		{
			isFirst = entertianerUserPrefs.getBoolean("is_first_launch", true);
		}
		return isFirst;
	}
}
