/*
 * Runs a full-screen camera preview, passes each preview frame to a ZBar ImageScanner and returns
 * decoded barcodes as the activity result, carrying the text in the result Intent's action. In
 * single mode the first decoded symbol ends the activity. Under one application package, the
 * SCAN_ALWAYS extra can be "Y". In that case each hit is tallied in list and shown on screen, and
 * a beep plays. The beep's completion restarts the preview, so scanning continues until back is
 * pressed. previewCb, autoFocusCB, doAutoFocus and refreshScan share mCamera, previewing and
 * barcodeScanned. onPause and onResume release and reopen the camera around them.
 */
package net.sourceforge.zbar.android.Camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.landavo.zbar.R;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class CameraActivity extends Activity {

	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;

	String packageName = "";
	String TAG = "Web Console";
	
	TextView scanNum;
	TextView scanText;
	ImageScanner scanner;

	/**
	 * Set when a frame decodes and cleared by refreshScan, so a beep completion only restarts a
	 * preview that a hit stopped.
	 */
	boolean barcodeScanned = false;

	static { System.loadLibrary("iconv"); }

	/**
	 * Both flags are read from the launching Intent only under one application package. Elsewhere
	 * they stay empty, which means single-scan mode with no zero padding.
	 */
	String SCAN_ALWAYS = "";
	String ZERO = "";
	private boolean previewing = true;
	
	/**
	 * Continuous-mode tally with one entry per distinct code, written as code, tab, count, for
	 * example "4006381333931\t2".
	 */
	List<String> list = new ArrayList<String>();
	
	MediaPlayer mp = null;
	FrameLayout preview = null;

    /**
     * Resumes scanning when the beep finishes, so the next frame is decoded only after the sound
     * for the previous hit.
     */
    private MediaPlayer.OnCompletionListener completionListener
            = new MediaPlayer.OnCompletionListener() {
	        @Override
	        public void onCompletion(MediaPlayer nouse) {
	            refreshScan();
	        }
	    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		packageName = getApplicationContext().getPackageName();
    	if (packageName.equals("com.bicollector")) {
 			mp = MediaPlayer.create(getBaseContext(), R.raw.beep);
    		
    		Intent intent = getIntent();
    		ZERO = intent.getStringExtra("ZERO");
    		SCAN_ALWAYS = intent.getStringExtra("SCAN_ALWAYS");
    		
    		mp.setOnCompletionListener(completionListener);	
    	} 

	    autoFocusHandler = new Handler();
		mCamera = getCameraInstance();
	    if(mCamera == null) {
	    	// On failure the caller gets the error text as the result action, and Scanner reports
	    	// it as the scanned text.
	    	setResult(Activity.RESULT_OK, new Intent().setAction(Scanner.GET_CAMERA_INSTANCE_FAILED));
     		finish();
	    }

	    scanner = new ImageScanner();
	    // disable all symbologies, then enable only the ones listed below
	    scanner.setConfig(Symbol.NONE, Config.ENABLE, 0);
	    
	    int[] symbols = {Symbol.EAN8, Symbol.EAN13, Symbol.CODE39, Symbol.CODE128, Symbol.UPCA, Symbol.UPCE, Symbol.QRCODE};
	    for (int i = 0; i < symbols.length; i++) {
	    	scanner.setConfig(symbols[i], Config.ENABLE, 1);
	    	// X_DENSITY and Y_DENSITY of 3 make the scanner sample every third pixel column and
	    	// row.
	    	scanner.setConfig(symbols[i], Config.X_DENSITY, 3);
	    	scanner.setConfig(symbols[i], Config.Y_DENSITY, 3);
	    	scanner.setConfig(symbols[i], Config.UNCERTAINTY, 3);
	    }

	    
	    mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
	    preview = findViewById(R.id.cameraPreview);
	    
	    //get screen info
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
	    // calculate the padding of preview for tablet screen
	    int left = (int)((dm.widthPixels/dm.density-300)/2);
	    int top = (int)((dm.heightPixels/dm.density-200)/2);
	    if (dm.widthPixels/dm.density >= 500) {
		    left = (int)(left * 0.6);
		    top = (int)(top * 0.6);
		    preview.setPadding(left, top, left, top);
	    }
	    
	    preview.addView(mPreview);
	    
	    scanText = findViewById(R.id.scanText);
	    scanNum = findViewById(R.id.scanNum);

    }

	@Override
	public void onBackPressed() {
		// When the back button is pressed, it will finish the activity
		if (SCAN_ALWAYS.equals("Y")) {
			releaseCamera();
			
			String result = "";		
			for (int i=0; i< list.size(); i++) {
				String[] arr = list.get(i).split("\t");
				result = result + (result.length() > 0 ? ", " : "");
				// Builds a JSON-like list, for example entry "123\t3" becomes {'Barcode': '123',
				// 'Num': 3}, all wrapped in brackets.
				result = result + "{'Barcode': '" + arr[0] + "', 'Num': " + arr[1] + "}";
			}
			result = "[" + result + "]"; 

			setResult(Activity.RESULT_OK, new Intent().setAction(result));
		} 
		finish();  
	}
	
	private void refreshScan() {
		// Only acts after a decode stopped the preview; otherwise the camera is already
		// previewing.
		if (barcodeScanned) {
			barcodeScanned = false;

            if (mCamera != null) {
            	// The hit cleared the preview callback, so it must be set again before
            	// startPreview, or frames would not be scanned.
            	mCamera.setPreviewCallback(previewCb);
            	mCamera.startPreview();
            	mCamera.autoFocus(autoFocusCB);
            }

            previewing = true;
	    }
	}

	@Override
	public void onPause() {
		super.onPause();
		
		releaseCamera();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause released the camera: open it again and show it in a new preview.
		if (mCamera == null) {
			mCamera = getCameraInstance();
			// The old preview view holds the released camera, so it is replaced rather than
			// reused.
			preview.removeView(mPreview);
			mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
			preview.addView(mPreview);
			previewing = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mp != null) {
			mp.release();
		}
	}
	
	/**
	 * Returns null instead of throwing when the camera cannot be opened; callers check for null.
	 */
	public static Camera getCameraInstance(){
	    Camera c = null;
	    try {
	        c = Camera.open(); 
	    }
	    catch (Exception e) {}
	    return c;
	}
	
	private void releaseCamera() {
	    if (mCamera != null){
	    	// Cleared first so a pending doAutoFocus run skips the camera being released.
	    	previewing = false;
	        mCamera.setPreviewCallback(null);
	        mCamera.release();
	        mCamera = null;
	    }
	}
	
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			// The runnable runs a second after it is posted, so the camera may have been released
			// or stopped by then.
			if (previewing && mCamera != null)
				try {
					mCamera.autoFocus(autoFocusCB);
				} catch (Exception E) {}
		}
	};

	String sBarcode = "";
	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			// Y800 is a grey-only format. The preview buffer begins with its luminance plane, and
			// that plane is what the scanner reads here.
			Image barcode = new Image(size.width, size.height, "Y800");
	        barcode.setData(data);

	        if (mCamera != null) {	        
		        int result = scanner.scanImage(barcode);
	
		        if (result != 0) {
		        	// Clearing the callback and stopping the preview keeps later frames from
		        	// giving repeat hits before the beep ends.
		        	previewing = false;
					
					barcodeScanned = true;
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
	       
		            SymbolSet syms = scanner.getResults();
		            String sBarcode = "";
		            // Only the first symbol of a frame is used.
		            for (Symbol sym : syms) {
		            	sBarcode = sym.getData();
		            	break;
		            }
		            
		            if (sBarcode.length() > 0) {
		            	if (SCAN_ALWAYS.equals("Y")) {
		            		String seperator = "\t";
		            		int addOne = 0;
		            		
		            		if (ZERO.equals("Y")) {
		            			// With ZERO "Y", a 12-character result gets a leading "0" and
		            			// becomes 13 characters before it is tallied.
		            			if (sBarcode.length() == 12) {
		            				sBarcode = "0" + sBarcode;
		            			}
		            		}
		            		
		            		for (int i=0; i< list.size(); i++) {
		            			String entry = list.get(i);
		            			// An entry matches only when it starts with the code followed by a
		            			// tab, so "123" does not match "1234\t1".
		            			if (entry.indexOf(sBarcode + seperator) != 0) {
		            				continue;
		            			} else {
		            				String[] arr = entry.split(seperator);
		            				int num = Integer.parseInt(arr[1]);
		            				num++;
	            					// For example, "123\t2" splits to count 2, which becomes "3"
	            					// and is stored back as "123\t3".
	            					entry = Integer.toString(num);
	            					
		            				list.set(i, sBarcode + seperator + entry);
		            				scanText.setText(sBarcode);
		            				scanNum.setText(entry);
		            				
		            				// Emptying sBarcode tells the next step that an existing entry
		            				// was counted and no new entry is needed.
		            				sBarcode = "";
		            				break;
		            			} 
		            		}
		            		if (sBarcode.length() > 0) {
			            		addOne = 1;
			            		
	            				list.add(sBarcode + seperator + addOne);
	            				scanText.setText(sBarcode);
	            				scanNum.setText(Integer.toString(addOne));
		            		}
	            				
		            		// Plays the beep; its completion listener then calls refreshScan to
		            		// resume previewing.
		            		async();
		            	} else {
					    	// In single mode the barcode text travels back as the result Intent's
					    	// action.
					    	setResult(Activity.RESULT_OK, new Intent().setAction(sBarcode));
							finish();
		            	}
		            }
		        }
            }
		}
	};

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Each finished focus schedules another one second later through doAutoFocus, giving a
			// focus cycle that runs while previewing is true.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};
	
	private void async () {
		new AsyncTask<Void, String, String>() {
	        protected String doInBackground(Void... unused) {
	            mp.start();
	            return "";
	        }

	        protected void onPostExecute(String ret) {
	        }
	     }.execute(null, null, null);
	}

}
