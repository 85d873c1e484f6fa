/*
 * Exercises the Search tab of the signed-in member's main screen: search by name with paged
 * results, search by a type of place, a failed page asked for again, a change of location, and a
 * failing request at the head of a chain. Tests change the server's seeded outlets and its down
 * flag. added records the outlets a test puts in, and serverAsSeeded undoes both after each test.
 * The helpers find the topmost shown fragment in the tab's child fragment manager and read rows
 * through the adapter that the list's HeaderViewListAdapter wraps, so header and footer views are
 * not counted.
 */
package com.zalmefen.search;

import static com.zalmefen.Screens.text;
import static com.zalmefen.Screens.server;
import static com.zalmefen.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalmefen.Screens;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.outlets.FragmentOutletDetail;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.R;
import com.zalmefen.tabs.FragmentActivityPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.Seed;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Outlets this test put into the server seed. The same objects are removed after the test.
	 */
	private final List<Seed.Outlet> added = new ArrayList<>();
	/**
	 * Set by openSearchTab or by the test itself. search and the list lookups read from it.
	 */
	private FragmentActivityPager screen;

	@After
	public void serverAsSeeded() {
		// Put back even when a test failed while the server was down, so the next test starts with
		// it up.
		server().down = false;
		server().seed.outlets.removeAll(added);
	}

	@Test
	public void searchByNamePagesOnScrollAndARowOpensTheOutlet() throws Exception {
		// Twenty pop-ups plus the two seed Luigi's outlets make 22 results for "luigi": a first
		// page of 20 and a second of 2.
		addLuigiOutlets(20);
		openSearchTab();
		ListView list = (ListView) screen.findViewById(R.id.listview_searched_offers);

		search("luigi");
		waitUntil(() -> count(list) == 20);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.textview_search_result).getVisibility());
		// Spaces alone are treated as no query. The list empties and the includer_search_merchent
		// view shows again.
		search("  ");
		assertEquals(0, count(list));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.includer_search_merchent).getVisibility());

		search("luigi");
		waitUntil(() -> count(list) == 20);
		assertEquals(View.GONE, screen.findViewById(R.id.includer_search_merchent).getVisibility());
		((EditText) screen.findViewById(R.id.edittext_search)).setText("sushi"); // typed, not searched: the next page is of luigi
		// Scrolling to the end asks for the next page. The field says sushi but no search was run,
		// so that page continues the luigi query and brings 2 more rows, 22 in all.
		scrollToEnd(list);
		waitUntil(() -> count(list) == 22);
		// The load-more progress bar is hidden again once the page has arrived.
		assertEquals(View.GONE, top().getView().findViewById(R.id.progressbar_load_more_data).getVisibility());
		List<String> rows = rows(list);
		// Rows 0 and 21 are the two seed outlets, with the 20 pop-ups between them.
		assertEquals("Luigi's Trattoria / Luigi's Dubai Marina", rows.get(0));
		assertEquals("Luigi's Trattoria / Luigi's The Dubai Mall", rows.get(21));

		// Position 21 is the last row of this list, The Dubai Mall outlet.
		list.performItemClick(list, 21, 0);
		// shown waits for a new fragment on top, so the detail is read only once it is visible.
		FragmentOutletDetail detail = (FragmentOutletDetail) shown();
		assertEquals("Luigi's The Dubai Mall", text(detail.getView(), R.id.textview_outlet_deatil_marchent_name));
	}

	@Test
	public void searchByTypeListsTheLocationsValuesAndOpensTheOutletsOfOne() throws Exception {
		openSearchTab();
		ListView values = (ListView) screen.findViewById(R.id.listview_searched_cusine);
		// The hotel choice lists the two hotels of the member's location.
		screen.findViewById(R.id.radiobtn_search_hotal).performClick();
		waitUntil(() -> count(values) == 2);
		assertEquals(Arrays.asList("Atlantis The Palm", "Jumeirah Beach Hotel"), names(values));
		screen.findViewById(R.id.radiobtn_search_area).performClick();
		// The area choice replaces the values with the four neighbourhoods, in this order.
		waitUntil(() -> names(values).equals(Arrays.asList("Downtown Dubai", "Dubai Marina", "Jumeirah", "Palm Jumeirah")));

		screen.findViewById(R.id.radiobtn_search_mall).performClick();
		// Matching ignores case. The result is asserted without waiting, because the filter works
		// on names already loaded.
		search("EMIRATES");
		assertEquals(Arrays.asList("Mall of the Emirates"), names(values));
		// Positions in this list count one header row ahead of the values, so 1 is the first
		// value.
		values.performItemClick(values, 1, 0);
		FragmentTypedSearched mall = (FragmentTypedSearched) shown();
		assertEquals("Mall of the Emirates", text(mall.getView(), R.id.textview_header_title));
		// Mall of the Emirates has no outlets, so its typed list shows the no-results view.
		waitUntil(() -> mall.getView().findViewById(R.id.includer_no_results).getVisibility() == View.VISIBLE);
		mall.getView().findViewById(R.id.imagebtn_header_back).performClick();
		// The header's back button returns to the search fragment.
		waitUntil(() -> top() instanceof FragmentSearch);

		screen.findViewById(R.id.radiobtn_search_cusine).performClick();
		search("ital");
		assertEquals(Arrays.asList("Italian"), names(values));
		values.performItemClick(values, 1, 0);
		FragmentTypedSearched italian = (FragmentTypedSearched) shown();
		ListView outlets = (ListView) italian.getView().findViewById(R.id.listview_offers_items);
		waitUntil(() -> count(outlets) == 2);
		// Only the two seed Luigi's outlets are Italian.
		assertEquals(Arrays.asList("Luigi's Trattoria / Luigi's Dubai Marina", "Luigi's Trattoria / Luigi's The Dubai Mall"),
				rows(outlets));
		assertEquals(View.GONE, italian.getView().findViewById(R.id.includer_no_results).getVisibility());
		// Position 2 is the second outlet, after the one header row.
		outlets.performItemClick(outlets, 2, 0);
		FragmentOutletDetail detail = (FragmentOutletDetail) shown();
		assertEquals("Luigi's The Dubai Mall", text(detail.getView(), R.id.textview_outlet_deatil_marchent_name));
	}

	@Test
	public void aPageThatFailedIsAskedForAgainWithoutRepeatingRows() throws Exception {
		// 45 pop-ups plus the 2 seed outlets give 47 results, loaded as pages of 20, 20 and 7.
		addLuigiOutlets(45);
		openSearchTab();
		ListView list = (ListView) screen.findViewById(R.id.listview_searched_offers);
		search("luigi");
		waitUntil(() -> count(list) == 20);
		scrollToEnd(list);
		waitUntil(() -> count(list) == 40);

		// The third page is asked for while the server refuses. The wait is on the server's
		// refused count, so the failure has happened before the checks.
		server().down = true;
		scrollToEnd(list);
		waitUntil(() -> server().refused > 0);
		Screens.settle();
		// A failed page hides the load-more progress bar, so scrolling can ask again.
		assertEquals(View.GONE, top().getView().findViewById(R.id.progressbar_load_more_data).getVisibility());
		server().down = false;
		// The same third page is asked for once the server is up again.
		scrollToEnd(list);
		waitUntil(() -> count(list) > 40);
		Screens.settle();
		// 47 rows with 47 distinct texts: the failed request added nothing, and the retry added
		// the 7 missing rows exactly once.
		assertEquals(47, count(list));
		assertEquals(47, new HashSet<>(rows(list)).size());
	}

	@Test
	public void aNewLocationReloadsTheListsOfThatLocation() throws Exception {
		openSearchTab();
		ListView values = (ListView) screen.findViewById(R.id.listview_searched_cusine);
		screen.findViewById(R.id.radiobtn_search_mall).performClick();
		// Two malls belong to the starting location.
		waitUntil(() -> count(values) == 2);

		// The new location is stored first. The filter_change_intent broadcast with location true
		// then makes the tab reload.
		LoginUserInfo.setUserLocation("2", screen);
		screen.sendBroadcast(new Intent("filter_change_intent").putExtra("location", true));
		// The mall list that is showing reloads for the new location with no further click.
		waitUntil(() -> names(values).equals(Arrays.asList("Yas Mall")));
		screen.findViewById(R.id.radiobtn_search_area).performClick();
		// The area choice also uses the new location.
		waitUntil(() -> names(values).equals(Arrays.asList("Corniche", "Yas Island")));
	}

	@Test
	public void aFailedCuisineListStillLoadsTheMallsAfterIt() throws Exception {
		// The main screen is launched and settled before the executor is replaced, so its start-up
		// requests run as usual.
		Screens.signedIn("1", "1234");
		screen = Screens.launch(FragmentActivityPager.class);
		Screens.settle();
		// each request runs when it is made: only the first of the chain (cuisines) finds the server down
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The server is down only while the tab opens and its first request runs. It is up again
		// before the later requests of the chain.
		server().down = true;
		screen.findViewById(R.id.radio_search).performClick();
		// Runs the pending tab transaction now, so the search fragment and its cuisine request
		// start while the server is still down.
		EntertainerAppClass.getFragmentTabInstance().getChildFragmentManager().executePendingTransactions();
		server().down = false;
		waitUntil(() -> top() instanceof FragmentSearch);
		screen.findViewById(R.id.radiobtn_search_mall).performClick();
		Screens.settle();
		// The malls still load although the cuisine request before them failed.
		assertEquals(Arrays.asList("The Dubai Mall", "Mall of the Emirates"), names((ListView) screen.findViewById(R.id.listview_searched_cusine)));
	}

	// ---- helpers

	private void openSearchTab() throws Exception {
		// Signs in, opens the main screen, then the Search tab. It returns once the search
		// fragment is on top.
		Screens.signedIn("1", "1234");
		screen = Screens.launch(FragmentActivityPager.class);
		screen.findViewById(R.id.radio_search).performClick();
		waitUntil(() -> top() instanceof FragmentSearch);
	}

	private void search(String text) {
		((EditText) screen.findViewById(R.id.edittext_search)).setText(text);
		screen.findViewById(R.id.imageview_search_icon).performClick();
	}

	/** Scrolls to the last row; the list lays itself out and tells its scroll listener. */
	private static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 2);
		// 100 ms of looper time lets the list lay itself out and call its scroll listener, which
		// asks for the next page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static Fragment shown() {
		Fragment before = top();
		// The fragment must differ from the one on top before and also be visible, so a fragment
		// still being added is not returned.
		waitUntil(() -> top() != before && top().isVisible());
		return top();
	}

	private static Fragment top() {
		// Scans from the most recently added fragment backwards, skipping empty slots and hidden
		// fragments. It returns null when there are none or none is shown.
		List<Fragment> all = EntertainerAppClass.getFragmentTabInstance().getChildFragmentManager().getFragments();
		for (int i = all == null ? -1 : all.size() - 1; i >= 0; i--)
			if (all.get(i) != null && !all.get(i).isHidden())
				return all.get(i);
		return null;
	}

	private static ListAdapter rowsAdapter(ListView list) {
		// Each list's adapter is a HeaderViewListAdapter. The wrapped adapter holds only the data
		// rows.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static int count(ListView list) {
		return rowsAdapter(list).getCount();
	}

	/** "merchant / outlet" of each outlet row. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < count(list); i++) {
			// Each row view is built fresh, with no view to reuse, so its texts come from the
			// adapter's data.
			View row = rowsAdapter(list).getView(i, null, list);
			rows.add(text(row, R.id.textview_offername) + " / " + text(row, R.id.textview_offer_location));
		}
		return rows;
	}

	/** The names a cuisine, mall, hotel or neighbourhood list shows. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < count(list); i++)
			names.add(text(rowsAdapter(list).getView(i, null, list), R.id.tv_name));
		return names;
	}

	/** More outlets of Luigi's in Dubai, so that a search by name fills more than one page. */
	private void addLuigiOutlets(int count) {
		for (int i = 0; i < count; i++) {
			Seed.Outlet o = new Seed.Outlet();
			// Ids from 9000 upward, one per pop-up.
			o.id = 9000 + i;
			o.merchantId = 1;
			o.locationId = 1;
			o.name = "Luigi's Pop-up " + (i + 10);
			o.humanLocation = "Stand " + i;
			o.lat = 25.1;
			o.lng = 55.2;
			added.add(o);
		}
		// Added all at once after the loop. The list is kept in added so that serverAsSeeded
		// removes the same objects.
		server().seed.outlets.addAll(added);
	}
}
