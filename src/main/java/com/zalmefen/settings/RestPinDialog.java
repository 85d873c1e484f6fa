package com.zalmefen.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalmefen.common.DialogCommon;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.sabbentertainer.R;

/**
 * This class implements all the logic to implement reset pin and forgot pin dialog.
 *
 */
public class RestPinDialog extends Dialog implements
		android.view.View.OnClickListener, TextWatcher,
		View.OnFocusChangeListener, DialogInterface.OnKeyListener {

	// It stores pin entered first, we use it to confirm second pin entry
	private String firstEnteredPin;
	// This variable has pin which user has entered second time
	private String secondEnteredPin;
	// It contains EditText view to show 1st digit of 4 pin digits
	private EditText editTextFirstNum;
	// It contains EditText view to show 2nd digit of 4 pin digits
	private EditText editTextSecNum;
	// It contains EditText view to show 3rd digit of 4 pin digits
	private EditText editTextThirdNum;
	// It contains EditText view to show 4th digit of 4 pin digits
	private EditText editTextFourthNum;
	// It stores pin entered from EditText.
	private String inputPin = "";
	// It checks if the pin is being entered for the first time (not yet confirming)
	private boolean isFirstTime = true;
	// It stores Imageview for cancel button
	private ImageView imgviewBack;
	// It stores TextView which shows user instructions to create pin
	private TextView txtViewUpdatePinNoti, txtViewUpdatePinNotiForget;
	
	/**
	 * This constructor set layout for RestPinDialog.
	 * @param context This is current context.
	 */
	public RestPinDialog(Context context) {
		super(context, R.style.dialog_style_animation);
		setContentView(R.layout.layout_reset_code_dialog);
		setCanceledOnTouchOutside(true);
		setScreenViews();
		
		// Now we are setting onKeyListener on entire Dialog to catch Delete button click.
		// This key listener onKey is defined later in this class.
		setOnKeyListener(this);
	}

	/**
	 * This method set or initialize screen controls.
	 */
	private void setScreenViews() {
		imgviewBack = (ImageView) findViewById(R.id.imageview_close);
		imgviewBack.setOnClickListener(this);
		txtViewUpdatePinNoti = (TextView) findViewById(R.id.txtview_reset_code_notes);
		txtViewUpdatePinNotiForget = (TextView) findViewById(R.id.txtview_forget_rest_code);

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
	}

	/**
	 * This method use to perform action when dialog show.
	 */
	@Override
	public void show() {
		try{
			InputMethodManager imgr = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imgr.hideSoftInputFromWindow(editTextFourthNum.getWindowToken(), 0);
		}catch(Exception ex){
		}
		try{
			InputMethodManager imgr = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imgr.hideSoftInputFromWindow(editTextFourthNum.getWindowToken(), 0);
		}catch(Exception ex){
		}
		try{
			InputMethodManager imgr = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imgr.hideSoftInputFromWindow(editTextFourthNum.getWindowToken(), 0);
		}catch(Exception ex){
		}
		try{
			InputMethodManager imgr = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imgr.hideSoftInputFromWindow(editTextFourthNum.getWindowToken(), 0);
		}catch(Exception ex){
		}

		// Opening keyboard
		try {
			editTextFirstNum.post(new Runnable() {

				public void run() {

					editTextFirstNum.requestFocusFromTouch();
					editTextFirstNum.requestFocus();

					InputMethodManager lManager = (InputMethodManager) getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					lManager.toggleSoftInputFromWindow(
							editTextFirstNum.getApplicationWindowToken(),
							InputMethodManager.SHOW_FORCED, 0);

				}
			});
		} catch (Exception e) {
		}

		super.show();
	}

	@Override
	public void onClick(View v) {
		if (v == imgviewBack) {
			try {
				// Hiding Keyboard
				InputMethodManager imgr = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imgr.hideSoftInputFromWindow(
						editTextFourthNum.getWindowToken(), 0);
			} catch (Exception e) {
			}
			//This cancel() call dismiss the dialog
			cancel();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Each typed digit is collected into inputPin and the EditText shows '*'
	 * instead, so the text values themselves are never stored.
	 */
	@Override
	public void onTextChanged(CharSequence newString, int start, int before,
			int count) {

		// inputPin variable needs to store what user has entered.
		// The '*' placed by this method itself is ignored.
		if (inputPin.length() < 5 && !newString.toString().equals("*")) {
			// Adding new digit to the current value of inputPin.
			inputPin = inputPin + newString;

			// If only 1 digit entered then show '*'
			// on edittext.
			// As soon as '*' is added then move focus to next EditText
			if (inputPin.length() == 1) {
				editTextFirstNum.setText("*");
				editTextFirstNum.post(new Runnable() {

					public void run() {
						editTextSecNum.requestFocus();
					}
				});

			}
			// Adding '*' to second edittext and then moving focus to third edittext.
			else if (inputPin.length() == 2) {
				editTextSecNum.setText("*");
				editTextSecNum.post(new Runnable() {

					public void run() {
						editTextThirdNum.requestFocus();
					}
				});

			}
			// Adding '*' to third edittext and then moving focus to fourth edittext.
			else if (inputPin.length() == 3) {
				editTextThirdNum.setText("*");
				editTextThirdNum.post(new Runnable() {

					public void run() {
						editTextFourthNum.requestFocus();
					}
				});

			} 
			// Adding '*' to fourth edittext, here we still hold focus to the same edittext.
			// Now we have 4 digits entered.
			else if (inputPin.length() == 4) {
				editTextFourthNum.setText("*");
				editTextFourthNum.post(new Runnable() {

					public void run() {
						editTextFourthNum.requestFocus();
					}
				});

				// It checks it is not first time then
				// confirm second pin entry with first pin.
				if (!isFirstTime) {
					secondEnteredPin = inputPin;
					if (firstEnteredPin.equals(secondEnteredPin)) {
						try {
							FlurryAgent.logEvent("EventPINChange");
						} catch (Exception ex) {
						}

						// Here we have two pin entry success match.
						// Now we need to reset pin to this entered pin.
						try {
							LoginUserInfo.setLoginUserPin(secondEnteredPin,
									LoginUserInfo.getUserID(getContext()),
									getContext());
						} catch (Exception ex) {

						}
						resetValues();
						try {
							// In order to close the screen we need to close keyboard
							InputMethodManager imgr = (InputMethodManager) getContext()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imgr.hideSoftInputFromWindow(
									editTextFourthNum.getWindowToken(), 0);
						} catch (Exception ex) {
						}
						//This cancel() call dismiss the dialog
						cancel();

						// It means your both pin didn't matched
					} else {
						new DialogCommon(
								getContext(),
								getContext()
										.getResources()
										.getString(
												R.string.pin_mismatched))
								.show();
						resetValues();
					}
				} else {
					// Storing first pin entered
					firstEnteredPin = inputPin;
					resetEdittexts();
					txtViewUpdatePinNoti.setText(getContext().getResources()
							.getString(R.string.please_confirm_pin));
					isFirstTime = false;
					txtViewUpdatePinNotiForget.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	/**
	 * This method reset entered pin value and all vars to clear pin and make it
	 * to fresh and also remove any text from EditTexts. 
	 */
	void resetValues() {
		try {
			resetEdittexts();
			firstEnteredPin = "";
			secondEnteredPin = "";
			isFirstTime = true;
			txtViewUpdatePinNoti.setText(getContext().getResources()
					.getString(R.string.please_create_a_pin));
			txtViewUpdatePinNotiForget.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
		}
	}

	/**
	 *  This function removes text change listeners from all EditText. Then set blank
	 *  to all EditTexts and then we are putting focus to first EditText and then
	 *  add back text change listeners.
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

	/**
	 * It is not allowing user to change focus for particular text field. Focus
	 * always goes to the EditText for the next digit to be entered.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (inputPin.length() < 5) {
			if (inputPin.length() == 0)
				editTextFirstNum.post(new Runnable() {

					public void run() {
						editTextFirstNum.requestFocus();
					}
				});
			else if (inputPin.length() == 1)
				editTextFirstNum.post(new Runnable() {

					public void run() {
						editTextSecNum.requestFocus();
					}
				});
			else if (inputPin.length() == 2)
				editTextSecNum.post(new Runnable() {

					public void run() {
						editTextThirdNum.requestFocus();
					}
				});
			else if (inputPin.length() == 3)
				editTextThirdNum.post(new Runnable() {

					public void run() {
						editTextFourthNum.requestFocus();
					}
				});
			else if (inputPin.length() == 4) {
				editTextFourthNum.post(new Runnable() {

					public void run() {
						editTextFourthNum.requestFocus();
					}
				});
			}
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean retValue = false;
		if ((event.getAction() == KeyEvent.ACTION_UP)
				&& (keyCode == KeyEvent.KEYCODE_DEL)) {
			if (event.getRepeatCount() == 0) {
				{
					if (inputPin.length() > 0) {
						inputPin = inputPin.substring(0, inputPin.length() - 1);
					}

					if (inputPin.length() == 0) {
						editTextFirstNum.setText("");
						editTextSecNum.setText("");
						editTextThirdNum.setText("");
						editTextFourthNum.setText("");
						editTextFirstNum.post(new Runnable() {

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

							public void run() {
								editTextFourthNum.requestFocus();
							}
						});
					}
				}
				retValue = true;
			}
		}
		return retValue;
	}
}
