/*
 * Robolectric tests of the outlet list pages, travel countries, outlet detail, offer redemption,
 * favourites, deep links, cached first pages and session expiry, all against the shared test
 * server. Tests that add outlets change server().seed.outlets only while holding the server's
 * monitor and remove them again in finally blocks. The @Before/@After hooks clear redemptions and
 * put the server back up, and noTrial restores the first user's trial fields and the default time
 * zone. Helpers find fragments by walking the tab fragment's child managers recursively, turn list
 * rows and offer cards into comparable strings, and run the main looper in 20 ms frames so layout
 * and scroll callbacks fire.
 */
package com.zalmefen.outlets;

import static com.zalmefen.Screens.text;
import static com.zalmefen.Screens.context;
import static com.zalmefen.Screens.server;
import static com.zalmefen.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalmefen.Screens;
import com.zalmefen.common.CustomHttpClient;
import com.zalmefen.common.DatabaseHandler;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.WebviewDialog;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.LoginActivity;
import com.zalmefen.sabbentertainer.R;
import com.zalmefen.tabs.FragmentActivityPager;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;
import server.Seed;

@RunWith(RobolectricTestRunner.class)
public class OutletsTest {

	/** The member's redemptions start and end each test empty, and the server up. */
	@Before
	@After
	public void noRedemptions() {
		server().redemptions.clear();
		server().down = false;
	}

	@After
	public void noTrial() {
		// Undoes what the trial redemption test sets on the first user; TimeZone.setDefault(null)
		// returns the JVM to its own default zone after that test changes it.
		server().users.get(0).usingTrial = 0;
		server().users.get(0).membershipExpirationDate = "2030-12-31 23:59:59"; // as in the seed
		TimeZone.setDefault(null);
	}

