/*
 * Backs an expandable list whose groups are separator titles and whose children are JSON objects
 * shown by their "name" value, with a tick on one remembered child. Group and child lookups go
 * through the SparseArray keyed by group position, so callers must key it 0 to n-1 to match the
 * title list. setAdaptorData swaps both sources and setSelectedItem moves the tick, and neither
 * redraws the list. Exceptions while rendering are caught, so a bad entry yields a placeholder or
 * stale row instead of a crash.
 */
package com.zalmefen.startup;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmefen.sabbentertainer.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class CountriesListExpandableAdator extends BaseExpandableListAdapter {
	
	
	private LayoutInflater layoutInflator;
	/**
	 * The key is the group position, and each list holds that group's children in display order.
	 */
	private SparseArray<ArrayList<JSONObject>> redeemedOffersJsonsHashMap;
	private ArrayList<String> speratorTitlesDate;
	/**
	 * -1 in both selection fields matches no position, so no tick shows until setSelectedItem
	 * records one.
	 */
	private int selectedGroup=-1;
	private int selectedChild=-1;
	public CountriesListExpandableAdator(Context activityContext,
			ArrayList<String> speratorTitles, SparseArray<ArrayList<JSONObject>> countriesJsonsHashMap) {
		
		this.speratorTitlesDate = speratorTitles;
		this.redeemedOffersJsonsHashMap = countriesJsonsHashMap;
		this.layoutInflator = 
	                (LayoutInflater) activityContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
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
			boolean isLastChild, View convertView, ViewGroup parent) {

		try{
			NameViewHolder nameViewHolder;

			if(convertView==null){

				convertView=layoutInflator.inflate( R.layout.layout_countires_item_white,null );
				nameViewHolder=new NameViewHolder();
				nameViewHolder.textViewName=(TextView)convertView.findViewById(R.id.textview_countryname);
				nameViewHolder.imageViewTick=(ImageView)convertView.findViewById(R.id.imageview_selected_city);
				convertView.setTag(nameViewHolder);
				
			}
			else{
				// The holder stored with setTag on first inflation lets a recycled row skip the
				// findViewById lookups.
				nameViewHolder=(NameViewHolder)convertView.getTag();
				
				//reseting data
				nameViewHolder.textViewName.setText("Name Value");
				// Resetting clears a tick left from the row's previous position, and only the
				// matching group and child set it again below.
				nameViewHolder.imageViewTick.setSelected(false);
			}
			if(selectedGroup==groupPosition && selectedChild==childPosition){
				nameViewHolder.imageViewTick.setSelected(true);
			}

			//setting data
    		if(redeemedOffersJsonsHashMap.get(groupPosition).get(childPosition).has("name") )
    			nameViewHolder.textViewName.setText(redeemedOffersJsonsHashMap.get(groupPosition).get(childPosition).getString("name"));
    		else
    			nameViewHolder.textViewName.setText("Unknown");
    		
		}
		catch (Exception e) {
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		try {
			// SparseArray.get returns null for a missing key, so a group without an entry throws
			// here and reports 0 children.
			return redeemedOffersJsonsHashMap.get( groupPosition ).size();
		} catch ( Exception e ) {
			return 0;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		try{
			// The count comes from the map, not the title list: with keys {0, 2} this reports 2
			// groups, and group 1 then has no children.
			return redeemedOffersJsonsHashMap.size();
		}catch (Exception e) {
		}
		return 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		try {
			TitleViewHolder speratorViewHolder;

			if( convertView != null && convertView.getId()==R.layout.layout_item_sperator ) {	
				speratorViewHolder = (TitleViewHolder) convertView.getTag();

				//reseting data
				speratorViewHolder.textViewTitle.setText( "" );
			}
			else {
				convertView = layoutInflator.inflate( R.layout.layout_item_sperator, null );
				speratorViewHolder = new TitleViewHolder();
				speratorViewHolder.textViewTitle = (TextView) convertView.findViewById( R.id.textview_sperator_text );
			}

			//data tobe shown on View
			speratorViewHolder.textViewTitle.setText( speratorTitlesDate.get( groupPosition ) );
		} catch (Exception e) {
		}
		// If the title list is shorter than the group count, get throws, the exception is
		// swallowed and the row keeps whatever text it had.
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	//View Holder for Name
	private class NameViewHolder{
		public TextView textViewName;
		public ImageView imageViewTick;

	}
	//View Holder for Title
	public class TitleViewHolder{
		public TextView textViewTitle;
	}
	/**
	 * Replaces both sources without notifying the list, so the caller must trigger a refresh, and
	 * the selection indexes stay as they were.
	 */
	public void setAdaptorData( ArrayList<String> monthsArrayList, SparseArray<ArrayList<JSONObject>> monthsDataHashMap ) {
		
		this.redeemedOffersJsonsHashMap = monthsDataHashMap;
		this.speratorTitlesDate = monthsArrayList;
	}
	public void setSelectedItem(int groupPosition, int childPosition)
	{
		// Only group 0 can hold the selection, and calls for any other group leave the previous
		// selection unchanged.
		if(groupPosition==0){
			selectedGroup=groupPosition;
			selectedChild=childPosition;
		}
	}
}
