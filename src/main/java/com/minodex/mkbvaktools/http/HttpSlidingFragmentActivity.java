/*
 * Sliding-menu counterpart of the HTTP base activities that passes request-service results to the
 * subclass's HttpResponseHandler callbacks. Its receiver is registered only between onResume and
 * onPause. On each broadcast it loads the stored body from shared preferences under the request
 * identifier, tries to parse it as JSON and picks the callback by status code.
 */
package com.minodex.mkbvaktools.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpSlidingFragmentActivity extends SlidingFragmentActivity implements HttpResponseHandler {
	
	private final BroadcastReceiver mHttpResponseReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		    // inspect response and update UI as necessary
			Log.i("httpfragmentactivity", "broadcast received");
			String requestAction = intent.getStringExtra(HttpRequestService.EXTRA_KEY_REQUEST_ACTION);
			String requestId = intent.getStringExtra(HttpRequestService.REQUEST_IDENTIFIER);
			// A missing or already removed key gives an empty string, which then fails JSON
			// parsing.
			String strResponse = getSharedPreferences(HttpRequestService.PREFS_NAME, Context.MODE_PRIVATE).getString(requestId + HttpRequestService.RESPONSE, "");
			int statusCode = intent.getIntExtra(HttpRequestService.STATUS_CODE, 0);
			// Null unless the body parses as a JSON object; file paths and JSON arrays leave it
			// null.
			JSONObject jsonResponse = null;			
			try {
				jsonResponse = new JSONObject(strResponse);
			} catch (JSONException e) {}
			// Only 200 counts as success here; 204 and every other code, including 0 for a
			// transport failure, go to onHttpResponseError.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				Log.i("httpfragmentactivity", "statusCode == 200");
				onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
			} else {
				Log.i("httpfragmentactivity", "statusCode == " + statusCode);
				onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
			}
		}
	};

    public void onResume() {
        super.onResume();
        // The permission argument limits delivery to senders holding the response permission.
        registerReceiver(mHttpResponseReceiver, 
                new IntentFilter(HttpRequestService.BROADCAST_HTTP_RESPONSE), HttpRequestService.PERMISSION_HTTP_RESPONSE, null);
    }
    
    
    public void onPause() {
        // Unregister since the activity is not visible
    	try {
    		// The IllegalArgumentException from a receiver that is not registered is ignored;
    		// responses broadcast while paused are lost.
    		unregisterReceiver(mHttpResponseReceiver);
    	} catch (IllegalArgumentException e) {}
        
        super.onPause();
    }
	

}
