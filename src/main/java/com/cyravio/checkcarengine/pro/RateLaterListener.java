/*
 * Dialog listener for the neutral rate button: it dismisses and saves nothing.
 */
package com.cyravio.checkcarengine.pro;

import android.content.DialogInterface;

class RateLaterListener implements DialogInterface.OnClickListener {

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
