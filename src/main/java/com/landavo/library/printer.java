/*
 * Sends print jobs to printers over TCP or USB and reports each result to a Cordova plugin
 * callback id. The TCP send stores its arguments in fields, then a runable copies them and, on a
 * new thread, connects, writes an optional ICS command, an optional drawer command and the data,
 * tries up to three times and posts the outcome to handler. The USB send finds a permitted device
 * matching vendor, product and serial, claims its first interface and bulk-transfers the data on a
 * new thread. Text is encoded in locale, tab-separated "#NNN" tokens are used when encode is
 * "HEX", and data starting with "~MDEL" is sent in blocks ending at a line "E".
 */
package com.landavo.library;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Printer 控制
 */
public class printer
{
	/**
	 * Plugin whose success and error methods receive every result.
	 */
	private Plugin ref = null ;
	/**
	 * The fields below hold the arguments of the latest send.
	 */
	private String _callback      = "" ;
	private String _data          = "" ;
	private String _ICS           = "" ;
	private String _openDrawer    = "" ;
	private String _encode        = "" ;
	
	public  String _ip   = "" ;
	public  int    _port ;
	
	Socket client = null ;
	
	/**
	 * Charset name for text; an "A2D" job sets it to "UTF8", and it stays so for every later job
	 * on this printer.
	 */
	String locale = "" ;
	
	Thread thread    = null ;
	runable _runable = null ;
	
	/**
	 * The USB fields are overwritten by each USB call that fetches them.
	 */
	private UsbManager manager;	
	private UsbDevice device ;
	private UsbInterface intf ;
	
	private HashMap<String, UsbDevice> deviceList;
	private String TAG = "library-Printer";

	/**
	 * Constructor
	 * @param plug
	 */
	public printer(Plugin plug)
	{
		this.ref = plug ;
		
		// 取得系統預設編碼
		this.locale = "ASCII" ;
		// Locale.toString gives e.g. "zh_TW" for Big5, "zh_CN" for GB2312; anything else, such as
		// "en_US", keeps ASCII.
		if(Locale.getDefault().toString().equals("zh_TW")){
			this.locale = "Big5" ;	
			
		}else if(Locale.getDefault().toString().equals("zh_CN")){
			this.locale = "GB2312" ;
		}		
	}
		
	/**
	 * 送出 socket 命令
	 * @param callback
	 * @param ip
	 * @param port
	 * @param data
	 * @param ICS
	 * @param openDrawer
	 */
	public void send(String callback, String ip, int port, String data, String ICS, String openDrawer)
	{
		// An empty encode is not "HEX", so data is sent as text or as a label.
		this.send(callback, ip, port, data, ICS, openDrawer, "") ;
	}
	
	/**
	 * 送出 socket 命令
	 * @param callback
	 * @param ip
	 * @param port
	 * @param data
	 * @param ICS
	 * @param openDrawer
	 */
	public void send(String callback, String ip, int port, String data, String ICS, String openDrawer, String encode)
	{
		this._callback   = callback ;
		this._data       = data ;
		this._ICS        = ICS ;
		this._openDrawer = openDrawer ;
		this._ip         = ip ;
		this._port       = port ;
		this._encode     = encode ;
		
		// Each call starts a new worker thread, whose runable takes the values above when it is
		// made, so a later send changes nothing that a running job reads.
		this._runable = new runable() ;
		this.thread = new Thread(this._runable);
		this.thread.start();
	}
	
