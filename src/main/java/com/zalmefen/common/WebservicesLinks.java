/*
 * Builds, as strings, the endpoint and page addresses the app uses. Most API getters join the base
 * URL, the version segment and a path constant, some adding a user id, a path id or query
 * parameters. The messaging getters join a second base. The web pages and map links are fixed
 * strings. Both bases and the two ride-estimate URLs pass through host(), so one system property
 * redirects them together. All fields but one are static finals, so the addresses are fixed once
 * the class is initialised.
 */
package com.zalmefen.common;

import java.util.Locale;

public class WebservicesLinks {

	private static final String GOOGLE_GET_LOCATION_API = "http://maps.google.com/maps/api/geocode/json?address=";
	/**
	 * Evaluated once during class initialisation, so webservices.host must be set before this
	 * class is first used; later changes to the property have no effect here. The trailing slash
	 * matters because API_VERSION carries no slash of its own.
	 */
	private static final String BASE_URL = host("https://api.vendor.example/api_wl/web/");
	public static String[] SITE_PREFIX_IPS_ARRAY = new String[] {};
	private static final String SITE_PREFIX = BASE_URL;

	private static final String SIGNUP_LINK = "/users";
	private static final String VALIDATION_LINK = "/validates";
	private static final String LOGIN_LINK = "/sessions";
	private static final String IS_USER_ESISTS = "/exists";
	private static final String SESSION_UPDATE = "/sessionsupdate";
	private static final String PRODUCTS = "/products";
	/**
	 * Has no leading or trailing slash: the base ends in '/' and each path constant starts with
	 * '/', so getLoginLink gives the base followed by saabv2/sessions.
	 */
	private static final String API_VERSION = "saabv2";

	// The setting webservices.host (e.g. http://127.0.0.1:8089) replaces scheme and host of the API links.
	private static String host(String url) {
		// The pattern is anchored at the start and stops at the first slash after the host, so
		// only the scheme and host (with any port) are swapped and the path is kept. replaceFirst
		// treats '$' and '\' in the property as replacement syntax. With the property unset, the
		// URL comes back unchanged.
		String host = System.getProperty("webservices.host");
		return host == null ? url : url.replaceFirst("^https?://[^/]+", host);
	}

	public static String getBaseUrl(){
		return BASE_URL;
	}
	
	public static String getLoginLink() {
		return SITE_PREFIX + API_VERSION + LOGIN_LINK;
	}

	public static String getApiVersion() {
		return API_VERSION;
	}

	public static String getSignupLink() {
		return SITE_PREFIX + API_VERSION + SIGNUP_LINK;
	}

	private static final String MERCHANTS_ALL_LINK = "/merchants";

	public static String getMerchantsAllLink() {
		return SITE_PREFIX + API_VERSION + MERCHANTS_ALL_LINK;
	}

	private static final String OUTLETS_ALL_LINK = "/outlets";

	public static String getOutletsAllLink() {
		return SITE_PREFIX + API_VERSION + OUTLETS_ALL_LINK;
	}

	private static final String OFFERS_ALL_LINK = "/offers";

	public static String getOffersAllLink() {
		return SITE_PREFIX + API_VERSION + OFFERS_ALL_LINK;
	}

	private static final String MARCHENTL_LINK = "/merchants/";

	/**
	 * The id is appended without encoding: "42" gives the base followed by saabv2/merchants/42.
	 */
	public static String getMarchentlLink(String marchentID) {
		return SITE_PREFIX + API_VERSION + MARCHENTL_LINK + marchentID;
	}

	private static final String MARCHENTS_LOCATIONS = "/locations";

	/**
	 * The language value is placed in the query string as given, without URL encoding.
	 */
	public static String getMarchentsLocations(String language) {
		return SITE_PREFIX + API_VERSION + MARCHENTS_LOCATIONS + "?language=" + language;
	}

	private static final String REDEEM_OFFER = "/redemptions";

	public static String getRedeemOffer() {
		return SITE_PREFIX + API_VERSION + REDEEM_OFFER;
	}

	private static final String USERS = "/users/";

	/**
	 * Nests the path under the user: id "7" gives the base followed by saabv2/users/7/redemptions.
	 */
	public static String getAllRedeemsOffer(String userID) {
		return SITE_PREFIX + API_VERSION + USERS + userID + REDEEM_OFFER;
	}

	private static final String SAVINGS = "/savings";

	public static String getSavings(String userID) {
		return SITE_PREFIX + API_VERSION + USERS + userID + SAVINGS;
	}

