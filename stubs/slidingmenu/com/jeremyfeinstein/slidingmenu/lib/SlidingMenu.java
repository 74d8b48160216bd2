/*
 * Stand-in for the sliding menu library, which no registry serves (see README, stubs/). Written
 * from the app's calls only: the content lies above a left menu and an optional right menu; an
 * open menu moves the content aside so that a strip of behindOffset pixels stays in view.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	private static final int TOUCHMODE_NONE = 2;

	public interface OnCloseListener {
		public void onClose();
	}

	private final FrameLayout mMenu;
	private final FrameLayout mSecondaryMenu;
	private final FrameLayout mContent;
	private int mMode = LEFT;
	private int mTouchMode = TOUCHMODE_NONE;
	private int mBehindOffset;
	private boolean mFadeEnabled = true;
	private OnCloseListener mOnCloseListener;
	/** The menu in view, or null when the content covers both. */
	private View mShowing;
	private float mDownX;
	private boolean mEdgeDown;
	private boolean mContentDown;

	public SlidingMenu(Context context) {
		super(context);
		mMenu = new FrameLayout(context);
		mSecondaryMenu = new FrameLayout(context);
		mContent = new FrameLayout(context);
		mMenu.setVisibility(INVISIBLE);
		mSecondaryMenu.setVisibility(INVISIBLE);
		addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mSecondaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(int layoutResId) {
		LayoutInflater.from(getContext()).inflate(layoutResId, mContent, true);
	}

	public void setMenu(int layoutResId) {
		LayoutInflater.from(getContext()).inflate(layoutResId, mMenu, true);
	}

	public void setSecondaryMenu(int layoutResId) {
		LayoutInflater.from(getContext()).inflate(layoutResId, mSecondaryMenu, true);
	}

	/**
	 * Any int is stored here without a check, while the library throws IllegalStateException for a
	 * mode other than LEFT, RIGHT or LEFT_RIGHT.
	 */
	public void setMode(int mode) {
		if (mode != LEFT_RIGHT && mShowing == mSecondaryMenu) {
			showContent();
		}
		mMode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchMode = touchMode;
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) mMenu.getLayoutParams()).rightMargin = mBehindOffset;
		((LayoutParams) mSecondaryMenu.getLayoutParams()).leftMargin = mBehindOffset;
		requestLayout();
	}

	public void setFadeEnabled(boolean fadeEnabled) {
		mFadeEnabled = fadeEnabled;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mOnCloseListener = listener;
	}

	private boolean isMenuShowing() {
		return mShowing != null;
	}

	public void showMenu() {
		show(mMenu, 1);
	}

	/**
	 * The animate argument is ignored here, as it is in toggle(boolean), whereas the library uses
	 * it to choose between sliding and an instant switch.
	 */
	public void showSecondaryMenu(boolean animate) {
		if (mMode == LEFT_RIGHT) {
			show(mSecondaryMenu, -1);
		}
	}

	private void showContent() {
		if (mShowing != null) {
			mShowing.setVisibility(INVISIBLE);
			mShowing = null;
			mContent.setTranslationX(0);
			if (mOnCloseListener != null) {
				mOnCloseListener.onClose();
			}
		}
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	private void show(View menu, int direction) {
		if (mShowing == menu) {
			return;
		}
		if (mShowing != null) {
			mShowing.setVisibility(INVISIBLE);
		}
		mShowing = menu;
		menu.setVisibility(VISIBLE);
		if (mFadeEnabled) {
			AlphaAnimation fade = new AlphaAnimation(0f, 1f);
			fade.setDuration(250);
			menu.startAnimation(fade);
		}
		// The content moves aside in one step, whereas the library slides it open with an
		// animation.
		mContent.setTranslationX(direction * Math.max(0, getWidth() - mBehindOffset));
	}

	/** Opens a menu on a swipe from the content's edge, and closes it on a touch of the content strip. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && mContentDown) {
			showContent();
		}
		return true;
	}

	private boolean track(MotionEvent ev) {
		float x = ev.getX();
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = x;
				mEdgeDown = mShowing == null && mTouchMode == TOUCHMODE_MARGIN
						&& (x < mBehindOffset || (mMode == LEFT_RIGHT && x > getWidth() - mBehindOffset));
				mContentDown = mShowing != null && x >= mContent.getLeft() + mContent.getTranslationX()
						&& x < mContent.getRight() + mContent.getTranslationX();
				return mContentDown;
			case MotionEvent.ACTION_MOVE:
				if (mEdgeDown && mDownX < mBehindOffset && x - mDownX > slop) {
					mEdgeDown = false;
					showMenu();
					return true;
				}
				if (mEdgeDown && mDownX >= mBehindOffset && mDownX - x > slop) {
					mEdgeDown = false;
					showSecondaryMenu(true);
					return true;
				}
				return false;
			default:
				return false;
		}
	}
}
