/*
 * Builds the custom info window drawn over Google Map markers, whose titles carry an integer
 * position. getInfoWindow fills an inflated layout from the outlets map, or from that merchant's
 * outlets array when marchentJsonObj is set, and treats one position as the current-location
 * marker. Logos load through Universal Image Loader. When a logo that was not in the memory cache
 * finishes loading, the listener calls getInfoContents, which hides and re-shows the open window
 * so the Maps API rebuilds it through getInfoWindow. currentMarker is the state they share,
 * recorded by each getInfoWindow call.
 */
package com.zalmefen.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.zalmefen.sabbentertainer.R;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapCustomMarkerAdaptor implements GoogleMap.InfoWindowAdapter
{

	private LayoutInflater layoutInflator;
	private LinkedHashMap<Integer, JSONObject> outletsHashMapLoinked;
	private Context activityContext;
	private JSONObject marchentJsonObj;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Holds the marker whose window was built last; getInfoContents acts on this field, not on its
	 * argument.
	 */
	private Marker currentMarker;
	
	public GoogleMapCustomMarkerAdaptor (Context context, LinkedHashMap<Integer, JSONObject> outletsHashMapLoinked) 
	{
		super();
		this.layoutInflator = (LayoutInflater)context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);;
		this.activityContext = context;
		this.outletsHashMapLoinked = outletsHashMapLoinked;
		imageLoader = ImageLoader.getInstance();
		// Failed loads show the small smile drawable. RGB_565 uses 2 bytes per pixel instead of
		// the 4 of ARGB_8888, and no scaling keeps the image at its own size.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.entertainer_smile_small)				
				.delayBeforeLoading(0)
				.cacheOnDisc(true)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.NONE)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)						
				.build();		
	}

	@Override
	public View getInfoContents(Marker marker) 
	{
		// re-show the open info window so a freshly loaded logo gets drawn
		if (currentMarker != null && currentMarker.isInfoWindowShown()) 
		{
			currentMarker.hideInfoWindow();
			currentMarker.showInfoWindow();
		}
		// Returning null lets the Maps API fall back to its default contents when getInfoWindow
		// also returned null.
		return null; 
	}
	
	@Override
	public View getInfoWindow(Marker marker) 
	{	
		currentMarker = marker;
		View layout = null;
		// With neither data source, layout stays null and the findViewById below throws into the
		// outer catch, so null is returned.
		if (outletsHashMapLoinked != null || marchentJsonObj != null)
		{
			try
			{
				 layout = layoutInflator.inflate(R.layout.layout_map_marker, null, false);
			}
			catch(Exception ex){}
		}
		try
		{
			TextView txtViewMarchenctName = (TextView) layout.findViewById(R.id.textview_marchent_name_marker);
			TextView txtViewOutletName = (TextView) layout.findViewById(R.id.textview_outlet_name_marker);
			TextView txtViewOutletDistance = (TextView) layout.findViewById(R.id.textview_outlet_distance);
			ImageView imageViewMarkerMarchent = (ImageView) layout.findViewById(R.id.imageview_marchent_logo);
			imageViewMarkerMarchent.setVisibility(View.VISIBLE);
			ImageView imageViewArrow = (ImageView) layout.findViewById(R.id.imageview_arrow);
			imageViewArrow.setVisibility(View.VISIBLE);
			// The title is the position as text, so " 3 " gives 3; a non-numeric title throws and
			// leaves the inflated layout unfilled.
			int curentMarketPos = Integer.parseInt(marker.getTitle().trim());
			if(marchentJsonObj == null)
			{
				// A title equal to the map's size marks the current-location marker, so with 5
				// outlets it is title 5; that marker hides the logo and the arrow.
				if (curentMarketPos == outletsHashMapLoinked.size()) 
				{
					txtViewOutletName.setText(activityContext.getResources().getString(R.string.current_location));
					imageViewMarkerMarchent.setVisibility(View.GONE);
					imageViewArrow.setVisibility(View.INVISIBLE);
				}			
				else
				{
					txtViewMarchenctName.setText(outletsHashMapLoinked.get(curentMarketPos).optString("merchant_name"));
					txtViewOutletName.setText(outletsHashMapLoinked.get(curentMarketPos).optString("name"));
					try
					{
						downloadImageRes(imageViewMarkerMarchent, outletsHashMapLoinked.get(curentMarketPos).getJSONObject("merchant").getString("logo_small_url"));
					}				
					catch(StackOverflowError | JSONException ex) // no logo: the distance is still shown
					{}
					if (outletsHashMapLoinked.get(curentMarketPos).has("distance"))  					
					{
						txtViewOutletDistance.setText(getDistance(outletsHashMapLoinked.get(curentMarketPos).getLong("distance")));
					}
				}	
			}
			else
			{
				// In merchant mode position 1 is the current-location marker, and any other
				// position indexes the outlets array directly, so title 2 reads element 2.
				if (curentMarketPos ==1)
				{
					txtViewOutletName.setText(activityContext.getResources().getString(R.string.current_location));
					imageViewMarkerMarchent.setVisibility(View.GONE);
					imageViewArrow.setVisibility(View.INVISIBLE);
				}			
				else
				{
					imageViewArrow.setVisibility(View.INVISIBLE);
					txtViewMarchenctName.setText(marchentJsonObj.getString("name"));
					txtViewOutletName.setText(marchentJsonObj.getJSONArray("outlets").getJSONObject(curentMarketPos).getString("name"));
					try
					{
						downloadImageRes(imageViewMarkerMarchent, marchentJsonObj.getString("logo_small_url"));
					}
					catch(StackOverflowError | JSONException ex) // no logo: the distance is still shown
					{}
					if(marchentJsonObj.getJSONArray("outlets").getJSONObject(curentMarketPos).has("distance"))  					
					{
						txtViewOutletDistance.setText(getDistance(marchentJsonObj.getJSONArray("outlets").getJSONObject(curentMarketPos).getLong("distance")));
					}
				}
			}
		}
		catch(Exception ex)
		{}
		return layout;
	}
	
    private String getDistance(Long distanceInMeters)
    {
    	String distance="";
    	try
    	{
    		// Examples: 0 gives an empty string, 750 gives "750 m", 1000 still gives "1000 m", and
    		// 2500 gives "2 km" because the long division truncates.
    		if (distanceInMeters == 0)
    		{
    			distance = "" ;
    		}
    		else if (distanceInMeters <= 1000)
    		{
    			distance = distanceInMeters + " m";
    		}
    		else
    		{
    			distance = (distanceInMeters/1000) + " km";
    		}
    	}
    	catch(Exception ex)
    	{}
        return distance;
    }
    private void downloadImageRes(ImageView imageViewToDisplacy,String fullUrl)
	{
    	// A null or empty URL is skipped, leaving the logo view visible with whatever the layout
    	// shows.
    	if(fullUrl != null && !fullUrl.equalsIgnoreCase(""))
		{
			// a logo in the memory cache is drawn at once: only a logo still to load re-shows the window when done
			imageLoader.displayImage(fullUrl, imageViewToDisplacy,options, MemoryCacheUtils.findCachedBitmapsForImageUri(fullUrl,
					imageLoader.getMemoryCache()).isEmpty() ? new UILSimpleImageLoadingListener(imageViewToDisplacy) : null);
		}	
    }
	
  
	public class UILSimpleImageLoadingListener extends SimpleImageLoadingListener 
	{
		protected ImageView fakeImageView;
		public UILSimpleImageLoadingListener(ImageView fakeImageView)
		{
			this.fakeImageView = fakeImageView;
		}

	    @Override
	    public void onLoadingStarted(String imageUri, View view) 
	    {	
	    	// Resource 0 clears the image, so no stale logo shows while the new one loads.
	    	try
			{
	    		((ImageView)view).setVisibility(View.VISIBLE);
	    		((ImageView)view).setImageResource(0);
	    		
	    	}
    	    catch(Exception ex)
	    	{}
	    }
	   
	    @Override
	    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
	    {
	    	try
	    	{	    		
	    		// Re-showing the window makes Maps call getInfoWindow again. That call now finds
	    		// the logo in the memory cache and passes no listener, which ends the cycle.
	    		getInfoContents(currentMarker);
	    	}
	    	catch(Exception ex){}
	    }

	}

}
