/*
 * Runs the signup screen: it fills in the form views, checks the entries in a fixed order and
 * posts them as name/value pairs to the signup service. A reply with a user_id starts a second
 * request for the full profile, and when that returns the screen opens SetLocationActivity. Both
 * requests report back to onThreadCompleted, which tells them apart by thread ID, and the progress
 * dialog opened before signup is closed on every ending path. The country list is read from the
 * local database on a worker thread in onResume, or downloaded and stored if the database has
 * none. The picker dialog's selected position decides the short name sent as country_of_residence.
 */
package com.zalmefen.sabbentertainer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalmefen.common.ConnectionDetector;
import com.zalmefen.common.DatabaseHandler;
import com.zalmefen.common.DialogCommon;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.ProgressDialogCustom;
import com.zalmefen.common.PutRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.common.WebviewDialog;
import com.zalmefen.models.CountryItemModel;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click, item-click and request-completion listener, so `this` is handed
 * both to the views and to the request threads.
 */
public class SignupActivity extends Activity implements View.OnClickListener,
		OnThreadCompleted, AdapterView.OnItemClickListener {

	//views
	private Button btnSignup;
	private EditText editTextFirstName;
	private EditText editTextLastName;
	private EditText editTextMobile;
	private EditText editTextCountry;
	private EditText editTextEmailAddress;
	private EditText editTextPassword;
	private EditText editTextConfirmPassword;
	private TextView textiewTermsConditions;
	private CheckBox checkBoxTermsConditions;
	
	//threads
	private PostGetRequestAsyncThread signupThread;	
	/**
	 * Passed to the signup request and matched in onThreadCompleted. It must differ from
	 * THREAD_ID_GET_FULL_INFO so the two replies are routed apart.
	 */
	private int THREAD_ID_SIGNUP = 0;	
	private static final int THREAD_ID_GET_FULL_INFO = 1;
	//common declares
	private ProgressDialogCustom progressDialog;
	
	//countries popup
	private Dialog dialogCountries;
	private ListView countriesListView;
	private ImageView dialogCountriesCloseImageView;
	private Button dialogCountriesDoneButton;	
	private AdaptorCountriesPopupListview countriesListAdaptor;
	/**
	 * Null or empty means the countries are not loaded yet, and the country field's click handler
	 * checks for that. The list is replaced from worker threads both after a database read and
	 * after a download.
	 */
	private ArrayList<CountryItemModel> countrisStringArrayList;
	/**
	 * -1 means no country is picked. onItemClick sets it, the close icon resets it, and both the
	 * Done button and getSelectedCountry read it.
	 */
	private int selectedCountryPostion = -1;
	private SpannableString spnText;
	private DatabaseHandler databaseHandler;
	private ImageButton imgBtnBack;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		EntertainerAppClass.setLanguageSync();		
		
		setContentView(R.layout.activity_signup);		
		
		// Must run before setTermsText and checkLastActiviyData, because both use the view fields
		// assigned here.
		setScreenViews();
		progressDialog=new ProgressDialogCustom(SignupActivity.this);
		progressDialog.setCanceledOnTouchOutside(false);
		
		//Set Flurry Tag
		try{
			// An analytics failure is swallowed so the screen still opens.
			FlurryAgent.logEvent("ScreenRegister");
		}catch(Exception e){
			
		}						
		
		//set the terms text
		setTermsText();	
		
		checkLastActiviyData();
	}
	
	private void checkLastActiviyData(){
		try{			
			// Prefills the email with the address stored during validation. Any exception leaves
			// the field empty.
			editTextEmailAddress.setText(LoginUserInfo.getValidationEmail(SignupActivity.this));
		}catch(Exception e){
			
		}
	}
	
	//before you click to select the country
	private void getCountries() {
		// The database read runs off the main thread. It is skipped once the list holds entries,
		// so repeated resumes do not read it again.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (countrisStringArrayList == null
							|| countrisStringArrayList.size() == 0) {
						if (databaseHandler == null) {
							databaseHandler = new DatabaseHandler(
									SignupActivity.this);
						}
						countrisStringArrayList = databaseHandler
								.getCountries(LoginUserInfo
										.getSystemLanguage(SignupActivity.this));
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// The adapter exists only after the picker dialog has been opened
								// once. Before that, the list is handed over when the dialog is
								// built.
								if (countriesListAdaptor != null) {
									countriesListAdaptor
									.setCountriesArray(countrisStringArrayList);
								}
								// An empty database result starts a download. UpdateCountreis then
								// stores it and reads it back.
								if(countrisStringArrayList==null||countrisStringArrayList.size()==0){
									loadCountries();									
								}
								
							}
						});
					}
				} catch (Exception e) {

				}
			}
		}).start();
	}
	
	
	
	@Override
	protected void onResume() {
		
		// Called on every resume. It costs little once the list is loaded because getCountries
		// returns early.
		getCountries();
		
		super.onResume();
	}


	
	
	
	
	//set views of signup screen
	private void setScreenViews(){
		imgBtnBack = (ImageButton)findViewById(R.id.imagebtn_header_back);
		// onClick tells clicks apart by comparing view identity against these fields.
		imgBtnBack.setOnClickListener(this);
		
		 btnSignup=(Button)findViewById(R.id.btn_signup);
		 btnSignup.setOnClickListener(this);
		 
		 editTextFirstName=(EditText)findViewById(R.id.edittext_firstname);
		 editTextLastName=(EditText)findViewById(R.id.edittext_lastname);
		 editTextMobile=(EditText)findViewById(R.id.edittext_mobile_no);
		 
		 editTextCountry=(EditText)findViewById(R.id.edittext_country);
		 editTextCountry.setOnClickListener(this);		 
		 
		 editTextEmailAddress=(EditText)findViewById(R.id.edittext_email);
		 editTextPassword=(EditText)findViewById(R.id.edittext_password);
		 editTextConfirmPassword=(EditText)findViewById(R.id.edittext_confirm_password);
		 
		 checkBoxTermsConditions=(CheckBox)findViewById(R.id.checkbox_terms_condition);
		 textiewTermsConditions=(TextView)findViewById(R.id.textview_terms_cond);		
	}

	
	@SuppressLint("InlinedApi") 
	@Override
	public void onClick(View clickedView) {
		
		// Checks run in order: connection, required fields, terms box, password length, then
		// password match. The first failure shows its message and nothing is sent.
		if(clickedView==btnSignup){
			if(!ConnectionDetector.checkInternetConnection(SignupActivity.this)){
				new DialogCommon(SignupActivity.this, SignupActivity.this.getResources().getString(R.string.connection_down)).show();
			}else{
				// Mobile is the only optional field. A field holding only spaces counts as empty
				// because of trim().
				if(editTextFirstName.getText().toString().trim().equals("")||editTextLastName.getText().toString().trim().equals("")||editTextEmailAddress.getText().toString().trim().equals("")||editTextPassword.getText().toString().trim().equals("")||editTextConfirmPassword.getText().toString().trim().equals("")||editTextCountry.getText().toString().trim().equals("")){
					new DialogCommon(SignupActivity.this, SignupActivity.this.getResources().getString(R.string.please_fill_required_fields)).show();
				}else{
					if(!checkBoxTermsConditions.isChecked()){
						new DialogCommon(SignupActivity.this, SignupActivity.this.getResources().getString(R.string.i_agree_the_terms_error)).show();
					}else{
						// The length is measured after trimming. For example, " 12345 " becomes 5
						// characters and is rejected.
						if(editTextPassword.getText().toString().trim().length()<6){
							new DialogCommon(SignupActivity.this, SignupActivity.this.getResources().getString(R.string.mimnum_pass_lenght)).show();
						}else if(!editTextPassword.getText().toString().trim().equals(editTextConfirmPassword.getText().toString().trim())){
							new DialogCommon(SignupActivity.this, SignupActivity.this.getResources().getString(R.string.pass_does_not_match)).show();							
						}else{
							ArrayList<NameValuePair> valuesList=new ArrayList<NameValuePair>();
							valuesList.add(new BasicNameValuePair("firstname", editTextFirstName.getText().toString().trim()));
							valuesList.add(new BasicNameValuePair("lastname", editTextLastName.getText().toString().trim()));
							// The mobile number is sent only when one was typed.
							if(!editTextMobile.getText().toString().trim().equals("")){
								valuesList.add(new BasicNameValuePair("mobile_phone",editTextMobile.getText().toString().trim()));
							}							
							
							// This is null when no country is picked, and then the
							// country_of_residence pair is left out.
							String countryOfResidenece=getSelectedCountry();
							if(countryOfResidenece!=null){
								valuesList.add(new BasicNameValuePair("country_of_residence",countryOfResidenece));								
							}							
							valuesList.add(new BasicNameValuePair("email", editTextEmailAddress.getText().toString().trim()));
							valuesList.add(new BasicNameValuePair("password", editTextPassword.getText().toString().trim()));
							valuesList.add(new BasicNameValuePair("confirm_password", editTextConfirmPassword.getText().toString().trim()));
							valuesList.add(new BasicNameValuePair("wlcompany", "SAAB"));
							valuesList.add(new BasicNameValuePair("language", LoginUserInfo.getSystemLanguage(SignupActivity.this)));
							valuesList.add(new BasicNameValuePair("do_not_email","0" ));
							valuesList.add(new BasicNameValuePair("third_do_not_email", "0"));
							
							if(checkBoxTermsConditions.isChecked()){
								valuesList.add(new BasicNameValuePair("terms_acceptance","1" ));
							}else{
								valuesList.add(new BasicNameValuePair("terms_acceptance","0" ));								
							}							
							
							// Only one signup request runs at a time. Taps while the previous task
							// has not FINISHED do nothing, and the progress dialog is not shown
							// again.
							if(signupThread==null||signupThread.getStatus()==AsyncTask.Status.FINISHED){
								progressDialog.show();
								 signupThread = new PostGetRequestAsyncThread(SignupActivity.this,valuesList, WebservicesLinks.getSignupLink()+"?language="+LoginUserInfo.getSystemLanguage(SignupActivity.this)+"&wlcompany="+"SAAB", THREAD_ID_SIGNUP);
								 // From HONEYCOMB on, the task runs on the thread pool executor so
								 // it does not queue behind other AsyncTasks on the default serial
								 // executor.
								 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									 signupThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
								 else
									 signupThread.execute((Void[]) null);
							}
						}
					}					
				}
			}
		}else if(clickedView==editTextCountry){
			// Opens the picker only when countries are loaded. Otherwise it tells the user the
			// connection is down or asks them to wait.
			if(countrisStringArrayList!=null&&countrisStringArrayList.size()!=0){
				try{
					// The dialog, adapter and listeners are built on the first open and reused
					// after that.
					if(dialogCountries==null){						
						dialogCountries=new Dialog(SignupActivity.this,R.style.dialog_style_animation);
					    dialogCountries.requestWindowFeature(Window.FEATURE_NO_TITLE); 
					    dialogCountries.setContentView(R.layout.layout_countries_popup);
					    countriesListAdaptor=new AdaptorCountriesPopupListview(SignupActivity.this);
					    countriesListView=(ListView)dialogCountries.findViewById(R.id.listview_countries);
					    countriesListView.setAdapter(countriesListAdaptor);
					    countriesListAdaptor.setCountriesArray(countrisStringArrayList);
					    
					    dialogCountriesCloseImageView=(ImageView)dialogCountries.findViewById(R.id.imageview_close_popup_countries);
					    dialogCountriesCloseImageView.setOnClickListener(this);
					    
					    dialogCountriesDoneButton=(Button)dialogCountries.findViewById(R.id.btn_done);
					    dialogCountriesDoneButton.setOnClickListener(this);
					    
					    countriesListView.setOnItemClickListener(this);					    
					}				
					// The array is handed over again on every open, so a list replaced by a later
					// download is shown.
					countriesListAdaptor.setCountriesArray(countrisStringArrayList);
					dialogCountries.show();			    
				}catch(Exception e){
					
				}
			}else{
				if(!ConnectionDetector.checkInternetConnection(SignupActivity.this)){
					new DialogCommon(SignupActivity.this, SignupActivity.this.getResources().getString(R.string.connection_down)).show();
				}else{
					if(countrisStringArrayList==null||countrisStringArrayList.size()==0){
						new DialogCommon(SignupActivity.this, SignupActivity.this.getResources().getString(R.string.please_wait_countries)).show();
					}
				}
			}			
		}else if(clickedView==dialogCountriesCloseImageView){	
			 // Closing throws the pick away. With position -1 and an empty field, the
			 // required-field check fails until a country is chosen again.
			 selectedCountryPostion=-1;
			editTextCountry.setText("");
			dialogCountries.dismiss();
		}else if(clickedView==dialogCountriesDoneButton){
			// Done copies the picked name into the field. If nothing was picked, get(-1) throws,
			// the exception is caught, and the text stays unchanged.
			dialogCountries.dismiss();
			try {
				editTextCountry.setText(countrisStringArrayList.get(selectedCountryPostion).getName());	
			} catch (Exception e) {
			}
			
		}else if (clickedView == imgBtnBack) {
			finish();
		} 
		
	}
	
	//get the selected country
	private String getSelectedCountry(){		
		// Returns the short name of the picked country. It returns null when the position is -1 or
		// the list is null, because the exception is caught.
		String countryName=null;
				try{
					countryName=countrisStringArrayList.get(selectedCountryPostion).getShortname();
				}catch(Exception e){
					
				}
				return countryName;
	}
	
	
	private void setTermsText(){
		
		// These are character ranges in i_agree_the_signin_no_href for the three links, with the
		// end index exclusive. For "en", the first link covers characters 30 to 41. Languages
		// other than "en" and "ar" leave all offsets at 0, which gives empty ranges.
		int startFirstText = 0, endFirstText = 0, startSecondText = 0, endSecondText = 0, startThirdText = 0, endThirdText = 0;
		
		if (LoginUserInfo.getSystemLanguage(SignupActivity.this).equals(
				"en")) {
			startFirstText = 30;
			endFirstText = 42;

			startSecondText = 44;
			endSecondText = 58;

			startThirdText = 67;
			endThirdText = 79;
		}else if(LoginUserInfo.getSystemLanguage(SignupActivity.this).equals(
				"ar")){
			startFirstText = 5;
			endFirstText = 19;

			startSecondText = 21;
			endSecondText = 36;

			startThirdText = 38;
			endThirdText = 54;	
				}
		
		
		
		String fullText=String.valueOf(SignupActivity.this.getResources().getString(R.string.i_agree_the_signin_no_href));
		spnText = new SpannableString(fullText);
		// Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpan
		// handlers.
		textiewTermsConditions.setMovementMethod(LinkMovementMethod.getInstance());

		// Each span opens a new WebviewDialog with a title and a page URL that carries the current
		// language as a query parameter. This one opens the terms page.
		spnText.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {

				try{
					WebviewDialog customWebView=new WebviewDialog(SignupActivity.this);
					customWebView.setCanceledOnTouchOutside(true);
					customWebView.setTitle(SignupActivity.this.getResources().getString(R.string.terms_and_cond));
					customWebView.loadPage(WebservicesLinks.getTermsLinks()+"?language="+LoginUserInfo.getSystemLanguage(EntertainerAppClass.getContext()));
					customWebView.show();			
				}catch(Exception e){
					
				}		
			}

		}, startFirstText, endFirstText, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		
		// Second range: opens the privacy policy page.
		spnText.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {

				try{
					WebviewDialog customWebView=new WebviewDialog(SignupActivity.this);
					customWebView.setCanceledOnTouchOutside(true);
					customWebView.setTitle(SignupActivity.this.getResources().getString(R.string.privacy_policy));					
					customWebView.loadPage(WebservicesLinks.getPrivacyPolicy()+"?language="+LoginUserInfo.getSystemLanguage(EntertainerAppClass.getContext()));					
					customWebView.show();
				}catch(Exception e){
				}	
			}

		}, startSecondText, endSecondText, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// Third range: opens the rules of use page.
		spnText.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {

			try {
					WebviewDialog customWebView=new WebviewDialog(SignupActivity.this);
					customWebView.setCanceledOnTouchOutside(true);
					customWebView.setTitle(SignupActivity.this.getResources().getString(R.string.rules_of_use));					
					customWebView.loadPage(WebservicesLinks.getRulesLinks()+"?language="+LoginUserInfo.getSystemLanguage(EntertainerAppClass.getContext()));					
					customWebView.show();
				} catch (Exception e) {
					
				}
			}
		}, startThirdText, endThirdText, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// The text is set only after all three spans are attached to it.
		textiewTermsConditions.setText(spnText);	
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onThreadCompleted(String output, int threadTypeID) {
		JSONObject tempJsonRespince;
		

		// Null output means the request returned nothing, so the only step taken is closing the
		// progress dialog.
		if (output != null) {
			try {
				
				tempJsonRespince = new JSONObject(output);
				
				// A user_id in the signup reply means success. The user info is stored first,
				// because the profile URL is built from the stored user ID, session token and
				// language.
				if (threadTypeID == THREAD_ID_SIGNUP) {					
					if (tempJsonRespince.has("user_id")) {
						LoginUserInfo.processUserInfo(tempJsonRespince,SignupActivity.this);							
						
						try {
							// The progress dialog stays open while the profile request runs. It
							// closes when THREAD_ID_GET_FULL_INFO completes or when starting the
							// request fails.
							PutRequestAsyncThread dataThread = new PutRequestAsyncThread(SignupActivity.this, null,WebservicesLinks.getProfileInfo(LoginUserInfo.getUserID(SignupActivity.this))+"?session_token="+LoginUserInfo.getSessionToken(SignupActivity.this)+"&wlcompany="+"SAAB"+"&user_id="+LoginUserInfo.getUserID(SignupActivity.this)+"&language="+LoginUserInfo.getUserLanguage(SignupActivity.this), THREAD_ID_GET_FULL_INFO);
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
								dataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
					        }else{
					        	dataThread.execute((Void[]) null);
					        }
						} catch (Exception e) {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}							
						}					
					} else {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						// On failure, the first entry of the "errors" array is shown, or else
						// "message". If the reply has neither, the dialog only closes.
						if (tempJsonRespince.has("errors")) {
							new DialogCommon(SignupActivity.this, tempJsonRespince
									.getJSONArray("errors").getString(0)).show();
						} else if (tempJsonRespince.has("message")) {
							new DialogCommon(SignupActivity.this, tempJsonRespince
									.getString("message")).show();
						}						
					}
				}else if(threadTypeID==THREAD_ID_GET_FULL_INFO){
					// The full profile is stored before SetLocationActivity starts. Calling
					// finish() removes signup from the back stack.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					LoginUserInfo.processCompleteInfo(output,
							SignupActivity.this);

					Intent intent = new Intent(SignupActivity.this,
							SetLocationActivity.class);					
					startActivity(intent);
					finish();				
				}
			} catch (Exception e) {
				// Unparsable JSON, or a failure anywhere in the routing above, ends here and only
				// closes the dialog.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}else{
			 if(progressDialog!=null){
				 progressDialog.dismiss();
			 }
			 
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int clickedPosition, long id) {
				// This only records and highlights the row. The Done button is what copies the
				// name into the country field.
				selectedCountryPostion=clickedPosition;		
				
				if(countriesListAdaptor!=null){
					countriesListAdaptor.setSelectedCountry(clickedPosition);
				}
	}
	
	
	
	
	@SuppressLint("InlinedApi")
	protected void loadCountries() {
		// The country download uses its own listener, so its reply never reaches the activity's
		// onThreadCompleted. The ID 123456 is not checked by any code shown here.
		PostGetRequestAsyncThread loginThread = null;

		try {
			loginThread = new PostGetRequestAsyncThread(
					new OnThreadCompleted() {

						@Override
						public void onThreadCompleted(final String output,
								int threadTypeID) {
							// Parsing and the database write run on a separate thread.
							try {
								(new Thread(new UpdateCountreis(output)))
										.start();
							} catch (Exception e) {
								
							}
						}
					}, null, WebservicesLinks.getCountries() + "?language="
							+ LoginUserInfo
									.getSystemLanguage(EntertainerAppClass
											.getContext()) + "&wlcompany="
							+ "SAAB", 123456);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loginThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						null);
			} else {
				loginThread.execute((Void[]) null);
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Parses the "results" array, saves it under the current system language, then reads the list
	 * back from the database. This way the list has the same form as one loaded by getCountries.
	 */
	class UpdateCountreis implements Runnable {

		private String result;

		public UpdateCountreis(String result) {
			this.result = result;
		}

		@Override
		public void run() {
			try {
				JSONArray tempJsaonArray = new JSONObject(result)
						.getJSONArray("results");

				if (databaseHandler == null) {
					databaseHandler = new DatabaseHandler(SignupActivity.this);
				}
				databaseHandler.addCountires(tempJsaonArray, LoginUserInfo
								.getSystemLanguage(SignupActivity.this));

				countrisStringArrayList = databaseHandler
						.getCountries(LoginUserInfo
								.getSystemLanguage(SignupActivity.this));
				// The adapter is updated on the main thread and only if the picker has been built.
				// Otherwise the next open hands the new list over.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(countriesListAdaptor!=null){
							countriesListAdaptor.setCountriesArray(countrisStringArrayList);
						}						
					}
				});
				
			} catch (Exception e) {
				
			}
		}
	}
	
}
