/*
 * Offers two buttons: one opens the system location settings, the other only closes the dialog.
 * Both paths end in cancel, so a cancel listener set by the caller runs either way.
 */
package com.zalmefen.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalmefen.sabbentertainer.R;

/** Asks the user to turn location on; the settings button opens the location settings. */
public class DialogGpsSetting extends Dialog implements View.OnClickListener {

	private TextView textViewSettings;
	private TextView textViewCancel;
	private Context context;

	public DialogGpsSetting(Context context) {
		super(context, R.style.dialog_style_animation);
		this.context = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_dialog_gps_setting);

		textViewSettings = (TextView) findViewById(R.id.textview_gps_setting_open);
		textViewSettings.setOnClickListener(this);
		textViewCancel = (TextView) findViewById(R.id.textview_gps_setting_cancel);
		textViewCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == textViewSettings) {
			try {
				Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// Starting an activity from a context that is not an Activity, such as an
				// application context, needs FLAG_ACTIVITY_NEW_TASK.
				if (!(context instanceof Activity))
					settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(settingsIntent);
			} catch (Exception e) {
			}
			// The dialog closes even when no settings screen could be started.
			cancel();
		} else if (view == textViewCancel) {
			cancel();
		}
	}
}
