package com.lorlelin.boardtabla;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.HashMap;

/**
 * Full-screen landscape capture screen. The camera is opened when the preview surface is created
 * and released when it is destroyed. The JPEG goes to CropImageView, and its result code is passed
 * on to this activity's caller.
 */
public class CameraView extends Activity implements SurfaceHolder.Callback {

	private SurfaceHolder m_SurfaceHolder;
	private SurfaceView m_SurfaceView;
	private Camera m_camCamera;
	private boolean m_bCameraOn;
	private boolean bPictureTaken;
	private boolean bAutoFocusStarted;
	private boolean bAutoFocusEnabled;
	private final String m_strDefaultRes = "1024x768";

	/**
	 * This method is called when the CameraView activity is started. The 
	 * primary preparation done here includes the hiding of the title bar, 
	 * subsequently setting the XML layout, getting the camera into 
	 * landscape mode and initializing variables.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hide the title bar. Need to do this before setting content view
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.camera);
		
		// Set camera to landscape mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// Initialize the state of the camera
		m_bCameraOn = false; // The camera is off to begin with
		bPictureTaken = false;
		bAutoFocusStarted = false;
		// Should autofocus be done
		SharedPreferences sharPrefs = 
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Read once per creation, so a changed setting applies only the next time this activity is
		// created.
		bAutoFocusEnabled = sharPrefs.getBoolean("bAutoFocus",true);
		// Get the SurfaceView:
		m_SurfaceView = (SurfaceView) findViewById(R.id.cameraSurface);
		
		// Get the holder instance from the SurfaceView
		m_SurfaceHolder = m_SurfaceView.getHolder();
		m_SurfaceHolder.addCallback(this);
		// Camera preview needs push buffers on older API levels; newer levels ignore this call.
		m_SurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		Log.d("CameraView91","Set the SURFACETYPE to Push Buffers");
	}
	
	/**
	 * Callback invoked after the JPEG compressed image data becomes 
	 * available from the camera. The JPEG image is then delivered to the
	 * CropImageView activity which returns a cropImage.
	 */
	Camera.PictureCallback cbPictureCallback = new Camera.PictureCallback() {
		
		// Runs at most once per capture cycle, because bPictureTaken blocks any further
		// takePicture call until it is reset.
		public void onPictureTaken(byte[] byImageData, Camera caCam) {
			Log.d("CameraView115","Invoking the onPictureTaken callback");
			startImageView(byImageData);
		}
	};
	/**
	 * Sends the capturedImage to the CropImageView activity for cropping.
	 * @param bCapturedImage Byte array of the JPEG image received from the
	 * camera
	 */
	public void startImageView(byte[] bCapturedImage) {
		Log.d("CameraView108","Starting imageview");
		FlurryAgent.onEvent("Starting CropImageView");
		Intent inView = new Intent(this, CropImageView.class);
		inView.putExtra("capturedImageArray", bCapturedImage);
		// onActivityResult does not check request code 2, so every result is handled as a crop
		// result.
		startActivityForResult(inView, 2);
		overridePendingTransition(R.anim.zoom_enter, R.anim.hold);
	}
	
	/**
	 * Invoked when an activity to which we have called 
	 * startActivityForResult() returns some result. Results from the
	 * CropImageView activity are handled here and passed on to the calling 
	 * activity.
	 */
	@Override
	protected void onActivityResult(int iRequestCode, int iResultCode, Intent inData) {
		// Session means another shot is wanted. Clearing the flags lets startCapture fire again,
		// and with m_bCameraOn false the next surfaceChanged skips stopPreview. Any other code,
		// including RESULT_OK or RESULT_CANCELED, is forwarded and this activity ends.
		if(iResultCode == ActivityResult.Session.getCode()) {
			m_bCameraOn = false;
			bAutoFocusStarted = false;
			bPictureTaken = false;
			System.gc();
		}
		else {
			this.setResult(iResultCode);
			this.finish();
		}
	}
	
