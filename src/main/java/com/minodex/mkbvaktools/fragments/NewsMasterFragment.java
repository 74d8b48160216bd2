/*
 * Shows a pull-to-refresh news list backed by a NewsItemDataController, with a status row after
 * the items. The adapter asks for more items as rows near the end are drawn. Results arrive
 * through the HttpResponseHandler and OfflineExceptionHandler callbacks, which hand the response
 * to the controller, stop the refresh spinner and redraw the list. onShow runs on resume and when
 * the fragment is unhidden, and starts a first load when the controller is empty; pausing and
 * hiding reset the refresh state. Tapping an item stores all loaded items as JSON and opens
 * NewsDetailPagerActivity at that item.
 */
package com.minodex.mkbvaktools.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.minodex.mkbvaktools.NewsDetailPagerActivity;
import com.minodex.mkbvaktools.R;
import com.minodex.mkbvaktools.Utils;
import com.minodex.mkbvaktools.http.HttpRequestService;
import com.minodex.mkbvaktools.http.HttpRequestServiceHelper;
import com.minodex.mkbvaktools.http.HttpResponseHandler;
import com.minodex.mkbvaktools.http.OfflineExceptionHandler;
import com.minodex.mkbvaktools.model.NewsItem;
import com.minodex.mkbvaktools.model.NewsItemDataController;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsMasterFragment extends Fragment implements HttpResponseHandler, OfflineExceptionHandler {

	private View mView;

	private PullToRefreshListView mLvNews;
	private NewsAdapter mNewsAdapter;
	private NewsItemDataController mNewsDataController;
	private View mFlNewsOverlay;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The controller, listeners and adapter are built only together with the view, so one
        // controller and its loaded news serve every later onCreateView call.
        if (mView == null) {
        	mView = inflater.inflate(R.layout.frg_news_master, null);
        	
        	mNewsDataController = new NewsItemDataController(getActivity());

            mLvNews = (PullToRefreshListView)mView.findViewById(R.id.lvNews);
            
            mLvNews.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// A pull only asks the controller to reload; the spinner is stopped by
					// onRefreshComplete in the response and error callbacks.
					mNewsDataController.refreshData();
				}
			});
            
            mLvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	JSONArray jsonArray = new JSONArray();
                	
                	// Click positions run one ahead of controller indices, so position - 1 goes to
                	// the pager. For example, with 10 items, position 11 returns early and
                	// position 3 opens index 2.
                	int arrLength = mNewsDataController.getSize();
                	// The status row after the news opens nothing.
                	if (position > arrLength) return;
                	// Every loaded item is serialised, so the pager can move through the whole
                	// list and not only the tapped item.
                	for (int i = 0; i < arrLength; i++) {
                		jsonArray.put(mNewsDataController.getObjectAtIndex(i).toJSONObject());
                	}
                	
                	// The items are kept through Utils instead of the Intent; onShow clears this
                	// store when the list is shown again.
                	Utils.storeNewsItemsForPager(getActivity().getApplicationContext(), jsonArray.toString());
                	
                	Intent intent = new Intent(getActivity(), NewsDetailPagerActivity.class);
                	intent.putExtra("position", position - 1);
                	startActivity(intent);
                	
                }
            });
            
            mNewsAdapter = new NewsAdapter(getActivity());
            mLvNews.setAdapter(mNewsAdapter);
            
            
            // news intro overlay, hidden on tap
            boolean showNewsOverlay = Utils.getShowNewsOverlay(getActivity().getApplicationContext());
            
            // The overlay only shows while the stored flag is true.
            if (showNewsOverlay) {
            	mFlNewsOverlay = mView.findViewById(R.id.flNewsOverlay);
            	mFlNewsOverlay.setVisibility(View.VISIBLE);
            	
            	mFlNewsOverlay.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean consume = false;
		                if (event.getAction() == MotionEvent.ACTION_UP) {
		                	// The flag is saved as false before the overlay is hidden, so later
		                	// visits never show it again.
		                	Utils.setShowNewsOverlay(getActivity().getApplicationContext(), false);
		                	mFlNewsOverlay.setVisibility(View.GONE);
		                	consume = true;
		                }
						return consume;
					}
				});
            }
			
        }
        else {
            // Return the cached view.
            // Remove the view from its current parent so it can be attached again.
        	((ViewGroup)mView.getParent()).removeView(mView);
        }
        
		return mView;
	}
	
	@Override
    public void onResume() {
		super.onResume();
		// Resuming and unhiding both go through onShow, so either way the spinner state and the
		// analytics view are updated.
		onShow();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		if (!hidden) {
			onShow();
	    } else {
	    	// Hiding is handled like pausing: the controller is told the refresh failed and the
	    	// spinner is stopped.
	    	Log.i("", "hide: refresh complete");
	    	mNewsDataController.processRefreshedDataError();
	    	mLvNews.onRefreshComplete();
	    }
	}
	
	public void onShow() {
		// If a news request is already running, only the spinner is shown and no second request
		// starts. Otherwise an empty controller triggers a first load, and a filled one just
		// clears the spinner.
		if (HttpRequestServiceHelper.isRequestingAction(getActivity().getApplicationContext(), HttpRequestService.ACTION_GET_NEWS)) {
			mLvNews.setRefreshing();
		}
		else {
			if (mNewsDataController.getSize() == 0) {
				mLvNews.setRefreshing();
				mNewsDataController.refreshData();
			}
			else {
				mLvNews.onRefreshComplete();
			}
		}
		
		// Google Analytics
		Tracker easyTracker = EasyTracker.getInstance(getActivity());
		easyTracker.set("&cd", "Android News List Screen");
		easyTracker.send(MapBuilder.createAppView().build());		
		// Any items stored for the pager are dropped once the list is visible again.
		Utils.clearNewsItemsForPager(getActivity().getApplicationContext());	
	}
	
	@Override
	public void onPause (){
		super.onPause();
		Log.i("", "pause: refresh complete");
    	// Same reset as hiding, so no refresh state is left pending while the fragment is paused.
    	mNewsDataController.processRefreshedDataError();
		mLvNews.onRefreshComplete();
	}
	
	
	
	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent callbackIntentData) {
		if (requestAction.equals(HttpRequestService.ACTION_GET_NEWS)) {			
			// A non-zero "offset" extra marks a further page, which goes to
			// processMoreDataSuccess. Offset 0 or a missing extra is a full refresh, and only that
			// path ends the pull-to-refresh spinner.
			long requestOffset = callbackIntentData.getIntExtra("offset", 0);
			if (requestOffset > 0) {
				mNewsDataController.processMoreDataSuccess(jsonResponse);
			}
			else {
				mNewsDataController.processRefreshedDataSuccess(jsonResponse);
				mLvNews.onRefreshComplete();	
			}
				
			mNewsAdapter.notifyDataSetChanged();

			// Settings are posted after a news load only if portals have changed; the
			// ACTION_POST_SETTINGS success branch below clears that flag.
			if (Utils.getPortalsHaveChanged(getActivity().getApplicationContext())) {
				HttpRequestServiceHelper.postSettings(getActivity().getApplicationContext());
			}
		}
		else if (requestAction.equals(HttpRequestService.ACTION_POST_SETTINGS)) {
			Utils.setPortalsHaveChanged(getActivity().getApplicationContext(), false);
		}
	}
	
	@Override
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent callbackIntentData) {
		if (requestAction.equals(HttpRequestService.ACTION_GET_NEWS)) {
			// Errors use the same offset split as successes: more-data errors leave the spinner
			// alone.
			long requestOffset = callbackIntentData.getIntExtra("offset", 0);
			if (requestOffset > 0) {
				mNewsDataController.processMoreDataError();
			}
			else {
				mNewsDataController.processRefreshedDataError();
				mLvNews.onRefreshComplete();	
			}
		}
	}
	
	@Override
	public void handleOfflineException() {
		// No request details arrive here, so both the refresh path and the more-data path are
		// reset.
		mNewsDataController.processRefreshedDataError();
		mNewsDataController.processMoreDataError();
		mLvNews.onRefreshComplete();
	}
	
	
	
	public void reload() {
		// The adapter is notified at once, so the list redraws with whatever the controller holds
		// before the response arrives.
		mNewsDataController.refreshData();
		mNewsAdapter.notifyDataSetChanged();
	}
	
	
	
	/**
	 * Row count and row contents come from mNewsDataController, not from the ArrayAdapter's own
	 * list, which stays empty.
	 */
	public class NewsAdapter extends ArrayAdapter<String> {
		
	    private LayoutInflater inflater;
		
	    
		public NewsAdapter(Context context) {		
			super(context, R.layout.left_menu_item_default);
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public int getCount() {
			// One extra row is added for the status line. For example, 20 items give 21 rows:
			// positions 0–19 are news and 20 is the status row.
			return mNewsDataController.getSize() + 1;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
	    	View newView;
	    	
	    	// status row on last item
			if (position == getCount() - 1) {
				newView = inflater.inflate(R.layout.practice_area_list_item, parent, false);
				// A status row at position 0 means the controller is empty. It reads "no results"
				// unless a refresh is running, in which case the layout's default text stays.
				if (position == 0) {
					if (!mNewsDataController.refreshingData) {
						((TextView)newView).setText("Geen resultaten");
					}
				}
				else {
					// With items present, the status row reads either end-of-results or loading,
					// depending on the controller's noMoreDataAvailable flag.
					if (mNewsDataController.noMoreDataAvailable) {
						((TextView)newView).setText("Einde van de resulaten");
					}
					else {
						((TextView)newView).setText("Laden...");
					}
				}
				
				return newView;
			}
	    	
			
	    	// Prefetch: drawing row size - 7 requests more data. For example, with 20 items,
	    	// position 13 calls loadMoreData; with fewer than 7 items the index is negative and
	    	// never matches.
	    	if (position == mNewsDataController.getSize() - 7) {
	    		mNewsDataController.loadMoreData();
	    	}
			
	    	
			// A new row is inflated on every call; convertView is not reused.
			newView = inflater.inflate(R.layout.news_list_item, parent, false);
			
			NewsItem newsItem = mNewsDataController.getObjectAtIndex(position);
			
			TextView tv = (TextView)newView.findViewById(R.id.tvTitle);
			tv.setText(newsItem.title);
			
			tv = (TextView)newView.findViewById(R.id.tvNewsListDate);
			tv.setText(newsItem.getPortalName() + " " + newsItem.getCreatedDateString());
			
			int listIconResourceId = newsItem.getListIconResourceId();
			// An icon id of zero or less clears the image, so a row never shows another item's
			// icon.
			if (listIconResourceId > 0) {
				((ImageView)newView.findViewById(R.id.ivIcon)).setImageResource(listIconResourceId);
			}
			else {
				((ImageView)newView.findViewById(R.id.ivIcon)).setImageDrawable(null);
			}
			
		    return newView;
		}
		
	}

	
}