	@Test
	public void offerPagesListTheLocationsOutletsByFilterSortAndPage() throws Exception {
		Screens.signedIn("1", "1234");
		near(25.0850, 55.1450);
		// 21 extra branches plus the five seeded nearby outlets are more than one 20-row page, so
		// a second page has to be loaded.
		List<Seed.Outlet> branches = addBranches(21);
		try {
			FragmentActivityPager main = mainScreen();
			ListView mine = list(page(FragmentMembersRedeemableOffers.class));
			waitUntil(() -> rows(mine).size() == 20);
			assertEquals(Arrays.asList("Luigi's Trattoria|Luigi's Dubai Marina|689 m", "Aqua Fun Park|Aqua Fun Park Atlantis|5 km",
					"Quick Clean Laundry|Quick Clean Downtown|17 km", "Spice Route|Spice Route Jumeirah|17 km",
					"Luigi's Trattoria|Luigi's The Dubai Mall|18 km", "Quick Clean Laundry|Quick Clean Branch 00|32 km"),
					rows(mine).subList(0, 6));
			// Row 0 is built through the adapter to read which URI the image loader is loading for
			// its logo.
			View first = mine.getAdapter().getView(0, null, mine);
			assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) first.findViewById(R.id.imageview_offer))
					.startsWith("https://img.vendor.example/m/1/logo_s.png"));

			// Selecting the last of 20 rows and running frames lets the scroll callback ask for
			// the next page; 5 seeded rows plus 21 branches give 26, and row 25 is the farthest
			// branch.
			mine.setSelection(19);
			waitUntil(() -> { frame(); return rows(mine).size() == 26; });
			assertEquals("Quick Clean Laundry|Quick Clean Branch 20|33 km", rows(mine).get(25));

			// With the branches gone from the seed, a pull-to-refresh from the top must reload the
			// list down to the five seeded rows.
			synchronized (server()) {
				server().seed.outlets.removeAll(branches);
			}
			// Scrolling to the top first, because the pull only refreshes when the list cannot
			// scroll further up.
			mine.setSelection(0);
			frame();
			swipeDown(mine);
			waitUntil(() -> rows(mine).size() == 5);

			// Checking the services box takes the laundry out of My offers, leaving 4 rows; the
			// same filter is then checked on the SABB page and on the monthly page.
			main.findViewById(R.id.checkbox_services).performClick(); // the filter menu
			waitUntil(() -> rows(mine).size() == 4);
			assertEquals("Luigi's Trattoria|Luigi's The Dubai Mall|18 km", rows(mine).get(3));
			ListView sabb = list(page(FragmentSabbOutlets.class));
			waitUntil(() -> rows(sabb).size() == 3);
			assertEquals("Aqua Fun Park|Aqua Fun Park Atlantis|5 km", rows(sabb).get(1));
			// Tab 2 of the offers pager holds the monthly offers page.
			tab(2);
			ListView monthly = list(page(FragmentOffersMonthlyOffers.class));
			waitUntil(() -> rows(monthly).size() == 3);
			assertEquals("Luigi's Trattoria|Luigi's The Dubai Mall|18 km", rows(monthly).get(2));
		} finally {
			synchronized (server()) {
				server().seed.outlets.removeAll(branches);
			}
		}
	}

	@Test
	public void aPageThatFailedComesAgainWithoutRepeatingRows() throws Exception {
		Screens.signedIn("1", "1234");
		near(25.0850, 55.1450);
		// 80 branches let each list reach a third page; branches 40 to 79 are then moved to
		// merchant 9 under the monitor, so the server's seed is not changed while it reads it.
		List<Seed.Outlet> branches = addBranches(80);
		synchronized (server()) {
			for (Seed.Outlet o : branches.subList(40, 80))
				o.merchantId = 9; // Press & Fold's, for the SABB page
		}
		try {
			mainScreen();
			// The second argument is the exact number of rows each list must end with after its
			// third page first fails and is then loaded.
			failThirdPage(list(page(FragmentMembersRedeemableOffers.class)), 45);
			failThirdPage(list(page(FragmentSabbOutlets.class)), 43);
			tab(2);
			failThirdPage(list(page(FragmentOffersMonthlyOffers.class)), 44);
		} finally {
			server().down = false;
			synchronized (server()) {
				server().seed.outlets.removeAll(branches);
			}
		}
	}

	@Test
	public void theSabbPageLeavesOutServicesWhenTheFilterDoes() throws Exception {
		Screens.signedIn("2", "1234");
		near(24.4539, 54.3773);
		FragmentActivityPager main = mainScreen();
		ListView sabb = list(page(FragmentSabbOutlets.class));
		// The list must have three rows with Press & Fold first before the filter is applied, so
		// the later check is not passed by a list that has not loaded yet.
		waitUntil(() -> rows(sabb).size() == 3 && rows(sabb).get(0).startsWith("Press & Fold|"));
		main.findViewById(R.id.checkbox_services).performClick(); // the filter menu
		waitUntil(() -> rows(sabb).size() == 2);
		assertFalse(rows(sabb).toString().contains("Press & Fold"));
	}

	@Test
	public void travelCountriesByRegionOpenTheirOutlets() throws Exception {
		Screens.signedIn("1", "1234");
		near(25.0850, 55.1450);
		FragmentActivityPager main = mainScreen();
		tab(3);
		ExpandableListView countries = (ExpandableListView) page(FragmentOutletsCountries.class).getView()
				.findViewById(R.id.listview_outlets_countries);
		// Waits for three regions with the last group already expanded before the adapter is read.
		waitUntil(() -> countries.getExpandableListAdapter().getGroupCount() == 3 && countries.isGroupExpanded(2));
		ExpandableListAdapter regions = countries.getExpandableListAdapter();
		List<String> shown = new ArrayList<>();
		// Flattens the adapter into display order: each group's title, then its countries.
		for (int g = 0; g < regions.getGroupCount(); g++) {
			shown.add(text(regions.getGroupView(g, true, null, countries), R.id.textview_sperator_text));
			for (int c = 0; c < regions.getChildrenCount(g); c++)
				shown.add(text(regions.getChildView(g, c, false, null, countries), R.id.textview_countryname));
		}
		assertEquals(Arrays.asList("Europe", "France", "United Kingdom", "Asia", "Maldives", "Thailand", "Middle East", "Oman"), shown);
		View loading = page(FragmentOutletsCountries.class).getView().findViewById(R.id.progressbar_loading_countries);
		int refused = server().refused;
		server().down = true; // a pull-to-refresh while the server is down stops spinning
		swipeDown(countries);
		// Waits until the server has refused at least one more request and the loading bar is
		// hidden, before the refresh indicator is checked.
		waitUntil(() -> server().refused > refused && loading.getVisibility() == View.GONE);
		server().down = false;
		assertFalse(((SwipeRefreshLayout) countries.getParent()).isRefreshing());

		// performItemClick needs a flat list position, so the first child of the first group is
		// converted from a packed position.
		int france = countries.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		countries.performItemClick(regions.getChildView(0, 0, false, null, countries), france, 0);
		FragmentTravelOutlets travel = page(FragmentTravelOutlets.class);
		assertEquals("France", text(travel.getView(), R.id.textview_header_title));
		ListView outlets = (ListView) travel.getView().findViewById(R.id.listview_offers_items);
		waitUntil(() -> rows(outlets).size() == 1);
		// Only the start of the row is checked, up to the first digits of the distance.
		assertTrue(rows(outlets).get(0).startsWith("Grand Stay Hotels|Grand Stay Paris|52"));
		ConnectivityManager network = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null); // a pull-to-refresh while offline tells so and stops spinning
		swipeDown(outlets);
		waitUntil(() -> main.getString(R.string.connection_down).equals(Screens.latestMessage()));
		// The saved network info is put back so later requests in this test go through.
		shadowOf(network).setActiveNetworkInfo(online);
		assertFalse(((SwipeRefreshLayout) outlets.getParent()).isRefreshing());

		// a travel outlet's detail: its website and an email to the outlet
		outlets.performItemClick(outlets.getAdapter().getView(0, null, outlets), 0, 0);
		// Tapping the only travel row opens its detail; the web button is used only once it
		// becomes visible.
		FragmentOutletDetail hotel = page(FragmentOutletDetail.class);
		waitUntil(() -> hotel.getView().findViewById(R.id.btn_web).getVisibility() == View.VISIBLE);
		hotel.getView().findViewById(R.id.btn_web).performClick();
		assertEquals("https://grandstay.example", loaded());
		WebviewDialog site = new WebviewDialog(main); // as the web button does, for a site without its scheme
		site.loadPageFromHttp("www.httpstay.example");
		assertEquals("http://www.httpstay.example", shadowOf((WebView) site.findViewById(R.id.webview_fragmnet)).getLastLoadedUrl());
		hotel.getView().findViewById(R.id.btn_email).performClick();
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The email intent carries the outlet's address as the first entry of EXTRA_EMAIL.
		assertEquals("paris@grandstay.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void outletDetailShowsTheOffersOfTheChosenOutlet() throws Exception {
		Screens.signedIn("1", "1234");
		near(25.0850, 55.1450);
		FragmentActivityPager main = mainScreen();
		FragmentOutletDetail detail = openRow(0);
		View screen = detail.getView();
		assertEquals("Luigi's Trattoria", text(screen, R.id.textview_header_title));
		assertEquals("Luigi's Dubai Marina", text(screen, R.id.textview_outlet_deatil_marchent_name));
		String locked = "*Buy one main course, get one free|Valid from";
		// In cards' format: separators start with "# ", "*" marks a card with a click listener,
		// and the locked offer appears three times.
		assertEquals(Arrays.asList("# Offer contained", "# SABB Dubai Pack", locked, locked, locked, "# Offer contained", "#  ",
				"*Free pizza every month|Valid until"), cards(detail));

		screen.findViewById(R.id.iv_change_outlet_marchenct_location).performClick();
		Dialog locations = ShadowDialog.getLatestDialog();
		ListView others = (ListView) locations.findViewById(R.id.listview_other_locations);
		assertEquals("Luigi's Yas Mall", text(others.getAdapter().getView(2, null, others), R.id.textview_outlet_name));
		// The third location in the dialog is chosen, and the choice takes effect only when Done
		// is tapped.
		others.performItemClick(others.getAdapter().getView(2, null, others), 2, 2);
		locations.findViewById(R.id.btn_done).performClick();
		assertEquals("Luigi's Yas Mall", text(screen, R.id.textview_outlet_deatil_marchent_name));
		// Card 7 loses its "*" because the monthly offer is not valid at the newly chosen
		// location.
		assertEquals("Free pizza every month|Not valid at this location", cards(detail).get(7));

		screen.findViewById(R.id.iv_call).performClick();
		Dialog call = ShadowDialog.getLatestDialog();
		assertEquals("+97124000103", ((TextView) call.findViewById(R.id.textview_call_no)).getText().toString());
		call.findViewById(R.id.textview_call).performClick();
		// Tapping the number in the call dialog starts a CALL intent with a tel URI of the same
		// number.
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:+97124000103", dial.getDataString());
		screen.findViewById(R.id.iv_map).performClick();
		// saddr is the stored member position as String.valueOf wrote it, so 25.0850 becomes
		// "25.085"; daddr is the chosen outlet.
		assertEquals("https://maps.google.com/maps?saddr=25.085,55.145&daddr=24.4886,54.6086", loaded());
		screen.findViewById(R.id.iv_menu).performClick();
		assertEquals("http://docs.google.com/gview?embedded=true&url=https://img.vendor.example/m/1/menu.pdf", loaded());

		// the currency changes in My info: the offers come again, their savings in the new currency
		LoginUserInfo.setCurrencyCode("USD");
		LoginUserInfo.setCurrencyName("USD");
		View before = offers(detail).getChildAt(0);
		main.sendBroadcast(new Intent("com.zalmefen.sabbentertainer.currency.change"));
		// Waits until the container holds a newly created first card, which shows the offers were
		// built again.
		waitUntil(() -> offers(detail).getChildCount() > 0 && offers(detail).getChildAt(0) != before);
		offers(detail).getChildAt(2).performClick();
		// Card 2 first opens a pop-up; its continue link leads to the offer dialog, whose saving
		// is checked in the new currency.
		ShadowDialog.getLatestDialog().findViewById(R.id.textview_popup_contniue).performClick();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer instanceof OfferDetailDialog);
		assertTrue(text(offer.getWindow().getDecorView(), R.id.textView_offer_saving).contains("USD 33"));
	}

	@Test
	public void redeemingAnOfferTakesTheMembersPinThenTheMerchantsPin() throws Exception {
		// a trial member, whose membership ends at 12:30 two days on; the phone's zone makes its clock read 06:xx
		ZoneOffset morning = ZoneOffset.ofHours(Math.floorMod(6 - LocalTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12);
		server().users.get(0).usingTrial = 1;
		// The expiry is set on the server before sign-in, as the day after tomorrow in that zone
		// at 12:30.
		server().users.get(0).membershipExpirationDate = LocalDate.now(morning).plusDays(2) + " 12:30:00";
		Screens.signedIn("1", "1234");
		near(25.0850, 55.1450);
		FragmentActivityPager main = mainScreen();
		FragmentOutletDetail detail = openRow(1);
		String kidsFree = "*Kids go free every month|Valid until";
		assertEquals(kidsFree, cards(detail).get(6));
		assertEquals(kidsFree, cards(detail).get(7));
		// The default zone changes only after the detail has loaded and before the offer dialog
		// opens, so the dialog's countdown is read in it.
		TimeZone.setDefault(TimeZone.getTimeZone(morning));
		offers(detail).getChildAt(6).performClick();
		OfferDetailDialog dialog = (OfferDetailDialog) ShadowDialog.getLatestDialog();
		View card = dialog.getWindow().getDecorView();
		assertEquals("3 days left", text(card, R.id.btn_redeem));
		card.findViewById(R.id.btn_redeem).performClick();
		// A wrong member PIN gives the invalid_pin message, and after settling the server must
		// hold no redemption.
		type(dialog, "9999");
		assertEquals(main.getString(R.string.invalid_pin), Screens.latestMessage());
		Screens.settle();
		assertTrue(server().redemptions.isEmpty());

		// The correct member PIN moves the dialog to the merchant PIN step, and a wrong merchant
		// PIN is rejected by the server without a redemption.
		type(dialog, "1234");
		assertEquals("Please ask Aqua Fun Park to enter the merchant PIN", text(card, R.id.textview_conform_redemtion));
		type(dialog, "0000");
		waitUntil(() -> "The merchant PIN is incorrect".equals(Screens.latestMessage()));
		assertTrue(server().redemptions.isEmpty());
		type(dialog, "3456");
		waitUntil(() -> server().redemptions.size() == 1 && !text(card, R.id.textview_refernce_code).isEmpty());
		ApiServer.Redemption done = server().redemptions.get(0);
		assertEquals(done.redemptionCode, text(card, R.id.textview_refernce_code));
		assertEquals(3002, done.offerId);
		assertEquals(301, done.outletId);
		// The transaction id must match and-<digits>-1001-3-301; the assertion message is the id
		// itself, so a failure shows it.
		assertTrue(done.transactionId, done.transactionId.matches("and-\\d+-1001-3-301"));
		// After the redemption the cards are rebuilt: the second kids card shows it is already
		// redeemed, while the first stays clickable.
		waitUntil(() -> cards(detail).size() == 8 && cards(detail).get(7).equals("Kids go free every month|Already redeemed"));
		assertEquals(kidsFree, cards(detail).get(6));

		card.findViewById(R.id.btn_redeem).performClick(); // Done
		Dialog congratulation = ShadowDialog.getLatestDialog();
		assertTrue(congratulation instanceof SavingCongratulationDialog);
		// The congratulation dialog shows the saving of the redeemed offer in AED.
		assertTrue(text(congratulation.getWindow().getDecorView(), R.id.textview_congrats_saving).contains("AED 100"));
	}

	@Test
	public void theHeartKeepsTheOutletForTheFavouritesPage() throws Exception {
		Screens.signedIn("1", "1234");
		near(25.0850, 55.1450);
		FragmentActivityPager main = mainScreen();
		DatabaseHandler db = DatabaseHandler.getHelper(context());
		FragmentOutletDetail luigi = openRow(0);
		luigi.getView().findViewById(R.id.imagebtn_header_right).performClick();
		// The heart stores the pair ("1001", "1") in the local database, which
		// checkMarchentFromFav then finds.
		assertTrue(db.checkMarchentFromFav("1001", "1"));
		luigi.getView().findViewById(R.id.imagebtn_header_back).performClick();
		// Each back tap is followed by a frame so the list is on top again before the next row is
		// opened.
		frame();
		FragmentOutletDetail aqua = openRow(1);
		aqua.getView().findViewById(R.id.imagebtn_header_right).performClick();
		aqua.getView().findViewById(R.id.imagebtn_header_back).performClick();
		frame();

		tab(4);
		ListView favourites = list(page(FragmentOffersFavourites.class));
		waitUntil(() -> rows(favourites).size() == 2);
		// The favourites page lists both hearted outlets, nearest first, before the filter menu is
		// used.
		assertEquals(Arrays.asList("Luigi's Trattoria|Luigi's Dubai Marina|688 m", "Aqua Fun Park|Aqua Fun Park Atlantis|5 km"),
				rows(favourites));
		// Sorting by name puts Aqua Fun Park first; excluding restaurants then leaves one row.
		main.findViewById(R.id.radiobtn_filter_alohabaticaly).performClick(); // the filter menu: by name
		waitUntil(() -> rows(favourites).get(0).startsWith("Aqua Fun Park|"));
		main.findViewById(R.id.checkbox_resturents).performClick(); // and no restaurants
		waitUntil(() -> rows(favourites).size() == 1);

		favourites.performItemClick(favourites.getAdapter().getView(0, null, favourites), 0, 0);
		FragmentOutletDetail again = page(FragmentOutletDetail.class);
		again.getView().findViewById(R.id.imagebtn_header_right).performClick();
		// The heart on the reopened detail removes the favourite, the list empties, yet the pair
		// ("1001", "1") stays stored.
		assertFalse(db.checkMarchentFromFav("1001", "3"));
		waitUntil(() -> rows(favourites).isEmpty());
		assertTrue(db.checkMarchentFromFav("1001", "1"));
	}

	@Test
	public void theDetailsImagesOpenFullScreen() throws Exception {
		Screens.signedIn("1", "1234");
		near(25.0850, 55.1450);
		FragmentActivityPager main = mainScreen();
		FragmentOutletDetail detail = openRow(0);
		View before = offers(detail).getChildAt(0);
		// The broadcast rebuilds the detail, and the tap below is made only once new offer cards
		// exist.
		main.sendBroadcast(new Intent("com.zalmefen.sabbentertainer.currency.change")); // the detail loads again
		waitUntil(() -> offers(detail).getChildCount() > 0 && offers(detail).getChildAt(0) != before);

		View pager = detail.getView().findViewById(R.id.pager_merc_detail);
		long t = SystemClock.uptimeMillis();
		// A down and up 50 ms apart with a 2 px move is a tap, not a swipe, so the pager opens the
		// full-screen images activity.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 52, 50, 0));
		HeroImagesFragmentActivity images = (HeroImagesFragmentActivity) Screens.launchNext(main);
		assertEquals(Arrays.asList("https://img.vendor.example/m/1/photo.jpg", "https://img.vendor.example/m/1/hero1.jpg",
				"https://img.vendor.example/m/1/hero2.jpg"), images.getIntent().getStringArrayListExtra("hero_images"));
		assertEquals(3, ((ViewPager) images.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals("Luigi's Trattoria", text(images.getWindow().getDecorView(), R.id.textview_title_hero_image));
	}

	@Test
	public void anOutletLinkOpensItsDetail() throws Exception {
		Screens.signedIn("1", "1234");
		near(25.0850, 55.1450);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sabbentertainer://outlet?outlet_id=102"));
		// Resolving the custom-scheme link through the package manager checks that it reaches
		// FragmentActivityPager, which is then started with it.
		ResolveInfo opens = context().getPackageManager().resolveActivity(link, 0);
		assertEquals(FragmentActivityPager.class.getName(), opens.activityInfo.name);
		mainScreen(link.setClassName(context(), opens.activityInfo.name));
		FragmentOutletDetail detail = page(FragmentOutletDetail.class);
		waitUntil(() -> !cards(detail).isEmpty());
		assertEquals("Luigi's The Dubai Mall", text(detail.getView(), R.id.textview_outlet_deatil_marchent_name));
		assertEquals("*Free pizza every month|Valid until", cards(detail).get(7));
		// it ends at noon, Dubai time
		assertEquals("Valid until 31 December 2030", text(offers(detail).getChildAt(7), R.id.textview_offers_redeem_date_time));
	}

	@Test
	public void eachPageShowsItsCachedFirstPageUntilTheServerAnswers() throws Exception {
		Screens.signedIn("1", "1234");
		near(25.0850, 55.1450);
		mainScreen();
		// This first activity fills the caches with the five and three rows both pages show.
		waitUntil(() -> rows(list(page(FragmentMembersRedeemableOffers.class))).size() == 5
				&& rows(list(page(FragmentSabbOutlets.class))).size() == 3);
		List<Seed.Outlet> branch = addBranches(1);
		try {
			ListView mine, sabb;
			// While the monitor is held the new activity can only show its cached first pages;
			// after release My offers gains the added branch and SABB stays at three rows.
			synchronized (server()) { // the server does not answer yet
				mainScreen();
				mine = list(page(FragmentMembersRedeemableOffers.class));
				sabb = list(page(FragmentSabbOutlets.class));
				assertEquals(5, rows(mine).size());
				assertEquals(3, rows(sabb).size());
			}
			waitUntil(() -> rows(mine).size() == 6);
			assertEquals(3, rows(sabb).size());
		} finally {
			synchronized (server()) {
				server().seed.outlets.removeAll(branch);
			}
		}
	}

	@Test
	public void anExpiredSessionLogsOutToTheLoginScreen() throws Exception {
		Screens.signedIn("1", "1234");
		near(25.0850, 55.1450);
		// Removing the session token on the server makes the next request fail; switching to tab 2
		// sends one, and the app must clear the stored user and start the login screen.
		server().sessions.remove(LoginUserInfo.getSessionToken(context()));
		FragmentActivityPager main = mainScreen();
		tab(2);
		waitUntil(() -> LoginUserInfo.getUserID(context()) == null);
		assertEquals(LoginActivity.class.getName(), Screens.nextStarted(main));
		assertTrue(main.isFinishing());
	}

	@Test
	public void anOfferStopsAtItsQuantityAndATransactionRedeemsOnce() throws Exception {
		Screens.signedIn("1", "1234");
		near(25.0850, 55.1450);
		mainScreen();
		FragmentOutletDetail detail = openRow(0);
		// meanwhile the member redeems the monthly pizza on another phone, whose first answer got lost
		String code = redeemElsewhere("1002", "101", "1234", "tx-1");
		// Sending the same transaction id again returns the same code, and the server still holds
		// a single redemption.
		assertEquals(code, redeemElsewhere("1002", "101", "1234", "tx-1"));
		assertEquals(1, server().redemptions.size());

		offers(detail).getChildAt(7).performClick(); // this screen still offers it
		ShadowDialog.getLatestDialog().findViewById(R.id.textview_popup_contniue).performClick();
		OfferDetailDialog dialog = (OfferDetailDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_redeem).performClick();
		// The first four digits are the member PIN and the second are the merchant PIN; the server
		// refuses the redemption because the offer is already used.
		type(dialog, "1234");
		type(dialog, "1234");
		waitUntil(() -> "You have already redeemed this offer".equals(Screens.latestMessage()));
		assertEquals(1, server().redemptions.size());
	}

	// ---- helpers

	private static FragmentActivityPager mainScreen() {
		return mainScreen(new Intent(context(), FragmentActivityPager.class));
	}

	private static FragmentActivityPager mainScreen(Intent intent) {
		// setup runs the activity through creation, start and resume, so its fragments exist when
		// the helpers look for them.
		return Robolectric.buildActivity(FragmentActivityPager.class, intent).setup().get();
	}

	/** Opens the detail of a row of My offers. */
	private static FragmentOutletDetail openRow(int position) {
		ListView mine = list(page(FragmentMembersRedeemableOffers.class));
		waitUntil(() -> rows(mine).size() > position);
		// The row's view, position and id are passed as the list's click listener expects; the
		// helper then waits until the detail has drawn at least one offer card.
		mine.performItemClick(mine.getAdapter().getView(position, null, mine), position, position);
		FragmentOutletDetail detail = page(FragmentOutletDetail.class);
		waitUntil(() -> !cards(detail).isEmpty());
		return detail;
	}

	private static ViewGroup offers(FragmentOutletDetail detail) {
		// The container holds a TextView for each separator and an inflated card layout for each
		// offer.
		return (ViewGroup) detail.getView().findViewById(R.id.layout_marchent_offers_container);
	}

	/** The detail's offer cards in order: "# title" for a separator, else "name|validity" (dates left out, * when clickable). */
	private static List<String> cards(FragmentOutletDetail detail) {
		List<String> cards = new ArrayList<>();
		ViewGroup container = offers(detail);
		for (int i = 0; i < container.getChildCount(); i++) {
			View card = container.getChildAt(i);
			if (card instanceof TextView)
				cards.add("# " + ((TextView) card).getText());
			else
				cards.add((card.hasOnClickListeners() ? "*" : "") + text(card, R.id.textview_offer_name) + "|"
						+ text(card, R.id.textview_offers_redeem_date_time).replaceAll(" \\d.*", ""));
		}
		return cards;
	}

	/** Types four digits into the PIN boxes of the offer's dialog. */
	private static void type(OfferDetailDialog dialog, String digits) {
		int[] boxes = { R.id.edittext_first_code_no_redeem, R.id.edittext_sec_code_no_redeem, R.id.edittext_third_code_no_redeem,
				R.id.edittext_fourth_code_no_redeem };
		// Each box gets one character, so digits must have at least four characters or substring
		// throws; a frame then lets the dialog react to the full PIN.
		for (int i = 0; i < 4; i++)
			((EditText) dialog.findViewById(boxes[i])).setText(digits.substring(i, i + 1));
		frame();
	}

	/** The page the latest web view dialog loads. */
	private static String loaded() {
		// Reads the URL last loaded by the web view in the newest dialog.
		WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview_fragmnet);
		return shadowOf(web).getLastLoadedUrl();
	}

	/** A redemption by the member's account from another phone, sent as the app sends it; the redemption code. */
	private static String redeemElsewhere(String offerId, String outletId, String merchantPin, String transactionId) throws Exception {
		// Posts the fields the app's redemption request uses, with is_reattempt 0 and the member's
		// current session token, and returns the redemption_code of the JSON answer.
		ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
		String[][] pairs = { { "offer_id[]", offerId }, { "quantity[]", "1" }, { "user_id", "1001" }, { "outlet_id", outletId },
				{ "merchant_pin", merchantPin }, { "currency", "AED" }, { "is_reattempt", "0" }, { "transaction_id", transactionId },
				{ "session_token", LoginUserInfo.getSessionToken(context()) } };
		for (String[] pair : pairs)
			values.add(new BasicNameValuePair(pair[0], pair[1]));
		return new JSONObject(CustomHttpClient.executePostWithGzipResponce(server().url() + ApiServer.API
				+ "redemptions?language=en&wlcompany=SAAB", values)).getString("redemption_code");
	}

	/** Location is on and the device here, as the location services store it. */
	private static void near(double lat, double lng) {
		LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		// Both providers are enabled and the position is stored as strings; no location fix is
		// simulated.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		context().getSharedPreferences("sabb_entertainer_preferences", 0).edit().putString("latitude", String.valueOf(lat))
				.putString("longitude", String.valueOf(lng)).commit();
	}

	/** More Quick Clean branches in Dubai, about 30 km away, so that the lists run to a second page. */
	private static List<Seed.Outlet> addBranches(int count) {
		List<Seed.Outlet> added = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			Seed.Outlet o = new Seed.Outlet();
			// Ids count up from 6100; each branch is 0.001 degrees of latitude farther north, so
			// distance order follows the index, and %02d keeps the names in the same order when
			// sorted.
			o.id = 6100 + i;
			o.merchantId = 6;
			o.locationId = 1;
			o.name = String.format("Quick Clean Branch %02d", i);
			o.humanLocation = "Al Qusais";
			o.lat = 25.28 + i * 0.001;
			o.lng = 55.38;
			added.add(o);
		}
		// The server's seed is changed only under its monitor.
		synchronized (server()) {
			server().seed.outlets.addAll(added);
		}
		return added;
	}

	/** The fragments the tabs hold, the offers pager's pages among them. */
	private static List<Fragment> fragments() {
		List<Fragment> all = new ArrayList<>();
		collect(EntertainerAppClass.getFragmentTabInstance(), all);
		return all;
	}

	private static void collect(Fragment f, List<Fragment> all) {
		// Depth-first walk, each parent before its children; a null fragment list or null entries
		// are skipped.
		if (f.getChildFragmentManager().getFragments() != null)
			for (Fragment child : f.getChildFragmentManager().getFragments())
				if (child != null) {
					all.add(child);
					collect(child, all);
				}
	}

	private static <T extends Fragment> T page(Class<T> type) {
		// Waits until a fragment of that type has a view, then looks it up again to return it.
		waitUntil(() -> find(type) != null);
		return find(type);
	}

	private static <T extends Fragment> T find(Class<T> type) {
		// Returns the first match in walk order whose view exists, so a fragment not yet drawn is
		// ignored.
		for (Fragment f : fragments())
			if (type.isInstance(f) && f.getView() != null)
				return type.cast(f);
		return null;
	}

	/** Taps a tab of the offers pager. */
	private static void tab(int index) {
		// The first collected fragment is the offers pager; the first child of its tab view is the
		// strip, and the strip's children are the tabs in order.
		ViewGroup strip = (ViewGroup) ((ViewGroup) fragments().get(0).getView().findViewById(R.id.tabs)).getChildAt(0);
		strip.getChildAt(index).performClick();
		frame();
	}

	private static ListView list(Fragment page) {
		return (ListView) page.getView().findViewById(R.id.listview_offers);
	}

	/** merchant|outlet|distance of each row, as the list's adaptor draws them. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		// Footer views are excluded from the count, so a loading footer is never read as a row.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.textview_offername) + "|" + text(row, R.id.textview_offer_location) + "|"
					+ text(row, R.id.textview_distance));
		}
		return rows;
	}

	/** Scrolls to a third page that fails, then scrolls again: the list ends with each row once. */
	private static void failThirdPage(ListView list, int all) {
		// Loads two pages (20, then 40 rows), takes the server down while the third is asked for,
		// waits for the refusal and lets it settle, then asks again with the server up; the set
		// comparison shows that no row appears twice.
		waitUntil(() -> rows(list).size() == 20);
		list.setSelection(19);
		waitUntil(() -> { frame(); return rows(list).size() == 40; });
		int refused = server().refused;
		server().down = true;
		list.setSelection(39);
		waitUntil(() -> { frame(); return server().refused > refused; });
		Screens.settle();
		server().down = false;
		list.setSelection(39);
		waitUntil(() -> { frame(); return rows(list).size() > 40; });
		Screens.settle();
		assertEquals(all, rows(list).size());
		assertEquals(all, new HashSet<>(rows(list)).size());
	}

	/** Lets a frame pass: layout and scroll callbacks run. */
	private static void frame() {
		// Advances the main looper by 20 ms, running what is due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Pulls the list down, as a finger does. */
	private static void swipeDown(View view) {
		// The list's parent receives the touches; for the list pages this is the
		// SwipeRefreshLayout whose isRefreshing the tests read.
		View swipe = (View) view.getParent();
		long t = SystemClock.uptimeMillis();
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// The finger moves down in 30 px steps from y 30 to 600, then lifts at y 600.
		for (int y = 30; y <= 600; y += 30)
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
		frame();
	}
}
