/*
 * End-to-end tests that drive the activity prepared by AppCase: the launch layout and launch
 * counter, the agreement, the manual, the camera lifecycle, the new test preview, front and back
 * light pictures made from Photos, each result tab, the buy dialog, detail dialogs, touches on
 * grid cells, the rating prompt and the banner. Assertions read CheckCarEngine's static fields
 * directly, so they depend on AppCase resetting the value fields before each test. draw renders a
 * laid-out view into a bitmap so that overlay pixels can be checked.
 */
package com.cyravio.checkcarengine.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** One test for each thing the app does, through the app as it runs. */
public class CheckCarEngineTest extends AppCase {

	@Test
	public void startLaysOutTheAppAndCountsTheLaunch() {
		// The tab host has five tabs. The launch counter is 1 because the preferences start empty
		// in each test, and setup counted this one launch.
		assertEquals(5, CheckCarEngine.tabHost.getTabWidget().getTabCount());
		assertEquals(activity.getResources().getInteger(R.integer.snap_size), CheckCarEngine.snapSize);
		assertNotNull(CheckCarEngine.cellRects[8]);
		assertTrue(activity.findViewById(R.id.bAgree).isShown());
		assertFalse(CheckCarEngine.frontLightButton.isEnabled());
		assertEquals(1, activity.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
	}

	@Test
	public void agreeingHidesTheAgreementForGood() {
		click(R.id.bAgree);
		assertFalse(activity.findViewById(R.id.bAgree).isShown());
		// The activity is destroyed and built again, so the hidden agreement has to come from
		// stored state, not from the old view.
		controller.pause().stop().destroy();
		start();
		assertFalse(activity.findViewById(R.id.bAgree).isShown());
	}

	@Test
	public void disagreeingClosesTheApp() {
		click(R.id.bNotagree);
		assertTrue(activity.isFinishing());
		// The default passed here is true, so a missing key would make the assertion fail; the
		// test expects false to have been written.
		assertFalse(activity.getSharedPreferences("checkcarengine", 0).getBoolean("dontshowagain", true));
	}

	@Test
	public void manualOpensAndCloses() {
		click(R.id.bManual);
		assertTrue(CheckCarEngine.manualView.isShown());
		((ViewGroup) CheckCarEngine.manualView).getChildAt(1).performClick();
		assertFalse(CheckCarEngine.manualView.isShown());
	}

	@Test
	public void surfaceOpensTheCameraAndPauseReleasesIt() {
		Camera camera = CheckCarEngine.cameraHelper.camera;
		// The test expects the picture size to be configured to 1280 wide and a running preview.
		assertEquals(1280, camera.getParameters().getPictureSize().width);
		assertTrue(shadowOf(camera).isPreviewing());
		// Pausing is expected to release the camera and null the helper's field. The test then
		// finishes the lifecycle itself, so close() skips it.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(CheckCarEngine.cameraHelper.camera);
		controller.stop().destroy();
	}

	@Test
	public void newTestStartsThePreviewWithTheRedCircle() {
		click(R.id.bNew);
		assertTrue(CheckCarEngine.frontLightButton.isEnabled());
		assertFalse(CheckCarEngine.backLightButton.isEnabled());
		assertTrue(shadowOf(CheckCarEngine.cameraHelper.camera).isPreviewing());
		// The sampled pixel lies on the right edge of the grid circle (centre x plus radius, at
		// centre y). It must be strongly red: red above 200 and green below 60.
		int pixel = draw(CheckCarEngine.overlayView).getPixel(
				Math.round(CheckCarEngine.gridCenterX + CheckCarEngine.gridRadius), Math.round(CheckCarEngine.gridCenterY));
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
	}

	@Test
	public void frontLightMeasuresOilAndEngine() {
		// Every front light score must land in 0 to 100. oilValue3 is expected to stay at its
		// reset value of -1, since only the back light sets it.
		picture(R.id.bFLight, () -> Photos.front(0.5f, 0.5f, 1));
		float[] values = { CheckCarEngine.oilValue0, CheckCarEngine.oilValue1, CheckCarEngine.oilValue2,
				CheckCarEngine.oilValue4a, CheckCarEngine.oilValue5, CheckCarEngine.oilValue6, CheckCarEngine.oilValue7,
				CheckCarEngine.engValue0, CheckCarEngine.engValue7 };
		for (float value : values) {
			assertTrue(value >= 0 && value <= 100);
		}
		assertEquals(-1, CheckCarEngine.oilValue3, 0);
		assertTrue(CheckCarEngine.backLightButton.isEnabled());
		assertTrue(CarFrameAnalyzer.region2Done && CarFrameAnalyzer.region3Found);
		// light falling off across the paper: halfway down, the paper balances to white as the corners do
		picture(R.id.bFLight, () -> Photos.front(0.5f, 0.5f, 1).shade(0.8f));
		// Index (gridHeight / 2) * gridWidth + 1 picks the second pixel of the middle row, near
		// the side that the gradient darkens least.
		assertTrue(Color.red(CheckCarEngine.oilAnalyzer.balancedPixels[CarFrameAnalyzer.gridHeight / 2 * CarFrameAnalyzer.gridWidth + 1]) > 245);
		// a spot without a darker outer band: region 3 finds nothing and scores 0
		picture(R.id.bFLight, () -> new Photos(Photos.FRONT_PAPER).disc(0.5f, 0.5f, 0.3f, 0xFF78695A).disc(0.5f, 0.5f, 0.12f, 0xFF463F38));
		// This is a second picture in the same test, and it is expected to overwrite the earlier
		// scores. Only oilValue1 drops to 0; the other scores are still computed.
		assertEquals(0, CheckCarEngine.oilValue1, 0);
		assertTrue(CheckCarEngine.oilValue7 >= 0 && CheckCarEngine.engValue0 >= 0);
	}

	@Test
	public void backLightMeasuresWaterAndDarkParticles() {
		bothPictures();
		// The back light is expected to set oilValue3 and oilValue4b above 0. It must also disable
		// its own button, so it can't be pressed again.
		assertTrue(CheckCarEngine.oilValue3 > 0 && CheckCarEngine.oilValue3 <= 100);
		assertTrue(CheckCarEngine.oilValue4b > 0 && CheckCarEngine.oilValue4b <= 100);
		assertTrue(ZoneAnalyzer.pixelsLoaded && ZoneAnalyzer.zoneFiveFound && ZoneAnalyzer.darkFound);
		assertFalse(CheckCarEngine.backLightButton.isEnabled());
		// Drawing is needed before gridVisible is checked.
		draw(CheckCarEngine.overlayView);
		assertTrue(CheckCarEngine.gridVisible);
		// light falling off across the paper: halfway down, the paper balances to white as the corners do
		picture(R.id.bFLight, () -> Photos.front(0.5f, 0.5f, 1));
		// A fresh front picture comes first because the back light needs one. The shaded back
		// photo is then checked through the engine analyzer's balanced pixels, indexed with
		// ZoneAnalyzer's grid size.
		picture(R.id.bBLight, () -> Photos.back().shade(0.8f));
		assertTrue(Color.red(CheckCarEngine.engineAnalyzer.coloredPixels[ZoneAnalyzer.gridHeight / 2 * ZoneAnalyzer.gridWidth + 1]) > 245);
	}

	@Test
	public void oilTabShowsTheMeasuredBars() {
		bothPictures();
		CheckCarEngine.tabHost.setCurrentTab(1);
		assertTrue(CheckCarEngine.oilView.isShown());
		// The label shows the value cut to an int, not rounded, and the progress bar holds the
		// same int.
		assertEquals("" + (int) CheckCarEngine.oilValue3, text(R.id.bar_oil_per3));
		assertEquals((int) CheckCarEngine.oilValue5, CheckCarEngine.oilBar5.getProgress());
	}

	@Test
	public void engineTabShowsTheBarsAndHidesValueFourWhenAsked() {
		picture(R.id.bFLight, () -> Photos.front(0.5f, 0.5f, 1));
		CheckCarEngine.tabHost.setCurrentTab(2);
		assertEquals("" + (int) CheckCarEngine.engValue0, text(R.id.bar_eng_per0));
		// After a front light picture alone, the engine result is expected to be hidden, and value
		// four shows dashes.
		assertTrue(CheckCarEngine.hideEngineResult);
		assertEquals("--", text(R.id.bar_eng_per4));
	}

	@Test
	public void summaryTabEvaluatesAndSavesTheLastTest() {
		bothPictures();
		CheckCarEngine.tabHost.setCurrentTab(3);
		// The example spot in both pictures is expected to give resultText50 on the first summary
		// row. Opening the summary tab also writes LAST_TEST.
		assertEquals(CheckCarEngine.resultText50, text(R.id.txt_res_01));
		assertTrue(text(R.id.txt_res_40).startsWith(CheckCarEngine.reportHeader));
		assertTrue(LAST_TEST.length() > 0);
	}

	@Test
	public void lastTestIsReloadedAndUsedOnce() {
		picture(R.id.bFLight, () -> Photos.front(0.5f, 0.5f, 1));
		CheckCarEngine.tabHost.setCurrentTab(3);
		// Width of the saved picture's pixel bitmap, compared with the grid width after the
		// reload.
		int width = CheckCarEngine.oilAnalyzer.pixelBitmap.getWidth();
		controller.pause().stop().destroy();
		start();
		assertTrue(CheckCarEngine.hasLastTest);
		// Step 2 is expected to load the saved picture instead of taking a new one. It sets
		// fromPixels and balanced, takes the grid width from the saved image, and clears
		// hasLastTest, so the file is used only once.
		CheckCarEngine.runStep(2);
		assertEquals(width, CarFrameAnalyzer.gridWidth);
		assertTrue(CarFrameAnalyzer.fromPixels && CarFrameAnalyzer.balanced);
		assertFalse(CheckCarEngine.hasLastTest);
	}

	@Test
	public void dbTabOffersThePlusApp() {
		// Choosing tab 4 is expected to open the buy dialog and not stay on that tab. Either
		// button returns to tab 0, and only the positive one starts the market activity for the
		// plus app.
		CheckCarEngine.tabHost.setCurrentTab(4);
		AlertDialog buy = dialog();
		assertEquals(activity.getString(R.string.buy_title), title(buy));
		buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.cyravio.checkcarengine.pro.plus",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(0, CheckCarEngine.tabHost.getCurrentTab());
		CheckCarEngine.tabHost.setCurrentTab(4);
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(0, CheckCarEngine.tabHost.getCurrentTab());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void rowsShowTheirDetails() {
		CheckCarEngine.tabHost.setCurrentTab(2);
		// Row eng_7 on the engine tab maps to entry 15 of the detail titles and texts.
		click(R.id.eng_7);
		assertEquals(activity.getString(R.string.pic_string_15), title(dialog()));
		assertEquals(CheckCarEngine.dlgDetails[15], shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void touchingACellShowsItsMessage() {
		click(R.id.bAgree);
		bothPictures();
		draw(CheckCarEngine.overlayView);
		int[] origin = new int[2];
		// cellRects are in overlay coordinates, so the touch adds the overlay's position in the
		// window to hit the centre of cell 5.
		CheckCarEngine.overlayView.getLocationInWindow(origin);
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				origin[0] + CheckCarEngine.cellRects[5].centerX(), origin[1] + CheckCarEngine.cellRects[5].centerY(), 0));
		assertEquals(CheckCarEngine.shortMessages[5], CheckCarEngine.toastText.getText().toString());
		// Exactly one toast is expected, showing the short message of the touched cell.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void ratingPromptAfterTenLaunchesAndTwentyDays() {
		SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
		// The setup launch has already counted 1. With the counter set to 9 and a first launch 21
		// days ago, the restart makes the tenth launch past twenty days, which should bring up the
		// rating prompt.
		prefs.edit().putLong("launch_count", 9).putLong("date_firstlaunch", System.currentTimeMillis() - 21 * 86400000L).commit();
		controller.pause().stop().destroy();
		start();
		AlertDialog rate = dialog();
		assertEquals(activity.getString(R.string.rate), title(rate));
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button is expected to store dontshowagain and open the store page for this
		// app.
		assertTrue(prefs.getBoolean("dontshowagain", false));
		assertEquals("market://details?id=com.cyravio.checkcarengine.pro",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void bannerLoadsAndFollowsTheActivity() {
		AdView ad = (AdView) activity.findViewById(R.id.ad);
		// With the AdView class in this document, loadAd gives the banner a background and
		// activates it, pause deactivates it, and destroy clears the background.
		assertTrue(ad.isActivated() && ad.getBackground() != null);
		controller.pause();
		assertFalse(ad.isActivated());
		controller.stop().destroy();
		assertNull(ad.getBackground());
	}

	/**
	 * The bitmap takes the view's current size, so the view must already be laid out.
	 * Bitmap.createBitmap throws on a width or height of 0.
	 */
	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
