/*
 * Starts the Cordova app: runs DroidGap's setup, initialises beep with this activity, then loads
 * the bundled page.
 */
package com.prilevo;

import android.os.Bundle;

import com.landavo.library.beep;

import org.apache.cordova.DroidGap;

public class MainActivity extends DroidGap
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		beep.initial(this);
		super.loadUrl("file:///android_asset/www/index.html");
	}
}
