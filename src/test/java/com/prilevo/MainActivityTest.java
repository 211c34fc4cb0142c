/*
 * Starts the app through Host and drives its plugins as the page would. DroidGap.exec names the
 * plugin, action, callback id and JSON arguments, and the test then waits for that callback's
 * result. Printing goes to loopback ServerSockets from Host, while beep's players and the thread
 * stacks are inspected directly.
 */
package com.prilevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.landavo.library.beep;
import com.renvovia.plugins.bcc.BCC;
import com.renvovia.plugins.bcc.printer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sourceforge.zbar.android.Camera.Scanner;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The Cordova app com.prilevo, started as the launcher does; its page's calls go through DroidGap.exec. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithItsPageAndPlugins() {
		// Cleared first, so the BiPrint seen after start must come from startup.
		Scanner.AP_CODE = "";
		MainActivity app = Host.start();

		assertNotNull(app.getPackageManager().resolveActivity(app.getIntent(), 0));
		// The WebView is the first child of the content view.
		WebView page = (WebView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
		assertEquals("BiPrint", Scanner.AP_CODE);
	}

	@Test
	public void beepAlternatesItsTwoPlayers() throws Exception {
		MainActivity app = Host.start();
		MediaPlayer player1 = ReflectionHelpers.getStaticField(beep.class, "myplayer1");
		MediaPlayer player2 = ReflectionHelpers.getStaticField(beep.class, "myplayer2");

		app.exec("BCC", "beep", "beep1", "[]");
		assertEquals(Status.OK, Host.await(app, "beep1").getStatus());
		// The first beep plays the second player; the next plays the first and rewinds the second
		// to 0.
		assertTrue(player2.isPlaying());
		assertFalse(player1.isPlaying());

		app.exec("BCC", "beep", "beep2", "[]");
		assertEquals(Status.OK, Host.await(app, "beep2").getStatus());
		assertTrue(player1.isPlaying());
		assertFalse(player2.isPlaying());
		assertEquals(0, player2.getCurrentPosition());
	}

	@Test
	public void getLocaleNameAnswersTheDefaultLocale() throws Exception {
		MainActivity app = Host.start();
		app.exec("BCC", "getLocaleName", "locale", "[]");

		PluginResult result = Host.await(app, "locale");
		assertEquals(Status.OK, result.getStatus());
		assertEquals(Locale.getDefault().toString(), result.getMessage());
	}

	@Test
	public void sendPrinterSendsIcsAndHexDataLineByLine() throws Exception {
		MainActivity app = Host.start();
		ServerSocket printer = Host.printer(0);
		// port is sent as a string, and data as four hex digits per character.
		String job = "[{\"ip\":\"127.0.0.1\",\"port\":\"" + printer.getLocalPort() + "\",\"data\":\"%s\",\"ICS\":\"%s\"}]";

		app.exec("BCC", "sendPrinter", "print1", String.format(job, "0041004200E9000A0043", "#INIT"));
		// 0041004200E9000A0043 gives A, B, é, a newline and C. The ICS line goes first, each line
		// ends with CRLF, and é arrives as one ISO-8859-1 byte.
		assertEquals("#INIT\r\nAB\u00e9\r\nC\r\n", Host.received(printer, "ISO-8859-1"));
		assertEquals(Status.OK, Host.await(app, "print1").getStatus());

		printer.close();

		// A blank port is 9100.
		ServerSocket standard = Host.printer(9100);
		app.exec("BCC", "sendPrinter", "print2", "[{\"ip\":\"127.0.0.1\",\"port\":\"\",\"data\":\"0031\"}]");
		assertEquals("1\r\n", Host.received(standard, "ISO-8859-1"));
		assertEquals(Status.OK, Host.await(app, "print2").getStatus());
		standard.close();

		// Each call's execute returns once its job's result is sent.
		for (int i = 0; i < 500 && executing(); i++) {
			Thread.sleep(10);
		}
		assertFalse(executing());
	}

	/** Whether a thread is still in BCC.execute. */
	private static boolean executing() {
		// Any frame of BCC counts, in any method and on any thread.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(BCC.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	private static String job(int port, String data) {
		return "[{\"ip\":\"127.0.0.1\",\"port\":\"" + port + "\",\"data\":\"" + data + "\"}]";
	}

	@Test
	public void sendPrinterJobsSentTogetherKeepTheirOwnPrinterDataAndCallback() throws Exception {
		MainActivity app = Host.start();
		ServerSocket first = Host.printer(0);
		ServerSocket second = Host.printer(0);

		// Both jobs start before either printer accepts; each must still reach its own port and
		// callback.
		app.exec("BCC", "sendPrinter", "first", job(first.getLocalPort(), "0031"));
		app.exec("BCC", "sendPrinter", "second", job(second.getLocalPort(), "0032"));
		assertEquals("1\r\n", Host.received(first, "ISO-8859-1"));
		assertEquals("2\r\n", Host.received(second, "ISO-8859-1"));
		assertEquals(Status.OK, Host.await(app, "first").getStatus());
		assertEquals(Status.OK, Host.await(app, "second").getStatus());
		first.close();
		second.close();
	}

	@Test
	public void sendPrinterConnectsAgainAfterAConnectTimesOut() throws Exception {
		MainActivity app = Host.start();
		ServerSocket printer = Host.printer(0);
		// A busy printer: connections fill its queue until one times out, as the job's first one does.
		List<Socket> queued = new ArrayList<Socket>();
		try {
			for (int i = 0; i < 100; i++) {
				queued.add(new Socket());
				queued.get(i).connect(printer.getLocalSocketAddress(), 200);
			}
		} catch (SocketTimeoutException e) {
		}

		app.exec("BCC", "sendPrinter", "busy", job(printer.getLocalPort(), "0041"));
		// Gives the job's first connect time to time out against the full queue.
		Thread.sleep(250);
		// Starting at 1 accepts one fewer than the list holds, since the last socket added timed
		// out. This drains the queue so the job's next connect is the one received.
		for (int i = 1; i < queued.size(); i++) {
			printer.accept().close();
		}
		assertEquals("A\r\n", Host.received(printer, "ISO-8859-1"));
		assertEquals(Status.OK, Host.await(app, "busy").getStatus());
		for (Socket socket : queued) {
			socket.close();
		}
		printer.close();
	}

	@Test
	public void sendPrinterErrors() throws Exception {
		MainActivity app = Host.start();
		ServerSocket closed = Host.printer(0);
		closed.close();

		// 91OO holds letters O, so the port doesn't parse and the result is JSON_EXCEPTION.
		app.exec("BCC", "sendPrinter", "badPort", "[{\"ip\":\"127.0.0.1\",\"port\":\"91OO\",\"data\":\"0041\"}]");
		assertEquals(Status.JSON_EXCEPTION, Host.await(app, "badPort").getStatus());
		// An array element that isn't an object is INVALID_ACTION, the same as an unknown action.
		app.exec("BCC", "sendPrinter", "noObject", "[\"127.0.0.1\"]");
		assertEquals(Status.INVALID_ACTION, Host.await(app, "noObject").getStatus());
		app.exec("BCC", "print", "unknown", "[]");
		assertEquals(Status.INVALID_ACTION, Host.await(app, "unknown").getStatus());
		app.exec("BCC", "sendPrinter", "nobody", job(closed.getLocalPort(), "0041"));
		assertEquals(Status.ERROR, Host.await(app, "nobody").getStatus());
	}

	@Test
	public void writeDataWritesTheFileOnExternalStorage() throws Exception {
		// The printer is built without a plugin; the file goes to BiBarcodePrinter under external
		// storage, encoded as UTF-8.
		new printer(null).writeData("order.txt", "AB 林雅婷\n");

		File written = new File(Environment.getExternalStorageDirectory(), "BiBarcodePrinter/order.txt");
		assertEquals("AB 林雅婷\n", new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));
	}
}
