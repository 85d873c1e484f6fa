/*
 * Shows one offer in a popup and runs its redemption. The caller fills it from merchant and offer
 * JSON, sets the customer PIN and a listener, then switches it between states such as PIN entry,
 * locked/purchase, redeemed and success. PIN entry uses four one-character fields. onTextChanged,
 * onFocusChange and onKey share the inputPin string to mask digits with "*", keep focus on the
 * next empty field and handle delete. The first four digits are checked against the customer PIN
 * held here; after a match, the next four are handed to the listener as the merchant PIN, and the
 * button's tag decides which listener callback a click fires.
 */
package com.zalmefen.outlets;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.common.WebviewDialog;
import com.zalmefen.sabbentertainer.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Acts as its own click, text, focus and key listener, so every PIN field and button routes back
 * into the methods below; they tell the cases apart by comparing the view or by the length of
 * inputPin.
 */
public class OfferDetailDialog extends Dialog implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener, DialogInterface.OnKeyListener {

	private ImageView imageViewCloseDialog;
	private Button btnDone;
	private EditText editTextFirstNum, editTextSecNum, editTextThirdNum, editTextFourthNum;
	private DecimalFormat numberformatter;
	/**
	 * Button tag values. TAG_DONE makes the next click report success and close, and TAG_PURHCHSE
	 * reports a purchase and closes. Any other tag, including null, reports a redeem request and
	 * leaves the dialog open.
	 */
	private static final String TAG_DONE = "1";
	private static final String TAG_PURHCHSE = "2";
	private InterfacePopupRedeemListener btnPopUpLostener;
	/**
	 * False while the customer PIN is awaited; set true once it matches, after which a full
	 * four-digit entry is treated as the merchant PIN. Nothing in this class sets it back to
	 * false.
	 */
	private boolean isCustomerChecked = false;
	/**
	 * Compared whole against the four typed digits, so while it keeps the default "0" no entry can
	 * match; setUserPinCode replaces it.
	 */
	private String userPin = "0";
	private int offerItemPostion;
	private String mapGroupKey;
	/**
	 * Time in ms of the last back press; it starts at 0, so the first press only shows the toast.
	 */
	private long backPressed;
	private String marchentName = "";
	private Context context;
	/**
	 * Digits typed so far. Its length picks which field is masked, which field gets focus, and
	 * when the PIN is checked.
	 */
	private String inputPin = "";
	private String transectionId;
	private Toast toastToExit;
	private TextView textViewRestriction, textViewtermsAndCondition, textViewOffersRules, textViewRefNo, textViewCustomerName, textViewOfferSaving;
	private LinearLayout layoutRedeemRefCode, layoutSavingContainer;
	private static final int TYPE_TRAVEL = 1;
	/**
	 * 0 for ordinary offers, TYPE_TRAVEL once setDialogForTravel runs; it picks the rules page and
	 * the English texts shown after the customer PIN matches.
	 */
	private int dialogType = 0;
	private RelativeLayout layoutPopUpConatner;
	private String currentOfferID;
	/**
	 * Held in a field so the OK listener created in showErrorDialog can dismiss it; each error
	 * replaces the reference.
	 */
	private Dialog dialogGeneral;

	/**
	 * offerItemPsno and key are only stored, to be handed back unchanged in every listener
	 * callback.
	 */
	public OfferDetailDialog(Context context, int offerItemPsno, String key) {
		super(context, R.style.dialog_style_animation);
		setContentView(R.layout.layout_popup_offer_redeem);
		setCanceledOnTouchOutside(false);
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
		// English symbols keep ',' as the grouping mark on any device locale. With no fraction
		// part in the pattern, savings show as whole numbers, e.g. 1234567 becomes 1,234,567.
		numberformatter = new DecimalFormat("###,###,###,###", otherSymbols);
		this.context = context;
		this.offerItemPostion = offerItemPsno;
		this.mapGroupKey = key;
		// Views must be bound before the key listener is set, since every callback below uses
		// these fields.
		setScreenViews();
		setOnKeyListener(this);
		try {
			// Resizes the window when the keyboard opens so the PIN fields stay visible; any
			// failure is ignored.
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} catch (Exception e) {
		}
	}

