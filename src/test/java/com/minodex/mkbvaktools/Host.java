package com.minodex.mkbvaktools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

/** The host's part in the tests: what the device would do for the app between its own steps. */
public final class Host {

	private Host() {
	}

	/** Runs the main looper until the activity starts another one, as a device would while waiting. */
	public static Intent waitForNextActivity(Activity activity, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		Intent next;
		while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return next;
	}
}
