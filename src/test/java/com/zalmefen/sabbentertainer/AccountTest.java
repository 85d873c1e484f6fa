/*
 * Robolectric tests that walk the app's account flow end to end: signup, login, forgotten
 * password, first location choice, PIN setup and the tutorial. Each test first seeds state with
 * Screens.validated or Screens.signedIn, then launches an activity and drives its views. Where the
 * in-process ApiServer answers later, the test waits with a condition before checking. The checks
 * cover which screen was started next, what LoginUserInfo stored on context(), and what the server
 * recorded in its users, sessions and seed. The private helpers at the end fill and submit forms,
 * read the latest message and type PINs.
 */
package com.zalmefen.sabbentertainer;

import static com.zalmefen.Screens.text;
import static com.zalmefen.Screens.context;
import static com.zalmefen.Screens.latestMessage;
import static com.zalmefen.Screens.launch;
import static com.zalmefen.Screens.nextStarted;
import static com.zalmefen.Screens.server;
import static com.zalmefen.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmefen.Screens;
import com.zalmefen.common.CirclePageIndicator;
import com.zalmefen.common.DatabaseHandler;
import com.zalmefen.common.DialogCommon;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.tabs.FragmentActivityPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;
import server.Seed;

/**
 * The Robolectric runner gives each test a simulated Android environment; the main looper is idled
 * by hand wherever a result depends on posted work.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Test
	public void signUpCreatesTheUserWithTheChosenCountryAndOpensSetLocation() {
		// A validation result of "10" makes the splash route to SignupActivity (hence the cast),
		// with the validated email already filled in.
		Screens.validated("new@example.com", "10");
		SignupActivity screen = (SignupActivity) fromSplash();
		assertEquals("new@example.com", text(screen, R.id.edittext_email));

		// the countries come from GET /country into SQLite; the field opens them in a popup
		waitUntil(() -> {
			screen.findViewById(R.id.edittext_country).performClick();
			Dialog latest = ShadowDialog.getLatestDialog();
			return latest != null && latest.findViewById(R.id.listview_countries) != null;
		});
		// Both the SQLite table for "en" and the popup's adapter must hold all seven seeded
		// countries.
		assertEquals(7, DatabaseHandler.getHelper(context()).getCountries("en").size());
		Dialog popup = ShadowDialog.getLatestDialog();
		ListView list = (ListView) popup.findViewById(R.id.listview_countries);
		assertEquals(7, list.getAdapter().getCount());
		// Position 2 is the third entry, which must show "United Kingdom" and be sent as code
		// "GB", as checked on the server user below.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		popup.findViewById(R.id.btn_done).performClick();
		assertEquals("United Kingdom", text(screen, R.id.edittext_country));

		fill(screen, "Nadia", "Haddad", "secret1", "secret1", true);
		((EditText) screen.findViewById(R.id.edittext_mobile_no)).setText("0501234567");
		screen.findViewById(R.id.btn_signup).performClick();
		// Signup goes through the server, so the test waits until a next activity has been
		// started.
		waitUntil(() -> nextStarted(screen) != null);

		assertEquals(SetLocationActivity.class.getName(), nextStarted(screen));
		ApiServer.User user = serverUser("new@example.com");
		assertEquals("GB", user.countryOfResidence);
		assertEquals("0501234567", user.mobilePhone);
		assertEquals(user.id, LoginUserInfo.getUserID(context()));
		// The stored session token must be one the server knows, and it must map to the new user's
		// id.
		assertEquals(user.id, server().sessions.get(LoginUserInfo.getSessionToken(context())));
		// Signing up moves the stored validation result from the seeded "10" to "11".
		assertEquals("11", LoginUserInfo.getValidationResult(context()));
		// the profile GET /users/{id} was read
		assertEquals("new@example.com", LoginUserInfo.getUserEmail(context()));
		assertEquals("Nadia", LoginUserInfo.getFirstName(context()));
		assertEquals("GB", LoginUserInfo.getCountryOfRedes(context()));
		assertEquals("AED", LoginUserInfo.getCurrencyCode(context()));
		assertTrue(LoginUserInfo.getUserAuthRizedToTerms(context()));
	}

	@Test
	public void signUpChecksGiveTheirMessagesAndARegisteredEmailGetsTheServersError() {
		Screens.validated("member@example.com", "10");
		SignupActivity screen = launch(SignupActivity.class);
		((EditText) screen.findViewById(R.id.edittext_country)).setText("United Arab Emirates");
		// The user count is kept so the test can prove that no failing client-side check reached
		// the server.
		int users = server().users.size();

		// The cases run in turn: empty first name, unchecked terms, the 5-character password
		// "short" (too short), and then mismatched passwords. In each case only one value is bad.
		fill(screen, "", "Haddad", "secret1", "secret1", true);
		assertEquals(screen.getString(R.string.please_fill_required_fields), submitSignup(screen));
		fill(screen, "Nadia", "Haddad", "secret1", "secret1", false);
		assertEquals(screen.getString(R.string.i_agree_the_terms_error), submitSignup(screen));
		fill(screen, "Nadia", "Haddad", "short", "short", true);
		assertEquals(screen.getString(R.string.mimnum_pass_lenght), submitSignup(screen));
		fill(screen, "Nadia", "Haddad", "secret1", "secret2", true);
		assertEquals(screen.getString(R.string.pass_does_not_match), submitSignup(screen));
		// Pending work is let finish before the count is compared, so that a late signup request
		// would still show up.
		Screens.settle();
		assertEquals(users, server().users.size());

		fill(screen, "Nadia", "Haddad", "secret1", "secret1", true);
		// The current dialog is kept so the wait below only accepts a newer dialog, not one left
		// over from the earlier checks.
		Dialog before = ShadowDialog.getLatestDialog();
		screen.findViewById(R.id.btn_signup).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != before && latestMessage() != null);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogCommon);
		assertEquals("An account with this email already exists", latestMessage());
		assertEquals(users, server().users.size());
		// After a refused signup no user id is stored and no screen is started.
		assertNull(LoginUserInfo.getUserID(context()));
		assertNull(nextStarted(screen));
	}

	@Test
	public void closingTheCountryPopupClearsTheCountryItNoLongerSends() {
		Screens.validated("new@example.com", "10");
		SignupActivity screen = launch(SignupActivity.class);
		waitUntil(() -> {
			screen.findViewById(R.id.edittext_country).performClick();
			Dialog latest = ShadowDialog.getLatestDialog();
			return latest != null && latest.findViewById(R.id.listview_countries) != null;
		});
		Dialog popup = ShadowDialog.getLatestDialog();
		((ListView) popup.findViewById(R.id.listview_countries)).performItemClick(null, 1, 0);
		popup.findViewById(R.id.btn_done).performClick();
		screen.findViewById(R.id.edittext_country).performClick();
		// Reopening the field and closing the popup with its close button must empty the field, so
		// a form that is otherwise valid fails on required fields.
		popup.findViewById(R.id.imageview_close_popup_countries).performClick();

		fill(screen, "Nadia", "Haddad", "secret1", "secret1", true);
		assertEquals(screen.getString(R.string.please_fill_required_fields), submitSignup(screen));
	}

	@Test
	public void logInRefusesAWrongPasswordThenStoresTheUserAndOpensSetLocation() {
		// Result "11" makes the splash open LoginActivity with the email filled in.
		Screens.validated("member@example.com", "11");
		LoginActivity screen = (LoginActivity) fromSplash();
		assertEquals("member@example.com", text(screen, R.id.edittext_username));
		((CheckBox) screen.findViewById(R.id.checkbox_terms_condition)).setChecked(true);

		// With a wrong password the server's error is shown and nothing is stored.
		logIn(screen, "wrong-one");
		waitUntil(() -> latestMessage() != null);
		assertEquals("The email or password is incorrect", latestMessage());
		assertNull(LoginUserInfo.getUserID(context()));

		logIn(screen, "secret123");
		waitUntil(() -> nextStarted(screen) != null);
		assertEquals(SetLocationActivity.class.getName(), nextStarted(screen));
		// 1001 is the seeded member's id; the stored token must map to it on the server.
		assertEquals("1001", LoginUserInfo.getUserID(context()));
		assertEquals("1001", server().sessions.get(LoginUserInfo.getSessionToken(context())));
		assertEquals("Mariam", LoginUserInfo.getFirstName(context()));
		assertEquals("AED", LoginUserInfo.getCurrencyCode(context()));
		assertNotNull(LoginUserInfo.getDeviceUniqueToken(context()));
	}

	@Test
	public void logInFollowsTheStoredPinAndDifferentAccountReturnsToKeyValidation() {
		Screens.validated("member@example.com", "11");
		// A real PIN stored for user 1001 sends login straight to the main pager instead of
		// SetLocationActivity.
		LoginUserInfo.setLoginUserPin("4321", "1001", context());
		LoginActivity screen = launch(LoginActivity.class);
		((CheckBox) screen.findViewById(R.id.checkbox_terms_condition)).setChecked(true);
		logIn(screen, "secret123");
		waitUntil(() -> nextStarted(screen) != null);
		// started() takes the intent off the list, so the checks that follow see only newly
		// started activities.
		assertEquals(FragmentActivityPager.class.getName(), started(screen));

		// opened again while logged in: straight on by the PIN, the login form is not shown
		assertEquals(FragmentActivityPager.class.getName(), started(launch(LoginActivity.class)));
		// A PIN of "0" means none is set, so the login screen forwards to ResetPinActivity
		// instead.
		LoginUserInfo.setLoginUserPin("0", "1001", context());
		assertEquals(ResetPinActivity.class.getName(), started(launch(LoginActivity.class)));

		// a returning user sees "welcome back" without the terms box; "different account" clears the validation
		LoginUserInfo.setUserID(null);
		LoginActivity again = launch(LoginActivity.class);
		assertEquals(again.getString(R.string.welcome_back), text(again, R.id.textView_hello));
		assertEquals(View.GONE, again.findViewById(R.id.ll_terms_check_contnr).getVisibility());
		// The signup intent is taken off the list here so that nextStarted below sees only the
		// activity started by the different-account click.
		again.findViewById(R.id.btn_signup).performClick();
		assertEquals(SignupActivity.class.getName(), started(again));
		again.findViewById(R.id.textview_sign_is_as_dif).performClick();
		assertEquals(KeyValidationActivity.class.getName(), nextStarted(again));
		// Choosing a different account clears the validation result to "" and the terms flag, and
		// closes the login screen.
		assertEquals("", LoginUserInfo.getValidationResult(context()));
		assertFalse(LoginUserInfo.getUserAuthRizedToTerms(context()));
		assertTrue(again.isFinishing());
	}

	@Test
	public void forgottenPasswordShowsTheServersAnswer() {
		Screens.validated("member@example.com", "11");
		LoginActivity screen = launch(LoginActivity.class);
		// A known email gets the app's own reminder text; an unknown one gets the server's
		// message.
		assertEquals(screen.getString(R.string.password_reminder), forgotten(screen, "member@example.com"));
		assertEquals("No account was found for this email address", forgotten(screen, "nobody@example.com"));
	}

	@Test
	public void firstLocationListsActiveAndComingSoonAndNextStoresTheChoice() throws Exception {
		// The second argument is the stored PIN; "0" here is what ResetPinActivity later reads
		// back as no PIN.
		Screens.signedIn("", "0");
		SetLocationActivity screen = launch(SetLocationActivity.class);
		LinearLayout active = (LinearLayout) screen.findViewById(R.id.layout_active_location_contaner_activity);
		LinearLayout inactive = (LinearLayout) screen.findViewById(R.id.layout_deactive_location_contaner_activity);
		// Locations arrive from the server, so the test waits for the first active row.
		waitUntil(() -> active.getChildCount() > 0);
		// sorted by name, locations of the system language ("en") first
		assertEquals("Abu Dhabi", ((TextView) active.getChildAt(0)).getText().toString());
		assertEquals("Dubai", ((TextView) active.getChildAt(1)).getText().toString());
		assertEquals("Riyadh", ((TextView) active.getChildAt(2)).getText().toString());
		assertEquals(1, inactive.getChildCount());
		assertEquals("Jeddah", ((TextView) inactive.getChildAt(0)).getText().toString());
		// Coming-soon rows have no click listener, so they cannot be chosen.
		assertFalse(inactive.getChildAt(0).hasOnClickListeners());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.textview_comming_soon).getVisibility());

		screen.findViewById(R.id.btn_next).performClick();
		// Next with nothing chosen only shows a toast and starts nothing.
		assertEquals(screen.getString(R.string.select_location_to_continue), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(screen));

		active.getChildAt(0).performClick();
		screen.findViewById(R.id.btn_next).performClick();
		assertEquals(ResetPinActivity.class.getName(), nextStarted(screen));
		// Abu Dhabi's seeded id is "2". Its latitude is stored as a float in the named preferences
		// and compared within 0.0001.
		assertEquals("2", LoginUserInfo.getUserLocation(context()));
		assertEquals("Abu Dhabi", LoginUserInfo.getUserLocationName(context()));
		assertEquals("en", LoginUserInfo.getUserLocationLang(context()));
		assertEquals(24.4539f, screen.getSharedPreferences("sabb_entertainer_preferences", 0)
				.getFloat("current_location_lat", 0), 0.0001f);

		// The earlier ResetPinActivity intent is cleared so that it cannot satisfy the wait for
		// the empty-list case.
		shadowOf(screen).clearNextStartedActivities();
		List<Seed.Location> all;
		// The server object is locked while its seed list is copied and emptied. The finally block
		// puts the locations back even when an assertion fails.
		synchronized (server()) {
			all = new ArrayList<>(server().seed.locations);
			server().seed.locations.clear();
		}
		try {
			SetLocationActivity none = launch(SetLocationActivity.class); // no locations: on to the PIN, not back here
			waitUntil(() -> ResetPinActivity.class.getName().equals(nextStarted(none)));
			assertTrue(none.isFinishing());
		} finally {
			synchronized (server()) {
				server().seed.locations.addAll(all);
			}
		}
	}

	@Test
	public void pinIsAskedTwiceAndAMatchIsStoredAndOpensTheTutorial() throws Exception {
		Screens.signedIn("1", "0");
		ResetPinActivity screen = launch(ResetPinActivity.class);
		// The first four digits are held while the note switches to asking for confirmation.
		typePin(screen, "1234");
		assertEquals(screen.getString(R.string.please_confirm_pin), text(screen, R.id.txtview_reset_code_notes));
		typePin(screen, "1235");
		assertEquals(screen.getString(R.string.pin_mismatched), latestMessage());
		// A mismatch stores nothing, and the flow starts over, so two more matching entries are
		// needed.
		assertEquals("0", LoginUserInfo.getLoginUserPin(context()));

		typePin(screen, "1234");
		typePin(screen, "1234");
		assertEquals("1234", LoginUserInfo.getLoginUserPin(context()));
		Intent next = shadowOf(screen).peekNextStartedActivity();
		assertEquals(HowItWorksFragmentActivity.class.getName(), next.getComponent().getClassName());
		// Because the first launch is not yet marked done, the tutorial is opened with
		// is_first_launch set.
		assertTrue(next.getBooleanExtra("is_first_launch", false));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void tutorialPagesEndWithNextToTheMainScreenAndMarkTheFirstLaunchDone() throws Exception {
		Screens.signedIn("1", "1234");
		Intent intent = new Intent(context(), HowItWorksFragmentActivity.class).putExtra("is_first_launch", true);
		// The activity is built from an intent so that it receives the is_first_launch extra.
		HowItWorksFragmentActivity screen = Robolectric.buildActivity(HowItWorksFragmentActivity.class,
				intent).setup().get();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount());
		assertTrue(screen.findViewById(R.id.indicator) instanceof CirclePageIndicator);
		// On the first launch the back controls are hidden, leaving Next as the only way out.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.imageView_back).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.textview_back).getVisibility());
		// Pages 1 to 4 are visited in turn, and the main looper is idled after each so the pager
		// settles on that page.
		for (int page = 1; page < 5; page++) {
			pager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(4, pager.getCurrentItem());
		assertNotNull(pager.findViewById(R.id.imageView_slide));

		screen.findViewById(R.id.textview_next).performClick();
		assertEquals(FragmentActivityPager.class.getName(), nextStarted(screen));
		// Next on the last page marks the first start done and closes the tutorial.
		assertFalse(LoginUserInfo.getFristStart(context()));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void afterTheFirstLaunchANewPinOpensTheMainScreenAndTheTutorialOnlyCloses() throws Exception {
		Screens.signedIn("1", "0");
		// With the first start already done, a confirmed PIN leads to the main pager instead of
		// the tutorial.
		LoginUserInfo.setFristStart(false, context());
		ResetPinActivity pin = launch(ResetPinActivity.class);
		typePin(pin, "9876");
		typePin(pin, "9876");
		assertEquals("9876", LoginUserInfo.getLoginUserPin(context()));
		assertEquals(FragmentActivityPager.class.getName(), started(pin));

		HowItWorksFragmentActivity tutorial = launch(HowItWorksFragmentActivity.class);
		// Opened without the extra, the tutorial hides Next, and back only closes it without
		// starting anything.
		assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.textview_next).getVisibility());
		tutorial.findViewById(R.id.imageView_back).performClick();
		assertTrue(tutorial.isFinishing());
		assertNull(nextStarted(tutorial));
	}

	/**
	 * One second of main-looper time lets the splash's delay pass. Screens.launchNext then
	 * launches whichever activity the splash started.
	 */
	private static Activity fromSplash() {
		SplashScreenActivity splash = launch(SplashScreenActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return Screens.launchNext(splash);
	}

	/** The activity a screen started last, taken off Robolectric's list of started activities. */
	private static String started(Activity from) {
		// getNextStartedActivity removes the intent it returns, unlike peekNextStartedActivity; it
		// gives null when nothing was started.
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * Every field is overwritten on each call, so one case's values cannot leak into the next.
	 */
	private static void fill(SignupActivity screen, String first, String last, String password, String confirm,
			boolean terms) {
		((EditText) screen.findViewById(R.id.edittext_firstname)).setText(first);
		((EditText) screen.findViewById(R.id.edittext_lastname)).setText(last);
		((EditText) screen.findViewById(R.id.edittext_password)).setText(password);
		((EditText) screen.findViewById(R.id.edittext_confirm_password)).setText(confirm);
		((CheckBox) screen.findViewById(R.id.checkbox_terms_condition)).setChecked(terms);
	}

	/**
	 * The message is read straight after the click, without waiting, because these checks answer
	 * without the server. Dismissing the dialog keeps the next call's message fresh; the call
	 * throws if no dialog was shown.
	 */
	private static String submitSignup(SignupActivity screen) {
		screen.findViewById(R.id.btn_signup).performClick();
		String message = latestMessage();
		ShadowDialog.getLatestDialog().dismiss();
		return message;
	}

	/**
	 * Linear search of the server's users; an unknown email fails the test with an AssertionError
	 * naming it.
	 */
	private static ApiServer.User serverUser(String email) {
		for (ApiServer.User u : server().users)
			if (u.email.equals(email))
				return u;
		throw new AssertionError("no user " + email);
	}

	/**
	 * Only the password is set; the username is expected to be filled in already by the
	 * validation.
	 */
	private static void logIn(LoginActivity screen, String password) {
		((EditText) screen.findViewById(R.id.edittext_user_password)).setText(password);
		screen.findViewById(R.id.btn_login).performClick();
	}

	/**
	 * The reminder goes through the server, so this waits for a message before reading it and then
	 * dismisses that dialog.
	 */
	private static String forgotten(LoginActivity screen, String email) {
		screen.findViewById(R.id.textview_foget_pass).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edittext_email)).setText(email);
		dialog.findViewById(R.id.textview_popup_ok).performClick();
		waitUntil(() -> latestMessage() != null);
		String message = latestMessage();
		ShadowDialog.getLatestDialog().dismiss();
		return message;
	}

	/**
	 * Puts one digit into each of the four fields, so the pin needs at least four characters or
	 * substring throws. Idling afterwards lets the screen react to the full code.
	 */
	private static void typePin(ResetPinActivity screen, String pin) {
		int[] fields = { R.id.edittext_first_code_no_redeem, R.id.edittext_sec_code_no_redeem,
				R.id.edittext_third_code_no_redeem, R.id.edittext_fourth_code_no_redeem };
		for (int i = 0; i < 4; i++)
			((EditText) screen.findViewById(fields[i])).setText(pin.substring(i, i + 1));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
