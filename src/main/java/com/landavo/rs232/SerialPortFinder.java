/*
 * Lists serial devices by reading /proc/tty/drivers and keeping each driver whose last word is
 * serial. Each such driver's node prefix is matched against the files of the prefix's directory.
 * Both public methods share find, which returns either full paths or names followed by the driver.
 */
package com.landavo.rs232;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * COM,RS232 序列埠列表: the device nodes of the kernel's tty drivers of type serial, as
 * /proc/tty/drivers declares them.
 */
public class SerialPortFinder
{
	/**
	 * @return each device with its driver, e.g. "ttyS4 (serial)"
	 */
	public String[] getAllDevices()
	{
		return find(false);
	}

	/**
	 * @return each device's path, e.g. "/dev/ttyS4"
	 */
	public String[] getAllDevicesPath()
	{
		return find(true);
	}

	private String[] find(boolean paths)
	{
		List<String> devices = new ArrayList<String>();
		try {
			BufferedReader drivers = new BufferedReader(new FileReader("/proc/tty/drivers"));
			String line;
			while ((line = drivers.readLine()) != null) {
				// driver name, node prefix, major, minor range, type
				String[] w = line.trim().split(" +");
				// For a line such as "serial /dev/ttyS 4 64-111 serial", the node prefix is the
				// fourth word from the end and the driver name is the first word; shorter lines
				// are skipped.
				if (w.length < 5 || !w[w.length - 1].equals("serial")) {
					continue;
				}
				String node = w[w.length - 4];
				File[] files = new File(node).getParentFile().listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					// A plain prefix test, so /dev/ttyS matches /dev/ttyS4 and any other name that
					// starts the same way.
					if (files[i].getAbsolutePath().startsWith(node)) {
						devices.add(paths ? files[i].getAbsolutePath() : files[i].getName() + " (" + w[0] + ")");
					}
				}
			}
			drivers.close();
		} catch (IOException e) {
			// On a read failure, the devices found so far are still returned, possibly none.
			Log.i("RS232", "/proc/tty/drivers: " + e.getMessage());
		}
		return devices.toArray(new String[devices.size()]);
	}
}
