/*
 * Helpers the tests share in place of the launcher, the waiting page and a network printer. start
 * launches MainActivity, and await polls the app for a callback's result. printer and received
 * give a loopback socket and the bytes of one connection to it.
 */
package com.prilevo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.cordova.DroidGap;
import org.apache.cordova.api.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the tests stand in for: the launcher, the page that waits for its callback, the device's decoder and a network printer. */
public class Host {

	/** Starts the com.prilevo app as the launcher does; the decoder gives beep.wav its length. */
	public static MainActivity start() {
		// Every media source is given a 150 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.prilevo", MainActivity.class.getName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	/** The callback's result as the page gets it, running the main looper meanwhile; null after 10 seconds. */
	public static PluginResult await(DroidGap app, String callbackId) throws InterruptedException {
		for (int i = 0; i < 1000 && app.getResult(callbackId) == null; i++) {
			// Idling the main looper lets results posted to the main thread arrive; the loop runs
			// at most 1000 rounds of 10 ms.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return app.getResult(callbackId);
	}

	/** A network printer on this machine, on the given port; 0 takes any free one. */
	public static ServerSocket printer(int port) throws IOException {
		ServerSocket printer = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		// accept gives up after ten seconds with a SocketTimeoutException instead of hanging the
		// test.
		printer.setSoTimeout(10000);
		return printer;
	}

	/** What the printer receives on its next connection, up to the sender's close. */
	public static String received(ServerSocket printer, String charset) throws IOException {
		Socket client = printer.accept();
		try {
			return new String(client.getInputStream().readAllBytes(), charset);
		} finally {
			// Closing in finally ends the connection even if reading fails.
			client.close();
		}
	}
}
