/*
 * Shows one swipeable page for each vaktool item, parsed from the JSON array that Utils returns,
 * plus an overlay of use options for the current page: open or download its file, email it, share
 * it, or toggle notifications. mCurPosition ties the pager, the overlay and the HTTP callbacks
 * together. Page swipes and onUseButtonClick set it, and every action reads the item at that
 * index. Downloads and follow changes go through HttpRequestServiceHelper. Their results arrive in
 * onHttpResponseSuccess or onHttpResponseError, which clear the loading state that disabled the
 * controls. Offline, unauthorized and other failures each lead to their own dialog, and onPause
 * dismisses any of these that is showing.
 */
package com.minodex.mkbvaktools;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.minodex.mkbvaktools.fragments.VaktoolDetailsFragment;
import com.minodex.mkbvaktools.http.HttpFragmentActivity;
import com.minodex.mkbvaktools.http.HttpRequestService;
import com.minodex.mkbvaktools.http.HttpRequestServiceHelper;
import com.minodex.mkbvaktools.model.Vaktool;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VaktoolDetailPagerActivity extends HttpFragmentActivity implements VaktoolDetailsFragment.VaktoolDetailsProvider {
	
	/**
	 * Request code used when the no-connectivity dialog opens the system settings screen.
	 */
	private static final int REQUEST_CODE_CONNECTIVITY_SETTINGS = 456;
	
	/**
	 * Fragments will be saved in this member.
	 */
    SparseArray<VaktoolDetailsFragment> mFragments;

	
	private VaktoolDetailPagerAdapter mAdapter;
	private ViewPager mViewPager;
	/**
	 * Items parsed once in onCreate; the pager position, mCurPosition and the adapter position all
	 * index into this list.
	 */
	private List<Vaktool> mItems;
	private CheckBox mCbNotificationsEnabled;
	private Button mBtnFile;
	private View mBtnEmail;
	private View mTvNoFile;
	private Button mBtnShare;
	private AlertDialog mErrorDialog;
	private AlertDialog mLogoutDialog;
	private AlertDialog noConnectivityDialog;
	private String mJsonString;

	/**
	 * Index into mItems of the item the use options act on. It starts from the "position" value,
	 * then follows page swipes and use-button clicks.
	 */
	private int mCurPosition;
	/**
	 * True while a file download or follow request runs. While true, clicks, the layout back
	 * button and hiding the overlay are all ignored.
	 */
	private boolean mLoading = false;
	private View mLlUseOptions;
	private View mVOverlay;
	private AlertDialog mOpenFileErrorDialog;
	private ImageView mIvSpinner;
	
    @Override
	public void onStart() {
		super.onStart();
		// Get a tracker.
		Tracker easyTracker = EasyTracker.getInstance(this);
		// Set screen name.
		easyTracker.set(Fields.SCREEN_NAME, "Android Vaktools Pager Screen");
		easyTracker.send(MapBuilder.createAppView().build());
	}

	/**
	 * Enables or disables all use-option controls as a group. withSpinner marks a download, which
	 * adds "..." to the file label and spins the spinner. Any other call goes to the else branch,
	 * which resets the label and hides the spinner, including a follow request that loads without
	 * a spinner.
	 */
	private void setLoading(boolean loading, boolean withSpinner) {
		mLoading = loading;
		mBtnEmail.setEnabled(!loading);
		mBtnFile.setEnabled(!loading);
		mBtnShare.setEnabled(!loading);
		mCbNotificationsEnabled.setEnabled(!loading);
		
		if (loading && withSpinner) {
			mBtnFile.setText(this.getString(R.string.vaktool_btn_file) + "...");
			
			Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotation_clockwise);
			// Repeat without end so the spinner keeps turning until setLoading clears it.
			rotateAnim.setRepeatCount(Animation.INFINITE);
			mIvSpinner.startAnimation(rotateAnim);
			
			mIvSpinner.setVisibility(View.VISIBLE);
		} else {
			mBtnFile.setText(R.string.vaktool_btn_file);
			
			mIvSpinner.setVisibility(View.GONE);
			// Removes the rotation started above from the now hidden spinner.
			mIvSpinner.setAnimation(null);
		}
	}
	
	private boolean isLoading() {
		return mLoading;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vaktool_details_pager);
		
		mBtnEmail = findViewById(R.id.btnEmail);
		mBtnFile = (Button) findViewById(R.id.btnFile);
		mBtnShare = (Button) findViewById(R.id.btnShare);
		mTvNoFile = findViewById(R.id.tvNoFile);
		mCbNotificationsEnabled = (CheckBox) findViewById(R.id.cbNotificationsEnabled);
		mIvSpinner = (ImageView) findViewById(R.id.ivSpinner);
		
		mLlUseOptions = findViewById(R.id.llUseOptions);
		mVOverlay = findViewById(R.id.vOverlay);
		// hide the use options when the background overlay is tapped
		mVOverlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP closes the overlay, so one tap closes it once. Returning false
				// leaves the event unconsumed.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					hideUseOptions();
				}
				return false;
			}
		});
		
		Bundle extras;
		// After recreation, the saved bundle holds "position" (see onSaveInstanceState); otherwise
		// it comes from the launching intent.
		if (savedInstanceState != null) {
			extras = savedInstanceState;
		} else {
			extras = getIntent().getExtras();
		}
		
		mJsonString = Utils.getVaktoolItemsForPager(getApplicationContext());
		
		// On malformed JSON the stack trace is printed, and mItems keeps the items parsed before
		// the failure, possibly none.
		try {
			mItems = new ArrayList<Vaktool>();
			JSONArray json = new JSONArray(mJsonString);
			for (int i=0; i < json.length(); i++) {
			    mItems.add(new Vaktool(json.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Bundle.getInt gives 0 when the key is absent, so the pager then opens on the first item.
		mCurPosition = extras.getInt("position");

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mAdapter = new VaktoolDetailPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageSelected(int pos) {
				// Keeps the use options acting on the page now visible.
				mCurPosition = pos;
			}
        	
        });
		mViewPager.setCurrentItem(mCurPosition);
	}
	
    @Override
    public void onPause() {
    	super.onPause();
    	// Dialogs still showing are dismissed when the activity pauses. The cached ones are shown
    	// again only when their trigger recurs.
    	if (mErrorDialog != null) {
    		if (mErrorDialog.isShowing()) {
    			mErrorDialog.dismiss();
    		}
    	}
    	if (mLogoutDialog != null && mLogoutDialog.isShowing()) {
    		mLogoutDialog.dismiss();
    	}
    	if (mOpenFileErrorDialog != null) {
    		if (mOpenFileErrorDialog.isShowing()) {
    			mOpenFileErrorDialog.dismiss();
    		}
    	}
    	if (noConnectivityDialog != null) {
    		if (noConnectivityDialog.isShowing()) {
    			noConnectivityDialog.dismiss();
    		}
    	}
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// If the service is still downloading a file, for example after the activity was
		// recreated, the overlay reopens in its loading state for mCurPosition. Otherwise the
		// controls are enabled.
		if (HttpRequestServiceHelper.isRequestingAction(this.getApplicationContext(), HttpRequestService.ACTION_GET_VAKTOOL_FILE)) {
			showUseOptions();
			setLoading(true, true);
		} else {
			setLoading(false, true);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved under the same key that onCreate reads back.
		outState.putInt("position", mCurPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		// strResponse is used as the path of the downloaded file.
		if (requestAction.equals(HttpRequestService.ACTION_GET_VAKTOOL_FILE)) {
			openFile(strResponse);
			setLoading(false, true);
		} else if (requestAction.equals(HttpRequestService.ACTION_POST_FOLLOW_VAKTOOL)) {
			// The requested state comes from the request intent, not the checkbox. It is stored on
			// the item the request was made for, whichever page shows now.
			for (Vaktool v : mItems) {
				if (v.vaktoolId == intent.getIntExtra("vaktoolId", 0)) v.follow = intent.getBooleanExtra("follow", true);
			}
			// No spinner, matching the setLoading(true, false) that started the follow request.
			setLoading(false, false);
		}
	}

	@Override
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
		if (requestAction.equals(HttpRequestService.ACTION_GET_VAKTOOL_FILE)) {
			setLoading(false, true);
			
			// A 401 or 403 means the credentials were rejected and leads to the logout dialog; any
			// other status gets the generic error dialog.
			if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
					|| statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
				showLogoutDialog();
			} else {
				showErrorDialog();
			}
		} else if (requestAction.equals(HttpRequestService.ACTION_POST_FOLLOW_VAKTOOL)) {
			// revert the checkbox action on error
			mCbNotificationsEnabled.setChecked(!intent.getBooleanExtra("follow", true));
			// The checkbox is reverted above before the controls are re-enabled.
			setLoading(false, false);

			if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
					|| statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
				showLogoutDialog();
			} else {
				showErrorDialog();
			}
		}
	}

	/**
	 * Back button from the layout; it does nothing while a request runs.
	 */
	public void onBackClick(View v) {
		if (!isLoading())
			super.onBackPressed();
	}
	
	@Override
    public void onUseButtonClick(int position){
        // Called by a details fragment; its position replaces the swipe-derived one, so the
        // overlay acts on that fragment's item.
        mCurPosition = position;
    	showUseOptions();
    }


	private void showUseOptions() {
		// An item with no file shows a text in place of the file button. setChecked below does not
		// count as a click, so syncing the checkbox sends no follow request.
		if (mItems.get(mCurPosition).file == null) {
			mBtnFile.setVisibility(View.GONE);
			mTvNoFile.setVisibility(View.VISIBLE);
		} else {
			mBtnFile.setVisibility(View.VISIBLE);
			mTvNoFile.setVisibility(View.GONE);
		}
		mCbNotificationsEnabled.setChecked(mItems.get(mCurPosition).follow);
		
		mVOverlay.setVisibility(View.VISIBLE);
		mLlUseOptions.setVisibility(View.VISIBLE);
	}

	private void hideUseOptions() {
		// The overlay stays while a request runs, so its loading state stays visible.
		if (!isLoading()) {
			mVOverlay.setVisibility(View.GONE);
			mLlUseOptions.setVisibility(View.GONE);
		} 
	}

	/**
	 * Handles clicks from the overlay controls by view id; every branch acts on the item at
	 * mCurPosition. The outer loading check already covers the inner ones.
	 */
	public void onClick(View v) {
		if (!isLoading()) {
			Vaktool vaktool = mItems.get(mCurPosition);
			EasyTracker et;
			
			switch (v.getId()) {
			case R.id.btnEmail:
				if (!isLoading()) {
					Intent intent = new Intent(this, EmailVaktoolActivity.class);
					intent.putExtra("vaktoolId", vaktool.vaktoolId);
					startActivity(intent);
					hideUseOptions();
				}
				break;
			
			case R.id.btnClose:
				hideUseOptions();
				break;

			case R.id.btnFile:
				if (!isLoading()) {
					// A file already in the vaktools cache dir under the item's file name opens
					// directly. Otherwise the helper downloads it, and onHttpResponseSuccess opens
					// it.
					File file = new File(Utils.getVaktoolsCacheDir(), vaktool.getFileName());
					if (file.exists()) {
						// open current file
						openFile(file.getAbsolutePath());
						
						et = EasyTracker.getInstance(this);
				        et.send(MapBuilder.createEvent("ui_action",     // Event category (required)
		                "button_press",  				// Event action (required)
		                "open_existing_file",  			// Event label
		                (long) vaktool.vaktoolId)        // Event value
		                .build());
					} else {
						// download current file
						setLoading(true, true);
						try {
							HttpRequestServiceHelper.downloadVaktoolFile(getApplicationContext(), vaktool.vaktoolId, vaktool.getFileName(), vaktool.getFileUrl());
							
							et = EasyTracker.getInstance(this);
					        et.send(MapBuilder.createEvent("ui_action",     // Event category (required)
			                "button_press",  				// Event action (required)
			                "download_file",  				// Event label
			                (long) vaktool.vaktoolId)        // Event value
			                .build());
						} catch (HttpRequestServiceHelper.OfflineException e) {
							// Clears the loading state set just above and shows the
							// no-connectivity dialog.
							handleOfflineException();
						}
					}
				}
				break;

			case R.id.cbNotificationsEnabled:
				if (!isLoading()) {
					// The checkbox has already toggled when this runs, so isChecked() is the
					// requested new state. onHttpResponseError reverts it if the request fails.
					setLoading(true, false);
					try {
						HttpRequestServiceHelper.postFollowVaktool(getApplicationContext(), vaktool.vaktoolId, mCbNotificationsEnabled.isChecked());
					} catch (HttpRequestServiceHelper.OfflineException e) {
						handleOfflineException();
					}
				}
				break;

			case R.id.btnShare:
				if (!isLoading()) {
					et = EasyTracker.getInstance(this);
			        et.send(MapBuilder.createEvent("ui_action",     // Event category (required)
	                "button_press",  				// Event action (required)
	                "share_vaktool",  				// Event label
	                (long) vaktool.vaktoolId)        // Event value
	                .build());
			        
			        // Plain-text share of title, a blank line, then website; e.g. title "A" and
			        // website "w" give "A\n\nw".
			        Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
			        
					// Put text and subject
					share.putExtra(Intent.EXTRA_SUBJECT, vaktool.title);
					String shareBody = vaktool.title;
					shareBody += "\n\n" + vaktool.website;
					share.putExtra(Intent.EXTRA_TEXT, shareBody);

					// Make sure activity was found to handle the intent
					PackageManager manager = getPackageManager();
					List<ResolveInfo> activities = manager.queryIntentActivities(share, 0);
			
					// If no activity can handle the share, the click does nothing.
					boolean isIntentSafe = activities.size() > 0;
			
					if (isIntentSafe) {
						// Start activity
						startActivity(Intent.createChooser(share, getString(R.string.share_chooser_title)));
					}
				}
			}
		}
	}

	/**
	 * Builds a VIEW intent for the local path. Its type is the MIME type that MimeTypeMap gives
	 * for the current item's extension, e.g. "pdf" gives "application/pdf". Without a known type,
	 * the data alone is set. If no activity resolves the intent, a dialog offers a store search
	 * instead.
	 */
	private void openFile(String fileToOpen) {
		Vaktool v = mItems.get(mCurPosition);
		String mimeType = null;
		String fileExt = v.getFileExtension();
		if (fileExt != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
		    mimeType = mime.getMimeTypeFromExtension(fileExt);
		}
		
		File file = new File(fileToOpen);
		Uri uri = Uri.fromFile(file);
		Intent openIntent = new Intent(Intent.ACTION_VIEW);
		// check if we were able to determinate the mimetype
		if (mimeType != null) {
			openIntent.setDataAndType(uri, mimeType);
		} else {
			openIntent.setData(uri);
		}
		// The viewer activity is not kept in history once the user leaves it.
		openIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		// Make sure there's an app which can open this file
		PackageManager manager = getPackageManager();
		List<ResolveInfo> activities = manager.queryIntentActivities(openIntent, 0);
		boolean isIntentSafe = activities.size() > 0;

		// Start an activity if it's safe
		if (isIntentSafe) {
			try {
				startActivity(Intent.createChooser(openIntent, "Open File"));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), "Geen applicatie gevonden om dit type bestand te openen (" + mimeType + ").", Toast.LENGTH_LONG).show();
			}
		} else {
			showOpenFileErrorDialog();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the overlay. While loading, hideUseOptions refuses, so back does
		// nothing then.
		if (mVOverlay.getVisibility() == View.VISIBLE) {
			hideUseOptions();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * FragmentPagerAdapter calls getItem only when it holds no fragment for a position. Each new
	 * fragment is stored in mFragments and gets its position and its item's JSON as arguments.
	 */
	private class VaktoolDetailPagerAdapter extends FragmentPagerAdapter {

		public VaktoolDetailPagerAdapter(FragmentManager fm) {
			super(fm);
			// Creating the adapter resets the outer mFragments.
			mFragments = new SparseArray<VaktoolDetailsFragment>();
		}

		@Override
		public Fragment getItem(int position) {
			
			VaktoolDetailsFragment f = new VaktoolDetailsFragment();
			Bundle b = new Bundle();
			b.putInt("position", position);
			b.putString("jsonString", mItems.get(position).getJSONString());
		    f.setArguments(b);
		    mFragments.put(position, f);
		    return f;
		}

		@Override
		public int getCount() {
			// The page count follows mItems; if nothing was parsed, the pager has no pages.
			return mItems.size();
		}

	}
	
	private void showNoConnectivityDialog() {
		// Built on first use and reused afterwards.
		if (noConnectivityDialog == null) {
			noConnectivityDialog = new AlertDialog.Builder(this)
    		.setTitle(R.string.no_connectivity_dialog_title)
    		.setMessage(R.string.no_connectivity_dialog_message)
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int id) {
    		    	// Opens the general settings screen so the user can turn on a connection.
    		    	startActivityForResult(new Intent(Settings.ACTION_SETTINGS), REQUEST_CODE_CONNECTIVITY_SETTINGS);
    		    }
    		})
    		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int id) {
    		        dialog.cancel();
    		    }
    		})
    		.create();
		}
		noConnectivityDialog.show();
	}

	@Override
	public void handleOfflineException() {
		setLoading(false, true);
		mCbNotificationsEnabled.setChecked(mItems.get(mCurPosition).follow);
		showNoConnectivityDialog();
	}
	
	private void showErrorDialog() {
		// Built on first use and reused afterwards.
		if (mErrorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setTitle(R.string.default_error_title)
			.setMessage(R.string.default_error_msg)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.dismiss();
			    }
			});
			mErrorDialog = builder.create();
		}
		mErrorDialog.show();
	}
	
	private void showLogoutDialog() {
		// Built anew on each call, unlike the other dialogs.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setCancelable(true)
		.setTitle(R.string.logout_error_title)
		.setMessage(R.string.logout_error_msg)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    // OK and cancel do the same thing: clear the credentials and start login in a fresh
		    // task.
		    public void onClick(DialogInterface dialog, int which) {
		    	Utils.clearCredentials(getApplicationContext());
				
				Intent i = new Intent(VaktoolDetailPagerActivity.this,LoginActivity.class);
				// CLEAR_TASK together with NEW_TASK removes the existing task, so back cannot
				// return to this screen.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				VaktoolDetailPagerActivity.this.startActivity(i);
		    }
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Utils.clearCredentials(getApplicationContext());
				
				Intent i = new Intent(VaktoolDetailPagerActivity.this,LoginActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				VaktoolDetailPagerActivity.this.startActivity(i);
			}
		});
		// Kept apart from mErrorDialog, which a plain error shows again; onPause dismisses both.
		mLogoutDialog = builder.create();
		mLogoutDialog.show();
	}
	
	private void showOpenFileErrorDialog() {
		if (mOpenFileErrorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setTitle(R.string.open_file_error_title)
			.setMessage(R.string.open_file_error_msg)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	try {
			    		// Opens a store search through the market scheme; without a store app, it
			    		// falls back to the web store.
			    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=office")));
			    	} catch (android.content.ActivityNotFoundException anfe) {
			    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=office")));
			    	}
			        dialog.dismiss();
			    }
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.dismiss();
			    }
			});
			mOpenFileErrorDialog = builder.create();
		}
		mOpenFileErrorDialog.show();
	}
}