	/**
	 * Callback when the SurfaceHolder says the surface is created and ready
	 * to use.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		// Open the camera. Another app may hold it, and then the screen ends as on a preview failure.
		try {
			m_camCamera = Camera.open();
		} catch (RuntimeException e) {
			Log.e("CameraView","Could not open the camera: " + e);
			m_camCamera = null;
			this.setResult(ActivityResult.Error.getCode());
			this.finish();
			return;
		}
		// Only used to decide whether the zoom buttons are shown. The click handlers fetch fresh
		// parameters so they see the current zoom.
		Camera.Parameters params = m_camCamera.getParameters();
		Button btnZoomIn = (Button) findViewById(R.id.zoomIn);
		Button btnZoomOut = (Button) findViewById(R.id.zoomOut);
		Button btnCapture = (Button) findViewById(R.id.capture);
		// isZoomSupported does not exist on older API levels. When it is missing, the buttons keep
		// the visibility set in the layout.
		try {
			if(params.isZoomSupported()) {
				btnZoomIn.setVisibility(View.VISIBLE);
				btnZoomOut.setVisibility(View.VISIBLE);
			}
		}
		catch (NoSuchMethodError e) {
			Log.e("CameraView","Zoom not supported on this device.");
			FlurryAgent.onError("NoSuchMethodError - isZoomSupported", "Zoom not supported on this device", "CameraView");
		}
		btnCapture.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				startCapture();
			}
		});
		btnZoomIn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Camera.Parameters params = m_camCamera.getParameters();
				Log.d("CameraView246","Called the zoom in button callback");
				// Zoom moves one step per press and is held within 0..getMaxZoom().
				if(params.getZoom() < params.getMaxZoom()) {
					params.setZoom(params.getZoom() + 1);
					m_camCamera.setParameters(params);
					FlurryAgent.onEvent("Zoom in");
				}
			}
		});
		btnZoomOut.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Camera.Parameters params = m_camCamera.getParameters();
				Log.d("CameraView263","Called the zoom out button callback");
			
				if(params.getZoom() > 0) {
					params.setZoom(params.getZoom() - 1);
					m_camCamera.setParameters(params);
					FlurryAgent.onEvent("Zoom out");
				}
			}
		});
		
	}
	
	/**
	 * Callback invoked when the Surface has a format change or its size
	 * changes.
	 * @param iFormat Format for the SurfaceHolder
	 * @param iWidth Width of the surface
	 * @param iHeight Height of the surface
	 */
	public void surfaceChanged(SurfaceHolder holder, int iFormat, int iWidth, 
			int iHeight) {
		Log.d("CameraView167", String.format("Registered a surfaceChanged() event with params (format, w, h): %d %d %d", iFormat,iWidth, iHeight));
		if(m_camCamera == null)
			return;
		// The preview is stopped before the camera is reconfigured and restarted at the end. The
		// flag makes sure stopPreview is only called on a running preview.
		if(m_bCameraOn)
			m_camCamera.stopPreview();
		// Set the settings of the camera
		HashMap<String, String> hmParameters = new HashMap<String, String>();
		Camera.Parameters camParamsP = m_camCamera.getParameters();
		SharedPreferences sharPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Set the flash mode
		String strFlashMode = sharPrefs.getString("strFlashMode","auto");
		// Camera flash mode values are lowercase strings such as "auto", "on" or "off".
		strFlashMode = strFlashMode.toLowerCase();
		Log.d("CameraView197","Setting flashmode to " + strFlashMode);
		hmParameters.put("Flash", strFlashMode);
		// Sets the picture resolution of the images that will be saved
		Log.d("CameraView206","Fetching set resolution from settings");
		String strSelectedRes = 
			sharPrefs.getString("strResolutionsKey", m_strDefaultRes);
		// Incase something goes amiss and weasel trickery is employed
		if(!strSelectedRes.contains("x"))
			strSelectedRes = m_strDefaultRes;	//Force set a default anyway
		// Example: "1024x768" gives width 1024 and height 768.
		String[] strArSelectedRes = strSelectedRes.split("x");
		Log.d("CameraView213","Setting resolution to " + strArSelectedRes[0] + "x" + strArSelectedRes[1]);
		camParamsP.setPictureSize(Integer.parseInt(strArSelectedRes[0]),Integer.parseInt(strArSelectedRes[1]));
		hmParameters.put("Resolution", strArSelectedRes[0] + "x" + strArSelectedRes[1]);
		FlurryAgent.onEvent("Setting camera parameters", hmParameters);
		// Both calls share one try. If setFlashMode is missing, setParameters is skipped as well,
		// so the picture size set above is not applied either.
		try {
			camParamsP.setFlashMode(strFlashMode);
			m_camCamera.setParameters(camParamsP);
		} catch(NoSuchMethodError e) {
			Log.e("CameraView","Current device doesn't support camera parameters");
			FlurryAgent.onError("Set camera parameters", "Current device doesn't support parameter - " + e, "CameraView");
		}
		Log.d("CameraView","Successfully set the parameters for the camera. Using: FLASH");
		Log.d("CameraView", "Flash mode is: " + camParamsP.getFlashMode());
		// Now start the camera
		try {
			
			m_camCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("CameraView209","Fatal exception when calling m_Camera.setPreviewDisplay(holder). " + holder.toString());
			FlurryAgent.onError("IO Exception - setPreviewDisplay", "Fatal exception when calling m_Camera.setPreviewDisplay(holder) - " + holder.toString(), "CameraView");
			this.setResult(ActivityResult.Error.getCode());
			this.finish();
		}
		try {
			// 0 matches the landscape orientation requested in onCreate.
			m_camCamera.setDisplayOrientation(0);		
		} catch (NoSuchMethodError e) {
			Log.e("CameraView66","No such method exists in this api");
			FlurryAgent.onError("NoSuchMethodError - setDisplayOrientation", "No method in API to set display orientation", "CameraView");
		}
		m_camCamera.startPreview();
		// Marks the preview as running so the next surfaceChanged stops it first.
		m_bCameraOn = true;
		
	}

