/*
 * Stand-in for Cordova 2.x's org.apache.cordova.api.Plugin (no registry serves Cordova 2.x):
 * the base of a plugin, which hands its results to the host, DroidGap.
 */
package org.apache.cordova.api;

import android.content.Intent;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Plugin {

	public CordovaInterface cordova;
	public CordovaInterface ctx;

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	/**
	 * Works only while cordova is a DroidGap; Cordova's Plugin sends results through its webView
	 * instead.
	 */
	public void success(PluginResult pluginResult, String callbackId) {
		((DroidGap) cordova).sendPluginResult(pluginResult, callbackId);
	}

	public void success(JSONObject message, String callbackId) {
		success(new PluginResult(PluginResult.Status.OK, message), callbackId);
	}

	public void error(PluginResult pluginResult, String callbackId) {
		((DroidGap) cordova).sendPluginResult(pluginResult, callbackId);
	}
}
