/*
 * Static entry points that turn app actions into HttpRequestService intents and follow them
 * through. Most request methods check connectivity, which can throw OfflineException. They build a
 * URL, usually the api_baseurl string resource plus a path, encode parameters as a form-style
 * string and attach action-specific extras that the service copies into its response broadcast,
 * then start the service. handleResponse sends that broadcast ordered and limited to this package,
 * then deletes the stored body. isRequestingAction and cancelAllRequests read and wipe the shared
 * pending-request state.
 */
package com.minodex.mkbvaktools.http;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.minodex.mkbvaktools.R;
import com.minodex.mkbvaktools.Utils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public abstract class HttpRequestServiceHelper {
	
	private static final String TAG = "HttpRequestServiceHelper";
	
	/*
	 * Search string
	 */
	public static final String SEARCH_STRING = "searchstring";
	
	private static String getBaseUrl(final Context appContext) {
	
		return appContext.getResources().getString(R.string.api_baseurl);
	}

	/**
	 * Params stays separate from the URL; the service makes it a query string or a request body
	 * depending on requestType.
	 */
	private static Intent buildIntent(Context appContext, String requestAction, int requestType, String url, String params) {
		Intent intent = new Intent(appContext, HttpRequestService.class);
		intent.putExtra(HttpRequestService.EXTRA_KEY_REQUEST_ACTION, requestAction);
	    intent.putExtra(HttpRequestService.EXTRA_KEY_REQUEST_TYPE, requestType);	    
	    intent.putExtra(HttpRequestService.EXTRA_KEY_URL, url);
	    intent.putExtra(HttpRequestService.EXTRA_KEY_PARAMS, params);
	    
	    return intent;
	}

	/**
	 * Takes a complete URL rather than a path under the base URL; fileName names the file the
	 * service writes in the vaktools cache directory.
	 */
	public static void downloadVaktoolFile(Context appContext, int vaktoolId, String fileName, String urlpath) throws OfflineException{
		checkOnline(appContext);
		Intent intent = buildIntent(appContext, HttpRequestService.ACTION_GET_VAKTOOL_FILE, HttpRequestService.REQUEST_TYPE_GET, urlpath, null);
	    intent.putExtra("vaktoolId", vaktoolId);
	    intent.putExtra("fileName", fileName);
		appContext.startService(intent);
	}
	
	public static void postFollowVaktool(Context appContext, int vaktoolId, boolean follow) throws OfflineException {
		
		checkOnline(appContext);
		
	    String urlpath = HttpRequestServiceHelper.getBaseUrl(appContext);
	    urlpath += "/tools/follow/" + vaktoolId;
	    // The id is sent both in the path and in the body; follow is sent as on or off.
	    String params = "id" + "=" + vaktoolId;
	    params += "&" + "follow" + "=" + (follow ? "on" : "off");
	    
		Intent intent = buildIntent(appContext, HttpRequestService.ACTION_POST_FOLLOW_VAKTOOL, HttpRequestService.REQUEST_TYPE_POST, urlpath, params);
	    intent.putExtra("vaktoolId", vaktoolId);
	    intent.putExtra("follow", follow);
		appContext.startService(intent);

	}

	public static void mailVaktool(Context appContext, int vaktoolId, String email) throws OfflineException {
		
		checkOnline(appContext);
		
	    String urlpath = HttpRequestServiceHelper.getBaseUrl(appContext);
	    urlpath += "/tools/mail/" + vaktoolId;
	    String params = "id" + "=" + vaktoolId;
	    // Uri.encode escapes the address so characters such as + or & cannot split the form
	    // string.
	    params += "&" + "email" + "=" + Uri.encode(email);
	    
		Intent intent = buildIntent(appContext, HttpRequestService.ACTION_EMAIL_VAKTOOL, HttpRequestService.REQUEST_TYPE_POST, urlpath, params);
	    intent.putExtra("vaktoolId", vaktoolId);
		appContext.startService(intent);
		
	}

	public static void resetPassword(Context appContext, String email) throws OfflineException {

		checkOnline(appContext);
		
	    String urlpath = HttpRequestServiceHelper.getBaseUrl(appContext);
	    urlpath += "/account/password/reset";
	    String params = "email=" + Uri.encode(email);
	    
		Intent intent = buildIntent(appContext, HttpRequestService.ACTION_RESET_PASSWORD, HttpRequestService.REQUEST_TYPE_POST, urlpath, params);
		appContext.startService(intent);

	}
	
	public static void getVaktoolsBySearchInPracticeAreaFromOffset(Context appContext, String searchString, int practiceAreaId, int offset) throws OfflineException {
		
		checkOnline(appContext);
		
	    String urlpath = HttpRequestServiceHelper.getBaseUrl(appContext);
	    // An empty search lists tools instead of searching, yet q is still sent, as q= with no
	    // value.
	    if (searchString.isEmpty()) {
	    	urlpath += "/tools";
	    } else {
	    	urlpath += "/tools/search";	    	
	    }
	    String encodedSearch;
	    try {
			encodedSearch = URLEncoder.encode(searchString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
	    String params = "q" + "=" + encodedSearch;
	    params += "&" + "offset" + "=" + offset;
	    // A practiceAreaId above 0 filters by area, -1 sorts by popularity, and 0 or other
	    // negatives add neither; search boiler, area 3, offset 20 gives /tools/search with
	    // q=boiler&offset=20&practice_area=3.
	    if (practiceAreaId > 0) params += "&" + "practice_area" + "=" + practiceAreaId;
	    if (practiceAreaId == -1) params += "&" + "sort" + "=" + "popular";
	    
		Intent intent = buildIntent(appContext, HttpRequestService.ACTION_GET_VAKTOOLS, HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
	    // The offset extra comes back in the response broadcast so receivers know which page
	    // arrived.
	    intent.putExtra("offset", offset);
		appContext.startService(intent);

	}
	
	public static void getNewsFromOffset(Context appContext, int offset) throws OfflineException {
		
		checkOnline(appContext);
		
	    String urlpath = HttpRequestServiceHelper.getBaseUrl(appContext);
	    urlpath += "/news";
	    String params = "offset=" + offset;
	    // Each enabled portal adds a repeated portals[] key; portals p1 and p2 give
	    // offset=0&portals[]=p1&portals[]=p2, and null adds nothing.
	    String[] portals = Utils.getEnabledPortals(appContext);
	    if (portals != null) {
	    	for (int i = 0; i < portals.length; i++) {
	    		params += "&portals[]=" + portals[i];	    		
	    	}
	    }
	    
		Intent intent = buildIntent(appContext, HttpRequestService.ACTION_GET_NEWS, HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
	    intent.putExtra("offset", offset);
		appContext.startService(intent);
	    
	}

	/**
	 * Unlike the other senders it never calls checkOnline and declares no OfflineException; when
	 * offline, the service reports status 0.
	 */
	public static void postSettings(Context appContext) {

	    String urlpath = HttpRequestServiceHelper.getBaseUrl(appContext);
	    urlpath += "/account/settings";
	    String params = "sort[tools]=created";
	    String[] portals = Utils.getEnabledPortals(appContext);
	    if (portals != null) {
	    	for (int i = 0; i < portals.length; i++) {
	    		params += "&portals[]=" + portals[i];	    		
	    	}
	    }
	    
		Intent intent = buildIntent(appContext, HttpRequestService.ACTION_POST_SETTINGS, HttpRequestService.REQUEST_TYPE_POST, urlpath, params);
		appContext.startService(intent);
		
	}

	/**
	 * Only ACTION_GET_SETTINGS and ACTION_GET_PRACTICE_AREAS map to a URL; other actions are
	 * logged and dropped without starting the service, though connectivity is checked first.
	 */
	public static void getByRequestAction(Context appContext, String requestAction) throws OfflineException {
		
		checkOnline(appContext);
		
	    String urlpath = getBaseUrl(appContext);	    
	    
	    if (requestAction.equals(HttpRequestService.ACTION_GET_SETTINGS)) {
		    urlpath += "/account/settings";
		    Log.i(TAG, "Go: " + urlpath);
	    } else if (requestAction.equals(HttpRequestService.ACTION_GET_PRACTICE_AREAS)) {
		    urlpath += "/tools/practice_areas";
		    Log.i(TAG, "Go: " + urlpath);
	    } else {
	    	Log.e(TAG, "No url found for action " + requestAction);
	    	return;
	    }
	    
		Intent intent = buildIntent(appContext, requestAction, HttpRequestService.REQUEST_TYPE_GET, urlpath, null);
		appContext.startService(intent);
		
	}

	/**
	 * Clears the whole file: counters, in-flight flags and stored bodies. Intents already queued
	 * still run, and a body wiped before its receivers read it reaches them as an empty string.
	 */
	public static void cancelAllRequests(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(HttpRequestService.PREFS_NAME, Context.MODE_PRIVATE);
		prefs.edit().clear().commit();
	}
	
	/**
	 * True while at least one started intent for the action has neither finished nor been dropped
	 * as a duplicate.
	 */
	public static boolean isRequestingAction(Context c, String requestAction) {
		SharedPreferences prefs = c.getSharedPreferences(HttpRequestService.PREFS_NAME, Context.MODE_PRIVATE);
		return (prefs.getInt(requestAction, 0) > 0);
	}
	
	public static void handleResponse(final Context appContext, Intent intent) {
 	    // Final so the cleanup receiver can rebuild the same key the service wrote.
 	    final String requestId = intent.getStringExtra(HttpRequestService.REQUEST_IDENTIFIER);
 	    int statusCode = intent.getIntExtra(HttpRequestService.STATUS_CODE, 0);
 	    if (statusCode == HttpURLConnection.HTTP_OK) {
 	    	
 	    }
 	    
 	    // Removes the stored response once all receivers have handled the broadcast
 	    BroadcastReceiver cleanupReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				context.getSharedPreferences(HttpRequestService.PREFS_NAME, Context.MODE_PRIVATE).edit().remove(requestId + HttpRequestService.RESPONSE).commit();
			}
		};
 	
		
		// Limits delivery to receivers inside this app's package.
		intent.setPackage(appContext.getPackageName());
		// The cleanup runs as the result receiver, after every ordered receiver; an activity that
		// is paused at this moment never gets the body.
		appContext.sendOrderedBroadcast(intent, null, cleanupReceiver, null, Activity.RESULT_OK, null, null);
	}
	
	public static class OfflineException extends Exception {
		// Default Serial version UID
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Never returns false: it returns true when a network is connected or connecting and otherwise
	 * throws, so callers stop before starting the service.
	 */
	public static boolean checkOnline(Context context) throws OfflineException {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		    return true;
		}
		throw new OfflineException();
	}

}
