/*
 * Dialog button listener whose sole action is to dismiss the dialog.
 */
package com.cyravio.checkcarengine.pro;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
