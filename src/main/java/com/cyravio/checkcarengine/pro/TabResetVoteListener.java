/*
 * Opens the store page, closes the dialog, then returns the TabHost to its first tab.
 */
package com.cyravio.checkcarengine.pro;

import android.content.DialogInterface;

class TabResetVoteListener implements DialogInterface.OnClickListener {
	public void onClick(DialogInterface dialog, int which) {
		CheckCarEngine.openMarketPage();
		dialog.dismiss();
		CheckCarEngine.tabHost.setCurrentTab(0);
	}
}
