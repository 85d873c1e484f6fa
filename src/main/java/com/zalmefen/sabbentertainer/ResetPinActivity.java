/*
 * Collects a four-digit PIN twice through four one-character fields, then saves it and leaves the
 * screen. Each keystroke reaches onTextChanged, which appends it to inputPin, masks the field with
 * "*" and posts a focus move to the next field. onFocusChange and onKey keep focus and masks in
 * step with inputPin's length, and a delete key-up drops the last digit. After the first four
 * digits the fields clear for confirmation; a matching second entry stores the PIN and opens the
 * next screen, while a mismatch shows a dialog and restarts. The Done button goes straight to
 * FragmentActivityPager without storing anything.
 */
package com.zalmefen.sabbentertainer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalmefen.common.DialogCommon;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.tabs.FragmentActivityPager;

public class ResetPinActivity extends Activity implements
		View.OnClickListener, TextWatcher,View.OnFocusChangeListener,View.OnKeyListener {
	/**
	 * True during the first entry and false while confirming; resetValues sets it back to true
	 * after a mismatch.
	 */
	private boolean isFirstTime = true;
	private EditText editTextFirstNum, editTextSecNum, editTextThirdNum,
			editTextFourthNum,editTextSecurityAns;
	private String firstEnteredPin;
	private String secondEnteredPin;
	private Button btnDone;
	private TextView txtViewUpdatePinNoti,txtViewUpdatePinNotiForget;
	/**
	 * Digits typed in the current pass, for example "1", "12", "123", "1234"; its length selects
	 * which field gets masked and focused, and resetEdittexts empties it between passes.
	 */
	private String inputPin="";
	/**
	 * The security container starts hidden, yet the answer field still receives focus once the PIN
	 * is confirmed.
	 */
	private LinearLayout layoutPinContaner,layoutSecuirtyContaner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pin);
		// The views must be looked up first because setValues and the listeners use these fields
		// straight away.
		setScreenViews();
		setValues();
		try{
			FlurryAgent.logEvent("ScreenPINSetup");
		}catch(Exception e){}
	}

	private void setScreenViews() {
		btnDone = (Button) findViewById(R.id.btn_next);
		btnDone.setOnClickListener(this);
		txtViewUpdatePinNoti=(TextView) findViewById(R.id.txtview_reset_code_notes);
		txtViewUpdatePinNotiForget=(TextView) findViewById(R.id.txtview_forget_rest_code);
		editTextFirstNum = (EditText) findViewById(R.id.edittext_first_code_no_redeem);
		editTextFirstNum.addTextChangedListener(this);
		editTextFirstNum.setOnFocusChangeListener(this);
		editTextFirstNum.setOnKeyListener(this);
		editTextSecNum = (EditText) findViewById(R.id.edittext_sec_code_no_redeem);
		editTextSecNum.addTextChangedListener(this);
		editTextSecNum.setOnFocusChangeListener(this);
		editTextSecNum.setOnKeyListener(this);
		editTextThirdNum = (EditText) findViewById(R.id.edittext_third_code_no_redeem);
		editTextThirdNum.addTextChangedListener(this);
		editTextThirdNum.setOnFocusChangeListener(this);
		editTextThirdNum.setOnKeyListener(this);
		editTextFourthNum = (EditText) findViewById(R.id.edittext_fourth_code_no_redeem);
		editTextFourthNum.addTextChangedListener(this);
		editTextFourthNum.setOnFocusChangeListener(this);
		editTextFourthNum.setOnKeyListener(this);		
		layoutPinContaner=(LinearLayout)findViewById(R.id.layout_pincode_container);
		layoutPinContaner.setVisibility(View.VISIBLE);
		layoutSecuirtyContaner=(LinearLayout)findViewById(R.id.layout_security_container);
		layoutSecuirtyContaner.setVisibility(View.GONE);
		editTextSecurityAns=(EditText)findViewById(R.id.edittext_security_question_ans);
		editTextSecurityAns.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}
	/**
	 * The default behaviour is replaced with nothing, so the back key cannot leave this screen.
	 */
	public void onBackPressed() {
		
	}

	private void setValues() {
		try{
			InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.hideSoftInputFromWindow(editTextFourthNum.getWindowToken(), 0);
		}catch(Exception e){}
		try {
			// Posting defers the focus and forced keyboard until the field is attached and laid
			// out, after the earlier hide call has run.
			editTextFirstNum.post(new Runnable() {
				public void run() {
					try {
						editTextFirstNum.requestFocusFromTouch();
						editTextFirstNum.requestFocus();
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.toggleSoftInputFromWindow(
								editTextFirstNum.getApplicationWindowToken(),
								InputMethodManager.SHOW_FORCED, 0);
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
		}
		 
	}

	@Override
	public void onClick(View clickedView) {
		// Only the Done button is handled; it leaves without saving a PIN.
		if (clickedView == btnDone) {
			try{
				InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.hideSoftInputFromWindow(editTextFourthNum.getWindowToken(), 0);
			}catch(Exception e){}				
			try{
				Intent intent = new Intent(ResetPinActivity.this,FragmentActivityPager.class);
				startActivity(intent);	
			}catch(Exception e){}
			finish();
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
		
	}
    
	@Override
	public void onTextChanged(final CharSequence text, int arg1, int arg2,int arg3) {
		// The mask character written back into the fields is ignored; real input is appended to the PIN
		if(inputPin.length()<=4 && !text.toString().equals("*")){
			// Appends the field's whole new text, so a single typed "5" turns "12" into "125"; the
			// length branches below then mask that field and move focus onward.
			inputPin=inputPin+text;
			
			if(inputPin.length()==1){
				editTextFirstNum.setText("*");
				editTextFirstNum.post(new Runnable() {
					public void run() {
						editTextSecNum.requestFocus();
					}
				});
			}else if(inputPin.length()==2){
				editTextSecNum.setText("*");
				editTextSecNum.post(new Runnable() {
					public void run() {
						editTextThirdNum.requestFocus();
					}
				});
			}else if(inputPin.length()==3){
				editTextThirdNum.setText("*");
				editTextThirdNum.post(new Runnable() {
					public void run() {
						editTextFourthNum.requestFocus();
					}
				});
			}else if(inputPin.length()==4){
				// Setting "*" fires onTextChanged again, but the mask check above skips it, so
				// inputPin is not extended.
				editTextFourthNum.setText("*");
				editTextFourthNum.post(new Runnable() {
					public void run() {
						editTextFourthNum.requestFocus();
					}
				});
				
				// The first complete entry is kept and the fields cleared, and the prompt switches
				// to confirmation with the forget text shown.
				if (isFirstTime) {
					firstEnteredPin = inputPin;
					resetEdittexts();
					txtViewUpdatePinNoti.setText(getResources().getString(R.string.please_confirm_pin));
					isFirstTime = false;
					txtViewUpdatePinNotiForget.setVisibility(View.VISIBLE);
				} else {
					secondEnteredPin = inputPin;
					// Second pass: both four-character strings must be equal; "1234" then "1243"
					// takes the mismatch branch.
					if (firstEnteredPin.equals(secondEnteredPin)) {
						try {
							editTextSecurityAns.requestFocusFromTouch();
							editTextSecurityAns.requestFocus();
							InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.toggleSoftInputFromWindow(
									editTextSecurityAns.getApplicationWindowToken(),
									InputMethodManager.SHOW_FORCED, 0);
						} catch (Exception e) {
						}						
						try{FlurryAgent.logEvent("EventPINChange");}catch(Exception e){}
						try {
							// The PIN is stored under the current user's id; any exception is
							// swallowed, and navigation below still runs.
							LoginUserInfo.setLoginUserPin(secondEnteredPin,LoginUserInfo.getUserID(this),this);
						} catch (Exception e) {}
						try{
							InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							keyboard.hideSoftInputFromWindow(editTextFourthNum.getWindowToken(), 0);
						}catch(Exception e){}	
						// On a first start the user goes to HowItWorksFragmentActivity with the
						// "is_first_launch" extra, otherwise to FragmentActivityPager.
						if(LoginUserInfo.getFristStart(this)){
							Intent intent = new Intent(ResetPinActivity.this, HowItWorksFragmentActivity.class);
							 intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							 intent.putExtra("is_first_launch", true);
							startActivity(intent);
							finish();
						}else{
							Intent intent = new Intent(ResetPinActivity.this,FragmentActivityPager.class);
							startActivity(intent);
						}
						
						finish();
					} else {
						new DialogCommon(this,
								getResources().getString(R.string.pin_mismatched))
								.show();
						// Returns to the create phase, so both PINs must be entered again from
						// scratch.
						resetValues();
					}
				}
			}
		}

	}

	/**
	 * Clears the fields and both stored PINs and restores the create prompt, hiding the forget
	 * text while keeping its space in the layout.
	 */
	void resetValues() {
		try {
			resetEdittexts();
			firstEnteredPin = "";
			secondEnteredPin = "";
			isFirstTime = true;
			txtViewUpdatePinNoti.setText(getResources().getString(
					R.string.please_create_a_pin));
			txtViewUpdatePinNotiForget.setVisibility(View.INVISIBLE);
		} catch (Exception e) {}
	}

	public void resetEdittexts() {		
		// Listeners are detached first so clearing the fields does not trigger onTextChanged while
		// inputPin still holds the old digits.
		editTextFirstNum.removeTextChangedListener(this);
		editTextSecNum.removeTextChangedListener(this);
		editTextThirdNum.removeTextChangedListener(this);
		editTextFourthNum.removeTextChangedListener(this);
		try {
			editTextFirstNum.setText("");
			editTextSecNum.setText("");
			editTextThirdNum.setText("");
			editTextFourthNum.setText("");
		} catch (Exception e) {}
		// Focus on the first field is posted so it applies after the current text-change handling
		// finishes.
		editTextFourthNum.post(new Runnable() {
			public void run() {
				editTextFirstNum.requestFocus();
			}
		});
		editTextFirstNum.addTextChangedListener(this);
		editTextSecNum.addTextChangedListener(this);
		editTextThirdNum.addTextChangedListener(this);
		editTextFourthNum.addTextChangedListener(this);
		// Cleared last, after the listeners are back, so the next keystroke starts a fresh PIN.
		inputPin="";
		
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Keep focus on the field matching the number of digits entered so far
		if(inputPin.length()<5){
			// Focus is forced to the field after the last entered digit; with four digits it stays
			// on the fourth field.
			if (inputPin.length()==0) {
				editTextFirstNum.post(new Runnable() {
					public void run() {
						editTextFirstNum.requestFocus();
					}
				});
			} else if (inputPin.length()==1) {
   				editTextFirstNum.post(new Runnable() {
					public void run() {
						editTextSecNum.requestFocus();
					}
				});
			} else if (inputPin.length()==2) {
				editTextSecNum.post(new Runnable() {
					public void run() {
						editTextThirdNum.requestFocus();
					}
				});
			} else if (inputPin.length()==3) {
				editTextThirdNum.post(new Runnable() {
					public void run() {
						editTextFourthNum.requestFocus();
					}
				});
			} else if (inputPin.length()==4) {
				editTextFourthNum.post(new Runnable() {
					public void run() {
						editTextFourthNum.requestFocus();
					}
				});
			}
		}		
	 	
	}

	@Override
	public boolean onKey(View arg0, int keyCode, KeyEvent event) {
		  // Only key-up with a zero repeat count is handled, so one delete press removes exactly
		  // one digit.
		  if (event.getAction() == KeyEvent.ACTION_UP) {
		  if (keyCode == KeyEvent.KEYCODE_DEL && event.getRepeatCount() == 0) {
		   	Log.e("asdasd", "Prese");
		   	// On an empty PIN nothing is removed and the fields are simply cleared below.
		   	if(inputPin.length()>0)
			inputPin = inputPin.substring(0, inputPin.length() - 1);		   	
		   
		   	// All four fields are rewritten from the new length: deleting from "123" leaves "12",
		   	// so the first two show "*", the rest are blank, and focus moves to the third.
		   	if (inputPin.length()==0) {
				editTextFirstNum.setText("");
				editTextSecNum.setText("");
				editTextThirdNum.setText("");
				editTextFourthNum.setText("");
				editTextFirstNum.post(new Runnable() {
					public void run() {
						editTextFirstNum.requestFocus();
					}
				});
			} else if (inputPin.length()==1) {
				editTextFirstNum.setText("*");
				editTextSecNum.setText("");
				editTextThirdNum.setText("");
				editTextFourthNum.setText("");
				editTextFirstNum.post(new Runnable() {
					public void run() {
						editTextSecNum.requestFocus();
					}
				});
			} else if (inputPin.length()==2) {
				editTextFirstNum.setText("*");
				editTextSecNum.setText("*");
				editTextThirdNum.setText("");
				editTextFourthNum.setText("");
				editTextSecNum.post(new Runnable() {
					public void run() {
						editTextThirdNum.requestFocus();
					}
				});
			} else if (inputPin.length()==3) {
				editTextFirstNum.setText("*");
				editTextSecNum.setText("*");
				editTextThirdNum.setText("*");
				editTextFourthNum.setText("");
				editTextThirdNum.post(new Runnable() {
					public void run() {
						editTextFourthNum.requestFocus();
					}
				});
			} else if (inputPin.length()==4) {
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
		   	
		   // The delete key-up is consumed here; every other key returns false so the EditText
		   // handles it normally.
		   return true;
		  }

		}
		 return false;
	}
	
}
