/*
 * Each test takes a picture that the app should reject, then checks three things through endsIn:
 * the latest dialog has the expected dlgTitles entry, tab 0 is current, and neither light button
 * is enabled. The indices used are 5 for a spot on the edge, 6 for a spot too small, 2 for no
 * spot, 3 for a picture too dark and 4 for a spot without a core. The last test instead expects
 * two warning dialogs and the summary tab.
 */
package com.cyravio.checkcarengine.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Each error path of a picture ends in its dialog and back on tab 0. */
public class PicturePathsTest extends AppCase {

	private void endsIn(int button, Supplier<Photos> photo, int dialog) {
		picture(button, photo);
		assertEquals(CheckCarEngine.dlgTitles[dialog], title(dialog()));
		assertEquals(0, CheckCarEngine.tabHost.getCurrentTab());
		// The non-short-circuit OR reads both buttons. The assertion holds only when both are
		// disabled.
		assertFalse(CheckCarEngine.frontLightButton.isEnabled() | CheckCarEngine.backLightButton.isEnabled());
	}

	@Test
	public void spotTouchingTheEdgeClearsTheFrontLightResults() {
		// A valid picture first sets the values, so that the reset to -1 after the failing picture
		// can be seen.
		picture(R.id.bFLight, () -> Photos.front(0.5f, 0.5f, 1));
		// A centre at 0.05 with an outer radius of 0.3 of the crop width puts the spot across the
		// crop's left edge.
		endsIn(R.id.bFLight, () -> Photos.front(0.05f, 0.5f, 1), 5);
		assertEquals(-1, CheckCarEngine.oilValue0, 0);
		assertEquals(-1, CheckCarEngine.engValue7, 0);
		assertFalse(CarFrameAnalyzer.prepared);
	}

	@Test
	public void spotTooSmall() {
		// Size 0.15 shrinks the outer disc to a radius of 0.045 of the crop width.
		endsIn(R.id.bFLight, () -> Photos.front(0.5f, 0.5f, 0.15f), 6);
	}

	@Test
	public void noSpotOnThePaper() {
		endsIn(R.id.bFLight, () -> new Photos(Photos.FRONT_PAPER), 2);
	}

	@Test
	public void frontLightPictureTooDark() {
		// dim(0.6) paints black with alpha round(255 * 0.4) = 102 over the photo, leaving 60
		// percent of its light.
		endsIn(R.id.bFLight, () -> Photos.front(0.5f, 0.5f, 1).dim(0.6f), 3);
	}

	@Test
	public void backLightPictureTooDark() {
		picture(R.id.bFLight, () -> Photos.front(0.5f, 0.5f, 1));
		// The back light needs a front picture first. dim(0.55) paints alpha round(255 * 0.45) =
		// 115.
		endsIn(R.id.bBLight, () -> Photos.back().dim(0.55f), 3);
	}

	@Test
	public void spotWithoutACore() {
		// The core disc is only 0.01 of the crop width, too small to count as a core.
		endsIn(R.id.bFLight, () -> new Photos(Photos.FRONT_PAPER).disc(0.5f, 0.5f, 0.3f, 0xFF78695A)
				.disc(0.5f, 0.5f, 0.25f, 0xFFAE9C84).disc(0.5f, 0.5f, 0.01f, 0xFF463F38), 4);
	}

	@Test
	public void damagedOilEndsOnTheSummary() {
		picture(R.id.bFLight, () -> new Photos(Photos.FRONT_PAPER).disc(0.5f, 0.5f, 0.3f, 0xFF967D64)
				.disc(0.5f, 0.5f, 0.12f, 0xFF141414));
		// Two warning dialogs are expected, so the titles of all shown dialogs are collected, not
		// just the latest.
		List<String> titles = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			titles.add(String.valueOf(shadowOf(dialog).getTitle()));
		}
		assertTrue(titles.contains(CheckCarEngine.dlgTitles[9]));
		assertTrue(titles.contains(CheckCarEngine.dlgTitles[10]));
		assertEquals(100, CheckCarEngine.engValue3, 0);
		assertEquals(3, CheckCarEngine.tabHost.getCurrentTab());
	}
}
