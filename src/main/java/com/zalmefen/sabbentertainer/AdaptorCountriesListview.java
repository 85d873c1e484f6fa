package com.zalmefen.sabbentertainer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class AdaptorCountriesListview extends BaseAdapter {

	/** The activity context. */
	private Context activityContext;

	/** The countries array list. */
	private ArrayList<JSONObject> countriesArrayList;

	/** The select country position. */
	private int selectedCountry = -1;

	/** The layout inflator variable.*/
	private LayoutInflater layoutInflator;

	/**
	 * Instantiates a new adaptor countries listview.
	 * 
	 * @param sContext
	 *            the s context
	 * @param pCountriesArray
	 *            the p result array
	 */
	public AdaptorCountriesListview(Context sContext, ArrayList<JSONObject> pCountriesArray) {
		this.activityContext = sContext;
		this.countriesArrayList = pCountriesArray;

		layoutInflator = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return (countriesArrayList != null) ? countriesArrayList.size() : 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View row, ViewGroup group) {
		final CountriesViewHolder countryItemView;

		if (row == null) {
			row = layoutInflator.inflate(R.layout.layout_countries_list_item, null);
			countryItemView = new CountriesViewHolder();
			countryItemView.textViewcountryName = (TextView) row.findViewById(R.id.textview_countryname);
			countryItemView.imageViewTick = (ImageView) row.findViewById(R.id.imageview_selected_city);
			row.setTag(countryItemView);
		} else {
			countryItemView = (CountriesViewHolder) row.getTag();
			// reset to handle the recycle views.
			countryItemView.textViewcountryName.setText("");
			countryItemView.imageViewTick.setSelected(false);

		}
		try {
			countryItemView.textViewcountryName.setText(countriesArrayList.get(position).getString("name"));
			if (selectedCountry != -1 && selectedCountry == position) {
				countryItemView.imageViewTick.setSelected(true);
				row.setBackgroundColor(Color.LTGRAY);// value changed.
			} else {
				countryItemView.imageViewTick.setSelected(false);
				row.setBackgroundColor(Color.TRANSPARENT);// value reset.
			}

		} catch (Exception e) {
		}
		return row;
	}

	/**
	 * Sets the selected country.
	 * 
	 * @param clickedPostion
	 *            the new selected country position
	 */
	public void setSelectedCountry(int clickedPostion) {
		this.selectedCountry = clickedPostion;
		notifyDataSetChanged();
	}

	/**
	 * The local class for the holder the views used to display content .
	 */
	class CountriesViewHolder {
		public TextView textViewcountryName;
		public ImageView imageViewTick;
	}

}
