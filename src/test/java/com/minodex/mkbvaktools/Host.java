package com.minodex.mkbvaktools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.minodex.mkbvaktools.http.HttpRequestService;

import java.io.File;

import apiserver.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part in the tests: what the device does for the app between its own steps, and the
 * API server replacement the app talks to; with the readings of the screen the tests share.
 */
public final class Host {

	public static final String EMAIL = "anna@example.com";
	public static final String PASSWORD = "geheim";

	private Host() {
	}

	/** Starts the API server replacement on the app's api_baseurl, with its data as shipped. */
	public static ApiServer startServer() throws Exception {
		ApiServer server = new ApiServer(new File("stubs/apiserver"), ApiServer.PORT);
		server.start();
		return server;
	}

	/** Stores the credentials and portals of a logged-in user of the premium account. */
	public static void logIn() {
		Application app = RuntimeEnvironment.getApplication();
		Utils.setCredentials(app, EMAIL, PASSWORD);
		Utils.getSharedPrefs(app).edit().putString(Utils.PREFS_KEY_PORTALS, "1,2,4,5,9,13").commit();
	}

	/**
	 * Runs each HttpRequestService intent the app started, as Android would run the service, and
	 * lets the main looper deliver the broadcast of each answer; until no request is left.
	 */
	public static void runRequests() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<HttpRequestService> service = Robolectric.buildService(HttpRequestService.class, intent).create().startCommand(0, 1);
			shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
			service.destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the main looper until the activity starts another one, as a device would while waiting. */
	public static Intent waitForNextActivity(Activity activity, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		Intent next;
		while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return next;
	}

	/** The class name of the activity the intent starts. */
	public static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/** Installs an app on the device that takes the action for the data type. */
	public static void installApp(String action, String type) throws Exception {
		ComponentName app = new ComponentName("nl.example." + type.replace('/', '.'), "nl.example.App");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(type);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	/** The rows of the list's adapter, without the pull-to-refresh header and footer. */
	public static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The view of the page the detail pager of the activity shows. */
	public static View page(FragmentActivity pager) {
		int current = ((ViewPager) pager.findViewById(R.id.viewpager)).getCurrentItem();
		return pager.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + current).getView();
	}
}
