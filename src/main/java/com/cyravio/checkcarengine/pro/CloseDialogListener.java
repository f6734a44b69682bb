/*
 * Dialog button listener that only closes the dialog it belongs to.
 */
package com.cyravio.checkcarengine.pro;

import android.content.DialogInterface;

class CloseDialogListener implements DialogInterface.OnClickListener {
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
