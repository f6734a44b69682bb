/*
 * Camera autofocus callback that keeps the engine passed at construction and does nothing with the
 * focus result it receives.
 */
package com.cyravio.checkcarengine.pro;

import android.hardware.Camera;

class AutoFocusCallbackImpl implements Camera.AutoFocusCallback {
	final CheckCarEngine engine;
	
	AutoFocusCallbackImpl(CheckCarEngine engineRef) {
		engine = engineRef;
	}
	
	public void onAutoFocus(boolean success, Camera camera) {
	}
}
