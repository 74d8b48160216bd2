/*
 * Password reset screen: the user enters an email, and the code asks
 * HttpRequestServiceHelper.resetPassword to send the request. attemptGetPassword trims and checks
 * the address, and setLoading locks the field and button and runs the spinner. The HttpActivity
 * callbacks unlock the form and then either close the screen or show a generic error. An
 * OfflineException unlocks the form and offers the system settings. onResume rebuilds the loading
 * state from whether the helper reports ACTION_RESET_PASSWORD as requesting, because mLoading
 * starts false after recreation.
 */
package com.minodex.mkbvaktools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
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

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.minodex.mkbvaktools.http.HttpActivity;
import com.minodex.mkbvaktools.http.HttpRequestService;
import com.minodex.mkbvaktools.http.HttpRequestServiceHelper;

import org.json.JSONObject;

public class ForgotPasswordActivity extends HttpActivity {
	
	/**
	 * Request code for the system settings screen opened from the no-connectivity dialog.
	 */
	private static final int REQUEST_CODE_CONNECTIVITY_SETTINGS = 456;
	private Button mBtnGetPassword;
	private EditText mEtEmail;
	private ImageView mIvSpinner;
    
    private AlertDialog mErrorDialog;
	private AlertDialog noConnectivityDialog;
    
    /**
     * Set only through setLoading; attemptGetPassword and onBackClick check it to ignore input
     * while a request runs.
     */
    private boolean mLoading = false;
    
    @Override
	public void onStart() {
		super.onStart();
		
		Tracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set(Fields.SCREEN_NAME, "Android Reset Password Screen");
		easyTracker.send(MapBuilder.createAppView().build());
	}
	
	private void setLoading(boolean loading) { 
		// setLoading(true) disables input, appends "..." to the button label, starts an endless
		// spinner rotation and hides the keyboard; setLoading(false) reverses each of these.
		mLoading = loading;
		mEtEmail.setEnabled(!loading);
		mBtnGetPassword.setEnabled(!loading);
		if (loading) {
			mBtnGetPassword.setText(getString(R.string.forgot_password_btn_submit) + "...");
			Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotation_clockwise);
			rotation.setRepeatCount(Animation.INFINITE);
			mIvSpinner.startAnimation(rotation);
			mIvSpinner.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEtEmail.getWindowToken(), 0);
		} else {
			mBtnGetPassword.setCompoundDrawables(null, null, null, null);
			mBtnGetPassword.setText(R.string.forgot_password_btn_submit);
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
        setContentView(R.layout.activity_forgot_password);

        mBtnGetPassword = (Button) findViewById(R.id.btnGetPassword);
        mIvSpinner = (ImageView) findViewById(R.id.ivSpinner);
        mEtEmail = (EditText) findViewById(R.id.etEmail);
        mEtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter or the keyboard's Done submits. Returning false leaves the
				// event unconsumed, and attemptGetPassword drops repeats while loading.
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
					attemptGetPassword();
				}
				return false;
			}
		});
        
        TextView tv = (TextView) findViewById(R.id.tvForgotPassword);
		// Makes the links in this text view clickable.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// A reset request that the helper still reports as running locks the form again after
		// recreation.
		if (HttpRequestServiceHelper.isRequestingAction(getApplicationContext(), HttpRequestService.ACTION_RESET_PASSWORD)) {
			setLoading(true);
		} else {
			setLoading(false);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
        // Only the no-connectivity dialog is dismissed here; the error dialog is dismissed in
        // onDestroy.
        if (noConnectivityDialog != null && noConnectivityDialog.isShowing()) {
            noConnectivityDialog.dismiss();
        }
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mErrorDialog != null && mErrorDialog.isShowing()) {
			mErrorDialog.dismiss();
		}
	}
    
	public void onBackClick(View v) {
    	if (!isLoading()) {
    		super.onBackPressed();
    	}
    }
	
	 public void onClick(View v) {
	    	// The layout's submit button starts the reset; any other view wired to this handler
	    	// closes the screen.
	    	switch (v.getId()){
	    	case R.id.btnGetPassword:
	    		attemptGetPassword();
	        	break;
	        default:
	        	finish();
	        	break;
	        }
	    }
    
    private void attemptGetPassword() {
    	if (!isLoading()) {
	    	// The input is trimmed first, so blank input counts as empty and surrounding spaces
	    	// are not sent.
	    	String email = mEtEmail.getText().toString().trim();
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
	    		// The form is locked before sending, so repeated submits during the request are
	    		// ignored.
	    		setLoading(true);
	    		
	    		try {
	    			HttpRequestServiceHelper.resetPassword(getApplicationContext(), email);
	    			
					// Tracked only after resetPassword returned without an OfflineException; no
					// event value is sent.
					EasyTracker easyTracker = EasyTracker.getInstance(this);
					easyTracker.send(MapBuilder.createEvent("ui_action",       // Event category (required)
		                    "button_press",    // Event action (required)
		                    "reset_button",   // Event label
		                    null) // Event value
		                    .build());
					
				} catch (HttpRequestServiceHelper.OfflineException e) {
					// Undoes the lock set just above and shows the settings prompt.
					handleOfflineException();
				}
	    	}
    	}
    }
    
    @Override
    public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
    	// On success the screen closes without a message.
    	setLoading(false);
    	finish();
    }
    
    @Override
    public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
    	// Every error status shows the same generic dialog.
    	setLoading(false);
    	
    	showErrorDialog();
    }
    
    private void showErrorDialog() {
    	// Built on the first error and reused afterwards.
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
    
    private void showNoConnectivityDialog() {
        if (noConnectivityDialog == null) {
        	noConnectivityDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.no_connectivity_dialog_title)
            .setMessage(R.string.no_connectivity_dialog_message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Opens the system settings so the user can restore connectivity.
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
    
    public void handleOfflineException() {
    	setLoading(false);
    	showNoConnectivityDialog(); 
    }
}
