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
import com.renvovia.plugins.bcc.printer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
		Scanner.AP_CODE = "";
		MainActivity app = Host.start();

		assertNotNull(app.getPackageManager().resolveActivity(app.getIntent(), 0));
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
		String job = "[{\"ip\":\"127.0.0.1\",\"port\":\"" + printer.getLocalPort() + "\",\"data\":\"%s\",\"ICS\":\"%s\"}]";

		app.exec("BCC", "sendPrinter", "print1", String.format(job, "0041004200E9000A0043", "#INIT"));
		assertEquals("#INIT\r\nAB\u00e9\r\nC\r\n", Host.received(printer, "ISO-8859-1"));
		assertEquals(Status.OK, Host.await(app, "print1").getStatus());

		printer.close();

		// The next job reuses BCC's printer; a blank port is 9100.
		ServerSocket standard = Host.printer(9100);
		app.exec("BCC", "sendPrinter", "print2", "[{\"ip\":\"127.0.0.1\",\"port\":\"\",\"data\":\"0031\"}]");
		assertEquals("1\r\n", Host.received(standard, "ISO-8859-1"));
		assertEquals(Status.OK, Host.await(app, "print2").getStatus());
		standard.close();
	}

	@Test
	public void sendPrinterErrors() throws Exception {
		MainActivity app = Host.start();
		ServerSocket closed = Host.printer(0);
		closed.close();

		// One call at a time: BCC keeps the last callback id in one field.
		app.exec("BCC", "sendPrinter", "badPort", "[{\"ip\":\"127.0.0.1\",\"port\":\"91OO\",\"data\":\"0041\"}]");
		assertEquals(Status.JSON_EXCEPTION, Host.await(app, "badPort").getStatus());
		app.exec("BCC", "sendPrinter", "noObject", "[\"127.0.0.1\"]");
		assertEquals(Status.INVALID_ACTION, Host.await(app, "noObject").getStatus());
		app.exec("BCC", "print", "unknown", "[]");
		assertEquals(Status.INVALID_ACTION, Host.await(app, "unknown").getStatus());
		app.exec("BCC", "sendPrinter", "nobody", "[{\"ip\":\"127.0.0.1\",\"port\":\"" + closed.getLocalPort() + "\",\"data\":\"0041\"}]");
		assertEquals(Status.ERROR, Host.await(app, "nobody").getStatus());
	}

	@Test
	public void writeDataWritesTheFileOnExternalStorage() throws Exception {
		new printer(null).writeData("order.txt", "AB 林雅婷\n");

		File written = new File(Environment.getExternalStorageDirectory(), "BiBarcodePrinter/order.txt");
		assertEquals("AB 林雅婷\n", new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));
	}
}
