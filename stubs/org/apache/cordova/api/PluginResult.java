/*
 * Stand-in for Cordova 2.x's org.apache.cordova.api.PluginResult (no registry serves Cordova 2.x):
 * what a plugin hands back to the page, a status and a message.
 */
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {

	public enum Status { NO_RESULT, OK, ERROR, JSON_EXCEPTION, INVALID_ACTION }

	private final Status status;
	private final String message;
	private boolean keepCallback = false;

	public PluginResult(Status status) {
		this(status, "");
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		// The string is kept as given, whereas Cordova's PluginResult stores it JSON-quoted.
		this.message = message;
	}

	public PluginResult(Status status, JSONObject message) {
		this(status, message.toString());
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
