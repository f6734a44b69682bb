/*
 * Tests that call the analyzers' and the activity's scoring, evaluation and configuration code
 * directly, with tables and values set by hand, on top of the activity that AppCase launched. They
 * cover the oil scores, the engine region scores, the lifetime values, the summary bands and their
 * overrides, the oil tab, the camera's size and focus choice, the rating thresholds, paper
 * detection and the radii measured from real pictures. regions() installs an analyzer with fresh
 * seven-entry tables of zeros as oilAnalyzer, so only the entries a test sets affect the scores.
 */
package com.cyravio.checkcarengine.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The rules, branches and limits that the app rests on. */
public class RulesTest extends AppCase {

	@Test
	public void scoreResultsSnapsLowScoresAndCapsHighShares() {
		CarFrameAnalyzer analyzer = regions();
		// Hand-set region tables. The test expects oilValue0 at 0, oilValue5 and oilValue6 at 50,
		// oilValue1, oilValue2, oilValue4a and oilValue7 capped at 100, and the damaged flag left
		// clear.
		CarFrameAnalyzer.regionBrightness[1] = 250;
		CarFrameAnalyzer.regionBrightness[2] = 140;
		CarFrameAnalyzer.regionCounts[0] = 1000;
		CarFrameAnalyzer.regionPixelCounts[3] = 100;
		CarFrameAnalyzer.regionCounts[4] = 60;
		CarFrameAnalyzer.regionCounts[1] = 100;
		CarFrameAnalyzer.regionCounts[2] = 300;
		CarFrameAnalyzer.regionPixelCounts[6] = 1;
		analyzer.scoreResults();
		assertEquals(0, CheckCarEngine.oilValue0, 0);
		assertEquals(50, CheckCarEngine.oilValue5, 0.01);
		assertEquals(100, CheckCarEngine.oilValue1, 0);
		assertEquals(100, CheckCarEngine.oilValue2, 0);
		assertEquals(50, CheckCarEngine.oilValue6, 0.01);
		assertEquals(100, CheckCarEngine.oilValue4a, 0);
		assertEquals(100, CheckCarEngine.oilValue7, 0);
		assertFalse(CarFrameAnalyzer.damaged);
	}

	@Test
	public void computeRegionScoresCapsAtHundred() {
		CarFrameAnalyzer analyzer = regions();
		// With every oil value at 100, engValue0 is expected to be 64 and engValue2 to be capped
		// at 100.
		CheckCarEngine.oilValue0 = CheckCarEngine.oilValue1 = CheckCarEngine.oilValue2 = CheckCarEngine.oilValue4a = 100;
		CheckCarEngine.oilValue5 = CheckCarEngine.oilValue6 = CheckCarEngine.oilValue7 = 100;
		analyzer.computeRegionScores();
		assertEquals(64, CheckCarEngine.engValue0, 0.01);
		assertEquals(100, CheckCarEngine.engValue2, 0);
	}

	@Test
	public void computeLifetimeForcesOnlyTheEnds() {
		regions();
		ZoneAnalyzer zones = new ZoneAnalyzer();
		// Seven zone counts. The first run is expected to give 10 for both lifetime values.
		ZoneAnalyzer.zonePixelCount = new int[] { 0, 400, 200, 0, 0, 30, 4 };
		zones.computeLifetime();
		assertEquals(10, CheckCarEngine.oilValue3, 0.01);
		assertEquals(10, CheckCarEngine.oilValue4b, 0.01);
		// Raising zones 5 and 6 pushes both values to the top end, 100.
		ZoneAnalyzer.zonePixelCount[5] = 300;
		ZoneAnalyzer.zonePixelCount[6] = 8;
		zones.computeLifetime();
		assertEquals(100, CheckCarEngine.oilValue3, 0);
		assertEquals(100, CheckCarEngine.oilValue4b, 0);
		// Zone 5 set to 6 with zone 6 still at 8 drops oilValue3 to the bottom end, 0.
		ZoneAnalyzer.zonePixelCount[5] = 6;
		zones.computeLifetime();
		assertEquals(0, CheckCarEngine.oilValue3, 0);
	}

