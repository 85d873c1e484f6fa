/*
 * Settings screen that sends every button and the header back image to one click handler, which
 * signs the user out, opens web page dialogs for help and policy texts, starts the instructions
 * screen, or shows the account info, PIN reset and redemption history dialogs. It also keeps a
 * list of currency JSON objects that the account info dialog receives. When the activity is
 * created, the list is filled from the local database first and then refreshed from a web service,
 * whose results are written back to the database. Both fill paths set the name of the user's
 * selected currency and pass the list to the info dialog if one has been opened.
 */
package com.zalmefen.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;
import com.zalmefen.common.ConnectionDetector;
import com.zalmefen.common.DatabaseHandler;
import com.zalmefen.common.DialogCommon;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.common.WebviewDialog;
import com.zalmefen.outlets.PrefrenceDataForOffersSync;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.HowItWorksFragmentActivity;
import com.zalmefen.sabbentertainer.LoginActivity;
import com.zalmefen.sabbentertainer.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingFragment extends Fragment implements View.OnClickListener{
	private View view;
	private Button btnSignOut,btnEditInfo,btnResetPin,btnTermsCond,btnRulesOfUse,btnHelp,btnInstructions,btnREdemptionHsitrory,btnRulesOfHotal,btnPrivacyPolicy;
	private ImageButton imgBtnBAck;
	/**
	 * Created in onActivityCreated, so it is null before that; both fill paths check for null
	 * before clearing or adding.
	 */
	private ArrayList<JSONObject> arrayListCurrencies;
	/**
	 * Passed with the request and checked in the callback, so that only this request's result is
	 * parsed as currencies.
	 */
	private static final int THREAD_ID_GET_CURRIENCIES =1;
	private DatabaseHandler dbHelper;
	/**
	 * Null until the edit info button is first pressed; it is kept so that currency results
	 * arriving later can still be passed to the open dialog.
	 */
	private MyInfoDialog userInfoDialog;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		arrayListCurrencies = new ArrayList<JSONObject>(); 
		
		// Must be assigned before loadCurrenciesFormDb, which reads from it without a null check;
		// a null there would be swallowed by that method's catch and leave the list empty.
		dbHelper = DatabaseHandler.getHelper(getActivity());
		
		// Cached rows come first so the list has content at once; the download below then replaces
		// them with fresh data.
		loadCurrenciesFormDb();
		downloadCurrencies();
	}
	
	public static Fragment newInstance() {
		SettingFragment fragmentSetting = new SettingFragment();
		return fragmentSetting;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs before onActivityCreated, so the buttons exist before any currency loading starts.
		view = inflater.inflate(R.layout.layout_setting, container, false);
		setScreenViews(view);
		return view;
	}
	
	private void setScreenViews(View view) {
		btnSignOut = (Button)view.findViewById(R.id.btn_sign_out);
		btnSignOut.setOnClickListener(this);
		btnEditInfo = (Button)view.findViewById(R.id.btn_my_info);
		btnEditInfo.setOnClickListener(this);
		btnResetPin = (Button)view.findViewById(R.id.btn_reset_pin);
		btnResetPin.setOnClickListener(this);
		
		btnTermsCond = (Button)view.findViewById(R.id.btn_terms_cond);
		btnTermsCond.setOnClickListener(this);
		
		btnRulesOfUse = (Button)view.findViewById(R.id.btn_rules_of_use);
		btnRulesOfUse.setOnClickListener(this);
		
		btnRulesOfHotal = (Button)view.findViewById(R.id.btn_hotal_rules);
		btnRulesOfHotal.setOnClickListener(this);
		
		btnPrivacyPolicy = (Button)view.findViewById(R.id.btn_privacy_policy);
		btnPrivacyPolicy.setOnClickListener(this);
		
		btnHelp = (Button)view.findViewById(R.id.btn_help);
		btnHelp.setOnClickListener(this);
		
		btnInstructions = (Button)view.findViewById(R.id.btn_instructions);
		btnInstructions.setOnClickListener(this);
		btnREdemptionHsitrory = (Button)view.findViewById(R.id.btn_redemption_history);
		btnREdemptionHsitrory.setOnClickListener(this);
		imgBtnBAck =(ImageButton) view.findViewById(R.id.imagebtn_header_back);
		imgBtnBAck.setOnClickListener(this);
	}
	@Override
	public void onClick(View clickedView) {
		if (clickedView == btnSignOut) {

			// Sign out clears the offer sync preferences and the login info, then opens
			// LoginActivity with launch type 0 and finishes the host activity.
			PrefrenceDataForOffersSync.logOut(getActivity());
			try {
				setUserInfoToNull();
				Intent intent = new Intent(getActivity(),
						LoginActivity.class);
				intent.putExtra("lunch_type", 0);
				startActivity(intent);
				getActivity().finish();
			} catch (Exception e) {
			}
			// Sits outside the try, so the tab manager is reset even if starting the login screen
			// throws.
			EntertainerAppClass.setFragmentTabsManagerToNull();
		}  else if (clickedView == imgBtnBAck) {
		} else if (clickedView == btnHelp) { 
			try {
				WebviewDialog webViewDialog = new WebviewDialog(getActivity());
				webViewDialog.setTitle(getResources().getString(R.string.help));
				// The help link is built by getHelpLinks from the language, while the other
				// documents append a "?language=" query to a base link.
				webViewDialog.loadPage(WebservicesLinks.getHelpLinks(LoginUserInfo.getSystemLanguage(getActivity())));
				webViewDialog.show();
			} catch (Exception e) {
			}
			try {
				FlurryAgent.logEvent("ScreenHelp");
			} catch (Exception e) {
			}
		}else if (clickedView == btnInstructions) { 
			Intent intent=new Intent(getActivity(), 
					HowItWorksFragmentActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}else if(clickedView == btnEditInfo){
			try {
				this.userInfoDialog = new MyInfoDialog(getActivity());
				// Passes whatever the list holds at this moment; if the download finishes later,
				// the callback passes the refreshed list to this dialog again.
				this.userInfoDialog.setCurencesValues(arrayListCurrencies);
				this.userInfoDialog.show();
			} catch (Exception e) {
			}
			try {
				FlurryAgent.logEvent("ScreenAccountInformation");
			} catch (Exception e) {
			}
		}else if(clickedView == btnResetPin){
			try {
				RestPinDialog resetDialog = new RestPinDialog(getActivity());
				resetDialog.show();
			} catch (Exception e) {
			}
			try {
				FlurryAgent.logEvent("ScreenPINReset");
			} catch (Exception e) {
			}
		}else if(clickedView == btnRulesOfUse){
			try {
				WebviewDialog webViewDialog = new WebviewDialog(getActivity());
				webViewDialog.setCanceledOnTouchOutside(true);
				webViewDialog.setTitle(getResources().getString(R.string.rules_of_use));
				// The URL is the base link followed by "?language=" and the system language code.
				webViewDialog.loadPage(WebservicesLinks.getRulesLinks()+"?language="+LoginUserInfo.getSystemLanguage(getActivity()));
				webViewDialog.show();
			} catch (Exception e) {
			}
			try {
				FlurryAgent.logEvent("ScreenRulesOfUse");
			} catch (Exception e) {
			}
		}else if(clickedView == btnRulesOfHotal){
			try {
				WebviewDialog webViewDialog = new WebviewDialog(getActivity());
				webViewDialog.setCanceledOnTouchOutside(true);
				webViewDialog.setTitle(getResources().getString(R.string.hotal_rules_of_use));
				webViewDialog.loadPage(WebservicesLinks.getHotalRulesLinks()+"?language="+LoginUserInfo.getSystemLanguage(getActivity()));
				webViewDialog.show();
			} catch (Exception e) {
			}
			try {
				FlurryAgent.logEvent("ScreenTravelRulesOfUse");
			} catch (Exception e) {
			}
			
		}else if(clickedView == btnTermsCond){
			try {
				WebviewDialog webViewDialog = new WebviewDialog(getActivity());
				webViewDialog.setCanceledOnTouchOutside(true);
				webViewDialog.setTitle(getResources().getString(R.string.terms_and_cond));

				webViewDialog.loadPage(WebservicesLinks.getTermsLinks()+"?language="+LoginUserInfo.getSystemLanguage(getActivity()));
				webViewDialog.show();
			} catch (Exception e) {
			}
			try {
				FlurryAgent.logEvent("ScreenTermsAndConditions");
			} catch (Exception e) {
			}
			
		}else if(clickedView == btnPrivacyPolicy){
			try {
				WebviewDialog webViewDialog = new WebviewDialog(getActivity());
				webViewDialog.setCanceledOnTouchOutside(true);
				webViewDialog.setTitle(getResources().getString(R.string.privacy_policy));
				webViewDialog.loadPage(WebservicesLinks.getPrivacyPolicy()+"?language="+LoginUserInfo.getSystemLanguage(getActivity()));
				webViewDialog.show();
			} catch (Exception e) {
			}
			try {
				FlurryAgent.logEvent("ScreenPrivacyPolicy");
			} catch (Exception e) {
			}
			
		}else if(clickedView == btnREdemptionHsitrory){
			// Redemption history needs a network connection; when offline, a connection-down
			// message dialog is shown instead.
			if (!ConnectionDetector.checkInternetConnection(getActivity())) {
				new DialogCommon(
						getActivity(),
						getActivity().getResources().getString(
								R.string.connection_down)).show();
			} else {
				try {
					RedemptionHistoryDialog redemptionHistoryDialog = new RedemptionHistoryDialog(
							getActivity());
					redemptionHistoryDialog.show();
				} catch (Exception e) {
				}
			}
		}
		
	}
	
	private void setUserInfoToNull(){
		try{
			LoginUserInfo.logOutUser(getActivity());
		}catch(Exception e){}
	}
	
	//***********call back method called when fragment show and hide from user***************
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Reads the database only when the fragment becomes visible with a null or empty list, so
		// a filled list is not read again each time it is shown.
		if(!hidden){
			if(arrayListCurrencies == null || arrayListCurrencies.size() == 0){
				loadCurrenciesFormDb();
			}
		}
		super.onHiddenChanged(hidden);
	}
	@SuppressLint("InlinedApi")
	private void downloadCurrencies(){
		try{
			// The URL carries the system language and a fixed wlcompany value; the callback below
			// runs with the response body, or with null on no result.
			AsyncTask<Void, Void, String> currenciesTask = new PostGetRequestAsyncThread(
					new OnThreadCompleted() {

						@Override
						public void onThreadCompleted(String result, int threadId) {
							try {
								if (result != null) {
									if (threadId == THREAD_ID_GET_CURRIENCIES) {
										// The response must be a JSON object with a "results"
										// array whose entries each have string "id" and
										// "translated_currency" fields; otherwise getString throws
										// and the catch skips the rest of the loop, leaving the
										// list partly filled.
										JSONObject mainObject = new JSONObject(
												result);
										JSONArray tempJsonArray = mainObject
												.getJSONArray("results");

										// Recreates the helper if it is missing, so the results
										// can still be stored.
										if (dbHelper == null) {
											dbHelper = new DatabaseHandler(
													getActivity());
										}
										// Stored under the user language, which is the same key
										// loadCurrenciesFormDb uses to read the rows back.
										dbHelper.addCurenciesItems(
												tempJsonArray,
												LoginUserInfo
														.getUserLanguage(getActivity()));

										if (arrayListCurrencies != null) {
											arrayListCurrencies.clear();
										}
										// For example, if the stored code equals an entry's "id",
										// that entry's translated_currency becomes the currency
										// name; with no match, the name keeps its previous value.
										String selectedCurrency = LoginUserInfo
												.getCurrencyCode(getActivity());

										for (int i = 0; i < tempJsonArray
												.length(); i++) {

											if (tempJsonArray.getJSONObject(i)
													.getString("id")
													.equals(selectedCurrency)) {
												LoginUserInfo
														.setCurrencyName(tempJsonArray
																.getJSONObject(
																		i)
																.getString(
																		"translated_currency"));
											}
											if (arrayListCurrencies != null) {
												arrayListCurrencies
														.add(tempJsonArray
																.getJSONObject(i));
											}
										}
										if (userInfoDialog != null) {
											userInfoDialog
													.setCurencesValues(arrayListCurrencies);
										}
									}
								}
							} catch (Exception e) {
							}
						}
					}, null,
					WebservicesLinks.getCurrenciesApi()
							+ "?language="+LoginUserInfo.getSystemLanguage(getActivity())+"&wlcompany="+ "SAAB",
					THREAD_ID_GET_CURRIENCIES);
			// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool
			// executor lets this request run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				currenciesTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, null);
			} else {
				currenciesTask.execute((Void[]) null);
			}
		}catch(Exception e){}
	}

	
	//********************Initialzie currencies from Db
	private void loadCurrenciesFormDb() {
		try {
		// Rows are read for the user language; any failure, including a null dbHelper, ends in the
		// empty catch at the bottom.
		JSONArray tempJsonArray = dbHelper
				.getCurriencies(LoginUserInfo.getUserLanguage(getActivity()));
		// An empty cache starts a download and leaves the list as it is; when this runs from
		// onActivityCreated, the call that follows there starts a second request.
		if(tempJsonArray == null || tempJsonArray.length() == 0){
			downloadCurrencies();
			return;
		}	
		if (arrayListCurrencies != null) {
			arrayListCurrencies.clear();
		}
		String selectedCurrency = LoginUserInfo.getCurrencyCode(getActivity());

		// Same selection and copy loop as in the download callback, so both sources produce the
		// same list shape.
		for (int i = 0; i < tempJsonArray.length(); i++) {

			if (tempJsonArray.getJSONObject(i).getString("id")
					.equals(selectedCurrency)) {
				LoginUserInfo
						.setCurrencyName(tempJsonArray.getJSONObject(i)
								.getString("translated_currency"));
			}
			if (arrayListCurrencies != null) {
				arrayListCurrencies.add(tempJsonArray.getJSONObject(i));
			}
		}
		// Keeps an already opened info dialog in step with the reloaded list.
		if (userInfoDialog != null) {
			userInfoDialog.setCurencesValues(arrayListCurrencies);
		}
		} catch (Exception e) {
		}
	}
}
