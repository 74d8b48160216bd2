/*
 * Checks the password-reset screen against the local API server. Each test types an address,
 * clicks the button and runs the queued requests. The server's log then shows whether a mail was
 * sent, and to which address.
 */
package com.minodex.mkbvaktools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

	private ApiServer mServer;

	@Before
	public void setUp() throws Exception {
		// A fresh server per test, stopped in tearDown, so no log entries carry over between
		// tests.
		mServer = Host.startServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Builds a new activity on each call. Host.runRequests runs the started request service and
	 * delivers its answer, so the activity's reaction can be asserted right away.
	 */
	private ForgotPasswordActivity reset(String email) {
		ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.etEmail)).setText(email);
		activity.findViewById(R.id.btnGetPassword).performClick();
		Host.runRequests();
		return activity;
	}

	@Test
	public void knownAddressGetsTheMailAndClosesTheScreen() {
		assertTrue(reset(Host.EMAIL).isFinishing());
		// The first log entry is the mail for this test's only request.
		assertEquals("password reset mail to " + Host.EMAIL, mServer.getLog().get(0));
	}

	@Test
	public void addressWithAPlusReachesTheServerUnchanged() {
		assertTrue(reset("carla+kantoor@example.com").isFinishing());
		// The plus sign must survive encoding and reach the server as typed.
		assertEquals("password reset mail to carla+kantoor@example.com", mServer.getLog().get(0));
	}

	@Test
	public void unknownAddressShowsTheErrorDialog() {
		ForgotPasswordActivity activity = reset("niemand@example.com");
		assertFalse(activity.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.default_error_msg), shadowOf(dialog).getMessage().toString());
		// For an unknown address the server logs nothing, and the activity stays open showing the
		// default error message.
		assertTrue(mServer.getLog().isEmpty());
	}
}
