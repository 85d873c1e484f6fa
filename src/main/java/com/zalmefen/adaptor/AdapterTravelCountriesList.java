/*
 * Feeds an ExpandableListView with regions as group rows and each region's countries as child
 * rows. A group position indexes regionsTitles, and that title is the key into countriesHashMap
 * for the group's children, so the two collections must be passed in together and kept in step. A
 * lookup that fails, from a bad position, a title missing from the map or a null collection, ends
 * as null, zero or a blank row instead of an exception. Rows are recycled through view holders
 * stored as view tags.
 */
package com.zalmefen.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zalmefen.models.ModelTravelCountry;
import com.zalmefen.sabbentertainer.R;

import java.util.HashMap;
import java.util.List;

/**
 * Travel countries list: regions as groups, their countries as children.
 */
public class AdapterTravelCountriesList extends BaseExpandableListAdapter {

	private LayoutInflater layoutInflator;
	private List<String> regionsTitles;
	private HashMap<String, List<ModelTravelCountry>> countriesHashMap;

	public AdapterTravelCountriesList(Context activityContext, List<String> regions,
			HashMap<String, List<ModelTravelCountry>> countriesMap) {
		this.regionsTitles = regions;
		this.countriesHashMap = countriesMap;
		this.layoutInflator = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Swaps both collections without notifying the list; the caller must call notifyDataSetChanged
	 * afterwards for the rows to be rebuilt.
	 */
	public void setAdaptorData(List<String> regions, HashMap<String, List<ModelTravelCountry>> countriesMap) {
		this.regionsTitles = regions;
		this.countriesHashMap = countriesMap;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		try {
			// Goes from region index to title to country list to country: with titles [Asia,
			// Europe], group 1 reads countriesHashMap.get("Europe").get(childPosition). Any
			// failure along the chain, such as a title with no map entry, returns null.
			return countriesHashMap.get(regionsTitles.get(groupPosition)).get(childPosition);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups, since the first child of every group is 0; hasStableIds
		// returns false, so the list does not rely on them.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		try {
			NameViewHolder nameViewHolder;
			// The tag type is checked, not just null, so only a view inflated here as a country
			// row is reused.
			if (convertView != null && convertView.getTag() instanceof NameViewHolder) {
				nameViewHolder = (NameViewHolder) convertView.getTag();
				// reseting data
				nameViewHolder.textViewName.setText("");
			} else {
				convertView = layoutInflator.inflate(R.layout.layout_countries_list_item, parent, false);
				nameViewHolder = new NameViewHolder();
				nameViewHolder.textViewName = (TextView) convertView.findViewById(R.id.textview_countryname);
				convertView.setTag(nameViewHolder);
			}
			ModelTravelCountry country = (ModelTravelCountry) getChild(groupPosition, childPosition);
			// When the country or its name is null the row stays blank, because the recycled text
			// was cleared above.
			if (country != null && country.getName() != null)
				nameViewHolder.textViewName.setText(country.getName());
		} catch (Exception e) {
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		try {
			// A region with no map entry, or a null map or list, counts as zero children.
			return countriesHashMap.get(regionsTitles.get(groupPosition)).size();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		try {
			return regionsTitles.get(groupPosition);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public int getGroupCount() {
		try {
			return regionsTitles.size();
		} catch (Exception e) {
		}
		// A null regionsTitles gives zero groups, so an adapter built before its data arrives
		// shows an empty list.
		return 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		try {
			TitleViewHolder speratorViewHolder;
			// Same recycling rule as the child rows, with the title layout and its holder.
			if (convertView != null && convertView.getTag() instanceof TitleViewHolder) {
				speratorViewHolder = (TitleViewHolder) convertView.getTag();
				// reseting data
				speratorViewHolder.textViewTitle.setText("");
			} else {
				convertView = layoutInflator.inflate(R.layout.layout_item_sperator, parent, false);
				speratorViewHolder = new TitleViewHolder();
				speratorViewHolder.textViewTitle = (TextView) convertView.findViewById(R.id.textview_sperator_text);
				convertView.setTag(speratorViewHolder);
			}
			// The recycled title was cleared above, so a failed lookup leaves it blank rather than
			// showing the previous region.
			speratorViewHolder.textViewTitle.setText(regionsTitles.get(groupPosition));
		} catch (Exception e) {
		}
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

	// View Holder for a country
	private class NameViewHolder {
		public TextView textViewName;
	}

	// View Holder for a region title
	private class TitleViewHolder {
		public TextView textViewTitle;
	}
}
