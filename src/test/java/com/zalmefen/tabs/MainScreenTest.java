/*
 * Robolectric tests that drive the main tab activity, FragmentActivityPager, against the seeded
 * replacement server and check what it stores, broadcasts and shows. Every test first calls
 * signedInMain, which signs in the seed member, sets which location providers are enabled and
 * builds the activity through setup. The test then clicks views and reads results back from the
 * shared preferences, the application's broadcast and started-service records, ShadowDialog and
 * the fragments under EntertainerAppClass.getFragmentTabInstance(). Loads run asynchronously, so
 * assertions wait on settle or waitUntil first. The preferences file and the server seed are
 * shared across tests, so the one test that renames a seed location restores it in a finally
 * block.
 */
package com.zalmefen.tabs;

import static com.zalmefen.Screens.text;
import static com.zalmefen.Screens.context;
import static com.zalmefen.Screens.settle;
import static com.zalmefen.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmefen.Screens;
import com.zalmefen.common.DatabaseHandler;
import com.zalmefen.common.DialogGpsSetting;
import com.zalmefen.common.DialogRateEntertainer;
import com.zalmefen.common.FusedLocationService;
import com.zalmefen.common.LocationUpdateService;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.outlets.FragmentMembersRedeemableOffers;
import com.zalmefen.outlets.FragmentOutletDetail;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.LoginActivity;
import com.zalmefen.sabbentertainer.R;
import com.zalmefen.savings.FragmentSavings;
import com.zalmefen.search.FragmentSearch;
import com.zalmefen.settings.SettingFragment;
import com.zalmefen.slidingmenu.SlidingMenu;
import com.zalmefen.startup.FragmentOffersPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.Seed;