	/**
	 * Callback when the SurfaceHolder is destroyed
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releasing frees the camera for other apps. surfaceCreated opens it again when the
		// surface returns.
		if(m_camCamera == null)
			return;
		m_camCamera.stopPreview();
		m_bCameraOn = false;
		m_camCamera.release();
		
	}
	
	/**
	 * Allows for the keypresses of Dpad Center and 'Hardware' Camera key to 
	 * auto-focus and capture the image
	 * @param iKeyCode Keycode of the pressed key
	 * @param keEvent KeyEvent associated with the keypress
	 */
	@Override
	public boolean onKeyDown(int iKeyCode, KeyEvent keEvent) {
		Log.d("CameraView307",String.format("Handling keypress of code %d",iKeyCode));
		// True only for the capture keys. Back finishes the activity but still returns false, and
		// other keys fall through to default handling.
		boolean bRet = false;
		if(iKeyCode == KeyEvent.KEYCODE_CAMERA || iKeyCode == KeyEvent.KEYCODE_SEARCH || 
				iKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN || iKeyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			startCapture();
			bRet = true;
		} else if(iKeyCode == KeyEvent.KEYCODE_BACK) {
			setResult(ActivityResult.NoSession.getCode());
			finish();
		}
		return bRet;
	}
	
	/**
	 * Starts the capture operation. Will autofocus and start taking the 
	 * image based on the setting.
	 */
	private void startCapture(){
		// Two one-shot gates. bAutoFocusStarted blocks repeated autoFocus calls, and bPictureTaken
		// blocks a second takePicture. A Session result in onActivityResult clears them, and a
		// failed focus clears bAutoFocusStarted, so that the next press focuses again.
		if(bAutoFocusEnabled) {
			Log.d("CameraView313","Invoking autofocus logic with Autofocus started being, " + bAutoFocusStarted);
			if(!bAutoFocusStarted) {
				AutoFocusCallBackImpl autoFocusCallBack = new AutoFocusCallBackImpl();
				m_camCamera.autoFocus(autoFocusCallBack);
				bAutoFocusStarted = true;
				FlurryAgent.onEvent("Autofocus");
			}
		} else {
			if(!bPictureTaken) {
				bPictureTaken = true;
				m_camCamera.takePicture(null, null, cbPictureCallback);
				Log.d("CameraView427","Invoked takePicture callback");
				FlurryAgent.onEvent("Take picture");
			}
		}
	}
	
	/**
	 * AutoFocusCallbackImplementation used for the camera auto focus activity
	 */
	private class AutoFocusCallBackImpl implements Camera.AutoFocusCallback {
		public void onAutoFocus(boolean success, Camera camera) {
			// A picture is taken only when focusing succeeds.
			if(success) {
				if (!bPictureTaken) {
					bPictureTaken = true;
					m_camCamera.takePicture(null, null, cbPictureCallback);
					FlurryAgent.onEvent("Take picture");
				}
			} else {
				bAutoFocusStarted = false;
			}
		}
	}
	

	/**
	 * Method invoked when the activity is about to be stopped. Required for
	 * Flurry Analytics.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Closes the analytics session opened in onStart.
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Baptizes the Flurry agent on the current activity and session.
	 */
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
}
