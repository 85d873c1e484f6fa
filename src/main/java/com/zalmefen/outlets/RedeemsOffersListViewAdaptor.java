/*
 * Builds the rows of an offers list from a list of offer JSON objects, one row per object. The
 * caller hands in the list through setOffersJsaonArray, and getView then reads nested "outlet",
 * "merchant" and "offer" fields to fill name, address, distance, cuisine, category icons, logo and
 * a redeemability marker. Logos load asynchronously through the shared Universal Image Loader
 * instance, with a progress bar shown while loading. Rows are recycled through a view holder kept
 * in the row's tag, so every reused row is cleared before it is filled again.
 */
package com.zalmefen.outlets;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalmefen.sabbentertainer.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class RedeemsOffersListViewAdaptor extends BaseAdapter {

	private Context activityContext;
	/**
	 * Stays null until setOffersJsaonArray is called; getCount reports 0 in that state, so no row
	 * is requested before data arrives.
	 */
	private ArrayList<JSONObject> offersJsaonArray;

	private LayoutInflater layoutInflator;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	
	
	public RedeemsOffersListViewAdaptor(Context context){
		this.activityContext = context;
		
		// The inflater is fetched once here and reused for every new row that getView creates.
		layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	
		imageLoader = ImageLoader.getInstance();
		
			
			// Logos are cached in memory and on disc, decoded as RGB_565 without scaling, and
			// faded in over 100 ms; a failed load shows the smile drawable instead.
			options = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.entertainer_smile_small)
			.delayBeforeLoading(0)
			.cacheOnDisc(true)
			.cacheInMemory(true)
			.imageScaleType(ImageScaleType.NONE)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(100))
			.build();
	
		
		
	}
	
	
	@Override
	public int getCount() {
		return (offersJsaonArray !=null)?offersJsaonArray.size():0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		OffersViewHolder offersViewHolder;
		
		// Reused rows keep their old text, icons and images, so each is reset first. Without this,
		// a row whose JSON lacks a field (or hits the catch below) would show the previous offer's
		// data. removeAllViews matters most, because addTypes only adds icons and would otherwise
		// pile them up on each reuse.
		if(convertView !=null && convertView.getId() == R.layout.layout_offer_item){
			offersViewHolder = (OffersViewHolder) convertView.getTag();
			offersViewHolder.outletName.setText("");
			offersViewHolder.outletAddress.setText("");
			offersViewHolder.outletDistance.setText("");
			offersViewHolder.txtViewCusineType.setText("");
			offersViewHolder.layoutTypeContaner.removeAllViews();
			offersViewHolder.imageviewOutlet.setImageDrawable(null);
			offersViewHolder.imageviewOutletIndicator.setImageDrawable(null);
			offersViewHolder.progressBarLoadinImage.setVisibility(View.GONE);
		}
		else{

			// New rows are inflated without a parent; the holder caches each child view so later
			// binds skip findViewById.
			convertView = layoutInflator.inflate(R.layout.layout_offer_item, null);

			offersViewHolder = new OffersViewHolder();
			offersViewHolder.outletName = (TextView) convertView.findViewById(R.id.textview_offername);
			offersViewHolder.outletAddress =  (TextView) convertView.findViewById(R.id.textview_offer_location);
			offersViewHolder.outletDistance = (TextView) convertView.findViewById(R.id.textview_distance);
			offersViewHolder.txtViewCusineType = (TextView) convertView.findViewById(R.id.textview_cousine_type);
			offersViewHolder.imageviewOutlet =(ImageView) convertView.findViewById(R.id.imageview_offer);
			offersViewHolder.imageviewOutletIndicator = (ImageView)convertView.findViewById(R.id.imageview_row_indicator);
			offersViewHolder.layoutTypeContaner = (LinearLayout) convertView.findViewById(R.id.layout_container_types);
			offersViewHolder.progressBarLoadinImage = (ProgressBar) convertView.findViewById(R.id.progressBar_loading_out_let_image);
			convertView.setTag(offersViewHolder);
		
		}
		
		// A missing key makes a getJSONObject or getString call throw, and the catch then skips
		// every later binding for this row, so a row can end up only partly filled.
		try{
			
			 //setting the out let name
			if(offersJsaonArray.get(position).has("outlet")){
				offersViewHolder.outletName.setText(offersJsaonArray.get(position).getJSONObject("outlet").getJSONObject("merchant").getString("name"));
			}else{
				offersViewHolder.outletName.setText("");
			}
			
			//setting the out let address
			if(offersJsaonArray.get(position).has("outlet")){
				offersViewHolder.outletAddress.setText(offersJsaonArray.get(position).getJSONObject("outlet").getString("name"));
			}else{
				offersViewHolder.outletAddress.setText("");
			}
			
			
			
			//setting the distance
			offersViewHolder.outletDistance.setText(getDistance(offersJsaonArray.get(position)));
			
			
			//setting the cuisine
			if(offersJsaonArray.get(position).getJSONObject("outlet").getJSONObject("merchant").has("cuisine")){
				offersViewHolder.txtViewCusineType.setText(offersJsaonArray.get(position).getJSONObject("outlet").getJSONObject("merchant").getString("cuisine"));
			}
				
			
			//setting the types images listing
			addTypes(offersJsaonArray.get(position), offersViewHolder.layoutTypeContaner);
			
			  
		
			//setting out let icon logo
			if(offersJsaonArray.get(position).getJSONObject("outlet").getJSONObject("merchant").has("logo_small_url")){
			
				offersViewHolder.progressBarLoadinImage.setVisibility(View.VISIBLE);
				downloadImageRes(offersViewHolder.imageviewOutlet, offersViewHolder.progressBarLoadinImage, offersJsaonArray.get(position).getJSONObject("outlet").getJSONObject("merchant").getString("logo_small_url"));
			
			}
			else if(offersJsaonArray.get(position).getJSONObject("outlet").getJSONObject("merchant").has("logo_url")){
			
				offersViewHolder.progressBarLoadinImage.setVisibility(View.VISIBLE);
				downloadImageRes(offersViewHolder.imageviewOutlet, offersViewHolder.progressBarLoadinImage, offersJsaonArray.get(position).getJSONObject("outlet").getJSONObject("merchant").getString("logo_url"));	
			
			}
			
			
			  //Indicating the offer is not redeemable
			if(offersJsaonArray.get(position).getJSONObject("offer").getString("redeemability").equals("0")){
				offersViewHolder.imageviewOutletIndicator.setImageResource(R.drawable.inactive_indicator);
				
				
			}
			
			
		}catch(Exception e){
			
		}
		
		
		return convertView;
	}
	
	
	
	
	
	
	
	
	/**
	 * downloading the image 
	 * @param imageViewToDisplacy
	 * @param brodcastLoadingPrgBar
	 * @param imageUrl
	 */
	private void downloadImageRes(ImageView imageViewToDisplacy, final ProgressBar brodcastLoadingPrgBar, String imageUrl){
		
		// A null or empty URL skips the request entirely, so the loader callbacks never run.
		if(imageUrl !=null && !imageUrl.equalsIgnoreCase("")){
		
			imageLoader.displayImage(imageUrl, imageViewToDisplacy, options, new SimpleImageLoadingListener(){

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
					// On start the image is cleared and made visible, so a recycled ImageView does
					// not show a stale logo while the new one loads.
					brodcastLoadingPrgBar.setVisibility(View.VISIBLE);
					((ImageView)view).setVisibility(View.VISIBLE);
					((ImageView)view).setImageResource(0);
					
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					
					// On failure only the bar is hidden; the fallback drawable comes from
					// showImageOnFail in the options.
					brodcastLoadingPrgBar.setVisibility(View.GONE);
					
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					
					brodcastLoadingPrgBar.setVisibility(View.GONE);
				

					
				}
				
				
				
			});
			
		
		}
			
	}
	

	
	
	/**
	 * setting the offers withs struct to adapter
	 * @param offersJsaonArray
	 */
	public void setOffersJsaonArray(ArrayList<JSONObject> offersJsaonArray) {
		// The list is stored by reference, not copied; callers should call notifyDataSetChanged
		// after setting or changing it so the list view rebinds.
		this.offersJsaonArray = offersJsaonArray;
	}
	
	
	
	/***
	 * adding the types of the of the icons for the offers list item.
	 * @param offerJSon
	 * @param layoutTypeContaner
	 */
	private void addTypes(JSONObject offerJSon, LinearLayout layoutTypeContaner){
		
		try{
			
		    // "category" is a comma-separated string; each part is trimmed before matching, so
		    // "Body, Kids" yields "Body" and "Kids".
		    String[] categoreisArray = offerJSon.getJSONObject("outlet").getJSONObject("merchant").getString("category").split(",");
			String type;
			for(int j=0;j<categoreisArray.length;j++){
				
				type = categoreisArray[j].trim();
				
			
				// An icon view is added for every part, even when the name matches none of the
				// cases below and the view is left without an image.
				ImageView imagViewBodyIocn = new ImageView(activityContext);
				
				if(type.equals("Body")){
					imagViewBodyIocn.setImageResource(R.drawable.body_icon);
				}else if(type.equals("Sports")){
					imagViewBodyIocn.setImageResource(R.drawable.sport_icon);
				}else if(type.equals("Pleasure & Leisure")){
					imagViewBodyIocn.setImageResource(R.drawable.leaisure_icon);
				}else if(type.equals("Leisure")){
					imagViewBodyIocn.setImageResource(R.drawable.leaisure_icon);
				}else if(type.equals("Pleasure")){
					imagViewBodyIocn.setImageResource(R.drawable.leaisure_icon);
				}
				else if(type.equals("Travel")){
					imagViewBodyIocn.setImageResource(R.drawable.traverl_icon);
				}else if(type.equals("Restaurants & Bars")){
					imagViewBodyIocn.setImageResource(R.drawable.resturent_icon);
				}else if(type.equals("Restaurants and Bars")){
					imagViewBodyIocn.setImageResource(R.drawable.resturent_icon);
				}else if(type.equals("Kids")){
					imagViewBodyIocn.setImageResource(R.drawable.kids_icon);
				}else if(type.equals("Services")){
					imagViewBodyIocn.setImageResource(R.drawable.services_icon);
				}

				
				imagViewBodyIocn.setPadding(2, 2, 2, 2);
				imagViewBodyIocn.setScaleType(ImageView.ScaleType.FIT_CENTER);

				// Each icon is inserted at index 0, so icons appear in reverse order: "Body, Kids"
				// shows the Kids icon first, then Body.
				layoutTypeContaner.addView(imagViewBodyIocn, 0);
				
			}

		}catch(Exception e){}
		
		
		//add the new tag if the Offers is New.
		try{
			
			// The new tag is added only when "top_offer_type" is exactly "4". It sits in its own
			// try, so a bad category string does not stop it.
			if(offerJSon.getString("top_offer_type").equals("4")){
				
				ImageView imagViewNewIocn = new ImageView(activityContext);
				imagViewNewIocn.setImageResource(R.drawable.new_tag);
				imagViewNewIocn.setPadding(1, 1, 1, 1);
				imagViewNewIocn.setScaleType(ImageView.ScaleType.FIT_CENTER);

				// Inserting at getChildCount places the new tag after all the category icons.
				layoutTypeContaner.addView(imagViewNewIocn, layoutTypeContaner.getChildCount());
				
			}
		}catch(Exception e){}
		
	}
	
	
	/****
	 * getting the distance from the json object
	 * @param offerJSon
	 * @return
	 */
	private String getDistance(JSONObject offerJSon){
		String distance="";
		
		try{
			// Distance is read in metres. 0 gives an empty string, up to 1000 is shown in metres
			// ("850 m", "1000 m"), and larger values are divided by 1000 using integer division,
			// so 2500 becomes "2 km". A missing outlet or distance leaves the empty default.
			distance = (offerJSon.optJSONObject("outlet").getLong("distance") ==0)?"":(offerJSon.optJSONObject("outlet").getLong("distance")<=1000)?(offerJSon.optJSONObject("outlet").getLong("distance"))+ " m":(offerJSon.optJSONObject("outlet").getLong("distance")/1000)+" km";
		}catch(Exception e){}
		
		
		
		return distance;
		
	}

	
	
	
	
	

	/**
	 * Holds the row's child views so a recycled row can be cleared and refilled without looking
	 * them up again.
	 */
	public class OffersViewHolder {
		
		public ImageView imageviewOutlet;
		public ImageView imageviewOutletIndicator;
		public ProgressBar progressBarLoadinImage;
		public TextView outletName;
		public TextView outletAddress;
		public TextView outletDistance;
		public TextView txtViewCusineType;
		
		public LinearLayout layoutTypeContaner;
		
		
		

	}
	
	
}
