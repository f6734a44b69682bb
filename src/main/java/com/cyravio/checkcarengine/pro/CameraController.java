/*
 * Configures an already opened Camera and drives its preview and capture, keeping flags in
 * CheckCarEngine's shared static state. The camera field must be set before configure runs.
 * configure reads CheckCarEngine.screenWidth and CheckCarEngine.picWidth and writes the chosen
 * picture size back to CheckCarEngine.pictureWidth and pictureHeight. startPreview and stopPreview
 * use CheckCarEngine.cameraOpen to decide whether the display must still be attached. takePicture
 * sends its results to the engine's shutter and picture callbacks.
 */
package com.cyravio.checkcarengine.pro;

import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class CameraController{
	Camera camera;
	Camera.Parameters parameters;

	int previewWidth;
	int previewHeight;
	int minPreviewDiff;

	boolean previewing = false;
	boolean autoFocusSupported = false;
	boolean continuousFocusSupported = false;
	
	CameraController() {
		previewWidth = 0;
		previewHeight = 0;
	}
	
	/**
	 * Resets and rebuilds the camera parameters on each call. Each mode is set only when the
	 * camera reports a list for it. The parameters are sent to the camera once, at the end.
	 */
	void configure() {
		previewWidth = 0;
		previewHeight = 0;
		
		parameters = camera.getParameters();

		if( parameters.getSupportedFlashModes() != null )
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		if( parameters.getSupportedWhiteBalance() != null )
			parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
		if( parameters.getSupportedSceneModes() != null ) 
			parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
		if (parameters.getSupportedAntibanding() != null) 
			parameters.setAntibanding(Camera.Parameters.ANTIBANDING_OFF);
		if( parameters.getSupportedColorEffects() != null ) 
			parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);

		Camera.Size defaultPreview = parameters.getPreviewSize();
		
		previewWidth = defaultPreview.width;
		previewHeight = defaultPreview.height;
		
		// Starting difference, larger than any real width gap, so the first listed size always
		// wins the first comparison. If the list is null or empty, the camera's default preview
		// size is kept.
		minPreviewDiff = 1000000;
		
		// Pick the preview size whose width is closest to the screen width
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		if(previewSizes != null) {
			for(Camera.Size s : previewSizes) {
				// The strict comparison keeps the earlier size on a tie. For example, with
				// screenWidth 720 and sizes 640x480, 800x600 and 1280x720, the gaps are 80, 80 and
				// 560, so 640x480 is chosen. Only width is compared, so the height comes from
				// whichever size wins.
				if(minPreviewDiff > Math.abs(s.width - CheckCarEngine.screenWidth)) {
					minPreviewDiff = Math.abs(s.width - CheckCarEngine.screenWidth);
					previewWidth = s.width;
					previewHeight = s.height;
				}
			}
		}
		
		parameters.setPreviewSize(previewWidth, previewHeight);
	    
	    // Each reported mode is logged. autoFocusSupported is only recorded here, while
	    // continuous-picture is applied when it is present. Both flags are set to true and are
	    // never cleared by this method.
	    List<String> focusModes = parameters.getSupportedFocusModes();
	    if(focusModes != null) {
	    	for(String s : focusModes) {
	    		Log.wtf(null, "%%%%%%%%%%%%%%%% auto focus is here: " + s);
	    		if(s.equals("auto")) {
	    			autoFocusSupported = true;
	    		}
	    		if(s.equals("continuous-picture")) {
	    			continuousFocusSupported = true;
	    		}
	    	}
		}

	    if(continuousFocusSupported) {
	    	parameters.setFocusMode("continuous-picture");
	    }
	    
	    // The current picture size is kept when no size reaches picWidth or no list is returned.
	    CheckCarEngine.pictureWidth = parameters.getPictureSize().width;
	    CheckCarEngine.pictureHeight = parameters.getPictureSize().height;
	    
	    // Use the first picture size that is at least as wide as required
	    List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
	    // Sizes are taken in the order the camera lists them, not sorted. With picWidth 1000 and
	    // the list 640, 2048, 1024, the size 2048 is picked, because it is the first one at least
	    // 1000 wide.
	    if(pictureSizes != null) {
	    	for(Camera.Size s : pictureSizes) {
	    		if(s.width >= CheckCarEngine.picWidth) {
	    			CheckCarEngine.pictureWidth = s.width;
	    			CheckCarEngine.pictureHeight = s.height;
	    			break;
	    		}
	    	}
	    	
	    	parameters.setPictureSize(CheckCarEngine.pictureWidth, CheckCarEngine.pictureHeight);
	    	camera.setParameters(parameters);
	    }
	    else {
	    	parameters.setPictureSize(CheckCarEngine.pictureWidth, CheckCarEngine.pictureHeight);
	    	camera.setParameters(parameters);
	    }

	}

	/**
	 * Looks up setDisplayOrientation(int) by reflection and invokes it. Any exception from the
	 * lookup or the call is swallowed, so startPreview continues either way.
	 */
	protected void setOrientation(Camera camera, int degrees) {
		try {
			Method rotateMethod = camera.getClass()
					.getMethod("setDisplayOrientation", new Class[] { Integer.TYPE });
			if (rotateMethod != null) {
				rotateMethod.invoke(camera, new Object[] { degrees });
			}
		} catch (Exception e) {
		}
	}

	
	/**
	 * On the first start, rotates the display 90 degrees and attaches CheckCarEngine.surfaceHolder
	 * before starting. If setPreviewDisplay throws IOException, cameraOpen stays false and the
	 * next call tries again. Once cameraOpen is true, a later call only restarts the preview.
	 */
	void startPreview() {
		if(!CheckCarEngine.cameraOpen) {
			try {
				setOrientation(camera, 90);
				camera.setPreviewDisplay(CheckCarEngine.surfaceHolder);
				camera.startPreview();
				CheckCarEngine.cameraOpen = true;
			} catch (IOException e) {
			}
		}
		else {
			camera.startPreview();
			CheckCarEngine.cameraOpen = true;
		}
	}
	
	/**
	 * Does nothing unless cameraOpen is set, so calling it twice is harmless.
	 */
	void stopPreview() {
		if(CheckCarEngine.cameraOpen) {
			camera.stopPreview();
			CheckCarEngine.cameraOpen = false;
		}
	}
	
	/**
	 * cameraIdle is set right after the capture request, before the picture callback runs.
	 * PictureCaptureCallback sets it again once the image arrives.
	 */
	void takePicture() {
		camera.takePicture(CheckCarEngine.shutterCallback, null, CheckCarEngine.pictureCallback);
		CheckCarEngine.cameraIdle = true;
	}

}
