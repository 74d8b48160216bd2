/*
 * Swipeable four-page introduction that leads to the login screen. A ViewPager gets its pages from
 * IntroPagerAdapter, which creates one IntroPageFragment per position. A page-change listener
 * keeps four dot views in step, white for the current page and gray for the rest. Back steps to
 * the previous page until the first one. onClick records in shared preferences that the intro
 * should be skipped, then moves on to LoginActivity.
 */
package com.minodex.mkbvaktools;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.minodex.mkbvaktools.fragments.IntroPageFragment;

public class IntroActivity extends FragmentActivity {
	/**
     * The number of intro pages to show.
     */
    private static final int NUM_PAGES = 4;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next intro pages.
     */
    private ViewPager mVpIntroPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;
    /**
     * One dot per page. The four views must match NUM_PAGES, because onPageSelected handles only
     * positions 0 to 3.
     */
    private View mVIndicator1;
    private View mVIndicator2;
    private View mVIndicator3;
    private View mVIndicator4;

    @Override
	public void onStart() {
		super.onStart();
		
		Tracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set(Fields.SCREEN_NAME, "Android Intro Screens");
		easyTracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        
        mVIndicator1 = findViewById(R.id.vIndicator1);
        mVIndicator2 = findViewById(R.id.vIndicator2);
        mVIndicator3 = findViewById(R.id.vIndicator3);
        mVIndicator4 = findViewById(R.id.vIndicator4);
        
        // Loaded once and shared by all four dots; each page change only swaps which dot gets the
        // white one.
        final Drawable circleGray = getResources().getDrawable(R.drawable.circle_gray);
        final Drawable circleWhite = getResources().getDrawable(R.drawable.circle_white);
        
        mVpIntroPager = (ViewPager) findViewById(R.id.vpIntroPager);
        mVpIntroPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageScrollStateChanged(int state) {
			}

			public void onPageSelected(int position) {
				// setBackground exists only from API 16 (Jelly Bean), so older devices use
				// setBackgroundDrawable with the same effect.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
		            // All dots turn gray first, then the switch whitens the selected one; for
		            // example, position 2 leaves dot 3 white and the rest gray.
		            mVIndicator1.setBackgroundDrawable(circleGray);
		            mVIndicator2.setBackgroundDrawable(circleGray);
		            mVIndicator3.setBackgroundDrawable(circleGray);
		            mVIndicator4.setBackgroundDrawable(circleGray);
		            switch (position) {
		    			case 0:
		    				mVIndicator1.setBackgroundDrawable(circleWhite);
		    				break;
		    			case 1:
		    				mVIndicator2.setBackgroundDrawable(circleWhite);
		    				break;
		    			case 2:
		    				mVIndicator3.setBackgroundDrawable(circleWhite);
		    				break;
		    			case 3:
		    				mVIndicator4.setBackgroundDrawable(circleWhite);
		    				break;
		    		}
		        } else {
		            mVIndicator1.setBackground(circleGray);
		            mVIndicator2.setBackground(circleGray);
		            mVIndicator3.setBackground(circleGray);
		            mVIndicator4.setBackground(circleGray);
		            switch (position) {
		    			case 0:
		    				mVIndicator1.setBackground(circleWhite);
		    				break;
		    			case 1:
		    				mVIndicator2.setBackground(circleWhite);
		    				break;
		    			case 2:
		    				mVIndicator3.setBackground(circleWhite);
		    				break;
		    			case 3:
		    				mVIndicator4.setBackground(circleWhite);
		    				break;
		    		}
		        }
			}
		});

        mPagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        mVpIntroPager.setAdapter(mPagerAdapter);
        
        // The listener only paints on a page change, so the first page's dot is whitened here at
        // start.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mVIndicator1.setBackgroundDrawable(circleWhite);
        } else {
            mVIndicator1.setBackground(circleWhite);
        }

    }

    @Override
    public void onBackPressed() {
        if (mVpIntroPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first page, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous page.
            mVpIntroPager.setCurrentItem(mVpIntroPager.getCurrentItem() - 1);
        }
    }
    
    private class IntroPagerAdapter extends FragmentStatePagerAdapter {
        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	// The page index travels in the fragment arguments, so it survives when
        	// FragmentStatePagerAdapter destroys and restores pages.
        	Fragment f = new IntroPageFragment();
        	Bundle args = new Bundle();
        	args.putInt("position", position);
        	f.setArguments(args);
            return f;
        }

        @Override
        public int getCount() {
            // Gives positions 0 to 3, which match the four indicator dots.
            return NUM_PAGES;
        }
    }

    public void onClick(View v) {
    	// Login opens first and the skip flag is committed synchronously. finish then removes the
    	// intro from the back stack, so Back from login does not return here.
    	startActivity(new Intent(this, LoginActivity.class));
    	Utils.getSharedPrefs(getApplicationContext()).edit().putBoolean(Utils.PREFS_KEY_SKIP_INTRO, true).commit();
		finish();
    }
}
