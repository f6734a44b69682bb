/*
 * Negative rate button: it saves the do-not-show flag so Rater.appLaunched returns early on later
 * launches, then dismisses the dialog.
 */
package com.cyravio.checkcarengine.pro;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class RateNeverListener implements DialogInterface.OnClickListener {
	private final SharedPreferences.Editor editor; 

	RateNeverListener(final SharedPreferences.Editor editor) {
		this.editor = editor;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		// A null editor skips saving, and the dialog is still dismissed.
		if (editor != null) { 
			editor.putBoolean("dontshowagain", true); 
			editor.commit(); 
		} 
		dialog.dismiss();
	}
}
