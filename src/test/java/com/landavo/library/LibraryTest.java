/*
 * Tests the printer and PackageShortcut classes as a plugin of the started app would call them.
 * TCP jobs go to ServerSockets from Host; USB jobs go to a printer attached through Robolectric's
 * UsbManager, with ShadowUsbPrinter taking the bytes. Each call names a callback id, and the test
 * then waits for that id's result on the app.
 */
package com.landavo.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.prilevo.Host;
import com.prilevo.MainActivity;

import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The com.landavo.library calls, made by a plugin on the started com.prilevo app as their caller would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPrinter.class)
public class LibraryTest {

	private MainActivity app;
	private Plugin caller;

	@Before
	public void start() {
		app = Host.start();
		// A plugin whose execute does nothing; it only carries cordova and ctx, both the app, into
		// the library classes.
		caller = new Plugin() {
			@Override
			public PluginResult execute(String action, JSONArray args, String callbackId) {
				return null;
			}
		};
		caller.cordova = app;
		caller.ctx = app;
		// ShadowUsbPrinter's fields are static and outlive a test, so they are reset here: an
		// empty buffer, a working transfer and the default serial.
		ShadowUsbPrinter.received.reset();
		ShadowUsbPrinter.failing = false;
		ShadowUsbPrinter.serial = ShadowUsbPrinter.SERIAL;
	}

	private void assertResult(Status status, String message, String callbackId) throws Exception {
		PluginResult result = Host.await(app, callbackId);
		assertEquals(status, result.getStatus());
		assertEquals(message, result.getMessage());
	}

	/** Attaches a USB printer (VID 1208, PID 514) whose interface 0 has an IN, then an OUT endpoint. */
	private void attachUsbPrinter() {
		UsbInterface intf = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
		intf.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
		configuration.setInterfaces(new Parcelable[] {intf});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1208, 514, 0, 0, 0, "maker", "printer", "1.0",
				new UsbConfiguration[] {configuration}, ShadowUsbPrinter.SERIAL, false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		// The device is attached with permission granted, which the query test's list of permitted
		// devices relies on.
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
	}

	@Test
	public void tcpPrintSendsIcsDrawerAndData() throws Exception {
		ServerSocket socket = Host.printer(0);
		int port = socket.getLocalPort();
		printer tcp = new printer(caller);

		// The fifth and sixth arguments each go out first as their own CRLF-ended line, followed
		// by the data with CRLF.
		tcp.send("text", "127.0.0.1", port, "Total: 42", "#ICS", "#DRAWER");
		assertEquals("#ICS\r\n#DRAWER\r\nTotal: 42\r\n", Host.received(socket, "US-ASCII"));
		assertResult(Status.OK, "", "text");

		// With HEX, the data is split at tabs and empty pieces are dropped. #027 and #200 become
		// the single bytes 27 and 200, other pieces go out as they are, and no CRLF follows.
		tcp.send("hex", "127.0.0.1", port, "#027\t@\t\tAB\t#200", "", "", "HEX");
		assertEquals("\u001b@AB\u00c8", Host.received(socket, "ISO-8859-1"));
		assertResult(Status.OK, "", "hex");

		// Data starting with ~MDEL keeps its LF line ends and gets an extra CRLF after each line
		// E.
		tcp.send("labels", "127.0.0.1", port, "~MDEL\nA1\nE\nB2\nE", "", "");
		assertEquals("~MDEL\nA1\nE\n\r\nB2\nE\n\r\n", Host.received(socket, "US-ASCII"));
		assertResult(Status.OK, "", "labels");
		socket.close();
	}

	@Test
	public void tcpJobsSentTogetherKeepTheirOwnPrinterDataAndCallback() throws Exception {
		ServerSocket first = Host.printer(0);
		ServerSocket second = Host.printer(0);
		printer tcp = new printer(caller);

		// Both jobs start before either printer accepts, yet each must reach its own port with its
		// own data and answer its own callback id.
		tcp.send("first", "127.0.0.1", first.getLocalPort(), "One", "", "");
		tcp.send("second", "127.0.0.1", second.getLocalPort(), "Two", "", "");
		assertEquals("One\r\n", Host.received(first, "US-ASCII"));
		assertEquals("Two\r\n", Host.received(second, "US-ASCII"));
		assertResult(Status.OK, "", "first");
		assertResult(Status.OK, "", "second");
		first.close();
		second.close();
	}

