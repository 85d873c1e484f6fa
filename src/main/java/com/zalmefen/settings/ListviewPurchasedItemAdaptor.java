/*
 * Turns purchase records, held as JSON objects, into list rows that show the name, a
 * day/month/year date, the price and the logged-in user's currency name, plus one blank spacer row
 * at the end. setOffersJsaonArray sets the data and caches its size, and getCount and getView use
 * that size to place the spacer. The cached size is not updated if the list changes later, until
 * it is set again. The currency name is read once, in the constructor, and shown on every row.
 */
package com.zalmefen.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.sabbentertainer.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ListviewPurchasedItemAdaptor extends BaseAdapter {
	private SimpleDateFormat dateTimeFormator;
	/**
	 * One Calendar is shared by every getFormatedDate call instead of creating one per row.
	 */
	private Calendar claenderDateIns;
	private LayoutInflater layoutInflator;
	private ArrayList<JSONObject> offersJsaonArray;
	private Context activityContext;
	private String currency;
	/**
	 * Set in setOffersJsaonArray; the spacer row sits at exactly this position.
	 */
	private int arraySize = 0;
	private int pixelsHeightOfLast;
	private float endElementHightInDp = 60;
	public ListviewPurchasedItemAdaptor(Context context) {
		activityContext = context;
		dateTimeFormator = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssz", Locale.ENGLISH);
		claenderDateIns = Calendar.getInstance();
		currency = LoginUserInfo.getCurrencyName(activityContext);
		
		
		layoutInflator = (LayoutInflater) activityContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		final float scale = activityContext.getResources().getDisplayMetrics().density;
		// Converts 60dp to pixels, rounding to nearest: at density 1.5 this is 60*1.5+0.5 = 90.5,
		// cast to 90; at density 2.0 it becomes 120.
		pixelsHeightOfLast = (int)(endElementHightInDp * scale + 0.5f);
		
		
	}

	// One extra row at the end is an empty spacer view
	@Override
	public int getCount() {
		if (offersJsaonArray != null) {
			// The count includes the spacer, so an empty but non-null list still gives one row,
			// the spacer at position 0.
			return arraySize +1;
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
		// Only the spacer row has this position; it always gets a new plain View rather than
		// reusing convertedView.
		if(position == arraySize)
		{
			try {
				View tempSpaceView = new View(activityContext);
				tempSpaceView.setMinimumHeight(pixelsHeightOfLast);
				convertedView = tempSpaceView;
			} catch (Exception e) {
			}
			
		}
		else {

			OffersViewHolder offersViewHolder;

			// A recycled view is reused only when its id equals this value; otherwise a new row is
			// inflated. A spacer View has no id set, so it is never reused as a record row.
			if (convertedView != null
					&& convertedView.getId() == R.layout.layout_item_purchase) {
				offersViewHolder = (OffersViewHolder) convertedView.getTag();
				// Price and date are only set when present in the JSON, so they are cleared first;
				// otherwise a reused row would show the previous record's values.
				offersViewHolder.purchasesOfferName.setText("");
				offersViewHolder.purchasesOfferDate.setText("");
				offersViewHolder.purchasesOfferCurrency.setText("");
				offersViewHolder.purchasesOfferPrice.setText("");

			} else {
				convertedView = layoutInflator.inflate(
						R.layout.layout_item_purchase, null);
				offersViewHolder = new OffersViewHolder();
				offersViewHolder.purchasesOfferName = (TextView) convertedView
						.findViewById(R.id.textview_purchased_offer_name);
				offersViewHolder.purchasesOfferDate = (TextView) convertedView
						.findViewById(R.id.textview_purchase_offer_date);
				offersViewHolder.purchasesOfferCurrency = (TextView) convertedView
						.findViewById(R.id.textview_purchase_offer_curency);
				offersViewHolder.purchasesOfferPrice = (TextView) convertedView
						.findViewById(R.id.textview_purchase_offer_price);
				convertedView.setTag(offersViewHolder);
			}
			try {
				if (offersJsaonArray.get(position).has("name"))
					offersViewHolder.purchasesOfferName
							.setText(offersJsaonArray.get(position).getString(
									"name"));
				else {
					// A record with no name shows the literal text "Unknown" instead of a blank.
					offersViewHolder.purchasesOfferName.setText("Unknown");
				}
				if (offersJsaonArray.get(position).has("price")) {
					
					offersViewHolder.purchasesOfferPrice.setText(offersJsaonArray.get(position).getString(
							"price"));
				}
				if (offersJsaonArray.get(position).has("date")) {
					offersViewHolder.purchasesOfferDate
							.setText(getFormatedDate(offersJsaonArray
									.get(position)));
				}
				offersViewHolder.purchasesOfferCurrency.setText(currency);
			} catch (Exception e) {
			}

		}

		return convertedView;
	}

	public void setOffersJsaonArray(ArrayList<JSONObject> offersJsaonArray) {
		// With a null argument, arraySize keeps its old value, but getCount returns 0, so no rows
		// are asked for.
		this.offersJsaonArray = offersJsaonArray;
		if (offersJsaonArray != null)
			this.arraySize = offersJsaonArray.size();
	}

	/**
	 * Parses "date" using the formatter built in the constructor; a missing key or a parse failure
	 * is caught and returns an empty string.
	 */
	private String getFormatedDate(JSONObject stringDate) {
		String formatedDate = "";
		try {
			Date formatedDat = dateTimeFormator
					.parse(stringDate.getString("date"));
			claenderDateIns.setTime(formatedDat);
			// Calendar.MONTH counts from 0, hence the +1. Day and month are not zero-padded, so
			// the result looks like 5/3/ followed by the year.
			formatedDate = claenderDateIns.get(Calendar.DAY_OF_MONTH) + "/"
					+ (claenderDateIns.get(Calendar.MONTH) + 1) + "/"
					+ claenderDateIns.get(Calendar.YEAR);
		} catch (Exception e) {
			
		}
		return formatedDate;

	}
	

	public class OffersViewHolder {

		public TextView purchasesOfferName;
		public TextView purchasesOfferDate;
		public TextView purchasesOfferPrice;
		public TextView purchasesOfferCurrency;
		
	}

}