	private static final String PURCHASES_OFFERS = "/purchases";

	public static String getPurchasesOffers(String userID) {
		return SITE_PREFIX + API_VERSION + USERS + userID + PURCHASES_OFFERS;
	}

	public static String getProducts() {
		return SITE_PREFIX + API_VERSION + PRODUCTS;
	}

	private static final String BUY_PRODUCTS_LINKS = "http://www.vendor.example/buymobile/";

	public static String getBuyProductsLinks() {
		return BUY_PRODUCTS_LINKS;
	}

	public static String getUpdateUserInfo(String userId) {
		return SITE_PREFIX + API_VERSION + "/users/" + userId;
	}

	public static String getProfileInfo(String userId) {
		return SITE_PREFIX + API_VERSION + USERS + userId;
	}

	private static final String CUISINES = "/cuisines";

	public static String getCuisines() {
		return SITE_PREFIX + API_VERSION + CUISINES;
	}

	private static final String RESET_PASSWORD = "/passwords";

	public static String getResetPassword() {
		return SITE_PREFIX + API_VERSION + RESET_PASSWORD;
	}

	private static final String HELP_LINKS = "http://www.vendor.example/support/partner-help.html";
	private static final String HELP_LINKS_AR = "https://www.vendor.example/support/partner-help_ar.html";

	public static String getHelpLinks(String language) {
		// Only the exact lowercase "ar" picks the Arabic page; "AR", "" and any other value get
		// the default page, and null throws NullPointerException.
		if (language.equals("ar")) {
			return HELP_LINKS_AR;
		} else {
			return HELP_LINKS;
		}
	}

	private static final String HOTAL_USE_OF_USE_LINKS = "https://www.vendor.example/partner-hotel-rules-of-use";

	public static String getHotalRulesLinks() {
		return HOTAL_USE_OF_USE_LINKS;
	}

	private static final String RULES_OF_USE_LINKS = "https://www.vendor.example/Partner-Rules-of-Use-2015";

	public static String getRulesLinks() {
		return RULES_OF_USE_LINKS;
	}

	private static final String TERMS_LINKS = "https://www.vendor.example/Partner-Terms-of-Use";

	public static String getTermsLinks() {
		return TERMS_LINKS;
	}

	private static final String SABB_LINK = "http://www.partnerbank.example/offers";

	public static String getSabbLink() {
		return SABB_LINK;
	}

	@SuppressWarnings("deprecation")
	public static String getGoogleGetLocationApi(String cityName) {
		// Only spaces are escaped, so "New York" becomes New%20York; every other character is
		// passed through unchanged.
		return GOOGLE_GET_LOCATION_API + cityName.replace(" ", "%20") + "&sensor=false";
	}

	private static final String MAGENTO_AUTO_LOGIN_TOKEN = "/magento_autologin_token";

	public static String getMagentoAutoLoginToken(String userId) {
		return SITE_PREFIX + API_VERSION + USERS + userId + MAGENTO_AUTO_LOGIN_TOKEN;
	}

	private static final String GOOGLE_DIRECTON_API = "https://maps.google.com/maps?saddr=";

	public static String getGoogleDirectonApi(String startLatLng, String endLatLong) {
		// Both arguments are inserted verbatim as the saddr and daddr values, with no encoding.
		return GOOGLE_DIRECTON_API + startLatLng + "&daddr=" + endLatLong;
	}

	public static String getIsUserEsists() {
		return SITE_PREFIX + API_VERSION + USERS + IS_USER_ESISTS;
	}

	private static final String NEIGHBORHOODS = "/neighborhoods";

	public static String getNeighborhoods() {
		return SITE_PREFIX + API_VERSION + NEIGHBORHOODS;
	}

	private static final String MALLS = "/malls";

	public static String getMalls() {
		return SITE_PREFIX + API_VERSION + MALLS;
	}

	private static final String HOTELS = "/hotels";

	public static String getHotels() {
		return SITE_PREFIX + API_VERSION + HOTELS;
	}

	private static final String CURREINES = "/currencies";

	public static String getCurrenciesApi() {
		return SITE_PREFIX + API_VERSION + CURREINES;
	}

	private static final String CLEAR_DEVICE_TOKEN = "/customerdevices/%s/deleteallbycustomerid";

	public static String getClearDeviceToken(String userId) {
		// String.format fills the single %s with the user id: "7" gives the base followed by
		// customerdevices/7/deleteallbycustomerid. No version segment is added.
		return SITE_PREFIX + String.format(CLEAR_DEVICE_TOKEN, userId);
	}

