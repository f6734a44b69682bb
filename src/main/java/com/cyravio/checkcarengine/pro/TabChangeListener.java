/*
 * Reacts to tab selection by setting CheckCarEngine.state to 0 through 4 for tags tag0 to tag4. It
 * gives the matching content view visibility 1 and the others -1, and refreshes that tab's data
 * just before its view is shown. An unknown tab id changes nothing beyond the doNothing call. Tabs
 * other than tag0 always clear testActive and set cameraLayout to -1.
 */
package com.cyravio.checkcarengine.pro;

import android.widget.TabHost;

class TabChangeListener implements TabHost.OnTabChangeListener {
	final CheckCarEngine engine;

	TabChangeListener(CheckCarEngine engineRef) {
		engine = engineRef;
	}

	@Override
	public void onTabChanged(String tabId) {
		CheckCarEngine.doNothing();
		// The camera tab's layout gets 1 only while a test is active.
		if("tag0".equals(tabId)) {
			if(!CheckCarEngine.testActive)
				CheckCarEngine.cameraLayout.setVisibility(-1);
			else
				CheckCarEngine.cameraLayout.setVisibility(1);
			// A prepared capture that is still pending keeps testActive. Its buttons are set
			// directly so that frontLightButton is disabled and backLightButton is enabled.
			if((!CheckCarEngine.cameraIdle) & CarFrameAnalyzer.prepared & !ZoneAnalyzer.pixelsLoaded) {
				CheckCarEngine.state = 0;
				CheckCarEngine.overlayView.setVisibility(1);
				CheckCarEngine.oilView.setVisibility(-1);
				CheckCarEngine.engineView.setVisibility(-1);
				CheckCarEngine.resumeView.setVisibility(-1);
				CheckCarEngine.dbView.setVisibility(-1);
				CheckCarEngine.frontLightButton.setEnabled(false);
				CheckCarEngine.backLightButton.setEnabled(true);
			}
			else {
				// Any other state ends the test and leaves button states to updateButtons.
				CheckCarEngine.state = 0;
				CheckCarEngine.testActive = false;
				CheckCarEngine.overlayView.setVisibility(1);
				CheckCarEngine.oilView.setVisibility(-1);
				CheckCarEngine.engineView.setVisibility(-1);
				CheckCarEngine.resumeView.setVisibility(-1);
				CheckCarEngine.dbView.setVisibility(-1);
				CheckCarEngine.updateButtons();
			}
		}
		else if("tag1".equals(tabId)) {
			CheckCarEngine.cameraLayout.setVisibility(-1);
			CheckCarEngine.state = 1;
			CheckCarEngine.overlayView.setVisibility(-1);
			// Only this refresh goes through the engine instance passed in. The other tabs call
			// static CheckCarEngine methods.
			engine.updateOilBars();
			CheckCarEngine.oilView.setVisibility(1);
			CheckCarEngine.engineView.setVisibility(-1);
			CheckCarEngine.resumeView.setVisibility(-1);
			CheckCarEngine.dbView.setVisibility(-1);
			CheckCarEngine.testActive = false;
		}
		else if("tag2".equals(tabId)) {
			CheckCarEngine.cameraLayout.setVisibility(-1);
			CheckCarEngine.state = 2;
			CheckCarEngine.overlayView.setVisibility(-1);
			CheckCarEngine.oilView.setVisibility(-1);
			CheckCarEngine.updateEngineBars();
			CheckCarEngine.engineView.setVisibility(1);
			CheckCarEngine.resumeView.setVisibility(-1);
			CheckCarEngine.dbView.setVisibility(-1);
			CheckCarEngine.testActive = false;
		}
		else if("tag3".equals(tabId)) {
			CheckCarEngine.cameraLayout.setVisibility(-1);
			CheckCarEngine.state = 3;
			CheckCarEngine.overlayView.setVisibility(-1);
			CheckCarEngine.oilView.setVisibility(-1);
			CheckCarEngine.engineView.setVisibility(-1);
			// Results are evaluated before the summary view is given visibility 1.
			CheckCarEngine.evaluateResults();
			CheckCarEngine.resumeView.setVisibility(1);
			CheckCarEngine.dbView.setVisibility(-1);
			CheckCarEngine.testActive = false;
		}
		else if("tag4".equals(tabId)) {
			CheckCarEngine.cameraLayout.setVisibility(-1);
			CheckCarEngine.state = 4;
			CheckCarEngine.overlayView.setVisibility(-1);
			CheckCarEngine.oilView.setVisibility(-1);
			CheckCarEngine.engineView.setVisibility(-1);
			CheckCarEngine.resumeView.setVisibility(-1);
			CheckCarEngine.dbView.setVisibility(1);
			CheckCarEngine.showBuyDialog();
			CheckCarEngine.testActive = false;
		}
	}

}
