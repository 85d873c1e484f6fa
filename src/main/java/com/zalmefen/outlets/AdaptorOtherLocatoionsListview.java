/*
 * Binds a JSON array of outlet objects to list rows, showing each outlet's name, distance and
 * optional location text. Each row also gets one icon, chosen from the first entry of a
 * comma-separated category string that all rows share. Rows are recycled through a holder kept in
 * each view's tag. A single selected position lives in the adapter, and setSelectedOutlet stores
 * it and asks the list to redraw so that row is shaded light gray and every other row transparent.
 */
package com.zalmefen.outlets;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmefen.sabbentertainer.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdaptorOtherLocatoionsListview extends BaseAdapter {

	private Context activityContext;
	private JSONArray outletsArrayList;
	private String catogry;
	private LayoutInflater layoutInflator;
	/**
	 * -1 means no row is selected; getView only highlights a row when this is not -1 and equals
	 * that row's position.
	 */
	private int selectedOutLet =-1;
	

	public AdaptorOtherLocatoionsListview(Context context, JSONArray outletsJsonAray, String catogry) {
		this.activityContext = context;
		this.outletsArrayList = outletsJsonAray;
		this.catogry=catogry;
		layoutInflator = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		// A null array gives an empty list instead of throwing.
		return outletsArrayList!=null?outletsArrayList.length():0;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int positon, View convertView, ViewGroup parent) {
		OtherLocationsViewHolder otherOutletItemView;
		if (convertView == null) {
			convertView = layoutInflator.inflate(R.layout.layout_item_other_outlet, null);
			otherOutletItemView =new OtherLocationsViewHolder();
			otherOutletItemView.textViewOtherOutletName=(TextView)convertView.findViewById(R.id.textview_outlet_name);
			otherOutletItemView.textViewOtherOutletDistance=(TextView)convertView.findViewById(R.id.textview_distance);
			otherOutletItemView.textViewOtherOutltAddress=(TextView)convertView.findViewById(R.id.textview_outlet_location);
			otherOutletItemView.imageViewMArcehntIcon=(ImageView)convertView.findViewById(R.id.imageview_other_outlet_marchent);
			
			convertView.setTag(otherOutletItemView);
		}else {
			// Reused rows are cleared first because an outlet without human_location, or a
			// category with no matching icon, would otherwise show the previous outlet's text or
			// image.
			otherOutletItemView = (OtherLocationsViewHolder)convertView.getTag();
			otherOutletItemView.textViewOtherOutletName.setText("");
			otherOutletItemView.textViewOtherOutletDistance.setText("");
			otherOutletItemView.textViewOtherOutltAddress.setText("");
			otherOutletItemView.imageViewMArcehntIcon.setImageResource(0);
		}


		// Any JSON error stops filling the row without notice, so later fields stay blank and the
		// background keeps whatever colour the recycled view last had.
		try {
			otherOutletItemView.textViewOtherOutletName.setText(outletsArrayList.getJSONObject(positon).optString("name"));
			otherOutletItemView.textViewOtherOutletDistance.setText(getDistance(outletsArrayList.getJSONObject(positon)));
			if (outletsArrayList.getJSONObject(positon).has("human_location")) {
				otherOutletItemView.textViewOtherOutltAddress.setText(outletsArrayList.getJSONObject(positon).getString("human_location"));
			}

			if(selectedOutLet!=-1 && selectedOutLet== positon){
				convertView.setBackgroundColor(Color.LTGRAY);
			}else{
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			addTypes(otherOutletItemView.imageViewMArcehntIcon);
		} catch (Exception e) {
		}

		return convertView;
	}
	
	
	public void setSelectedOutlet(int clickedPosition){
		selectedOutLet=clickedPosition;
		notifyDataSetChanged();
	}


	private String getDistance(JSONObject offerJSon) {
		String distance="";
		try {
			// Worked values: 0 gives an empty string, 850 gives "850 m", 1000 still gives "1000
			// m", and 2500 gives "2 km" because the long division truncates; a missing or
			// non-numeric distance throws and leaves "".
			distance=offerJSon.getLong("distance")<=1000? offerJSon.getLong("distance")!=0? offerJSon.getLong("distance")+" m":"":(offerJSon.getLong("distance")/1000)+" km";
		} catch (Exception e) {
		}
		return distance;
	}

	private void addTypes(ImageView catogryImageView) {
		try {
			// Only the text before the first comma counts, so "Travel, Kids" picks the travel
			// icon; an unmatched name sets no image, and a null category throws and is swallowed.
			String catogry_name = catogry.split(",")[0].trim(); 

			if (catogry_name.equals("Body")) {
				catogryImageView.setImageResource(R.drawable.body_icon);
			}else if (catogry_name.equals("Sports")) {
				catogryImageView.setImageResource(R.drawable.sport_icon);
			}else if (catogry_name.equals("Pleasure & Leisure")) {
				catogryImageView.setImageResource(R.drawable.leaisure_icon);
			}else if (catogry_name.equals("Leisure")) {
				catogryImageView.setImageResource(R.drawable.leaisure_icon);
			}else if (catogry_name.equals("Pleasure")) {
				catogryImageView.setImageResource(R.drawable.leaisure_icon);
			}else if (catogry_name.equals("Travel")) {
				catogryImageView.setImageResource(R.drawable.traverl_icon);
			}else if (catogry_name.equals("Restaurants & Bars")) {
				catogryImageView.setImageResource(R.drawable.resturent_icon);
			}else if (catogry_name.equals("Restaurants and Bars")) {
				catogryImageView.setImageResource(R.drawable.resturent_icon);
			}else if (catogry_name.equals("Kids")) {
				catogryImageView.setImageResource(R.drawable.kids_icon);
			}
		} catch (Exception e) {
		}
		
	}



	public int getSelectedOutlet(){
		return selectedOutLet;
	}

	/**
	 * Caches the row's child views so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	class OtherLocationsViewHolder {
		public TextView textViewOtherOutletName, textViewOtherOutletDistance,textViewOtherOutltAddress;
		public ImageView imageViewMArcehntIcon;
	}





}
