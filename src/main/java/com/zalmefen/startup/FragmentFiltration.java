/*
 * Lets the user pick offer categories and a sort order, stores each choice in shared preferences
 * and broadcasts a change after every accepted edit. onCreateView inflates the layout and binds
 * the widgets. onActivityCreated then restores their checked states from the preferences before
 * attaching listeners, so restoring fires no writes or broadcasts. onCheckedChanged keeps at least
 * one category checked, keeps the two sort flags exclusive and allows near-me sorting only while
 * location is available. The buttons forward to the parent fragment's sub-menu listener or close
 * the app.
 */
package com.zalmefen.startup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.flurry.android.FlurryAgent;
import com.zalmefen.common.DialogCommon;
import com.zalmefen.common.DialogGpsSetting;
import com.zalmefen.common.LocationAdaptorDetector;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.R;
import com.zalmefen.sabbentertainer.SplashScreenActivity;
import com.zalmefen.tabs.SubMenuClickListener;

public class FragmentFiltration extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener{

	private View view;
	private SubMenuClickListener onSubMenuClickedClickedListener;
	private Button btnChangeLocation, btnAccount, btnExit;
	private CheckBox checkBoxReturent,checkBoxBody,checkBoxKids,checkBoxLeisure,checkBoxTravel,checkBoxServices;
	private RadioButton radioBtnNearBy,radioBtnAlhaBaticlay;
	/**
	 * Holds one boolean per category key plus the filter_near_me and filter_alpha sort flags.
	 */
	private SharedPreferences entertainerPrefs;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		entertainerPrefs = getActivity().getSharedPreferences("sabb_entertainer_preferences", Context.MODE_PRIVATE);
		// The parent fragment must implement SubMenuClickListener, or this cast throws
		// ClassCastException.
		onSubMenuClickedClickedListener = (SubMenuClickListener) getParentFragment();
			
		// Runs before the listeners below are attached, so setting the restored states does not
		// call onCheckedChanged.
		checkSelectedCategories();
		
		checkBoxBody.setOnCheckedChangeListener(this);
		checkBoxKids.setOnCheckedChangeListener(this);
		checkBoxLeisure.setOnCheckedChangeListener(this);
		checkBoxReturent.setOnCheckedChangeListener(this);
		checkBoxTravel.setOnCheckedChangeListener(this);
		checkBoxServices.setOnCheckedChangeListener(this);
		radioBtnNearBy.setOnCheckedChangeListener(this);
		radioBtnAlhaBaticlay.setOnCheckedChangeListener(this);
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view = inflater.inflate( R.layout.layout_fragment_filtration, container, false );
		
		setScreenViews(view);
		
