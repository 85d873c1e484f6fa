package com.zalmefen.models;

/**
 * A travel country of the countries list, grouped by its region.
 */
public class ModelTravelCountry extends CountryItemModel {

	private String region;

	public void setRegion(String region) {
		this.region = region;
	}
}
