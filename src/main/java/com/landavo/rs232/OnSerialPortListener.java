/*
 * Callback pair for serial port results: received data or error text.
 */
package com.landavo.rs232;

/**
 * COM,RS232序列埠偵測事件
 */
public interface OnSerialPortListener {

	public void onSuccess(String data);

	public void onFailure(String error);
}
