/*
 * Shows the login form, checks the entered email and password, and starts a settings request
 * through HttpRequestServiceHelper with ACTION_GET_SETTINGS. While that request runs, setLoading
 * locks the form and spins an image. onResume asks the helper whether the request is still
 * pending, so the locked state comes back when the activity is recreated. A successful response
 * stores the returned portals array and opens MainActivity. An error response or an
 * OfflineException clears the stored credentials and shows a dialog.
 */
package com.minodex.mkbvaktools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.minodex.mkbvaktools.http.HttpActivity;
import com.minodex.mkbvaktools.http.HttpRequestService;
import com.minodex.mkbvaktools.http.HttpRequestServiceHelper;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends HttpActivity {

	/** 
	 *  variables 
	 */
	private Button mBtnLogin;
	private Button mBtnPremium;
	private ImageView mIvSpinner;
	private EditText mEtEmail;
	private EditText mEtPassword;
	private AlertDialog mErrorDialog;
	private AlertDialog noConnectivityDialog;
	
	/**
	 * Set only through setLoading. onClick and attemptLogin ignore all input while it is true.
	 */
	private boolean mLoading = false;
	/**
	 * Request code passed to startActivityForResult when the no-connectivity dialog opens the
	 * system settings screen.
	 */
	private final static int REQUEST_CODE_CONNECTIVITY_SETTINGS = 456;
	
	/**
	 * On start
	 */
    @Override
    public void onStart(){
        super.onStart();
        // The screen name is set on the tracker before the app-view hit, so the hit is recorded
        // under the login screen.
        Tracker tracker = EasyTracker.getInstance(this);
        tracker.set("&cd", "Android Login Screen");
        tracker.send(MapBuilder.createAppView().build());
    }
	
	/**
	 * Set a global loading  boolean.
	 */
	private void setLoading(boolean loading) {
		// Every input control is disabled while loading, so a second login cannot be started and
		// the fields cannot change while the request is in flight.
		mLoading = loading;
		
		mEtEmail.setEnabled(!loading);
		mEtPassword.setEnabled(!loading);
		mBtnLogin.setEnabled(!loading);
		mBtnPremium.setEnabled(!loading);

		if(loading) {
			// Show spinner next to the button
			mBtnLogin.setText(getString(R.string.login_btn_login) + "...");
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotation_clockwise);
			// The animation repeats with no end, so the spinner keeps turning until
			// setLoading(false) hides it.
			animation.setRepeatCount(Animation.INFINITE);
			mIvSpinner.startAnimation(animation);
			mIvSpinner.setVisibility(View.VISIBLE);
			
			// hide soft keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Both fields' window tokens are passed, so the keyboard closes whichever field had
			// focus.
			imm.hideSoftInputFromWindow(mEtEmail.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEtPassword.getWindowToken(), 0);
		} else {
			// Remove spinner
			mBtnLogin.setCompoundDrawables(null, null, null, null);
			mBtnLogin.setText(R.string.login_btn_login);
			mIvSpinner.setVisibility(View.GONE);
			// Detaches the animation as well as hiding the view, so the next setLoading(true)
			// starts a fresh one.
			mIvSpinner.setAnimation(null);
		}
	}
	
	/**
	 * Get boolean loading.
	 */
	private boolean isLoading() {
		return mLoading;
	}
	
	/**
     * On create 
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mBtnLogin = (Button) findViewById(R.id.btnLogin);
		mIvSpinner = (ImageView) findViewById(R.id.ivSpinner);
		mBtnPremium = (Button) findViewById(R.id.btnPremium);
		mEtEmail = (EditText) findViewById(R.id.etEmail);
		mEtPassword = (EditText) findViewById(R.id.etPassword);
		
		mEtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Fires on an Enter key event or on the keyboard's Done action. Because && binds
		        // tighter than ||, a Done action with a null event also counts. Returning false
		        // lets the editor carry on with its default handling.
		        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
		        	attemptLogin();
		        }
		        return false;
		    }
		});
		
		// restore entered login details
		if(savedInstanceState != null) {
			// Keys must match those written in onSaveInstanceState.
			mEtEmail.setText(savedInstanceState.getString("email"));
			mEtPassword.setText(savedInstanceState.getString("password"));
		}
	}

	/**
	 * On save instance state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) { 
		// Values are trimmed before saving, so restored fields lose leading and trailing spaces.
		// The password is stored in the bundle as well.
		outState.putString("email", mEtEmail.getText().toString().trim());
		outState.putString("password", mEtPassword.getText().toString().trim());
        super.onSaveInstanceState(outState);
    }
	
	/**
	 * Check if there is a processing request on resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// check for request
		if(HttpRequestServiceHelper.isRequestingAction(getApplicationContext(), HttpRequestService.ACTION_GET_SETTINGS)) {
			// True when an ACTION_GET_SETTINGS request is still running, for example after a
			// rotation during login, so the form is shown locked again. Otherwise it is unlocked.
			setLoading(true);
		} else {
			setLoading(false);
		}
	}
	 
	/**
	 * onPause Close the dialog in order to prevent window leaking.
	 */
	@Override
    public void onPause() {
		super.onPause();
		
		// The dialogs are only dismissed, not cleared, so the next show reuses the same instance.
		if(mErrorDialog != null && mErrorDialog.isShowing()) {
			mErrorDialog.dismiss();
		}
		
		if(noConnectivityDialog != null && noConnectivityDialog.isShowing()) {
			noConnectivityDialog.dismiss();
		}
    }
	
	/**
	 * Handle clicks.
	 */
	public void onClick(View v) {
		// Every click is ignored while a login request is running.
		if(!isLoading()) {
			switch(v.getId()) {
				
				case R.id.tvForgotPassword: {
					startActivity(new Intent(this, ForgotPasswordActivity.class));
					break;
				}
				
				case R.id.btnLogin: {
					attemptLogin();
					break;
				}
				
				// Any view id other than the two above ends up here, including btnPremium. It
				// opens WebViewActivity with the premium URL in the "url" extra.
				default: {
					Intent premiumIntent = new Intent(this, WebViewActivity.class);
					premiumIntent.putExtra("url", getString(R.string.url_premium));
					startActivity(premiumIntent);
					break;
				}
			}
		}
	}
	
	/**
     * Attempt to log in. On success the MainActivity is started,
     * otherwise an error dialog is shown.
     */
	private void attemptLogin() {
		// The checks run in order: empty email, then empty password, then a missing '@'. Only
		// input that passes all three is sent. For example, "ab" gets the invalid-email error,
		// while "a@b" and even "@" pass.
		if(!isLoading()) {
			// get text inserted by the user
			String strEmail = mEtEmail.getText().toString().trim();
			String strPassword = mEtPassword.getText().toString().trim();
	
			if(strEmail.isEmpty()) { 
				// no email address is given
				mEtEmail.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEtEmail, InputMethodManager.SHOW_IMPLICIT);
			} else if(strPassword.isEmpty()) { 
				// no password is given
				mEtPassword.requestFocus();
			
			} else if(!strEmail.contains("@")) {
				// email address is not valid (at least no @)
				mEtEmail.setError(getString(R.string.error_email_invalid));
				mEtEmail.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEtEmail, InputMethodManager.SHOW_IMPLICIT);
				
			} else {
				// The form is locked before the request so repeated taps are ignored. The
				// credentials are stored before sending, and both the error path and the offline
				// path clear them again.
				setLoading(true);
				// set details
				Utils.setCredentials(getApplicationContext(), strEmail, strPassword);
				// set show news overlay
				Utils.setShowNewsOverlay(getApplicationContext(), true);
				// attempt login
				try{
					// If this throws OfflineException, control jumps to the catch and the
					// analytics event below is not sent.
					HttpRequestServiceHelper.getByRequestAction(getApplicationContext(), HttpRequestService.ACTION_GET_SETTINGS);
					EasyTracker easyTracker = EasyTracker.getInstance(LoginActivity.this);
					easyTracker.send(MapBuilder
						.createEvent("ui_action",		 // Event category (required)
								"button_press",	     // Event action (required)
								"login_button",      // Event label
								null)				 // Event value
								.build());
				}
				catch(HttpRequestServiceHelper.OfflineException e){
					handleOfflineException();
				}

			}
		}
	}
	
	/**
	 * Handle a HTTP response success.
	 */
	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		// Only the settings request is handled here; responses for other actions are ignored.
		if(requestAction.equals(HttpRequestService.ACTION_GET_SETTINGS)) {
			// jsonResponse is here a JSONObject. We only want a JSONArray.
			try {
				// A missing or non-array "portals" entry throws JSONException, which leads to the
				// generic error dialog. finish() removes the login screen from the back stack once
				// MainActivity starts.
				Utils.setEnabledPortals(getApplicationContext(), jsonResponse.getJSONArray("portals"));
				setLoading(false);
				startActivity(new Intent(this, MainActivity.class));
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
				setLoading(false);
				// Status 0 never equals HTTP_FORBIDDEN, so the generic login error message is
				// shown.
				showErrorDialog(0);
			}
		}
	}

	/**
	 * Handle a HTTP error response.
	 */
	@Override
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
		if(requestAction.equals(HttpRequestService.ACTION_GET_SETTINGS)) {
			// clear credentials
			Utils.clearCredentials(getApplicationContext());
			setLoading(false);
			showErrorDialog(statusCode);
		}
	}

	/**
	 * Show error dialog.
	 * A different message is displayed when no premium is available. 
	 */
	private void showErrorDialog(int statusCode) {
		// The dialog is built once; its title and message are reset on every call. For example,
		// 403 shows the no-premium text, while 401, 500 or 0 show the generic login error.
		if(mErrorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(true)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }});
			mErrorDialog = builder.create();
		}
		if(statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
			mErrorDialog.setTitle(R.string.login_no_premium_error_title);
			mErrorDialog.setMessage(getString(R.string.login_no_premium_error_msg));
		} else {
			mErrorDialog.setTitle(R.string.login_error_title);
			mErrorDialog.setMessage(getString(R.string.login_error_msg));
		}
		mErrorDialog.show();
	}
	
	/**
	 * Show no connectivity dialog
	 */
	private void showNoConnectivityDialog(){
		// Built once and reused. OK opens the system settings screen; Cancel only closes the
		// dialog.
		if (noConnectivityDialog == null){
		    noConnectivityDialog = new AlertDialog.Builder(this)
		            .setTitle(R.string.no_connectivity_dialog_title)
		            .setMessage(R.string.no_connectivity_dialog_message)
		            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                @Override
						public void onClick(DialogInterface dialog, int id) {
		                	// launch settings screen for result 
		                	LoginActivity.this.startActivityForResult(
		                			new Intent(android.provider.Settings.ACTION_SETTINGS), 
		                			REQUEST_CODE_CONNECTIVITY_SETTINGS);
		                }
		            })
		            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int id) {
		                	dialog.cancel();
		                }
		            })
		            .create(); 
		} 
		noConnectivityDialog.show();
	}

	/**
	 * Handle OfflineException by informing the user.
	 */
	public void handleOfflineException() {
		// Clears the credentials stored just before the request failed to go out, then unlocks the
		// form.
		Utils.clearCredentials(getApplicationContext());
		setLoading(false);
		showNoConnectivityDialog();
	}

}
