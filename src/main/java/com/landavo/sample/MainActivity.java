/*
 * Sample screen for manual serial port tests: two buttons write a fixed text line to dev/ttyS5 or
 * dev/ttyS4, one writes to both in turn, and one reads from dev/ttyS5. Every write goes through
 * send, which opens a fresh RS232 at 9600 baud, writes and closes it, so nothing stays open
 * between clicks.
 */
package com.landavo.sample;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.landavo.RS232;
import com.landavo.rs232.R;
import com.landavo.rs232.SerialPortFinder;
import com.landavo.rs232.SetOnSerialPortListener;

/**
 * COM,RS232 測試程式
 */
public class MainActivity extends Activity
{
		private SerialPortFinder mSerialPortFinder;
		EditText editText1 = null;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);

			mSerialPortFinder = new SerialPortFinder();

			// Devices
			String[] entryValues = mSerialPortFinder.getAllDevices();
			mSerialPortFinder.getAllDevicesPath();
			for (int i = 0; i < entryValues.length; i++) {
			}

			editText1 = findViewById(R.id.editText1);
			
			findViewById(R.id.button1).setOnClickListener(new Button.OnClickListener(){
				public void onClick(View view)
				{ 
					send("5");
				}
			});
			
			findViewById(R.id.button2).setOnClickListener(new Button.OnClickListener(){
				public void onClick(View view)
				{
					send("4");	
				}
			});
			
			findViewById(R.id.button4).setOnClickListener(new Button.OnClickListener(){
				public void onClick(View view)
				{ 
					// Overrides only onSuccess, so errors still go to the inherited onFailure log.
					RS232 my = new RS232("dev/ttyS5", 9600, new SetOnSerialPortListener() {
						@Override
						public void onSuccess(String data)
						{
							Log.i("RS232", data); 
						}
					});
					my.receive();
				}
			});
			
			findViewById(R.id.button3).setOnClickListener(new Button.OnClickListener(){
				public void onClick(View view)
				{ 
					// Ports 4 then 5, each followed by a 500 ms sleep on the UI thread, so the
					// click blocks about 1 s.
					for (int i = 4; i <= 5; i++) {
						String port = Integer.toString(i);
						
						Log.i("RS232", "PORT: " + port);
						send(port);
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							Log.i("RS232", e.getLocalizedMessage());
						}
					} 
				}
			});
		}
		
		/**
		 * The port digit picks the device and prefixes the text: "4" writes "4: ABCD ..." to
		 * dev/ttyS4.
		 */
		void send(final String port) {
			RS232 my = new RS232("dev/ttyS"+port, 9600, new SetOnSerialPortListener() {
				@Override
				public void onSuccess(String data){}
			});
			
			// 設定傳送資料內容
			my.send(port+": "+"ABCD 林雅婷"); 
			my.close();
		}
		
}
