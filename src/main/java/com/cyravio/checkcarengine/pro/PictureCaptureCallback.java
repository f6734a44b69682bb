/*
 * Receives the captured JPEG bytes, builds CheckCarEngine.capturedImage from them, and hands
 * control on to the engine's next step.
 */
package com.cyravio.checkcarengine.pro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;

class PictureCaptureCallback implements Camera.PictureCallback {
	
	public void onPictureTaken(byte[] data, Camera camera) {
		Matrix m = new Matrix();
		m.reset();
		// Scales each side of the crop to picQuad. For example, with picQuad 512 and a crop 1024
		// wide, scaleFactorX is 0.5. A crop with zero width or height makes the divisor zero.
		float scaleFactorX = (float)(CheckCarEngine.picQuad) / (float)(CheckCarEngine.cropRect.right - CheckCarEngine.cropRect.left);
		float scaleFactorY = (float)(CheckCarEngine.picQuad) / (float)(CheckCarEngine.cropRect.bottom - CheckCarEngine.cropRect.top);
		m.postScale(scaleFactorX, scaleFactorY);
		m.postRotate(90);
		// Decodes the full image, cuts out cropRect, then scales and rotates it 90 degrees in one
		// pass with filtering. Both sides are scaled to picQuad, so the rotation still leaves a
		// square of about picQuad by picQuad.
		CheckCarEngine.capturedImage = Bitmap.createBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), CheckCarEngine.cropRect.left, CheckCarEngine.cropRect.top, CheckCarEngine.cropRect.right - CheckCarEngine.cropRect.left, CheckCarEngine.cropRect.bottom - CheckCarEngine.cropRect.top, m, true);
		CheckCarEngine.cameraIdle = true;
		// runStep(22) is called only after a bitmap with a positive width has been produced.
		if(CheckCarEngine.capturedImage.getWidth() > 0) {
			CheckCarEngine.runStep(22);
		}
	}
}
