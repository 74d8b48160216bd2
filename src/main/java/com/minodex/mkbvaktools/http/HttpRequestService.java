/*
 * Background worker that runs the app's HTTP calls one intent at a time and broadcasts each
 * result. Every start bumps a per-action pending counter in a private preferences file. The worker
 * then marks the URL-plus-params key as in flight and drops any duplicate already in flight.
 * Otherwise it sends a GET, POST or multipart POST with basic auth from the stored credentials. It
 * writes the body, or a downloaded file's path, into the same preferences under a unique request
 * identifier, clears the flag, decrements the counter and passes a broadcast carrying the original
 * extras plus status to HttpRequestServiceHelper.handleResponse.
 */
package com.minodex.mkbvaktools.http;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.minodex.mkbvaktools.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class HttpRequestService extends IntentService {
	
	/**
	 * Values for EXTRA_KEY_REQUEST_TYPE; only POST and POST_MPART have their own branches in
	 * onHandleIntent, and every other value, including a missing extra, is sent as GET.
	 */
	public static final int REQUEST_TYPE_GET = 1;
	public static final int REQUEST_TYPE_POST = 2;
	public static final int REQUEST_TYPE_PUT = 3;
	public static final int REQUEST_TYPE_POST_MPART = 4;
	
	public static final String EXTRA_KEY_URL = "url";
	public static final String EXTRA_KEY_PARAMS = "params";
	public static final String EXTRA_KEY_REQUEST_ACTION = "broadcastAction";
	public static final String EXTRA_KEY_REQUEST_TYPE = "requestType";
	
	public static final String BROADCAST_HTTP_RESPONSE = "BROADCAST_HTTP_RESPONSE";
	// Held only by apps signed like this one; the response receivers take broadcasts only from them
	public static final String PERMISSION_HTTP_RESPONSE = "com.minodex.mkbvaktools.permission.HTTP_RESPONSE";
	
	/**
	 * Each action is both the counter key in preferences and the value receivers use to tell
	 * responses apart.
	 */
	public static final String ACTION_GET_NEWS = "ACTION_GET_NEWS";
	public static final String ACTION_GET_VAKTOOLS = "ACTION_GET_VAKTOOLS";
	public static final String ACTION_GET_VAKTOOL_FILE = "ACTION_GET_VAKTOOL_FILE";
	public static final String ACTION_GET_SETTINGS = "ACTION_GET_SETTINGS";
	public static final String ACTION_GET_PRACTICE_AREAS = "ACTION_GET_PRACTICE_AREAS";
	public static final String ACTION_POST_FOLLOW_VAKTOOL = "ACTION_POST_FOLLOW_VAKTOOL";
	public static final String ACTION_EMAIL_VAKTOOL = "ACTION_EMAIL_VAKTOOL";
	public static final String ACTION_POST_SETTINGS = "ACTION_POST_SETTINGS";
	public static final String ACTION_RESET_PASSWORD = "ACTION_RESET_PASSWORD";
	
	/**
	 * One file holds three kinds of keys: per-action int counters, per-URL boolean in-flight
	 * flags, and response bodies keyed by request identifier plus RESPONSE.
	 */
	public static final String PREFS_NAME = "HttpRequestServicePreferences";
	public static final String RESPONSE = "HTTP_RESPONSE";
	public static final String STATUS_CODE = "STATUS_CODE";
	public static final String REQUEST_IDENTIFIER = "REQUEST_IDENTIFIER";
	
	private static final String TAG = "HttpRequestService";
	
	/**
	 * Shared by the main-thread onStartCommand and the worker-thread onHandleIntent; opened lazily
	 * by whichever runs first.
	 */
	private SharedPreferences mPrefs;
	
	public HttpRequestService() {
		super("HttpRequestService");
	}
	
	public HttpRequestService(String name) {
		super(name);
	}
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for each start before the intent is queued, so
		// isRequestingAction reports the action as pending at once, even behind earlier queued
		// intents.
		String requestAction = intent.getStringExtra(EXTRA_KEY_REQUEST_ACTION);
		if (mPrefs == null) mPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		mPrefs.edit().putInt(requestAction, mPrefs.getInt(requestAction, 0) + 1).commit();
		return super.onStartCommand(intent, flags, startId);
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		String requestAction = intent.getStringExtra(EXTRA_KEY_REQUEST_ACTION);
		Log.i(TAG, "requestAction: " + requestAction);
		String url = intent.getStringExtra(EXTRA_KEY_URL);
		String params = intent.getStringExtra(EXTRA_KEY_PARAMS);
		// String concatenation turns a null params into the text null, so parameterless requests
		// get keys ending in null; the key is built before the GET branch adds a question mark.
		String urlAndParams = url + params;
		Log.i(TAG, "urlAndParams: " + urlAndParams);
		
		if (mPrefs == null) mPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// A true flag means an identical URL and params string is being handled; the duplicate
		// only undoes its counter increment and sends no broadcast.
		if (mPrefs.getBoolean(urlAndParams, false)) {
			mPrefs.edit().putInt(requestAction, mPrefs.getInt(requestAction, 0) - 1).commit();			
		} else {
			
			mPrefs.edit().putBoolean(urlAndParams, true).commit();
			
			int requestType = intent.getIntExtra(EXTRA_KEY_REQUEST_TYPE, REQUEST_TYPE_GET);
			
			String response;
			int statusCode;
			try {
				
				// Missing credentials default to empty strings, which are still sent as basic
				// auth.
				String email = Utils.getSharedPrefs(getApplicationContext()).getString(Utils.PREFS_KEY_EMAIL, "");
				String password = Utils.getSharedPrefs(getApplicationContext()).getString(Utils.PREFS_KEY_PASSWORD, "");
				HttpRequest request;
				switch (requestType) {
					case REQUEST_TYPE_POST:						
						request = HttpRequest.post(url).basic(email, password);
						// The params string is sent unchanged as the request body.
						request.send(params);
						break;
					case REQUEST_TYPE_POST_MPART:						
						request = HttpRequest.post(url).basic(email, password);
						// Pairs split on & and then =; for example
						// title=Boiler&picture_1=/sdcard/a.jpg&picture= gives a text part, a file
						// part and an empty part.
						String[] paramarray = params.split("&");
						for (int i = 0; i < paramarray.length; i++) {
							String[] field = paramarray[i].split("=");
							
							boolean isPicture = false;
							// A field counts as a picture when named exactly picture or picture_
							// plus a suffix without another underscore; picture_main_1 splits into
							// three pieces and goes as text, and pictures does not match.
							if (field[0].length() >= 7 && field[0].substring(0, 7).equals("picture")) {								
								if (field[0].length() == 7) { //picture
									isPicture = true;
								} else { //picture_X
									String[] parts = field[0].split("_");
									if (parts.length == 2 && parts[0].equals("picture")) isPicture = true;									
								}
							}
							
							//if field = picture=/path/to/file
							if (field.length == 2) if (isPicture) {
								File f = new File(field[1]);
								// The MIME type is guessed from the file extension and is null
								// when the extension is unknown.
								String mimetype = URLConnection.guessContentTypeFromName(f.getName());
								request.part(field[0], field[1], mimetype, f);								
							} else { //it is no picture
								request.part(field[0], field[1]);
							}
							
							//else only written field = picture=
							else request.part(field[0], "");
							
						}
						break;
					default:
						// The query string is added after urlAndParams was built, so that key has
						// no question mark.
						if (params != null) url += "?" + params;
						request = HttpRequest.get(url).basic(email, password);
						break;
				}
				// Reading the code completes the request; connection failures surface here as
				// HttpRequestException, caught below.
				statusCode = request.code();			
				// Only a successful file download goes to disk; an error body for a file request
				// is returned as text like any other.
				if (requestAction.equals(ACTION_GET_VAKTOOL_FILE) && statusCode == HttpURLConnection.HTTP_OK) {
					try {
						String fileName = intent.getStringExtra("fileName");
						File vaktoolDir = Utils.getVaktoolsCacheDir();
						vaktoolDir.mkdirs();
						File file = new File(vaktoolDir, fileName);
						Log.i("", "file aangemaakt");

						Log.i("", "path: " + file.getAbsolutePath());
						int current = 0;
						/* Get a BufferedInputStream for the response body. */
						BufferedInputStream bInput = request.buffer();
						/*
						 * Collect the bytes read in a ByteArrayBuffer before
						 * writing them to the file.
						 */
						ByteArrayBuffer baf = new ByteArrayBuffer(5000);
						// The whole body is held in memory before the file stream is opened, so a
						// read failure writes nothing to the file.
						while ((current = bInput.read()) >= 0) {
							baf.append((byte) current);
						}
						bInput.close();
						FileOutputStream outputStream;						
						outputStream = new FileOutputStream(file);
						outputStream.write(baf.toByteArray());
						outputStream.flush();
						outputStream.close();

						// For downloads the response string is the saved file's absolute path, not
						// its content.
						response = file.getAbsolutePath();
						Log.i("", request.contentType());
						// Put on the incoming intent before its extras are copied into the
						// broadcast, so receivers get contentType.
						intent.putExtra("contentType", request.contentType());
					} catch (Exception e) {
						// Any failure while saving is reported as 500 with the exception message
						// as the body.
						statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
						response = e.getMessage();
						e.printStackTrace();
					}
				} else {
					response = request.body();
				}
			} catch (HttpRequest.HttpRequestException e) {
				
				// Transport failures become status 0 with an empty body, which receivers send to
				// onHttpResponseError.
				statusCode = 0;
				response = "";
				e.printStackTrace();
			}
			
			Log.i(TAG, "response: " + response);
			Log.i(TAG, "statusCode: " + statusCode);

	 	    Intent broadcastIntent = new Intent(BROADCAST_HTTP_RESPONSE);
	 	    // Every request extra, such as vaktoolId, offset or follow, travels back to the
	 	    // receivers.
	 	    broadcastIntent.putExtras(intent.getExtras());
	 	    broadcastIntent.putExtra(STATUS_CODE, statusCode);
	 	    // Appending the time keeps the bodies of repeated identical requests under separate
	 	    // keys.
	 	    broadcastIntent.putExtra(REQUEST_IDENTIFIER, urlAndParams + System.currentTimeMillis());	

	 	    SharedPreferences.Editor edit = mPrefs.edit();
	 	    edit.putString(broadcastIntent.getStringExtra(REQUEST_IDENTIFIER) + RESPONSE, response);
	 	    edit.remove(urlAndParams);
	 	    // At 1 or below the counter key is removed rather than set to 0 or less, so
	 	    // isRequestingAction turns false.
	 	    if (mPrefs.getInt(requestAction, 0) <= 1) {
	 	    	edit.remove(requestAction);
	 	    } else {
	 	    	edit.putInt(requestAction, mPrefs.getInt(requestAction, 0) - 1);
	 	    }
	 	    edit.commit();	 	    
	 	    
	 	    // Receivers read the body from preferences, so the commit above must happen before
	 	    // this broadcast.
	 	    HttpRequestServiceHelper.handleResponse(getApplication(), broadcastIntent);
			
		}
				
	}
	
	

}
