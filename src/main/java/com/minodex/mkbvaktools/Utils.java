package com.minodex.mkbvaktools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;

public abstract class Utils {
	
	// Key names within SharedPreferences that are used throughout the app
	public static final String PREFS_KEY_EMAIL = "email";
	public static final String PREFS_KEY_PASSWORD = "password";
	public static final String PREFS_KEY_PORTALS = "enabledPortals";
	public static final String PREFS_KEY_PORTALS_CHANGED = "enabledPortalsChanged";
	public static final String PREFS_KEY_SKIP_INTRO = "skipIntro";
	public static final String PREFS_KEY_SHOW_NEWS_OVERLAY = "showNewsOverlay";
	public static final String PREFS_KEY_NEWS_ITEMS = "newsItemsForPager";
	public static final String PREFS_KEY_VAKTOOL_ITEMS = "vaktoolItemsForPager";
	public static final String PREFS_KEY_RECENT_SEARCHES = "recentSearchStrings";
	
	// Name of the preferences file and icon resources per vaktool type
	private static final String PREFS_NAME = "AppPrefs";
	private static final Map<String, Integer> vaktoolTypeIconResourceIds;

	// Constants for manipulating saved string storage
	private static String RECENT_SEARCH_DIVIDER = "%@%";
	private static String PORTAL_DIVIDER = ",";
	
	
	// Static initializer for dictionaries that won't be changed later
	static {
		vaktoolTypeIconResourceIds = new HashMap<String, Integer>();
		vaktoolTypeIconResourceIds.put("Begrippenlijsten", R.drawable.vaktool_begrippenlijsten);
		vaktoolTypeIconResourceIds.put("Checklists", R.drawable.vaktool_checklists);
		vaktoolTypeIconResourceIds.put("E-learning", R.drawable.vaktool_elearning);
		vaktoolTypeIconResourceIds.put("Formulieren", R.drawable.vaktool_formulieren);
		vaktoolTypeIconResourceIds.put("Kengetallen", R.drawable.vaktool_kengetallen);
		vaktoolTypeIconResourceIds.put("Maatwerkbrieven", R.drawable.vaktool_maatwerkbrieven);
		vaktoolTypeIconResourceIds.put("Naslagwerken", R.drawable.vaktool_naslagwerken);
		vaktoolTypeIconResourceIds.put("Overeenkomsten", R.drawable.vaktool_overeenkomsten);
		vaktoolTypeIconResourceIds.put("Posters", R.drawable.vaktool_posters);
		vaktoolTypeIconResourceIds.put("Protocollen", R.drawable.vaktool_protocollen);
		vaktoolTypeIconResourceIds.put("Reglementen", R.drawable.vaktool_reglementen);
		vaktoolTypeIconResourceIds.put("Rekentools", R.drawable.vaktool_rekentools);
		vaktoolTypeIconResourceIds.put("Stappenplannen", R.drawable.vaktool_stappenplannen);
		vaktoolTypeIconResourceIds.put("Statuten", R.drawable.vaktool_statuten);
		vaktoolTypeIconResourceIds.put("Trajectenindex", R.drawable.vaktool_trajectenindex);
		vaktoolTypeIconResourceIds.put("Vergelijkingen", R.drawable.vaktool_vergelijkingen);
		vaktoolTypeIconResourceIds.put("Kalenders", R.drawable.vaktool_kalenders);
	}
	
	
	// Static method to acquire the appropriate resource ID for the icon of a certain type of vaktool
	public static int getVaktoolTypeIconResourceId(String vaktoolType) {
		return (vaktoolTypeIconResourceIds.containsKey(vaktoolType) ? vaktoolTypeIconResourceIds.get(vaktoolType) : 0);
	}
	
	
	// Static method to acquire the previously entered search strings, stored in SharedPreferences
	public static String[] getRecentSearchStrings(Context appContext) {
		SharedPreferences settings = getSharedPrefs(appContext);
		String strRecentStrings = settings.getString(PREFS_KEY_RECENT_SEARCHES, null);
		return (strRecentStrings == null ? new String[0] : strRecentStrings.split(RECENT_SEARCH_DIVIDER));
	}
	
	
	// Static method to add a recently entered search string; keeps at most 20, newest first
	public static void addRecentSearchString(Context appContext, String newSearchString) {
		SharedPreferences settings = getSharedPrefs(appContext);
		String strRecentStrings = settings.getString(PREFS_KEY_RECENT_SEARCHES, null);

		if (strRecentStrings == null) {
			settings.edit().putString(PREFS_KEY_RECENT_SEARCHES, newSearchString).commit();
		} else {
			String[] arRecentStrings = strRecentStrings.split(RECENT_SEARCH_DIVIDER);
			if (!Arrays.asList(arRecentStrings).contains(newSearchString)) {
				if (arRecentStrings.length >= 20) {
					strRecentStrings = "";
					for (int i = 0; i < 19; i++) {
						if (i != 0) {
							strRecentStrings += RECENT_SEARCH_DIVIDER;
						}
						strRecentStrings += arRecentStrings[i];
					}
				}
				settings.edit().putString(PREFS_KEY_RECENT_SEARCHES, newSearchString + RECENT_SEARCH_DIVIDER + strRecentStrings).commit();
			}
		}
	}
	
	
	// Static method to access the shared preferences file of the app
	public static SharedPreferences getSharedPrefs(Context appContext) {
		return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	// Static method to clear the stored email and password
	public static void clearCredentials(Context appContext) {
		getSharedPrefs(appContext).edit()
				.remove(PREFS_KEY_EMAIL)
				.remove(PREFS_KEY_PASSWORD)
					.commit();
	}
	
	// Static method to store credentials given by user in shared preferences file
	public static void setCredentials(Context appContext, String email, String password) {
		getSharedPrefs(appContext).edit()
				.putString(PREFS_KEY_EMAIL, email)
				.putString(PREFS_KEY_PASSWORD, password)
					.commit();
	}
	
	// Static method check whether the user has logged in
	public static boolean isLoggedIn(Context appContext) {
		SharedPreferences prefs = getSharedPrefs(appContext);
		return (prefs.getString(PREFS_KEY_EMAIL, null) != null && prefs.getString(PREFS_KEY_PASSWORD, null) != null);
	}
	
	// Static method to return the email address of the logged in user, if logged in as a user
	public static String getLoggedInEmail(Context appContext) {
		return getSharedPrefs(appContext).getString(PREFS_KEY_EMAIL, "");
	}
	
	// Static method to return the external storage directory for caching downloaded vaktools
	public static File getVaktoolsCacheDir() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VaktoolsCache");
	}
	
