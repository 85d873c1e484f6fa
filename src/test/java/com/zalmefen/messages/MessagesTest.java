/*
 * Robolectric tests that drive the main tabbed screen against the replacement ApiServer shared
 * through Screens: in-app messages, link tokens, push registration and delivery, purchase history,
 * location choice, the buy screen and favourites. Each test signs the seed member in, launches
 * screens with location providers off, and waits with Screens.waitUntil until background work
 * reaches the database rows, dialogs or server records it checks. The server's lists are shared by
 * all tests, so the @Before/@After method and the try/finally blocks put them back. Helpers at the
 * end read shown dialogs, WebViews and SQLite tables.
 */
package com.zalmefen.messages;

import static com.zalmefen.Screens.text;
import static com.zalmefen.Screens.context;
import static com.zalmefen.Screens.server;
import static com.zalmefen.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.zalmefen.Screens;
import com.zalmefen.buy.ActivityBuyItemDetail;
import com.zalmefen.common.CustomHttpClient;
import com.zalmefen.common.DatabaseHandler;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.WebviewDialog;
import com.zalmefen.common.WebviewDialogForCookies;
import com.zalmefen.outlets.FragmentOutletDetail;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.GCMIntentService;
import com.zalmefen.sabbentertainer.HowItWorksFragmentActivity;
import com.zalmefen.sabbentertainer.LoginActivity;
import com.zalmefen.sabbentertainer.R;
import com.zalmefen.settings.DialogLocationSelection;
import com.zalmefen.settings.MyInfoDialog;
import com.zalmefen.settings.PurchaseHistoryDialog;
import com.zalmefen.settings.RedemptionHistoryDialog;
import com.zalmefen.tabs.FragmentActivityPager;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;
import server.Seed;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * Runs before and after every test, so a test that fails midway still leaves the next one a
	 * server that is up, with no seen messages or purchases for member 1001 and no Sharjah
	 * location.
	 */
	@Before
	@After
	public void forgetWhatTheMemberSawAndBought() {
		server().down = false;
		server().seenMessages.remove("1001");
		server().purchases.removeIf(p -> p.userId.equals("1001"));
		// The seed's locations are changed under the server's monitor, as the location test does
		// when it adds Sharjah.
		synchronized (server()) {
			server().seed.locations.removeIf(l -> l.name.equals("Sharjah"));
		}
	}

	@Test
	public void messagesAreSyncedAtStartShownAtTheirOffersPageAndReportedSeen() throws Exception {
		Screens.signedIn("1", "1234");
		FragmentActivityPager main = launchMain();
		// For location 1 the start-up sync must store exactly five messages; storedMessages sorts
		// by msg_id, so the order is fixed.
		waitUntil(() -> storedMessages().size() == 5);
		assertEquals(Arrays.asList(2, 3, 5, 6, 7), storedMessages());

		// Offers page 3 shows message 3 in the middle dialog; the test then expects it reported
		// seen on the server and afterwards deleted from the local table.
		selectOffersPage(main, 3);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogMessageMiddleFull);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		assertTrue(html((WebView) shown.findViewById(R.id.webView_msg_center)).contains("Travel offers"));
		waitUntil(() -> server().seenMessages.getOrDefault("1001", Set.of()).contains(3));
		waitUntil(() -> !storedMessages().contains(3));
	}

	@Test
	public void theAppLaunchMessageShowsWhenTheMessagesAreStored() throws Exception {
		// Location 3 is used here: its launch message, id 1, comes up as a banner as soon as the
		// messages are stored, without choosing a page.
		Screens.signedIn("3", "1234");
		launchMain();
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogBannerTopBottom);
		assertTrue(html((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView_banner_top)).contains("Welcome to SABB"));
		waitUntil(() -> server().seenMessages.getOrDefault("1001", Set.of()).contains(1));
	}

	@Test
	public void eachPositionHasItsWindowAndASeenMessageIsNotShownAgain() throws Exception {
		Screens.signedIn("1", "1234");
		FragmentActivityPager main = launchMain();
		waitUntil(() -> storedMessages().size() == 5);

		selectOffersPage(main, 1);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogBannerTopBottom);
		Dialog top = ShadowDialog.getLatestDialog();
		// Page 1's banner takes the top window gravity and page 2's the bottom; the wait for page
		// 2 also requires a new dialog, as the page 1 banner has the same class.
		assertEquals(Gravity.TOP, top.getWindow().getAttributes().gravity);
		selectOffersPage(main, 2);
		waitUntil(() -> ShadowDialog.getLatestDialog() != top && ShadowDialog.getLatestDialog() instanceof DialogBannerTopBottom);
		assertEquals(Gravity.BOTTOM, ShadowDialog.getLatestDialog().getWindow().getAttributes().gravity);
		selectOffersPage(main, 4);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogMessageMiddleFull);
		// The middle dialog's container must fill the width and have a positive height.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ShadowDialog.getLatestDialog()
				.findViewById(R.id.rl_container).getLayoutParams().width);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.rl_container).getLayoutParams().height > 0);
		waitUntil(() -> !storedMessages().contains(7));

		// Going back to page 1, whose message is already seen, must show no dialog; settle is
		// needed because the check is for something that does not happen.
		int shown = ShadowDialog.getShownDialogs().size();
		selectOffersPage(main, 1);
		Screens.settle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aLinkOpensWhatItsTokenNames() throws Exception {
		Screens.signedIn("1", "1234");
		FragmentActivityPager main = launchMain();
		WebView banner = banner(main);
		// The banner HTML keeps the raw link tokens, e.g. {12} followed by a product id.
		assertTrue(html(banner).contains("http://{12}/11"));

		click(banner, "http://{12}/11");
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof WebviewDialogForCookies);
		// The newest altoken is the one this link made: the checkout URL must carry it with
		// product 11 from the link, the language and member 1001.
		ApiServer.AlToken token = server().altokens.get(server().altokens.size() - 1);
		assertEquals("1001", token.userId);
		assertEquals("https://www.vendor.example/checkout/checkout.php?product_id=11&language=en&altoken=" + token.token
				+ "&cid=1001", checkoutUrl());

		assertOpens(banner, "http://{7}/", MyInfoDialog.class);
		assertOpens(banner, "http://{8}/", WebviewDialog.class);
		assertOpens(banner, "http://{9}/", RedemptionHistoryDialog.class);
		assertOpens(banner, "http://{10}/", PurchaseHistoryDialog.class);
		assertOpens(banner, "http://{11}/", DialogLocationSelection.class);

		// Token 13 starts an activity; getNextStartedActivity consumes it so the later nextStarted
		// wait sees only the buy screen.
		click(banner, "http://{13}/");
		assertEquals(HowItWorksFragmentActivity.class.getName(), Screens.nextStarted(main));
		shadowOf(main).getNextStartedActivity();
		click(banner, "http://{14}/11");
		waitUntil(() -> Screens.nextStarted(main) != null);
		Intent buy = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityBuyItemDetail.class.getName(), buy.getComponent().getClassName());
		// The buy intent carries the product's JSON, whose sku belongs to product 11.
		assertEquals("SABB-DXB", new JSONObject(buy.getStringExtra("last_activity_data")).getString("sku"));

		// Token 16 with an outlet id opens the outlet detail inside the tab fragment, not a
		// dialog.
		click(banner, "http://{16}/102");
		waitUntil(() -> EntertainerAppClass.getFragmentTabInstance().getChildFragmentManager().getFragments().stream()
				.anyMatch(f -> f instanceof FragmentOutletDetail));

		click(banner, "http://{6}/");
		waitUntil(() -> ((RadioButton) main.findViewById(R.id.radio_savings)).isChecked());
		click(banner, "http://{5}/");
		waitUntil(() -> ((RadioButton) main.findViewById(R.id.radio_account)).isChecked());
		// The array index is the pager page, so {1} is page 0, {15} page 3 and {4} page 4; the
		// loop goes from page 4 down to 0 and each step waits for the offers radio and that page.
		String[] pages = { "{1}", "{2}", "{3}", "{15}", "{4}" };
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager_offer);
		for (int page = 4; page >= 0; page--) {
			click(banner, "http://" + pages[page] + "/");
			// Copied into an effectively final local so the lambda can use it.
			int expected = page;
			waitUntil(() -> ((RadioButton) main.findViewById(R.id.radio_offers)).isChecked()
					&& pager.getCurrentItem() == expected);
		}
	}

	@Test
	public void theMainScreenRegistersForPushAndTheTokenIsSaved() throws Exception {
		Screens.signedIn("1", "1234");
		LoginUserInfo.setUserEmail("member+sabb@example.com");
		ActivityController<FragmentActivityPager> main = launchMainController();
		// With the server down the token save fails; the wait expects the resume count set to 20,
		// the value at which a resume registers again.
		server().down = true; // the first registration fails: the next resume asks for it again
		registerAsGcmWould();
		waitUntil(() -> LoginUserInfo.getPushResumeCount(context()) == 20);
		server().down = false;
		// This resume starts a new registration, which registerAsGcmWould picks up from the
		// started services.
		main.pause().resume();
		String token = registerAsGcmWould();
		waitUntil(() -> deviceToken(token) != null);
		ApiServer.DeviceToken saved = deviceToken(token);
		// The saved token carries the member id, the email set above, country, location 1,
		// language and the android type.
		assertEquals(Arrays.asList("1001", "member+sabb@example.com", "AE", "1", "en", "android"), Arrays.asList(
				saved.customerId, saved.email, saved.country, saved.location, saved.language, saved.type));
		// A successful save resets the resume count to 0.
		assertEquals(0, LoginUserInfo.getPushResumeCount(context()));
	}

	@Test
	public void registrationIsRepeatedOnlyWithoutAnIdOrAfterTwentyResumes() throws Exception {
		Screens.signedIn("1", "1234");
		ActivityController<FragmentActivityPager> main = launchMainController();
		// After a successful registration one resume only counts up to 1 and starts no
		// registration service.
		registerAsGcmWould();
		main.pause().resume();
		assertEquals(1, LoginUserInfo.getPushResumeCount(context()));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// A count of 20 makes the next resume register again, but with the location cleared the
		// token is not sent and the count stays at 20 for a later retry.
		LoginUserInfo.setPushResumeCount(context(), 20);
		LoginUserInfo.setUserLocation("", context()); // and no location: the token waits for one
		main.pause().resume();
		String token = registerAsGcmWould();
		Screens.settle();
		assertNull(deviceToken(token));
		assertEquals(20, LoginUserInfo.getPushResumeCount(context()));
	}

	@Test
	public void aPushOnTheOpenScreenIsShownAndItsShowOpensItsTarget() throws Exception {
		Screens.signedIn("1", "1234");
		launchMain();
		// Target 10 is purchase history; with the screen open the popup appears and no system
		// notification is posted.
		deliverPush("{\"msg\":\"Your purchases are here\",\"target\":10}");
		waitUntil(() -> pushDialog("Your purchases are here") != null);
		Dialog popup = pushDialog("Your purchases are here");
		popup.findViewById(R.id.textview_popup_show).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof PurchaseHistoryDialog);
		assertFalse(popup.isShowing());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void aPushWhileTheTabsAreHiddenIsANotificationThatOpensTheMainScreen() throws Exception {
		Screens.signedIn("1", "1234");
		// With the screen paused the push becomes a notification whose content intent relaunches
		// the main screen; target 15 then lands on pager page 3.
		launchMainController().pause();
		deliverPush("{\"msg\":\"Travel deals\",\"target\":15}");
		assertEquals(1, notifications().size());
		Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();

		FragmentActivityPager opened = Robolectric.buildActivity(FragmentActivityPager.class, open).setup().get();
		waitUntil(() -> pushDialog("Travel deals") != null);
		pushDialog("Travel deals").findViewById(R.id.textview_popup_show).performClick();
		waitUntil(() -> ((ViewPager) opened.findViewById(R.id.pager_offer)).getCurrentItem() == 3);

		// A push with no target shows its popup with the Show button gone.
		deliverPush("{\"msg\":\"Just saying hello\"}");
		waitUntil(() -> pushDialog("Just saying hello") != null);
		assertEquals(View.GONE, pushDialog("Just saying hello").findViewById(R.id.textview_popup_show).getVisibility());
	}

	@Test
	public void purchaseHistoryListsTheNewestFirstTenAtATimeWithTheirDates() throws Exception {
		Screens.signedIn("1", "1234");
		// Twelve purchases at 12:30 in the server's zone, 12 down to 1 days ago, even i with the
		// first sku and odd i with the second; the newest, i = 11, is odd.
		for (int i = 0; i < 12; i++)
			server().recordPurchase("1001", i % 2 == 0 ? "SABB-DXB" : "SABB-RUH").date = ZonedDateTime.now(ApiServer.ZONE)
					.withHour(12).withMinute(30).minusDays(12 - i).toInstant();
		FragmentActivityPager main = launchMain();
		click(banner(main), "http://{10}/");
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof PurchaseHistoryDialog
				&& purchaseRows().size() == 10);
		// Ten rows newest first show i = 11 down to i = 2, so row 0 is the second sku's pack and
		// row 9, i = 2, the first sku's.
		assertEquals("SABB Riyadh Pack", purchaseRows().get(0));
		assertEquals("SABB Dubai Pack", purchaseRows().get(9));
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_purchased_history);
		// The date is day/month/year without zero padding, e.g. 5/3/2025.
		ZonedDateTime newest = ZonedDateTime.now(ApiServer.ZONE).minusDays(1); // bought at 12:30 there
		assertEquals(newest.getDayOfMonth() + "/" + newest.getMonthValue() + "/" + newest.getYear(),
				text(list.getAdapter().getView(0, null, list), R.id.textview_purchase_offer_date));
		// Selecting the last loaded row loads the next page, giving all 12 with the order kept.
		list.setSelection(9);
		waitUntil(() -> purchaseRows().size() == 12);
		assertEquals("SABB Riyadh Pack", purchaseRows().get(0));
	}

	@Test
	public void choosingALocationStoresItReloadsTheListsAndSavesThePushToken() throws Exception {
		Screens.signedIn("1", "1234");
		// The four locations are cached locally before Sharjah is added on the server only.
		waitUntil(() -> DatabaseHandler.getHelper(context()).getLocations().length() == 4);
		FragmentActivityPager main = launchMain();
		String token = registerAsGcmWould();
		Seed.Location sharjah = new Seed.Location();
		sharjah.id = 5;
		sharjah.name = "Sharjah";
		sharjah.active = true;
		synchronized (server()) {
			server().seed.locations.add(sharjah); // opened since the app started
		}
		click(banner(main), "http://{11}/");
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogLocationSelection);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ExpandableListView list = (ExpandableListView) dialog.findViewById(R.id.expandableListView_countries);
		waitUntil(() -> list.getExpandableListAdapter().getChildrenCount(0) == 4);
		// Flat positions count the group header: position 6 is an inactive location and changes
		// nothing, position 1 the first child of group 0.
		list.performItemClick(null, 6, 0); // Jeddah, coming soon
		assertEquals("1", LoginUserInfo.getUserLocation(context()));
		list.performItemClick(null, 1, 0); // Abu Dhabi, first of the active locations
		// Cleared so only the broadcasts sent by Done are counted.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		dialog.findViewById(R.id.btn_done).performClick(); // Done tells the screens once
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(sent -> sent.getAction().equals("filter_change_intent")).count());
		assertFalse(dialog.isShowing());
		assertEquals("2", LoginUserInfo.getUserLocation(context()));
		assertEquals("Abu Dhabi", LoginUserInfo.getUserLocationName(context()));
		// The latitude is stored as a float in the preferences, so it is compared within 0.0001.
		assertEquals(24.4539f, context().getSharedPreferences("sabb_entertainer_preferences", 0)
				.getFloat("current_location_lat", 0), 0.0001f);
		waitUntil(() -> "Abu Dhabi".equals(((TextView) main.findViewById(R.id.textview_header_title)).getText().toString()));
		// The push token is saved again with the new location 2.
		waitUntil(() -> deviceToken(token) != null && "2".equals(deviceToken(token).location));
	}

	@Test
	public void aProductLinkOpensTheBuyScreenWhoseButtonsOpenTheCheckout() throws Exception {
		Screens.signedIn("1", "1234");
		FragmentActivityPager main = launchMain();
		// Message 7, shown on offers page 4, must be stored before the page is chosen.
		waitUntil(() -> storedMessages().contains(7));
		selectOffersPage(main, 4);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogMessageMiddleFull);
		click((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView_msg_center), "http://{14}/11");
		waitUntil(() -> Screens.nextStarted(main) != null);
		ActivityBuyItemDetail buy = (ActivityBuyItemDetail) Screens.launchNext(main);

		assertEquals("SABB Dubai Pack", text(buy, R.id.textview_but_item_name));
		assertEquals("AED 495", text(buy, R.id.textview_but_item_price));
		// The seed has five partners for this product.
		waitUntil(() -> partnerNames(buy).size() == 5);
		assertEquals("Aqua Fun Park", partnerNames(buy).get(0));

		buy.findViewById(R.id.btn_buy_now).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof WebviewDialogForCookies);
		// Buy now builds the checkout URL without the language parameter the link adds; the gift
		// button uses product 12.
		String token = server().altokens.get(server().altokens.size() - 1).token;
		assertEquals("https://www.vendor.example/checkout/checkout.php?product_id=11&altoken=" + token + "&cid=1001",
				checkoutUrl());
		buy.findViewById(R.id.btn_gift_now).performClick();
		waitUntil(() -> checkoutUrl().startsWith("https://www.vendor.example/checkout/checkout.php?product_id=12&"));
	}

	@Test
	public void anExpiredSessionOnTheBuyScreenLogsOut() throws Exception {
		Screens.signedIn("1", "1234");
		ActivityBuyItemDetail buy = buyScreen("SABB-RUH");
		// Removing the session on the server makes the next call fail as expired: the screen must
		// start the log-in screen, finish and clear the user id.
		server().sessions.remove(LoginUserInfo.getSessionToken(context()));
		buy.findViewById(R.id.btn_buy_now).performClick();
		waitUntil(() -> LoginActivity.class.getName().equals(Screens.nextStarted(buy)));
		assertTrue(buy.isFinishing());
		assertNull(LoginUserInfo.getUserID(context()));
	}

	@Test
	public void partnersArePagedByTwentyWithoutRepeats() throws Exception {
		List<Seed.Merchant> added = new ArrayList<Seed.Merchant>();
		List<Seed.Offer> offers = new ArrayList<Seed.Offer>();
		// 25 extra merchants named Partner A to Partner Y, each with an offer on the first sku,
		// make 30 partners with the seed's five: a first page of 20, then 10.
		for (int i = 0; i < 25; i++) {
			Seed.Merchant m = new Seed.Merchant();
			m.id = 9000 + i;
			m.name = "Partner " + (char) ('A' + i);
			m.category = "Body";
			Seed.Offer o = new Seed.Offer();
			o.id = 90000 + i;
			o.merchantId = m.id;
			o.productSkus.add("SABB-DXB");
			o.validFrom = "2024-01-01T00:00:00+0400";
			o.expirationDate = "2030-12-31T23:59:59+0400";
			added.add(m);
			offers.add(o);
		}
		server().seed.merchants.addAll(added);
		server().seed.offers.addAll(offers);
		try {
			Screens.signedIn("1", "1234");
			ActivityBuyItemDetail buy = buyScreen("SABB-DXB");
			waitUntil(() -> partnerNames(buy).size() == 20);
			ListView list = (ListView) buy.findViewById(R.id.listview_partners);
			// getCount includes the footer row, so count - 2 is the last partner.
			list.setSelection(list.getCount() - 2); // the last partner, above the footer
			waitUntil(() -> partnerNames(buy).size() == 30);
			assertEquals(30, partnerNames(buy).stream().distinct().count());
		} finally {
			server().seed.merchants.removeAll(added);
			server().seed.offers.removeAll(offers);
		}
	}

	@Test
	public void theMainScreenRefreshesTheNamesOfTheStoredFavourites() throws Exception {
		Screens.signedIn("1", "1234");
		DatabaseHandler db = DatabaseHandler.getHelper(context());
		// A favourite merchant and its outlet are stored with an old name; launching the main
		// screen must replace it with the server's name in both tables.
		db.addMarchentToFav(1001, 1);
		db.addOutletsItems(new JSONArray().put(new JSONObject("{\"id\":101,\"name\":\"Luigi's\",\"merchant_name\":"
				+ "\"Old name\",\"top_offer_redeemability\":2,\"merchant\":{\"id\":1,\"name\":\"Old name\",\"cuisine\":\"\"}}")), "1");
		// The stored system language now differs from the phone's, which the test expects to
		// trigger the refresh.
		LoginUserInfo.setSystemLanguage(context(), "ar"); // the phone's language was changed since
		launchMain();
		waitUntil(() -> "Luigi's Trattoria".equals(value("SELECT name FROM marchents WHERE id=1")));
		assertTrue(value("SELECT cuisine FROM marchents WHERE id=1").startsWith("Italian"));
		assertEquals("Luigi's Trattoria", value("SELECT merchant_name FROM outlets WHERE id=101"));
	}

	/** The main screen with location off (its location services are another issue's; unbound here). */
	private static ActivityController<FragmentActivityPager> launchMainController() {
		// Both providers off, so the main screen starts without a location fix.
		LocationManager locations = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		return Robolectric.buildActivity(FragmentActivityPager.class).setup();
	}

	private static FragmentActivityPager launchMain() {
		return launchMainController().get();
	}

	/**
	 * The tabs view's first child is the strip whose children are the page tabs, in page order.
	 */
	private static void selectOffersPage(FragmentActivityPager main, int page) {
		((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(page).performClick();
	}

	/** The top banner of seed message 5, shown as the member opens the New offers page. */
	private static WebView banner(FragmentActivityPager main) {
		waitUntil(() -> storedMessages().contains(5));
		selectOffersPage(main, 1);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogBannerTopBottom);
		return (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView_banner_top);
	}

	/** What the WebView does when the member taps a link of the message. */
	private static void click(WebView message, String link) {
		// The client's override handler is called directly, as the WebView would on a tap.
		shadowOf(message).getWebViewClient().shouldOverrideUrlLoading(message, link);
	}

	private static void assertOpens(WebView message, String link, Class<? extends Dialog> dialog) {
		click(message, link);
		waitUntil(() -> dialog.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
	}

	private static String html(WebView web) {
		// The HTML of the latest loadDataWithBaseURL call.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private static String checkoutUrl() {
		// An empty string when no checkout is showing keeps the startsWith wait from failing on
		// null.
		if (!(ShadowDialog.getLatestDialog() instanceof WebviewDialogForCookies))
			return "";
		ViewGroup container = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_webview_container);
		// The checkout WebView is the container's first child.
		return shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl();
	}

	/** The buy screen as a product link opens it, with the product as GET /products gives it. */
	private static ActivityBuyItemDetail buyScreen(String sku) throws Exception {
		// Fetches the product list with the member's session, so the buy screen gets the same JSON
		// the app's link gets.
		String products = CustomHttpClient.executeGet(server().url() + ApiServer.API
				+ "products?currency=AED&location_id=All&type=Digital&language=en&session_token="
				+ LoginUserInfo.getSessionToken(context()));
		JSONArray results = new JSONObject(products).getJSONArray("results");
		for (int i = 0; i < results.length(); i++)
			if (results.getJSONObject(i).getString("sku").equals(sku))
				return Robolectric.buildActivity(ActivityBuyItemDetail.class, new Intent(context(),
						ActivityBuyItemDetail.class).putExtra("last_activity_data", results.getJSONObject(i).toString()))
						.setup().get();
		// An unknown sku fails the test.
		throw new AssertionError(sku);
	}

	private static List<String> partnerNames(ActivityBuyItemDetail buy) {
		ListView list = (ListView) buy.findViewById(R.id.listview_partners);
		// The list carries a footer, so only the wrapped adapter holds partner rows.
		ListAdapter partners = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < partners.getCount(); i++)
			names.add(((TextView) partners.getView(i, null, list).findViewById(R.id.textview_marcehntname)).getText()
					.toString());
		return names;
	}

	private static List<String> purchaseRows() {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_purchased_history);
		List<String> names = new ArrayList<String>();
		// The last row is a spacer, so it is skipped.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) // the last row is a spacer
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textview_purchased_offer_name))
					.getText().toString());
		return names;
	}

	/** What GCM does after GCMRegistrar.register: the registration reaches the app's GCMIntentService. */
	private static String registerAsGcmWould() {
		// GCMRegistrar.register starts this intent; handleIntent runs the service synchronously
		// and the id it stored is returned.
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		return GCMRegistrar.getRegistrationId(context());
	}

	/** A push as GCM delivers it to the app's GCMIntentService. */
	private static void deliverPush(String notification) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("notification", notification);
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
	}

	/** The showing push popup with this message: the page its Show opens may put its own in-app message over it. */
	private static Dialog pushDialog(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only showing dialogs are read, as older popups stay in the shown list.
			TextView text = dialog.isShowing() ? (TextView) dialog.findViewById(R.id.textView_message) : null;
			if (text != null && message.equals(text.getText().toString()))
				return dialog;
		}
		return null;
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	/**
	 * Null until the server has saved the token.
	 */
	private static ApiServer.DeviceToken deviceToken(String token) {
		for (ApiServer.DeviceToken t : server().deviceTokens)
			if (t.token.equals(token))
				return t;
		return null;
	}

	private static List<Integer> storedMessages() {
		List<Integer> ids = new ArrayList<Integer>();
		Cursor c = DatabaseHandler.getHelper(context()).getReadableDatabase()
				.rawQuery("SELECT msg_id FROM inapp_messages ORDER BY msg_id", null);
		while (c.moveToNext())
			ids.add(c.getInt(0));
		c.close();
		return ids;
	}

	private static String value(String query) {
		Cursor c = DatabaseHandler.getHelper(context()).getReadableDatabase().rawQuery(query, null);
		// The first column of the first row, or null when the query returns no rows.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}
}
