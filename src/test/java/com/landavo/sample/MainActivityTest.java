/*
 * Runs the RS232 sample against real pseudo-terminals. Before each test, socat starts one pair per
 * port, linking one end where the app opens dev/ttyS4 or dev/ttyS5 and the other under target;
 * after the test, the processes are destroyed. Tests press the activity's buttons or use RS232
 * directly, then read or write the peer ends and check the bytes or the lines logged under tag
 * RS232.
 */
package com.landavo.sample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.landavo.RS232;
import com.landavo.rs232.R;
import com.landavo.rs232.SerialPortFinder;
import com.landavo.rs232.SetOnSerialPortListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The RS232 test program, started as the launcher does. Each serial device dev/ttyS4, dev/ttyS5 is
 * a pty pair from socat; the test reads and writes its other end, target/ttySn-peer, as the device would.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final List<Process> devices = new ArrayList<Process>();

	@Before
	public void attachDevices() throws Exception {
		new File("dev").mkdirs();
		for (int n = 4; n <= 5; n++) {
			// Removes a link left by an earlier run before socat makes a new one there.
			new File("dev/ttyS" + n).delete();
			devices.add(new ProcessBuilder("socat", "pty,rawer,link=dev/ttyS" + n, "pty,rawer,link=target/ttyS" + n + "-peer").inheritIO().start());
		}
		// Waits up to 500 × 10 ms, five seconds, for both peer links, then goes on even if they
		// are missing.
		for (int i = 0; i < 500 && !(new File("target/ttyS4-peer").exists() && new File("target/ttyS5-peer").exists()); i++) {
			Thread.sleep(10);
		}
	}

	@After
	public void detachDevices() {
		for (Process device : devices) {
			// Ending socat removes its ptys and their links.
			device.destroy();
		}
	}

	private static MainActivity start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.prilevo", MainActivity.class.getName());
		MainActivity app = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Checks that the launcher intent resolves to this activity, so the test starts it as a
		// user would.
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
		return app;
	}

	/** What the device receives: the bytes that reach its end within five seconds, up to the expected length. */
	private static byte[] received(FileInputStream device, int length) throws Exception {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// Reads only what available() reports, so no read blocks. It stops once length bytes are
		// in or after 500 rounds, and may return fewer bytes.
		for (int i = 0; i < 500 && got.size() < length; i++) {
			byte[] chunk = new byte[device.available()];
			if (chunk.length > 0) {
				got.write(chunk, 0, device.read(chunk));
			} else {
				Thread.sleep(10);
			}
		}
		return got.toByteArray();
	}

	private static List<String> loggedLines() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RS232")) {
			lines.add(item.msg);
		}
		return lines;
	}

	@Test
	public void buttonsSendTheTestLineToTheirPorts() throws Exception {
		MainActivity app = start();
		FileInputStream ttyS4 = new FileInputStream("target/ttyS4-peer");
		FileInputStream ttyS5 = new FileInputStream("target/ttyS5-peer");
		byte[] line4 = "4: ABCD 林雅婷\n".getBytes(StandardCharsets.UTF_8);
		byte[] line5 = "5: ABCD 林雅婷\n".getBytes(StandardCharsets.UTF_8);

		// button1 writes to ttyS5, button2 to ttyS4 and button3 to both.
		app.findViewById(R.id.button1).performClick();
		assertArrayEquals(line5, received(ttyS5, line5.length));

		app.findViewById(R.id.button2).performClick();
		assertArrayEquals(line4, received(ttyS4, line4.length));

		app.findViewById(R.id.button3).performClick();
		assertArrayEquals(line4, received(ttyS4, line4.length));
		assertArrayEquals(line5, received(ttyS5, line5.length));
		// No bytes beyond the expected lines reached either port.
		assertEquals(0, ttyS4.available() + ttyS5.available());

		// A line sent on an open port reaches the device before close().
		RS232 port = new RS232("dev/ttyS4", 9600, new SetOnSerialPortListener());
		port.send("4: OK");
		// send appends a newline, so the five characters arrive as six bytes.
		assertArrayEquals("4: OK\n".getBytes(StandardCharsets.UTF_8), received(ttyS4, 6));
		port.close();
		ttyS4.close();
		ttyS5.close();
	}

	@Test
	public void receiveButtonLogsEachLineFromTtyS5() throws Exception {
		MainActivity app = start();
		// Receiving starts before the device writes, so the lines are there to be read.
		app.findViewById(R.id.button4).performClick();
		FileOutputStream ttyS5 = new FileOutputStream("target/ttyS5-peer");
		// CRLF, LF and a lone CR each end a line, and the empty line between second and third is
		// not logged.
		ttyS5.write("第一行\r\nsecond\n\nthird\r".getBytes(StandardCharsets.UTF_8));
		ttyS5.close();

		for (int i = 0; i < 500 && !loggedLines().contains("third"); i++) {
			Thread.sleep(10);
		}
		assertEquals(Arrays.asList("第一行", "second", "third"), loggedLines());
	}

	@Test
	public void closeEndsTheReadThread() throws Exception {
		RS232 port = new RS232("dev/ttyS5", 115200, new SetOnSerialPortListener());
		port.receive();
		// The reader thread is taken from its private field mReadThread.
		Thread reader = ReflectionHelpers.getField(port, "mReadThread");
		assertTrue(reader.isAlive());
		final Throwable[] uncaught = {null};
		// Catches any exception the thread dies with, which the assertNull below checks.
		reader.setUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
		Thread.sleep(200); // the thread waits in its read loop

		port.close();
		reader.join(5000);
		assertFalse(reader.isAlive());
		assertNull(uncaught[0]);
	}

	@Test
	public void openErrorsAreLoggedAndReportedBySendAndReceive() {
		// dev/ttyS9 doesn't exist, so the access check fails first and its message is logged. The
		// failed port's send and receive then each log that it is not open, and close logs
		// nothing.
		RS232 failed = new RS232("dev/ttyS9", 9600, new SetOnSerialPortListener());
		failed.send("9: ABCD");
		failed.receive();
		failed.close();
		// dev/ttyS5 passes the access check, so the speed check is reached and 9601, not in the
		// table, is refused.
		new RS232("dev/ttyS5", 9601, new SetOnSerialPortListener()).close();

		assertEquals(Arrays.asList("Cannot read and write dev/ttyS9", "Serial port is not open", "Serial port is not open",
				"Unsupported baud rate 9601"), loggedLines());
	}

	@Test
	public void finderListsTheSerialDriversDevices() throws IOException {
		List<String> expected = new ArrayList<String>();
		// Builds the expected paths itself: for each serial driver, every /dev name starting with
		// the line's second word.
		BufferedReader drivers = new BufferedReader(new FileReader("/proc/tty/drivers"));
		for (String line = drivers.readLine(); line != null; line = drivers.readLine()) {
			String[] w = line.trim().split(" +");
			if (w[w.length - 1].equals("serial")) {
				for (String name : new File("/dev").list()) {
					if (("/dev/" + name).startsWith(w[1])) {
						expected.add("/dev/" + name);
					}
				}
			}
		}
		drivers.close();
		SerialPortFinder finder = new SerialPortFinder();

		List<String> paths = Arrays.asList(finder.getAllDevicesPath());
		assertEquals(expected.size(), paths.size());
		assertTrue(paths.containsAll(expected));
		for (String device : finder.getAllDevices()) {
			// Each name entry, with its " (serial)" suffix removed, must be one of the expected
			// devices.
			assertTrue(device, expected.contains("/dev/" + device.replace(" (serial)", "")));
		}
	}
}