	// Static method to return the ID's from saved preferences of which portals the user has selected
	public static String[] getEnabledPortals(Context appContext) {
		SharedPreferences prefs = getSharedPrefs(appContext);
		String strEnabledPortals = prefs.getString(PREFS_KEY_PORTALS, null);
		return (strEnabledPortals == null || strEnabledPortals.isEmpty() ? new String[0] : strEnabledPortals.split(PORTAL_DIVIDER));
	}
	
	// Static method to set the enabledPortals settings for the app from a JSON array of id's
	public static void setEnabledPortals(Context appContext, JSONArray portals) {
		String portalString = portals.toString();
		portalString = portalString.substring(1, portalString.length()-1);
		getSharedPrefs(appContext).edit()
    		.putString(PREFS_KEY_PORTALS, portalString)
    			.commit();
		
		setPortalsHaveChanged(appContext, true);
	}
	
	// Static method to set the enabledPortals settings for the app from a set of id's
	public static void setEnabledPortals(Context appContext, HashSet<Integer> portals) {
		String portalString = "";
		for (Integer portal : portals) {
			portalString += portal + ",";
		}
		if (!portalString.isEmpty()) {
			portalString = portalString.substring(0, portalString.length()-1);
		}
		getSharedPrefs(appContext).edit()
			.putString(PREFS_KEY_PORTALS, portalString)
				.commit();
		
		setPortalsHaveChanged(appContext, true);
	}
	
	// Static method to query the saved preferences whether or not the portals have changed
	public static boolean getPortalsHaveChanged(Context appContext) {
		SharedPreferences settings = getSharedPrefs(appContext);
		return settings.getBoolean(PREFS_KEY_PORTALS_CHANGED, false);
	}
	
	// Static method to write to the saved preferences whether or not the portals have changed
	public static void setPortalsHaveChanged(Context appContext, boolean hasChanged) {
		SharedPreferences settings = getSharedPrefs(appContext);
		settings.edit().putBoolean(PREFS_KEY_PORTALS_CHANGED, hasChanged).commit();
	}
	
	public static boolean getShowNewsOverlay(Context appContext) {
		return getSharedPrefs(appContext).getBoolean(PREFS_KEY_SHOW_NEWS_OVERLAY, false);
	}
	public static void setShowNewsOverlay(Context appContext, boolean showOverlay) {
		getSharedPrefs(appContext).edit().putBoolean(PREFS_KEY_SHOW_NEWS_OVERLAY, showOverlay).commit();
	}
	
	public static void storeNewsItemsForPager(Context appContext, String fullNewsItems) {
		getSharedPrefs(appContext).edit().putString(PREFS_KEY_NEWS_ITEMS, fullNewsItems).commit();
	}
	public static String getNewsItemsForPager(Context appContext) {
		return getSharedPrefs(appContext).getString(PREFS_KEY_NEWS_ITEMS, null);
	}
	public static void clearNewsItemsForPager(Context appContext) {
		getSharedPrefs(appContext).edit().remove(PREFS_KEY_NEWS_ITEMS).commit();
	}
	public static void storeVaktoolItemsForPager(Context appContext, String fullVaktoolItems) {
		getSharedPrefs(appContext).edit().putString(PREFS_KEY_VAKTOOL_ITEMS, fullVaktoolItems).commit();
	}
	public static String getVaktoolItemsForPager(Context appContext) {
		return getSharedPrefs(appContext).getString(PREFS_KEY_VAKTOOL_ITEMS, null);
	}
	public static void clearVaktoolItemsForPager(Context appContext) {
		getSharedPrefs(appContext).edit().remove(PREFS_KEY_VAKTOOL_ITEMS).commit();
	}
}
