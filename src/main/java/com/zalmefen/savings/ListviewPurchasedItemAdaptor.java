/*
 * Lists purchased offers from a list of JSON objects, one row each with name, date, currency and
 * price, plus a blank view of fixed height after the last row. setOffersJsaonArray supplies the
 * data and sets arraySize, which getCount and getView both use to place that spacer. With no list
 * set, the adapter reports no rows. Dates are parsed from the JSON timestamp and shown as
 * day/month/year.
 */
package com.zalmefen.savings;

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

	private int arraySize = 0;
	private ArrayList<JSONObject> offersJsaonArray;
	private LayoutInflater layoutInflator;
	private SimpleDateFormat dateTimeFormator;
	private Calendar claenderDateIns;
	private String currency;
	private Context activityContext;
	private float endElementHightInDp = 60;
	private int pixelsHeightOfLast;

	public ListviewPurchasedItemAdaptor(Context context) {
		activityContext = context;
		// Parses timestamps of the form year-month-dayThh:mm:ss followed by a time zone; this
		// formatter and the calendar below are reused for every row.
		dateTimeFormator = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz",
				Locale.ENGLISH);
		claenderDateIns = Calendar.getInstance();
		currency = LoginUserInfo.getCurrencyName(context);
		layoutInflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final float scale = context.getResources().getDisplayMetrics().density;
		// 60 dp converted to pixels with rounding: a density of 2.0 gives 120.5, which the cast
		// truncates to 120. This is the spacer's minimum height.
		pixelsHeightOfLast = (int) (endElementHightInDp * scale + 0.5f);

	}

	@Override
	public int getCount() {
		// One extra slot for the spacer, so a list of 5 reports 6 rows and position 5 is the
		// spacer.
		if (offersJsaonArray != null) {
			return arraySize + 1;
		} else {
			return 0;
		}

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
	public View getView(final int position, View v, ViewGroup vg) {

		// The spacer row is a plain View with only a minimum height, built fresh on each call.
		if (position == arraySize) {
			try {
				View tempSpaceView = new View(activityContext);
				tempSpaceView.setMinimumHeight(pixelsHeightOfLast);
				v = tempSpaceView;
			} catch (Exception e) {
			}
		} else {
			OffersViewHolder offersViewHolder;
			// When a recycled view passes this check, its tag already holds the holder. The four
			// fields are cleared so values from an earlier row do not remain when this row lacks
			// them.
			if (v != null && v.getId() == R.layout.layout_item_purchase) {
				offersViewHolder = (OffersViewHolder) v.getTag();
				offersViewHolder.purchasesOfferName.setText("");
				offersViewHolder.purchasesOfferDate.setText("");
				offersViewHolder.purchasesOfferCurrency.setText("");
				offersViewHolder.purchasesOfferPrice.setText("");
			} else {
				v = layoutInflator.inflate(R.layout.layout_item_purchase, null);
				offersViewHolder = new OffersViewHolder();
				offersViewHolder.purchasesOfferName = (TextView) v
						.findViewById(R.id.textview_purchased_offer_name);
				offersViewHolder.purchasesOfferDate = (TextView) v
						.findViewById(R.id.textview_purchase_offer_date);
				offersViewHolder.purchasesOfferCurrency = (TextView) v
						.findViewById(R.id.textview_purchase_offer_curency);
				offersViewHolder.purchasesOfferPrice = (TextView) v
						.findViewById(R.id.textview_purchase_offer_price);

				v.setTag(offersViewHolder);
			}
			try {

				// A missing name shows Unknown, while a missing price or date leaves that field
				// empty. An error while reading a row is ignored and keeps whatever was set before
				// it.
				if (offersJsaonArray.get(position).has("name")) {
					offersViewHolder.purchasesOfferName
							.setText(offersJsaonArray.get(position)
									.getString("name"));

				} else {
					offersViewHolder.purchasesOfferName.setText("Unknown");
				}
				if (offersJsaonArray.get(position).has("price")) {
					offersViewHolder.purchasesOfferPrice
							.setText(offersJsaonArray.get(position).getString(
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
		return v;

	}

	public void setOffersJsaonArray(ArrayList<JSONObject> offersJsaonArray) {
		this.offersJsaonArray = offersJsaonArray;
		// A null list leaves arraySize unchanged, but getCount still returns 0 because it checks
		// the list itself.
		if (offersJsaonArray != null) {
			arraySize = offersJsaonArray.size();
		}

	}

	private String getFormatedDate(JSONObject stringDate) {
		String s = "";
		try {
			Date formatedDat = dateTimeFormator.parse(stringDate
					.getString("date"));
			claenderDateIns.setTime(formatedDat);
			// MONTH is zero-based, hence the +1. The fields are not zero-padded, so the seventh of
			// March gives 7/3/ followed by the year. A parse failure returns an empty string.
			s = claenderDateIns.get(Calendar.DAY_OF_MONTH)
					+ "/"
					+ (claenderDateIns.get(Calendar.MONTH) + 1)
					+ "/"
					+ claenderDateIns.get(Calendar.YEAR);

		} catch (Exception e) {
		}

		return s;
	}

	/**
	 * Keeps a row's TextViews in the view tag so findViewById runs only when a row is inflated.
	 */
	public class OffersViewHolder {
		public TextView purchasesOfferName;
		public TextView purchasesOfferDate;
		public TextView purchasesOfferCurrency;
		public TextView purchasesOfferPrice;
	}
}
