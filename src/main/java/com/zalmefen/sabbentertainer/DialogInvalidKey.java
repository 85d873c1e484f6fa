/*
 * Shows a popup whose message comes from the invalid_key string resource, with part of that text
 * made tappable so that it opens a web page in a WebviewDialog, while the OK label cancels the
 * popup. The constructor builds the layout and the span, and showCommonDialog displays it.
 */
package com.zalmefen.sabbentertainer;

import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.common.WebviewDialog;

@SuppressWarnings("deprecation")
public class DialogInvalidKey extends Dialog implements View.OnClickListener {

	private TextView textViewOk;
	private String textError;

	public DialogInvalidKey(Context context) {
		super(context, R.style.dialog_style_animation);
		setContentView(R.layout.layout_popup_invalid_key);

		textViewOk = (TextView) findViewById(R.id.textview_popup_ok);
		textViewOk.setOnClickListener(this);

		TextView textViewMessage = (TextView) findViewById(R.id.textview_error_message);
		// LinkMovementMethod is what lets taps reach the ClickableSpan set below; without it the
		// span text is shown but does not respond to taps.
		textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
		textError = String.valueOf(context.getResources().getString(R.string.invalid_key));

		Spannable spnText = new SpannableString(textError);
		setClickAbleSpan(spnText);
		textViewMessage.setText(spnText);

	}

	/**
	 * The span range is counted back from the end of the message and depends on the stored system
	 * language. For a 100-character English text it covers 66 to 90, and for Arabic 67 to 91. Any
	 * other language leaves both at 0, which gives an empty span.
	 */
	private void setClickAbleSpan(Spannable spnText) {
		int startUrl = 0;
		int endUrl = 0;
		if (LoginUserInfo.getSystemLanguage(getContext()).equals("en")) {
			startUrl = textError.length() - 34;
			endUrl = textError.length() - 10;

		} else if (LoginUserInfo.getSystemLanguage(getContext()).equals("ar")) {
			startUrl = textError.length() - 33;
			endUrl = textError.length() - 9;
		}

		spnText.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View p_widget) {
				try {
					WebviewDialog webViewDialog = new WebviewDialog(getContext());
					webViewDialog.setCanceledOnTouchOutside(true);
					webViewDialog.setTitle(getContext().getResources().getString(R.string.sabb));
					// The page URL carries the current system language as a query parameter.
					webViewDialog.loadPage(WebservicesLinks.getSabbLink() + "?language="
							+ LoginUserInfo.getSystemLanguage(EntertainerAppClass.getContext()));
					webViewDialog.show();

				} catch (Exception e) {
				}

			}
		}, startUrl, endUrl, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

	}

	@Override
	public void onClick(View view) {
		// Only the OK label is wired to this listener, so any tap on it cancels the dialog.
		if (view == textViewOk) {
			cancel();
		}
	}

	public void showCommonDialog() {
		show();
	}

}