	@Test
	public void evaluateResultsBandsAndOverrides() {
		regions();
		CarFrameAnalyzer.region1Done = true;
		// These flags are cleared so that the plain bands apply. region1Done is set because the
		// evaluation is expected to read the oil results.
		CheckCarEngine.fullReportFlag = CheckCarEngine.hideEngineResult = CheckCarEngine.resultMode = false;
		setOil(50);
		setEngine(40, 50);
		CheckCarEngine.evaluateResults();
		assertEquals(CheckCarEngine.resultText20, text(R.id.txt_res_01));
		assertEquals(CheckCarEngine.resultText20, text(R.id.txt_res_31));
		// Oil at 50 with engine 40 and consistency 50 gives resultText20 on rows 01 and 31, and
		// the report names 3200.
		assertTrue(text(R.id.txt_res_40).contains(" 3200 "));

		// Consistency 95 moves row 01 to resultText30 and row 11 to resultText50.
		setEngine(40, 95);
		CheckCarEngine.evaluateResults();
		assertEquals(CheckCarEngine.resultText30, text(R.id.txt_res_01));
		assertEquals(CheckCarEngine.resultText50, text(R.id.txt_res_11));

		// Engine 85 moves row 01 to resultText40 and row 31 to resultText10.
		setEngine(85, 50);
		CheckCarEngine.evaluateResults();
		assertEquals(CheckCarEngine.resultText40, text(R.id.txt_res_01));
		assertEquals(CheckCarEngine.resultText10, text(R.id.txt_res_31));

		setEngine(40, 50);
		// A missing oilValue1 (-1) gives resultText10 on row 11 and changes the figure in the
		// report to 1000.
		CheckCarEngine.oilValue1 = -1;
		CheckCarEngine.evaluateResults();
		assertEquals(CheckCarEngine.resultText10, text(R.id.txt_res_11));
		assertTrue(text(R.id.txt_res_40).contains(" 1000 "));
	}

	@Test
	public void oilBarsShowDashesAverageFourAndWarnOfLowOil() {
		// All other values are still -1 from AppCase, so value 2 shows dashes. The expected 39
		// matches (80 + -1) / 2 = 39.5 cut to an int, with oilValue4b at -1. A low-oil dialog,
		// dlgTitles[8], is also expected.
		CheckCarEngine.oilValue0 = 10;
		CheckCarEngine.oilValue4a = 80;
		CheckCarEngine.tabHost.setCurrentTab(1);
		assertEquals("10", text(R.id.bar_oil_per0));
		assertEquals("--", text(R.id.bar_oil_per2));
		assertEquals("39", text(R.id.bar_oil_per4));
		assertEquals(CheckCarEngine.dlgTitles[8], title(dialog()));
	}

	@Test
	public void configureTakesTheNearestPreviewAndTheFirstLargeEnoughPicture() {
		CameraController helper = CheckCarEngine.cameraHelper;
		Camera.Parameters parameters = helper.camera.getParameters();
		// The offered preview sizes and focus modes are replaced. configure is expected to pick
		// 352 wide, continuous-picture focus and a picture 1280 wide.
		parameters.set("preview-size-values", "1280x720,352x288,640x480");
		parameters.set("focus-mode-values", "auto,continuous-picture");
		helper.camera.setParameters(parameters);
		helper.configure();
		assertEquals(352, helper.previewWidth);
		assertEquals("continuous-picture", helper.camera.getParameters().getFocusMode());
		assertEquals(1280, CheckCarEngine.pictureWidth);
		// no size is wide enough: the current picture size is kept
		CheckCarEngine.picWidth = 4096;
		helper.configure();
		assertEquals(1280, CheckCarEngine.pictureWidth);
		assertEquals(1280, helper.camera.getParameters().getPictureSize().width);
	}

