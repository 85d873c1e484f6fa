/*
 * Shows Uber products with their price estimate text, one row per entry of the list handed to
 * setProductsArray. Until that list is set the adapter reports no rows. Each row's name and
 * estimate views are looked up once, on inflation, and kept in a ProductViewHolder tag for reuse.
 */
package com.zalmefen.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalmefen.models.ModelUberPriceApiResult.ModelUberPriceObject;
import com.zalmefen.sabbentertainer.R;

import java.util.List;

/**
 * Uber products with their price estimate.
 */
public class ListAdaptorUberProducts extends BaseAdapter {

	private LayoutInflater layoutInflator;
	private List<ModelUberPriceObject> productsList;

	public ListAdaptorUberProducts(Activity activityContext) {
		layoutInflator = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setProductsArray(List<ModelUberPriceObject> products) {
		this.productsList = products;
		// Keeps the list by reference and asks the attached list view to redraw at once.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list means zero rows, so getView and getItem are not asked for a position before
		// data arrives.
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
			// Recycled rows were inflated above, with this holder set as their tag.
			productViewHolder = (ProductViewHolder) convertView.getTag();
		}
		ModelUberPriceObject product = productsList.get(position);
		productViewHolder.textViewName.setText(product.getDisplay_name());
		// The estimate is shown as the text the API gave, unformatted.
		productViewHolder.textViewEstimate.setText(product.getEstimate());
		return convertView;
	}

	private class ProductViewHolder {
		public TextView textViewName;
		public TextView textViewEstimate;
	}
}
