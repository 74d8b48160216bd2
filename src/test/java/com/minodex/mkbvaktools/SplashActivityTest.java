/*
 * Checks where the splash screen leads, based on stored state. With nothing stored it opens the
 * intro. Once the skip-intro flag is set it opens login. Once credentials are stored as well it
 * opens main. Each case waits for the splash to start its next activity.
 */
package com.minodex.mkbvaktools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private String nextScreenAfterSplash() throws InterruptedException {
		// A new splash for each call, so each one reads the prefs as they stand at that moment.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Waits up to 5000 ms, which covers the splash delay checked below.
		Intent next = Host.waitForNextActivity(splash, 5000);
		// Finished, so Back never returns to the splash.
		assertTrue(splash.isFinishing());
		return next.getComponent().getClassName();
	}

	@Test
	public void splashOpensIntroThenLoginThenMainAfterItsWait() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		long start = System.currentTimeMillis();
		assertEquals(IntroActivity.class.getName(), nextScreenAfterSplash());
		// At least 2000 ms pass before the splash moves on.
		assertTrue(System.currentTimeMillis() - start >= 2000);

		Utils.getSharedPrefs(context).edit().putBoolean(Utils.PREFS_KEY_SKIP_INTRO, true).commit();
		assertEquals(LoginActivity.class.getName(), nextScreenAfterSplash());

		// Skip-intro stays set from the step above, so only the credentials differ here.
		Utils.setCredentials(context, "anna@example.com", "geheim");
		assertEquals(MainActivity.class.getName(), nextScreenAfterSplash());
	}
}
