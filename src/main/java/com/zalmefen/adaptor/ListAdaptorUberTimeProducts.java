/*
 * Lists Uber products with the pickup wait turned into whole minutes, one row per entry given to
 * setProductsArray. It uses the same row layout and view ids as the price list adapter, but fills
 * the second text from a format string. The context is kept only to read that string resource on
 * each bind.
 */
package com.zalmefen.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalmefen.models.ModelUberTimeApiResult.ModelUberTimeObject;
import com.zalmefen.sabbentertainer.R;

import java.util.List;
import java.util.Locale;

/**
 * Uber products with their pickup time in minutes.
 */
public class ListAdaptorUberTimeProducts extends BaseAdapter {

	private Context activityContext;
	private LayoutInflater layoutInflator;
	private List<ModelUberTimeObject> productsList;

	public ListAdaptorUberTimeProducts(Context context) {
		this.activityContext = context;
		layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setProductsArray(List<ModelUberTimeObject> products) {
		this.productsList = products;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Zero rows until setProductsArray supplies a list.
		return (productsList != null) ? productsList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return productsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProductViewHolder productViewHolder;
		if (convertView == null) {
			convertView = layoutInflator.inflate(R.layout.layout_uber_product_item, parent, false);
			productViewHolder = new ProductViewHolder();
			productViewHolder.textViewName = (TextView) convertView.findViewById(R.id.textview_uber_product_name);
			productViewHolder.textViewEstimate = (TextView) convertView.findViewById(R.id.textview_uber_product_estimate);
			convertView.setTag(productViewHolder);
		} else {
			productViewHolder = (ProductViewHolder) convertView.getTag();
		}
		ModelUberTimeObject product = productsList.get(position);
		// seconds to minutes, at least one as on the outlet detail
		long mints = product.getEstimate() / 60;
		// Integer division drops the remainder: 150 s gives 2, and 59 s gives 0, which is raised
		// to 1, so a near arrival never reads as zero minutes.
		if (mints < 1)
			mints = 1;
		productViewHolder.textViewName.setText(product.getDisplay_name());
		// R.string.in_mints gets the minute count as its one argument; Locale.ENGLISH keeps the
		// digits ASCII whatever the device language.
		productViewHolder.textViewEstimate.setText(String.format(Locale.ENGLISH,
				activityContext.getResources().getString(R.string.in_mints), mints));
		return convertView;
	}

	private class ProductViewHolder {
		public TextView textViewName;
		public TextView textViewEstimate;
	}
}