/** The main screen (FragmentActivityPager): side menu, tabs, filters, locations, device location, rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * One day in milliseconds, 24 * 3600 * 1000 = 86,400,000, used to move last_date_time back
	 * (for example 2 * DAY = 172,800,000).
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	// the main screen binds the location services: let Robolectric create them and hand on their binders
	@Test
	public void theSideMenuOpensAndClosesAndEachTabKeepsItsOwnStack() throws Exception {
		FragmentActivityPager main = signedInMain(true, true).get();
		// The sliding menu wraps the content, so it is the first child of android.R.id.content.
		SlidingMenu menu = (SlidingMenu) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		// The category checkboxes live in the side menu, so they only become visible once the
		// header button opens it.
		assertFalse(main.findViewById(R.id.checkbox_body).isShown());
		main.findViewById(R.id.imagebtn_header_back).performClick();
		assertTrue(menu.isMenuShowing());
		assertTrue(main.findViewById(R.id.checkbox_body).isShown());
		// Back while the menu shows closes the menu instead of leaving the screen.
		main.onBackPressed();
		assertFalse(menu.isMenuShowing());

		// Each row pairs a tab's radio button with the fragment class it must show; offers comes
		// last so the steps after the loop run on the offers tab.
		Object[][] tabs = { { R.id.radio_savings, FragmentSavings.class }, { R.id.radio_account, SettingFragment.class },
				{ R.id.radio_search, FragmentSearch.class }, { R.id.radio_offers, FragmentOffersPager.class } };
		for (Object[] tab : tabs) {
			main.findViewById((Integer) tab[0]).performClick();
			settle();
			assertEquals(tab[1], shownTab().getClass());
		}
		waitUntil(() -> rows().size() > 0);
		// Opening row 0 pushes the outlet detail onto the offers tab's own stack; back then pops
		// only that, leaving the activity running.
		myOffers().performItemClick(null, 0, 0);
		waitUntil(() -> shownTab() instanceof FragmentOutletDetail);
		main.onBackPressed();
		waitUntil(() -> shownTab() instanceof FragmentOffersPager);
		assertFalse(main.isFinishing());

		Screens.validated("member@example.com", "11");
		// After logout a fresh launch finds no signed-in user, starts LoginActivity and finishes
		// itself.
		LoginUserInfo.logOutUser(main);
		FragmentActivityPager signedOut = Screens.launch(FragmentActivityPager.class);
		assertEquals(LoginActivity.class.getName(), Screens.nextStarted(signedOut));
		assertTrue(signedOut.isFinishing());
	}

	@Test
	public void filtersAreStoredAndTheOffersReloadWithThem() throws Exception {
		prefs().edit().putString("latitude", "25.214").putString("longitude", "55.251").commit();
		FragmentActivityPager main = signedInMain(true, true).get();
		waitUntil(() -> rows().size() == 5);
		assertEquals("Spice Route Jumeirah", rows().get(0));
		main.findViewById(R.id.imagebtn_header_back).performClick();
		// Unchecking four of the six categories leaves restaurants and services, so the list
		// shrinks from 5 rows to 4; the preference keys keep the app's spelling, such as
		// leasure_cat.
		for (int box : new int[] { R.id.checkbox_leisure, R.id.checkbox_kids, R.id.checkbox_body, R.id.checkbox_travel })
			main.findViewById(box).performClick();
		waitUntil(() -> rows().size() == 4);
		assertFalse(rows().contains("Aqua Fun Park Atlantis"));
		assertFalse(prefs().getBoolean("leasure_cat", true) || prefs().getBoolean("kids_cat", true));
		// The pager header lists the categories still chosen, joined by commas.
		assertEquals("Restaurants and Bars, Services", text(offersPager().getView(), R.id.textview_offer_cat));

		// Alphabetical order stores filter_alpha true and filter_near_me false, and moves Luigi's
		// Dubai Marina to the top.
		main.findViewById(R.id.radiobtn_filter_alohabaticaly).performClick();
		waitUntil(() -> rows().indexOf("Luigi's Dubai Marina") == 0);
		assertTrue(prefs().getBoolean("filter_alpha", false) && !prefs().getBoolean("filter_near_me", true));

		// Services goes first, so restaurants is the last category left; that click is refused,
		// the box and resturents_cat stay true and a message is shown.
		main.findViewById(R.id.checkbox_services).performClick();
		main.findViewById(R.id.checkbox_resturents).performClick();
		assertTrue(((CompoundButton) main.findViewById(R.id.checkbox_resturents)).isChecked());
		assertTrue(prefs().getBoolean("resturents_cat", true) && !prefs().getBoolean("services_cat", true));
		assertEquals(main.getString(R.string.select_at_least_one_cat), Screens.latestMessage());

		// With both providers off, choosing near me opens the GPS settings dialog and the stored
		// and checked order stays alphabetical.
		providers(false, false);
		main.findViewById(R.id.radiobtn_filter_nearme).performClick();
		settle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogGpsSetting);
		assertTrue(prefs().getBoolean("filter_alpha", false) && !prefs().getBoolean("filter_near_me", true));
		assertTrue(((CompoundButton) main.findViewById(R.id.radiobtn_filter_alohabaticaly)).isChecked());
	}

	@Test
	public void aLocationChosenInTheSideMenuIsStoredShownAndItsOffersLoaded() throws Exception {
		FragmentActivityPager main = signedInMain(true, true).get();
		// Also waits for the four locations to reach SQLite, because openLocations first shows
		// what SQLite holds.
		waitUntil(() -> rows().size() == 5 && DatabaseHandler.getHelper(main).getLocations().length() == 4);
		// Index 1 of the seed list is renamed while the server's monitor is held, so the refresh
		// that follows serves the new name; the finally block restores it for other tests.
		Seed.Location abuDhabi = Screens.server().seed.locations.get(1);
		ExpandableListView list;
		synchronized (Screens.server()) {
			list = openLocations(main);
			abuDhabi.name = "Abu Dhabi City";
		}
		try {
			// The refreshed list puts Abu Dhabi City first and also writes it to SQLite.
			waitUntil(() -> locations(list).indexOf("Abu Dhabi City") == 0);
			assertTrue(list.isShown());
			assertTrue(DatabaseHandler.getHelper(main).getLocations().toString().contains("Abu Dhabi City"));

			// performItemClick takes a flat position that counts group headers, so the packed
			// position of group 0, child 0 is converted first.
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
			waitUntil(() -> rows().equals(Arrays.asList("Sakura Sushi Corniche")));
			// The choice is stored as id "2" with its name, shown as the pager title, and the menu
			// pager moves to page 1.
			assertEquals("2", LoginUserInfo.getUserLocation(main));
			assertEquals("Abu Dhabi City", LoginUserInfo.getUserLocationName(main));
			assertEquals("Abu Dhabi City", text(offersPager().getView(), R.id.textview_header_title));
			assertEquals(1, ((ViewPager) main.findViewById(R.id.pager_menu)).getCurrentItem());
			// Cleared so that the count below covers only the Done click, which must send
			// filter_change_intent exactly once.
			shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
			((View) list.getParent()).findViewById(R.id.btn_done).performClick(); // Done tells the screens once
			assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
					.filter(sent -> sent.getAction().equals("filter_change_intent")).count());
		} finally {
			abuDhabi.name = "Abu Dhabi";
		}
	}

	@Test
	public void aComingSoonLocationCannotBeChosen() throws Exception {
		FragmentActivityPager main = signedInMain(true, true).get();
		synchronized (Screens.server()) {
			ExpandableListView list = openLocations(main);
			// Group 1, child 0 is a location listed after the active ones; clicking it keeps the
			// stored location "1" and the Dubai title.
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		}
		settle();
		assertEquals("1", LoginUserInfo.getUserLocation(main));
		assertEquals("Dubai", text(offersPager().getView(), R.id.textview_header_title));
	}

	@Test
	public void aNetworkFixIsStoredAndBroadcast() throws Exception {
		signedInMain(false, true);
		// With only the network provider enabled, FusedLocationService is the one location service
		// started, and no GPS dialog appears.
		assertEquals(Arrays.asList(FusedLocationService.class.getName()), boundServices());
		assertFalse(ShadowDialog.getLatestDialog() instanceof DialogGpsSetting);
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		// A network fix is stored as the decimal strings of its coordinates and announced with
		// filter_change_intent.
		fix(LocationManager.NETWORK_PROVIDER, 25.214, 55.251);
		assertEquals("25.214", prefs().getString("latitude", null));
		assertEquals("55.251", prefs().getString("longitude", null));
		List<String> sent = new ArrayList<String>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			sent.add(intent.getAction());
		assertTrue(sent.contains("filter_change_intent"));

		ActivityController<FragmentActivityPager> early = Robolectric.buildActivity(FragmentActivityPager.class).create().start().resume();
		early.pause(); // before the location service's connection called back: it is unbound all the same
		// A non-empty list of unbound connections shows that pause unbound the service.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
	}

	@Test
	public void theGpsServiceServesWithoutNetworkAndNoLocationAsksForTheSettings() throws Exception {
		signedInMain(true, false);
		// With only GPS enabled, LocationUpdateService is started instead.
		assertEquals(Arrays.asList(LocationUpdateService.class.getName()), boundServices());
		fix(LocationManager.GPS_PROVIDER, 24.4539, 54.3773);
		assertEquals("24.4539", prefs().getString("latitude", null));

		// Both records are cleared so the next launch is judged alone: with no provider nothing is
		// started and the settings dialog shows.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		ShadowDialog.reset();
		providers(false, false);
		Screens.launch(FragmentActivityPager.class);
		assertTrue(boundServices().isEmpty());
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogGpsSetting);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theRatePromptShowsADayAfterTheLastDateUntilAnswered() throws Exception {
		// Two days since the last date is more than one, so the prompt shows at setup.
		prefs().edit().putLong("last_date_time", System.currentTimeMillis() - 2 * DAY).commit();
		ActivityController<FragmentActivityPager> main = signedInMain(true, true);
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate instanceof DialogRateEntertainer && rate.isShowing());
		rate.findViewById(R.id.textview_rate_no_thanks).performClick();
		assertFalse(rate.isShowing());
		// No thanks stores is_user_rated, so after pause and resume no new dialog replaces the
		// answered one.
		assertTrue(prefs().getBoolean("is_user_rated", false));
		main.pause().resume();
		assertEquals(rate, ShadowDialog.getLatestDialog());
	}

	@Test
	public void theRatePromptWaitsADayFromTheFirstStartAndFromLater() throws Exception {
		ActivityController<FragmentActivityPager> main = signedInMain(true, true);
		// The first start stores last_date_time as now, within the last 60 seconds.
		assertTrue(prefs().getLong("last_date_time", 0) > System.currentTimeMillis() - 60000);
		// One minute short of a day: resuming shows no prompt.
		prefs().edit().putLong("last_date_time", System.currentTimeMillis() - DAY + 60000).commit();
		main.pause().resume();
		assertEquals(null, ShadowDialog.getLatestDialog());

		// One minute past a day: resuming shows the prompt.
		prefs().edit().putLong("last_date_time", System.currentTimeMillis() - DAY - 60000).commit();
		main.pause().resume();
		Dialog rate = ShadowDialog.getLatestDialog();
		// Later leaves is_user_rated false, yet the next resume shows no new prompt, so the same
		// dialog stays the latest.
		rate.findViewById(R.id.textview_rate_later).performClick();
		assertFalse(prefs().getBoolean("is_user_rated", false));
		main.pause().resume();
		assertEquals(rate, ShadowDialog.getLatestDialog());
	}

	@Test
	public void theOffersPagerShowsFivePagesUnderTheLocationAndTheChosenCategories() throws Exception {
		// Kids and travel are off before launch, so the header lists the other four categories.
		prefs().edit().putBoolean("kids_cat", false).putBoolean("travel_cat", false).commit();
		FragmentActivityPager main = signedInMain(true, true).get();
		View pager = offersPager().getView();
		assertEquals("Dubai", text(pager, R.id.textview_header_title));
		assertEquals("Body, Leisure, Restaurants and Bars, Services", text(pager, R.id.textview_offer_cat));
		// The first child of the tabs view is the strip holding one TextView per page title.
		ViewGroup strip = (ViewGroup) ((ViewGroup) pager.findViewById(R.id.tabs)).getChildAt(0);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < strip.getChildCount(); i++)
			titles.add(((TextView) strip.getChildAt(i)).getText().toString());
		assertEquals(Arrays.asList("My Offers", "SABB", "Monthly", "Travel", "Favourites"), titles);
		ViewPager pages = (ViewPager) pager.findViewById(R.id.pager_offer);
		assertEquals(5, pages.getAdapter().getCount());
		// Clicking the fourth title, Travel, selects page index 3.
		strip.getChildAt(3).performClick();
		settle();
		assertEquals(3, pages.getCurrentItem());
	}

	/** The seed member signed in at Dubai with a PIN, the location providers as given, the main screen launched. */
	private static ActivityController<FragmentActivityPager> signedInMain(boolean gps, boolean network) throws Exception {
		Screens.signedIn("1", "1234");
		// Providers are set before setup because the activity decides which location service to
		// start while it is being created and resumed.
		providers(gps, network);
		// setup takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(FragmentActivityPager.class).setup();
	}

	private static void providers(boolean gps, boolean network) {
		LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
	}

	private static void fix(String provider, double lat, double lng) {
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// The fix carries the current time as its timestamp.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Lets the service's handling of the fix finish before the caller asserts.
		settle();
	}

	private static List<String> boundServices() {
		List<String> names = new ArrayList<String>();
		// Keeps only started services whose class name contains Location, which are the two
		// location services; the list is empty when neither was started.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
			if (intent.getComponent().getClassName().contains("Location"))
				names.add(intent.getComponent().getClassName());
		return names;
	}

	private static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; this is the preferences file the app writes.
		return context().getSharedPreferences("sabb_entertainer_preferences", 0);
	}

	/** The fragment the tabs show. */
	private static Fragment shownTab() {
		// Tabs hide fragments rather than remove them, so the shown tab is the first added one
		// that is not hidden; null if none is.
		for (Fragment fragment : EntertainerAppClass.getFragmentTabInstance().getChildFragmentManager().getFragments())
			if (fragment != null && fragment.isAdded() && !fragment.isHidden())
				return fragment;
		return null;
	}

	private static Fragment offersPager() {
		// The offers pager is taken to be entry 0 of the tab fragment's children.
		return EntertainerAppClass.getFragmentTabInstance().getChildFragmentManager().getFragments().get(0);
	}

	private static ListView myOffers() {
		// Returns the list of the My Offers page among the pager's child fragments, or null when
		// that page has no fragment yet.
		for (Fragment page : offersPager().getChildFragmentManager().getFragments())
			if (page instanceof FragmentMembersRedeemableOffers)
				return (ListView) page.getView().findViewById(R.id.listview_offers);
		return null;
	}

	/** The outlets the My offers page shows. */
	private static List<String> rows() {
		ListView list = myOffers();
		List<String> names = new ArrayList<String>();
		// Footer views are left out of the count, and each row view is built fresh from the
		// adapter to read its outlet name.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			names.add(text(list.getAdapter().getView(i, null, list), R.id.textview_offer_location));
		return names;
	}

	/**
	 * Opens the location list from the side menu. Called while the test holds the replacement server (it answers
	 * nothing meanwhile): the list then shows what SQLite holds, and its refresh from the server comes after.
	 */
	private static ExpandableListView openLocations(FragmentActivityPager main) {
		main.findViewById(R.id.imagebtn_header_back).performClick();
		main.findViewById(R.id.btn_chnage_location).performClick();
		// Waits until the list view exists and already holds the four locations from SQLite.
		waitUntil(() -> main.findViewById(R.id.expandableListView_countries) != null
				&& locations((ExpandableListView) main.findViewById(R.id.expandableListView_countries)).size() == 4);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.expandableListView_countries);
		assertEquals(Arrays.asList("Abu Dhabi", "Dubai", "Riyadh", "Jeddah"), locations(list));
		return list;
	}

	/** The locations the side menu lists, active ones first. */
	private static List<String> locations(ExpandableListView list) {
		List<String> names = new ArrayList<String>();
		// Walks groups in order and the children of each, so names follow the adapter's order.
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
			for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++)
				names.add(text(list.getExpandableListAdapter().getChildView(g, c, false, null, list), R.id.textview_countryname));
		return names;
	}
}
