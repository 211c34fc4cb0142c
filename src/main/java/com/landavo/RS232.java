/*
 * Wraps a serial device opened in the constructor and reports every outcome through the listener
 * it is given. send writes one newline-terminated line and reports "OK" or the I/O error; receive
 * starts, once, a background thread that splits incoming characters into lines and passes each
 * non-empty line to onSuccess. The reader, writer and read thread are made on first use and shared
 * with close, which closes the streams, then the port, then interrupts the thread; later calls see
 * a null port and get NOT_OPEN.
 */
package com.landavo;

import android.util.Log;

import com.landavo.rs232.SerialPort;
import com.landavo.rs232.SetOnSerialPortListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

public class RS232
{
	private static final String TAG = "RS232";
	private static final String NOT_OPEN = "Serial port is not open";
	/**
	 * Null when opening failed or after close; every public method checks it first.
	 */
	protected SerialPort mSerialPort;
	protected BufferedWriter writer;
	/**
	 * Doubles as the marker that the read thread was started, and ReadThread reads this field at
	 * the start of each line.
	 */
	private BufferedReader reader;
	private ReadThread mReadThread; 
	private SetOnSerialPortListener _listener;

	/**
	 * 聲稱 RS232 物件
	 * @param path
	 * @param baudrate
	 * @param listener
	 */
	public RS232(String path, int baudrate, SetOnSerialPortListener listener)
	{
		this._listener = listener;

		// If opening fails, the exception is only logged and mSerialPort stays null. send and
		// receive then report NOT_OPEN, and close() does nothing.
		try {
			this.mSerialPort = new SerialPort(new File(path), baudrate, 0);

		} catch (SecurityException e) {
			Log.i(TAG, e.getMessage());
		} catch (IOException e) {
			Log.i(TAG, e.getMessage());
		} catch (InvalidParameterException e) {
			Log.i(TAG, e.getMessage());
		}
	}
	
	/**
	 * 接收資料
	 */
	public void receive()
	{
		if (this.mSerialPort == null) {
			this._listener.onFailure(NOT_OPEN);
			return;
		}
		// A second receive while the reader exists starts no second thread.
		if (this.reader == null) {
			this.reader = this.mSerialPort.getBufferedReader();
			
			this.mReadThread = new ReadThread();
			this.mReadThread.start();
		}
	}
	
	/**
	 * 傳送資料
	 * @param msg
	 */
	public void send(final String msg)
	{
		if (this.mSerialPort == null) {
			this._listener.onFailure(NOT_OPEN);
			return;
		}
		if (this.writer == null) {
			this.writer = this.mSerialPort.getBufferedWriter();
		}
	
		try 
		{
			this.writer.write(msg);
			// Each message ends with '\n', the same terminator ReadThread splits on.
			this.writer.write('\n');
			this.writer.flush();
			this._listener.onSuccess("OK");
			
		} catch (IOException e) {
			this._listener.onFailure(e.getMessage());
		}
	}

	/**
	 * 關閉
	 */
	public void close()
	{
		if(this.mSerialPort != null){
			try 
			{
				if(this.writer != null){
					this.writer.close();
					this.writer = null ;
				}
				
				if(this.reader != null){
					this.reader.close() ;
					this.reader = null ;
				}
			} catch(IOException e) {
				// An IOException from the writer skips closing the reader, but the port is still
				// closed below.
				this._listener.onFailure(e.getMessage());
				
			}
			
			mSerialPort.close() ;
			mSerialPort = null ;
					
			// The thread checks its interrupt flag only between lines, not during a blocking read.
			if(this.mReadThread != null){
				this.mReadThread.interrupt();	
			}
			
		}		
	}
	

	private class ReadThread extends Thread{

		@Override
		public void run() {
			super.run();
			
			while (!isInterrupted()) {
				try {
					// When the field is null the pass falls through to the break and the thread
					// ends.
					BufferedReader in = reader;
					if(in != null){
						StringBuffer buf = new StringBuffer(); 
						int b ;
						while(true){
							b = in.read();
							// 無資料時繼續讀取
							if(b == -1){
								continue;
							}
							// A line ends at '\n', '\r' or the value 255; "ab\r\n" gives "ab" and
							// then an empty line, which the length check drops.
							if(b == 255 || b == '\n' || b == '\r'){
								// The buffer is encoded with the platform default charset and
								// decoded again as UTF-8.
								String s = new String(buf.toString().getBytes(), "UTF8");
								if(s.length() > 0){
									_listener.onSuccess(s);
								}
								break;								
							}
							
							buf.append((char) b) ;
						}
						continue;
					}
				} catch (IOException e) {
					_listener.onFailure(e.getMessage()) ;
				}
				// Reached when the reader is null or after an IOException was reported, ending the
				// thread.
				break;
			}
		}
		
	}
}
