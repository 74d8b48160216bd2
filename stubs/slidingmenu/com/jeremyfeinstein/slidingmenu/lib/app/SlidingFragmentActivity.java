/*
 * Stand-in for the sliding menu library's fragment activity, which no registry serves (see
 * README, stubs/): a FragmentActivity whose content lies above the menus of its SlidingMenu.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	public void setBehindContentView(int layoutResId) {
		mSlidingMenu.setMenu(layoutResId);
	}

	@Override
	public void setContentView(int layoutResId) {
		mSlidingMenu.setContent(layoutResId);
		super.setContentView(mSlidingMenu);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}
}
