/*
 * Checks the login screen against the local API server. A premium account reaches MainActivity
 * with its portals stored. A malformed address, a non-premium account and a wrong password each
 * keep the user on this screen. The premium and forgot-password links open their own screens.
 */
package com.minodex.mkbvaktools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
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
public class LoginActivityTest {

	private ApiServer mServer;
	private LoginActivity mLogin;

	@Before
	public void setUp() throws Exception {
		mServer = Host.startServer();
		// Built after the server is up, so every request in the test has a server to reach.
		mLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Types both fields, clicks login, then runs every started request and delivers its answer.
	 */
	private void logIn(String email, String password) {
		((EditText) mLogin.findViewById(R.id.etEmail)).setText(email);
		((EditText) mLogin.findViewById(R.id.etPassword)).setText(password);
		mLogin.findViewById(R.id.btnLogin).performClick();
		Host.runRequests();
	}

	@Test
	public void premiumAccountOpensMainWithItsPortals() {
		logIn(Host.EMAIL, Host.PASSWORD);
		assertEquals(MainActivity.class.getName(), Host.target(shadowOf(mLogin).getNextStartedActivity()));
		// The portal ids come from the server's answer for this account, stored in that order.
		assertArrayEquals(new String[] { "1", "2", "4", "5", "9", "13" }, Utils.getEnabledPortals(mLogin));
		assertTrue(Utils.isLoggedIn(mLogin));
		assertTrue(mLogin.isFinishing());
	}

	@Test
	public void mistakesAndRefusalsKeepTheUserOnLogin() {
		// An address without '@' is rejected on the field itself. No service is started, so
		// nothing reaches the server.
		logIn("anna.example.com", Host.PASSWORD);
		assertEquals(mLogin.getString(R.string.error_email_invalid), ((EditText) mLogin.findViewById(R.id.etEmail)).getError().toString());
		assertNull(shadowOf(mLogin.getApplication()).getNextStartedService());

		// This account exists in the server data but is not premium, so login is refused with its
		// own message.
		logIn("bert@example.com", "welkom");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mLogin.getString(R.string.login_no_premium_error_msg), shadowOf(dialog).getMessage().toString());
		assertFalse(Utils.isLoggedIn(mLogin));

		// The next failure reuses this same dialog object. It must show again, now with the
		// wrong-password message.
		dialog.dismiss();
		logIn(Host.EMAIL, "fout");
		assertEquals(mLogin.getString(R.string.login_error_msg), shadowOf(dialog).getMessage().toString());
		assertTrue(dialog.isShowing());
		assertFalse(Utils.isLoggedIn(mLogin));
		// No step of this sequence started another activity.
		assertNull(shadowOf(mLogin).getNextStartedActivity());
	}

	@Test
	public void premiumAndForgotPasswordOpenTheirScreens() {
		mLogin.findViewById(R.id.btnPremium).performClick();
		Intent premium = shadowOf(mLogin).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), Host.target(premium));
		// The premium screen is a WebViewActivity that receives its page through the "url" extra.
		assertEquals(mLogin.getString(R.string.url_premium), premium.getStringExtra("url"));

		mLogin.findViewById(R.id.tvForgotPassword).performClick();
		assertEquals(ForgotPasswordActivity.class.getName(), Host.target(shadowOf(mLogin).getNextStartedActivity()));
	}
}
