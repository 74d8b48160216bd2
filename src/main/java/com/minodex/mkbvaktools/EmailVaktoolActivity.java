/*
 * Screen that mails one vaktool to an email address the user enters, with the field prefilled with
 * the logged-in email. A submit from the button or the keyboard goes through attemptEmailVaktool.
 * That method checks the address, locks the form through setLoading and asks
 * HttpRequestServiceHelper to start the request. The outcome comes back through the HttpActivity
 * callbacks onHttpResponseSuccess or onHttpResponseError, and both unlock the form. onResume
 * rebuilds the loading state from the helper rather than from mLoading, and an OfflineException
 * unlocks at once and offers the system settings.
 */
package com.minodex.mkbvaktools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.minodex.mkbvaktools.http.HttpActivity;
import com.minodex.mkbvaktools.http.HttpRequestService;
import com.minodex.mkbvaktools.http.HttpRequestServiceHelper;

import org.json.JSONObject;

public class EmailVaktoolActivity extends HttpActivity {
	
	/**
	 * Request code passed when the no-connectivity dialog opens the system settings.
	 */
	private static final int REQUEST_CODE_CONNECTIVITY_SETTINGS = 456;
	/**
	 * Id of the vaktool to mail; kept across recreation through onSaveInstanceState, and 0 when
	 * neither the saved state nor the extras hold it.
	 */
	private int mVaktoolId;
	private Button mBtnEmail;
	private EditText mEtEmail;
	private ImageView mIvSpinner;
    
    /**
     * Both dialogs are built lazily on first use and then reused; onPause dismisses whichever one
     * is showing.
     */
    private AlertDialog mErrorDialog;
	private AlertDialog noConnectivityDialog;
    
    private boolean mLoading = false;
    
    @Override
	public void onStart() {
		super.onStart();
		
		// Reports a screen view to Google Analytics each time the activity becomes visible.
		Tracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set(Fields.SCREEN_NAME, "Android Email Vaktool Screen");
		easyTracker.send(MapBuilder.createAppView().build());
	}
	
