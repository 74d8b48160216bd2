package com.minodex.mkbvaktools.model;

import android.content.Context;
import android.util.Log;

import com.minodex.mkbvaktools.http.HttpRequestServiceHelper;
import com.minodex.mkbvaktools.http.OfflineExceptionHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vaktools data controller
 */
public class VaktoolDataController {
	
	/**
	 * Must implement OfflineExceptionHandler, or the cast on going offline fails.
	 */
	private Context activity;
	/**
	 * loadMoreData sends the current search and area. Changing them without a refresh appends
	 * results of a different filter to the old list.
	 */
	private String searchString = "";                     // default is no search string (all vaktools)
	private int practiceAreaId  = 0;                      // default is all practice areas (no filter)
	private ArrayList<Vaktool> vaktoolList;
	
	public  boolean refreshingData;        // is any data being reloaded
	public  boolean loadingMoreData;       // is more data being loaded
	public  boolean noMoreDataAvailable;   // either by none being available on the server or we wanted more than 100 popular objects

	public VaktoolDataController(Context activity) {
		this.activity = activity;
		vaktoolList = new ArrayList<Vaktool>();
		
		refreshingData = false;
		loadingMoreData = false;
		noMoreDataAvailable = false;
	}

	/**
	 * Set the search text to search for (in conjunction with the practice_area_id)
	 * @param newSearchString String
	 */
	public void setSearchString(String newSearchString) {
		searchString = newSearchString;
	}
	
	/**
	 * Get current search text
	 * @return String search string
	 */
	public String getSearchString() {
		return searchString;
	}
	
	/**
	 * Set practice area filter to apply
	 * @param newId 0=all, -1=popular, >0=practice area id
	 */
	public void setPracticeAreaId(int newId) {
		// -1 (popular) also turns on the 100-item cap in processMoreDataSuccess.
		practiceAreaId = newId;
	}
	
	/**
	 * Returns the number of vaktools
	 * @return int number of vaktools objects
	 */
	public int getSize() {
		return (vaktoolList == null) ? 0 : vaktoolList.size();
	}
	
	/**
	 * Get vaktool object in current list at index
	 * @param index current index of vaktool in the list
	 * @return <code>Vaktool</code> at index
	 */
	public Vaktool getObjectAtIndex(int index) {
		return vaktoolList.get(index);
	}
	
	/**
	 * Get updated list
	 */
	public void refreshData() {
		Log.i("", "refresh data");
		if (refreshingData) {
			Log.i("", "already refreshing data");
			return;
		}
		refreshingData = true;
		// A refresh restarts paging, so stale end-of-data and load-more states must not block the
		// new list.
		noMoreDataAvailable = false;
		loadingMoreData = false;
		try {
			// Pages here are one-based, so a refresh asks for page 1.
			HttpRequestServiceHelper.getVaktoolsBySearchInPracticeAreaFromOffset(this.activity.getApplicationContext(), searchString, practiceAreaId, 1);   // response is caught by receiver
		} catch (HttpRequestServiceHelper.OfflineException e) {
			processRefreshedDataError();
			OfflineExceptionHandler exceptionHandler = (OfflineExceptionHandler)activity;
			exceptionHandler.handleOfflineException();			
		}
	}
	
	/**
	 * Load more data from server
	 */
	public void loadMoreData() {
		Log.i("", "load more data");
		if (loadingMoreData) {
			Log.i("", "already loading more data");
			return;
		}
		if (noMoreDataAvailable) {
			Log.i("", "no more data available");
			return;
		}
		if (refreshingData) {
			Log.i("", "already refreshing, so don't load more");
			return;
		}
		Log.i("", "ok");
		loadingMoreData = true;
		try {
			// Next page of 20. Example: 40 items loaded gives page 40/20+1 = 3. A partial last
			// page has already set noMoreDataAvailable, so no request is made past it.
			HttpRequestServiceHelper.getVaktoolsBySearchInPracticeAreaFromOffset(this.activity.getApplicationContext(), searchString, practiceAreaId, getSize()/20 + 1);  // response is caught by receiver
		} catch (HttpRequestServiceHelper.OfflineException e) {
			processMoreDataError();
			OfflineExceptionHandler exceptionHandler = (OfflineExceptionHandler)activity;
			exceptionHandler.handleOfflineException();			
		}
	}

	
	/**
	 * Process data from offset=0 according to case to populate vaktools list
	 * @param jsonResponse response from server in prescribed form
	 */
	public void processRefreshedDataSuccess(JSONObject jsonResponse) {
		
		// populate list and set no more data available if <20 results
		try {
			JSONArray jsonArray = jsonResponse.getJSONArray("entities");
			// The list is cleared before parsing. If one item fails, the list keeps only the items
			// added before it.
			vaktoolList.clear();
			for (int i=0; i<jsonArray.length(); i++) {
				// add items to internal list
				Vaktool vaktool = new Vaktool(jsonArray.getJSONObject(i));
				vaktoolList.add(vaktool);
			}
			// A page shorter than 20 ends paging. A final page of exactly 20 costs one extra empty
			// request.
			if (jsonArray.length() < 20) {
				noMoreDataAvailable = true;
			}
			refreshingData = false;
		} catch (JSONException e) {
			e.printStackTrace();
			processRefreshedDataError();
		}
	}
	
	/**
	 * Only the busy flag is cleared, so a later refresh can retry.
	 */
	public void processRefreshedDataError() {
		// no success: keep refreshing enabled
		refreshingData = false;
	}

	
	/**
	 * Append more data to vaktools list
	 * @param jsonResponse response from server in prescribed form
	 */
	public void processMoreDataSuccess(JSONObject jsonResponse) {
		
		// populate list and set no more data available if <20 results
		try {
			JSONArray jsonArray = jsonResponse.getJSONArray("entities");
			for (int i=0; i<jsonArray.length(); i++) {
				// add items to internal list
				Vaktool vaktool = new Vaktool(jsonArray.getJSONObject(i));
				vaktoolList.add(vaktool);
			}
			if (jsonArray.length() < 20) {
				noMoreDataAvailable = true;
			}
			// special case: most popular is a maximum of 5*20=100
			if ((practiceAreaId == -1) && (getSize() >= 100)) {
				Log.i("", "no more than 100 popular vaktools");
				noMoreDataAvailable = true;
			}
			loadingMoreData = false;
		} catch (JSONException e) {
			e.printStackTrace();
			processMoreDataError();
		}
	}

	
	/**
	 * Only the busy flag is cleared, so scrolling can retry the same page.
	 */
	public void processMoreDataError() {
		// no success: keep loading enabled
		loadingMoreData = false;
	}
}
