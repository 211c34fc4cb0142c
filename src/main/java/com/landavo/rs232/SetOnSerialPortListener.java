/*
 * Logs success data and errors under tag RS232; subclasses override either.
 */
package com.landavo.rs232;

import android.util.Log;

/**
 * COM,RS232序列埠偵測事件
 */

public class SetOnSerialPortListener implements OnSerialPortListener {
	public void onSuccess(String data) {
		Log.i("RS232", data);
	}

	public void onFailure(String error) {
		Log.i("RS232", error);
	}
}
