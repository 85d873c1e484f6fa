/*
 * Gson target for a time-estimate answer: the "times" array fills results, and each entry keeps
 * only its display name and estimate. A body without "times" leaves results null.
 */
package com.zalmefen.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of Uber's time estimates: {"times":[{product_id,display_name,estimate},...]}.
 */
public class ModelUberTimeApiResult {

	@SerializedName("times")
	private List<ModelUberTimeObject> results;

	public List<ModelUberTimeObject> getResults() {
		return results;
	}

	public static class ModelUberTimeObject {

		private String display_name;
		// Pickup time in seconds
		private long estimate;

		public String getDisplay_name() {
			return display_name;
		}

		/**
		 * A missing estimate reads as 0, and Gson throws on a non-numeric one.
		 */
		public long getEstimate() {
			return estimate;
		}
	}
}
