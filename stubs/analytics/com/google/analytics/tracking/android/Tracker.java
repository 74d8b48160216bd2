/*
 * Stand-in for the analytics library (see README, stubs/): a tracker keeps the fields that are
 * set on it and writes each hit it is sent to the log. Nothing leaves the machine.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final Map<String, String> mFields = new HashMap<String, String>();

	public void set(String key, String value) {
		mFields.put(key, value);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(mFields);
		hit.putAll(params);
		Log.i("Analytics", "hit " + hit);
	}
}
