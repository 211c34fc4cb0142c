/*
 * Opens a serial device node for reading and writing after stty has set up its line. The
 * constructor checks access and speed, runs stty, and only then opens both streams, so every later
 * read and write sees the configured line. The reader and writer getters wrap those same two
 * streams as UTF-8 text, and close shuts both.
 */
package com.landavo.rs232;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.util.Arrays;

/**
 * COM,RS232 序列埠: a serial device node opened for reading and writing, raw 8N1 at the given
 * speed. Java can't set a line's speed, so stty does; a read returns -1 when nothing has come
 * within a tenth of a second, so the port can be closed between two reads.
 */
public class SerialPort
{
	/**
	 * Must stay in ascending order, because the constructor looks speeds up with
	 * Arrays.binarySearch. 9601, for example, gives a negative index and is refused.
	 */
	private static final int[] BAUDRATES = {50, 75, 110, 134, 150, 200, 300, 600, 1200, 1800, 2400, 4800,
		9600, 19200, 38400, 57600, 115200, 230400, 460800, 500000, 576000, 921600, 1000000, 1152000,
		1500000, 2000000, 2500000, 3000000, 3500000, 4000000};
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	/**
	 * @param device
	 * @param baudrate
	 * @param flags extra open flags of the native open; Java's streams take none
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException
	{
		if (!device.canRead() || !device.canWrite()) {
			throw new SecurityException("Cannot read and write " + device.getPath());
		}
		if (Arrays.binarySearch(BAUDRATES, baudrate) < 0) {
			throw new InvalidParameterException("Unsupported baud rate " + baudrate);
		}

		// Merging stderr into stdout turns a failing stty's own message into the IOException's
		// text.
		Process stty = new ProcessBuilder("stty", "-F", device.getPath(), Integer.toString(baudrate),
				"raw", "-echo", "cs8", "-parenb", "-cstopb", "clocal", "min", "0", "time", "1")
				.redirectErrorStream(true).start();
		try {
			if (stty.waitFor() != 0) {
				throw new IOException(new String(stty.getInputStream().readAllBytes(), UTF8).trim());
			}
		} catch (InterruptedException e) {
			throw new IOException("stty interrupted");
		}

		mFileInputStream = new FileInputStream(device);
		mFileOutputStream = new FileOutputStream(device);
	}

	public BufferedReader getBufferedReader()
	{
		// Each call wraps the same stream in a new buffer, so bytes already buffered by an earlier
		// reader are not seen by a later one.
		return new BufferedReader(new InputStreamReader(mFileInputStream, UTF8));
	}

	public BufferedWriter getBufferedWriter()
	{
		// Written text stays in this buffer until the writer is flushed or closed.
		return new BufferedWriter(new OutputStreamWriter(mFileOutputStream, UTF8));
	}

	public void close()
	{
		try {
			mFileInputStream.close();
			mFileOutputStream.close();
		} catch (IOException e) {
		}
	}
}
