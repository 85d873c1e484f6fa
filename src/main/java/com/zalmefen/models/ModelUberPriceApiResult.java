package com.zalmefen.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of Uber's price estimates: {"prices":[{product_id,display_name,estimate,...}]}.
 */
public class ModelUberPriceApiResult {

	@SerializedName("prices")
	private List<ModelUberPriceObject> results;

	public List<ModelUberPriceObject> getResults() {
		return results;
	}

	public static class ModelUberPriceObject {

		private String product_id;
		private String display_name;
		// Price range as Uber shows it, e.g. "$13-17"
		private String estimate;

		public String getProduct_id() {
			return product_id;
		}

		public String getDisplay_name() {
			return display_name;
		}

		public String getEstimate() {
			return estimate;
		}
	}
}
