package com.zalmefen.outlets;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sharedprefrence class to hold the offers json data
 */
public class PrefrenceDataForOffersSync {
	
	 private static SharedPreferences offersPrefs;   // holds the all prefrnces
	
	 private static void intialzeSharedPreferecnes(Context context){
		 
		 offersPrefs=	context.getSharedPreferences("offers_sync_data",  Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
	 }
	
	/***
	 * logout and resets the shared prefernce data..
	 * @param context
	 */
	public static void logOut(Context context){
		
		if(offersPrefs ==null)
			intialzeSharedPreferecnes(context);
		setLockedOffersList("", context);
		setMonthlyOffersList("", context);
		setMyOffersList("", context);
		setNewOffersList("", context);
		setSabbOffersList("", context);
		
	}
	 /*****************
		 * 
		 * 			For getting MyOFfers JSon array list string stored in Sharedperefmces
		 * 
		 * 
		 */
		public static String getMyOffersList(Context context){
			if(offersPrefs ==null)
				intialzeSharedPreferecnes(context);
			return (offersPrefs !=null)?offersPrefs.getString("my_offers", null):null;
			

		}

		/**
		 * setting the whole json list string to store for my offers json array list
		 * @param offersJSonArrayString
		 */
		public static void setMyOffersList(String offersJSonArrayString,Context context){
			if(offersPrefs ==null)
				intialzeSharedPreferecnes(context);
			if(offersPrefs !=null)
				offersPrefs.edit().putString("my_offers", offersJSonArrayString).commit();

		}
		
		/**
		 * the SABB page's first page, apart from My offers
		 */
		public static String getSabbOffersList(Context context){
			if(offersPrefs ==null)
				intialzeSharedPreferecnes(context);
			return (offersPrefs !=null)?offersPrefs.getString("sabb_offers", null):null;
		}

		public static void setSabbOffersList(String offersJSonArrayString,Context context){
			if(offersPrefs ==null)
				intialzeSharedPreferecnes(context);
			if(offersPrefs !=null)
				offersPrefs.edit().putString("sabb_offers", offersJSonArrayString).commit();
		}
		
		/*****************
		 * 
		 * 			For getting new OFfers JSon array list string stored in Sharedperefmces
		 * 
		 * 
		 */
		public static String getNewOffersList(Context context){
			if(offersPrefs ==null)
				intialzeSharedPreferecnes(context);
			return (offersPrefs !=null)?offersPrefs.getString("new_offers", null):null;
			

		}

		/**
		 * setting the whole json list string to store for new offers json array list
		 * @param offersJSonArrayString
		 */
		public static void setNewOffersList(String offersJSonArrayString,Context context){
			if(offersPrefs ==null)
				intialzeSharedPreferecnes(context);
			if(offersPrefs !=null)
				offersPrefs.edit().putString("new_offers", offersJSonArrayString).commit();

		}
		
		/*****************
		 * 
		 * 			For getting monthly offers JSon array list string stored in Sharedperefmces
		 * 
		 * 
		 */
		public static String getMonthlyOffersList(Context context){
			if(offersPrefs ==null)
				intialzeSharedPreferecnes(context);
			return (offersPrefs !=null)?offersPrefs.getString("monthly_offers", null):null;
			

		}

		/**
		 * setting the whole json list string to store for monthly offers json array list
		 * @param offersJSonArrayString
		 */
		public static void setMonthlyOffersList(String offersJSonArrayString,Context context){
			if(offersPrefs ==null)
				intialzeSharedPreferecnes(context);
			if(offersPrefs !=null)
				offersPrefs.edit().putString("monthly_offers", offersJSonArrayString).commit();

		}
		
		
		/*****************
		 * 
		 * 			For getting locked offers JSon array list string stored in Sharedperefmces
		 * 
		 * 
		 */
		public static String getLockedOffersList(Context context){
			if(offersPrefs ==null)
				intialzeSharedPreferecnes(context);
			return (offersPrefs !=null)?offersPrefs.getString("locked_offers", null):null;
			

		}

		/**
		 * setting the whole json list string to store for locked offers json array list
		 * @param offersJSonArrayString
		 */
		public static void setLockedOffersList(String offersJSonArrayString,Context context){
			if(offersPrefs ==null)
				intialzeSharedPreferecnes(context);
			if(offersPrefs !=null)
				offersPrefs.edit().putString("locked_offers", offersJSonArrayString).commit();

		}
	
	

}
