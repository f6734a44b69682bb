/*
 * Counts app launches in the "apprater" preferences and offers a rating dialog once enough
 * launches and time have passed. Its dialog buttons use listeners that write through the same
 * editor.
 */
package com.cyravio.checkcarengine.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class Rater extends Activity{


	/**
	 * Call once per launch. It returns at once if the user already chose vote or never. Otherwise
	 * it increments the counter and records the first launch time if none was stored.
	 */
	public static void appLaunched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) { 
			return ; 
		}
		SharedPreferences.Editor editor = prefs.edit();
		
		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		// A stored 0 means no first launch has been recorded yet. The current time becomes the
		// start of the waiting period.
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}
		
		// Wait at least 10 launches and 20 days before opening
		if (launch_count >= 10) {
			// 1728000000 ms is 20 days × 86,400,000 ms. The dialog appears on every launch once
			// both the count of 10 and the 20-day wait are met, until a vote or never choice is
			// saved.
			if (System.currentTimeMillis() >= date_firstLaunch + 1728000000) {
				showRateDialog(context, editor);
			}
		}
		// This commits the counter update. The dialog is shown before this point, but its
		// listeners commit later and separately, when a button is pressed.
		editor.commit();
	}
	
	/**
	 * The dialog cannot be cancelled, so it closes only through one of its three buttons.
	 */
	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) { 
		new AlertDialog.Builder(mContext)
		.setIcon(R.drawable.ic_launcher)
		.setTitle(R.string.rate)
		.setMessage(R.string.ratemsg)
		.setCancelable(false)
		.setPositiveButton(R.string.vote, 
				new RateVoteListener(editor, mContext))
				.setNeutralButton(R.string.later, 
						new RateLaterListener())
						.setNegativeButton(R.string.never, 
								new RateNeverListener(editor))
		.create().show();
	}
	
	/**
	 * Opens the store link with ACTION_VIEW. startActivity throws ActivityNotFoundException if no
	 * app handles the link.
	 */
	protected static void openMarket(final Context mContext) {
        final String url = "market://details?id=com.cyravio.checkcarengine.pro";
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        mContext.startActivity(marketIntent);
	}
}
