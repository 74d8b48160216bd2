/*
 * Callbacks the HTTP base activities call for each response: success for accepted status codes,
 * error for all others.
 */
package com.minodex.mkbvaktools.http;

import android.content.Intent;

import org.json.JSONObject;

public interface HttpResponseHandler {
	
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent);
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent);

}
