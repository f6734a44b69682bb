/*
 * Closes the dialog and then switches the TabHost back to its first tab.
 */
package com.cyravio.checkcarengine.pro;

import android.content.DialogInterface;

class TabResetDismissListener implements DialogInterface.OnClickListener {
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		CheckCarEngine.tabHost.setCurrentTab(0);
	}
}