	@Test
	public void raterWaitsForTenLaunchesAndTwentyDays() {
		SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
		// With 8 launches, the first call still counts below ten, so no prompt appears. The next
		// call is at 19 days, which is short of twenty.
		prefs.edit().putLong("launch_count", 8).putLong("date_firstlaunch", System.currentTimeMillis() - 30 * 86400000L).commit();
		Rater.appLaunched(activity);
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 19 * 86400000L).commit();
		Rater.appLaunched(activity);
		// Zero also shows that the setup launch opened no dialog.
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 20 * 86400000L).commit();
		Rater.appLaunched(activity);
		assertEquals(activity.getString(R.string.rate), title(dialog()));
		// The neutral button leaves the prompt to come back on the next launch, so a second dialog
		// is counted.
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		Rater.appLaunched(activity);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		// The negative button stops later prompts, so the count of shown dialogs stays at 2. The
		// counter is expected to end at 12.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Rater.appLaunched(activity);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals(12, prefs.getLong("launch_count", 0));
	}

	@Test
	public void matchPixelTakesOnlyBrightNeutralCellsForPaper() {
		int corner = Color.rgb(250, 245, 235);
		// With the same corner colour and 243 passed in, the bright, neutral first case returns 0.
		// The coloured cell and the mid-gray cell return 1.
		assertEquals(0, CheckCarEngine.matchPixel(Color.rgb(240, 236, 226), Color.rgb(234, 234, 234), corner, 243));
		assertEquals(1, CheckCarEngine.matchPixel(Color.rgb(210, 185, 120), Color.rgb(171, 171, 171), corner, 243));
		assertEquals(1, CheckCarEngine.matchPixel(Color.rgb(110, 110, 110), Color.rgb(110, 110, 110), corner, 243));
	}

	@Test
	public void regionAndZoneRadiiFollowTheSpot() {
		bothPictures();
		// The photos draw the outer rings at 0.30 and 0.28 against a core of 0.12 (ratios 2.5 and
		// about 2.33). The measured radii must keep these ratios within 0.4.
		assertEquals(0.30f / 0.12f, (float) CarFrameAnalyzer.regionRadii[2] / CarFrameAnalyzer.regionRadii[1], 0.4f);
		assertEquals(0.28f / 0.12f, (float) ZoneAnalyzer.zoneRadius[2] / ZoneAnalyzer.zoneRadius[1], 0.4f);
	}

	/** An oil analyzer with empty region tables, as the scores read them, and a picture to save. */
	private static CarFrameAnalyzer regions() {
		CarFrameAnalyzer analyzer = new CarFrameAnalyzer();
		// A 4x4 bitmap, so that code saving the picture has one to write.
		analyzer.pixelBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		CarFrameAnalyzer.regionBrightness = new int[7];
		CarFrameAnalyzer.regionCounts = new int[7];
		CarFrameAnalyzer.regionPixelCounts = new int[7];
		CheckCarEngine.oilAnalyzer = analyzer;
		return analyzer;
	}

	private static void setOil(float value) {
		// Every oil value is set to the same number, so the evaluation sees a single level.
		CheckCarEngine.oilValue0 = CheckCarEngine.oilValue1 = CheckCarEngine.oilValue2 = CheckCarEngine.oilValue3 = value;
		CheckCarEngine.oilValue4a = CheckCarEngine.oilValue4b = CheckCarEngine.oilValue5 = CheckCarEngine.oilValue6 = value;
		CheckCarEngine.oilValue7 = value;
	}

	private static void setEngine(float value, float consistency) {
		// All engine values except engValue7 get one level. engValue7 gets the separate
		// consistency value.
		CheckCarEngine.engValue0 = CheckCarEngine.engValue1 = CheckCarEngine.engValue2 = CheckCarEngine.engValue3 = value;
		CheckCarEngine.engValue4 = CheckCarEngine.engValue5 = CheckCarEngine.engValue6 = value;
		CheckCarEngine.engValue7 = consistency;
	}
}
