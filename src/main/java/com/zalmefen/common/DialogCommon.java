/*
 * Shows one message in an untitled popup and closes it when OK is tapped.
 */
package com.zalmefen.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalmefen.sabbentertainer.R;

/** One-message popup with an OK that closes it. */
public class DialogCommon extends Dialog implements View.OnClickListener {

	private TextView textViewOk;

	public DialogCommon(Context context, String message) {
		super(context, R.style.dialog_style_animation);
		// The no-title feature must be requested before setContentView, as Android rejects window
		// features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_popup_credential_error);

		((TextView) findViewById(R.id.textview_error_message)).setText(message);
		textViewOk = (TextView) findViewById(R.id.textview_popup_ok);
		textViewOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == textViewOk) {
			try {
				// Any error from dismiss is ignored, so a tap on OK never crashes.
				dismiss();
			} catch (Exception e) {
			}
		}
	}
}