	/**
	 * Finds each view in the layout set by the constructor, so it must run after setContentView.
	 * All four PIN fields get this dialog as text and focus listener, and the terms link and rules
	 * text get it as click listener.
	 */
	private void setScreenViews() {
		imageViewCloseDialog = (ImageView) findViewById(R.id.imageview_close_popup);
		imageViewCloseDialog.setOnClickListener(this);
		btnDone = (Button) findViewById(R.id.btn_redeem);
		btnDone.setOnClickListener(this);
		layoutPopUpConatner = (RelativeLayout) findViewById(R.id.layout_redeem_popus_contaner);
		layoutSavingContainer = (LinearLayout) findViewById(R.id.layout_saving_container);
		layoutPopUpConatner.setBackgroundResource(R.drawable.blue_light_bg_nine);

		editTextFirstNum = (EditText) findViewById(R.id.edittext_first_code_no_redeem);
		editTextFirstNum.addTextChangedListener(this);
		editTextFirstNum.setOnFocusChangeListener(this);

		editTextSecNum = (EditText) findViewById(R.id.edittext_sec_code_no_redeem);
		editTextSecNum.addTextChangedListener(this);
		editTextSecNum.setOnFocusChangeListener(this);

		editTextThirdNum = (EditText) findViewById(R.id.edittext_third_code_no_redeem);
		editTextThirdNum.addTextChangedListener(this);
		editTextThirdNum.setOnFocusChangeListener(this);

		editTextFourthNum = (EditText) findViewById(R.id.edittext_fourth_code_no_redeem);
		editTextFourthNum.addTextChangedListener(this);
		editTextFourthNum.setOnFocusChangeListener(this);

		this.textViewCustomerName = (TextView) findViewById(R.id.textView_custoer_name);
		this.textViewtermsAndCondition = (TextView) findViewById(R.id.textview_ofers_rules_condi_link);
		textViewtermsAndCondition.setOnClickListener(this);
		this.textViewOffersRules = (TextView) findViewById(R.id.textview_ofers_rules);
		textViewOffersRules.setOnClickListener(this);
		this.layoutRedeemRefCode = (LinearLayout) findViewById(R.id.layout_redeem_ref_container);
		this.textViewRefNo = (TextView) findViewById(R.id.textview_refernce_code);
		this.textViewRestriction = (TextView) findViewById(R.id.textview_offer_restriction);
		this.textViewOfferSaving = (TextView) findViewById(R.id.textView_offer_saving);
	}

