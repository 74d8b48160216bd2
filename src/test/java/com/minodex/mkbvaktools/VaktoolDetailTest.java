/*
 * Tests the vaktool detail pager, reached from the "Fiscaal" practice-area list against the local
 * API server with a logged-in user. openPager loads both pages of that list and clicks the chosen
 * vaktool. The tests then cover the use options, downloading and caching files, errors, following
 * a vaktool, sharing and emailing. File and follow state is read back from the server and the
 * cache dir.
 */
package com.minodex.mkbvaktools;

import static com.minodex.mkbvaktools.Host.page;
import static com.minodex.mkbvaktools.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.Arrays;

import apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VaktoolDetailTest {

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

	/** Opens the "Fiscaal" list with both its pages loaded, and from it the pager on the vaktool at that index. */
	private VaktoolDetailPagerActivity openPager(int index) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PracticeAreaVaktoolsActivity.class)
				.putExtra("practiceAreaId", 1).putExtra("practiceAreaTitle", "Fiscaal").putExtra("numVaktools", 22);
		ActivityController<PracticeAreaVaktoolsActivity> controller = Robolectric.buildActivity(PracticeAreaVaktoolsActivity.class, intent).setup();
		PracticeAreaVaktoolsActivity list = controller.get();
		Host.runRequests();
		ListView vaktools = ((PullToRefreshListView) list.findViewById(R.id.lvVaktools)).getRefreshableView();
		// Requesting row 14's view is expected to trigger loading of the second page, which the
		// next runRequests answers.
		vaktools.getAdapter().getView(14, null, vaktools);
		Host.runRequests();
		// The list has one header, so vaktool index 0 is list position 1.
		shadowOf(vaktools).performItemClick(index + 1);
		Intent pager = shadowOf(list).getNextStartedActivity();
		// The list goes into the background behind the pager.
		controller.pause().stop();
		return Robolectric.buildActivity(VaktoolDetailPagerActivity.class, pager).setup().get();
	}

	@Test
	public void detailsSwipeAndUseOptions() {
		VaktoolDetailPagerActivity pager = openPager(0);
		View page = page(pager);
		// Index 0 is the first vaktool of the list.
		assertEquals("Checklist btw-aangifte", text(page, R.id.tvTitle));
		assertEquals("Checklists\nPDF - 0.00 MB\n2.1", text(page, R.id.tvDetails));
		assertEquals("Met deze checklist controleert u uw btw-aangifte voordat u hem indient.", text(page, R.id.tvIntro).trim());
		assertEquals(R.drawable.vaktool_checklists, shadowOf(((ImageView) page.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());

		((ViewPager) pager.findViewById(R.id.viewpager)).setCurrentItem(1);
		// Runs the new page's pending work before page() reads it.
		Host.runRequests();
		page = page(pager);
		assertEquals("Rekentool bijtelling auto", text(page, R.id.tvTitle));
		page.findViewById(R.id.btnUseVaktool).performClick();
		assertTrue(pager.findViewById(R.id.llUseOptions).isShown());
		// For this second vaktool the follow box starts checked, as loaded for it.
		assertTrue(((CheckBox) pager.findViewById(R.id.cbNotificationsEnabled)).isChecked());
		pager.onBackPressed();
		// Back closes the options and keeps the pager open.
		assertFalse(pager.findViewById(R.id.llUseOptions).isShown());

		page.findViewById(R.id.btnUseVaktool).performClick();
		long now = SystemClock.uptimeMillis();
		// A single up event on the overlay is enough to close the options.
		pager.findViewById(R.id.vOverlay).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		assertFalse(pager.findViewById(R.id.llUseOptions).isShown());
		assertFalse(pager.isFinishing());
	}

	@Test
	public void vaktoolWithoutFileSaysSo() {
		// Index 21 is the last of the 22 vaktools.
		VaktoolDetailPagerActivity pager = openPager(21);
		assertEquals("E-learning btw voor beginners", text(page(pager), R.id.tvTitle));
		page(pager).findViewById(R.id.btnUseVaktool).performClick();
		assertTrue(pager.findViewById(R.id.tvNoFile).isShown());
		// Without a file, the file button is removed from layout rather than hidden.
		assertEquals(View.GONE, pager.findViewById(R.id.btnFile).getVisibility());
	}

	@Test
	public void fileIsDownloadedOpenedFromTheCacheAndTrimmed() throws Exception {
		// Gives the chooser a PDF viewer to offer.
		Host.installApp(Intent.ACTION_VIEW, "application/pdf");
		VaktoolDetailPagerActivity pager = openPager(0);
		page(pager).findViewById(R.id.btnUseVaktool).performClick();
		pager.findViewById(R.id.btnFile).performClick();
		Host.runRequests();
		File file = new File(Utils.getVaktoolsCacheDir(), "checklist-btw.pdf");
		// The cached file must match the server's stored copy byte for byte.
		assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(new File("stubs/apiserver/files/checklist-btw.pdf").toPath()),
				java.nio.file.Files.readAllBytes(file.toPath())));
		Intent chooser = shadowOf(pager).getNextStartedActivity();
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view intent points at the cached file's path, with a PDF type.
		assertEquals(file.getAbsolutePath(), view.getData().getPath());
		assertEquals("application/pdf", view.getType());

		pager.findViewById(R.id.btnFile).performClick();
		// The second open starts no request, so the file comes from the cache.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(pager).getNextStartedActivity().getAction());

		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		// Destroying a MainActivity deletes the cached file.
		assertFalse(file.exists());
	}

	@Test
	public void expiredSessionOnDownloadSavesNoFileAndLaterErrorsKeepTheLogin() {
		VaktoolDetailPagerActivity pager = openPager(0);
		page(pager).findViewById(R.id.btnUseVaktool).performClick();
		// The server rejects this password, so the download is answered as an expired session.
		Utils.setCredentials(pager, Host.EMAIL, "verlopen");
		pager.findViewById(R.id.btnFile).performClick();
		Host.runRequests();
		assertEquals(pager.getString(R.string.logout_error_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No file is kept from the refused download.
		assertFalse(new File(Utils.getVaktoolsCacheDir(), "checklist-btw.pdf").exists());
		// A pause and resume after the dialog must not fail.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(pager);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(pager);

		// With a valid login but no server, the failure is a plain error. Confirming it keeps the
		// user logged in.
		Host.logIn();
		mServer.stop();
		pager.findViewById(R.id.btnFile).performClick();
		Host.runRequests();
		assertEquals(pager.getString(R.string.default_error_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Utils.isLoggedIn(pager));
	}

	@Test
	public void fileWithoutViewerOffersTheStore() {
		// The file of vaktool 3 has a type no installed app can open.
		VaktoolDetailPagerActivity pager = openPager(3);
		page(pager).findViewById(R.id.btnUseVaktool).performClick();
		pager.findViewById(R.id.btnFile).performClick();
		Host.runRequests();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pager.getString(R.string.open_file_error_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.runRequests();
		// Confirming the dialog opens a market search.
		assertEquals("market://search?q=office", shadowOf(pager).getNextStartedActivity().getDataString());
	}

	@Test
	public void followIsPostedKeptByTheServerAndRevertedOnError() {
		VaktoolDetailPagerActivity pager = openPager(0);
		page(pager).findViewById(R.id.btnUseVaktool).performClick();
		CheckBox follow = (CheckBox) pager.findViewById(R.id.cbNotificationsEnabled);
		// Vaktool 0 starts unfollowed.
		assertFalse(follow.isChecked());
		follow.performClick();
		Host.runRequests();
		assertTrue(follow.isChecked());

		// A fresh pager shows the follow state kept by the server, not any local state.
		pager = openPager(0);
		page(pager).findViewById(R.id.btnUseVaktool).performClick();
		follow = (CheckBox) pager.findViewById(R.id.cbNotificationsEnabled);
		assertTrue(follow.isChecked());
		follow.performClick();
		Host.runRequests();
		assertFalse(follow.isChecked());

		mServer.stop();
		follow.performClick();
		Host.runRequests();
		// The failed post reverts the box to its previous value, unchecked, and shows the default
		// error.
		assertFalse(follow.isChecked());
		assertEquals(pager.getString(R.string.default_error_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void emailAndShare() throws Exception {
		VaktoolDetailPagerActivity pager = openPager(0);
		page(pager).findViewById(R.id.btnUseVaktool).performClick();
		pager.findViewById(R.id.btnShare).performClick();
		// With no app taking text/plain, share starts nothing.
		assertNull(shadowOf(pager).getNextStartedActivity());
		Host.installApp(Intent.ACTION_SEND, "text/plain");
		pager.findViewById(R.id.btnShare).performClick();
		Intent share = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Checklist btw-aangifte\n\nhttp://app.example/vaktools/101", share.getStringExtra(Intent.EXTRA_TEXT));

		pager.findViewById(R.id.btnEmail).performClick();
		Intent intent = shadowOf(pager).getNextStartedActivity();
		EmailVaktoolActivity email = Robolectric.buildActivity(EmailVaktoolActivity.class, intent).setup().get();
		EditText field = (EditText) email.findViewById(R.id.etEmail);
		// The email field starts with the logged-in user's address.
		assertEquals(Host.EMAIL, field.getText().toString());
		field.setText("");
		email.findViewById(R.id.btnEmail).performClick();
		// An empty address sends no request.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		field.setText("collega+btw@example.com");
		email.findViewById(R.id.btnEmail).performClick();
		Host.runRequests();
		assertEquals("Vaktool gemaild!", ShadowToast.getTextOfLatestToast());
		assertTrue(email.isFinishing());
		// The plus sign reaches the server unchanged, for vaktool 101.
		assertEquals("mail vaktool 101 to collega+btw@example.com", mServer.getLog().get(0));
	}
}
