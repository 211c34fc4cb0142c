/*
 * Stand-in for Cordova 2.x's org.apache.cordova.DroidGap (no registry serves Cordova 2.x), the host
 * program: it shows the page in a WebView, creates the plugins that res/xml/config.xml names, runs
 * what the page's cordova.exec asks for, and keeps the last result of each callback id, which is
 * what the page would receive.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

public class DroidGap extends Activity implements CordovaInterface {

	private static final String TAG = "Cordova";
	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();
	private final Map<String, PluginResult> results = new ConcurrentHashMap<String, PluginResult>();
	private Plugin activityResultCallback;

	public Activity getActivity() {
		return this;
	}

	public void loadUrl(String url) {
		XmlResourceParser xml = getResources().getXml(getResources().getIdentifier("config", "xml", getPackageName()));
		try {
			for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && xml.getName().equals("plugin")) {
					Plugin plugin = (Plugin) Class.forName(xml.getAttributeValue(null, "value")).getDeclaredConstructor().newInstance();
					plugin.cordova = this;
					plugin.ctx = this;
					plugins.put(xml.getAttributeValue(null, "name"), plugin);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("res/xml/config.xml: " + e, e);
		}
		WebView view = new WebView(this);
		setContentView(view);
		view.loadUrl(url);
	}

	/** The page's cordova.exec(success, fail, service, action, args): execute runs on a thread of its own. */
	public void exec(final String service, final String action, final String callbackId, final String jsonArgs) {
		new Thread(new Runnable() {
			public void run() {
				PluginResult result;
				try {
					// An unknown service gives a NullPointerException on this worker thread in
					// this stub, whereas Cordova answers with a CLASS_NOT_FOUND_EXCEPTION result.
					result = plugins.get(service).execute(action, new JSONArray(jsonArgs), callbackId);
				} catch (JSONException e) {
					result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
				}
				if (result.getStatus() != PluginResult.Status.NO_RESULT) {
					sendPluginResult(result, callbackId);
				}
			}
		}).start();
	}

	public void sendPluginResult(PluginResult result, String callbackId) {
		Log.i(TAG, callbackId + " " + result.getStatus() + " " + result.getMessage());
		// keepCallback is never read: every result replaces the stored one, whereas in Cordova a
		// result without keepCallback ends the page's callback, so later results are not
		// delivered.
		results.put(callbackId, result);
	}

	/** The last result sent for the callback id, or null. */
	public PluginResult getResult(String callbackId) {
		return results.get(callbackId);
	}

	public void startActivityForResult(Plugin command, Intent intent, int requestCode) {
		activityResultCallback = command;
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (activityResultCallback != null) {
			activityResultCallback.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
