package com.minodex.mkbvaktools.model;

import android.content.Context;

import com.minodex.mkbvaktools.http.HttpRequestService;
import com.minodex.mkbvaktools.http.HttpRequestServiceHelper;
import com.minodex.mkbvaktools.http.OfflineExceptionHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Practice areas data controller
 */
public class PracticeAreaDataController {
	
	/**
	 * Must implement OfflineExceptionHandler, or the cast on going offline fails.
	 */
	private Context activity;
	public  ArrayList<PracticeArea> practiceAreaList;
	/**
	 * Sum of numVaktools over the areas in the latest response.
	 */
	public  int totalNumVaktoolsFound;    // total number of vaktools found in all practice areas together

	public  boolean refreshingData;

	public PracticeAreaDataController(Context activity) {
		this.activity = activity;
		practiceAreaList = new ArrayList<PracticeArea>();
		totalNumVaktoolsFound = 0;
		refreshingData = false;
	}
	
	/**
	 * Returns the number of practice areas
	 * @return int number of practice area objects
	 */
	public int getSize() {
		return (practiceAreaList == null) ? 0 : practiceAreaList.size();
	}
	
	/**
	 * Get practice area object in current list at index
	 * @param index current index of practice area in the list
	 * @return <code>PracticeArea</code> at index
	 */
	public PracticeArea getObjectAtIndex(int index) {
		return practiceAreaList.get(index);
	}

	/**
	 * Request practice areas data from server
	 */
	public void refreshData() {
		// Ignores calls while a request is pending; the flag is cleared only by a process method.
		if (refreshingData) {
			return;
		}
		
		refreshingData = true;
		try {
			// This data is not paged: all areas arrive in one response.
			HttpRequestServiceHelper.getByRequestAction(this.activity.getApplicationContext(), HttpRequestService.ACTION_GET_PRACTICE_AREAS);   // response is caught by receiver
		} catch (HttpRequestServiceHelper.OfflineException e) {
			processRefreshedDataError();
			OfflineExceptionHandler exceptionHandler = (OfflineExceptionHandler)activity;
			exceptionHandler.handleOfflineException();				
		}
	}

	/**
	 * Fill practice areas list from JSON and update total number of vaktools
	 * @param jsonResponse JSON object with practice area data
	 */
	public void processRefreshedDataSuccess(JSONObject jsonResponse) {
		
		// populate list and calculate total number of vaktools
		try {
			JSONArray jsonArray = jsonResponse.getJSONArray("entities");
			// Reset together with the list so a repeated refresh doesn't double-count. After a
			// parse failure, both cover only the areas before the bad entry.
			totalNumVaktoolsFound = 0;
			practiceAreaList.clear();
			for (int i=0; i<jsonArray.length(); i++) {
				PracticeArea practiceArea = new PracticeArea(jsonArray.getJSONObject(i));
				practiceAreaList.add(practiceArea);
				totalNumVaktoolsFound += practiceArea.numVaktools;
			}
			refreshingData = false;
		} catch (JSONException e) {
			e.printStackTrace();
			processRefreshedDataError();
		}
	}
	
	public void processRefreshedDataError() {
		// no success: keep refreshing enabled
		refreshingData = false;
	}

}
