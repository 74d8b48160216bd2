/*
 * Shows news items as swipeable full-screen pages and lets the user share the visible one.
 * onCreate reads a JSON array string stored through Utils, turns each element into a NewsItem, and
 * hands the list to an inner FragmentPagerAdapter that builds one NewsDetailsFragment per page
 * from that item's JSON. The page index lives in mCurPosition: it starts from the "position" key
 * of saved state or the launch extras, follows each page change, is saved again on
 * onSaveInstanceState, and picks which item onClick shares. The adapter is created only after
 * mItems is filled, because getCount and getItem read that list.
 */
package com.minodex.mkbvaktools;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.minodex.mkbvaktools.fragments.NewsDetailsFragment;
import com.minodex.mkbvaktools.model.NewsItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsDetailPagerActivity extends FragmentActivity {
	private NewsDetailPagerAdapter mAdapter;
	private ViewPager mViewPager;
	private List<NewsItem> mItems;
	private int mCurPosition;
	private String mJsonString;
	/**
	 * Filled by the adapter with each fragment it creates, keyed by page index; the adapter
	 * constructor replaces it with a new empty array.
	 */
	SparseArray<NewsDetailsFragment> mFragments;
	
	@Override
	public void onStart() {
		super.onStart();
		// Xtra analytics, get an instance of the Easy Tracker
	    Tracker easyTracker = EasyTracker.getInstance(this);

	    // Set screen name; cd
	    easyTracker.set("&cd", "Android News Pager Screen");
	    // Send a screenview.
	    easyTracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_details_pager);
		
		// After a restore the saved bundle holds the last visible page, so it takes precedence
		// over the launch extras; only the "position" key is read from either.
		Bundle b = (savedInstanceState != null ? savedInstanceState:getIntent().getExtras());
		
		mJsonString = Utils.getNewsItemsForPager(getApplicationContext());

		try {
			mItems = new ArrayList<NewsItem>();
			JSONArray a = new JSONArray(mJsonString);
			
			// On a JSONException the loop stops and the items parsed so far stay in mItems, so the
			// pager shows those items instead of none.
			for(int i=0; i<a.length(); i++) {
				mItems.add(new NewsItem(a.getJSONObject(i)));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// getInt returns 0 when the key is absent, so the pager then opens at the first item.
		mCurPosition = b.getInt("position");
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mAdapter = new NewsDetailPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				// Keeps mCurPosition in step with swipes so sharing and saved state refer to the
				// page on screen.
				mCurPosition = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		// Must follow setAdapter: a ViewPager with no adapter ignores setCurrentItem.
		mViewPager.setCurrentItem(mCurPosition);
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	outState.putInt("position", mCurPosition);
        super.onSaveInstanceState(outState);
    }
    
	public void onClick(View v) {
		// Shares the item on the visible page, as tracked by the page-change listener.
		NewsItem item = mItems.get(mCurPosition);
		// Xtra analytics, get an instance of the Easy Tracker
        EasyTracker easyTracker = EasyTracker.getInstance(this);

        // Send an event.
        easyTracker.send(MapBuilder
            .createEvent("ui_action",     // Event category (required)
                         "button_press",  // Event action (required)
                         "share_news",   // Event label
                         (long) item.newsItemId)            // Event value
            .build());
        
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
		// The body is the title, a blank line, then the website, giving "title\n\nwebsite".
		String shareBody = item.title;
		shareBody += "\n\n";
		shareBody += item.website;
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		
		PackageManager packageManager = getPackageManager();
		// Lists the apps that accept a plain-text ACTION_SEND; the chooser opens only when at
		// least one exists, otherwise the tap does nothing.
		List<ResolveInfo> activities = packageManager.queryIntentActivities(sharingIntent, 0);
		
		boolean isIntentSafe = activities.size() > 0;
		
		if (isIntentSafe) {
			startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_chooser_title)));			
		}
	}
	
	public void onBackClick(View v) {
		super.onBackPressed();
	}
	
	private class NewsDetailPagerAdapter extends FragmentPagerAdapter { 
		
		public NewsDetailPagerAdapter(FragmentManager fm) {
			super(fm);
			mFragments = new SparseArray<NewsDetailsFragment>();
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls getItem only when its FragmentManager has no fragment for
			// that position, so each page's arguments are set once, with content taken from the
			// item's JSON string.
			NewsDetailsFragment f = new NewsDetailsFragment();
			Bundle b = new Bundle(); 
			b.putInt("position", mCurPosition);
			b.putString("jsonString", mItems.get(position).getJSONString());
			f.setArguments(b);
			
			mFragments.put(position, f);
			return f;
		}

		@Override
		public int getCount() {
			// One page per parsed item; zero pages if the stored string held no valid items.
			return mItems.size();
		}
	}
}
