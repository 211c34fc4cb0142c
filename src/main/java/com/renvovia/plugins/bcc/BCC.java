package com.renvovia.plugins.bcc;

import android.os.Looper;
import android.util.Log;

import com.landavo.library.beep;

import java.util.Locale;

import net.sourceforge.zbar.android.Camera.Scanner;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BCC Barcode
 */

public class BCC extends Plugin {
	
	String locale = null;

	public BCC() {
		Scanner.AP_CODE = "BiPrint";
	}

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult.Status status = PluginResult.Status.OK;
		PluginResult result = null;
		try {
			if (action.equals("beep")) {
				beep.play();
				return new PluginResult(status);
			} else if (action.equals("getLocaleName")) { //取得語系
				return new PluginResult(status, Locale.getDefault().toString());
			} else if(action.equals("sendPrinter")) {
				JSONObject pData = null;
				pData = args.optJSONObject(0);
				if(pData!=null) {
					String _ip = null; //IP 位置
					_ip = pData.optString("ip");
					String _data = null; //列印傳送資料
					_data = pData.optString("data");
					int _port = 9100; //列印傳輸 Port
					// A blank or missing port keeps 9100. A non-numeric port throws
					// NumberFormatException, which ends up as JSON_EXCEPTION below.
					if(pData.optString("port").length()>0) {
						String portText = pData.optString("port");
						if(portText.length()>0) {
							_port = Integer.parseInt(portText);
						}
					}
					
					String _ICS = "";
					_ICS = pData.optString("ICS");
					
					// NO_RESULT with keepCallback lets printer report OK or ERROR later on the
					// same callbackId.
					result = new PluginResult(PluginResult.Status.NO_RESULT);
					result.setKeepCallback(true);
					// The printer's Handler is created after this, so it binds to this thread's
					// looper. Looper.prepare throws if the thread already has one. loop() blocks
					// here while handling printer messages, until the job's result is sent.
					Looper.prepare();
					// A printer for each job, so jobs share no runPrint, connection or callback.
					printer myPrinter = new printer(BCC.this);
					myPrinter.send(callbackId,_ip,_port,_data,_ICS);
					Looper.loop();
					return result;  
				}
			}
	
		} catch (Exception e) {
			// Any exception, including a bad port, is reported as JSON_EXCEPTION.
			Log.i("Plugis BCC", e.getMessage());
			return new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}

		// Unknown actions, and sendPrinter without an object argument, end here.
		return new PluginResult(PluginResult.Status.INVALID_ACTION);
	}
}
