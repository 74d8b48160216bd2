/*
 * Stand-in for the analytics library (see README, stubs/): the field names the app uses.
 */
package com.google.analytics.tracking.android;

public class Fields {
	public static final String SCREEN_NAME = "&cd";
}
