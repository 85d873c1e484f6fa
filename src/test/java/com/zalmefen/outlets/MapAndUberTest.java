/*
 * Robolectric tests that drive the main pager activity through the outlets map and the outlet
 * detail's ride booking, against the shared test server from Screens.server(). Every test begins
 * in start, which signs in, stores the member's position and a city centre in preferences,
 * simulates a network fix and builds the activity. openMap then taps through the offers pager to
 * the map fragment, while openDetail opens a detail through a deep-link intent. Loading runs off
 * the test thread, so assertions poll with waitUntil, and top and shown find the visible child
 * fragment of the tab fragment.
 */
package com.zalmefen.outlets;

import static com.zalmefen.Screens.text;
import static com.zalmefen.Screens.latestMessage;
import static com.zalmefen.Screens.server;
import static com.zalmefen.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zalmefen.Screens;
import com.zalmefen.common.CustomHttpClient;
import com.zalmefen.common.GoogleMapPaginationFragment;
import com.zalmefen.common.WebviewDialog;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.R;
import com.zalmefen.startup.FragmentOffersPager;
import com.zalmefen.tabs.FragmentActivityPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapAndUberTest {

	// the member stands in the centre of Dubai
	private static final double LAT = 25.2048, LNG = 55.2708;
	/**
	 * Kept so a later step can deliver another deep-link intent to the same running activity
	 * through newIntent; screen is its activity, and both are set by start.
	 */
	private ActivityController<FragmentActivityPager> controller;
	private FragmentActivityPager screen;

	/**
	 * Runs after every test, because the failed-page test takes the server down and a failing
	 * assertion there would otherwise leave it refusing requests in the next test.
	 */
	@After
	public void serverUp() {
		server().down = false;
	}

	@Test
	public void theMapShowsTheOutletsOfTheFilterAndAnInfoWindowOpensTheOutlet() throws Exception {
		GoogleMap map = openMap(false);
		// titles sorts the marker titles, so the comparison does not depend on marker order;
		// mapLoaded also requires the progress bar to be gone, so a list that only matches part
		// way through a load is not taken as final.
		waitUntil(() -> titles(map).equals(Arrays.asList("102", "201", "601")) && mapLoaded());
		Location me = map.getMyLocation();
		// A delta of 0 means the map must report exactly the latitude of the fix that me
		// simulated.
		assertEquals(LAT, me.getLatitude(), 0);

		// Each filter button narrows the markers at the current camera position; each wait names
		// the full marker set expected for that filter.
		screen.findViewById(R.id.radiobtn_sabb_map).performClick();
		waitUntil(() -> titles(map).equals(Arrays.asList("102")) && mapLoaded());
		screen.findViewById(R.id.radiobtn_monthly).performClick();
		waitUntil(() -> titles(map).equals(Arrays.asList("102", "601")) && mapLoaded());
		screen.findViewById(R.id.radiobtn_travel).performClick();
		// Under the travel filter, only a camera moved to these coordinates gives a marker set,
		// and it must be exactly outlet 801.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5, -0.12), 13)); // London
		waitUntil(() -> titles(map).equals(Arrays.asList("801")) && mapLoaded());
		screen.findViewById(R.id.radiobtn_monthly).performClick();
		// Moving back to the starting position under the monthly filter must give the same two
		// markers that the monthly filter gave there before.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LNG), 13));
		waitUntil(() -> titles(map).equals(Arrays.asList("102", "601")) && mapLoaded());
		screen.findViewById(R.id.checkbox_services).performClick(); // the filter menu: Quick Clean (601) is Services
		waitUntil(() -> titles(map).equals(Arrays.asList("102")) && mapLoaded());

		// marker returns null when no title matches, so clickMarker would then get null.
		Marker luigis = marker(map, "102");
		map.clickMarker(luigis);
		View window = map.getInfoWindowView();
		assertEquals("Luigi's Trattoria", text(window, R.id.textview_marchent_name_marker));
		assertEquals("Luigi's The Dubai Mall", text(window, R.id.textview_outlet_name_marker));
		// The distance is the one drawn in the info window for the member's simulated position.
		assertEquals("1 km", text(window, R.id.textview_outlet_distance));

		map.clickInfoWindow(luigis);
		FragmentOutletDetail detail = (FragmentOutletDetail) shown();
		assertEquals("Luigi's The Dubai Mall", text(detail.getView(), R.id.textview_outlet_deatil_marchent_name));
		// Opening the detail must remove the map fragment from the activity's fragment manager.
		assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.map) == null);
	}

	@Test
	public void theOutletDetailShowsUberEstimatesAndAChosenProductOpensUber() throws Exception {
		FragmentOutletDetail detail = openDetail("102");
		// Asks the test server directly for the same estimates the detail fetches, with the
		// outlet's coordinates as the end point, so the expected texts come from the server and
		// not from constants.
		JSONObject prices = uber("price", "&end_latitude=25.1972&end_longitude=55.2796");
		JSONObject times = uber("time", "");
		String estimate = prices.getJSONArray("prices").getJSONObject(0).getString("estimate");
		waitUntil(() -> text(detail.getView(), R.id.tv_uber_price).equals(estimate));
		// The time estimate is in seconds, and integer division gives whole minutes; for example
		// 300 becomes "in 5 min".
		long minutes = times.getJSONArray("times").getJSONObject(0).getLong("estimate") / 60;
		waitUntil(() -> text(detail.getView(), R.id.tv_uber_time).equals("in " + minutes + " min"));

		detail.getView().findViewById(R.id.ll_uber_booking).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogUberProducts);
		ListView products = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_ubers_products);
		// Row 1 is the second product, so its name and estimate are checked against the second
		// entry of the prices array.
		assertEquals(3, products.getAdapter().getCount());
		View row = products.getAdapter().getView(1, null, products);
		assertEquals("uberXL", text(row, R.id.textview_uber_product_name));
		assertEquals(prices.getJSONArray("prices").getJSONObject(1).getString("estimate"),
				text(row, R.id.textview_uber_product_estimate));
		String product = prices.getJSONArray("prices").getJSONObject(1).getString("product_id");

		// No ride app is installed yet, so choosing a product loads the sign-up page in a
		// WebviewDialog; its query carries pickup at the member, dropoff at the outlet, the chosen
		// product id and the URL-encoded outlet name.
		products.performItemClick(row, 1, 1);
		Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page instanceof WebviewDialog && page.isShowing());
		String ride = "client_id=YOUR_UBER_CLIENT_ID&action=setPickup&pickup[latitude]=" + LAT + "&pickup[longitude]=" + LNG
				+ "&dropoff[latitude]=25.1972&dropoff[longitude]=55.2796&product_id=" + product
				+ "&dropoff[nickname]=Luigi's%20The%20Dubai%20Mall";
		assertEquals("http://m.uber.com/sign-up?" + ride,
				shadowOf((WebView) page.findViewById(R.id.webview_fragmnet)).getLastLoadedUrl());

		// Once a package named com.ubercab is registered with the shadow package manager, the same
		// choice starts a VIEW intent with the uber scheme and the identical query instead of a
		// web page.
		PackageInfo uberApp = new PackageInfo();
		uberApp.packageName = "com.ubercab";
		shadowOf(screen.getPackageManager()).installPackage(uberApp);
		detail.getView().findViewById(R.id.ll_uber_booking).performClick();
		products = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_ubers_products);
		products.performItemClick(products.getAdapter().getView(1, null, products), 1, 1);
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse("uber://?" + ride), open.getData());

		// an outlet's name with '&' stays whole in the ride link
		Fragment before = top();
		// shown(before) waits for a fragment other than the one on top before the link was
		// delivered.
		controller.newIntent(new Intent().setData(Uri.parse("http://app.vendor.example/outlet?outlet_id=901")));
		FragmentOutletDetail pressAndFold = (FragmentOutletDetail) shown(before);
		waitUntil(() -> text(pressAndFold.getView(), R.id.tv_uber_price).startsWith("AED")
				&& text(pressAndFold.getView(), R.id.tv_uber_time).startsWith("in "));
		pressAndFold.getView().findViewById(R.id.ll_uber_booking).performClick();
		products = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_ubers_products);
		products.performItemClick(products.getAdapter().getView(1, null, products), 1, 1);
		String link = shadowOf(screen).getNextStartedActivity().getDataString();
		// The '&' in the outlet's name must appear as %26, or it would split the nickname into
		// another query parameter.
		assertEquals("&dropoff[nickname]=Press%20%26%20Fold%20Khalidiya", link.substring(link.indexOf("&dropoff[nickname]=")));
	}

	@Test
	public void uberTellsWhenTheOutletIsTooFarOrNoCarIsNear() throws Exception {
		// For outlet 202 the test first waits for the time estimate, then lets pending work
		// settle, so the booking tap is judged on loaded estimates and gives the too_far_distance
		// message.
		FragmentOutletDetail riyadh = openDetail("202");
		waitUntil(() -> text(riyadh.getView(), R.id.tv_uber_time).startsWith("in "));
		Screens.settle();
		riyadh.getView().findViewById(R.id.ll_uber_booking).performClick();
		assertEquals(screen.getString(R.string.too_far_distance), latestMessage());

		// The member's position moves to the coordinates used for the travel outlet; the test
		// waits for view_sperator to become INVISIBLE before tapping, and the tap must then give
		// the all_cars_are_full message.
		me(51.5, -0.12);
		Fragment before = top();
		controller.newIntent(new Intent().setData(Uri.parse("http://app.vendor.example/outlet?outlet_id=601")));
		FragmentOutletDetail london = (FragmentOutletDetail) shown(before);
		waitUntil(() -> london.getView().findViewById(R.id.view_sperator).getVisibility() == View.INVISIBLE);
		london.getView().findViewById(R.id.ll_uber_booking).performClick();
		assertEquals(screen.getString(R.string.all_cars_are_full), latestMessage());
	}

	@Test
	public void aFailedMapPageIsNotAskedForAgainAndAMovedMapLoadsAgain() throws Exception {
		// openMap(true) takes the server down after the offers pager appears and before the map is
		// opened, so the map's first page request is refused.
		GoogleMap map = openMap(true);
		waitUntil(() -> server().refused > 0);
		Screens.settle();
		// The refused count is unchanged across a second settle, which shows the failed page is
		// not asked for again; the map still hides its progress bar and shows no markers.
		int refused = server().refused;
		Screens.settle();
		assertEquals(refused, server().refused);
		assertTrue(map.getMarkers().isEmpty());
		assertTrue(mapLoaded());

		server().down = false;
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0805, 55.1403), 13));
		waitUntil(() -> titles(map).equals(Arrays.asList("101", "301")) && mapLoaded());

		// While this monitor is held the server does not answer, so both camera moves are made
		// before any page arrives; after release the map must end up with only the markers of the
		// final position.
		synchronized (server()) { // the centre's page is still asked for when the map is moved back
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LNG), 13));
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0805, 55.1403), 13));
		}
		waitUntil(this::mapLoaded);
		Screens.settle();
		assertEquals(Arrays.asList("101", "301"), titles(map));
	}

	// ---- helpers

	private void start(Intent intent) throws Exception {
		// Sign-in and both stored positions are written before the activity is built, so its first
		// screens already see the session and the member's location.
		Screens.signedIn("1", "1234");
		me(LAT, LNG);
		// the city's centre, as the location screens store it
		prefs().edit().putFloat("current_location_lat", 25.2048f).putFloat("current_location_lng", 55.2708f).commit();
		controller = Robolectric.buildActivity(FragmentActivityPager.class, intent).setup();
		screen = controller.get();
	}

	private GoogleMap openMap(boolean serverDown) throws Exception {
		start(new Intent());
		// The map opens from the header's right button of the offers pager, so the pager must be
		// on top first.
		waitUntil(() -> top() instanceof FragmentOffersPager);
		if (serverDown) {
			Screens.settle();
			server().down = true;
		}
		top().getView().findViewById(R.id.textview_header_right).performClick();
		waitUntil(() -> top() instanceof GoogleMapPaginationFragment);
		// The map is taken from the SupportMapFragment placed in R.id.map once the map pagination
		// fragment is on top.
		return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The outlet detail, opened by a link to the outlet (FragmentActivityPager's deep link). */
	private FragmentOutletDetail openDetail(String outletId) throws Exception {
		// shown(null) accepts any visible fragment, since no fragment was on top before the
		// activity was built.
		start(new Intent().setData(Uri.parse("http://app.vendor.example/outlet?outlet_id=" + outletId)));
		return (FragmentOutletDetail) shown(null);
	}

	private boolean mapLoaded() {
		// Reads the progress bar of whichever fragment is on top, so it tells about the map only
		// while the map fragment is on top.
		return top().getView().findViewById(R.id.progressbar_loading).getVisibility() == View.GONE;
	}

	/** The member's position, as the location providers give it and the location service stores it. */
	private static void me(double lat, double lng) {
		// The position is kept twice: as strings in preferences, for example "25.2048" from the
		// concatenation, and as a network-provider fix simulated on the shadow LocationManager.
		prefs().edit().putString("latitude", "" + lat).putString("longitude", "" + lng).commit();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) Screens.context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	private static SharedPreferences prefs() {
		return Screens.context().getSharedPreferences("sabb_entertainer_preferences", Context.MODE_PRIVATE);
	}

	private static JSONObject uber(String estimate, String end) throws Exception {
		// The start point is always the member's position; end is appended as given, empty for the
		// time estimate and the outlet's end coordinates for prices.
		return new JSONObject(CustomHttpClient.executeGet(server().url() + "/v1/estimates/" + estimate + "?start_latitude="
				+ LAT + "&start_longitude=" + LNG + end));
	}

	private static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<>();
		for (Marker marker : map.getMarkers())
			titles.add(marker.getTitle());
		// Sorting makes the result comparable with a fixed list whatever order the map holds its
		// markers in.
		Collections.sort(titles);
		return titles;
	}

	private static Marker marker(GoogleMap map, String title) {
		for (Marker marker : map.getMarkers())
			if (marker.getTitle().equals(title))
				return marker;
		// Only the first marker with that title is returned, and null if none has it.
		return null;
	}

	private static Fragment shown() {
		// Waits for a fragment different from the current top, for example after a tap that opens
		// a new screen.
		return shown(top());
	}

	private static Fragment shown(Fragment before) {
		// top() is evaluated again on each poll; a null top is rejected before isVisible is called
		// on it.
		waitUntil(() -> top() != before && top() != null && top().isVisible());
		return top();
	}

	private static Fragment top() {
		if (EntertainerAppClass.getFragmentTabInstance() == null)
			return null;
		List<Fragment> all = EntertainerAppClass.getFragmentTabInstance().getChildFragmentManager().getFragments();
		// Scans from the last child fragment backwards and returns the first that is not hidden;
		// when getFragments returns null, the start index is -1, so the loop is skipped and null
		// is returned.
		for (int i = all == null ? -1 : all.size() - 1; i >= 0; i--)
			if (all.get(i) != null && !all.get(i).isHidden())
				return all.get(i);
		return null;
	}

}
