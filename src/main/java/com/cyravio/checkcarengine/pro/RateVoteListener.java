/*
 * Positive rate button: it saves the do-not-show flag, opens the store page through
 * Rater.openMarket, then dismisses the dialog.
 */
package com.cyravio.checkcarengine.pro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

class RateVoteListener implements DialogInterface.OnClickListener {
	private final SharedPreferences.Editor editor; 
	private final Context context;
	
	RateVoteListener(final SharedPreferences.Editor editor, final Context context) {
		this.editor = editor; 
		this.context = context;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		if (editor != null) { 
			editor.putBoolean("dontshowagain", true); 
			editor.commit(); 
		} 
		// This runs after the flag is committed, so the flag is already saved even if opening the
		// store fails.
		Rater.openMarket(context);
		dialog.dismiss();
	}
}
