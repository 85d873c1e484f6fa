/*
 * Builds list rows from JSON entries, each showing the entry's "translated_currency" string, and
 * marks at most one chosen row with a selected tick and a light-gray background. The list is given
 * at construction. setSelectedCurency stores a clicked position and makes the list redraw, so
 * getView applies the highlight again. Recycled rows keep their view holder in the row's tag.
 */
package com.zalmefen.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmefen.sabbentertainer.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class AdoptorCrunciesListview extends BaseAdapter {
	private LayoutInflater layoutInflator;
	private Context activityContext;
	private ArrayList<JSONObject> countriesArrayList;
	/**
	 * A value of -1 means no row is highlighted; any other value is compared with the row position
	 * in getView.
	 */
	private int selectedCountry = -1;

	public AdoptorCrunciesListview(Context activityContext,
			ArrayList<JSONObject> currenciesArrayList) {
		this.activityContext = activityContext;
		this.countriesArrayList = currenciesArrayList;
		layoutInflator = (LayoutInflater) this.activityContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so getView is then never asked for a position.
		if (countriesArrayList != null) {
			return countriesArrayList.size();
		} else
			return 0;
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
	public View getView(int position, View convertedView, ViewGroup parent) {
		CountriesViewHolder countryItemView;
		if (convertedView == null) {
			convertedView = layoutInflator.inflate(
					R.layout.layout_countries_popup_list_item, null);
			countryItemView = new CountriesViewHolder();
			countryItemView.textViewcountryName = (TextView) convertedView
					.findViewById(R.id.textview_countryname);
			countryItemView.imageViewTick = (ImageView) convertedView
					.findViewById(R.id.imageview_selected_city);
			convertedView.setTag(countryItemView);

		} else {
			// A reused row is blanked first, so if reading the text below throws, the row shows
			// nothing instead of the previous entry's name.
			countryItemView = (CountriesViewHolder) convertedView.getTag();
			countryItemView.textViewcountryName.setText("");
			countryItemView.imageViewTick.setSelected(false);
		}
		try {
			countryItemView.textViewcountryName
					.setText(countriesArrayList.get(position).getString(
							"translated_currency"));
			// Both branches set the tick and the background, because a recycled row may still
			// carry the highlight of the position it showed before.
			if (selectedCountry != -1 && selectedCountry == position) {
				countryItemView.imageViewTick.setSelected(true);
				convertedView.setBackgroundColor(Color.LTGRAY);
			} else {
				countryItemView.imageViewTick.setSelected(false);
				convertedView.setBackgroundColor(Color.TRANSPARENT);
			}
		} catch (Exception e) {
		}
		return convertedView;
	}

	class CountriesViewHolder {

		public TextView textViewcountryName;
		public ImageView imageViewTick;

	}

	/**
	 * Passing -1 removes the highlight; notifyDataSetChanged makes the visible rows bind again
	 * with the new selection.
	 */
	public void setSelectedCurency(int clickedPosition) {
		selectedCountry = clickedPosition;
		notifyDataSetChanged();
	}
}
