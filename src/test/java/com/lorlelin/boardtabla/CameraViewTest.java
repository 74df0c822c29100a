/*
 * Robolectric tests for the capture screen. open reaches CameraView through Main's intent and then
 * calls the surface callbacks by hand, created before changed, since nothing in the test host
 * fires them; after that, device reads the camera that CameraView holds. Pictures are seen through
 * nextCrop, which takes the next started-for-result intent, so each check consumes one shot.
 */
package com.lorlelin.boardtabla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

	private CameraView camera;

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Opens CameraView as Main's Single button does and fires the surface callbacks as the host would. */
	private CameraView open() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.cameraButton).performClick();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.singleModeBtn).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		camera = Robolectric.buildActivity(CameraView.class, intent).setup().get();
		SurfaceHolder holder = ((SurfaceView) camera.findViewById(R.id.cameraSurface)).getHolder();
		camera.surfaceCreated(holder);
		// 800 by 480 is only the surface size handed to surfaceChanged; the picture sizes asserted
		// below come from the settings.
		camera.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 480);
		return camera;
	}

	private Camera device() {
		return ReflectionHelpers.getField(camera, "m_camCamera");
	}

	private Intent nextCrop() {
		ShadowActivity.IntentForResult started = shadowOf(camera).getNextStartedActivityForResult();
		// No started activity means no picture was taken; a started one must be the crop screen
		// carrying the captured bytes.
		if (started == null) return null;
		assertEquals(CropImageView.class.getName(), started.intent.getComponent().getClassName());
		assertNotNull(started.intent.getByteArrayExtra("capturedImageArray"));
		return started.intent;
	}

	@Test
	public void previewUsesFlashAndSizeFromSettings() {
		prefs().edit().putString("strFlashMode", "On").putString("strResolutionsKey", "1280x960").commit();
		open();
		Camera.Parameters params = device().getParameters();
		// The setting's "On" shows up lowercased as the camera's flash mode value.
		assertEquals("on", params.getFlashMode());
		assertEquals(1280, params.getPictureSize().width);
		assertEquals(960, params.getPictureSize().height);
		assertTrue(shadowOf(device()).isPreviewing());
	}

	@Test
	public void defaultResolutionGives1024x768() {
		prefs().edit().putString("strResolutionsKey", "Default").commit();
		open();
		assertEquals(1024, device().getParameters().getPictureSize().width);
		assertEquals(768, device().getParameters().getPictureSize().height);
	}

	@Test
	public void zoomButtonsStepWithinRange() {
		// The test relies on the zoom parameters set here, on a camera opened and released before
		// CameraView starts, being what CameraView's own camera reports.
		Camera c = Camera.open();
		Camera.Parameters p = c.getParameters();
		p.set("zoom-supported", "true");
		p.set("max-zoom", "2");
		p.set("zoom", "0");
		c.setParameters(p);
		c.release();
		open();
		View in = camera.findViewById(R.id.zoomIn);
		View out = camera.findViewById(R.id.zoomOut);
		assertEquals(View.VISIBLE, in.getVisibility());
		// Three presses from 0 stop at max-zoom 2, and three presses out from 1 stop at 0.
		for (int i = 0; i < 3; i++) in.performClick();
		assertEquals(2, device().getParameters().getZoom());
		out.performClick();
		assertEquals(1, device().getParameters().getZoom());
		for (int i = 0; i < 3; i++) out.performClick();
		assertEquals(0, device().getParameters().getZoom());
	}

	@Test
	public void zoomButtonsStayHiddenWithoutZoom() {
		open();
		assertEquals(View.GONE, camera.findViewById(R.id.zoomIn).getVisibility());
	}

	@Test
	public void captureFocusesFirstAndTakesOnePictureOnSuccess() {
		open();
		camera.findViewById(R.id.capture).performClick();
		assertTrue(shadowOf(device()).hasRequestedAutoFocus());
		// The press only asks for focus; no crop starts until the focus callback reports success.
		assertNull(nextCrop());
		shadowOf(device()).invokeAutoFocusCallback(true, device());
		assertNotNull(nextCrop());
		camera.findViewById(R.id.capture).performClick();
		// A further press after the shot does not start a second crop by itself.
		assertNull(nextCrop());
	}

	@Test
	public void failedFocusTakesNoPictureAndTheNextPressFocusesAgain() {
		open();
		camera.findViewById(R.id.capture).performClick();
		// A failed focus starts nothing, and the next press must ask for focus again rather than
		// shoot.
		shadowOf(device()).invokeAutoFocusCallback(false, device());
		assertNull(nextCrop());
		camera.findViewById(R.id.capture).performClick();
		assertTrue(shadowOf(device()).hasRequestedAutoFocus());
		shadowOf(device()).invokeAutoFocusCallback(true, device());
		assertNotNull(nextCrop());
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void aCameraHeldByAnotherAppEndsTheScreenWithError() {
		// With BusyCamera in place, open fails inside CameraView, which ends itself with the Error
		// result instead of throwing out of the test.
		open();
		assertTrue(camera.isFinishing());
		assertEquals(ActivityResult.Error.getCode(), shadowOf(camera).getResultCode());
	}

	@Test
	public void withoutAutofocusTheButtonTakesThePictureAtOnce() {
		prefs().edit().putBoolean("bAutoFocus", false).commit();
		open();
		camera.findViewById(R.id.capture).performClick();
		assertFalse(shadowOf(device()).hasRequestedAutoFocus());
		assertNotNull(nextCrop());
	}

	@Test
	public void captureKeysTakeThePictureAndOtherKeysDoNot() {
		prefs().edit().putBoolean("bAutoFocus", false).commit();
		for (int key : new int[] { KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_SEARCH,
				KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_DPAD_CENTER }) {
			// Each key gets a fresh Main and CameraView from open, so one key's picture cannot be
			// counted for another key.
			open();
			assertTrue(camera.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
			assertNotNull(nextCrop());
		}
		open();
		// Returning false hands the key back unhandled; the screen takes no picture and stays
		// open.
		assertFalse(camera.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertNull(nextCrop());
		assertFalse(camera.isFinishing());
	}

	@Test
	public void backGivesNoSession() {
		open();
		camera.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(camera.isFinishing());
		assertEquals(ActivityResult.NoSession.getCode(), shadowOf(camera).getResultCode());
	}

	@Test
	public void sessionResultReadiesTheNextShotAndOthersArePassedBack() {
		prefs().edit().putBoolean("bAutoFocus", false).commit();
		open();
		camera.findViewById(R.id.capture).performClick();
		Intent crop = nextCrop();
		// A Session result keeps the screen open for another shot; any other code, here RESULT_OK,
		// is passed on as this screen's own result and ends it.
		shadowOf(camera).receiveResult(crop, ActivityResult.Session.getCode(), null);
		assertFalse(camera.isFinishing());
		camera.findViewById(R.id.capture).performClick();
		crop = nextCrop();
		assertNotNull(crop);
		shadowOf(camera).receiveResult(crop, Activity.RESULT_OK, null);
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
	}
}
