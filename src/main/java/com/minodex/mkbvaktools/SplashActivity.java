/*
 * Shows a splash screen for at least MIN_LOADING_TIME, then routes to the main screen, the intro
 * or the login screen. Each onResume starts a fresh WaitSplashTask that sleeps off the delay, and
 * onPause cancels it, so leaving and returning restarts the full wait. When the task completes
 * uncancelled it picks MainActivity for a logged-in user, otherwise IntroActivity unless the
 * skip-intro preference is set, then LoginActivity, and finishes the splash so back does not
 * return to it.
 */
package com.minodex.mkbvaktools;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class SplashActivity extends Activity {
	/**
	 * Milliseconds the splash stays up.
	 */
	private static final int MIN_LOADING_TIME = 2000;
	
	WaitSplashTask mWaitSplashTask;
	
	@Override
	public void onStart() {
		super.onStart();
		// Xtra analytics, get an instance of the Easy Tracker
	    Tracker easyTracker = EasyTracker.getInstance(this);

	    // Set screen name; cd
	    easyTracker.set("&cd", "Android Splash Screen");
	    // Send a screenview.
	    easyTracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		mWaitSplashTask = new WaitSplashTask();
		mWaitSplashTask.execute();
	}
	
    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) interrupts the sleeping thread, and a cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so a paused splash never navigates.
        mWaitSplashTask.cancel(true);
    }

	private class WaitSplashTask extends AsyncTask<Void, Void, Void> {	

		@Override
		protected Void doInBackground(Void... params) {
			try {
			    // An interrupt ends the wait early without an error.
			    Thread.sleep(MIN_LOADING_TIME);
			} catch(InterruptedException ex) {
			    //do nothing
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (!isCancelled()) {	
				Class<?> c;
				
				if (Utils.isLoggedIn(getApplicationContext())) {
					c = MainActivity.class;
				}
				else {
					SharedPreferences prefs = Utils.getSharedPrefs(getApplicationContext());
					// Defaults to false, so the intro shows until the preference is set.
					boolean skipIntro = prefs.getBoolean(Utils.PREFS_KEY_SKIP_INTRO, false);
					
					if (!skipIntro) {
						c = IntroActivity.class;						
					}
					else {
						c = LoginActivity.class;
					}
				}
				
				Intent i = new Intent(getApplicationContext(), c);
				
				startActivity(i);
			    SplashActivity.this.finish();  
			}
		}
	}
}
