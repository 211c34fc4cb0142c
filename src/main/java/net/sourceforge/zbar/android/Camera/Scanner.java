/*
 * Cordova plugin that handles the "scan" action when the device has a camera. It launches the
 * scanning activity with the ZERO and SCAN_ALWAYS options and later reports the activity's result
 * to the saved callback. The activity is addressed by an Intent action built from AP_CODE. execute
 * stores the callback id, and onActivityResult uses it to send back a JSON object with text,
 * format and cancelled.
 */
package net.sourceforge.zbar.android.Camera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scanner extends Plugin {

	public static final int REQUEST_CODE = 0x0ba7c0de;
	public static final String GET_CAMERA_INSTANCE_FAILED = "Error: get camera instance failed";
	/**
	 * Suffix of the Intent action that starts the scanning activity; it is static, so all plugin
	 * instances share it.
	 */
	public static String AP_CODE = "";

	String callback = "";
	String TAG = "Web Console";

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		// Saved for onActivityResult, which answers later; a later call replaces it.
		this.callback = callbackId;
		
		PackageManager packageManager = this.cordova.getActivity().getPackageManager();
    	Log.d(TAG, "has camera:" + packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA));
		// if this device has camera currently
        boolean hasCamera = packageManager.hasSystemFeature(
			    PackageManager.FEATURE_CAMERA);
    	
        if (!hasCamera)
        {
            Log.i("camera", "This device has no camera!");
        	return new PluginResult(PluginResult.Status.ERROR, "no camera module");
        }
        else
        {

            if (action.equals("scan")) {
            	String ZERO = "";
            	String SCAN_ALWAYS = "";
        		// With no options object, both flags stay empty and the activity does a single scan.
        		if (args.optJSONObject(0) != null) {
            		JSONObject options = args.optJSONObject(0);
            		ZERO = options.optString("ZERO");
             		SCAN_ALWAYS = options.optString("SCAN_ALWAYS");
        		}

            		Intent intentScan = new Intent("net.sourceforge.zbar.android.Camera." + AP_CODE);
            		intentScan.addCategory(Intent.CATEGORY_DEFAULT);
            		
            		intentScan.putExtra("ZERO", ZERO);
            		intentScan.putExtra("SCAN_ALWAYS", SCAN_ALWAYS);
            		
            		this.ctx.startActivityForResult(this, intentScan, REQUEST_CODE);
            	
            }
            // NO_RESULT with the callback kept open lets onActivityResult deliver the real answer
            // later. Actions other than "scan" also get this reply without starting anything.
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            return r;
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (REQUEST_CODE == requestCode) {
			String result = "";
			if (intent != null) {
				// The activity puts its output in the Intent action. It can be a barcode, the list
				// text from continuous mode, or the camera failure message.
				result = intent.getAction();
			}
			JSONObject obj = new JSONObject();
			try {
				obj.put("text", result);
				obj.put("format", "");
				// An empty result is reported as cancelled. This happens, for example, when back
				// is pressed in single mode, which sets no result.
				obj.put("cancelled", result.length()==0);
			} catch (JSONException e) {
			}
			this.success(new PluginResult(
					PluginResult.Status.OK, obj), this.callback);
		}
	}

}
