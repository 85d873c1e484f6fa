/*
 * Offers three choices for rating the app and records the answer in shared preferences. Rate now
 * and No thanks both set the rated flag, and Rate now then opens the app's store page; Later and
 * the back key store the current time instead. After a button the dialog closes with dismiss,
 * which does not fire the cancel listener, so the time is written by the listener only when the
 * user backs out.
 */
package com.zalmefen.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalmefen.sabbentertainer.R;

import java.util.Calendar;

/**
 * Asks for a store rating. FragmentActivityPager shows it once a day has passed since
 * "last_date_time" (a long) while "is_user_rated" is false.
 */
public class DialogRateEntertainer extends Dialog implements View.OnClickListener {

	private TextView textViewRateNow;
	private TextView textViewLater;
	private TextView textViewNoThanks;
	private SharedPreferences entertainerPrefs;
	private Context context;

	public DialogRateEntertainer(Context context) {
		super(context, R.style.dialog_style_animation);
		this.context = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_dialog_rate_entertainer);
		entertainerPrefs = context.getSharedPreferences(EntertainerConstants.ENTERTAINER_PREFERNCE_NAME, Context.MODE_PRIVATE);

		textViewRateNow = (TextView) findViewById(R.id.textview_rate_now);
		textViewRateNow.setOnClickListener(this);
		textViewLater = (TextView) findViewById(R.id.textview_rate_later);
		textViewLater.setOnClickListener(this);
		textViewNoThanks = (TextView) findViewById(R.id.textview_rate_no_thanks);
		textViewNoThanks.setOnClickListener(this);

		// closing it with back counts as "later"
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				askLater();
			}
		});
	}

	@Override
	public void onClick(View view) {
		if (view == textViewRateNow) {
			setUserRated();
			openMarketPage();
		} else if (view == textViewLater) {
			askLater();
		} else if (view == textViewNoThanks) {
			setUserRated();
		}
		try {
			dismiss();
		} catch (Exception e) {
		}
	}

	private void setUserRated() {
		// commit writes synchronously, so the flag is saved before the store opens.
		entertainerPrefs.edit().putBoolean(EntertainerConstants.IS_USER_RATED_APP, true).commit();
	}

	private void askLater() {
		// Stores wall-clock milliseconds, the value the once-a-day check is measured from.
		entertainerPrefs.edit().putLong(EntertainerConstants.LAST_DATE_TIME, Calendar.getInstance().getTimeInMillis()).commit();
	}

	private void openMarketPage() {
		String packageName = context.getPackageName();
		try {
			startView(Uri.parse("market://details?id=" + packageName));
		} catch (ActivityNotFoundException e) {
			// no store app: the store's web page
			try {
				startView(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			} catch (Exception ex) {
			}
		} catch (Exception e) {
		}
	}

	private void startView(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// As with the settings intent, a context that is not an Activity needs a new task.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
