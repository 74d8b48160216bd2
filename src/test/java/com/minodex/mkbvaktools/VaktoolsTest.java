/*
 * Robolectric tests that drive the vaktools screens against a local ApiServer started before each
 * test, with Host.logIn called right after it starts. They cover the practice-area list and its
 * links, a practice area's paged list and the detail pager it opens, the popular list, search with
 * recent searches, cancel and back, and the size limits of the popular list and the recent-search
 * store. After each action that sends requests, a test calls Host.runRequests before it checks the
 * views.
 */
package com.minodex.mkbvaktools;

import static com.minodex.mkbvaktools.Host.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.minodex.mkbvaktools.model.VaktoolDataController;

import apiserver.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VaktoolsTest {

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

	/**
	 * The screens use PullToRefreshListView wrappers. getRefreshableView gives the inner ListView,
	 * whose adapter and header count row() relies on.
	 */
	private static ListView list(View root, int id) {
		return ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
	}
	/** The text of a row of the list; rows count from the list's first data row. */
	private static String row(ListView list, int row) {
		// Adapter positions include the header views, so their count is added to the row index. A
		// null convertView makes the adapter build a fresh view for that position.
		View v = list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
		TextView title = (TextView) v.findViewById(R.id.tvTitle);
		// Some rows have no tvTitle, such as the loading and end rows. For those the row view
		// itself is read as a TextView.
		return (title != null ? title : (TextView) v).getText().toString();
	}

	private MainActivity openVaktools() {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the dashboard button is clicked.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnDashboardVaktools).performClick();
		Host.runRequests();
		return main;
	}

	private PracticeAreaVaktoolsActivity openArea(Intent intent) {
		PracticeAreaVaktoolsActivity activity = Robolectric.buildActivity(PracticeAreaVaktoolsActivity.class, intent).setup().get();
		Host.runRequests();
		return activity;
	}

	@Test
	public void practiceAreasShowTheirCountsAndOpenTheirList() {
		MainActivity main = openVaktools();
		ListView areas = list(main.getWindow().getDecorView(), R.id.lvPracticeAreas);
		// The first two rows hold the "all" and "popular" entries. Practice areas start at row 2,
		// and each count comes from the server's data.
		assertEquals("Alle vaktools (30)", row(areas, 0));
		assertEquals("Populaire vaktools (30)", row(areas, 1));
		assertEquals("Fiscaal (22)", row(areas, 2));
		assertEquals("Administratie (1)", row(areas, 5));

		// performItemClick takes a raw list position, which counts the header that row() skips.
		// Position 3 is therefore the Fiscaal row read as row 2 above, and the extras 1 and 22
		// confirm this.
		shadowOf(areas).performItemClick(3);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PracticeAreaVaktoolsActivity.class.getName(), Host.target(intent));
		assertEquals(1, intent.getIntExtra("practiceAreaId", 0));
		assertEquals(22, intent.getIntExtra("numVaktools", 0));
	}

	@Test
	public void areaListPagesWhileScrollingAndOpensTheDetailPager() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PracticeAreaVaktoolsActivity.class)
				.putExtra("practiceAreaId", 1).putExtra("practiceAreaTitle", "Fiscaal").putExtra("numVaktools", 22);
		PracticeAreaVaktoolsActivity activity = openArea(intent);
		assertEquals("Fiscaal (22)", ((TextView) activity.findViewById(R.id.tvPracticeAreaTitle)).getText().toString());
		ListView vaktools = list(activity.getWindow().getDecorView(), R.id.lvVaktools);
		// The 20 vaktools of the first page plus a loading row, which is read at index 20.
		assertEquals(21, rows(vaktools));
		assertEquals("Laden...", row(vaktools, 20));

		// Building the view of row 13 of 21 is what asks for the next page here. The test checks
		// the new rows only after runRequests.
		row(vaktools, 13);
		Host.runRequests();
		// 22 Fiscaal vaktools (20 + 2) plus the end-of-results row at index 22.
		assertEquals(23, rows(vaktools));
		assertEquals("E-learning btw voor beginners", row(vaktools, 21));
		assertEquals("Einde van de resulaten", row(vaktools, 22));
		// Position 23 is the end row, one past its row index. Clicking it must start no activity.
		shadowOf(vaktools).performItemClick(23);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Position 2 is row 1, and the pager receives 1. The pager index is the row index, not the
		// raw click position.
		shadowOf(vaktools).performItemClick(2);
		Intent pager = shadowOf(activity).getNextStartedActivity();
		assertEquals(VaktoolDetailPagerActivity.class.getName(), Host.target(pager));
		assertEquals(1, pager.getIntExtra("position", -1));
	}

	@Test
	public void popularListStartsWithTheMostPopular() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PracticeAreaVaktoolsActivity.class)
				.putExtra("practiceAreaId", -1).putExtra("practiceAreaTitle", "Populaire vaktools").putExtra("numVaktools", 30);
		ListView vaktools = list(openArea(intent).getWindow().getDecorView(), R.id.lvVaktools);
		// With practiceAreaId -1 the list asks for the most popular vaktools first, so the order
		// follows popularity rather than the data order.
		assertEquals("Rekentool bijtelling auto", row(vaktools, 0));
		assertEquals("Arbeidsovereenkomst bepaalde tijd", row(vaktools, 1));
	}

	@Test
	public void popularListStopsAtAHundred() throws Exception {
		// A page of 20 minimal vaktools in the shape the server returns, fed straight to the
		// controller with no server round trip.
		JSONArray page = new JSONArray();
		for (int i = 0; i < 20; i++) {
			page.put(new JSONObject().put("id", i).put("title", "t").put("website", "w").put("listtext", "l").put("intro", "i")
					.put("follow", "off").put("version", "1").put("type", "Posters").put("file", JSONObject.NULL));
		}
		JSONObject response = new JSONObject().put("entities", page);
		VaktoolDataController popular = new VaktoolDataController(RuntimeEnvironment.getApplication());
		popular.setPracticeAreaId(-1);
		popular.processRefreshedDataSuccess(response);
		// The refresh gives 20 and three more pages give 80, and more data is still expected.
		for (int i = 0; i < 3; i++) {
			popular.processMoreDataSuccess(response);
		}
		assertFalse(popular.noMoreDataAvailable);
		// A fifth page brings the list to exactly 100, and the controller then reports that no
		// more data is available.
		popular.processMoreDataSuccess(response);
		assertEquals(100, popular.getSize());
		assertTrue(popular.noMoreDataAvailable);
	}

	@Test
	public void searchRecentSearchesCancelAndBack() {
		MainActivity main = openVaktools();
		EditText search = (EditText) main.findViewById(R.id.etSearch);
		ListView recent = (ListView) main.findViewById(R.id.lvRecentSearchStrings);
		ListView results = list(main.getWindow().getDecorView(), R.id.lvVaktools);

		// Focusing the search field is what shows the recent-search list.
		search.requestFocus();
		assertEquals(View.VISIBLE, recent.getVisibility());
		search.setText("BTW");
		// Imitates the keyboard's search key. The search text is also stored as a recent search.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.runRequests();
		assertTrue(results.isShown());
		assertEquals(5, rows(results));
		assertEquals("Checklist btw-aangifte", row(results, 0));

		search.requestFocus();
		search.setText("onvindbaar");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.runRequests();
		// A search with no match shows a single "Geen resultaten" row. Its raw position 1 must not
		// open anything.
		assertEquals("Geen resultaten", row(results, 0));
		shadowOf(results).performItemClick(1);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertArrayEquals(new String[] { "onvindbaar", "BTW" }, Utils.getRecentSearchStrings(main));

		search.requestFocus();
		// Position 2 selects "BTW", the second stored entry. It fills the field and runs the
		// search again.
		shadowOf(recent).performItemClick(2);
		Host.runRequests();
		assertEquals("BTW", search.getText().toString());
		assertEquals("Checklist btw-aangifte", row(results, 0));
		// Searching an entry that is already stored leaves the stored order unchanged.
		assertArrayEquals(new String[] { "onvindbaar", "BTW" }, Utils.getRecentSearchStrings(main));

		search.requestFocus();
		// Cancel clears the field and goes back to the recent list. Back then restores the last
		// search text and its results.
		main.findViewById(R.id.btnCancel).performClick();
		assertEquals("", search.getText().toString());
		assertTrue(recent.isShown());
		main.onBackPressed();
		assertEquals("BTW", search.getText().toString());
		assertTrue(results.isShown());
	}

	@Test
	public void recentSearchesKeepTheNewestTwenty() {
		// Adding 21 entries stores 20 of them, newest first: "zoek 21" down to "zoek 2". "zoek 1"
		// is dropped.
		for (int i = 1; i <= 21; i++) {
			Utils.addRecentSearchString(RuntimeEnvironment.getApplication(), "zoek " + i);
		}
		// "zoek 5" is already stored, so it neither moves to the front nor adds an entry. The
		// first and last entries stay "zoek 21" and "zoek 2".
		Utils.addRecentSearchString(RuntimeEnvironment.getApplication(), "zoek 5");
		String[] recent = Utils.getRecentSearchStrings(RuntimeEnvironment.getApplication());
		assertEquals(20, recent.length);
		assertEquals("zoek 21", recent[0]);
		assertEquals("zoek 2", recent[19]);
	}
}
