/*
 * Runs the sign-in screen. On creation it either forwards a user who still needs validation or is
 * already logged in to another screen and finishes, or it shows the login form with clickable
 * terms links. Tapping login checks the fields and sends a POST through PostGetRequestAsyncThread,
 * and the answer comes back in onThreadCompleted, where the request id tells the requests apart. A
 * successful login stores the user data and then fires a second request for the full profile. Only
 * that second answer dismisses the progress dialog and opens the next screen, which is chosen by
 * whether the stored pin is "0". The forgot-password dialog sends its own request through the same
 * callback.
 */
package com.zalmefen.sabbentertainer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.zalmefen.common.ConnectionDetector;
import com.zalmefen.common.DialogCommon;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.ProgressDialogCustom;
import com.zalmefen.common.PutRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.common.WebviewDialog;
import com.zalmefen.messages.InAppMessageHandler;
import com.zalmefen.messages.TrigerCheckTask;
import com.zalmefen.tabs.FragmentActivityPager;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * this class holds the login screen 
 */
public class LoginActivity extends Activity implements View.OnClickListener , OnThreadCompleted{

	/**
	 * Wraps the terms check box; setTermsCheckBoxAnSecondLogin hides it for users who have already
	 * agreed.
	 */
	private LinearLayout llCheckBoxContainer;
	private Button btnSignup;
	private Button btnLogin;
	private EditText editTextUserName;
	private EditText editTextUserPassword;
	private ProgressDialogCustom progressDialog;
	private TextView textViewForgetPass;
	private TextView textViewWelcome;
	private TextView textViewNoteLogin;
	private TextView textViewOtherAccount;
	private Button btnFacebookLogin;
	private Button btnTwitterLogin;
	private CheckBox checkBoxTerms;
	private TextView textViewTermsCondition;
	/**
	 * Built in setTermsText from the localized string and kept so its three clickable spans stay
	 * attached to the terms text view.
	 */
	private SpannableString spnText;
	/**
	 * Request ids passed to the async threads and handed back to onThreadCompleted, which branches
	 * on them, so the three values must stay distinct.
	 */
	private int THREAD_ID_LOGIN = 0;
	private final static int THREAD_ID_GET_FULL_INFO = 1;
	protected final static int THREAD_ID_RESET_PASSWORD = 2;
	/**
	 * Recreated on each showResetPassDialog call and kept in fields so the dialog's anonymous
	 * listeners can reach the latest instance.
	 */
	private Dialog dialogResetPass;
	private EditText editTextResetPassEmail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkPrefeValues has already started another activity, this one finishes before any
		// layout is inflated.
		if(checkPrefeValues()){
			finish();
		}else{
			// Runs before setContentView, so the layout is inflated only after this call.
			EntertainerAppClass.setLanguageSync();
			setContentView(R.layout.activity_login);
			// Created before any click can arrive, and it cannot be dismissed by touching outside,
			// so the only way it closes is through onThreadCompleted.
			progressDialog=new ProgressDialogCustom(this);
			progressDialog.setCanceledOnTouchOutside(false);
			setScreenViews();
			try {
	    		FlurryAgent.logEvent("ScreenLogin");
	    	} catch (Exception e) {}
			// Must follow setScreenViews because it writes into editTextUserName, which is null
			// until then.
			checkLastActiviyData();
			checkLaunchType();
		}
	}
	
	/**
	 * This method will trigger the check for offers and messages when the activity was launched with a launch type
	 */
	public void checkLaunchType(){
		// The background check starts only when the launching intent carries the "lunch_type"
		// extra, and it runs on a plain thread off the UI thread.
		if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("lunch_type")){
			Thread thread = new Thread(new TrigerCheckTask(InAppMessageHandler.LOGOUT,this));
			thread.start();
		}
	}
	
	/**
	 * this method will fill the user name with the validated email
	 */
	private void checkLastActiviyData() {
		try {
			// Any exception leaves the user name field as the layout set it.
			editTextUserName.setText(LoginUserInfo.getValidationEmail(this));
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * this method will check if the user is not validated or already logged in and lunch the next activity,
	 * it returns true if this activity should finish
	 */
	private boolean checkPrefeValues() {
		boolean result=false;
		// With no stored validation email, the user is sent to key validation and this screen
		// closes.
		if(LoginUserInfo.getValidationEmail(this)==null){
			Intent intent=new Intent(this,KeyValidationActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			result=true;
		}
		else{
			// A stored user id means a session already exists; without one the method returns
			// false and the login form is shown.
			if(LoginUserInfo.getUserID(this)!=null){
				// The default "0" also covers a failed read, so an unreadable pin routes the user
				// to ResetPinActivity.
				String userPin="0";
				try{
					userPin=LoginUserInfo.getLoginUserPin(this);
				}catch(Exception e){}
				
				if(userPin.equals("0")){
					Intent intent=new Intent(this,ResetPinActivity.class);
					startActivity(intent);
					result=true;
				}else{
					// If starting the pager throws, result stays false and the login form is shown
					// instead.
					try{
						Intent intent=new Intent(this,FragmentActivityPager.class);
						startActivity(intent);
						result=true;
					}catch(Exception e){}
				}
			}
		}
		return result;
	}


	/**
	 * this method will set the screen views and its data
	 */
	private void setScreenViews() {
		btnSignup=(Button)findViewById(R.id.btn_signup);
		btnSignup.setOnClickListener(this);
		
		btnLogin=(Button)findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);
		
		editTextUserName=(EditText)findViewById(R.id.edittext_username);
		editTextUserPassword=(EditText)findViewById(R.id.edittext_user_password);
		
		textViewForgetPass=(TextView)findViewById(R.id.textview_foget_pass);
		textViewForgetPass.setOnClickListener(this);
		
		textViewWelcome=(TextView)findViewById(R.id.textView_hello);
		textViewNoteLogin=(TextView)findViewById(R.id.textView_hello_note);
		 	
		textViewOtherAccount=(TextView)findViewById(R.id.textview_sign_is_as_dif);
		textViewOtherAccount.setOnClickListener(this);

		
		
		btnFacebookLogin=(Button)findViewById(R.id.btn_facebook_connect);
		btnFacebookLogin.setOnClickListener(this);
		btnTwitterLogin=(Button)findViewById(R.id.btn_twitter_connect);
		btnTwitterLogin.setOnClickListener(this);
		checkBoxTerms=(CheckBox)findViewById(R.id.checkbox_terms_condition);
		textViewTermsCondition=(TextView)findViewById(R.id.textview_terms_cond);
		// Needs textViewTermsCondition assigned first, because it sets the spanned text on that
		// view.
		setTermsText();
		llCheckBoxContainer=(LinearLayout)findViewById(R.id.ll_terms_check_contnr);


		// Runs last because it touches the check box, the container and both welcome text views,
		// and all of them must already be found.
		setTermsCheckBoxAnSecondLogin();
	}
	
	/**
	 * Set the terms and conditions text and its links
	 */
	private void setTermsText() {
		try{
		// Character offsets into the localized terms string, set for "en" and "ar" only. For any
		// other language they stay 0, so each span is empty and nothing in the text can be
		// clicked.
		int agreeTextStart=0;
		int agreeTextEnd=0;
		int privaceTextStart=0;
		int privaceTextEnd=0;
		int rulseTextStart=0;
		int rulseTextEnd=0;
		
		if(LoginUserInfo.getSystemLanguage(this).equals("en")){
			agreeTextStart=30;
			agreeTextEnd=42;
			privaceTextStart=44;
			privaceTextEnd=58;
			rulseTextStart=67;
			rulseTextEnd=79;
			
		}else if(LoginUserInfo.getSystemLanguage(this).equals("ar"))
		{
			agreeTextStart=5;
			agreeTextEnd=19;
			privaceTextStart=21;
			privaceTextEnd=36;
			rulseTextStart=38;
			rulseTextEnd=54;
		}
		
			// Any exception here, such as a span range beyond the text length, is caught by the
			// outer try, and the view then keeps its layout text.
			String text=String.valueOf(getResources().getString(R.string.i_agree_the_signin_no_href));
			spnText = new SpannableString(text);
			// Without LinkMovementMethod the ClickableSpan handlers would never receive taps.
			textViewTermsCondition.setMovementMethod(LinkMovementMethod.getInstance());
			spnText.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View arg0) {
					try{
						WebviewDialog webViewDialog=new WebviewDialog(LoginActivity.this);
						webViewDialog.setCanceledOnTouchOutside(true);
						webViewDialog.setTitle(getResources().getString(R.string.terms_and_cond));
						// Each of the three spans opens the same kind of dialog. Only the title
						// and the base link differ, and the current system language is appended as
						// the language query parameter.
						webViewDialog.loadPage(WebservicesLinks.getTermsLinks()+"?language="+LoginUserInfo.getSystemLanguage(EntertainerAppClass.getContext()));
						webViewDialog.show();
					}catch(Exception e){}
				}
			}, agreeTextStart, agreeTextEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	
			spnText.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View arg0) {
					try{
						WebviewDialog webViewDialog=new WebviewDialog(LoginActivity.this);
						webViewDialog.setCanceledOnTouchOutside(true);
						webViewDialog.setTitle(getResources().getString(R.string.privacy_policy));
						webViewDialog.loadPage(WebservicesLinks.getPrivacyPolicy()+"?language="+LoginUserInfo.getSystemLanguage(EntertainerAppClass.getContext()));
						webViewDialog.show();
					}catch(Exception e){}
				}
			}, privaceTextStart, privaceTextEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	
			spnText.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View arg0) {
					try{
						WebviewDialog webViewDialog=new WebviewDialog(LoginActivity.this);
						webViewDialog.setCanceledOnTouchOutside(true);
						webViewDialog.setTitle(getResources().getString(R.string.rules_of_use));
						webViewDialog.loadPage(WebservicesLinks.getRulesLinks()+"?language="+LoginUserInfo.getSystemLanguage(EntertainerAppClass.getContext()));
						webViewDialog.show();
					}catch(Exception e){}
				}
			}, rulseTextStart, rulseTextEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	
			textViewTermsCondition.setText(spnText);
		}catch(Exception e){}
	}

	/**
	 * this method will log the launch from a push notification and remove the push notification data
	 */
	private void checkActivityData(){
		// Called from onResume. Removing the extra after logging means the same intent logs the
		// notification launch only once, even though onResume runs again.
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null && bundle.containsKey("push_notification_data")){
				try{
					FlurryAgent.logEvent("EventLaunchFromNotification");
				}catch(Exception e){}
				try{
					getIntent().removeExtra("push_notification_data");
				}catch(Exception e){}
			}
		}
	
	
	/**
	 * set the chech box if the user just use app beofre and now he should use the text of welcome back and back
	 */
	private void setTermsCheckBoxAnSecondLogin()
	{
		// A returning user who already agreed gets the box pre-checked, so the terms check in
		// onClick passes even though the box itself is hidden.
		if(LoginUserInfo.getUserAuthRizedToTerms(this))
		{
			checkBoxTerms.setChecked(true);
			llCheckBoxContainer.setVisibility(View.GONE);
			textViewWelcome.setText(getResources().getString(R.string.welcome_back));
			textViewNoteLogin.setText(getResources().getString(R.string.to_log_back));
		}
	}
	
	/**
	 *				Log in with facebook 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try{
			// Forwards every activity result to the Facebook session; any exception is ignored.
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}catch(Exception e){
			
		}
	}

	protected void onResume() {
		// Runs before super.onResume, on each resume.
		checkActivityData();
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		if(view==btnLogin){
			// The checks run in order and only the first failure shows a dialog: connection, then
			// empty email, then empty password, then unchecked terms.
			if(!ConnectionDetector.checkInternetConnection(this)){
				DialogCommon dialogCommon=new DialogCommon(this,getResources().getString(R.string.connection_down));
				dialogCommon.show();
			}else if(editTextUserName.getText().toString().trim().equals("")){
				DialogCommon dialogCommon=new DialogCommon(this,getResources().getString(R.string.please_revalidate_Email));
				dialogCommon.show();
			}else if(editTextUserPassword.getText().toString().trim().equals("")){
				DialogCommon dialogCommon=new DialogCommon(this,getResources().getString(R.string.please_enter_pass));
				dialogCommon.show();
			}
			//if its first time to use it then it should agree on terms first
			else if(!checkBoxTerms.isChecked())
			{
				DialogCommon dialogCommon=new DialogCommon(this,getResources().getString(R.string.i_agree_the_terms_error));
				dialogCommon.show();
			}
			else{
				try{
					FlurryAgent.logEvent("EventLogin");
				}catch(Exception e){}
				// Stays shown through both the login request and the follow-up profile request;
				// onThreadCompleted dismisses it.
				if(progressDialog!=null)
				progressDialog.show();
				// The email and password are trimmed before they are sent, the same way they were
				// checked above.
				ArrayList<NameValuePair> keyValueList=new ArrayList<NameValuePair>();
				keyValueList.add(new BasicNameValuePair("email", editTextUserName.getText().toString().trim()));
				keyValueList.add(new BasicNameValuePair("password",editTextUserPassword.getText().toString().trim()));
				// Fixed company value, also sent with the reset-password and profile requests.
				keyValueList.add(new BasicNameValuePair("wlcompany","SAAB"));
				keyValueList.add(new BasicNameValuePair("device_os","android"));
				keyValueList.add(new BasicNameValuePair("device_model",getDeviceModel()));
				keyValueList.add(new BasicNameValuePair("language",LoginUserInfo.getSystemLanguage(this)));
				// The token is added only when it was read; a null token leaves the parameter out.
				String instaltionToken=getDeviceInstallToken();
				if(instaltionToken!=null){
					keyValueList.add(new BasicNameValuePair("device_install_token",instaltionToken));
				}
				AsyncTask<Void, Void, String> loginThread=new PostGetRequestAsyncThread(LoginActivity.this, keyValueList, WebservicesLinks.getLoginLink(), THREAD_ID_LOGIN);
				// From Honeycomb on, the thread pool executor lets this request run alongside
				// other AsyncTasks instead of waiting behind them.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
					loginThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
				else
					loginThread.execute((Void[]) null);
				//hide the keyword
				try{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editTextUserPassword.getWindowToken(), 0);
				}catch(Exception e){}
				// Safe to clear here because the password has already been copied into
				// keyValueList.
				editTextUserPassword.setText("");
			}
		}
		else if(view==btnSignup){
			Intent intent=new Intent(this,SignupActivity.class);
			startActivity(intent);
		}
		else if(view==textViewForgetPass){
			showResetPassDialog();
		}else if(view==textViewOtherAccount){
			// Clears the stored validation data and the terms agreement, so the next key
			// validation starts as a first launch; this screen then finishes.
			LoginUserInfo.setValidationResult("", this);
			LoginUserInfo.setValidationEmail("", this);
			LoginUserInfo.setFristStart(true, this);
			LoginUserInfo.setUserAuthRizedToTerms(false);
			Intent intent=new Intent(this,KeyValidationActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	
	/**
	 * returning device unique device id
	 * @return device unique device id
	 */
	private String getDeviceInstallToken(){
		// Returns null when the token cannot be read, and onClick then leaves the parameter out.
		String deviceToken=null;
		try{
			deviceToken=LoginUserInfo.getDeviceUniqueToken(this);
		}catch(Exception e){ }
		
		return deviceToken;
	}
	
	
	/**
	 * Return the device model
	 * @return device model
	 */
	private String getDeviceModel(){
		// Joins manufacturer and model and replaces spaces by hand, so manufacturer "Maker" and
		// model "Phone 5" give "Maker%20Phone%205". Any failure yields an empty string.
		String deviceModel="";
		try{
			deviceModel=android.os.Build.MODEL;
			deviceModel=android.os.Build.MANUFACTURER+" "+deviceModel;
			deviceModel=deviceModel.replace(" ", "%20");
		}catch(Exception e){
			
		}
		return deviceModel;
	}
	

	private void showResetPassDialog() {
		try{
			// A new dialog is built on every tap of the forgot-password text.
			dialogResetPass=new Dialog(this,R.style.dialog_style_simple);
			dialogResetPass.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogResetPass.setContentView(R.layout.layout_forget_pass_dialog);
			editTextResetPassEmail=(EditText)dialogResetPass.findViewById(R.id.edittext_email);
			
			editTextResetPassEmail.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) {
					// Any edit resets the color to gray, which clears the red mark set when the
					// text has no "@".
					editTextResetPassEmail.setTextColor(Color.GRAY);
				}
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
					
				}
				@Override
				public void afterTextChanged(Editable arg0) {
					
				}
			});
			
			
			TextView textViewOk=(TextView)dialogResetPass.findViewById(R.id.textview_popup_ok);
			textViewOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try{
						// An empty email shows a dialog. A non-empty email without "@" only turns
						// red, and the dialog stays open.
						if(editTextResetPassEmail.getText().toString().trim().equals("")){
							new DialogCommon(LoginActivity.this,getResources().getString(R.string.please_enter_email)).show();
						}else if(!editTextResetPassEmail.getText().toString().trim().contains("@")){
							editTextResetPassEmail.setTextColor(Color.RED);
						}else{
							// No progress dialog is shown for this request; its answer arrives in
							// onThreadCompleted with THREAD_ID_RESET_PASSWORD.
							dialogResetPass.dismiss();
							ArrayList<NameValuePair> keyValueList=new ArrayList<NameValuePair>();
							keyValueList.add(new BasicNameValuePair("email",editTextResetPassEmail.getText().toString().trim()));
							keyValueList.add(new BasicNameValuePair("language",LoginUserInfo.getSystemLanguage(LoginActivity.this)));
							keyValueList.add(new BasicNameValuePair("wlcompany","SAAB"));
							AsyncTask<Void, Void, String> loginThread=new PostGetRequestAsyncThread(LoginActivity.this, keyValueList, WebservicesLinks.getResetPassword(), THREAD_ID_RESET_PASSWORD);
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
								loginThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
							else
								loginThread.execute((Void[]) null);
							
							//toggle the keyword
							try{
								InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								// Toggles the soft keyboard rather than only hiding it, after the
								// dialog has been dismissed.
								imm.toggleSoftInputFromWindow(editTextResetPassEmail.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
							}catch(Exception e){}
							
						}
					}catch(Exception e){	}
				}
			});
			ImageView imageViewClose=(ImageView)dialogResetPass.findViewById(R.id.imageview_close);
			imageViewClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try{
						dialogResetPass.dismiss();
					}catch(Exception e){}
				}
			});
			dialogResetPass.show();
		}catch(Exception e){
			
		}
	}
	


	@Override
	public void onThreadCompleted(String result, int id) {
		try{
		JSONObject tempJsonRespince;
		// A null result falls through every branch, so nothing here changes.
		if (result!=null){
			// Second step of login, reached only after a THREAD_ID_LOGIN response that contained
			// user_id. A stored pin of "0", or a pin that cannot be read, leads to
			// SetLocationActivity; any other pin opens the pager.
			if(id == THREAD_ID_GET_FULL_INFO){
				if(progressDialog!=null)
				progressDialog.dismiss();
				LoginUserInfo.processCompleteInfo(result,this);
				String userPin="0";
				try{
					userPin=LoginUserInfo.getLoginUserPin(this);
				}catch(Exception e){}
				if(userPin.equals("0")){
					Intent intent=new Intent(this,SetLocationActivity.class);
					startActivity(intent);
					finish();
				}else{
					Intent intent=new Intent(this,FragmentActivityPager.class);
					startActivity(intent);
					finish();
				}
			}else if(id==THREAD_ID_RESET_PASSWORD){
				if(progressDialog!=null)
				progressDialog.dismiss();
				try {
					// A JSON body with both "code" and "message" shows the server message. Any
					// other body, or a body that fails to parse, shows the generic reminder text.
					tempJsonRespince=new JSONObject(result);
					if(tempJsonRespince.has("code") && tempJsonRespince.has("message")){
						new DialogCommon(this, tempJsonRespince.getString("message")).show();
					}else{
						new DialogCommon(this, getResources().getString(R.string.password_reminder)).show();
					}
				} catch (Exception e) {
					try {
						new DialogCommon(this, getResources().getString(R.string.password_reminder)).show();
					} catch (Exception e2) {}
				}
			}else if(id==THREAD_ID_LOGIN){
				// A non-JSON body throws here, and the outer catch then dismisses the progress
				// dialog.
				tempJsonRespince=new JSONObject(result);
				// The progress dialog is left open on purpose, because the profile request that
				// starts here is still pending.
				if(tempJsonRespince.has("user_id")){
					LoginUserInfo.processUserInfo(tempJsonRespince, this);
					try{
						// Built as a PUT with no body, passing the session token, company and user
						// id as query parameters taken from what processUserInfo just stored.
						AsyncTask<Void, Void, String> loginThread=new PutRequestAsyncThread(LoginActivity.this, null, WebservicesLinks.getProfileInfo(LoginUserInfo.getUserID(this))+"?session_token="+LoginUserInfo.getSessionToken(this)+"&wlcompany="+"SAAB"+"&user_id="+LoginUserInfo.getUserID(this) ,THREAD_ID_GET_FULL_INFO);
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
							loginThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
						else
							loginThread.execute((Void[]) null);
					}catch(Exception e){
					}
				}else if(tempJsonRespince.has("code") && tempJsonRespince.has("message")){
					// An error body with "code" and "message" shows the server text; a body with
					// neither only closes the progress dialog.
					if(progressDialog!=null)
					progressDialog.dismiss();
					new DialogCommon(this, tempJsonRespince.getString("message")).show();
				}else{
					if(progressDialog!=null)
					progressDialog.dismiss();
				}
			}
			else{
				// Any other id is handled generically: it closes the progress dialog and shows the
				// server message when the body has one.
				tempJsonRespince=new JSONObject(result);
				if(progressDialog!=null)
				progressDialog.dismiss();
				if(tempJsonRespince.has("code") && tempJsonRespince.has("message")){
					 new DialogCommon(this, tempJsonRespince.getString("message")).show();
				}
			}
		}
		}catch(Exception e){
			// Any exception in the handlers above, including a JSON parse error, ends with the
			// progress dialog dismissed so the screen does not stay blocked.
			if(progressDialog!=null)
			progressDialog.dismiss();
		}
	}

}