	/**
	 * Base for the messaging endpoints, also subject to the webservices.host override; its path
	 * constants have no leading slash because this base already ends in '/'.
	 */
	private static final String PUSH_INAPP_BASE_URL = host("https://api.vendor.example/messaging/api/web/");
	private static final String PUSH_TOKEN_REGESTER_NEW = "save_device_token";
	private static final String BUY_CHECK_OUT_URL = "https://www.vendor.example/checkout/checkout.php?product_id=";

	public static String getPushTokenRegesterNew(String urlPart) {
		// urlPart is appended directly after the path, so the caller supplies any separator or
		// query string it needs.
		return PUSH_INAPP_BASE_URL + PUSH_TOKEN_REGESTER_NEW + urlPart;
	}

	public static String getBuyCheckOutUrl() {
		return BUY_CHECK_OUT_URL;
	}

	private static final String SYNC_IN_APP_API = "get_CustomerMessages";

	public static String getSyncInAppApi(String userId, String locationId, String platFormId) {
		// All three ids are written into the query without encoding; the wlcompany value is fixed.
		return PUSH_INAPP_BASE_URL + SYNC_IN_APP_API + "?customer_id=" + userId + "&location_id=" + locationId
				+ "&platform_id=" + platFormId + "&wlcompany=SAAB";
	}

	private static final String IN_APP_MESSAGE_API = "get_inApp_MessageById";

	public static String getInAppMessageApi(int msgId, String lang) {
		// The int id is rendered as plain decimal digits, e.g. 15 gives message_id=15.
		return PUSH_INAPP_BASE_URL + IN_APP_MESSAGE_API + "?message_id=" + msgId + "&lang=" + lang + "&wlcompany=SAAB";
	}

	private static final String COUNTRIES = "/country";

	public static String getCountries() {
		return SITE_PREFIX + API_VERSION + COUNTRIES;
	}

	private static final String IN_APP_MESSAGE_SEEN = "inapp_Message_Seen";

	public static String getInAppMessageSeen(String userId, String msgID) {
		// The os value is always android, whatever device calls this.
		return PUSH_INAPP_BASE_URL + IN_APP_MESSAGE_SEEN + "?os=android&customer_id=" + userId + "&message_id=" + msgID
				+ "&wlcompany=SAAB";
	}

	public static String getSessionUpdate() {
		return SITE_PREFIX + API_VERSION + SESSION_UPDATE;
	}

	private static final String FAVOURITE_OUTLETS_UPDATE = "/merchantnames";

	public static String getFavouriteOutletsUpdate() {
		return SITE_PREFIX + API_VERSION + FAVOURITE_OUTLETS_UPDATE;
	}

	public static String getValidationLink() {
		return SITE_PREFIX + API_VERSION + VALIDATION_LINK;
	}
	//Privacy Policy
	private static final String PRIVACY_POLICY = "https://www.vendor.example/partner-privacy-policy";
	public static String getPrivacyPolicy(){
		return PRIVACY_POLICY;
	}	
	
	//Uber
	private static final  String UBER_ESTIAMTE_PRICE = host("https://api.uber.com/v1/estimates/price") +
			"?start_latitude=%s&start_longitude=%s&end_latitude=%s&end_longitude=%s&server_token=%s";
	/**
	 * host() is applied before the query template is appended, so the override changes only the
	 * part before '?'. The %s slots are filled by the two getters below.
	 */
	private static final  String UBER_ESTIAMTE_TIME = host("https://api.uber.com/v1/estimates/time") +
			"?start_latitude=%s&start_longitude=%s&server_token=%s";
	
	public static String getUberEstiamtePrice(String userLat, String userLng, Double endLat, Double endLng, String uberToken){
		// The Double ends become strings by concatenation, so 24.7 gives "24.7" and null gives
		// "null". Every argument is already a String, so Locale.ENGLISH leaves them unchanged. The
		// five %s slots take the arguments in order.
		return String.format(Locale.ENGLISH, UBER_ESTIAMTE_PRICE, userLat, userLng , "" + endLat, "" + endLng, uberToken);
	}
	
	public static String getUberEstiamteTime(String userLat, String userLng,  String uberServerToken){
		// The three %s slots take the start latitude, start longitude and token in that order.
		return String.format(Locale.ENGLISH, UBER_ESTIAMTE_TIME,
				userLat, userLng,  uberServerToken);
	}
}
