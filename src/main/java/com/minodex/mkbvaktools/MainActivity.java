/*
 * Hosts the main screen: three content fragments (dashboard, vaktools, news) shown one at a time
 * in main_frame, plus left and right sliding menus. showFragmentByTag hides whichever of the three
 * is visible and adds the requested one on first use. It records that fragment's tag in
 * mCurFragmentTag, which is saved in the instance bundle and shown again on every onResume. HTTP
 * callbacks are routed by request action to the vaktools or news fragment, and status 401 or 403
 * leads to a logout dialog that clears credentials and returns to LoginActivity. On destroy the
 * vaktools cache directory is deleted recursively.
 */
package com.minodex.mkbvaktools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.minodex.mkbvaktools.fragments.DashboardFragment;
import com.minodex.mkbvaktools.fragments.NewsMasterFragment;
import com.minodex.mkbvaktools.fragments.VaktoolsMasterFragment;
import com.minodex.mkbvaktools.http.HttpRequestService;
import com.minodex.mkbvaktools.http.HttpResponseHandler;
import com.minodex.mkbvaktools.http.HttpSlidingFragmentActivity;
import com.minodex.mkbvaktools.http.OfflineExceptionHandler;
import com.minodex.mkbvaktools.slidingmenu.LeftSlidingMenu;
import com.minodex.mkbvaktools.slidingmenu.RightSlidingMenu;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class MainActivity extends HttpSlidingFragmentActivity implements OfflineExceptionHandler {
	
	/**  
	 * Variables
	 */
	String mCurFragmentTag;
	/**
	 * Shared by showErrorDialog, which builds it once, and showLogoutDialog, which replaces it on
	 * each call. It holds whichever was created last, and onDestroy dismisses it if showing.
	 */
	private AlertDialog mErrorDialog;
	private AlertDialog noConnectivityDialog;
	
	/**
	 * Request code used when the no-connectivity dialog opens the system settings screen.
	 */
	private final static int REQUEST_CODE_CONNECTIVITY_SETTINGS = 456;
	
	/**
	 * On start
	 */
    @Override
    public void onStart(){
        super.onStart();
        Tracker tracker = EasyTracker.getInstance(this);
        // The screen name is set before the app-view hit so the hit is attributed to this screen.
        tracker.set("&cd", "Android Email Vaktool Screen");
        tracker.send(MapBuilder.createAppView().build());
    }

	/**
	* On create
	*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// sliding menu's
		setBehindContentView(R.layout.left_menu_frame);
		SlidingMenu menu = getSlidingMenu();
		// The "left_menu" tag is how onClick later finds this fragment to move its highlight.
		getSupportFragmentManager().beginTransaction().replace(R.id.left_menu_frame, new LeftSlidingMenu(), "left_menu").commit();
		menu.setSecondaryMenu(R.layout.right_menu_frame);
		getSupportFragmentManager().beginTransaction().replace(R.id.right_menu_frame, new RightSlidingMenu(), "right_menu").commit();
		// The mode starts as LEFT. showFragmentByTag switches it to LEFT_RIGHT only for the news
		// fragment, so the right menu opens only there.
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeEnabled(false);
		
		// listener
		menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			@Override
			public void onClose() {
				// Runs whenever either menu closes. If the news fragment exists, it is reloaded;
				// the cast requires the fragment under that tag to be a NewsMasterFragment.
				Fragment f = getSupportFragmentManager().findFragmentByTag(getString(R.string.frg_tag_news));
				if(f != null) {
					((NewsMasterFragment) f).reload();
				}
			}
		});
		
		// No content fragment is added here. onResume shows mCurFragmentTag, which falls back to
		// the dashboard tag on a fresh start.
		setContentView(R.layout.activity_main);
		
		// Restore cur fragement
		mCurFragmentTag = (savedInstanceState != null) 
							? savedInstanceState.getString("fragment_tag") 
							: getString(R.string.frg_tag_dashboard);
	}
	
	/**
	 * On save instance state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save cur fragment
		outState.putString("fragment_tag", mCurFragmentTag);
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * On resume
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Re-showing on every resume puts the saved or last-chosen fragment back in main_frame
		// after recreation.
		showFragmentByTag(mCurFragmentTag);
	}
	
	/**
	 * On pause. Close the dialog in order to prevent window leaking.
	 */
	@Override
    public void onPause() {
		super.onPause();
		
		// Only the connectivity dialog is dismissed here; mErrorDialog is dismissed in onDestroy.
		if(noConnectivityDialog != null && noConnectivityDialog.isShowing()) {
			noConnectivityDialog.dismiss();
		}
		
    }

	/**
	 * Show the fragment with the given tag, creating it when needed.
	 */
	public void showFragmentByTag(String fragmentTag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
						
        // Hiding and showing happen in the same transaction, so one commit swaps the visible
        // fragment.
        hideAllFragments(fm, ft);
		
		Fragment f = fm.findFragmentByTag(fragmentTag);
		
		// A fragment is created only the first time its tag is shown. Later calls reuse the
		// existing instance with its state.
		if(f == null) {
			f = createFragmentByTag(fragmentTag);
			ft.add(R.id.main_frame, f, fragmentTag);
		}
		
		// change sliding menu mode 
		if(fragmentTag.equals(getString(R.string.frg_tag_news))) {
			getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
		} else {
			getSlidingMenu().setMode(SlidingMenu.LEFT);
		}
		
		ft.show(f);
		ft.commit();
		
		// Stored after the commit is queued; onBackPressed and onSaveInstanceState rely on this
		// value.
		mCurFragmentTag = fragmentTag;
	}
	
	/**
	 * Create a fragment by tag.
	 */
	public Fragment createFragmentByTag(String tag){
		// Tags are compared with the string resources, so callers must pass those exact values.
		// Any other tag yields null.
		return tag.equals(getString(R.string.frg_tag_dashboard)) ? new DashboardFragment() :
			   tag.equals(getString(R.string.frg_tag_vaktools)) ? new VaktoolsMasterFragment() : 
			   tag.equals(getString(R.string.frg_tag_news)) ? new NewsMasterFragment() : null;
	}
	
	/**
	* Hide all visible fragments.
	*/
	public void hideAllFragments(FragmentManager fm, FragmentTransaction ft){
		// Only the three known tags are checked, and a fragment is hidden only if it is currently
		// visible.
		Fragment f = fm.findFragmentByTag(getString(R.string.frg_tag_dashboard));
		if(f != null && f.isVisible()) {
			ft.hide(f);
		}
		f = fm.findFragmentByTag(getString(R.string.frg_tag_vaktools));
		if(f != null && f.isVisible()) {
			ft.hide(f);
		}
		f = fm.findFragmentByTag(getString(R.string.frg_tag_news));
		if(f != null && f.isVisible()) {
			ft.hide(f);
		}
	}
	
	/**
	 *  Handle clicks.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
			// Highlight positions 2 and 3 match the cases in onLeftMenuItemClick, so the left menu
			// marks the screen opened from the dashboard. The cast needs the "left_menu" fragment
			// added in onCreate.
			case R.id.btnDashboardVaktools: {
				// Change menu position
				((LeftSlidingMenu)getSupportFragmentManager().findFragmentByTag("left_menu")).setHighlightedPosition(2);
				// Show frament
				showFragmentByTag(getString(R.string.frg_tag_vaktools));
				break;
			}
			
			case R.id.btnDashboardNews: {
				// Change menu position
				((LeftSlidingMenu)getSupportFragmentManager().findFragmentByTag("left_menu")).setHighlightedPosition(3);
				// Show frament
				showFragmentByTag(getString(R.string.frg_tag_news));
				break;
			}
			
			case R.id.btnDashboardMorePremium: {
				// Open premium webpage in webview
				Intent morePremiumIntent = new Intent(this, WebViewActivity.class);
				morePremiumIntent.putExtra("url", getString(R.string.url_more_premium));
				startActivity(morePremiumIntent);
				break;
			}
			
			case R.id.ivDashboardAction: {
				// Open action webpage in webview
				Intent actionIntent = new Intent(this, WebViewActivity.class);
				actionIntent.putExtra("url", getString(R.string.url_action));
				startActivity(actionIntent);
				break;
			}
		}
	}

	/**
	 * 	Handle on click of a left menu item.
	 */
	public void onLeftMenuItemClick(int position) {
		// Positions 1 to 3 switch fragments, 5 opens the about page and 6 logs out. Any other
		// position, such as 4, only toggles the menu below.
		switch(position) {
			case 1: {
				// Dashboard
				showFragmentByTag(getString(R.string.frg_tag_dashboard));
				break;
			}
			
			case 2: {
				// Vaktools
				showFragmentByTag(getString(R.string.frg_tag_vaktools));
				break;
			}
			
			case 3: {
				// news
				showFragmentByTag(getString(R.string.frg_tag_news));
				break;
			}
			
			case 5: {
				// about mkb app
				Intent aboutAppIntent = new Intent(this, WebViewActivity.class);
				aboutAppIntent.putExtra("url", getString(R.string.url_about_app));
				startActivity(aboutAppIntent);
				break;
			}
			
			case 6: {
				// logout by clearing out the credentials
				Utils.clearCredentials(getApplicationContext());
				// and redirect to login page
				Intent i = new Intent(this, LoginActivity.class);
		        // Clearing the task means Back from the login screen cannot return to this
		        // activity after logout.
		        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				break;
			}
		}
		
		// Runs for every position, so the menu closes after any choice.
		getSlidingMenu().toggle(true);
	}

	/**
	 * HTTP response success callback.
	 */
	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		// vaktools
		if(requestAction.equals(HttpRequestService.ACTION_GET_PRACTICE_AREAS) || requestAction.equals(HttpRequestService.ACTION_GET_VAKTOOLS)){ 
			// Practice-area and vaktools results go to the vaktools fragment; news and
			// settings-post results go to the news fragment. Other actions are ignored, and each
			// target must implement HttpResponseHandler.
			Fragment f = getSupportFragmentManager().findFragmentByTag(getString(R.string.frg_tag_vaktools));
			if(f != null) {
				((HttpResponseHandler)f).onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
			}
			
		// news
		} else if(requestAction.equals(HttpRequestService.ACTION_GET_NEWS) || requestAction.equals(HttpRequestService.ACTION_POST_SETTINGS)) { 
			Fragment f = getSupportFragmentManager().findFragmentByTag(getString(R.string.frg_tag_news));
			if(f != null) {
				((HttpResponseHandler)f).onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
			}
			
		} 
	}
	
	/**
	 * HTTP response error callback.
	 */
	@Override
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
		// vaktools
		if(requestAction.equals(HttpRequestService.ACTION_GET_PRACTICE_AREAS) || requestAction.equals(HttpRequestService.ACTION_GET_VAKTOOLS)){ 
			Fragment f = getSupportFragmentManager().findFragmentByTag(getString(R.string.frg_tag_vaktools));
			if(f != null) {
				((HttpResponseHandler)f).onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
			}
			
			// The fragment is told first, then a dialog is shown: 401 or 403 gives the logout
			// dialog, and any other code, such as 500, gives the generic error.
			if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
				showLogoutDialog();
			} else {
				showErrorDialog();
			}
			
		// news
		} else if(requestAction.equals(HttpRequestService.ACTION_GET_NEWS)) {
			// Only ACTION_GET_NEWS errors match this branch. Unlike the success path,
			// ACTION_POST_SETTINGS errors match neither branch and get no handling here.
			Fragment f = getSupportFragmentManager().findFragmentByTag(getString(R.string.frg_tag_news));
			if(f != null) {
				((HttpResponseHandler)f).onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
			}
			
			if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
				showLogoutDialog();
			} else {
				showErrorDialog();
			}
		} 
	}

	/**
	 * On menu click
	 */
	public void onMenuClick(View v) {
		getSlidingMenu().showMenu();
	}

	/**
	 * On settings clicked
	 */
	public void onSettingsClick(View v) {
		getSlidingMenu().showSecondaryMenu(true);
	}
	
	/**
	 * Toggle menu on press menu button
	 */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Returning false keeps the options menu from showing, so each menu-key press only toggles
    	// the sliding menu.
    	getSlidingMenu().toggle();
        return false;
    }
    
    /**
     * On back pressed
     */
    @Override
    public void onBackPressed() {
    	// The vaktools fragment gets the first chance, to step back inside itself. If it does not
    	// handle Back, any non-dashboard screen returns to the dashboard, and only the dashboard
    	// uses the default action. For example: news, Back goes to the dashboard, Back again
    	// leaves the activity.
    	boolean handled = false;
    	// ask vaktool master fragment if we can go back to overview of practice areas
    	if(mCurFragmentTag.equals(getString(R.string.frg_tag_vaktools))) {
    		Fragment f = getSupportFragmentManager().findFragmentByTag(getString(R.string.frg_tag_vaktools));
			if(f != null) {
				handled = ((VaktoolsMasterFragment)f).onBackPressed();
			}
    	} 
    	if(!handled) {
	    	// when not handled let current fragment show the dashboard
	    	if(!mCurFragmentTag.equals(getString(R.string.frg_tag_dashboard))) {
	    		Log.i("", "show dashboard");
	    		showFragmentByTag(getString(R.string.frg_tag_dashboard));
	    	} else { 
		    	// if current fragment is the dashboard, continue with default action
		    	super.onBackPressed();
	    	} 
    	}
    }
    
    /**
     * Clear the cache when activity is destroyed
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if (mErrorDialog != null && mErrorDialog.isShowing()) {
    		mErrorDialog.dismiss();
    	}
    	// Any failure while trimming is caught and logged, so destroy always completes.
    	try {
    	    // clear the cache to prevent the application from eating too much disk space
        	trimCache(getApplicationContext());
    	} catch (Exception e) {
    	    e.printStackTrace();
    	}
    }
    
    /**
     * Skips the delete when the cache directory is null or not a directory. It logs whether
     * deleteDir succeeded and swallows any exception.
     */
    public static void trimCache(Context context) {
    	Log.i("", "trim cache");
    	try {
    		File dir = Utils.getVaktoolsCacheDir();

    		if (dir != null && dir.isDirectory()) {
    			if(deleteDir(dir)) {
    				Log.i("", "getrimmed");
    			} else {
    				Log.e("", "mislukt");
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Deletes depth-first because File.delete removes only empty directories. For example, with
     * cache/a/b.txt it deletes b.txt, then a, then cache. It stops at the first child that fails
     * and returns false, leaving the remaining entries.
     */
    public static boolean deleteDir(File dir) {
    	if (dir != null && dir.isDirectory()) {
    		String[] children = dir.list();
    		for (int i = 0; i < children.length; i++) {
    			boolean success = deleteDir(new File(dir, children[i]));
    			if (!success) {
    				return false;
    			}
    		}
    	}
    	return dir.delete();
    }    
		 
	/**
	 * Show no connectivity dialog
	 */
	private void showNoConnectivityDialog(){
		// Built once and reused. OK and Cancel both forward the offline event to the fragments
		// before acting.
		if (noConnectivityDialog == null){
			noConnectivityDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.no_connectivity_dialog_title)
			    .setMessage(R.string.no_connectivity_dialog_message)
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    	@Override
					public void onClick(DialogInterface dialog, int id) {
			    		// The fragments are notified before the settings screen opens.
			    		sendOfflineExceptionToFragments();
			    		// launch settings screen for result 
			    		MainActivity.this.startActivityForResult(
			    				new Intent(android.provider.Settings.ACTION_SETTINGS), 
			    				REQUEST_CODE_CONNECTIVITY_SETTINGS);
			    	}
			    })
			    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			    	@Override
					public void onClick(DialogInterface dialog, int id) {
			    		sendOfflineExceptionToFragments();
			    		// cancel() also fires the cancel listener below, so this path forwards the
			    		// offline event to the fragments a second time.
			    		dialog.cancel();
			    	}
			    })
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
			    	@Override
					public void onCancel(DialogInterface dialog) {
			    		sendOfflineExceptionToFragments();
			    	}
			    })
			    .create(); 
		}
		noConnectivityDialog.show();
	}
	
	/**
	 * Handle offline exception.
	 */
	@Override
	public void handleOfflineException() {
		// Only shows the dialog; the fragments are notified when the user answers or cancels it.
		showNoConnectivityDialog();
	}
	
	/**
	 * Pass the offline exception on to the fragments.
	 */
	public void sendOfflineExceptionToFragments() {
		// Each fragment that exists must implement OfflineExceptionHandler; missing fragments are
		// skipped.
		Fragment f = getSupportFragmentManager().findFragmentByTag(getString(R.string.frg_tag_vaktools));
		if(f != null) {
			((OfflineExceptionHandler)f).handleOfflineException();
		}
		
		Fragment f1 = getSupportFragmentManager().findFragmentByTag(getString(R.string.frg_tag_news));
		if(f1 != null) {
			((OfflineExceptionHandler)f1).handleOfflineException();
		}
	}

	/**
	 * Show a default error dialog.
	 */
	private void showErrorDialog() {
		// Built once with a fixed title and message, then reused on later calls.
		if(mErrorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setTitle(R.string.default_error_title)
				.setMessage(R.string.default_error_msg)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }});
			mErrorDialog = builder.create();
		}

		mErrorDialog.show();
	}	 
	
	/**
	 * Show a logout error dialog.
	 */
	private void showLogoutDialog() {
		// A new dialog is built on every call and stored in mErrorDialog. OK and cancel (Back or
		// touching outside) both clear the credentials and restart LoginActivity in a cleared
		// task.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setTitle(R.string.logout_error_title)
			.setMessage(R.string.logout_error_msg)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// remove login credentials
					Utils.clearCredentials(getApplicationContext());
					// redirect to login page
					Intent i = new Intent(MainActivity.this, LoginActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// remove login credentials
					Utils.clearCredentials(getApplicationContext());
					// redirect to login page
					Intent i = new Intent(MainActivity.this, LoginActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
				}
			});
		mErrorDialog = builder.create();
		mErrorDialog.show();
	}
}
