/*
 * Shows a web page in a WebView with JavaScript enabled, using the window progress bar for load
 * progress and a toast for load errors. The URL comes from saved state or the "url" extra, with a
 * fixed fallback. It is saved again so a recreated activity reloads the same page, and each
 * creation sends an analytics screen view naming the URL.
 */
package com.minodex.mkbvaktools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class WebViewActivity extends Activity {
	
	private String mUrl;
	
	@SuppressLint("SetJavaScriptEnabled")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		
		WebView webview = (WebView) findViewById(R.id.wvWebView);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		webview.setWebChromeClient(new WebChromeClient() {
		  public void onProgressChanged(WebView view, int progress) {
			  // WebView reports 0 to 100 while the window progress bar runs 0 to 10000; e.g. 50
			  // becomes 5000.
			  WebViewActivity.this.setProgress(progress * 100);
		  }
		});

		webview.setWebViewClient(new WebViewClient() {
		  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    Toast.makeText(WebViewActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
		  }
		});

		Bundle extras;
		if (savedInstanceState != null) {
			extras = savedInstanceState;
		} else {
			extras = getIntent().getExtras();
		}

		mUrl = extras.getString("url");
		// Fallback when neither bundle holds a URL.
		if (mUrl == null) {
			mUrl = "http://app.example/mobile";
		}
		
		webview.loadUrl(mUrl);
		
		// Get a tracker.
		Tracker easyTracker = EasyTracker.getInstance(this);
		// Set screen name.
		easyTracker.set(Fields.SCREEN_NAME, "Android Webview: " + mUrl);
		easyTracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("url", mUrl);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	

	/**
	 * Back button from the layout; it behaves like the system back key.
	 */
	public void onBackClick(View v) {
		super.onBackPressed();
	}

}
