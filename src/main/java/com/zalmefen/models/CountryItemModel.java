package com.zalmefen.models;

/**
 * A residential country as stored in the countries table.
 */
public class CountryItemModel {

	private String id;
	private String name;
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

	public String getShortname() {
		return shortname;
	}

	public void setShortname(String shortname) {
		this.shortname = shortname;
	}
}
