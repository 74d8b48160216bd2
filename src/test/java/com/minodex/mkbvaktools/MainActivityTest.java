/*
 * Drives MainActivity with a logged-in user against the local API server. Screens are found as
 * fragments through tags held in string resources. The selected left menu row is read from its
 * orange marker. After each click, Host.runRequests runs the queued requests, so tests assert on
 * settled state. Further tests cover an expired session, being offline, and which data-controller
 * calls start a request.
 */
package com.minodex.mkbvaktools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.minodex.mkbvaktools.model.NewsItemDataController;
import com.minodex.mkbvaktools.model.PracticeAreaDataController;
import com.minodex.mkbvaktools.model.VaktoolDataController;

import apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ApiServer mServer;
	private MainActivity mMain;

	@Before
	public void setUp() throws Exception {
		mServer = Host.startServer();
		// Credentials and portals are stored before the activity is built.
		Host.logIn();
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Runs pending requests first, then counts a fragment as shown only if it exists under the tag
	 * and is visible.
	 */
	private boolean shows(int tagResId) {
		Host.runRequests();
		Fragment f = mMain.getSupportFragmentManager().findFragmentByTag(mMain.getString(tagResId));
		return f != null && f.isVisible();
	}

	private ListView leftMenu() {
		return ((ListFragment) mMain.getSupportFragmentManager().findFragmentByTag("left_menu")).getListView();
	}

	/** The left menu row that carries the orange marker. */
	private int markedRow() {
		ListView menu = leftMenu();
		int marked = -1;
		// Rows 1, 2, 3, 5 and 6 are checked. Row 0 holds the user's email, as leftMenuRowsAndBack
		// asserts.
		for (int row : new int[] { 1, 2, 3, 5, 6 }) {
			// A fresh row view is built from the adapter, with no convertView, so the marker
			// reflects the adapter's current state.
			View marker = menu.getAdapter().getView(row, null, menu).findViewById(R.id.vActive);
			if (marker.getBackground() instanceof ColorDrawable
					&& ((ColorDrawable) marker.getBackground()).getColor() == mMain.getResources().getColor(R.color.orange)) {
				// If more than one row matched, the last one wins. If none matched, the result
				// stays -1.
				marked = row;
			}
		}
		return marked;
	}

	private void clickMenuRow(int row) {
		// Positions are adapter positions, the same numbering markedRow returns.
		shadowOf(leftMenu()).performItemClick(row);
		Host.runRequests();
	}

	@Test
	public void dashboardButtonsOpenTheirScreensAndPages() {
		assertTrue(shows(R.string.frg_tag_dashboard));
		mMain.findViewById(R.id.btnMenu).performClick();
		// The menu button opens the left menu, and picking row 1 closes it again.
		assertTrue(mMain.findViewById(R.id.left_menu_frame).isShown());
		clickMenuRow(1);
		assertFalse(mMain.findViewById(R.id.left_menu_frame).isShown());

		mMain.findViewById(R.id.btnDashboardVaktools).performClick();
		Host.runRequests();
		assertTrue(shows(R.string.frg_tag_vaktools));
		// Opening vaktools from the dashboard also moves the menu marker, to row 2.
		assertEquals(2, markedRow());

		// Back returns to the dashboard, so the next dashboard button can be found.
		mMain.onBackPressed();
		mMain.findViewById(R.id.btnDashboardNews).performClick();
		Host.runRequests();
		assertTrue(shows(R.string.frg_tag_news));
		assertEquals(3, markedRow());

		mMain.onBackPressed();
		mMain.findViewById(R.id.btnDashboardMorePremium).performClick();
		assertEquals(mMain.getString(R.string.url_more_premium), shadowOf(mMain).getNextStartedActivity().getStringExtra("url"));
		// This image button opens a WebViewActivity as well, with its own URL.
		mMain.findViewById(R.id.ivDashboardAction).performClick();
		assertEquals(mMain.getString(R.string.url_action), shadowOf(mMain).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void leftMenuRowsAndBack() {
		ListView menu = leftMenu();
		assertEquals(Host.EMAIL, ((TextView) menu.getAdapter().getView(0, null, menu).findViewById(R.id.tvEmail)).getText().toString());

		clickMenuRow(2);
		assertTrue(shows(R.string.frg_tag_vaktools));
		clickMenuRow(3);
		assertTrue(shows(R.string.frg_tag_news));
		assertEquals(3, markedRow());
		mMain.onBackPressed();
		assertTrue(shows(R.string.frg_tag_dashboard));
		// Back from a menu-opened screen returns to the dashboard instead of finishing.
		assertFalse(mMain.isFinishing());

		clickMenuRow(5);
		assertEquals(mMain.getString(R.string.url_about_app), shadowOf(mMain).getNextStartedActivity().getStringExtra("url"));
		clickMenuRow(6);
		assertEquals(LoginActivity.class.getName(), Host.target(shadowOf(mMain).getNextStartedActivity()));
		// Row 6 logs out and opens login.
		assertFalse(Utils.isLoggedIn(mMain));

		mMain.onBackPressed();
		// Once on the dashboard, Back finishes the activity.
		assertTrue(mMain.isFinishing());
	}

	@Test
	public void expiredSessionLogsOutOnOk() {
		// The server rejects this password, so the next request is answered as an expired session.
		Utils.setCredentials(mMain, Host.EMAIL, "verlopen");
		mMain.findViewById(R.id.btnDashboardVaktools).performClick();
		Host.runRequests();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mMain.getString(R.string.logout_error_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.runRequests();
		assertFalse(Utils.isLoggedIn(mMain));
		Intent login = shadowOf(mMain).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), Host.target(login));
		// FLAG_ACTIVITY_CLEAR_TASK makes login the only screen left in the task.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}

	@Test
	public void offlineShowsTheDialogAndStopsRefreshing() {
		ConnectivityManager cm = (ConnectivityManager) mMain.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what offline looks like to ConnectivityManager.
		shadowOf(cm).setActiveNetworkInfo(null);
		mMain.findViewById(R.id.btnDashboardVaktools).performClick();
		Host.runRequests();
		PullToRefreshListView areas = (PullToRefreshListView) mMain.findViewById(R.id.lvPracticeAreas);
		// The list keeps its refreshing state while the dialog is open. OK ends it.
		assertTrue(areas.isRefreshing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mMain.getString(R.string.no_connectivity_dialog_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.runRequests();
		assertFalse(areas.isRefreshing());
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(mMain).getNextStartedActivity().getAction());
		// Every request was cut off before it reached the server.
		assertTrue(mServer.getLog().isEmpty());
	}

	@Test
	public void requestsCutOffOfflineCanBeRetriedOnline() {
		ConnectivityManager cm = (ConnectivityManager) mMain.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the test can switch back online later.
		NetworkInfo online = cm.getActiveNetworkInfo();
		VaktoolDataController vaktools = new VaktoolDataController(mMain);
		PracticeAreaDataController areas = new PracticeAreaDataController(mMain);
		NewsItemDataController news = new NewsItemDataController(mMain);
		shadowOf(cm).setActiveNetworkInfo(null);
		vaktools.loadMoreData();
		news.loadMoreData();
		areas.refreshData();
		shadowOf(cm).setActiveNetworkInfo(online);
		vaktools.loadMoreData();
		news.loadMoreData();
		areas.refreshData();
		shadowOf(cm).setActiveNetworkInfo(null);
		vaktools.refreshData();
		news.refreshData();
		shadowOf(cm).setActiveNetworkInfo(online);
		vaktools.refreshData();
		news.refreshData();
		int started = 0;
		// getNextStartedService removes each intent it returns, so this loop drains the queue.
		while (shadowOf(mMain.getApplication()).getNextStartedService() != null) {
			started++;
		}
		// Of the ten calls, only five are made online: two loadMoreData calls and one areas
		// refreshData, then two refreshData calls. One service per online call gives 5, so the
		// offline calls must start none.
		assertEquals(5, started);
	}
}
