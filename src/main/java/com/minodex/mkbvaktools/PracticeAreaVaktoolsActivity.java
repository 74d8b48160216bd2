/*
 * Lists the vaktools of one practice area in a pull-to-refresh list and opens a swipeable detail
 * pager for the tapped entry. The area id, title and count come from saved state or the launch
 * extras. VaktoolDataController holds the loaded items and is asked to refresh or load more; as an
 * HttpActivity this class receives the responses and hands them back to the controller, treating
 * an "offset" extra above 1 as a further batch and anything else as a full refresh. The adapter
 * shows one row per loaded item plus a trailing status row and asks for the next batch as the user
 * nears the end. Offline conditions and HTTP errors end the refresh state and show a connectivity,
 * error or logout dialog.
 */
package com.minodex.mkbvaktools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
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
import com.minodex.mkbvaktools.http.HttpActivity;
import com.minodex.mkbvaktools.http.HttpRequestService;
import com.minodex.mkbvaktools.http.HttpRequestServiceHelper;
import com.minodex.mkbvaktools.http.OfflineExceptionHandler;
import com.minodex.mkbvaktools.model.VaktoolDataController;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PracticeAreaVaktoolsActivity extends HttpActivity implements OfflineExceptionHandler {
	/**
	 * Request code for the system settings screen opened from the no-connectivity dialog.
	 */
	private final static int REQUEST_CODE_CONNECTIVITY_SETTINGS = 456;
	int mPracticeAreaId;
	String mPracticeAreaTitle;
	int mNumVaktools;
	private PullToRefreshListView mLvVaktools;
	private VaktoolsAdapter mVaktoolsAdapter;
	private VaktoolDataController mVaktoolDataController;
	/**
	 * Built on first use and reused afterwards; onPause dismisses it if it is showing.
	 */
	private AlertDialog noConnectivityDialog;
	/**
	 * Built on first use by showErrorDialog; showLogoutDialog also stores its dialog in this
	 * field.
	 */
	private AlertDialog mErrorDialog;
	
	@Override
	public void onStart() {
		super.onStart();
		// Xtra analytics, get an instance of the Easy Tracker
	    Tracker easyTracker = EasyTracker.getInstance(this);

	    // Set screen name; cd
	    easyTracker.set("&cd", "Android PracticeArea Vaktools List Screen");
	    // Send a screenview.
	    easyTracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_practice_area_vaktools);
		Bundle b = (savedInstanceState != null ? savedInstanceState:getIntent().getExtras());
		
		mPracticeAreaTitle = b.getString("practiceAreaTitle");
		// Both default to 0 when the bundle lacks the key.
		mPracticeAreaId = b.getInt("practiceAreaId", 0);
		mNumVaktools = b.getInt("numVaktools", 0);
		
		TextView tvPracticeAreaTitle = (TextView)findViewById(R.id.tvPracticeAreaTitle);
		// A title "X" with 12 vaktools is shown as "X (12)".
		tvPracticeAreaTitle.setText(mPracticeAreaTitle + " (" + mNumVaktools + ")");
		
		mVaktoolDataController = new VaktoolDataController(this);
		mLvVaktools = (PullToRefreshListView)findViewById(R.id.lvVaktools);
		
		mLvVaktools.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The spinner started by the pull stays until a response handler or
				// processOfflineExceptionInUI calls onRefreshComplete.
				mVaktoolDataController.refreshData();
			}
		});
		
		mLvVaktools.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
				// Serialises every loaded vaktool, not only the tapped one, so the pager can swipe
				// across the whole list; an item whose toJSONObject throws is left out.
				JSONArray a = new JSONArray();
				int size = mVaktoolDataController.getSize();
				// The footer row after the vaktools opens nothing.
				if (position > size) return;
				for(int i=0; i<size; i++) {
					try {
						a.put(mVaktoolDataController.getObjectAtIndex(i).toJSONObject());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// The JSON list goes through Utils storage; only the start index travels in the
				// intent.
				Utils.storeVaktoolItemsForPager(getApplicationContext(), a.toString());
				Intent intent = new Intent(PracticeAreaVaktoolsActivity.this, VaktoolDetailPagerActivity.class);
				intent.putExtra("position", position-1);  //<- -1 for the first list item (header)
				startActivity(intent);
			}
		});
		
		mVaktoolsAdapter = new VaktoolsAdapter(this);
		mLvVaktools.setAdapter(mVaktoolsAdapter);
		// Sets which area the controller works on; the first load starts from onResume when
		// nothing is loaded yet.
		mVaktoolDataController.setPracticeAreaId(mPracticeAreaId);
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("practiceAreaTitle", mPracticeAreaTitle);
        outState.putInt("practiceAreaId", mPracticeAreaId);
        outState.putInt("numVaktools", mNumVaktools);
        super.onSaveInstanceState(outState);
    }
	
    @Override
    public void onPause() {
        super.onPause();
        // Ends any refresh state on pause; onResume shows the spinner again if the request service
        // still reports a vaktools request in progress.
        mVaktoolDataController.processRefreshedDataError();
        mLvVaktools.onRefreshComplete();
    	
    	if (noConnectivityDialog != null && noConnectivityDialog.isShowing()) {
    		noConnectivityDialog.dismiss();
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
		// Three cases: a vaktools request already running only shows the spinner; an empty
		// controller shows the spinner and starts a refresh; otherwise the spinner is cleared.
		if (HttpRequestServiceHelper.isRequestingAction(getApplicationContext(), HttpRequestService.ACTION_GET_VAKTOOLS)) {
			mLvVaktools.setRefreshing();
		}
		else if (mVaktoolDataController.getSize() == 0) {
			mLvVaktools.setRefreshing();
			mVaktoolDataController.refreshData();
		}
		else {
			mLvVaktools.onRefreshComplete();
		}
    }
    
	public void onBackClick(View v) {
		super.onBackPressed();
	}

	
	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent requestIntent) {
		// A request without an "offset" extra counts as offset 1, a full refresh; offset 2 or more
		// is a load-more batch, which leaves the pull-to-refresh spinner alone.
		int offset = requestIntent.getIntExtra("offset", 1);
		
		if (offset > 1) {
			mVaktoolDataController.processMoreDataSuccess(jsonResponse);
		}
		else {
			mVaktoolDataController.processRefreshedDataSuccess(jsonResponse);
			mLvVaktools.onRefreshComplete();
		}
		
		// Redraws the rows either way, since the adapter's count and rows are read from the
		// controller.
		mVaktoolsAdapter.notifyDataSetChanged();		
	}

	@Override
	public void onHttpResponseError(String requestAction, int errorCode,
			String strResponse, JSONObject jsonResponse,
			Intent requestIntent) {
		int offset = requestIntent.getIntExtra("offset", 1);

		if (offset > 1) {
			mVaktoolDataController.processMoreDataError();
		}
		else {
			mVaktoolDataController.processRefreshedDataError();
			mLvVaktools.onRefreshComplete();
		}

		// 401 or 403 leads to the logout dialog; any other error code gets the generic error
		// dialog.
		if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED || errorCode == HttpURLConnection.HTTP_FORBIDDEN) {
			showLogoutDialog();					
		}
		else {
			showErrorDialog();
		}		
	}
	
	private void showNoConnectivityDialog() {
		if (noConnectivityDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.no_connectivity_dialog_title)
				.setMessage(R.string.no_connectivity_dialog_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Every way out of this dialog (OK, Cancel, or cancelling with back or an
						// outside touch) runs processOfflineExceptionInUI so the refresh and
						// load-more states end.
						processOfflineExceptionInUI();
						
						// Opens the general settings screen with the request code above.
						Intent intent = new Intent(Settings.ACTION_SETTINGS);
						startActivityForResult(intent, REQUEST_CODE_CONNECTIVITY_SETTINGS);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						processOfflineExceptionInUI();
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						processOfflineExceptionInUI();
					}
				});
			noConnectivityDialog = builder.create();
		}
		noConnectivityDialog.show();
	}
	
	@Override
	public void handleOfflineException() {
		showNoConnectivityDialog();
	}
	
	public void processOfflineExceptionInUI() {
		// Ends both the refresh and the load-more state, since the failed request could have been
		// either kind.
		mVaktoolDataController.processRefreshedDataError();
		mVaktoolDataController.processMoreDataError();
		mLvVaktools.onRefreshComplete();
	}
	
	private void showErrorDialog() {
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
		// Built afresh on each call. OK and cancel both clear stored credentials and start
		// LoginActivity with NEW_TASK and CLEAR_TASK, which removes this activity and every other
		// activity in the task.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setCancelable(true)
		    .setTitle(R.string.logout_error_title)
		    .setMessage(R.string.logout_error_msg)
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        	Utils.clearCredentials(getApplicationContext());
		        	Intent i = new Intent(PracticeAreaVaktoolsActivity.this, LoginActivity.class);
		        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		        	startActivity(i);
		        }
		     })
		    .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
		        	Utils.clearCredentials(getApplicationContext());
		        	Intent i = new Intent(PracticeAreaVaktoolsActivity.this, LoginActivity.class);
		        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		        	startActivity(i);
				}
			});
			mErrorDialog = builder.create();
		
		mErrorDialog.show();
	}
	
    /**
     * Holds no strings of its own: getCount and getView read everything from the controller.
     */
    public class VaktoolsAdapter extends ArrayAdapter<String> {
    	private LayoutInflater inflater;

    	public VaktoolsAdapter(Context context) {
    		super(context, R.layout.left_menu_item_default);
    		 inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

    	@Override
    	public int getCount() {
    		// The +1 is the trailing status row; with no items the count is 1 and the status row
    		// is the only row.
    		return mVaktoolDataController.getSize() + 1;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View v;

    		// Status row: at position 0 there are no items, and "Geen resultaten" is set only once
    		// no refresh is in progress; after items it reads end-of-results or loading depending
    		// on noMoreDataAvailable.
    		if (position == (this.getCount() - 1)) {
    			v = inflater.inflate(R.layout.practice_area_list_item, parent, false);
    			
    			if (position == 0) {
	    			if (!mVaktoolDataController.refreshingData) {
	    	        	((TextView)v).setText("Geen resultaten");
	    			}
    			}
    			else {
	    			if (mVaktoolDataController.noMoreDataAvailable) {
	    	        	((TextView)v).setText("Einde van de resulaten");
	    			}
	    			else {
	    	        	((TextView)v).setText("Laden...");
	    			}
    			}
    		}
    		else {
    	    	// Prefetch trigger: drawing the row seven before the last loaded item asks for the
    	    	// next batch, e.g. row 43 of 50; it can fire again whenever that row is bound
    	    	// again.
    	    	if (position == (mVaktoolDataController.getSize() - 7)) {
    	    		mVaktoolDataController.loadMoreData();
    	    	}
    			v = inflater.inflate(R.layout.vaktool_list_item, parent, false);
	        	((TextView)v.findViewById(R.id.tvTitle)).setText(mVaktoolDataController.getObjectAtIndex(position).title);
	        	((TextView)v.findViewById(R.id.tvListtext)).setText(mVaktoolDataController.getObjectAtIndex(position).listText);

	        	String strType = mVaktoolDataController.getObjectAtIndex(position).type;
	        	// An id of 0 or less clears the icon so a row never shows no image from an unknown
	        	// type.
	        	int resourceId = Utils.getVaktoolTypeIconResourceId(strType);
	        	
	        	if (resourceId > 0) {
	        		((ImageView)v.findViewById(R.id.ivIcon)).setImageResource(resourceId);	
	        	}
	        	else {
	        		((ImageView)v.findViewById(R.id.ivIcon)).setImageDrawable(null);
	        	}
    		}

    		return v;
    	}
    }
}
