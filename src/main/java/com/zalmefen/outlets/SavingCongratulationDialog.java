/*
 * Builds a one-button dialog from the redeemed offer's JSON. The merchant and outlet names are
 * shown as passed. The "savings_estimate" is grouped with English digits and prefixed with the
 * user's currency name from LoginUserInfo. The whole saving line is hidden when that field cannot
 * be read. The Done button only dismisses the dialog.
 */
package com.zalmefen.outlets;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.sabbentertainer.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Shown after a successful redemption: what the member saved on the offer.
 */
public class SavingCongratulationDialog extends Dialog implements View.OnClickListener {

	private Button btnDone;

	public SavingCongratulationDialog(Activity context, Activity parentActivity, String outletName,
			JSONObject offerJson, String marchentName, String lat, String lng, String marchentId) {
		super(context, R.style.dialog_style_animation);
		setContentView(R.layout.layout_saving_congratulation);
		btnDone = (Button) findViewById(R.id.btn_congrats_done);
		btnDone.setOnClickListener(this);
		((TextView) findViewById(R.id.textview_congrats_marchent_name)).setText(marchentName);
		((TextView) findViewById(R.id.textview_congrats_outlet_name)).setText(outletName);
		TextView textViewSaving = (TextView) findViewById(R.id.textview_congrats_saving);
		try {
			String savings = offerJson.getString("savings_estimate");
			try {
				// Locale.ENGLISH keeps ASCII digits and comma grouping whatever the device locale
				// is. The pattern has no fraction digits, so "1234.6" is shown as "1,235".
				DecimalFormat numberformatter = new DecimalFormat("###,###,###,###", new DecimalFormatSymbols(Locale.ENGLISH));
				// Float.valueOf throws on text that is not a number, and the catch below handles
				// that. Float precision also shifts large amounts: for example, 123456789 becomes
				// 123456792 and shows as "123,456,792".
				savings = numberformatter.format(Float.valueOf(savings));
			} catch (Exception e) {
				// not a number: show the raw value
			}
			textViewSaving.setText(context.getResources().getString(R.string.you_saved_on_offer,
					LoginUserInfo.getCurrencyName(context) + " " + savings));
		} catch (Exception e) {
			// getString throws when "savings_estimate" is missing. The line is then hidden rather
			// than showing a currency with no amount.
			textViewSaving.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View clickedView) {
		if (clickedView == btnDone) {
			dismiss();
		}
	}
}
