/*
 * Checks that WebViewActivity loads its "url" extra, shows page-load progress on the window's
 * progress bar, and finishes when its back button is clicked.
 */
package com.minodex.mkbvaktools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Test
	public void loadsTheGivenUrlShowsProgressAndGoesBack() {
		String url = RuntimeEnvironment.getApplication().getString(R.string.url_about_app);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.wvWebView);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		// Calls the chrome client directly, as a page that is half loaded would.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
		// The bar is the platform's horizontal window progress bar, looked up by its android id
		// rather than by an id of the app's layout.
		ProgressBar bar = (ProgressBar) activity.getWindow().findViewById(activity.getResources().getIdentifier("progress_horizontal", "id", "android"));
		// The activity scales progress to the bar's maximum, so 50 out of 100 must equal half of
		// getMax().
		assertEquals(bar.getMax() / 2, bar.getProgress());
		activity.findViewById(R.id.btnBack).performClick();
		assertTrue(activity.isFinishing());
	}
}
