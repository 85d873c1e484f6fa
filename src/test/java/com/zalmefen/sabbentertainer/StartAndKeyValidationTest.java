/*
 * Drives the splash screen and the key validation screen under Robolectric and checks where the
 * splash leads and how a bad key entry is refused. The first test waits for the location and
 * currency tables to fill, then moves the paused main looper's clock one second so the splash's
 * delayed step runs. It also checks that a splash finished during the delay starts nothing. The
 * next screen depends on the validation stored through Screens.validated. The key tests fill the
 * email and three key fields with type, then click submit.
 */
package com.zalmefen.sabbentertainer;

import static com.zalmefen.Screens.context;
import static com.zalmefen.Screens.latestMessage;
import static com.zalmefen.Screens.launch;
import static com.zalmefen.Screens.settle;
import static com.zalmefen.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.zalmefen.Screens;
import com.zalmefen.common.DatabaseHandler;
import com.zalmefen.common.LoginUserInfo;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartAndKeyValidationTest {

	@Test
	public void appStartLoadsLocationsAndCurrenciesAndSplashOpensKeyValidation() {
		DatabaseHandler db = DatabaseHandler.getHelper(context());
		// Polls until the database holds four locations and three English currencies. The splash
		// is launched only after this, so its checks do not overlap the loading that starts with
		// the app.
		waitUntil(() -> db.getLocations().length() == 4 && db.getCurriencies("en").length() == 3);

		SplashScreenActivity splash = launch(SplashScreenActivity.class);
		// Just after launch nothing has been started yet, because the splash waits on the main
		// looper before it opens the next screen.
		assertNull(Screens.nextStarted(splash));
		// One second of looper time is enough for the splash's delayed step to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(KeyValidationActivity.class.getName(), Screens.nextStarted(splash));
		// The splash finishes itself once the next screen has been started, so back cannot return
		// to it.
		assertTrue(splash.isFinishing());

		// Clears the recorded starts so that a start left over from the first splash is not read
		// as one made by the second.
		shadowOf(splash).clearNextStartedActivities();
		SplashScreenActivity left = launch(SplashScreenActivity.class);
		left.finish(); // the user leaves during the delay (back, before Android 12): nothing opens after
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The finished splash's delayed step opens nothing.
		assertNull(Screens.nextStarted(left));
	}

	@Test
	public void splashFollowsTheStoredValidation() {
		// With this stored validation the splash goes to sign-up. The next one, with another email
		// and number, sends it to log-in instead.
		Screens.validated("new@example.com", "10");
		SplashScreenActivity splash = launch(SplashScreenActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(SignupActivity.class.getName(), Screens.nextStarted(splash));

		Screens.validated("member@example.com", "11");
		splash = launch(SplashScreenActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(LoginActivity.class.getName(), Screens.nextStarted(splash));
	}

	@Test
	public void aKeyIsPostedAndRefusedWithTheInvalidKeyDialog() {
		KeyValidationActivity screen = launch(KeyValidationActivity.class);
		type(screen, "member@example.com", "ABC", "DEF", "GHI");
		screen.findViewById(R.id.btn_submit_key).performClick();
		// The refusal only comes once the server has answered, so the test polls for the dialog
		// instead of asserting right after the click.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogInvalidKey);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// A refused key stores no validation email and opens no next screen.
		assertNull(LoginUserInfo.getValidationEmail(screen));
		assertNull(Screens.nextStarted(screen));
	}

	@Test
	public void anEmptyEmailOrAShortKeyIsRefusedOnTheScreen() {
		KeyValidationActivity screen = launch(KeyValidationActivity.class);
		type(screen, "", "ABC", "DEF", "GHI");
		screen.findViewById(R.id.btn_submit_key).performClick();
		// An empty email is refused on the screen itself, so its message is checked at once with
		// no wait.
		assertEquals(screen.getString(R.string.please_enter_email), latestMessage());

		// The second key part has two letters instead of three.
		type(screen, "member@example.com", "ABC", "DE", "GHI");
		// Remembers the latest dialog, so the check after the click shows that a short key opens
		// no new one.
		Dialog before = ShadowDialog.getLatestDialog();
		screen.findViewById(R.id.btn_submit_key).performClick();
		settle();
		assertEquals(before, ShadowDialog.getLatestDialog());
		// Only the short part is marked selected and drawn red. The valid first part keeps the
		// normal dark grey.
		assertTrue(((EditText) screen.findViewById(R.id.edittext_user_key_2)).isSelected());
		assertEquals(0xffd0021b, ((EditText) screen.findViewById(R.id.edittext_user_key_2)).getCurrentTextColor()); // shows red
		assertEquals(0xff333333, ((EditText) screen.findViewById(R.id.edittext_user_key_1)).getCurrentTextColor());
	}

	/**
	 * Fills the email field and the three key fields in order. key must hold at least three parts,
	 * or key[2] throws.
	 */
	private static void type(KeyValidationActivity screen, String email, String... key) {
		((EditText) screen.findViewById(R.id.edittext_useremail)).setText(email);
		((EditText) screen.findViewById(R.id.edittext_user_key_1)).setText(key[0]);
		((EditText) screen.findViewById(R.id.edittext_user_key_2)).setText(key[1]);
		((EditText) screen.findViewById(R.id.edittext_user_key_3)).setText(key[2]);
	}
}
