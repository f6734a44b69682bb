/*
 * Camera shutter callback whose handler does nothing when the shutter fires.
 */
package com.cyravio.checkcarengine.pro;

import android.hardware.Camera;

class NoOpShutterCallback implements Camera.ShutterCallback {
	public void onShutter() {
	}
}
