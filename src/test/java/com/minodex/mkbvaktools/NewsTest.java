/*
 * Covers the news list, portal channels and news details in MainActivity, against the local API
 * server with a logged-in user. Rows are addressed without the pull-to-refresh header, so row 0 is
 * the first item. In contrast, performItemClick takes list positions, which include that one
 * header. Taps are sent as down and up touch events, followed by Host.runRequests, so each
 * gesture's requests are answered before the asserts.
 */
package com.minodex.mkbvaktools;

import static com.minodex.mkbvaktools.Host.page;
import static com.minodex.mkbvaktools.Host.rows;
import static com.minodex.mkbvaktools.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.TreeSet;

import apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	private ApiServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = Host.startServer();
		Host.logIn();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private MainActivity openNews() {
		// A new activity each time, so later calls can check what persists across activities.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnDashboardNews).performClick();
		Host.runRequests();
		return main;
	}

	private static ListView news(MainActivity main) {
		return ((PullToRefreshListView) main.findViewById(R.id.lvNews)).getRefreshableView();
	}

	private static View row(ListView list, int row) {
		// Adding the header count turns an item index into the adapter position getView needs.
		return list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
	}

	private static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// An up event 50 ms after a down at the same point counts as a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.runRequests();
	}

	@Test
	public void newsListPagesShowsPortalAndDateAndOverlayOnce() {
		// Forces the overlay on for this run.
		Utils.setShowNewsOverlay(RuntimeEnvironment.getApplication(), true);
		MainActivity main = openNews();
		View overlay = main.findViewById(R.id.flNewsOverlay);
		assertTrue(overlay.isShown());
		touch(overlay, 100, 200);
		assertFalse(overlay.isShown());

		ListView news = news(main);
		// 21 rows are 20 news items plus one trailing text row at index 20.
		assertEquals(21, rows(news));
		assertEquals("Nieuwe tarieven voor de btw bekend", text(row(news, 0), R.id.tvTitle));
		assertTrue(text(row(news, 0), R.id.tvNewsListDate).matches("Fiscaal Rendement 28 \\S+ 2014"));
		assertEquals("Laden...", ((TextView) row(news, 20)).getText().toString());
		// Only the view of row 13 is requested. The test expects this to trigger the next page,
		// answered by runRequests.
		row(news, 13);
		Host.runRequests();
		// After the next page, 22 items plus the trailing row give 23 rows, and the trailing row's
		// text changes.
		assertEquals(23, rows(news));
		assertEquals("Einde van de resulaten", ((TextView) row(news, 22)).getText().toString());
		// List position 23 minus one header is row 22, the trailing row, which must start nothing.
		shadowOf(news).performItemClick(23);
		assertNull(shadowOf(main).getNextStartedActivity());

		// List position 3 minus one header is item index 2, which the pager receives as
		// "position".
		shadowOf(news).performItemClick(3);
		Intent pager = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsDetailPagerActivity.class.getName(), Host.target(pager));
		assertEquals(2, pager.getIntExtra("position", -1));

		// Once dismissed, the overlay stays hidden in a new activity.
		assertFalse(openNews().findViewById(R.id.flNewsOverlay).isShown());
	}

	@Test
	public void channelsChangeTheNewsAndAreSavedOnTheServer() throws Exception {
		MainActivity main = openNews();
		View screen = main.getWindow().getDecorView();
		main.findViewById(R.id.btnSettings).performClick();
		assertTrue(main.findViewById(R.id.right_menu_frame).isShown());
		ListView channels = ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("right_menu")).getListView();
		// Row 6 turns portal 5 off, leaving [1, 2, 4, 9, 13] from the stored 1,2,4,5,9,13.
		shadowOf(channels).performItemClick(6);
		// Sorted numerically, so only the set of ids is compared, not their stored order.
		assertEquals("[1, 2, 4, 9, 13]", sorted(Utils.getEnabledPortals(main)));

		// A tap at the left edge closes the right menu and reloads the news for the new portals.
		touch(screen, 10, 200);
		assertFalse(main.findViewById(R.id.right_menu_frame).isShown());
		ListView news = news(main);
		assertEquals(19, rows(news));
		assertEquals("Wet werk en zekerheid aangenomen", text(row(news, 0), R.id.tvTitle));
		// The changed flag is cleared once the new portals are saved.
		assertFalse(Utils.getPortalsHaveChanged(main));
		// Reads the account settings straight from the server with basic auth, proving the portal
		// change reached the server.
		String settings = com.github.kevinsawicki.http.HttpRequest.get(main.getString(R.string.api_baseurl) + "/account/settings").basic(Host.EMAIL, Host.PASSWORD).body();
		assertTrue(settings, settings.startsWith("{\"portals\":[1,2,4,9,13]"));

		main.findViewById(R.id.btnSettings).performClick();
		// Row 1 switches all portals at once: 15 after this first click, 0 after the next.
		shadowOf(channels).performItemClick(1);
		assertEquals(15, Utils.getEnabledPortals(main).length);
		touch(screen, 10, 200);
		assertEquals("Een opgeruimd bureau werkt beter", text(row(news, 7), R.id.tvTitle));

		main.findViewById(R.id.btnSettings).performClick();
		shadowOf(channels).performItemClick(1);
		assertEquals(0, Utils.getEnabledPortals(main).length);
		touch(screen, 10, 200);
		// With no portals, the list holds a single text row instead of items.
		assertEquals("Geen resultaten", ((TextView) row(news, 0)).getText().toString());
		// Only checks that a new MainActivity sets up without throwing while no portal is enabled.
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Test
	public void newsDetailsSwipeAndShare() throws Exception {
		MainActivity main = openNews();
		// Position 1 minus the header is item 0, the first news item.
		shadowOf(news(main)).performItemClick(1);
		NewsDetailPagerActivity pager = Robolectric.buildActivity(NewsDetailPagerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		View page = page(pager);
		assertEquals("Fiscaal Rendement", text(page, R.id.tvPortalName));
		// The icon resource is chosen from the item's portal, here portal 5.
		assertEquals(R.drawable.portal_5, shadowOf(((ImageView) page.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());
		assertTrue(text(page, R.id.tvDate).matches("28 \\S+ 2014"));
		assertEquals("Nieuwe tarieven voor de btw bekend", text(page, R.id.tvTitle));
		assertEquals("De tarieven gaan per 1 juli in. Lees meer.", text(page, R.id.tvText).trim());

		((ViewPager) pager.findViewById(R.id.viewpager)).setCurrentItem(1);
		// Runs the new page's pending work before it is read.
		Host.runRequests();
		assertEquals("HR Rendement", text(page(pager), R.id.tvPortalName));
		assertEquals("Wet werk en zekerheid aangenomen", text(page(pager), R.id.tvTitle));

		// Without an app that takes ACTION_SEND for text/plain, share has nothing to offer.
		Host.installApp(Intent.ACTION_SEND, "text/plain");
		pager.findViewById(R.id.btnShare).performClick();
		// The share action is wrapped in a chooser. The actual send intent sits in EXTRA_INTENT.
		Intent share = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the title, a blank line, then the item's link.
		assertEquals("Wet werk en zekerheid aangenomen\n\nhttp://app.example/nieuws/1002", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static String sorted(String[] ids) {
		// A TreeSet of Integers sorts the ids numerically, so 13 comes after 9, and it drops
		// duplicates.
		TreeSet<Integer> set = new TreeSet<Integer>();
		for (String id : ids) {
			set.add(Integer.valueOf(id));
		}
		return set.toString();
	}
}