	/**
	 * Locks the input and runs the spinner in one step. mLoading is the flag that onClick,
	 * attemptEmailVaktool and onBackClick check to ignore input while a request is running.
	 */
	private void setLoading(boolean loading) { 
		mLoading = loading;
		mEtEmail.setEnabled(!loading);
		mBtnEmail.setEnabled(!loading);
		if (loading) {
			mBtnEmail.setText(getString(R.string.email_vaktool_btn) + "...");
			Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotation_clockwise);
			rotation.setRepeatCount(Animation.INFINITE);
			mIvSpinner.startAnimation(rotation);
			mIvSpinner.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEtEmail.getWindowToken(), 0);
		} else {
			mBtnEmail.setCompoundDrawables(null, null, null, null);
			mBtnEmail.setText(R.string.email_vaktool_btn);
			mIvSpinner.setVisibility(View.GONE);
			mIvSpinner.setAnimation(null);
		}
	}
	
	private boolean isLoading() {
		return mLoading;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_vaktool);
        
        // After recreation the id comes from the bundle written by onSaveInstanceState; on first
        // launch it comes from the launching intent's extras.
        Bundle savedState = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        mVaktoolId = savedState.getInt("vaktoolId", 0);
        
        mBtnEmail = (Button) findViewById(R.id.btnEmail);
        mIvSpinner = (ImageView) findViewById(R.id.ivSpinner);
        mEtEmail = (EditText) findViewById(R.id.etEmail);
        mEtEmail.setText(Utils.getLoggedInEmail(getApplicationContext()));
        mEtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both a hardware Enter and the keyboard's Done submit. Returning false leaves the
				// event unconsumed. A repeated call while a request is running is dropped by the
				// guard in attemptEmailVaktool.
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
					attemptEmailVaktool();
				}
				return false;
			}
		});
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Written under the same key that onCreate reads, so a rotation keeps the vaktool id.
    	outState.putInt("vaktoolId", mVaktoolId);
    	super.onSaveInstanceState(outState);
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// mLoading starts false after recreation, so the state is taken from whether the helper
		// reports ACTION_EMAIL_VAKTOOL as requesting; a request started before a rotation keeps
		// the form locked.
		if (HttpRequestServiceHelper.isRequestingAction(getApplicationContext(), HttpRequestService.ACTION_EMAIL_VAKTOOL)) {
			setLoading(true);
		} else {
			setLoading(false);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Dismissed when the activity leaves the foreground; the instance stays in the field and
		// is shown again on the next error.
		if (mErrorDialog != null && mErrorDialog.isShowing()) {
        	mErrorDialog.dismiss();
        }
        
        if (noConnectivityDialog != null && noConnectivityDialog.isShowing()) {
            noConnectivityDialog.dismiss();
        }
	}
    
    public void onClick(View v) {
    	// attemptEmailVaktool repeats this guard, because the keyboard path reaches it without
    	// going through onClick.
    	if (!isLoading()) {
	        attemptEmailVaktool();
    	}
    }
    
    private void attemptEmailVaktool() {
    	if (!isLoading()) {
	    	// The input is trimmed before any check, so "  " counts as empty and " a@b " is sent
	    	// as "a@b".
	    	String email = mEtEmail.getText().toString().trim();
	    	// Empty input gets no error text, only focus and the soft keyboard.
	    	if (email.isEmpty()) {
	    		mEtEmail.requestFocus();
	    		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEtEmail, InputMethodManager.SHOW_IMPLICIT);
	    	} else if (!email.contains("@")) {
	    		mEtEmail.setError(getString(R.string.error_email_invalid));
	    		mEtEmail.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEtEmail, InputMethodManager.SHOW_IMPLICIT);
	    	} else {
	    		// The form is locked before the request starts, so a second tap during the call is
	    		// ignored.
	    		setLoading(true);
	    		
	    		try {
					HttpRequestServiceHelper.mailVaktool(getApplicationContext(), mVaktoolId, email);
					
					// Sent only when mailVaktool returned without throwing; the event value is the
					// vaktool id.
					EasyTracker easyTracker = EasyTracker.getInstance(this);
					easyTracker.send(MapBuilder.createEvent("ui_action",       // Event category (required)
		                    "button_press",    // Event action (required)
		                    "email_button",   // Event label
		                    (long) mVaktoolId) // Event value
		                    .build());
					
				} catch (HttpRequestServiceHelper.OfflineException e) {
					// The form was locked just above, so the handler has to unlock it again.
					handleOfflineException();
				}
	    	}
    	}
    }
    
    @Override
    public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
    	// On success the form unlocks, a toast confirms the send and the screen closes back to the
    	// caller.
    	setLoading(false);
    	Toast.makeText(getApplicationContext(), "Vaktool gemaild!", Toast.LENGTH_LONG).show();
		finish();
    }
    
    @Override
    public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
    	// Every error status shows the same generic dialog; statusCode and the response body are
    	// not shown.
    	setLoading(false);
    	
    	showErrorDialog();
    }
    
    private void showErrorDialog() {
    	// Built on the first error; later errors reuse the same dialog.
    	if (mErrorDialog == null) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this)
	            .setCancelable(true)
	            .setTitle(R.string.default_error_title)
	            .setMessage(R.string.default_error_msg)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }
	            });
	
	        mErrorDialog = builder.create();
    	}
    	
    	mErrorDialog.show();
    }
    
    public void onBackClick(View v) {
    	// The layout's back button is ignored while a request is running.
    	if (!isLoading()) {
    		super.onBackPressed();
    	}
    }
    
    private void showNoConnectivityDialog() {
        if (noConnectivityDialog == null) {
        	noConnectivityDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.no_connectivity_dialog_title)
            .setMessage(R.string.no_connectivity_dialog_message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Opens the system settings screen so the user can turn on a connection.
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
    
    /**
     * Called from the OfflineException catch in attemptEmailVaktool.
     */
    public void handleOfflineException() {
    	setLoading(false);
    	showNoConnectivityDialog(); 
    }
}
