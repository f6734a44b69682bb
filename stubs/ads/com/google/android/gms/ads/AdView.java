// Stand-in for the ad service's banner view (not served by any registry here): it fetches and
// shows no ad. A loaded request shows a plain gray banner, pause and resume mark it inactive and
// active, and destroy clears it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		setBackgroundColor(0xFF9E9E9E);
		setActivated(true);
	}

	public void pause() {
		setActivated(false);
	}

	public void resume() {
		setActivated(true);
	}

	public void destroy() {
		setBackground(null);
		setActivated(false);
	}
}
