/*
 * Tests the Savings and Account tabs of a signed-in member against the API server from Screens. It
 * covers the savings total, the yearly figure and sharing, the My info dialog and its pickers, PIN
 * reset, and redemption history paging, grouping and detail. It also covers sign-out and a new
 * log-in, the info pages, and what happens offline or when a request is refused or fails. Tests
 * change the server's state directly: redeemed adds dated redemptions, redeem posts to the real
 * redemptions endpoint, member() edits the member's record, and down switches the server off.
 * restoreMember undoes these after each test. click settles the app after every click.
 */
package com.zalmefen.settings;

import static com.zalmefen.Screens.text;
import static com.zalmefen.Screens.context;
import static com.zalmefen.Screens.server;
import static com.zalmefen.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.zalmefen.Screens;
import com.zalmefen.common.CustomHttpClient;
import com.zalmefen.common.DatabaseHandler;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.outlets.PrefrenceDataForOffersSync;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.HowItWorksFragmentActivity;
import com.zalmefen.sabbentertainer.LoginActivity;
import com.zalmefen.sabbentertainer.R;
import com.zalmefen.tabs.FragmentActivityPager;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.ApiServer;

/** The Savings tab and the Account tab (SettingFragment and its dialogs) of the signed-in member. */
@RunWith(RobolectricTestRunner.class)
public class SavingsAndAccountTabsTest {

	/**
	 * The member's id on the server. After the log-in in the sign-out test, LoginUserInfo holds
	 * the same id.
	 */
	private static final String MEMBER = "1001";

	@After
	public void restoreMember() {
		server().down = false;
		// Only this member's redemptions are removed, whether a test posted them or added them
		// directly.
		server().redemptions.removeIf(d -> d.userId.equals(MEMBER));
		// Puts back every profile field a test changes, to the values the other tests expect at
		// start.
		ApiServer.User u = member();
		u.lastname = "Haddad";
		u.mobilePhone = "+971501234567";
		u.countryOfResidence = "AE";
		u.defaultCurrency = "AED";
		u.doNotEmail = "0";
	}

	@Test
	public void savingsTabShowsTheTotalAndTheYearAndShares() throws Exception {
		FragmentActivityPager pager = main();
		click(pager, R.id.radio_savings);
		// With no redemptions yet, the not-saved view shows.
		waitUntil(() -> pager.findViewById(R.id.includer_not_saved).getVisibility() == View.VISIBLE);

		// Two redemptions this year save 30 and 100, and one a year ago saves 120. The total
		// counts all three, 250, and the yearly figure only this year's two, 130.
		redeem(2002, 201, "2345");
		redeem(3002, 301, "3456");
		redeemed(1001, 101, 120, ZonedDateTime.now(ApiServer.ZONE).minusYears(1).toInstant());
		// Switching away and back makes the Savings tab load again with the new redemptions.
		click(pager, R.id.radio_account);
		click(pager, R.id.radio_savings);
		waitUntil(() -> text(pager, R.id.tv_total_saving).equals("AED 250"));
		// Lets the tab's delayed main-thread work run before the yearly figure is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("130", text(pager, R.id.textview_saving_amount_yearly));
		assertEquals("Your " + ZonedDateTime.now(ApiServer.ZONE).getYear() + " savings",
				text(pager, R.id.tv_curent_year_message));
		assertEquals(View.INVISIBLE, pager.findViewById(R.id.includer_not_saved).getVisibility());

		click(pager, R.id.btn_share_message);
		// Mail sharing starts a chooser that wraps an HTML send intent carrying the subject and
		// the total.
		Intent chooser = shadowOf(pager).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/html", mail.getType());
		assertEquals("I have saved with the SABB Entertainer", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I have saved AED 250 with the SABB Entertainer.",
				mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());

		click(pager, R.id.btn_share_twitter);
		Dialog twitter = ShadowDialog.getLatestDialog();
		// Twitter sharing opens a web view dialog on the tweet intent, with the text
		// percent-encoded.
		assertEquals("https://twitter.com/intent/tweet?text=I%20have%20saved%20AED%20250%20with%20the%20SABB%20Entertainer",
				loaded(twitter));
		twitter.dismiss();

		click(pager, R.id.btn_share_facebook);
		Screens.settle();
		// Facebook sharing opens a Facebook session but no new dialog, so the latest dialog is
		// still the dismissed Twitter one.
		assertNotNull(Session.getActiveSession());
		assertSame(twitter, ShadowDialog.getLatestDialog());
	}

