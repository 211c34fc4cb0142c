/*
 * Stand-in for Cordova 2.x's org.apache.cordova.api.CordovaInterface (no registry serves Cordova 2.x):
 * what a plugin asks of the activity that hosts it.
 */
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Intent;

public interface CordovaInterface {

	Activity getActivity();

	/** Starts an activity and hands its result to the plugin's onActivityResult. */
	void startActivityForResult(Plugin command, Intent intent, int requestCode);
}
