package com.renvovia.plugins.bcc;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;

/**
 * Sends print jobs to a TCP printer on worker threads. Results go back through handler to the
 * Cordova callback.
 */
public class printer { 
	
	private Plugin ref = null;
	private String callback = "";
	
	private String data = "";
	private String ICS = "";
	public String ip = "";
	public int port;
	Socket client = null;
	
	public printer(Plugin plug) {
		ref = plug;
	}
	
	private int iTimes = 0;
	runPrint myR = null;
	
	public void close() {
		if(myR!=null) {
			myR.close();
			myR = null;
		}
	}
	
	public void send(String _callback,String _ip,int _port,String _data,String _ICS) {
		if(client!=null && (!ip.equals(_ip) || port!=_port)) { //更換 Printer IP
			myR.close();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				handler.sendMessage(handler.obtainMessage(1,"change IP: "+e.getMessage()));
			}
		}else{ //使用目前 Printer 
			// runPrint reads these fields when it runs, so they must be set before the thread
			// starts.
			callback = _callback;
			data = _data;
			ICS = _ICS;
			ip = _ip;
			port = _port;
			iTimes = 0;
			if(myR==null)myR = new runPrint();
			
			// Every job starts a new thread on the same runPrint instance.
			Thread thread = new Thread(myR);
			thread.start();
		}
		
	}
	
	 /**
	  * Writes the text to a file in the BiBarcodePrinter folder on external storage
	  * @param title file name
	  * @param data file content
	  */
	 public void writeData(String title, String data) { 
		    // The folder is created if missing. Failures are logged, not thrown, and an existing
		    // file is overwritten.
		    File extDir = Environment.getExternalStorageDirectory();
			File newDir = new File(extDir.getAbsolutePath() + File.separator + "BiBarcodePrinter");
			if (!newDir.isDirectory()) {
				newDir.mkdir();
			}
			
			try {
				if (!newDir.isDirectory()) {
					throw new IOException("Unable to create directory. Maybe the SD card is mounted?");
				}
				
				File outputFile = new File(newDir,title);
				Writer txtfile = new BufferedWriter(new FileWriter(outputFile));
				txtfile.write(data);
				txtfile.close();
			} catch (IOException e) {
				Log.i("Web Console",e.getMessage());
			}
	 }
	
	
	private class runPrint implements Runnable {
		Socket client = null; 
		BufferedWriter writer = null;
		OutputStream socketOutputStream = null; 
		InetSocketAddress isa = null; 
		/**
		 * Connect to TCP Server and data transfer
		 */
		@Override
		public void run() {
			// At most three attempts are made; success sets iTimes to 100 to leave the loop.
			iTimes = 0;
			String [] s;
			 
			while(iTimes<=2) { iTimes++;  
				try { 
					if(client==null) {  
						client = new Socket();
						client.setKeepAlive(false); //關閉 TCP keep-alive
						isa = new InetSocketAddress(ip, port); 
						client.connect(isa,500); //連結 Time out 500 毫秒
						client.setTcpNoDelay(true);//停止 TCP Delay
					} 
					
					if(socketOutputStream==null) { 
						socketOutputStream = client.getOutputStream();
						// ISO-8859-1 writes one byte per char from 0 to 255. Higher chars become
						// '?'.
						writer = new BufferedWriter(new OutputStreamWriter(socketOutputStream, "8859_1")); //以 ISO-8859-1 編碼傳送
						
					}  
					
					// ICS is sent raw plus CR LF, before any data.
					if(ICS.length()>0) { //傳送初始化命令
						writer.write(ICS);
						writer.write(13);
						writer.write(10);
						writer.flush(); 
					}
					
					if(data.length()>0) { //傳送列印資料
						// data is hex, four digits per char. For example, "00410042000A0043"
						// decodes to "AB\nC" and prints the lines AB and C, each ending in CR LF.
						s = convertHexToString(data).split("\n");
						 for(int i=0; i< s.length; i++) {
								writer.write(s[i]);
								writer.write(13);
								writer.write(10);
								writer.flush(); 
						 } 
					}
					
					// Set before cleanup so no further attempt runs.
					iTimes = 100; //Exit Out While
					
					try {
						Thread.sleep(200); //Delay , 讓 Client 完整收到資料
					} catch (InterruptedException e) {
						e.printStackTrace();
						handler.sendMessage(handler.obtainMessage(1,e.getMessage()));
					}
					client.shutdownOutput(); 
					client.close();  
					writer.close();
					// Nulled so the next job on this runPrint opens a fresh connection.
					client = null;
					writer = null; 
					socketOutputStream.close();
					socketOutputStream = null;  
					
					try {
						Thread.sleep(100); //Delay before success callback
						// An empty message (what 0) becomes the success callback.
						handler.sendMessage(handler.obtainMessage());
					} catch (InterruptedException e) {
						e.printStackTrace();
						handler.sendMessage(handler.obtainMessage(1,e.getMessage()));
					} 

				} catch (SocketException e) {
					// The failed connection is closed, so the next attempt connects again. An error
					// callback is posted only when the third and last attempt fails.
					close();
					if(iTimes==3) handler.sendMessage(handler.obtainMessage(1,e.getMessage()));
					
					continue;
				}catch (IOException e) {
					close();
					if(iTimes==3) handler.sendMessage(handler.obtainMessage(1,e.getMessage()));
					
					continue;
				}
				break;
			}
		}
		
		// Each group of 4 hex digits becomes one character
		public String convertHexToString(String hex){
		 
			  StringBuilder sb = new StringBuilder();
			  for( int i=0; i<hex.length(); i+=4 ){
		 
				   String s = hex.substring(i, i+4);
		 
				   int decimal = Integer.parseInt( s, 16 );
		 
				   sb.append( (char)decimal );
			  }
		 
			  return sb.toString();
		 }
		
		/**
		 * IOExceptions are swallowed, so fields after the failing step can stay set.
		 */
		public void close() {
			try {
				if(client!=null) { //關閉 socket
					if(client.isConnected()) client.shutdownOutput();
					client.close();
					isa = null;
					client = null;
				}
			
				if(writer!=null) {
					writer.close();
					writer = null;
				} 
				
				if(socketOutputStream!=null) { 
					socketOutputStream.close(); 
					socketOutputStream = null;
				}
			} catch (IOException e) {  
			}
		}
	
	}
	
	/**
	 * Bound to the looper of the thread that built printer. what 1 means error: close, drop
	 * runPrint, error callback. what 2 only logs. Anything else means success. After an error
	 * or success the looper quits.
	 */
	final Handler handler = new Handler() { 
		public void handleMessage(Message msg) {   
			//has an error?
			 
			if (msg.what == 1 || msg.what == 2){ 
				myR.close(); //關閉 socket
				myR = null;
			}
				
			//Send  callback data 
			if(msg.what == 1) {
				Log.i("Web Console",ip+":"+Integer.toString(port)+" --> "+msg.obj);
				ref.error(new PluginResult(PluginResult.Status.ERROR),callback);
			}else if(msg.what == 2) {
				Log.i("Web Console",ip+":"+Integer.toString(port)+" --> "+msg.obj); 
			}else {
				ref.success(new PluginResult(PluginResult.Status.OK),callback);
			}
			// The job's result is sent: BCC.execute's Looper.loop() returns.
			if(msg.what != 2) getLooper().quit();
		}
	};

}