	@Test
	public void tcpTextFollowsTheLocaleUntilA2D() throws Exception {
		ServerSocket socket = Host.printer(0);
		Locale locale = Locale.getDefault();
		// The default locale is TAIWAN only while the printer is built, so the Big5 below shows
		// the charset is chosen at construction.
		Locale.setDefault(Locale.TAIWAN);
		printer tcp = new printer(caller);
		Locale.setDefault(locale);

		tcp.send("big5", "127.0.0.1", socket.getLocalPort(), "林雅婷", "", "");
		assertEquals("林雅婷\r\n", Host.received(socket, "Big5"));
		assertResult(Status.OK, "", "big5");

		// A2D as the fifth argument sends the same text as UTF-8.
		tcp.send("utf8", "127.0.0.1", socket.getLocalPort(), "林雅婷", "A2D", "");
		assertEquals("林雅婷\r\n", Host.received(socket, "UTF-8"));
		assertResult(Status.OK, "", "utf8");
		socket.close();
	}

	@Test
	public void tcpPrintWithNobodyListeningIsAnError() throws Exception {
		ServerSocket closed = Host.printer(0);
		closed.close();

		// No listener on the port gives ERROR with an empty message.
		new printer(caller).send("nobody", "127.0.0.1", closed.getLocalPort(), "Total: 42", "", "");
		assertResult(Status.ERROR, "", "nobody");
	}

	@Test
	public void usbPrintSendsToTheDeviceWithThatSerial() throws Exception {
		attachUsbPrinter();
		printer usb = new printer(caller);

		// The serial a1b2c3 matches the device's A1B2C3, so the match ignores case. Over USB,
		// plain text gets no CRLF.
		usb.send("text", 1208, 514, "a1b2c3", "Total: 42", "", "", app);
		assertResult(Status.OK, "", "text");
		assertEquals("Total: 42", ShadowUsbPrinter.received.toString("US-ASCII"));

		ShadowUsbPrinter.received.reset();
		// Over USB every LF becomes CRLF, and each line E gets one more CRLF.
		usb.send("labels", 1208, 514, "A1B2C3", "~MDEL\nA1\nE\nB2\nE", "", "", app);
		assertResult(Status.OK, "", "labels");
		assertEquals("~MDEL\r\nA1\r\nE\r\n\r\nB2\r\nE\r\n\r\n", ShadowUsbPrinter.received.toString("US-ASCII"));

		// Empty data answers OK even though no device has the serial NONE.
		usb.send("empty", 1208, 514, "NONE", "", "", "", app);
		assertResult(Status.OK, "", "empty");
	}

	@Test
	public void usbPrintErrors() throws Exception {
		attachUsbPrinter();
		printer usb = new printer(caller);

		usb.send("serial", 1208, 514, "Z9Y8X7", "Total: 42", "", "", app);
		assertResult(Status.ERROR, "error: can't find devices", "serial");

		// A device reporting no serial gives the same message as an unmatched serial.
		ShadowUsbPrinter.serial = null;
		usb.send("noSerial", 1208, 514, "A1B2C3", "Total: 42", "", "", app);
		assertResult(Status.ERROR, "error: can't find devices", "noSerial");
		ShadowUsbPrinter.serial = ShadowUsbPrinter.SERIAL;

		// bulkTransfer returning -1 is reported as a failed transmit.
		ShadowUsbPrinter.failing = true;
		usb.send("failed", 1208, 514, "A1B2C3", "Total: 42", "", "", app);
		assertResult(Status.ERROR, "error: data transmit failed", "failed");
	}

	@Test
	public void queryUsbDeviceInfoListsThePermittedDevices() throws Exception {
		printer usb = new printer(caller);
		usb.queryUsbDeviceInfo("empty", app);
		assertResult(Status.ERROR, "error: there are no any usb devices", "empty");

		attachUsbPrinter();
		usb.queryUsbDeviceInfo("query", app);
		// Only the attached device is listed, with its VID, PID and serial as JSON.
		assertResult(Status.OK, "{\"USBInfos\":[{\"PID\":514,\"VID\":1208,\"SN\":\"A1B2C3\"}]}", "query");
	}

	@Test
	public void packageShortcutIsInstalledOncePerClass() {
		// The second shortcut for the same class sends no broadcast, so only one install intent is
		// recorded.
		new PackageShortcut(app, "com.prilevo", "com.landavo.sample.MainActivity");
		new PackageShortcut(app, "com.prilevo", "com.landavo.sample.MainActivity");

		List<Intent> sent = shadowOf(app.getApplication()).getBroadcastIntents();
		assertEquals(1, sent.size());
		Intent shortcut = sent.get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("RS232", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals("com.landavo.sample.MainActivity",
				((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
		assertEquals("com.prilevo:drawable/logo",
				((Intent.ShortcutIconResource) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).resourceName);
	}
}