	/**
	 *	解析欲印的資料轉成byte陣列
	 */
	private byte[] hexData(String data)
	{
		List<byte[]> list = new ArrayList<byte[]>();
		// Tokens are split at tabs and empty tokens, e.g. from "\t\t", are skipped.
		String[] arr = data.split("\t");
		
		for(int i = 0;i < arr.length; i++){
			if(arr[i].length() == 0){
				continue;
			}
			
			try {
				// A token of "#" and three decimal digits becomes one byte: "#027" gives 27
				// (0x1B), "#200" gives 200 - 256 = -56, the byte 0xC8.
				if(arr[i].indexOf("#") == 0 && arr[i].length() == 4){
					String strHex = arr[i].substring(1,4);
					int intHex = Integer.parseInt(strHex);
					if(intHex > 128) intHex = intHex - 256;
					
					byte[] oneByte = new byte[1]; 
					oneByte[0] = (byte)intHex;
					list.add(oneByte);
					
				}else{
					// Any other token is encoded in locale; if that charset is unsupported only
					// this token is dropped.
					list.add(arr[i].getBytes(this.locale));
				}
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return this.convertToByte(list) ;
	}
	
	/**
	 * byte[] 合併
	 * @param srcArrays
	 * @return
	 */
	private byte[] convertToByte(List<byte[]> srcArrays)
	{
		// Two passes: sum the lengths, then copy each array in list order; an empty list gives an
		// empty array.
		int len = 0;
		
		for (byte[] srcArray : srcArrays) {
			len += srcArray.length;
		}
		
		byte[] destArray = new byte[len];
		int destLen = 0;
		
		for (byte[] srcArray : srcArrays) {
			System.arraycopy(srcArray, 0, destArray, destLen, srcArray.length);
			destLen += srcArray.length;
		}
		
		return destArray;
	}	

	/**
	 * 送出 usb 命令
	 * @param callback
	 * @param VenderID
	 * @param ProductionID
	 * @param SN
	 * @param data
	 * @param ICS
	 * @param encode
	 * @param ctx
	 */
	public void send(String callback, int VenderID, int ProductionID, String SN, String data, String ICS, String encode, Context ctx){
		
		// The USB path sets only these fields; the TCP ones keep their old values.
		this._callback   = callback ;
		this._data       = data ;
		this._ICS        = ICS ;
		this._encode     = encode ;
		
		// Empty data reports success without touching USB.
		if(data.length() > 0){		
			this.sendUsbPrinterCommand(this._data,VenderID,ProductionID, SN, ctx);
		}else 
			ref.success(new PluginResult(Status.OK), this._callback);
		
	}	

	final String USB_PRINTER_ERROR_MESSAGE_PERMISSION = "error: need permission";	
	final String USB_PRINTER_ERROR_MESSAGE_NOT_EXIST = "error: no usb printer";
	final String USB_PRINTER_ERROR_MESSAGE_DATA_TRAN_FAILED = "error: data transmit failed";
	final String USB_PRINTER_ERROR_CANT_FIND_DEVICE = "error: can't find devices";
	final String USB_LIST_EMPTY = "error: there are no any usb devices";

	private List<UsbDevice> devices = new ArrayList<UsbDevice>();

	/**
	 * Gathers attached devices with vendor 1208 and product 514 into devices, then sorts them;
	 * true means at least one was found. The first such device without permission reports the
	 * permission error and returns false at once, and device ends as the last one added in map
	 * order.
	 */
	boolean checkUSBDevicePermission(Context ctx){
		manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		deviceList = manager.getDeviceList();
		if (!deviceList.isEmpty()) {
			Log.d(TAG, "deviceList = " + deviceList.toString());

			Iterator<String> df;
			df = deviceList.keySet().iterator();
			devices.clear();
			while (df.hasNext()) {
				String key = df.next();
				UsbDevice value = deviceList.get(key);
				if (value.getVendorId() == 1208 && value.getProductId() == 514) {
					if (manager.hasPermission(value)) {
						device = deviceList.get(key);
						devices.add(device);
						Log.d(TAG, "device = " + device.toString());
					} else {
						ref.error(new PluginResult(Status.ERROR, USB_PRINTER_ERROR_MESSAGE_PERMISSION), this._callback );
						return false;
					}
				}
			}
			if (devices.size() > 0) {
				//了解原始設備的次序
				Collections.sort(devices, new Comparator<UsbDevice>() {
					@Override
					public int compare(UsbDevice lhs, UsbDevice rhs) {
						String[] a, b;
						a = lhs.getDeviceName().split("/");
						b = rhs.getDeviceName().split("/");
						// Orders by the number after the last '/', so "/dev/bus/usb/001/003" sorts
						// as 3 and comes before ".../010".
						return Integer.parseInt(a[a.length-1]) - Integer.parseInt(b[b.length - 1]);
					}
				});
				return true;
			} else {
				ref.error(new PluginResult(Status.ERROR, USB_PRINTER_ERROR_MESSAGE_NOT_EXIST), this._callback );
				return false;
			}
		} else {
			ref.error(new PluginResult(Status.ERROR, USB_LIST_EMPTY), this._callback );
			return false;
		}
	}

	/**
	 * Checks each attached device that has permission: it is opened to read its serial and closed
	 * again unless product, vendor and serial (ignoring case) all match. The first match is used
	 * and the method returns; with no match the error goes to the stored callback.
	 */
	void sendUsbPrinterCommand(String data, int VenderID, int ProductionID, String SN, Context ctx){

		manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		deviceList = manager.getDeviceList();

		Iterator<String> df = deviceList.keySet().iterator();
		String key;
		while (df.hasNext()) {
			key = df.next();
			UsbDevice ud = deviceList.get(key);
			if (!manager.hasPermission(ud)) continue;

			UsbDeviceConnection connection = manager.openDevice(ud);
			if ((connection == null) ||
				(ud.getProductId() != ProductionID) ||
				(ud.getVendorId() != VenderID) ||
				(!SN.equalsIgnoreCase(connection.getSerial()))
			) {
				if (connection != null) connection.close();
				continue;
			}

			Log.d(TAG, "USB DEVICE FOUND!!!");

			// Only interface 0 is searched, and its first OUT endpoint is used.
			intf = ud.getInterface(0);
			UsbEndpoint ep, endpoint = null;
			for (int i=0; i < intf.getEndpointCount(); i++) {
				ep = intf.getEndpoint(i);
				if ( (ep.getDirection() == UsbConstants.USB_DIR_OUT) ) {
					endpoint = ep;
					break;
				}
			}

			if (endpoint == null) {
				ref.error(new PluginResult(Status.ERROR, USB_PRINTER_ERROR_MESSAGE_NOT_EXIST), this._callback );
				return;
			}

			// Passing true lets the system detach a kernel driver holding the interface.
			connection.claimInterface(intf, true);

			// Local copies fix the connection, endpoint, callback and encoding for the worker
			// thread, so a later call leaves this transfer alone.
			final UsbDeviceConnection c = connection;
			final UsbEndpoint e = endpoint;
			final String callback = _callback;
			final String encode = _encode;
			new Thread(new Runnable() {
				@Override
				public void run() {
					int bOK = -1;
					if(encode.equals("HEX")){
						byte[] bData = hexData(data);
						// bulkTransfer returns the byte count, or a negative value on failure; 200
						// is the timeout in milliseconds.
						bOK = c.bulkTransfer(e, bData, bData.length, 200); //do in another thread
					}
					else if(data.indexOf("~MDEL") == 0){
						// Each line gets "\r\n"; at a line "E" one more "\r\n" is added and the
						// block sent, so "~MDEL\nA\nE" goes out as "~MDEL\r\nA\r\nE\r\n\r\n".
						// Lines after the last "E" are not sent, and without any "E" bOK stays -1.
						String[] s = data.split("\n") ;
						String label = "" ;

						for(int i = 0 ; i < s.length ; i ++){
							label += (s[i] + "\r\n") ;
							Log.i("Web Console",s[i]) ;

							if(s[i].equals("E")){
								try {
									label += "\r\n" ;
									byte[] bData = label.getBytes(locale) ;
									bOK = c.bulkTransfer(e, bData, bData.length, 200) ;

									Log.i("Web Console", "bulkTransfer: "+Integer.toString(bOK)) ;
									// Stops at the first failed block, leaving bOK negative.
									if(bOK < 0) break;

									label = "" ;

								} catch (UnsupportedEncodingException e1) {
									break;
								}
							}
						}
					}
					else {
						byte[] bData;
						try {
							bData = data.getBytes(locale);
							bOK = c.bulkTransfer(e, bData, bData.length, 200); //do in another thread
						} catch (UnsupportedEncodingException e2) {
							e2.printStackTrace();
						}
					}

					// The connection is closed before the result is reported; any bOK of 0 or more
					// counts as success.
					c.close();
					if (bOK >= 0) {
						ref.success(new PluginResult(Status.OK), callback );
					} else {
						ref.error(new PluginResult(Status.ERROR, USB_PRINTER_ERROR_MESSAGE_DATA_TRAN_FAILED), callback );
					}

				}
			}).start();

			return;
		}
		ref.error(new PluginResult(Status.ERROR, USB_PRINTER_ERROR_CANT_FIND_DEVICE), this._callback );
	}

	/**
	 * 查詢USB設備信息
	 *
	 * @param callback
	 * @param ctx
	 */
	public void queryUsbDeviceInfo(String callback, Context ctx)
	{
		// Reports {"USBInfos":[{"PID","VID","SN"},...]} for permitted devices that open; others
		// are skipped, so success may carry an empty array.
		Log.d(TAG, "queryUsbDeviceInfo__");

		manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);

		deviceList = manager.getDeviceList();
		if (!deviceList.isEmpty()) {
			Iterator<UsbDevice> itr = deviceList.values().iterator();
			JSONObject json = new JSONObject();
			JSONArray jarray = new JSONArray();
			JSONObject jsonObject;

			while (itr.hasNext()) {
				jsonObject = new JSONObject();
				UsbDevice ud = itr.next();
				if (!manager.hasPermission(ud)) continue;

				UsbDeviceConnection connection = manager.openDevice(ud);
				if (connection == null) continue;

				try {
					jsonObject.put("PID", ud.getProductId());
					jsonObject.put("VID", ud.getVendorId());
					jsonObject.put("SN", connection.getSerial());

					jarray.put(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				connection.close();
			}
			try {
				json.put("USBInfos", jarray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ref.success(json, callback);
		} else {
			ref.error(new PluginResult(Status.ERROR, USB_LIST_EMPTY), callback);
		}
	}

	/**
	 *我的運行類
	 */
	private class runable implements Runnable
	{
		// This job's values, as send set them
		private final String _callback = printer.this._callback ;
		private final String _data = printer.this._data ;
		/**
		 * Not final because an "A2D" job clears it before sending.
		 */
		private String _ICS = printer.this._ICS ;
		private final String _openDrawer = printer.this._openDrawer ;
		private final String _ip = printer.this._ip ;
		private final int _port = printer.this._port ;
		private final String _encode = printer.this._encode ;
		private int iTimes = 0 ;

        @Override
        public void run() 
        {
           	iTimes = 0 ;
            
        	// iTimes takes the values 1, 2 and 3, giving at most three attempts; success sets it
        	// to 100 to leave the loop.
        	while(iTimes <= 2){
        		iTimes ++ ;
        		
	        	try{         
	                int i ;
	                Socket client = null ;
	        		BufferedWriter writer = null ;
	        		OutputStream outputstream = null ;
	        
	        		// A2D: 改用 UTF8 編碼
	        		if(_ICS.equals("A2D")){
	        			// locale is the printer's field, so this changes the writer below and
	        			// every later job.
	        			locale = "UTF8" ;
	        			_ICS = "" ;
	        		}

	                // Runs at most once; the break follows a successful setup and any failure
	                // throws to the retry handlers.
	                for(i = 0 ; i < 1 ; i ++){
		           		client =  new Socket();	                
		           		client.setKeepAlive(false) ;
		            		            
	           	        InetSocketAddress isa = new InetSocketAddress(_ip, _port) ;
	           	        // Connection times out after 500 ms.
	           	        client.connect(isa, 500) ;
						outputstream = client.getOutputStream() ; 		    			
		    			// Text goes through writer in locale; the HEX path writes the raw stream
		    			// directly.
		    			writer = new BufferedWriter(new OutputStreamWriter(outputstream, locale)); // 依 locale 編碼
		    			
		    			client.setTcpNoDelay(true) ;
						break;
	                }	
	                
	            	// start - 送出 ICS 指令
	    			if(_ICS.length() > 0){
	    				// The command is followed by CR LF (13, 10) and flushed before anything
	    				// else is sent.
	    				writer.write(_ICS) ;
	    				writer.write(13) ;
	    				writer.write(10) ;
	    				writer.flush() ;
	    			}
	    			// end
	            	
	    			// start - 送出「開啟錢箱」指令
	    			if(_openDrawer.length() > 0){
	    				writer.write(_openDrawer) ;
	    				writer.write(13) ;
	    				writer.write(10) ;
	    				writer.flush() ;
	    			}
	    			// end
		    			
	    			if(_data.length() > 0){
	                    
	                    if(_encode.equals("HEX")){
	    					byte[] b = hexData(_data);
	    					outputstream.write(b);
	    					outputstream.flush();
	                        
	                    }else if (_data.indexOf("~MDEL") == 0){
	                    	// Each line gets "\n"; at a line "E" the block is written with CR LF,
	                    	// and a 200 ms pause follows unless that "E" was the last line.
	                    	String[] s = _data.split("\n") ;
	                    	String label = "" ;
	                    	
	                    	for(i = 0 ; i < s.length ; i ++){
	                    		label += (s[i] + "\n") ;
	                    		
	                    		if(s[i].equals("E")){
		        					writer.write(label) ;
		        					writer.write(13) ;
		        					writer.write(10) ;
		        					writer.flush() ;
		                    		
		                    		label = "" ;	
		                    		
		                    		if(i != (s.length - 1)){
		                    			 try
		        		                 {		        		                	
		                    				 // sleep 200 ms
		        		                     Thread.sleep(200) ;
		        		                   
		        		                 } catch (InterruptedException e) {
		        		                     e.printStackTrace();
		        		                     
		        		                     // An interrupted pause reports an error but the job
		        		                     // keeps sending.
		        		                     handler.sendMessage(handler.obtainMessage(1, _callback));
		        		                 }
		                    		}
	                    		}
	                    	}	                    	
	                    	
	                    }else{

		    				writer.write(_data) ;		    				
		    				writer.write(13) ;
		    				writer.write(10) ;
		    				writer.flush() ;		    			
	                    }
	            	}
            	
	    			// 送出成功，結束重試
	    			iTimes = 100 ;
	    			
	    			try{
		    			// 連接埠 1100 - 1103 送出後需延遲
	    				if(_port >= 1100 && _port <= 1103){			    				
			    			i = 2 ;
			    			// More than 50 characters, e.g. 60, gives i = 10 and a 1000 ms pause;
			    			// 50 or fewer gives 200 ms.
			    			if(_data.length() > 50){
			    				i = 10 ;
			    			}
			    			
				    		// sleep 200 或 1000 ms
	        		        Thread.sleep(i * 100) ;
	        		                   
	        		   }			        
	
	    			} catch (InterruptedException e) {
	       		        e.printStackTrace();
	       		                     
	                    handler.sendMessage(handler.obtainMessage(1, _callback));
	       		}		    			
		    			
	    			// Output is shut down and the socket closed before the writer, whose buffer
	    			// was already flushed.
	    			client.shutdownOutput() ;
	    			client.close() ; 
	    			outputstream.close() ;
	    			writer.close() ;		    				
		    			
	    			try
	                {
	                    // sleep 100 ms
	                    Thread.sleep(100) ;
	                    // A message with what = 0, which the handler turns into the success callback
	                    // of the job's callback id.
	                    handler.sendMessage(handler.obtainMessage(0, _callback));
	                    
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                    
	                    handler.sendMessage(handler.obtainMessage(1, _callback));
	                }	            	
	        	
			    } catch (SocketException e) {
			    	// SocketException is also an IOException; either way only the third failed
			    	// attempt reports an error, earlier ones retry.
			    	if(iTimes == 3){
			    		handler.sendMessage(handler.obtainMessage(1, _callback));
			    	}
			    	
	        	} catch (IOException e) {
	        		if(iTimes == 3){
		        		handler.sendMessage(handler.obtainMessage(1, _callback));	        			
	        		}
	        	}
        	}
        }     
	}
    
    /**
     * The no-argument Handler binds to the Looper of the thread constructing printer, and
     * callbacks run there, to the callback id that the message holds. what = 1 reports an error,
     * 2 is ignored, and anything else reports success.
     */
    final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The error result carries no message, only the callback id.
            if (msg.what == 1){
        		ref.error(new PluginResult(Status.ERROR), (String) msg.obj );
                
            }else if(msg.what == 2){
                
            }else{
        		ref.success(new PluginResult(Status.OK), (String) msg.obj );
            }
        }
    };
}
