/*
 * Shows the user's total and yearly savings, fetched from a web service, and lets them share the
 * total as a Facebook post, through a Twitter web page or through an email chooser. loadSaving
 * builds a query from the stored login values and starts a background request, with this fragment
 * as its completion listener. onThreadCompleted parses the JSON, fills the views and starts the
 * yearly counter animation. savedAmountTotal is shared state: -1 means nothing has loaded yet and
 * 0 means the user has saved nothing. The error paths and share handlers read it to decide what to
 * show. A load starts when the view is built and again each time the fragment is unhidden.
 */
package com.zalmefen.savings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.flurry.android.FlurryAgent;
import com.zalmefen.common.ConnectionDetector;
import com.zalmefen.common.DialogCommon;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.common.WebviewDialog;
import com.zalmefen.sabbentertainer.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public class FragmentSavings extends Fragment implements OnThreadCompleted,
		OnClickListener {

	/**
	 * Request ID passed to the background thread; onThreadCompleted does not branch on it, because
	 * this fragment starts only one kind of request.
	 */
	private static final int THREAD_ID_LOADING_SAVINGS = 0;
	private TextView txtViewCurency, txtViewSavingAmountTotal, tvSavingYealry;
	/**
	 * Both start at -1 as a not-loaded marker. savedAmountTotal stays -1 until the first
	 * successful parse, and the error and share paths test for that. savingYearly keeps its last
	 * value when a response has no yearly_savings.
	 */
	private float savedAmountTotal = -1, savingYearly = -1;
	private ScrollView scrolViewSaving;
	private NumberFormat numberformatter;
	/**
	 * Created on first use in startTimer and reused for later loads; it is cancelled before each
	 * restart so two animations do not write the same TextView.
	 */
	private SavingCountDownTimer savingCounter;
	private Dialog facebookPostDialog;
	private TextView tvError;
	/**
	 * The most recently started load; onRefreshData checks its status before starting another.
	 */
	private PostGetRequestAsyncThread theadLoadingSaving;
	private ProgressBar progreesBarLoading;
	private View viewNotSaved;
	private Button btnShareOnFb, btnShareOnTwitter, btnShareOnEmail;
	private TextView tvCurrentYearMessage;

	/**
	 * Use this factory method to create a new instance of this fragment.
	 * 
	 * @return A new instance of fragment FragmentSavings.
	 */
	public static FragmentSavings newInstance() {
		FragmentSavings fragment = new FragmentSavings();
		Bundle args = new Bundle();

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// English symbols fix the grouping separator to a comma whatever the device locale. The
		// pattern has no fraction digits, so values are rounded to whole numbers: 1234567.8
		// formats as 1,234,568.
		DecimalFormatSymbols localFormator = new DecimalFormatSymbols(
				Locale.ENGLISH);
		numberformatter = new DecimalFormat("###,###,###,###", localFormator);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	/**
	 * Every branch starts a new load; when the previous task is still running, it is first
	 * cancelled with interruption allowed.
	 */
	private void onRefreshData() {
		if (theadLoadingSaving == null) {
			loadSaving();
		} else if (theadLoadingSaving.getStatus() != Status.RUNNING) {
			loadSaving();
		} else if (theadLoadingSaving != null) {
			theadLoadingSaving.cancel(true);
			loadSaving();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// A fragment switched with show/hide gets this call instead of a new onCreateView, so
		// becoming visible again is when the data is fetched again.
		if (!hidden) {
			onRefreshData();
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_savings, container,
				false);
		setScreenViews(rootView);
		return rootView;
	}

	private void setScreenViews(View rootView) {
		txtViewCurency = (TextView) rootView
				.findViewById(R.id.textview_currency);
		txtViewSavingAmountTotal = (TextView) rootView
				.findViewById(R.id.tv_total_saving);
		tvSavingYealry = (TextView) rootView
				.findViewById(R.id.textview_saving_amount_yearly);
		tvCurrentYearMessage = (TextView) rootView
				.findViewById(R.id.tv_curent_year_message);

		// ################Social Sharing
		btnShareOnFb = (Button) rootView.findViewById(R.id.btn_share_facebook);
		// All three share buttons use this fragment's onClick, which tells them apart by comparing
		// view identity.
		btnShareOnFb.setOnClickListener(this);
		btnShareOnTwitter = (Button) rootView
				.findViewById(R.id.btn_share_twitter);
		btnShareOnTwitter.setOnClickListener(this);
		btnShareOnEmail = (Button) rootView.findViewById(R.id.btn_share_message);
		btnShareOnEmail.setOnClickListener(this);

		tvError = (TextView) rootView.findViewById(R.id.tv_error);
		tvError.setVisibility(View.GONE);

		viewNotSaved = rootView.findViewById(R.id.includer_not_saved);

		progreesBarLoading = (ProgressBar) rootView
				.findViewById(R.id.progressbar_saving_loading);
		scrolViewSaving = (ScrollView) rootView
				.findViewById(R.id.scrollView_saving);
		// The content stays invisible until a non-zero total arrives in onThreadCompleted. Loading
		// starts only after all the fields above are set, because loadSaving uses them.
		scrolViewSaving.setVisibility(View.INVISIBLE);
		loadSaving();
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@SuppressLint("InlinedApi")
	private void loadSaving() {

		// When offline, no request is made and the error is shown. The content is hidden only if
		// no total was ever loaded, so an amount already on screen stays visible.
		if (ConnectionDetector.checkInternetConnection(getActivity())) {
			try {
				viewNotSaved.setVisibility(View.INVISIBLE);

				// Query string appended to the per-user savings URL; every value comes from the
				// stored login data.
				String urlPost = "?user_id="
						+ LoginUserInfo.getUserID(getActivity()) + "&currency="
						+ LoginUserInfo.getCurrencyCode(getActivity())
						+ "&language="
						+ LoginUserInfo.getUserLanguage(getActivity())
						+ "&session_token="
						+ LoginUserInfo.getSessionToken(getActivity())
						+ "&wlcompany=SAAB";

				theadLoadingSaving = new PostGetRequestAsyncThread(this, null,
						WebservicesLinks.getSavings(LoginUserInfo
								.getUserID(getActivity()))
								+ urlPost, THREAD_ID_LOADING_SAVINGS);
				// The thread pool executor lets this load run alongside other AsyncTasks instead
				// of queueing behind them; older releases lack executeOnExecutor and use
				// execute().
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					theadLoadingSaving.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, null);
				} else {
					theadLoadingSaving.execute((Void[]) null);
				}
				tvError.setVisibility(View.GONE);
				// The spinner appears only when there is no amount to show yet, so a refresh over
				// a displayed total updates without it.
				if (savedAmountTotal == -1 || savedAmountTotal == 0) {
					progreesBarLoading.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}

		} else {
			tvError.setText(getResources().getString(R.string.connection_down));
			tvError.setVisibility(View.VISIBLE);
			if (savedAmountTotal == -1) {
				scrolViewSaving.setVisibility(View.INVISIBLE);
			}
			progreesBarLoading.setVisibility(View.GONE);

		}

	}

	@Override
	public void onThreadCompleted(String jsonResult, int threadID) {
		if (progreesBarLoading != null) {
			progreesBarLoading.setVisibility(View.GONE);
		}
		// A null result counts as a failed request. Otherwise the JSON must contain savings; if
		// that key is missing or not numeric, getDouble throws into the catch below, which shows
		// the load-failure message.
		if (jsonResult != null) {
			try {
				JSONObject tmpJson = new JSONObject(jsonResult);
				savedAmountTotal = (float) tmpJson.getDouble("savings");
				// yearly_savings is optional; when it is absent, the previous yearly value is
				// kept.
				if (tmpJson.has("yearly_savings")) {
					savingYearly = (float) tmpJson.getDouble("yearly_savings");
				}

				// A zero total replaces the content with the not-saved layout. The error text is
				// set but stays hidden, so only that layout is visible.
				if (savedAmountTotal == 0) {
					tvError.setText(getResources().getString(
							R.string.you_have_not_Save));
					tvError.setVisibility(View.GONE);
					viewNotSaved.setVisibility(View.VISIBLE);
					scrolViewSaving.setVisibility(View.INVISIBLE);
				} else {
					scrolViewSaving.setVisibility(View.VISIBLE);
					txtViewCurency.setText(LoginUserInfo
							.getCurrencyName(getActivity()));
					tvError.setVisibility(View.GONE);
					// startTimer reads savingYearly, which was updated just above, so the counter
					// animates toward the newest yearly value.
					startTimer();
					// The currency name is joined into the format pattern itself, and the grouped
					// amount then fills %s, giving the name followed by, e.g., 1,234,568.
					txtViewSavingAmountTotal
							.setText(String.format(
									LoginUserInfo.getCurrencyName(getActivity())
											+ " %s", ""
											+ numberformatter
													.format(savedAmountTotal)));
					// current_year fills the year message when present; otherwise a fixed year
					// string is used.
					if (tmpJson.has("current_year")) {
						tvCurrentYearMessage.setText(String.format(
								getResources().getString(
										R.string.your_year_savings),
								tmpJson.getString("current_year")));
					} else {
						tvCurrentYearMessage.setText(String.format(
								getResources().getString(
										R.string.your_year_savings), "2015"));

					}

				}

			} catch (Exception e) {
				// Any parse or view error lands here; savedAmountTotal may already hold the new
				// value if savings was parsed before the failure.
				tvError.setText(getActivity().getResources().getString(
						R.string.failed_to_load_saving));
				tvError.setVisibility(View.VISIBLE);
			}

		} else {

			// With no response, an error is shown only if no total has loaded yet, so a valid
			// amount already on screen is not covered. The message tells a lost connection apart
			// from other failures.
			if (!ConnectionDetector.checkInternetConnection(getActivity())
					&& savedAmountTotal == -1) {
				tvError.setText(getActivity().getResources().getString(
						R.string.connection_down));
				tvError.setVisibility(View.VISIBLE);

			} else if (savedAmountTotal == -1) {
				tvError.setText(getActivity().getResources().getString(
						R.string.failed_to_load_saving));
				tvError.setVisibility(View.VISIBLE);

			}

		}

	}

	/**
	 * Chooses how to show the yearly amount. Values in (0, 1] show as 1 so a small saving does not
	 * read 0; zero, negatives and the -1 marker show 0; values under 20 are shown directly; larger
	 * values are counted up by the timer. For example, 0.4 shows 1, 12.6 shows 13 after rounding,
	 * and 1200 animates.
	 */
	private void startTimer() {

		try {
			if (savingCounter != null) {
				savingCounter.cancel();
			}
			if (savingYearly <= 1 && savingYearly > 0) {
				tvSavingYealry.setText("1");
			} else if (savingYearly <= 0) {
				tvSavingYealry.setText("0");
			} else if (savingYearly < 20) {
				tvSavingYealry.setText("" + numberformatter.format(savingYearly));
			} else {
				// The same timer is reused across loads; updateTimerDifference recomputes the step
				// from the current savingYearly and resets the tick count before each start.
				if (savingCounter == null) {
					savingCounter = new SavingCountDownTimer(3000, 60);

				}
				savingCounter.updateTimerDifference();
				savingCounter.start();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Animates the yearly amount counting up over 3000 ms in 60 ms ticks, then writes the exact
	 * value on finish. The step is one sixtieth of the total, but only about 50 ticks fit in the
	 * run. For 1200 the ticks show 0, 20, 40 and so on, stopping below 1200, and onFinish shows
	 * 1,200.
	 */
	public class SavingCountDownTimer extends CountDownTimer {
		float jumpingDif = 0;
		int count = 0;

		public SavingCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
			updateTimerDifference();
		}

		public void updateTimerDifference() {

			try {
				// Dividing by 60 ties the step to a fixed tick count, not to elapsed time; count
				// restarts at 0 so a reused timer starts from zero again.
				jumpingDif = savingYearly / 60;
				count = 0;

			} catch (Exception e) {
			}

		}

		@Override
		public void onFinish() {
			try {
				// Applies startTimer's rule for values between 0 and 1, so a fraction ends as 1
				// rather than 0.
				if (savingYearly < 1 && savingYearly > 0) {
					tvSavingYealry.setText("1");
				} else {
					tvSavingYealry.setText(""
							+ numberformatter.format(savingYearly));
				}
			} catch (Exception e) {
			}

		}

		@Override
		public void onTick(long millisUntilFinished) {
			try {
				// The post-increment shows 0 on the first tick, and the cast truncates, so a step
				// of 20.5 shows 0, 20, 41 and so on.
				tvSavingYealry.setText(""
						+ (int) (jumpingDif * count++));
			} catch (Exception e) {
			}
		}
	}

	// ########################Social Sharing

	@Override
	public void onClick(View clickView) {
		// Each share button logs the same analytics event, then requires a connection and a loaded
		// total (not the -1 marker) before sharing.
		if (clickView == btnShareOnFb) {
			try {
				FlurryAgent.logEvent("EventSavingsSocialShare");
			} catch (Exception e) {
			}
			if (ConnectionDetector.checkInternetConnection(getActivity())) {
				try {
					if (((int) savedAmountTotal) == -1) {
						new DialogCommon(getActivity(), getResources()
								.getString(R.string.loading_saving)).show();
					} else if (!ConnectionDetector
							.checkInternetConnection(getActivity())) {
						// Repeats the outer connection check, so this branch is reached only if
						// the connection drops between the two calls.
						new DialogCommon(getActivity(), getActivity()
								.getResources().getString(
										R.string.connection_down)).show();
					} else {

						// Opens a new Facebook session that asks for publishing permissions.
						// SUPPRESS_SSO sends login through a web dialog instead of the installed
						// app, and facebookPopup is shown only once the callback reports an opened
						// state.
						OpenRequest open = new Session.OpenRequest(
								getActivity());
						open.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);

						open.setPermissions(Arrays.asList("publish_actions",
								"publish_stream"));

						open.setCallback(new StatusCallback() {
							@Override
							public void call(Session session,
									SessionState state, Exception exception) {
								try {
									if (state.isOpened()) {
										facebookPopup();
									}
								} catch (Exception e) {
								}
							}
						});

						// The session is made active so the post in facebookPopup, which uses
						// Session.getActiveSession(), runs under these permissions.
						Session s = new Session(getActivity());
						s.openForPublish(open);
						Session.setActiveSession(s);

					}

				} catch (Exception e) {
				}

			} else {
				new DialogCommon(getActivity(), getActivity().getResources()
						.getString(R.string.connection_down)).show();
			}

		} else if (clickView == btnShareOnTwitter) {
			try {
				FlurryAgent.logEvent("EventSavingsSocialShare");
			} catch (Exception e) {
			}
			if (ConnectionDetector.checkInternetConnection(getActivity())) {
				if (((int) savedAmountTotal) == -1) {
					new DialogCommon(getActivity(), getActivity()
							.getResources().getString(R.string.loading_saving))
							.show();
				} else if (!ConnectionDetector
						.checkInternetConnection(getActivity())) {
					new DialogCommon(getActivity(), getActivity()
							.getResources().getString(R.string.connection_down))
							.show();
				} else {

					try {

						String stringAmount = "";
						try {
							// Fractions between 0 and 1 are shown as 1; any other value shows as
							// the grouped whole number, so 0.3 gives 1 and 2500.4 gives 2,500.
							if (savedAmountTotal < 1 && savedAmountTotal > 0) {
								stringAmount = "1";
							} else {
								stringAmount = ""
										+ numberformatter
												.format(savedAmountTotal);
							}

						} catch (Exception e) {
						}
						WebviewDialog wbVieDialog = new WebviewDialog(
								getActivity());
						wbVieDialog.setTitle("Share on Twitter");
						// The resource text, formatted with the currency name and amount, is
						// loaded as a page address. Spaces become %20 and # becomes %23, so
						// hashtags are sent as text instead of being cut off as a URL fragment.
						wbVieDialog
								.loadPage(String
										.format(getResources()
												.getString(
														R.string.twitter_saving_text),
												LoginUserInfo
														.getCurrencyName(getActivity()),
												stringAmount)
										.replace(" ", "%20").replace("#", "%23"));
						wbVieDialog.show();
					} catch (Exception e) {
					}

				}

			} else {
				new DialogCommon(getActivity(), getActivity().getResources()
						.getString(R.string.connection_down)).show();
			}
		} else if (clickView == btnShareOnEmail) {

			try {
				FlurryAgent.logEvent("EventSavingsSocialShare");
			} catch (Exception e) {
			}
			if (ConnectionDetector.checkInternetConnection(getActivity())) {
				// Email sharing goes straight to composing after the loaded-total check, without
				// the second connection check the other two buttons make.
				if (((int) savedAmountTotal) == -1) {
					new DialogCommon(getActivity(), getActivity()
							.getResources().getString(R.string.loading_saving))
							.show();
				} else {
					try {

						String stringAmount = "";
						try {
							if (savedAmountTotal < 1 && savedAmountTotal > 0) {
								stringAmount = "1";
							} else {
								stringAmount = ""
										+ numberformatter
												.format(savedAmountTotal);
							}
						} catch (Exception e) {
						}

						// The email body is HTML from a resource, converted to a Spanned so its
						// styling is carried in EXTRA_TEXT; the chooser lists apps that accept a
						// text/html send.
						Spanned sp = Html
								.fromHtml(String
										.format(getResources()
												.getString(
														R.string.email_text_saving),
												LoginUserInfo
														.getCurrencyName(getActivity()),
												stringAmount));

						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/html");

						intent.putExtra(Intent.EXTRA_SUBJECT, getResources()
								.getString(R.string.i_have_saved));
						intent.putExtra(Intent.EXTRA_TEXT, sp);

						startActivity(Intent.createChooser(intent, "Send Email"));

					} catch (Exception e) {
					}
				}
			} else {
				new DialogCommon(getActivity(), getActivity().getResources()
						.getString(R.string.connection_down)).show();
			}

		}

	}

	// Logic for social sharing
	private void facebookPopup() {

		// Builds a preview dialog holding the post text; Post sends it to the user's feed through
		// the active session, and Cancel dismisses it. Any failure while building the dialog
		// closes it.
		try {
			String stringAmount = "";
			try {
				if (savedAmountTotal < 1 && savedAmountTotal > 0) {
					stringAmount = "1";
				} else {
					stringAmount = "" + numberformatter.format(savedAmountTotal);
				}

			} catch (Exception e) {
			}
			String message = String.format(
					getResources().getString(R.string.facebook_saving_text),
					LoginUserInfo.getCurrencyName(getActivity()), stringAmount);

			facebookPostDialog = new Dialog(getActivity(),
					R.style.dialog_style_simple);
			facebookPostDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			facebookPostDialog.setContentView(R.layout.layout_facebook_share_dialog);
			facebookPostDialog.setCancelable(true);
			facebookPostDialog.setCanceledOnTouchOutside(true);

			TextView messageText = (TextView) facebookPostDialog
					.findViewById(R.id.textView_message);
			messageText.setText(message);

			Button cancelBtn = (Button) facebookPostDialog
					.findViewById(R.id.btn_cancel);
			cancelBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (facebookPostDialog != null) {
						facebookPostDialog.cancel();
					}

				}
			});
			Button postBtn = (Button) facebookPostDialog
					.findViewById(R.id.btn_post);
			postBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The amount and message are rebuilt at click time, so the post uses
						// savedAmountTotal as it is at that moment, not as it was when the dialog
						// opened.
						String stringAmount = "";
						try {
							if (savedAmountTotal < 1 && savedAmountTotal > 0) {
								stringAmount = "1";
							} else {
								stringAmount = ""
										+ numberformatter
												.format(savedAmountTotal);
							}
						} catch (Exception e) {
						}
						String message = String.format(
								getResources().getString(
										R.string.facebook_saving_text),
								LoginUserInfo.getCurrencyName(getActivity()),
								stringAmount);
						Bundle params = new Bundle();
						params.putString("message", message);
						params.putString("link", getActivity().getResources()
								.getString(R.string.fb_smily_link));

						// me/feed posts to the logged-in user's own feed, with the message and a
						// link taken from resources.
						Request request = new Request(Session.getActiveSession(),
								"me/feed", params, HttpMethod.POST);

						request.setCallback(new Request.Callback() {

							@Override
							public void onCompleted(Response response) {
								FacebookRequestError cError = response.getError();
								// Only success is reported; on an error the callback does nothing.
								if (cError == null) {
									try {
										FlurryAgent.logEvent("EventSavingsSocialShareComplete");
									} catch (Exception e) {
									}
									new DialogCommon(getActivity(), getActivity()
											.getResources().getString(
													R.string.successfully_shared))
											.show();
								}
							}

						});

						// executeAsync returns at once, so the dialog below closes right away
						// whatever the outcome; the success dialog appears later from the
						// callback.
						request.executeAsync();

					} catch (Exception ae) {
						if (facebookPostDialog != null) {
							facebookPostDialog.cancel();
						}
					}

					if (facebookPostDialog != null) {
						facebookPostDialog.cancel();
					}

				}
			});
			facebookPostDialog.show();
		} catch (Exception e1) {
			if (facebookPostDialog != null) {
				facebookPostDialog.cancel();
			}
		}

	}

}
