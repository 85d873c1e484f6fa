/*
 * Declares four callbacks for done, purchase and text-change events, each with a view id and a
 * string tag.
 */
package com.zalmefen.outlets;

public interface InterfacePopupRedeemListener {

	public void onDoneBtnClicked(int viewId, String tag);
	
	public void onDoneSuccessBtnClicked(int viewId, String tag);
	
	public void onDoneTextChnaged(String text, int viewId, String tag);

	public void onPurchaseBtnClicked(int viewId, String tag);
}
