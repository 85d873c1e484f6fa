/*
 * Supports an outlet detail screen by formatting an outlet's distance from JSON, opening map,
 * direction and menu pages in a WebviewDialog, checking that location is on, and driving a
 * ride-booking flow. The two Uber request methods read the saved latitude and longitude from
 * shared preferences and store their result lists in fields. They then report those lists to the
 * FragmentOutletDetail passed to the constructor, or null when the request fails or its response
 * can't be read. handleUberClick reads the same fields, so it can only offer products after both
 * requests have answered; before that it shows a message instead. Most methods swallow exceptions,
 * so a failure shows up as an empty string, false or no dialog.
 */
package com.zalmefen.outlets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalmefen.common.DialogCommon;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.common.WebviewDialog;
import com.zalmefen.models.EntertainerRequestManager;
import com.zalmefen.models.ModelUberPriceApiResult;
import com.zalmefen.models.ModelUberTimeApiResult;
import com.zalmefen.sabbentertainer.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchentDetailProcessor
{
	/**
	 * Price estimates from the latest price response; null until it arrives or after it fails,
	 * which handleUberClick treats as the destination being too far.
	 */
	protected List<ModelUberPriceApiResult.ModelUberPriceObject> listEntriesUberProductsModels ;
	/**
	 * Time estimates; null means not loaded yet, and an empty list means no cars are available.
	 */
	protected List<ModelUberTimeApiResult.ModelUberTimeObject> listEntriesUberTimesModels ;
	/**
	 * Loaded on first use by whichever Uber method runs first.
	 */
	private SharedPreferences entPrefs ;
	private Activity context ;
	private FragmentOutletDetail merchentDetailReference ;
	
	public MerchentDetailProcessor(Activity context , FragmentOutletDetail merchentDetailReference)
	{
		this.context = context;
		this.merchentDetailReference = merchentDetailReference ;
	}
	
	/**
	 * Values up to 1000 are shown in meters and larger ones in whole kilometers through long
	 * division, so 850 gives "850m", 1000 gives "1000m" and 2500 gives "2km". A zero, missing or
	 * non-numeric "distance" gives "".
	 */
	public String getDistance(JSONObject offerJSon) {
		String distance = "";
		try {
			distance = offerJSon.getLong("distance") == 0 ? "" : offerJSon
					.getLong("distance") <= 1000 ? String.format("%sm",
					offerJSon.getLong("distance")) : String.format("%skm",
					offerJSon.getLong("distance") / 1000);
		} catch (Exception ex) {
		}
		return distance;
	}
	
	/**
	 * Uses the same thresholds but adds a leading ", " and a space before the unit, so 850 gives
	 * ", 850 m" and 2500 gives ", 2 km", ready to append to other text.
	 */
	public String getDistanceWithComma(JSONObject offerJSon) {
		String distance = "";
		try {
			distance = offerJSon.getLong("distance") == 0 ? "" :offerJSon
					.getLong("distance") <= 1000 ? ", " +offerJSon
					.getLong("distance") + " m" :", "+offerJSon
					.getLong("distance") / 1000 + " km";
		} catch (Exception ex) {
		}
		return distance;
	}
	
	/**
	 * The destination is currentOutletJson when the array is null or empty, otherwise the array
	 * entry at currentOutlet. The origin is built from the two coordinate strings exactly as
	 * given.
	 */
	public void openMapForAndroid(Context context ,JSONArray outletsJsonAray ,String curentLat,String currentLong ,int currentOutlet ,JSONObject currentOutletJson) {
		String googleMapDirectionLookUp =  "";
		if(outletsJsonAray == null  || outletsJsonAray.length() <=0){
			try {
				googleMapDirectionLookUp = WebservicesLinks.getGoogleDirectonApi(new StringBuilder(String.valueOf(curentLat)).append(",").append(currentLong).toString(),
						new StringBuilder(String.valueOf(currentOutletJson.getDouble("lat"))).append(",").append(currentOutletJson.getDouble("lng")).toString());
				WebviewDialog wbVieDialog = new WebviewDialog(context);
				wbVieDialog.setTitle(currentOutletJson.getString("name"));
				// Only spaces are escaped as %20; no other characters in the outlet name are
				// encoded. The pin page is requested first and the directions URL second in the
				// same dialog.
				wbVieDialog.loadPage(new StringBuilder("https://maps.google.com/maps?z=10&q=").append(currentOutletJson.getDouble("lat")).append(",").append(currentOutletJson.getDouble("lng")).append("+(").append(currentOutletJson.getString("name")).append(")").toString().replace(" ", "%20"));
				wbVieDialog.loadPage(googleMapDirectionLookUp.replace(" ", "%20"));
				wbVieDialog.show();
				return;
			} catch (Exception e) {
				// A missing key or dialog failure ends here without showing anything.
				return;
			}
		}else	{
			try {
				googleMapDirectionLookUp = WebservicesLinks.getGoogleDirectonApi(new StringBuilder(String.valueOf(curentLat)).append(",").append(currentLong).toString(),
								new StringBuilder(String.valueOf(outletsJsonAray.getJSONObject(currentOutlet).getDouble("lat"))).append(",").append(outletsJsonAray.getJSONObject(currentOutlet).getDouble("lng")).toString());
				WebviewDialog wbVieDialog = new WebviewDialog(context);
				wbVieDialog.setTitle(outletsJsonAray.getJSONObject(currentOutlet).getString("name"));
				wbVieDialog.loadPage(googleMapDirectionLookUp.replace(" ", "%20"));
				wbVieDialog.show();
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}
	
	/**
	 * Unlike openMapForAndroid, this builds no directions; it shows a zoom-14 place search
	 * "name@lat,lng". Any "&" in the name becomes "and" so it is not read as a URL parameter
	 * separator.
	 */
	public void openMapForBB(Context context , JSONArray outletsJsonAray ,int currentOutlet ,JSONObject currentOutletJson) {
		if(outletsJsonAray == null  || outletsJsonAray.length() <=0) {
			try {
				WebviewDialog wbVieDialog = new WebviewDialog(context);
				wbVieDialog.setTitle(currentOutletJson.getString("name"));
				wbVieDialog.loadPage(new StringBuilder("https://maps.google.com/maps?z=14&q=").append(currentOutletJson.getString("name").replace("&", "and")).append("@").append(currentOutletJson.getDouble("lat")).append(",").append(currentOutletJson.getDouble("lng")).toString().replace(" ", "%20"));
				wbVieDialog.show();
			} catch (Exception e){
				
			}
		}else {
			try {
				WebviewDialog wbVieDialog = new WebviewDialog(context);
				wbVieDialog.setTitle(outletsJsonAray.getJSONObject(currentOutlet).getString("name"));
				wbVieDialog.loadPage(new StringBuilder("https://maps.google.com/maps?z=14&q=").append(outletsJsonAray.getJSONObject(currentOutlet).getString("name").replace("&", "and")).append("@").append(outletsJsonAray.getJSONObject(currentOutlet).getDouble("lat")).append(",").append(outletsJsonAray.getJSONObject(currentOutlet).getDouble("lng")).toString().replace(" ", "%20"));
				wbVieDialog.show();
			} catch (Exception ex) {
			}
		}
	}
	/**
	 * Returns true when either GPS or network location is on. When both are off it shows a dialog
	 * and returns false; an exception also returns false, with no dialog.
	 */
	public boolean isGPSEnabled()
	{
		boolean isEnable = false;
		try
		{
			final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE );
			if(!manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) )
			{
				DialogCommon dialoge = new DialogCommon(context , context.getResources().getString(R.string.location_is_of_for_uber)) ;
				dialoge.show();
			}
			else
				isEnable = true ;
		}catch (Exception e){}
		return isEnable ;
	}
	
	/**
	 * A null menuSource throws on replace, and that is caught, so no dialog appears.
	 */
	public void showMenuPdf(Context context,String menuSource) {
		try{
			WebviewDialog wbVieDialog = new WebviewDialog(context);
			wbVieDialog.setTitle(context.getResources().getString(R.string.menu));
			wbVieDialog.loadPage(menuSource.replace(" ", "%20"));
			wbVieDialog.show();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Price estimates cover the trip from the saved position to latEnd/lngEnd. When no position is
	 * stored, "0" is sent for both coordinates.
	 */
	public void makeUberInfoCallRequest(final Double latEnd,final Double lngEnd) 
	{
		try
		{
			if (entPrefs == null) 
				entPrefs = context.getSharedPreferences("sabb_entertainer_preferences", Context.MODE_PRIVATE);
			final String lat = entPrefs.getString("latitude","0");
			final String lng = entPrefs.getString("longitude","0");
			String uberRequestUrl = WebservicesLinks.getUberEstiamtePrice(lat, lng, latEnd, lngEnd, "YOUR_UBER_SERVER_TOKEN");
			EntertainerRequestManager.volleyGetGsonNormalRequest(context ,ModelUberPriceApiResult.class, uberRequestUrl, new Response.Listener<Object>(){
	
			@Override
			public void onResponse(Object response) 
			{
				try
				{
					// A response of another type throws ClassCastException here, and the catch
					// reports null just as a network error does.
					ModelUberPriceApiResult reponceModel =(ModelUberPriceApiResult) response;
					listEntriesUberProductsModels = reponceModel.getResults();
					merchentDetailReference.onUberPriceLoaded(listEntriesUberProductsModels);
				}catch (Exception e) 
				{
					merchentDetailReference.onUberPriceLoaded(null);
				}
			}	
			}, new Response.ErrorListener() 
			{
				@Override
				public void onErrorResponse(VolleyError error) 
				{
					merchentDetailReference.onUberPriceLoaded(null);
			}});
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Time estimates depend only on the pickup point, so no destination is passed.
	 */
	public void makeUberTimeRequest() 
	{
		try
		{
			if (entPrefs == null) 
				entPrefs = context.getSharedPreferences("sabb_entertainer_preferences", Context.MODE_PRIVATE);
			final String lat = entPrefs.getString("latitude","0");
			final String lng = entPrefs.getString("longitude","0");
			String uberTimeRepresntationRequest = WebservicesLinks.getUberEstiamteTime(lat, lng, "YOUR_UBER_SERVER_TOKEN");
			EntertainerRequestManager.volleyGetGsonNormalRequest(context ,ModelUberTimeApiResult.class, uberTimeRepresntationRequest, new Response.Listener<Object>() 
			{
				@Override
				public void onResponse(Object response) 
				{
					try
					{
						ModelUberTimeApiResult reponceModel =(ModelUberTimeApiResult) response;
						listEntriesUberTimesModels = reponceModel.getResults();
						merchentDetailReference.onUberTimesLoaded(listEntriesUberTimesModels);
					}catch (Exception e) 
					{
						merchentDetailReference.onUberTimesLoaded(null);
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) 
				{
					merchentDetailReference.onUberTimesLoaded(null);
				}
			});
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * The checks run in order: times null means wait, times empty means all cars are full, prices
	 * null means too far, and a non-empty price list opens the product dialog. An empty price list
	 * matches no branch and shows nothing.
	 */
	public void handleUberClick(final Double latEnd , final Double lngEnd, final String destinationName) 
	{
		if (listEntriesUberTimesModels == null) 
		{
			DialogCommon dialoge = new DialogCommon(context , context.getResources().getString(R.string.wait_for_loading));
			dialoge.show() ;
		}
		else if (listEntriesUberTimesModels.size() == 0)
		{
			DialogCommon dialoge = new DialogCommon(context , context.getResources().getString(R.string.all_cars_are_full));
			dialoge.show() ;
		}
		else if (listEntriesUberProductsModels == null) 
		{
			DialogCommon dialoge = new DialogCommon(context , context.getResources().getString(R.string.too_far_distance));
			dialoge.show() ;
		}
		else if (listEntriesUberProductsModels.size() > 0)
		{
			DialogUberProducts uberDialog = new DialogUberProducts(context, listEntriesUberProductsModels ,latEnd ,lngEnd , destinationName , new DialogUberProducts.UberProductSelectListener() 
			{
				@Override
				public void onUberProductSelected(ModelUberPriceApiResult.ModelUberPriceObject uberSelectedProduct, Double latEnd, Double lngEnd , String destinationName) 
				{
					String aberAppUri = "";
					// The same client id is used on both the app path and the web path.
					String clientId = "YOUR_UBER_CLIENT_ID";
					if (entPrefs == null) 
						entPrefs = context.getSharedPreferences("sabb_entertainer_preferences", Context.MODE_PRIVATE);
					final String lat = entPrefs.getString("latitude","0");
					final String lng = entPrefs.getString("longitude","0");
					try 
					{
						// getPackageInfo throws NameNotFoundException when the package is absent,
						// and that exception is what switches to the web page path below.
						PackageManager p = context.getPackageManager();
						// Open the Uber app when installed, otherwise the mobile sign-up page
						try 
						{
					        p.getPackageInfo("com.ubercab", PackageManager.GET_ACTIVITIES);
					        aberAppUri = "uber://?client_id="+ clientId;
					        aberAppUri += "&action=setPickup";
					        // "0" is the preference default, meaning no stored position, so the
					        // pickup parameters are left out rather than sent as 0,0.
					        if (!lat.equals("0") && !lng.equals("0"))
					        {
					        	aberAppUri+= "&pickup[latitude]="+ lat + "&pickup[longitude]=" + lng;
					        }
					        aberAppUri += "&dropoff[latitude]="+ latEnd +"&dropoff[longitude]=" + lngEnd;
					        aberAppUri += "&product_id=" + uberSelectedProduct.getProduct_id();
					        // Uri.encode escapes the destination name so characters like "&" or
					        // "#" can't break the query string.
					        aberAppUri += "&dropoff[nickname]="+ Uri.encode(destinationName);
					        final Intent in = new Intent(Intent.ACTION_VIEW);
							in.setData(Uri.parse(aberAppUri.replace(" ", "%20"))); 
							context.startActivity(in);
					    }catch (PackageManager.NameNotFoundException n) 
					    {
					    	// Builds the same parameter set as the app link, but loads it in a
					    	// WebviewDialog instead of starting an activity.
					    	aberAppUri = "http://m.uber.com/sign-up?client_id="+ clientId;
					        aberAppUri += "&action=setPickup";
					        if (!lat.equals("0") && !lng.equals("0"))
					        {
					        	aberAppUri+= "&pickup[latitude]="+ lat + "&pickup[longitude]=" + lng;
					        }
					        aberAppUri += "&dropoff[latitude]="+ latEnd +"&dropoff[longitude]=" + lngEnd;
					        aberAppUri += "&product_id=" + uberSelectedProduct.getProduct_id();
					        aberAppUri += "&dropoff[nickname]="+ Uri.encode(destinationName);
					        WebviewDialog crtdialog = new WebviewDialog(context);
							crtdialog.loadPage(aberAppUri.replace(" ", "%20"));
							crtdialog.show();
						}
					} catch (Exception ex) 
					{
					}
				}
			});
			uberDialog.show();
		}
	}
	
	/**
	 * A color of 0 is treated as "no tint" and leaves the drawable unchanged. SRC_IN keeps the
	 * drawable's alpha and replaces its color, so a transparent-background icon becomes a solid
	 * shape in viewsColor.
	 */
	public void convertDrawableColor(Drawable drawable ,int viewsColor )
	{
		if (viewsColor != 0)
		{
			try
			{	
				drawable.setColorFilter(viewsColor , PorterDuff.Mode.SRC_IN);
			}catch (OutOfMemoryError e){} catch (Exception e) {}
		}
	}
}
