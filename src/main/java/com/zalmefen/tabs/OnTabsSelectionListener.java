/*
 * Callbacks for selecting the saving or account tab and passing an offer page number.
 */
package com.zalmefen.tabs;

public interface OnTabsSelectionListener {
    public void setSavingTabSelected();

    public void setAccountTabSelected();

    public void setCurrentOfferList(int currentPage);
}