		return view;
	}
	
	private void setScreenViews(View view) {
		
		btnChangeLocation	= (Button) view.findViewById(R.id.btn_chnage_location);
		btnChangeLocation.setOnClickListener(this);
		
		checkBoxReturent	= (CheckBox) view.findViewById(R.id.checkbox_resturents);
		checkBoxBody		= (CheckBox) view.findViewById(R.id.checkbox_body);
		checkBoxKids		= (CheckBox) view.findViewById(R.id.checkbox_kids);
		checkBoxLeisure		= (CheckBox) view.findViewById(R.id.checkbox_leisure);
		checkBoxTravel		= (CheckBox) view.findViewById(R.id.checkbox_travel);
		checkBoxServices	= (CheckBox) view.findViewById(R.id.checkbox_services);
		
		radioBtnNearBy		= (RadioButton) view.findViewById(R.id.radiobtn_filter_nearme);
		radioBtnAlhaBaticlay = (RadioButton) view.findViewById(R.id.radiobtn_filter_alohabaticaly);
		
		btnAccount			= (Button) view.findViewById(R.id.btn_account);
		btnAccount.setOnClickListener(this);
		btnExit				= (Button) view.findViewById(R.id.btn_exit);
		btnExit.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		
		try {
			if(v==btnChangeLocation) {
				onSubMenuClickedClickedListener.subOtherCountryItemClick();
				// Logging sits in its own try, so a Flurry failure cannot undo or block the
				// navigation already done.
				try {
					FlurryAgent.logEvent("ScreenLocationPicker");
				} catch (Exception e) {
				}
			}
			else if(v==btnAccount) {
				onSubMenuClickedClickedListener.subAcountItemClick();
				try {
					FlurryAgent.logEvent("ScreenAccount");
				} catch (Exception e) {
				}
			}
			else if(v==btnExit){
				try {
					// Any exception from finish or closeApplication is swallowed here and never
					// reaches the outer handlers.
					getActivity().finish();
					EntertainerAppClass.closeApplication();
				} catch (Exception e) {
				}
			}
		} catch ( NullPointerException e ) {
			// sub menu listener is gone, restart from the splash screen
			Intent intent = new Intent( getActivity(), SplashScreenActivity.class );
			startActivity(intent);
			EntertainerAppClass.setFragmentTabsManagerToNull();
		}
		catch (Exception e) {
		
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// The box state has already changed when this runs, so the check sees the new state.
		// Unchecking the last checked category leaves all six false, so the box is checked again
		// and the dialog is shown. That setChecked(true) calls this method again with isChecked
		// true, which passes the check, writes true and broadcasts.
		if ( buttonView.getId() == R.id.checkbox_body ) {
			if ( checkAtleastOneSelected() ) {
				entertainerPrefs.edit().putBoolean( "body_cat", isChecked ).commit();
				sendMessage();
			}
			else {
				buttonView.setChecked( true );
				showErrorDialog();
			}
		} else if ( buttonView.getId() == R.id.checkbox_kids ) {
			if ( checkAtleastOneSelected() ) {
				entertainerPrefs.edit().putBoolean( "kids_cat", isChecked ).commit();
				sendMessage();
			}
			else {
				buttonView.setChecked( true );
				showErrorDialog();
			}
		} else if ( buttonView.getId() == R.id.checkbox_leisure ) {
			if ( checkAtleastOneSelected() ) {
				// The key is spelled "leasure_cat" here and in checkSelectedCategories, and both
				// places must keep the same spelling.
				entertainerPrefs.edit().putBoolean( "leasure_cat", isChecked ).commit();
				sendMessage();
			}
			else {
				buttonView.setChecked( true );
				showErrorDialog();
			}
		} else if ( buttonView.getId() == R.id.checkbox_resturents ) {
			if ( checkAtleastOneSelected() ) {
				entertainerPrefs.edit().putBoolean( "resturents_cat", isChecked ).commit();
				sendMessage();
			}
			else {
				buttonView.setChecked( true );
				showErrorDialog();
			}
		} else if ( buttonView.getId() == R.id.checkbox_travel ) {
			if ( checkAtleastOneSelected() ) {
				entertainerPrefs.edit().putBoolean( "travel_cat", isChecked ).commit();
				sendMessage();
			}
			else {
				buttonView.setChecked( true );
				showErrorDialog();
			}
		} else if ( buttonView.getId() == R.id.checkbox_services ) {
			if ( checkAtleastOneSelected() ) {
				entertainerPrefs.edit().putBoolean( "services_cat", isChecked ).commit();
				sendMessage();
			}
			else {
				buttonView.setChecked( true );
				showErrorDialog();
			}
		} else if( buttonView.getId() == R.id.radiobtn_filter_alohabaticaly && isChecked ) {
			entertainerPrefs.edit().putBoolean("filter_alpha", isChecked).commit();
			entertainerPrefs.edit().putBoolean("filter_near_me", false ).commit();
			sendMessage();
		} else if( buttonView.getId() == R.id.radiobtn_filter_nearme && isChecked ) {
			// Near-me sorting is stored only when LocationAdaptorDetector reports GPS or network
			// location enabled.
			if( LocationAdaptorDetector.getLocationGPSNetworkEnabilty( getActivity() ) ) {
				entertainerPrefs.edit().putBoolean("filter_near_me", isChecked).commit();
				entertainerPrefs.edit().putBoolean("filter_alpha", false).commit();
				sendMessage();
			} else {
				// When location is off nothing is written, so the stored sort flags keep their
				// previous values.
				new DialogGpsSetting( getActivity() ).show();
				// the sort stays alphabetical: check its radio again once the group has checked near me
				radioBtnAlhaBaticlay.post( new Runnable() {
					public void run() { radioBtnAlhaBaticlay.setChecked( true ); }
				} );
			}
		}
	}
	
	private void showErrorDialog(){
		new DialogCommon( getActivity(), getResources().getString( R.string.select_at_least_one_cat ) ).show();
	}

	/**
	 * Missing keys fall back to defaults: every category checked and near me selected, so a first
	 * launch shows all six categories with the near-me radio on.
	 */
	private void checkSelectedCategories() {
		
		boolean isBodySelected 		= entertainerPrefs.getBoolean( "body_cat", true ); 
		boolean isKidsSelected 		= entertainerPrefs.getBoolean( "kids_cat", true ); 
		boolean isLeisureSelected 	= entertainerPrefs.getBoolean( "leasure_cat", true ); 
		boolean isResturentsSelected= entertainerPrefs.getBoolean( "resturents_cat", true ); 
		boolean isTravelSelected 	= entertainerPrefs.getBoolean( "travel_cat", true ); 
		boolean isServicesSelected 	= entertainerPrefs.getBoolean( "services_cat", true ); 
		
		boolean isFilterNearMe 		= entertainerPrefs.getBoolean( "filter_near_me", true );
		boolean isFilterAlphaBaticaly = entertainerPrefs.getBoolean( "filter_alpha", false );
		
		checkBoxBody.setChecked( isBodySelected );
		checkBoxKids.setChecked( isKidsSelected );
		checkBoxLeisure.setChecked( isLeisureSelected );
		checkBoxReturent.setChecked( isResturentsSelected );
		checkBoxTravel.setChecked( isTravelSelected );
		checkBoxServices.setChecked( isServicesSelected );
		
		// Both radios are set from their flags, so if both flags were stored false neither radio
		// appears checked.
		radioBtnNearBy.setChecked( isFilterNearMe );
		radioBtnAlhaBaticlay.setChecked( isFilterAlphaBaticaly );
		
	}
	
	private boolean checkAtleastOneSelected() {
		
		// Reads the widgets rather than the preferences, so it reflects the change being handled.
		return ( ( checkBoxReturent.isChecked() || checkBoxKids.isChecked() || checkBoxBody.isChecked() || 
				 checkBoxLeisure.isChecked() || checkBoxServices.isChecked() || checkBoxTravel.isChecked() ) );
	} 
	
	private void sendMessage() {
		// The broadcast carries no extras: receivers learn only that the filters changed, and the
		// new values are in the preferences.
		Intent intent = new Intent( "filter_change_intent" );
		getActivity().sendBroadcast( intent );
	}
}
