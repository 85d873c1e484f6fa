/*
 * Adapter that draws month groups of redeemed offers in an ExpandableListView. The groups are a
 * list of month dates, and the children come from a map from group position to a list of offer
 * JSON objects; both are given to the constructor and can be swapped by setAdaptorData. Group and
 * child counts are read from the map. A group header shows the month name and year, and a child
 * row shows merchant name, outlet name, estimated savings, distance, category icons and a merchant
 * logo loaded through Universal Image Loader. Errors are caught per row, so a row with missing
 * fields keeps whatever was set before the error.
 */
package com.zalmefen.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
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
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.sabbentertainer.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class RedemptionHistoryExpandleAdaptor extends BaseExpandableListAdapter{


	/**
	 * Month names from resources, indexed by Calendar.MONTH, so positions 0 to 11 must be present.
	 */
	private String[] monthsNameArrar;
	/**
	 * One Calendar is reused by getFormatedDate for every header instead of being created per
	 * call.
	 */
	private Calendar claenderDateIns;

	private Context activityContext;
	private ArrayList<Date> speratorTitlesDate;
	private HashMap<Integer, ArrayList<JSONObject>> redeemedOffersJsonsHashMap;
	private String currency;
	private LayoutInflater layoutInflator;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private DecimalFormat numberformatter; 
	
	public RedemptionHistoryExpandleAdaptor(Context activityContext,ArrayList<Date> speratorTitles, HashMap<Integer, ArrayList<JSONObject>> redeemedOffersJsonsHashMap) {
		this.activityContext = activityContext;
		this.speratorTitlesDate = speratorTitles;
		// Currency name read once here and put into every savings line.
		this.currency = LoginUserInfo.getCurrencyName(activityContext);
		this.redeemedOffersJsonsHashMap = redeemedOffersJsonsHashMap;
		monthsNameArrar = activityContext.getResources().getStringArray(R.array.months_name_array);
		claenderDateIns = Calendar.getInstance();
		DecimalFormatSymbols localFormator = new DecimalFormatSymbols(Locale.ENGLISH);
		// Groups digits in threes with English separators and shows no decimals, so 12345.6
		// becomes "12,346".
		numberformatter = new DecimalFormat("###,###,###,###",localFormator);
		layoutInflator = (LayoutInflater)activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	    imageLoader = ImageLoader.getInstance();
		// Logos are cached in memory and on disk, decoded as RGB_565 without scaling and faded in
		// over 100 ms; a failed load shows the smile drawable.
		options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.entertainer_smile_small)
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
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertedView, ViewGroup parent) {
		
		try {
			
			
     		OffersViewHolder offersViewHolder;
			// A recycled row is reused only when its id matches the layout; its holder is then
			// cleared so that fields the new offer lacks show nothing rather than the previous
			// offer's values.
			if (convertedView != null && (convertedView.getId() == R.layout.layout_offer_item)) {
					offersViewHolder = (OffersViewHolder) convertedView.getTag();
					
					offersViewHolder.outletName.setText("");
					offersViewHolder.outletAddress.setText("");
					offersViewHolder.outletDistance.setText("");
					offersViewHolder.textViewSaving.setText("");
					offersViewHolder.layoutTypeContaner.removeAllViews();
					offersViewHolder.imageviewOutlet.setImageDrawable(null);
					offersViewHolder.imageviewOutletIndicator.setImageDrawable(null);
					offersViewHolder.progressBarLoadinImage.setVisibility(View.GONE);
			} else {
				// A new row gets a holder that caches each child view lookup and rides on the
				// row's tag, so later reuse skips findViewById.
				convertedView = layoutInflator.inflate(R.layout.layout_offer_item,parent, false);
				offersViewHolder = new OffersViewHolder();
				offersViewHolder.outletName = (TextView) convertedView.findViewById(R.id.textview_offername);
				offersViewHolder.outletAddress = (TextView) convertedView.findViewById(R.id.textview_offer_location);
				offersViewHolder.textViewSaving = (TextView) convertedView.findViewById(R.id.textview_savings);
				offersViewHolder.outletDistance = (TextView) convertedView.findViewById(R.id.textview_distance);
				offersViewHolder.imageviewOutlet = (ImageView) convertedView.findViewById(R.id.imageview_offer);
				offersViewHolder.imageviewOutletIndicator = (ImageView)convertedView.findViewById(R.id.imageview_row_indicator);
				offersViewHolder.layoutTypeContaner = (LinearLayout)convertedView.findViewById(R.id.layout_container_types);
				offersViewHolder.progressBarLoadinImage = (ProgressBar) convertedView.findViewById(R.id.progressBar_loading_out_let_image);
				convertedView.setTag(offersViewHolder);
			}
			
			//set values to the views
			if((redeemedOffersJsonsHashMap.get(groupPosition).get(childPosition)).has("outlet") && (redeemedOffersJsonsHashMap.get(groupPosition).get(childPosition)).getJSONObject("outlet").getJSONObject("merchant").has("name"))
			{
				offersViewHolder.outletName.setText(redeemedOffersJsonsHashMap.get(groupPosition).get(childPosition).getJSONObject("outlet").getJSONObject("merchant").getString("name"));
			}
			else{
				offersViewHolder.outletName.setText("");
			}
			
			if(	(redeemedOffersJsonsHashMap.get(groupPosition).get(childPosition)).has("outlet") && redeemedOffersJsonsHashMap.get(groupPosition).get(childPosition).getJSONObject("outlet").has("name"))
			{
				offersViewHolder.outletAddress.setText(redeemedOffersJsonsHashMap.get(groupPosition).get(childPosition).getJSONObject("outlet").getString("name"));
			}
			else{
				offersViewHolder.outletAddress.setText("");
			}
			
			// Savings has its own try, so a missing "offer" or a non-numeric estimate skips only
			// this line, and distance, icons and logo are still drawn.
			try {
			if(redeemedOffersJsonsHashMap.get(groupPosition).get(childPosition).getJSONObject("offer").has("savings_estimate"))
			{
				offersViewHolder.textViewSaving.setText("SAVINGS "+currency+" "+numberformatter.format(Double.parseDouble(redeemedOffersJsonsHashMap.get(groupPosition).get(childPosition).getJSONObject("offer").getString("savings_estimate"))));
			}
			}catch(Exception e){}
			
			offersViewHolder.outletDistance.setText(getDistance(redeemedOffersJsonsHashMap.get(groupPosition).get(childPosition)));

			// Icons are added on top of whatever the container holds; only the recycled-row branch
			// above empties it first.
			addTypes(redeemedOffersJsonsHashMap.get(groupPosition).get(childPosition),offersViewHolder.layoutTypeContaner);
			
			// The small logo is preferred and the full logo is used only when it is absent; with
			// neither, the image stays blank.
			if((redeemedOffersJsonsHashMap.get(groupPosition).get(childPosition).getJSONObject("outlet").getJSONObject("merchant").has("logo_small_url")))
			{
				offersViewHolder.progressBarLoadinImage.setVisibility(View.VISIBLE);
				downloadImageRes(offersViewHolder.imageviewOutlet,offersViewHolder.progressBarLoadinImage, redeemedOffersJsonsHashMap.get(groupPosition).get(childPosition).getJSONObject("outlet").getJSONObject("merchant").getString("logo_small_url"));
				
			}
			else if((redeemedOffersJsonsHashMap.get(groupPosition).get(childPosition).getJSONObject("outlet").getJSONObject("merchant").has("logo_url")))
			{
				offersViewHolder.progressBarLoadinImage.setVisibility(View.VISIBLE);	
				downloadImageRes(offersViewHolder.imageviewOutlet,offersViewHolder.progressBarLoadinImage, redeemedOffersJsonsHashMap.get(groupPosition).get(childPosition).getJSONObject("outlet").getJSONObject("merchant").getString("logo_url"));
			}
			
		} catch (Exception e) {
			
		}
		return convertedView;
		
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int resaynt = 0;
		try {
			// A group with no entry in the map counts as zero children, because the resulting
			// exception is caught.
			resaynt = redeemedOffersJsonsHashMap.get(groupPosition).size();
			
		} catch (Exception e) {
		}
		
		return resaynt;
	}

	@Override
	public Object getGroup(int groupPosition) {

		return null;
	}

	@Override
	public int getGroupCount() {
		int resaynt = 0;
		try {
			// The group count is the map size, not the size of the month list, so the two must
			// stay in step, as makeGroupsOfData keeps them.
			resaynt = redeemedOffersJsonsHashMap.size();
			
		} catch (Exception e) {
		}
		return resaynt;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int position, boolean inExpanded, View convertedView,ViewGroup parent) {

		try {
			 TitleViewHolder speratorViewHolder;
			if (convertedView != null && (convertedView.getId() == R.layout.layout_item_sperator)) {
					speratorViewHolder = (TitleViewHolder) convertedView.getTag();
					speratorViewHolder.textViewTitle.setText("");
			} else {
				convertedView = layoutInflator.inflate(R.layout.layout_item_sperator,parent, false);
				speratorViewHolder = new TitleViewHolder();
				speratorViewHolder.textViewTitle = (TextView) convertedView.findViewById(R.id.textview_sperator_text);
			}
			
			// Header text comes from the month date at the same position as the group.
			speratorViewHolder.textViewTitle.setText(getFormatedDate(speratorTitlesDate.get(position)));
		} catch (Exception e) {
		}
			
			return convertedView;

	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Only the references are replaced; nothing is copied, so the list redraws only once the
	 * caller calls notifyDataSetChanged.
	 */
	public void setAdaptorData(ArrayList<Date> monthsArrayList,HashMap<Integer, ArrayList<JSONObject>> monthsDataHashMap) {
		redeemedOffersJsonsHashMap = monthsDataHashMap;
		speratorTitlesDate = monthsArrayList;
	}
	
	private void downloadImageRes(ImageView imageViewToDisplacy,final ProgressBar brodcastLoadingPrgBar,String imageUrl )
	{
		// A null or empty URL starts no load.
		if(imageUrl!=null && !imageUrl.equalsIgnoreCase(""))
		{
			imageLoader .displayImage(imageUrl, imageViewToDisplacy, options, new SimpleImageLoadingListener(){ 
				
				@Override
			    public void onLoadingStarted(String imageUri, View view) {
					// When loading starts, the spinner is shown and the image is blanked so the
					// previous logo does not linger; the other two callbacks hide the spinner on
					// failure or completion.
					brodcastLoadingPrgBar.setVisibility(View.VISIBLE);
			    	((ImageView)view).setVisibility(View.VISIBLE);
			    	((ImageView)view).setImageResource(0);
			    }
			    @Override
			    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			    	brodcastLoadingPrgBar.setVisibility(View.GONE);
			    }
			    @Override
			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			    	brodcastLoadingPrgBar.setVisibility(View.GONE);
			    }
		      });

			}
	}
	
	private void addTypes(JSONObject offerJSon,LinearLayout layoutTypeContaner) 
	{
    	
    	try {
    		// The merchant's "category" string is split on commas and each trimmed name picks an
    		// icon; a name not listed below still adds a padded ImageView with no image.
    		String[] categoreisArray =  offerJSon.getJSONObject("outlet").getJSONObject("merchant").getString("category").split(",");
		    for(int j=0;j<categoreisArray.length;j++)
		    {
		    	String type = categoreisArray[j].trim();
		    	 ImageView imagViewBodyIocn = new ImageView(activityContext);
		    	 if(type.equals("Body"))
				 {
		    		 imagViewBodyIocn.setImageResource(R.drawable.body_icon);
				 }
				 else if(type.equals("Sports"))
				 {
					 imagViewBodyIocn.setImageResource(R.drawable.sport_icon);
				 }
				 else if(type.equals("Pleasure & Leisure"))
				 {
					 imagViewBodyIocn.setImageResource(R.drawable.leaisure_icon);
				 }
				 else if(type.equals("Leisure"))
				 {
					 imagViewBodyIocn.setImageResource(R.drawable.leaisure_icon);
				 }
				 else if(type.equals("Pleasure"))
				 {
					 imagViewBodyIocn.setImageResource(R.drawable.leaisure_icon);
				 }
				 else if(type.equals("Travel"))
				 {
					 imagViewBodyIocn.setImageResource(R.drawable.traverl_icon);
				 }
				 else if(type.equals("Restaurants & Bars"))
				 {
					 imagViewBodyIocn.setImageResource(R.drawable.resturent_icon);
				 }
				 else if(type.equals("Restaurants and Bars"))
				 {
					 imagViewBodyIocn.setImageResource(R.drawable.resturent_icon);
				 } 
				 else if(type.equals("Kids"))
				 {
					 imagViewBodyIocn.setImageResource(R.drawable.kids_icon);
				 }
		    	 imagViewBodyIocn.setPadding(2, 2, 2, 2);
		    	 imagViewBodyIocn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		    	 // Inserting at index 0 reverses the order, so "Body, Kids" shows the kids icon
		    	 // before the body icon.
		    	 layoutTypeContaner.addView(imagViewBodyIocn, 0);
		    	
		    }
    		
    	}catch(Exception e)
    	{
    		
    	};
    	
    	//add member offer logo if offer is member offer "3"
    	try {
    		if(offerJSon.getJSONObject("offer").getInt("redeemability") == 3)
			{
				ImageView imagViewBodyIocn = new ImageView(activityContext);
		    	imagViewBodyIocn.setImageResource(R.drawable.member_offer_icon);
		    	imagViewBodyIocn.setPadding(1, 1, 1, 1);
		    	imagViewBodyIocn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		    	// The member icon goes just before the last icon: with Kids then Body it gives
		    	// Kids, member, Body, and with no icons it is the only one.
		    	if(layoutTypeContaner.getChildCount()>0)
		    	{
		    		layoutTypeContaner.addView(imagViewBodyIocn,layoutTypeContaner.getChildCount()-1);
		    	}
		    	else{
		    		layoutTypeContaner.addView(imagViewBodyIocn,0);
		    	}
			}
    		
    	}catch(Exception e)
    	{
    		
    	};
		
	}
	
	private String getDistance(JSONObject offerJSon)
	{
		String resulat = "";
		
		try {
			
			// Distance is read as a whole number and shown in metres up to 1000; above that,
			// integer division drops the remainder, so 1000 gives "1000 m", 1500 gives "1 km" and
			// 0 gives an empty string. A missing outlet or distance also leaves the string empty.
			if(offerJSon.optJSONObject("outlet").getLong("distance")==0){
			  resulat = "";
			}
			else if(offerJSon.optJSONObject("outlet").getLong("distance")<= 1000){
			  resulat = offerJSon.optJSONObject("outlet").getLong("distance")+" m";
			}
			else{
				resulat =(offerJSon.optJSONObject("outlet").getLong("distance")/1000)+" km";
			}
		} catch (Exception e) {
		}
		
		return resulat;
	}
	
	private String getFormatedDate(Date dateTime)
	{
		String resualt = "";
		
		try {
			claenderDateIns.setTime(dateTime);
			// Calendar.MONTH counts from 0, so a date in the fifth month picks monthsNameArrar[4],
			// followed by a space and the year.
			resualt = monthsNameArrar[claenderDateIns.get(Calendar.MONTH)]+" "+ claenderDateIns.get(Calendar.YEAR);
		} catch (Exception e) {
		}
		
		return resualt;
	}
	
	
	
	/**
	 * Caches a child row's views so a recycled row can be refilled without looking them up again.
	 */
	public class OffersViewHolder
	{
		public ProgressBar progressBarLoadinImage;
		public ImageView imageviewOutlet;
		public ImageView imageviewOutletIndicator;
		public TextView outletName;
		public TextView outletAddress;
		public TextView outletDistance;
		public TextView textViewSaving;
		public LinearLayout layoutTypeContaner;
	
	}
	
	/**
	 * Holds the header's text view for the same reuse in getGroupView.
	 */
	public class TitleViewHolder
	{
		public TextView textViewTitle;
	}
}