	@Test
	public void myInfoShowsTheProfileAndSavesItOnTheServer() throws Exception {
		// Changed on the server before the dialog opens, so seeing this name proves the dialog
		// reads the profile from the server.
		member().lastname = "Haddad-Khan";
		FragmentActivityPager pager = account();
		click(pager, R.id.btn_my_info);
		Dialog info = ShadowDialog.getLatestDialog();
		// Both fields are filled only once the answer has come, so the test waits for both.
		waitUntil(() -> text(info, R.id.edittexxt_last_name).equals("Haddad-Khan")
				&& text(info, R.id.btn_country).equals("United Arab Emirates"));
		assertEquals("Mariam", text(info, R.id.edittexxt_first_name));
		assertEquals("member@example.com", text(info, R.id.edittexxt_email));
		assertEquals("+971501234567", text(info, R.id.edittexxt_mobile_no));

		info.findViewById(R.id.btn_country).performClick();
		// The country picker offers seven countries.
		assertEquals(7, labels(ShadowDialog.getLatestDialog()).size());
		pick("Saudi Arabia");
		assertEquals("Saudi Arabia", text(info, R.id.btn_country));
		info.findViewById(R.id.btn_curecny).performClick();
		// The currency picker lists the three currencies in this order.
		assertEquals("[AED, USD, SAR]", labels(ShadowDialog.getLatestDialog()).toString());
		pick("USD");
		assertEquals("USD", text(info, R.id.btn_curecny));
		((EditText) info.findViewById(R.id.edittexxt_mobile_no)).setText("+971509999999");
		// The click flips the e-mail choice, which the server records as doNotEmail "1".
		info.findViewById(R.id.checkbox_send_email).performClick();
		info.findViewById(R.id.btn_update_my_info).performClick();
		waitUntil(() -> !info.isShowing());

		ApiServer.User u = member();
		assertEquals("USD", u.defaultCurrency);
		assertEquals("SA", u.countryOfResidence);
		assertEquals("+971509999999", u.mobilePhone);
		assertEquals("1", u.doNotEmail);
		// The saved currency is also stored locally, and a currency change broadcast is sent.
		assertEquals("USD", LoginUserInfo.getCurrencyCode(pager));
		assertEquals("USD", LoginUserInfo.getCurrencyName(pager));
		assertTrue(shadowOf((Application) context()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.zalmefen.sabbentertainer.currency.change".equals(i.getAction())));
	}

	@Test
	public void pinResetAsksTwiceAndTheRedeemDialogOfAnOpenOutletThenAsksForTheNewPin() throws Exception {
		FragmentActivityPager pager = account();
		pager.openMerchent("201"); // left open in the Offers tab
		// Offer rows are found by their tag, so this waits until the outlet detail has built its
		// rows.
		waitUntil(() -> offerRow(pager.getWindow().getDecorView(), "Welcome dessert") != null);
		click(pager, R.id.radio_account);
		click(pager, R.id.btn_reset_pin);
		Dialog reset = ShadowDialog.getLatestDialog();
		// The reset dialog asks for the PIN twice. Different entries give this message and keep
		// the old PIN.
		type(reset, "1234");
		type(reset, "5678");
		assertEquals("The PINs do not match.", Screens.latestMessage());
		// Only the message dialog is closed. The reset dialog stays open for another try.
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(reset.isShowing());
		assertEquals("1234", LoginUserInfo.getLoginUserPin(pager));
		// Matching entries close the reset dialog and store the new PIN.
		type(reset, "4321");
		type(reset, "4321");
		assertFalse(reset.isShowing());
		assertEquals("4321", LoginUserInfo.getLoginUserPin(pager));

		click(pager, R.id.radio_offers);
		offerRow(pager.getWindow().getDecorView(), "Welcome dessert").performClick();
		// The offer popup's continue step opens the redeem dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.textview_popup_contniue).performClick();
		Dialog redeem = ShadowDialog.getLatestDialog();
		redeem.findViewById(R.id.btn_redeem).performClick();
		// The redeem dialog of the outlet opened before the reset refuses the old PIN and accepts
		// the new one.
		type(redeem, "1234");
		assertEquals("The PIN is not valid.", Screens.latestMessage());
		type(redeem, "4321");
		assertEquals("Please ask Spice Route to enter the merchant PIN", text(redeem, R.id.textview_conform_redemtion));
	}

	@Test
	public void redemptionHistoryLoadsEveryPageNewestFirstByMonthAndOpensTheDetail() throws Exception {
		FragmentActivityPager pager = account();
		for (int i = 0; i < 21; i++) {
			// Twenty-one older redemptions, three a month on days 10, 11 and 12. i / 3 runs 0 to
			// 6, so they fall 1 to 7 months back. With one new redemption this month, that makes
			// 22 rows in 8 months, more than one page.
			redeemed(3002, 301, 100, ZonedDateTime.now().withDayOfMonth(10 + i % 3).minusMonths(1 + i / 3).toInstant());
		}
		redeem(2002, 201, "2345");
		// The endpoint's redemption is the newest, so its code is the reference the detail must
		// show.
		String reference = server().redemptions.get(server().redemptions.size() - 1).redemptionCode;
		click(pager, R.id.btn_redemption_history);
		Dialog history = ShadowDialog.getLatestDialog();
		// The progress bar is gone only when loading has ended, here after every page.
		waitUntil(() -> history.findViewById(R.id.progressbar_load_data).getVisibility() == View.GONE);

		ExpandableListView list = (ExpandableListView) history.findViewById(R.id.expandableListView_history);
		ExpandableListAdapter rows = list.getExpandableListAdapter();
		ArrayList<String> months = new ArrayList<String>();
		int count = 0;
		// Reads each month header and sums the rows under it.
		for (int g = 0; g < rows.getGroupCount(); g++) {
			months.add(text(rows.getGroupView(g, true, null, list), R.id.textview_sperator_text));
			count += rows.getChildrenCount(g);
		}
		assertEquals(22, count);
		ArrayList<String> expected = new ArrayList<String>();
		for (int m = 0; m <= 7; m++) {
			// Day 10 exists in every month, so minusMonths lands in the intended month. The months
			// run newest first.
			ZonedDateTime month = ZonedDateTime.now().withDayOfMonth(10).minusMonths(m);
			expected.add(month.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + month.getYear());
		}
		assertEquals(expected, months);
		View newest = rows.getChildView(0, 0, false, null, list);
		assertEquals("Spice Route", text(newest, R.id.textview_offername));
		assertEquals("Spice Route Jumeirah", text(newest, R.id.textview_offer_location));
		// Offer 2002 saved 30, shown in the member's currency.
		assertEquals("SAVINGS AED 30", text(newest, R.id.textview_savings));
		// The second group, last month, starts with an offer 3002 redemption.
		assertEquals("Aqua Fun Park", text(rows.getChildView(1, 0, false, null, list), R.id.textview_offername));

		// A child row is clicked by its flat position, which is worked out from its group and
		// child index.
		list.performItemClick(newest, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		Dialog detail = ShadowDialog.getLatestDialog();
		assertEquals(reference, text(detail, R.id.textview_referecne_no));
		assertEquals("Spice Route", text(detail, R.id.textview_merchnet_name));
		assertEquals("Spice Route Jumeirah", text(detail, R.id.textview_outlet_name));
		assertEquals("Welcome dessert", text(detail, R.id.textview_offername));
		assertEquals("AED 30", text(detail, R.id.textview_redeemed_price));
		detail.findViewById(R.id.textview_ofers_rules_condi_link).performClick();
		// The rules link opens a web view whose URL asks for English.
		assertEquals("en", Uri.parse(loaded(ShadowDialog.getLatestDialog())).getQueryParameter("language"));
	}

	@Test
	public void redemptionsAtTwelveAreListedAfterTheMorningOnesOfTheirDay() throws Exception {
		FragmentActivityPager pager = account();
		// Both redemptions are on the 5th of last month on the server's clock. The 12:30 one must
		// head the list, ahead of the 9:15 one.
		ZonedDateTime day = ZonedDateTime.now(ApiServer.ZONE).withDayOfMonth(5).minusMonths(1);
		redeemed(2002, 201, 30, day.withHour(12).withMinute(30).toInstant());
		redeemed(3002, 301, 100, day.withHour(9).withMinute(15).toInstant());
		click(pager, R.id.btn_redemption_history);
		Dialog history = ShadowDialog.getLatestDialog();
		waitUntil(() -> history.findViewById(R.id.progressbar_load_data).getVisibility() == View.GONE);
		ExpandableListView list = (ExpandableListView) history.findViewById(R.id.expandableListView_history);
		assertEquals("Spice Route", text(list.getExpandableListAdapter().getChildView(0, 0, false, null, list),
				R.id.textview_offername));
	}

	@Test
	public void accountTabStoresTheCurrenciesAndTheMembersCurrencyName() throws Exception {
		// Waits for the currencies loaded at start, then empties the table, so the Account tab has
		// to fetch them again.
		member().defaultCurrency = "USD";
		DatabaseHandler db = DatabaseHandler.getHelper(context());
		waitUntil(() -> db.getCurriencies("en").length() == 3);
		db.getWritableDatabase().delete("currencies", null, null);
		FragmentActivityPager pager = main();
		// A stale currency name is stored, so the tab must replace it with the member's USD.
		LoginUserInfo.setCurrencyName("AED");
		click(pager, R.id.radio_account);
		waitUntil(() -> db.getCurriencies("en").length() == 3);
		// Row 1 of the reloaded table is USD.
		assertEquals("USD", db.getCurriencies("en").getJSONObject(1).getString("translated_currency"));
		assertEquals("USD", LoginUserInfo.getCurrencyName(pager));
		click(pager, R.id.btn_my_info);
		assertEquals("USD", text(ShadowDialog.getLatestDialog(), R.id.btn_curecny));
	}

	@Test
	public void signOutClearsTheMemberAndANewLogInWorks() throws Exception {
		FragmentActivityPager pager = account();
		// Offer lists are stored, so sign-out can be seen to clear them.
		PrefrenceDataForOffersSync.setMyOffersList("[{\"id\":101}]", pager);
		PrefrenceDataForOffersSync.setNewOffersList("[{\"id\":102}]", pager);
		click(pager, R.id.btn_sign_out);
		assertNull(LoginUserInfo.getUserID(pager));
		assertEquals("", LoginUserInfo.getSessionToken(pager));
		assertEquals("", LoginUserInfo.getFirstName(pager));
		assertEquals("", PrefrenceDataForOffersSync.getMyOffersList(pager));
		assertEquals("", PrefrenceDataForOffersSync.getNewOffersList(pager));
		// Sign-out drops the tab instance, finishes the main screen, and starts log-in with
		// lunch_type 0.
		assertNull(EntertainerAppClass.getFragmentTabInstance());
		assertTrue(pager.isFinishing());
		assertEquals(0, shadowOf(pager).peekNextStartedActivity().getIntExtra("lunch_type", -1));

		Activity login = Screens.launchNext(pager);
		assertTrue(login instanceof LoginActivity);
		// The log-in screen comes up with the member's email already filled in.
		assertEquals("member@example.com", text(login, R.id.edittext_username));
		((EditText) login.findViewById(R.id.edittext_user_password)).setText("secret123");
		login.findViewById(R.id.btn_login).performClick();
		waitUntil(() -> Screens.nextStarted(login) != null);
		assertEquals(FragmentActivityPager.class.getName(), Screens.nextStarted(login));
		assertEquals(MEMBER, LoginUserInfo.getUserID(login));
		// The new session token maps to the member on the server.
		assertEquals(MEMBER, server().sessions.get(LoginUserInfo.getSessionToken(login)));
	}

	@Test
	public void pagesOpenOnTheirLinksAndInstructionsOpensTheTutorial() throws Exception {
		FragmentActivityPager pager = account();
		// The help URL must match exactly. The other pages are compared without their query, which
		// must ask for English.
		assertEquals("http://www.vendor.example/support/partner-help.html", page(pager, R.id.btn_help, "Help"));
		// Button ids are kept as strings, so each row holds id, title and URL in one array.
		String[][] pages = { { "" + R.id.btn_rules_of_use, "Rules of use", "https://www.vendor.example/Partner-Rules-of-Use-2015" },
				{ "" + R.id.btn_hotal_rules, "Hotel Rules of Use", "https://www.vendor.example/partner-hotel-rules-of-use" },
				{ "" + R.id.btn_terms_cond, "Terms and Conditions", "https://www.vendor.example/Partner-Terms-of-Use" },
				{ "" + R.id.btn_privacy_policy, "Privacy policy", "https://www.vendor.example/partner-privacy-policy" } };
		for (String[] p : pages) {
			Uri url = Uri.parse(page(pager, Integer.parseInt(p[0]), p[1]));
			assertEquals(p[2], url.getScheme() + "://" + url.getHost() + url.getPath());
			assertEquals("en", url.getQueryParameter("language"));
		}
		click(pager, R.id.btn_instructions);
		assertEquals(HowItWorksFragmentActivity.class.getName(), Screens.nextStarted(pager));
	}

	@Test
	public void savingsWithoutConnectionOrWithARefusedAnswerSayWhyAndShareNothing() throws Exception {
		FragmentActivityPager pager = main();
		// With no active network, the tab shows the reason, and sharing starts nothing.
		online(false);
		click(pager, R.id.radio_savings);
		assertEquals("No internet connection.", text(pager, R.id.tv_error));
		click(pager, R.id.btn_share_message);
		assertEquals("No internet connection.", Screens.latestMessage());
		assertNull(shadowOf(pager).getNextStartedActivity());

		online(true);
		// Dropping the session on the server makes the savings request fail. Sharing then only
		// says the saving is loading.
		server().sessions.remove(LoginUserInfo.getSessionToken(pager));
		click(pager, R.id.radio_account);
		click(pager, R.id.radio_savings);
		waitUntil(() -> text(pager, R.id.tv_error).equals("Failed to load saving"));
		click(pager, R.id.btn_share_twitter);
		assertEquals("Loading saving", Screens.latestMessage());
	}

	@Test
	public void historyWithoutConnectionDoesNotOpenAndWithoutRedemptionsSaysSo() throws Exception {
		FragmentActivityPager pager = account();
		online(false);
		click(pager, R.id.btn_redemption_history);
		// Offline, the history dialog does not open and only the message shows.
		assertEquals("No internet connection.", Screens.latestMessage());

		online(true);
		click(pager, R.id.btn_redemption_history);
		Dialog history = ShadowDialog.getLatestDialog();
		assertTrue(history instanceof RedemptionHistoryDialog);
		waitUntil(() -> history.findViewById(R.id.progressbar_load_data).getVisibility() == View.GONE);
		// With no redemptions, the empty view shows and the list has no groups.
		assertEquals(View.VISIBLE, history.findViewById(R.id.includer_no_redeems_offer).getVisibility());
		assertEquals(0, ((ExpandableListView) history.findViewById(R.id.expandableListView_history))
				.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void myInfoPickersClosedWithoutDoneKeepCountryAndCurrency() throws Exception {
		FragmentActivityPager pager = account();
		click(pager, R.id.btn_my_info);
		Dialog info = ShadowDialog.getLatestDialog();
		waitUntil(() -> text(info, R.id.btn_country).equals("United Arab Emirates"));
		info.findViewById(R.id.btn_country).performClick();
		// Closing a picker with its X after a tap keeps the earlier choice, so saving leaves AE
		// and AED unchanged.
		tapAndClose("Saudi Arabia");
		info.findViewById(R.id.btn_curecny).performClick();
		tapAndClose("USD");
		assertEquals("United Arab Emirates", text(info, R.id.btn_country));
		assertEquals("AED", text(info, R.id.btn_curecny));
		info.findViewById(R.id.btn_update_my_info).performClick();
		waitUntil(() -> !info.isShowing());
		assertEquals("AE", member().countryOfResidence);
		assertEquals("AED", member().defaultCurrency);
		assertEquals("AED", LoginUserInfo.getCurrencyCode(pager));
	}

	@Test
	public void aFailedHistoryPageEndsTheLoadingAndTheRedemptionsBeforeItAreShown() throws Exception {
		FragmentActivityPager pager = account();
		redeemed(3002, 301, 100, ZonedDateTime.now().minusMonths(1).toInstant());
		redeemed(2002, 201, 30, ZonedDateTime.now().minusMonths(1).toInstant());
		// each request runs when it is made: the first page is answered, the next one finds the server down
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		pager.findViewById(R.id.btn_redemption_history).performClick();
		server().down = true;
		Dialog history = ShadowDialog.getLatestDialog();
		Screens.settle();
		assertEquals(View.GONE, history.findViewById(R.id.progressbar_load_data).getVisibility());
		// The two redemptions of the answered first page are still shown, both in group 0.
		assertEquals(2, ((ExpandableListView) history.findViewById(R.id.expandableListView_history))
				.getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void myInfoBeforeTheCurrenciesCameSaysWhenTheUpdateFailsThenSavesWithTheMembersCurrency() throws Exception {
		DatabaseHandler db = DatabaseHandler.getHelper(context());
		waitUntil(() -> db.getCurriencies("en").length() == 3);
		// With the currencies table empty and the server down when the tab opens, the currencies
		// cannot be fetched again.
		db.getWritableDatabase().delete("currencies", null, null);
		FragmentActivityPager pager = main();
		server().down = true;
		click(pager, R.id.radio_account);
		server().down = false;
		click(pager, R.id.btn_my_info);
		Dialog info = ShadowDialog.getLatestDialog();
		waitUntil(() -> text(info, R.id.btn_country).equals("United Arab Emirates"));
		((EditText) info.findViewById(R.id.edittexxt_mobile_no)).setText("+971509999999");
		// The refused count before the update, so the wait below sees this request's refusal.
		int refused = server().refused;
		server().down = true;
		info.findViewById(R.id.btn_update_my_info).performClick();
		waitUntil(() -> server().refused > refused);
		Screens.settle();
		assertEquals("No internet connection.", Screens.latestMessage());
		// A failed update shows the message and leaves the dialog open for another try.
		assertTrue(info.isShowing());

		server().down = false;
		info.findViewById(R.id.btn_update_my_info).performClick();
		waitUntil(() -> !info.isShowing());
		assertEquals("+971509999999", member().mobilePhone);
		// Saving without the currency list keeps the member's own currency, AED.
		assertEquals("AED", member().defaultCurrency);
	}

	// ---- helpers

	private static void online(boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what the app reads as offline.
		shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Taps the row of this label in the latest picker popup, then closes it with its X. */
	private static void tapAndClose(String label) {
		Dialog popup = ShadowDialog.getLatestDialog();
		ListView list = (ListView) popup.findViewById(R.id.listview_countries);
		// Rows are found by their label text. A missing label gives -1.
		int row = labels(popup).indexOf(label);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		popup.findViewById(R.id.imageview_close_popup_countries).performClick();
	}

	/** Clicks a page button and gives the URL its web view dialog loads, after checking the dialog's title. */
	private static String page(Activity screen, int button, String title) {
		click(screen, button);
		Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page.isShowing());
		assertEquals(title, text(page, R.id.textview_header_title));
		page.dismiss();
		// The URL is read after the dismiss. The web view keeps the last URL it loaded.
		return loaded(page);
	}

	/** Types four digits into the four PIN fields of a dialog, one by one. */
	private static void type(Dialog dialog, String pin) {
		int[] fields = { R.id.edittext_first_code_no_redeem, R.id.edittext_sec_code_no_redeem,
				R.id.edittext_third_code_no_redeem, R.id.edittext_fourth_code_no_redeem };
		for (int i = 0; i < 4; i++) {
			((EditText) dialog.findViewById(fields[i])).setText(pin.substring(i, i + 1));
			// Idles after each digit, so the field's reaction runs before the next field is typed.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The offer row of the outlet detail that shows this offer name. */
	private static View offerRow(View view, String offerName) {
		// Offer rows carry a tag under offer_item_key. Tagged views are matched on their offer
		// name and never searched inside. Other groups are searched depth first.
		if (view.getTag(R.id.offer_item_key) != null) {
			TextView name = (TextView) view.findViewById(R.id.textview_offer_name);
			return name != null && name.getText().toString().equals(offerName) ? view : null;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View row = offerRow(((ViewGroup) view).getChildAt(i), offerName);
				if (row != null) {
					return row;
				}
			}
		}
		return null;
	}

	/** The main screen of the signed-in member. */
	private static FragmentActivityPager main() throws Exception {
		// Signs the member in before launching, so the main screen opens signed in.
		Screens.signedIn("1", "1234");
		return Screens.launch(FragmentActivityPager.class);
	}

	private static FragmentActivityPager account() throws Exception {
		FragmentActivityPager pager = main();
		click(pager, R.id.radio_account);
		// Waits for the Account tab's content, which shows once the tab has switched.
		waitUntil(() -> pager.findViewById(R.id.btn_my_info) != null);
		return pager;
	}

	private static ApiServer.User member() {
		// get throws if the member is missing from the server's users.
		return server().users.stream().filter(u -> u.id.equals(MEMBER)).findFirst().get();
	}

	/** Redeems an offer for the signed-in member on the server, as the redeem screen does. */
	private static void redeem(int offer, int outlet, String merchantPin) throws Exception {
		ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("offer_id[]", "" + offer));
		values.add(new BasicNameValuePair("quantity[]", "1"));
		values.add(new BasicNameValuePair("user_id", MEMBER));
		values.add(new BasicNameValuePair("outlet_id", "" + outlet));
		values.add(new BasicNameValuePair("merchant_pin", merchantPin));
		values.add(new BasicNameValuePair("currency", "AED"));
		// nanoTime keeps each transaction id different within a run.
		values.add(new BasicNameValuePair("transaction_id", "and-" + System.nanoTime() + "-" + MEMBER));
		values.add(new BasicNameValuePair("session_token", LoginUserInfo.getSessionToken(context())));
		String answer = CustomHttpClient.executePostWithGzipResponce(server().url() + ApiServer.API
				+ "redemptions?language=en&wlcompany=SAAB", values);
		// Passes the answer as the assertion message, so a refusal shows what the server said.
		assertTrue(answer, answer.contains("redemption_code"));
	}

	/** A redemption of an earlier date, put straight into the server's state. */
	private static ApiServer.Redemption redeemed(int offer, int outlet, double savings, Instant date) {
		ApiServer.Redemption d = new ApiServer.Redemption();
		// Ids follow the list size, and the code is REF plus the id.
		d.id = server().redemptions.size() + 1;
		d.userId = MEMBER;
		d.offerId = offer;
		d.outletId = outlet;
		// The merchant id comes from the offer: 2002 gives 2 and 3002 gives 3.
		d.merchantId = offer / 1000;
		d.savings = savings;
		d.date = date;
		d.redemptionCode = "REF" + d.id;
		server().redemptions.add(d);
		return d;
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// Settles after every click, so the screen's reaction is done before the next check.
		Screens.settle();
	}

	private static String loaded(Dialog webviewDialog) {
		return shadowOf((WebView) webviewDialog.findViewById(R.id.webview_fragmnet)).getLastLoadedUrl();
	}

	private static ArrayList<String> labels(Dialog popup) {
		ListView list = (ListView) popup.findViewById(R.id.listview_countries);
		ArrayList<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds each row view to read the label it shows.
			labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textview_countryname))
					.getText().toString());
		}
		return labels;
	}

	/** Taps the row of this label in the latest picker popup, then Done. */
	private static void pick(String label) {
		Dialog popup = ShadowDialog.getLatestDialog();
		ListView list = (ListView) popup.findViewById(R.id.listview_countries);
		int row = labels(popup).indexOf(label);
		ListAdapter adapter = list.getAdapter();
		// Passes the row's item id, then Done confirms the choice.
		list.performItemClick(adapter.getView(row, null, list), row, adapter.getItemId(row));
		popup.findViewById(R.id.btn_done).performClick();
	}
}
