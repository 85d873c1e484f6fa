/*
 * Collects an email and a key split across three fields, checks them on the device, then posts
 * them to a validation web service and opens the next screen according to the returned code. Setup
 * wires the submit button, the scroll-view tap that hides the keyboard, and text watchers that
 * move focus through the key fields. Submit runs its checks in order and starts a background
 * request only when all of them pass. The request calls back through onThreadCompleted, which
 * dismisses the shared progress dialog, saves the email and result code, and opens signup or login
 * or shows an invalid-key dialog.
 */
package com.zalmefen.sabbentertainer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.zalmefen.common.ConnectionDetector;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.ProgressDialogCustom;
import com.zalmefen.common.WebservicesLinks;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class KeyValidationActivity extends Activity implements
		View.OnClickListener, OnThreadCompleted {

	private Button btnSubmit;
	private EditText editTextUserEmail, editTextUserKey1, editTextUserKey2,
			editTextUserKey3;
	private ScrollView scrolViewClick;
	/**
	 * Request id handed to the background request and compared on completion, so only responses
	 * tagged with this id are handled.
	 */
	private int THREAD_ID_VALIDATTION = 0;
	private ProgressDialogCustom progressDialog;
	private Dialog dialogGeneral;
	private TextView textViewKeyTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EntertainerAppClass.setLanguageSync();
		setContentView(R.layout.activity_compnay_validation);
	     // One progress dialog is reused: it is shown when a request starts and dismissed in
	     // onThreadCompleted, and outside touches cannot cancel it, so the user waits for the
	     // response.
	     progressDialog = new ProgressDialogCustom(this);
		progressDialog.setCanceledOnTouchOutside(false);
		setScreenViews();
		// Analytics errors are swallowed so the screen still opens.
		try {
			FlurryAgent.logEvent("ScreenValidation");
		} catch (Exception e) {
		}
	}

	private void setScreenViews() {

		btnSubmit = (Button) findViewById(R.id.btn_submit_key);
		btnSubmit.setOnClickListener(this);

		editTextUserEmail = (EditText) findViewById(R.id.edittext_useremail);
		editTextUserKey1 = (EditText) findViewById(R.id.edittext_user_key_1);
		editTextUserKey2 = (EditText) findViewById(R.id.edittext_user_key_2);
		editTextUserKey3 = (EditText) findViewById(R.id.edittext_user_key_3);
		scrolViewClick = (ScrollView) findViewById(R.id.scrol_view_valdiation);
		// The scroll view acts as a background tap target; onClick hides the keyboard for it.
		scrolViewClick.setOnClickListener(this);
		
		textViewKeyTitle = (TextView) findViewById(R.id.textView_hsbc_key_title);
		textViewKeyTitle.setMovementMethod(LinkMovementMethod.getInstance());
		String text = String
				.valueOf(getResources().getString(R.string.ded_key_guide));
		textViewKeyTitle.setText(text);
		
		setListener();

	}

	private void setListener() {

		// Once the first part holds three or more characters, focus moves to the second field, so
		// "AB" stays put and "ABC" advances. Any edit also clears the selected state that
		// getValidationKey uses to mark an error.
		editTextUserKey1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null) {
					if (s.length() >= 3) {
						editTextUserKey2.requestFocus();
					}
				}
				if (editTextUserKey1.isSelected()) {
					editTextUserKey1.setSelected(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editTextUserKey2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null) {
					if (s.length() >= 3) {
						try {
							editTextUserKey3.requestFocus();
						} catch (Exception e) {
						}
					}
				}
				if (editTextUserKey2.isSelected()) {
					editTextUserKey2.setSelected(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// When the last part reaches three characters, focus is dropped and the keyboard hidden.
		// Its error mark is cleared only then, not on every edit like the first two fields.
		editTextUserKey3.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null) {
					if (s.length() >= 3) {
						editTextUserKey3.clearFocus();
						hideKeyBoard();
						if (editTextUserKey3.isSelected()) {
							editTextUserKey3.setSelected(false);
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result to the Facebook session; any exception from the call is swallowed.
		try {
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onClick(View v) {

		if (v == btnSubmit) {
			
			// The checks run in order (connection, empty email, email format, key parts), and only
			// the first failure's message is shown.
			if (!ConnectionDetector.checkInternetConnection(this)) {
				showDialog(getResources().getString(R.string.connection_down));
			} else if (editTextUserEmail.getText().toString().trim()
					.equals("")) {
				showDialog(getResources().getString(R.string.please_enter_email));
			} else if (!isValidEmail(editTextUserEmail.getText())) {
				showDialog(getResources().getString(
						R.string.please_enter_valid_email));
			} else {
				// The request is sent only when all three key parts have at least three trimmed
				// characters.
				if (getValidationKey()) {
					try {
						FlurryAgent.logEvent("EventValidation");
					} catch (Exception e) {
					}
					if (progressDialog != null) {
						progressDialog.show();
					}
					ArrayList<NameValuePair> valuesList = new ArrayList<NameValuePair>();
					valuesList.add(new BasicNameValuePair("email",
							editTextUserEmail.getText().toString().trim()));
					// The key is sent as the three trimmed parts joined, e.g. "ABC", "DEF", "GHI"
					// become "ABCDEFGHI".
					valuesList
							.add(new BasicNameValuePair(
									"key",
									editTextUserKey1.getText().toString().trim()
											+ editTextUserKey2.getText()
													.toString().trim()
											+ editTextUserKey3.getText()
													.toString().trim()));
					valuesList.add(new BasicNameValuePair("White_Label_Key",
							"SAAB"));
					valuesList.add(new BasicNameValuePair("language",
							LoginUserInfo.getSystemLanguage(this)));
					AsyncTask<Void, Void, String> loginThread = new PostGetRequestAsyncThread(
							this, valuesList,
							WebservicesLinks.getValidationLink(),
							THREAD_ID_VALIDATTION);
					// From API 11 on, the thread pool executor lets this request run in parallel
					// with other AsyncTasks; older versions use plain execute.
					if (Build.VERSION.SDK_INT >= 11) {
						loginThread.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					} else {
						loginThread.execute((Void[]) null);
					}
				}
			}
		} else if (v == scrolViewClick) {
			hideKeyBoard();
		}

	}

	private void hideKeyBoard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editTextUserKey1.getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	public boolean isValidEmail(CharSequence target) {
		boolean isValidEmail = false;
		try {
			if (target != null) {
				isValidEmail = Patterns.EMAIL_ADDRESS
						.matcher(target).matches();
			}
		} catch (Exception e) {
		}
		return isValidEmail;
	}

	/**
	 * Checks every part without stopping at the first failure, marking each short one as selected.
	 * For "AB", "ABCD", "X" the first and third are marked, focus goes to the first, and the
	 * method returns false.
	 */
	private boolean getValidationKey() {
		boolean isValidationCalling = true;
		// Makes sure only the first short field takes focus, so later failures do not steal it.
		boolean isLostFocus = false;
		if (editTextUserKey1.getText().toString().trim().length() < 3) {
			editTextUserKey1.setSelected(true);
			if (!isLostFocus) {
				isLostFocus = true;
				editTextUserKey1.requestFocus();
			}
			isValidationCalling = false;
		}
		if (editTextUserKey2.getText().toString().trim().length() < 3) {
			editTextUserKey2.setSelected(true);
			if (!isLostFocus) {
				isLostFocus = true;
				editTextUserKey2.requestFocus();
			}
			isValidationCalling = false;
		}
		if (editTextUserKey3.getText().toString().trim().length() < 3) {
			editTextUserKey3.setSelected(true);
			if (!isLostFocus) {
				isLostFocus = true;
				editTextUserKey3.requestFocus();
			}
			isValidationCalling = false;
		}
		return isValidationCalling;
	}

	@Override
	public void onThreadCompleted(String result, int requestId) {

		// Dismissed before parsing, so the dialog closes even when the result is null or is not
		// valid JSON.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		try {
			if ((result != null) && (requestId == THREAD_ID_VALIDATTION)) {
				JSONObject tempJsonRespince = new JSONObject(result);
				// "00" shows the invalid-key dialog. "10" and "11" both save the email and code,
				// then open signup or login. Any other code, or a parse error, leaves the user on
				// this screen with nothing shown.
				if (tempJsonRespince.getString("result").equals("00")) {
					new DialogInvalidKey(this).show();
				} else if (tempJsonRespince.getString("result").equals("10")) {
					LoginUserInfo.setValidationEmail(editTextUserEmail
							.getText().toString().trim(), this);
					LoginUserInfo.setValidationResult("10", this);
					Intent loginIntent = new Intent(this, SignupActivity.class);
					loginIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(loginIntent);
					// Finishing removes this screen, so back from the next screen does not return
					// here.
					finish();
				} else if (tempJsonRespince.getString("result").equals("11")) {
					LoginUserInfo.setValidationEmail(editTextUserEmail
							.getText().toString().trim(), this);
					LoginUserInfo.setValidationResult("11", this);
					Intent loginIntent = new Intent(this, LoginActivity.class);
					loginIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(loginIntent);
					finish();
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Builds a new dialog on every call and stores it in dialogGeneral; the OK button dismisses
	 * whichever dialog that field holds when it is tapped.
	 */
	private void showDialog(String string) {
		try {
			dialogGeneral = new Dialog(this, R.style.dialog_style_simple);
			dialogGeneral.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogGeneral.setContentView(R.layout.layout_popup_credential_error);
			((TextView) dialogGeneral.findViewById(R.id.textview_error_message))
					.setText(string);
			((TextView) dialogGeneral.findViewById(R.id.textview_popup_ok))
					.setOnClickListener(new View.OnClickListener() {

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
}
