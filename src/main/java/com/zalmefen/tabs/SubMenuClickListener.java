/*
 * Three submenu callbacks, including country selection, each taking no arguments and returning
 * nothing.
 */
package com.zalmefen.tabs;

public interface SubMenuClickListener {

	public void onCountrySelected();

	public void subAcountItemClick();

	public void subOtherCountryItemClick();
}
