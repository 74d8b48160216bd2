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
 * News items data controller
 */
public class NewsItemDataController {
	
	/**
	 * Must implement OfflineExceptionHandler, or going offline throws ClassCastException at the
	 * cast below.
	 */
	private Context activity;
	private ArrayList<NewsItem> newsList;
	
	/**
	 * These flags prevent overlapping requests. Responses arrive via a receiver, which must call a
	 * process* method to clear them.
	 */
	public  boolean refreshingData;        // is any data being reloaded
	public  boolean loadingMoreData;       // is more data being loaded
	public  boolean noMoreDataAvailable;   // no more data available on the server

	public NewsItemDataController(Context activity) {
		this.activity = activity;
		newsList = new ArrayList<NewsItem>();
		
		refreshingData = false;
		loadingMoreData = false;
		noMoreDataAvailable = false;
	}
	
	/**
	 * Returns the number of news items
	 * @return int number of news objects
	 */
	public int getSize() {
		return (newsList == null) ? 0 : newsList.size();
	}
	
	/**
	 * Get news item object in current list at index
	 * @param index current index of news item in the list
	 * @return <code>NewsItem</code> at index
	 */
	public NewsItem getObjectAtIndex(int index) {
		return newsList.get(index);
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
			HttpRequestServiceHelper.getNewsFromOffset(this.activity.getApplicationContext(), 0);   // response is caught by receiver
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
			// Zero-based page of 20 items, with refresh requesting page 0. Example: 40 items
			// loaded gives page 2.
			HttpRequestServiceHelper.getNewsFromOffset(this.activity.getApplicationContext(), getSize()/20);   // response is caught by receiver
		} catch (HttpRequestServiceHelper.OfflineException e) {
			processMoreDataError();
			OfflineExceptionHandler exceptionHandler = (OfflineExceptionHandler)activity;
			exceptionHandler.handleOfflineException();			
		}
	}
	
	/**
	 * Process data from offset=0 according to case to populate news list
	 * @param jsonResponse response from server in prescribed form
	 */
	public void processRefreshedDataSuccess(JSONObject jsonResponse) {
		
		// populate list and set no more data available if <20 results
		try {
			JSONArray jsonArray = jsonResponse.getJSONArray("entities");
			// The list is cleared before parsing. If one item fails, the list keeps only the items
			// added before it.
			newsList.clear();
			for (int i=0; i<jsonArray.length(); i++) {
				// add items to internal list
				NewsItem newsItem = new NewsItem(jsonArray.getJSONObject(i));
				newsList.add(newsItem);
			}
			// A page shorter than 20 is taken as the last one. A final page of exactly 20 costs
			// one more request that comes back empty.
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
	 * Only the busy flag is cleared, so a later refresh can retry; paging state is left as it was.
	 */
	public void processRefreshedDataError() {
		// no success: keep refreshing enabled
		refreshingData = false;
	}
	
	/**
	 * Append more data to news list
	 * @param jsonResponse response from server in prescribed form
	 */
	public void processMoreDataSuccess(JSONObject jsonResponse) {
		
		// populate list and set no more data available if <20 results
		try {
			JSONArray jsonArray = jsonResponse.getJSONArray("entities");
			for (int i=0; i<jsonArray.length(); i++) {
				// add items to internal list
				NewsItem newsItem = new NewsItem(jsonArray.getJSONObject(i));
				newsList.add(newsItem);
			}
			if (jsonArray.length() < 20) {
				noMoreDataAvailable = true;
			}
			loadingMoreData = false;
			
		} catch (JSONException e) {
			e.printStackTrace();
			processMoreDataError();
		}
	}

	/**
	 * Clears only the busy flag, so scrolling can retry the same page.
	 */
	public void processMoreDataError() {
		// no success: keep loading enabled
		loadingMoreData = false;
	}
}
