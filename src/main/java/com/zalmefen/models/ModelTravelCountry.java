package com.zalmefen.models;

/**
 * A travel country of the countries list, grouped by its region.
 */
public class ModelTravelCountry {

	private String id;
	private String name;
	private String region;
	private String shortname;

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getShortname() {
		return shortname;
	}

	public void setShortname(String shortname) {
		this.shortname = shortname;
	}
}