	@Override
	public void onClick(View v) {
		if (v == imageViewCloseDialog) {
			try {
				FlurryAgent.logEvent("EventRedemptionCloseAction");
			} catch (Exception e) {
			}
			try {
				// Hides the keyboard through the first PIN field's window token before cancelling,
				// so it does not stay open after the dialog goes.
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editTextFirstNum.getWindowToken(), 0);
			} catch (Exception e1) {
			}
			cancel();
		} else if (v == btnDone) {
			if (btnDone.getTag() != null && btnDone.getTag().toString().equals(TAG_DONE)) {
				if (btnPopUpLostener != null) {
					btnPopUpLostener.onDoneSuccessBtnClicked(offerItemPostion, mapGroupKey);
				}
				this.cancel();
			} else if (btnDone.getTag() != null && btnDone.getTag().toString().equals(TAG_PURHCHSE)) {
				if (btnPopUpLostener != null) {
					btnPopUpLostener.onPurchaseBtnClicked(offerItemPostion, mapGroupKey);
				}
				try {
					FlurryAgent.logEvent("EventRedemptionCardPurchaseAction");
				} catch (Exception e2) {
				}
				this.cancel();
			} else {
				if (btnPopUpLostener != null) {
					btnPopUpLostener.onDoneBtnClicked(offerItemPostion, mapGroupKey);
				}
				try {
					FlurryAgent.logEvent("EventRedemptionCardRedeemAction");
				} catch (Exception e) {
				}
			}
		} else if (v == textViewtermsAndCondition) {
			try {
				WebviewDialog webViewDialog = new WebviewDialog(getContext());
				webViewDialog.setCanceledOnTouchOutside(true);
				// Travel offers open the hotel rules page. Both URLs carry the user's language and
				// a fixed company code as query parameters.
				if (dialogType == TYPE_TRAVEL) {
					webViewDialog.setTitle(getContext().getResources().getString(R.string.hotal_rules_of_use));
					webViewDialog.loadPage(WebservicesLinks.getHotalRulesLinks() + "?language=" + LoginUserInfo.getUserLanguage(getContext()) + "&wlcompany=" + "SAAB");
				} else {
					webViewDialog.setTitle(getContext().getResources().getString(R.string.rules_of_use));
					webViewDialog.loadPage(WebservicesLinks.getRulesLinks() + "?language=" + LoginUserInfo.getUserLanguage(getContext()) + "&wlcompany=" + "SAAB");
				}
				webViewDialog.show();
			} catch (Exception e) {
			}
		}
	}

	private void setDialogOfferName(String name) {
		try {
			TextView title = (TextView) findViewById(R.id.textview_offername);
			title.setText(name);
		} catch (Exception e) {
		}
	}

	private void setDialogOfferDetail(String details) {
		try {
			TextView details_text = (TextView) findViewById(R.id.textview_detail);
			details_text.setText(details);
		} catch (Exception e) {
		}
	}

	void setDialogOfferValidDate(String validaityTillDate) {
		try {
			// Runs first and, for trial users near expiry, may replace the button's text and clear
			// its tag.
			setUserMemberExpiryText();
			TextView txtValiDity = (TextView) findViewById(R.id.textview_offer_validaity_popup);
			txtValiDity.setText(validaityTillDate);
		} catch (Exception e) {
		}
	}

	public void setDialogOfferMarchentIcon(Drawable marchentDraw) {
		try {
			ImageView appIconImage = (ImageView) findViewById(R.id.imageview_marchent_icon);
			appIconImage.setImageDrawable(marchentDraw);
		} catch (Exception e) {
		}
	}

	/**
	 * Switches to travel mode. dialogType then picks the hotel rules page and the travel English
	 * texts used after the customer PIN matches.
	 */
	private void setDialogForTravel() {
		this.dialogType = TYPE_TRAVEL;
		this.textViewOffersRules.setText(getContext().getResources().getString(R.string.advance_reserv));
		textViewtermsAndCondition.setText(Html.fromHtml("<u>" + getContext().getResources().getString(R.string.see_hotal_rules_of_use) + "</u>"));
	}

	/**
	 * Used after the customer PIN matches, replacing the rules texts and customer line with their
	 * English forms.
	 */
	private void setDialogForEngTravelOffer() {
		try {
			this.textViewOffersRules.setText(getContext().getResources().getString(R.string.advance_reserv_en));
			textViewtermsAndCondition.setText(Html.fromHtml("<u>" + getContext().getResources().getString(R.string.see_hotal_rules_of_use_en) + "</u>"));
			this.textViewCustomerName.setText(String.format(getContext().getResources().getString(R.string.customer_en), LoginUserInfo.getFirstName(getContext()) + " " + LoginUserInfo.getLastName(getContext())));
		} catch (Exception e) {
		}
	}

	private void setDialogForEngNormalOffer() {
		try {
			this.textViewOffersRules.setText(getContext().getResources().getString(R.string.offers_are_subject_en));
			textViewtermsAndCondition.setText(Html.fromHtml("<u>" + getContext().getResources().getString(R.string.see_rules_for_all_en) + "</u>"));
			this.textViewCustomerName.setText(String.format(getContext().getResources().getString(R.string.customer_en), LoginUserInfo.getFirstName(getContext()) + " " + LoginUserInfo.getLastName(getContext())));
		} catch (Exception e) {
		}
	}

	public void setUserPinCode(String userPin) {
		this.userPin = userPin;
	}

	/**
	 * Switches to the success state: shows the reference code, hides PIN entry and the customer
	 * line, and tags the button TAG_DONE so its next click reports success and closes.
	 */
	public void setSuccessViewValues(String restNo) {
		try {
			this.textViewRefNo.setText(restNo);
			this.textViewCustomerName.setVisibility(View.GONE);
			this.layoutRedeemRefCode.setVisibility(View.VISIBLE);
			LinearLayout pinLayout = (LinearLayout) findViewById(R.id.layout_pincode_container);
			pinLayout.setVisibility(View.GONE);
			TextView details_text = (TextView) findViewById(R.id.textview_detail);
			details_text.setVisibility(View.VISIBLE);
			details_text.setText(getContext().getResources().getString(R.string.success_redemption));
			btnDone.setVisibility(View.VISIBLE);
			btnDone.setBackgroundResource(R.drawable.btn_dark_gray_bg);
			btnDone.setTag(TAG_DONE);
			btnDone.setText(getContext().getResources().getString(R.string.done_en));
			TextView txtValiDity = (TextView) findViewById(R.id.textview_offer_validaity_popup);
			txtValiDity.setVisibility(View.GONE);
			textViewRestriction.setVisibility(View.GONE);
			TextView txtMessage = (TextView) findViewById(R.id.textview_conform_redemtion);
			txtMessage.setVisibility(View.GONE);
		} catch (Exception e) {
		}
	}

	/**
	 * Switches to PIN entry; value is a View visibility constant applied to the PIN container. The
	 * customer line uses the non-English format string here, and one of the English setters
	 * replaces it after the customer PIN matches.
	 */
	public void setDialogOfferEditTextVisible(int value) {
		try {
			textViewCustomerName.setVisibility(View.VISIBLE);
			layoutSavingContainer.setVisibility(View.GONE);
			LinearLayout pinLayout = (LinearLayout) findViewById(R.id.layout_pincode_container);
			pinLayout.setVisibility(value);
			TextView details_text = (TextView) findViewById(R.id.textview_detail);
			details_text.setVisibility(View.GONE);
			btnDone.setVisibility(View.GONE);
			TextView txtValiDity = (TextView) findViewById(R.id.textview_offer_validaity_popup);
			txtValiDity.setVisibility(View.GONE);
			textViewRestriction.setVisibility(View.GONE);
			TextView txtMessage = (TextView) findViewById(R.id.textview_conform_redemtion);
			txtMessage.setVisibility(View.VISIBLE);
			textViewCustomerName.setText(String.format(getContext().getResources().getString(R.string.customer), LoginUserInfo.getFirstName(getContext()) + " " + LoginUserInfo.getLastName(getContext())));
		} catch (Exception e) {
		}
		try {
			// Kept in a separate try so focus and the forced keyboard on the first field still
			// happen if a view lookup above failed.
			editTextFirstNum.requestFocusFromTouch();
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInputFromWindow(editTextFirstNum.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		} catch (Exception e) {
		}
	}

	public void setOnDoneButtonClickedListner(InterfacePopupRedeemListener btnDoneClick) {
		this.btnPopUpLostener = btnDoneClick;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Ignore the "*" mask and the empty text this class writes back into the fields
		if (inputPin.length() < 5 && !s.toString().trim().equals("*") && !s.toString().trim().equals("")) {
			// s is the whole text of the field that changed, normally one digit. Example: after
			// typing 1 then 2, inputPin is "12", the second field shows '*', and focus is posted
			// to the third field.
			inputPin += s;
			if (inputPin.length() == 1) {
				editTextFirstNum.setText("*");
				// Focus moves through post so it happens after this callback and the setText above
				// have finished.
				editTextFirstNum.post(new Runnable() {

					@Override
					public void run() {

						editTextSecNum.requestFocus();
					}
				});
			} else if (inputPin.length() == 2) {
				editTextSecNum.setText("*");
				editTextSecNum.post(new Runnable() {

					@Override
					public void run() {

						editTextThirdNum.requestFocus();
					}
				});
			} else if (inputPin.length() == 3) {
				editTextThirdNum.setText("*");
				editTextThirdNum.post(new Runnable() {

					@Override
					public void run() {

						editTextFourthNum.requestFocus();
					}
				});
			} else if (inputPin.length() == 4) {
				// At four digits the last field is masked and focus stays there while the entry is
				// checked.
				editTextFourthNum.setText("*");
				editTextFourthNum.post(new Runnable() {

					@Override
					public void run() {

						editTextFourthNum.requestFocus();
					}
				});
				// Check here for pin number match or not
				if (!isCustomerChecked) {
					try {
						FlurryAgent.logEvent("EventRedemptionCardCustomerPINEntry");
					} catch (Exception e1) {
					}

					// Exact string match. Typing 4, 8, 1, 5 gives "4815", which matches only if
					// setUserPinCode stored "4815".
					if (inputPin.equals(userPin)) {
						isCustomerChecked = true;
						try {
							// marchentName comes from setDialgBasicOfferInfor and is empty if that
							// never stored it.
							String restrictionText = String.format(getContext().getString(R.string.please_ask_merchent), marchentName);
							TextView txtMessage = (TextView) findViewById(R.id.textview_conform_redemtion);
							txtMessage.setText(restrictionText);
							layoutPopUpConatner.setBackgroundResource(R.drawable.gray_bg_nine);
						} catch (Exception e) {
						}
						if (dialogType == TYPE_TRAVEL) {
							setDialogForEngTravelOffer();
						} else {
							setDialogForEngNormalOffer();
						}
					} else {
						showErrorDialog(getContext().getString(R.string.invalid_pin));
					}
					// Cleared on both match and mismatch, so the next four digits start a new
					// entry.
					resetEdittexts();
				} else {
					try {
						FlurryAgent.logEvent("EventRedemptionCardMerchantPINEntry");
					} catch (Exception e) {
					}
					if (btnPopUpLostener != null) {
						// Hands the merchant digits, the offer position and the group key to the
						// listener, then clears the fields for another entry.
						btnPopUpLostener.onDoneTextChnaged(inputPin, offerItemPostion, mapGroupKey);
						resetEdittexts();
					}
					layoutPopUpConatner.setBackgroundResource(R.drawable.gray_bg_nine);
					try {
						// The keyboard is hidden once the merchant digits are sent.
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editTextFourthNum.getWindowToken(), 0);
					} catch (Exception e1) {
					}
				}
			}
		}
	}

	/**
	 * Redeemed state: hides the action button and shows the validity line.
	 */
	void setDialogForRedeemedOffer() {
		btnDone.setVisibility(View.GONE);
		TextView txtValiDity = (TextView) findViewById(R.id.textview_offer_validaity_popup);
		txtValiDity.setVisibility(View.VISIBLE);
	}

	/**
	 * Locked state: tags the button TAG_PURHCHSE so a click reports a purchase and closes, and
	 * shows the buy-offer text instead of the validity line.
	 */
	void setDialogForLockIcon() {
		layoutPopUpConatner.setBackgroundResource(R.drawable.gray_bg_nine);
		btnDone.setBackgroundResource(R.drawable.gray_bg_nine);
		btnDone.setTag(TAG_PURHCHSE);
		btnDone.setText(getContext().getResources().getString(R.string.purchase));
		TextView txtValiDity = (TextView) findViewById(R.id.textview_offer_validaity_popup);
		txtValiDity.setVisibility(View.GONE);
		TextView dealInfo = (TextView) findViewById(R.id.textview_buy_offer_test);
		dealInfo.setVisibility(View.VISIBLE);
	}

	/**
	 * Locked offer already bought: no button, the validity line shown and the buy text hidden.
	 */
	void setDialogForLockPurcahsedIcon() {
		layoutPopUpConatner.setBackgroundResource(R.drawable.gray_bg_nine);
		btnDone.setVisibility(View.GONE);
		TextView txtValiDity = (TextView) findViewById(R.id.textview_offer_validaity_popup);
		txtValiDity.setVisibility(View.VISIBLE);
		TextView dealInfo = (TextView) findViewById(R.id.textview_buy_offer_test);
		dealInfo.setVisibility(View.GONE);
	}

	/**
	 * Opens a separate simple dialog with the message and an OK label that dismisses it. The PIN
	 * fields are left alone; the caller clears them with resetEdittexts.
	 */
	private void showErrorDialog(String msg) {
		try {
			dialogGeneral = new Dialog(getContext(), R.style.dialog_style_simple);
			dialogGeneral.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogGeneral.setContentView(R.layout.layout_popup_credential_error);
			TextView txtVieMessage = (TextView) dialogGeneral.findViewById(R.id.textview_error_message);
			txtVieMessage.setText(msg);
			TextView textViewOk = (TextView) dialogGeneral.findViewById(R.id.textview_popup_ok);
			textViewOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						dialogGeneral.dismiss();
					} catch (Exception e) {
					}
				}
			});
			dialogGeneral.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Detaches this text watcher while clearing, so the four setText calls raise no onTextChanged.
	 * The watcher is re-attached afterwards, inputPin is emptied last, and focus returns to the
	 * first field through post.
	 */
	public void resetEdittexts() {
		editTextFirstNum.removeTextChangedListener(this);
		editTextSecNum.removeTextChangedListener(this);
		editTextThirdNum.removeTextChangedListener(this);
		editTextFourthNum.removeTextChangedListener(this);

		try {
			editTextFirstNum.setText("");
			editTextSecNum.setText("");
			editTextThirdNum.setText("");
			editTextFourthNum.setText("");
		} catch (Exception e) {
		}
		editTextFourthNum.post(new Runnable() {

			@Override
			public void run() {

				editTextFirstNum.requestFocus();
			}
		});

		editTextFirstNum.addTextChangedListener(this);
		editTextSecNum.addTextChangedListener(this);
		editTextThirdNum.addTextChangedListener(this);
		editTextFourthNum.addTextChangedListener(this);
		inputPin = "";
	}

	private void setDialogMarchentName(String marchentName) {
		this.marchentName = marchentName;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Whichever field gains or loses focus, focus is sent back to the field matching the digit
		// count: 0 digits to the first, 1 to the second, 2 to the third, 3 or 4 to the fourth. A
		// tap therefore cannot move entry to another box.
		if (inputPin.length() < 5) {
			if (inputPin.length() == 0) {
				editTextFirstNum.post(new Runnable() {

					@Override
					public void run() {

						editTextFirstNum.requestFocus();
					}
				});
			} else if (inputPin.length() == 1) {
				editTextFirstNum.post(new Runnable() {

					@Override
					public void run() {

						editTextSecNum.requestFocus();
					}
				});
			} else if (inputPin.length() == 2) {
				editTextSecNum.post(new Runnable() {

					@Override
					public void run() {

						editTextThirdNum.requestFocus();
					}
				});
			} else if (inputPin.length() == 3) {
				editTextThirdNum.post(new Runnable() {

					@Override
					public void run() {

						editTextFourthNum.requestFocus();
					}
				});
			} else if (inputPin.length() == 4) {
				editTextFourthNum.post(new Runnable() {

					@Override
					public void run() {

						editTextFourthNum.requestFocus();
					}
				});
			}
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public void onBackPressed() {
		// Two presses within 2000 ms close the dialog; otherwise a toast is shown. Example: a
		// press at t=0 shows the toast, a press at t=1500 closes, a press at t=2500 instead shows
		// the toast again.
		if (backPressed + 2 * 1000 > System.currentTimeMillis()) {
			if (toastToExit != null) {
				toastToExit.cancel();
			}
			super.onBackPressed();
		} else {
			if (toastToExit == null) {
				// The toast is built once with a custom layout and reused on later presses.
				toastToExit = new Toast(getContext());
				toastToExit.setGravity(Gravity.BOTTOM, 0, 30);
				toastToExit.setDuration(Toast.LENGTH_SHORT);
				View layout = getLayoutInflater().inflate(R.layout.layout_exit_dialog_toast, null, false);
				toastToExit.setView(layout);
			}
			toastToExit.show();
		}
		// Updated on every press, so the 2000 ms window is measured from the latest press.
		backPressed = System.currentTimeMillis();
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		Log.e("asdasd", "Prese");
		// Handles delete once per key release and ignores auto-repeat; any other key returns false
		// and is left to normal handling.
		if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_DEL) && (event.getRepeatCount() == 0)) {
			if (inputPin.length() > 0) {
				// Example: inputPin "123" becomes "12". The matching branch below then shows '*',
				// '*' and blank third and fourth fields, and posts focus to the third.
				inputPin = inputPin.substring(0, inputPin.length() - 1);
			}
			if (inputPin.length() == 0) {
				// onTextChanged ignores the blanks and '*' written here, so rewriting the fields
				// does not change inputPin.
				editTextFirstNum.setText("");
				editTextSecNum.setText("");
				editTextThirdNum.setText("");
				editTextFourthNum.setText("");
				editTextFirstNum.post(new Runnable() {

					@Override
					public void run() {

						editTextFirstNum.requestFocus();
					}
				});

			} else if (inputPin.length() == 1) {
				editTextFirstNum.setText("*");
				editTextSecNum.setText("");
				editTextThirdNum.setText("");
				editTextFourthNum.setText("");
				editTextFirstNum.post(new Runnable() {

					@Override
					public void run() {

						editTextSecNum.requestFocus();
					}
				});

			} else if (inputPin.length() == 2) {
				editTextFirstNum.setText("*");
				editTextSecNum.setText("*");
				editTextThirdNum.setText("");
				editTextFourthNum.setText("");
				editTextSecNum.post(new Runnable() {

					@Override
					public void run() {

						editTextThirdNum.requestFocus();
					}
				});

			} else if (inputPin.length() == 3) {
				editTextFirstNum.setText("*");
				editTextSecNum.setText("*");
				editTextThirdNum.setText("*");
				editTextFourthNum.setText("");
				editTextThirdNum.post(new Runnable() {

					@Override
					public void run() {

						editTextFourthNum.requestFocus();
					}
				});

			} else if (inputPin.length() == 4) {
				editTextFirstNum.setText("*");
				editTextSecNum.setText("*");
				editTextThirdNum.setText("*");
				editTextFourthNum.setText("*");
				editTextFourthNum.post(new Runnable() {

					@Override
					public void run() {

						editTextFourthNum.requestFocus();
					}
				});

			}
			// Returning true marks the delete event as handled by this dialog.
			return true;
		}
		return false;
	}

	/**
	 * Shows the restriction line, which the state setters hide again.
	 */
	private void setDialogRestrictionText(String restrection_text) {
		try {
			textViewRestriction.setVisibility(View.VISIBLE);
			textViewRestriction.setText(restrection_text);
		} catch (Exception e) {
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void setUserMemberExpiryText() {
		try {
			// Only trial users get a countdown. The member expiry is parsed as yyyy-MM-dd
			// HH:mm:ss; a parse failure lands in the catch and leaves the button unchanged.
			if (LoginUserInfo.getUsingTrial(getContext()) == 1) {
				SimpleDateFormat validaityDateTimeFormator = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				Calendar expirayCal = Calendar.getInstance(Locale.ENGLISH);
				Date memberExpiray = validaityDateTimeFormator.parse(LoginUserInfo.getMemberExpiray(getContext()));
				expirayCal.setTime(memberExpiray);
				long diff = expirayCal.getTimeInMillis() - Calendar.getInstance(Locale.ENGLISH).getTimeInMillis();
				// Whole days, truncated toward zero: 2.5 days left gives 2, shown as 3 days left;
				// 10 hours left or 10 hours past expiry both give 0 and the last-day text. 16 or
				// more days left, or a full day or more past, leave the button as it is.
				int days = (int) (diff / (1000 * 60 * 60 * 24));
				if (days == 0) {
					// With the tag cleared, a click takes the redeem path in onClick.
					btnDone.setTag(null);
					btnDone.setText(getContext().getResources().getString(R.string.reedeem_last_day));
				} else if (days > 0 && days <= 15) {
					btnDone.setTag(null);
					btnDone.setText(String.format(getContext().getResources().getString(R.string.days_left), String.valueOf(days + 1)));
				}
			}
		} catch (Exception e) {
		}
	}

	private void setBackground(String category) {
		try {
			// Categories are comma-separated; each is trimmed and applied in turn, so the last
			// entry decides the colour. Example: "Kids, Travel" ends with the Travel colour. Any
			// unknown name gets the same blue as restaurants.
			String[] categoreisArray = category.split(",");
			for (int j = 0; j < categoreisArray.length; j++) {
				String type = categoreisArray[j].trim();
				if (type.equals("Body")) {
					btnDone.setBackgroundColor(Color.rgb(239, 0, 140));
					layoutPopUpConatner.setBackgroundColor(Color.rgb(239, 0, 140));
				} else if (type.equals("Pleasure & Leisure")) {
					btnDone.setBackgroundColor(Color.rgb(2, 181, 85));
					layoutPopUpConatner.setBackgroundColor(Color.rgb(2, 181, 85));
				} else if (type.equals("Pleasure")) {
					btnDone.setBackgroundColor(Color.rgb(2, 181, 85));
					layoutPopUpConatner.setBackgroundColor(Color.rgb(2, 181, 85));
				} else if (type.equals("Leisure")) {
					btnDone.setBackgroundColor(Color.rgb(2, 181, 85));
					layoutPopUpConatner.setBackgroundColor(Color.rgb(2, 181, 85));
				} else if (type.equals("Travel")) {
					btnDone.setBackgroundColor(Color.rgb(180, 151, 90));
					layoutPopUpConatner.setBackgroundColor(Color.rgb(180, 151, 90));
				} else if (type.equals("Restaurants & Bars")) {
					btnDone.setBackgroundColor(Color.rgb(0, 146, 210));
					layoutPopUpConatner.setBackgroundColor(Color.rgb(0, 146, 210));
				} else if (type.equals("Restaurants and Bars")) {
					btnDone.setBackgroundColor(Color.rgb(0, 146, 210));
					layoutPopUpConatner.setBackgroundColor(Color.rgb(0, 146, 210));
				}

				else if (type.equals("Kids")) {
					btnDone.setBackgroundColor(Color.rgb(130, 75, 176));
					layoutPopUpConatner.setBackgroundColor(Color.rgb(130, 75, 176));
				} else if (type.equals("Services")) {
					btnDone.setBackgroundColor(Color.rgb(200, 170, 108));
					layoutPopUpConatner.setBackgroundColor(Color.rgb(200, 170, 108));
				} else {
					btnDone.setBackgroundColor(Color.rgb(0, 146, 210));
					layoutPopUpConatner.setBackgroundColor(Color.rgb(0, 146, 210));
				}
			}
		} catch (Exception e) {
		}
	}

	public void setDialgBasicOfferInfor(JSONObject marchentJsonObj, JSONObject offerObj) {
		try {
			setBackground(marchentJsonObj.getString("category"));
			// Only an exact "Travel" category switches to travel mode; a list such as "Kids,
			// Travel" is coloured as travel but keeps the normal texts.
			if (marchentJsonObj.getString("category").equals("Travel")) {
				setDialogForTravel();
			}
			if (offerObj.has("name")) {
				setDialogOfferName(offerObj.getString("name"));
			}
			if (offerObj.has("details")) {
				setDialogOfferDetail(offerObj.getString("details"));
			}
			if (offerObj.has("savings_estimate")) {
				setSavings(offerObj.getString("savings_estimate"));
			}
			if (offerObj.has("id")) {
				this.currentOfferID = offerObj.getString("id");
			}
			// getString throws when a key is missing, so a missing redeemability ends this method
			// here and the merchant name below is never stored.
			if ((offerObj.getString("redeemability").equals("3") || offerObj.getString("redeemability").equals("2")) && offerObj.has("voucher_restrictions")) {
				setDialogRestrictionText(offerObj.getString("voucher_restrictions"));
			}
			this.setDialogMarchentName(marchentJsonObj.getString("name"));
		} catch (Exception e) {
		}
	}

	private void setSavings(String savings) {
		try {
			// Parsed as a float and formatted with grouping; if parsing fails the catch shows the
			// raw string with the same currency prefix.
			savings = this.numberformatter.format(Float.valueOf(savings));
			this.textViewOfferSaving.setText(String.format(context.getResources().getString(R.string.estimated_saving_ammount), LoginUserInfo.getCurrencyName(getContext()) + " " + savings));
		} catch (Exception e) {
			this.textViewOfferSaving.setText(String.format(context.getResources().getString(R.string.estimated_saving_ammount), LoginUserInfo.getCurrencyName(getContext()) + " " + savings));
		}
	}

	public String getTransectionID() {
		return this.transectionId;
	}

	/**
	 * Builds "and-<ms>-<user id>-<merchant id>-<outlet id>", e.g. and-<ms>-42-7-15, and stores it
	 * for getTransectionID. On an exception only the millisecond string is returned and the stored
	 * id is left unchanged.
	 */
	public String setGetNewTransectionID(int currentMarchentID, String outletId) {
		String transId = "";
		try {
			transId = "and-" + new Date().getTime() + "-" + LoginUserInfo.getUserID(getContext()) + "-" + currentMarchentID + "-" + outletId;
			this.transectionId = transId;
		} catch (Exception e) {
			return new Date().getTime() + "";
		}
		return transId;
	}

	/**
	 * After this, getTransectionID returns null until setGetNewTransectionID builds a new id.
	 */
	public void setTransectionIDToNull() {
		this.transectionId = null;
	}

	/**
	 * Null until setDialgBasicOfferInfor finds an "id" key in the offer.
	 */
	public String getCurrentOfferID() {
		return this.currentOfferID;
	}
}
