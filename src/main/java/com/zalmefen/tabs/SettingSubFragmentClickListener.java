/*
 * Five click callbacks, one per settings entry, each taking no arguments and returning nothing.
 */
package com.zalmefen.tabs;

public interface SettingSubFragmentClickListener {

	public void myInfoClicked();

	public void resetCodeClicked();

	public void termsAndConditionsClicked();

	public void termsRulesOfUseClicked();

	public void termsRulesOfHotelClicked();

}
