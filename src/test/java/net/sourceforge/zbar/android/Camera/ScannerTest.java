/*
 * Runs a scan from the page through to its result. startScan execs Scanner.scan on a started app,
 * catches the CameraActivity it starts for a result, builds that activity and shows the preview.
 * frame then feeds a synthetic frame to the preview callback, and result hands the finished
 * activity's result back to the app.
 */
package net.sourceforge.zbar.android.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.landavo.zbar.R;
import com.prilevo.Host;
import com.prilevo.MainActivity;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/** Scanner's scan from the started com.prilevo app; Robolectric's camera stands in for the device's. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

	/**
	 * Used for both the camera's preview size and the frames, so the two agree.
	 */
	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;

	private MainActivity app;
	private IntentForResult request;
	private ActivityController<CameraActivity> controller;
	private CameraActivity scan;
	private Camera camera;

	/** Starts the scan as the page does, with the given arguments, up to the camera's preview on the window's surface. */
	private void startScan(String callbackId, String args) throws Exception {
		app = Host.start();
		// Declares a camera, which scan needs; without one the result is an error, as the last
		// test shows.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		app.exec("Scanner", "scan", callbackId, args);
		// The activity starts asynchronously, so this polls up to five seconds for it.
		for (int i = 0; i < 500 && request == null; i++) {
			Thread.sleep(10);
			request = shadowOf(app).peekNextStartedActivityForResult();
		}
		assertEquals(Scanner.REQUEST_CODE, request.requestCode);
		assertEquals(CameraActivity.class.getName(), app.getPackageManager().resolveActivity(request.intent, 0).activityInfo.name);

		controller = Robolectric.buildActivity(CameraActivity.class, new Intent(request.intent)).setup();
		scan = controller.get();
		showPreview();
	}

	/** The window's surface is there: the camera's preview shows on it. */
	private void showPreview() {
		// Sets the preview size on the activity's own camera, read by reflection, before the
		// preview starts.
		camera = ReflectionHelpers.getField(scan, "mCamera");
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(WIDTH, HEIGHT);
		camera.setParameters(parameters);
		CameraPreview preview = (CameraPreview) ((ViewGroup) scan.findViewById(R.id.cameraPreview)).getChildAt(0);
		// Calls surfaceCreated on each registered callback, including CameraPreview's, as the
		// window would once its surface exists.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		// The orientation, preview and autofocus together show that CameraPreview.surfaceCreated
		// ran to its end.
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		assertTrue(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
	}

	/** The camera's next NV21 frame, showing the code or, for null, nothing. */
	private void frame(BarcodeFormat format, String code) throws Exception {
		// NV21 size: 320 × 240 = 76800 luma bytes, plus half as many chroma bytes, 115200 in all.
		byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 255);
		if (code != null) {
			// Encoded at the full frame size; each set module becomes a black luma byte 0, and the
			// chroma stays 255.
			BitMatrix matrix = new MultiFormatWriter().encode(code, format, WIDTH, HEIGHT);
			for (int y = 0; y < HEIGHT; y++) {
				for (int x = 0; x < WIDTH; x++) {
					frame[y * WIDTH + x] = matrix.get(x, y) ? 0 : (byte) 255;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	/** Hands the camera activity's result back to the app, as Android does once it has finished. */
	private PluginResult result(String callbackId) {
		assertTrue(scan.isFinishing());
		// Passes the activity's result code and intent to the app, whose callback result is read
		// back right after.
		shadowOf(app).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		return app.getResult(callbackId);
	}

	private void assertScans(BarcodeFormat format, String code) throws Exception {
		startScan("scan", "[]");
		frame(format, code);

		PluginResult result = result("scan");
		assertEquals(Status.OK, result.getStatus());
		// format comes back empty for both EAN-13 and QR codes.
		assertEquals("{\"text\":\"" + code + "\",\"format\":\"\",\"cancelled\":false}", result.getMessage());
	}

	@Test
	public void scansEan13() throws Exception {
		assertScans(BarcodeFormat.EAN_13, "4006381333931");
	}

	@Test
	public void scansQrCode() throws Exception {
		assertScans(BarcodeFormat.QR_CODE, "PRILEVO-0042");
	}

	@Test
	public void optionsThatAreNoObjectScanOnce() throws Exception {
		// An argument that isn't an options object still scans once.
		startScan("plain", "[\"Y\"]");
		frame(BarcodeFormat.EAN_13, "4006381333931");

		assertEquals(Status.OK, result("plain").getStatus());
	}

	@Test
	public void scansAgainWhenTheUserComesBack() throws Exception {
		startScan("again", "[]");
		// A full trip to the background and back; showPreview then reads mCamera again and checks
		// that the preview restarted.
		controller.pause().stop().restart().start().resume();
		showPreview();
		frame(BarcodeFormat.QR_CODE, "PRILEVO-0042");

		assertEquals(Status.OK, result("again").getStatus());
	}

	@Test
	public void frameWithoutCodeGivesNoResult() throws Exception {
		startScan("none", "[]");
		// A blank frame leaves the scan running with no result.
		frame(null, null);

		assertFalse(scan.isFinishing());
		assertNull(app.getResult("none"));
	}

	@Test
	public void backPressedCancels() throws Exception {
		startScan("back", "[]");
		scan.onBackPressed();

		// Back cancels with empty text.
		assertEquals("{\"text\":\"\",\"format\":\"\",\"cancelled\":true}", result("back").getMessage());
	}

	@Test
	public void noCameraModuleIsAnError() throws Exception {
		MainActivity app = Host.start();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		app.exec("Scanner", "scan", "scan", "[]");

		PluginResult result = Host.await(app, "scan");
		assertEquals(Status.ERROR, result.getStatus());
		assertEquals("no camera module", result.getMessage());
	}
}
