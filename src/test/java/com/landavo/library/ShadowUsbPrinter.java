/*
 * Replaces UsbDeviceConnection's serial number and bulk transfer under Robolectric. Its fields are
 * static, so every connection shares them and each test must reset them.
 */
package com.landavo.library;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A USB printer behind UsbDeviceConnection: the serial number it reports, and the bytes it receives unless it is set to fail. */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbPrinter {

	static final String SERIAL = "A1B2C3";
	static String serial;
	static final ByteArrayOutputStream received = new ByteArrayOutputStream();
	static boolean failing = false;

	@Implementation
	protected String getSerial() {
		return serial;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (failing) {
			return -1;
		}
		// Answering the full length tells the sender every byte was taken.
		received.write(buffer, 0, length);
		return length;
	}
}
