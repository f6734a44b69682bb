/*
 * Runs a two-shot camera test. takeIt captures a front-lit picture and takeBackLight a back-lit
 * one, and each sets frontMode or backMode so that runStep(22) routes the picture to detectEdges
 * or detectEdgesColor. Both routines reduce the bitmap to a grid of averaged cells, scan inward
 * from each side for the sheet, then crop and square it. Step 2 then hands the crop to
 * CarFrameAnalyzer or ZoneAnalyzer, whose later stages run through further runStep ids. Nearly all
 * state lives in static fields shared with those analyzers, and the oilValue and engValue readings
 * (-1 when not measured) feed updateOilBars, updateEngineBars and evaluateResults.
 */
package com.cyravio.checkcarengine.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CheckCarEngine extends Activity implements SurfaceHolder.Callback {
	/**
	 * Touch hints in onTouchEvent respond only while this is 0; initTabs sets it to 0.
	 */
	static int state = 0;
	static int frameCounter = 0;
	/**
	 * Step 22 sets this just before edge detection and step 6 clears it once results are shown.
	 * Both edge routines bail out through step 23 when it is false.
	 */
	static boolean snapshotReady = false;
	static boolean edgeFound = false;
	static boolean cropReady = false;
	static boolean scanDone = false;
	static boolean scanActive = false;
	static boolean ready1 = false;
	static boolean cropValid = false;
	static boolean ready2 = false;
	static boolean ready3 = false;
	static boolean ready4 = false;
	static boolean resultsReady = false;
	/**
	 * Edge length, in pixels, of the square cells the edge scans average over. initResources loads
	 * it from resources, and it is used as a divisor, so it must be positive.
	 */
	static int snapSize = 0;
	static int gridCols = 0;
	static int gridRows = 0;
	static int cornerSize = 0;
	static int cornerCounts[] = { 0, 0, 0, 0 };
	/**
	 * Brightness floor for classifyPixel: a cell counts as paper only when its mean channel value
	 * is at least this.
	 */
	static int paper0 = 0;
	static int paperSize = 0;
	/**
	 * Brightness floor for matchPixel, compared against a cell's gray level in the back-lit scan.
	 */
	static int paperBacklight = 0;
	static boolean unusedFlag = false;
	static Drawable iconAdd;
	static Drawable iconZoom;
	static Drawable iconView;
	static Drawable iconHelp;
	static Drawable[] resultIcons = new Drawable[10];
	static ProgressBar oilBar0;
	static ProgressBar oilBar1;
	static ProgressBar oilBar2;
	static ProgressBar oilBar3;
	static ProgressBar oilBar4;
	static ProgressBar oilBar5;
	static ProgressBar oilBar6;
	static ProgressBar oilBar7;
	static ProgressBar engBar0;
	static ProgressBar engBar1;
	/**
	 * Oil readings, where -1 means no reading yet. updateOilBars shows "--" only for exactly -1,
	 * and evaluateResults treats any negative value among the ones it checks as missing.
	 */
	static float oilValue0 = -1;
	static float oilValue1 = -1;
	static float oilValue2 = -1;
	static float oilValue3 = -1;
	/**
	 * Bar 4 shows the integer mean of these two. resetResults clears oilValue4a in front mode and
	 * oilValue4b in back mode.
	 */
	static float oilValue4a = -1;
	static float oilValue4b = -1;
	static float oilValue5 = -1;
	static float oilValue6 = -1;
	static float oilValue7 = -1;
	static float engValue0 = -1;
	static float engValue1 = -1;
	static float engValue2 = -1;
	static float engValue3 = -1;
	static float engValue4 = -1;
	static float engValue5 = -1;
	static float engValue6 = -1;
	static float engValue7 = -1;
	// Levels and scores that ZoneAnalyzer reads and writes; nothing else sets them.
	static float lifetime, redLevel, greenLevel, blueLevel, redDeviation, greenDeviation,
			blueDeviation, alphaLevel, smoothedDarkParticleScore, smoothedAlphaScore;
	static boolean resultMode = false;
	static boolean hideEngineResult = false;
	static boolean fullReportFlag = false;
	static boolean testActive = false;
	/**
	 * onPause and surfaceDestroyed release the camera only while this is true, and both clear it
	 * afterwards.
	 */
	static volatile boolean cameraOpen = false;
	static volatile boolean cameraBusy = false;
	static volatile boolean cameraIdle = false;
	static boolean reservedFlag = false;
	static boolean hasLastTest = false;
	static ProgressBar engBar2;

	static ProgressBar engBar3;

	static ProgressBar engBar4;
	static ProgressBar engBar5;
	static ProgressBar engBar6;
	static ProgressBar engBar7;
	static TextView oilPercent0;
	static TextView oilPercent1;
	static TextView oilPercent2;
	static TextView oilPercent3;
	static TextView oilPercent4;
	static TextView oilPercent5;
	static TextView oilPercent6;
	static TextView oilPercent7;
	static TextView engPercent0;
	static TextView engPercent1;
	static TextView engPercent2;
	static TextView engPercent3;
	static TextView engPercent4;
	static TextView engPercent5;
	static TextView engPercent6;
	static TextView engPercent7;
	static String resultText10;
	static String resultText20;
	static String resultText30;
	static String resultText40;
	static String resultText50;
	static TextView resultView01;
	static TextView resultView11;
	static TextView resultView21;
	static TextView resultView31;
	static TextView resultView40;
	static TextView resultView41;
	static String reportHeader;
	static String reportUnit1;
	static String reportUnit2;
	static String reportNote1;
	static String reportNote2;
	static Resources resources;
	/**
	 * Full picture behind the current run. The edge scans read it, and step 2 and most error steps
	 * recycle it, so it cannot be read again after those steps.
	 */
	static Bitmap capturedImage;
	static Bitmap lastTestImage;
	static Bitmap croppedImage;
	static int screenWidth;
	static int screenHeight;
	static int imageWidth;
	static int imageHeight;
	/**
	 * pixelArray holds the bitmap row by row, as getPixels returns it. pixelGrid holds the same
	 * colors as [x][y], so the cell loops can index by column first.
	 */
	static int[] pixelArray;
	static int[][] pixelGrid;
	/**
	 * Number of edge cells the front-lit scan must pass before a side may count as the boundary.
	 * The same count is subtracted back out when the crop is computed.
	 */
	static int snapsToEdge;
	static int minSize;
	static int grimeMin;
	static int grimeMax;
	static int ringMin;
	static int ringMax;
	static int depletionMax;
	static int fuelMin;
	static int fuelMax;
	static int metalMin;
	static int metalMax;
	static String[] dlgTitles;
	static int step0Threshold;
	static int stepSize;
	static int cropX;
	static int cropY;
	static int cropWidth;
	static int cropHeight;
	static Rect cropRect;
	static int pictureWidth;
	static int pictureHeight;
	/**
	 * Built in step 2, either from the last saved image or from a fresh front-lit crop. Steps 16
	 * and 17, evaluateResults and saveLastTest read it in either mode.
	 */
	static CarFrameAnalyzer oilAnalyzer;
	static ZoneAnalyzer engineAnalyzer;
	static String typeGasoline;
	static String typeDiesel;
	static String typeNone;
	static Context appContext;
	static TextView text1View;
	static TextView text2View;
	static TextView text3View;
	static float gridCenterX;
	static float gridCenterY;
	static float gridRadius;
	static Button newTestButton;
	static Button frontLightButton;
	static Button backLightButton;
	static Button manualButton;
	static String warningTitle;
	static String warningMessage;
	static String lastTestPath;
	static String copyrightText;
	static int backlightSnaps;
	static int backlightStep;
	static int fuelDelta;
	static AdView adView;
	static AdRequest adRequest;
	public static boolean shutterFired;
	public static long shutterTime;
	static String[] dlgMessages;
	static String[] dlgDetails;
	static String[] shortMessages;
	static String[] tabNames;
	static String continueText;
	static String restText;
	static String exitText;
	static String okText;
	static Calendar lastTestTime;
	static String testTimestamp;
	static ProgressDialog progressDialog;
	static CameraController cameraHelper;
	PowerManager.WakeLock wakeLock;
	static SurfaceView cameraSurface;
	static SurfaceHolder surfaceHolder;
	/**
	 * Step 18 sets this when a run starts and newTest clears it. Because it is volatile, a write
	 * from one thread is visible to other threads.
	 */
	static volatile boolean testRunning;
	static int picWidth;
	static int picHeight;
	static int picQuad;
	/**
	 * The nine cells of the on-screen 3x3 grid, filled by layoutGrid. The index is row * 3 +
	 * column, counting from the top-left.
	 */
	static RectF[] cellRects = new RectF[9];
	static RectF gridRect;
	static boolean frontMode = false;
	static boolean backMode = false;
	static boolean gridVisible = false;
	static Context activityContext;
	static DisplayMetrics displayMetrics;
	static Toast toast;
	static View cameraLayout;
	static View bannerView;
	static View tabsView;
	static View oilView;
	static View engineView;
	static View resumeView;
	static View toastView;
	static View agreementView;
	static View manualView;
	static View dbView;
	static TextView toastText;
	static int tabHeight;
	static int copyrightHeight;
	static int headerHeight;
	static LayoutInflater inflater;
	static ViewGroup.LayoutParams fullLayoutParams;
	static TabHost tabHost;
	static TabHost.TabSpec tabSpec;
	static AssetManager assets;
	static OverlayView overlayView;

	Camera.AutoFocusCallback autoFocusCallback = new AutoFocusCallbackImpl(this);

	static Camera.ShutterCallback shutterCallback = new NoOpShutterCallback();

	static Camera.PictureCallback pictureCallback = new PictureCaptureCallback();

	/**
	 * Handles both agreement buttons. Agreeing stores dontshowagain = true, which stops
	 * checkAgreement from showing the panel on later resumes; declining stores false and finishes
	 * the activity. Any other view id falls through with no effect. commit writes synchronously,
	 * so the flag is stored before finish runs.
	 */
	public void doIt(View v) {
		int id = v.getId();
		final SharedPreferences prefs = appContext.getSharedPreferences(
				"checkcarengine", Context.MODE_PRIVATE);
		final SharedPreferences.Editor pEditor = prefs.edit();

		switch (id) {
		case R.id.bAgree:
			if (pEditor != null) {
				pEditor.putBoolean("dontshowagain", true);
				pEditor.commit();
			}
			agreementView.setVisibility(-1);
			break;
		case R.id.bNotagree:
			if (pEditor != null) {
				pEditor.putBoolean("dontshowagain", false);
				pEditor.commit();
			}
			finish();
			break;
		}
	}

	// Finds the paper edges by scanning the gray grid inward from each side.
	static void detectEdges() {
		int grayMiddle = 0;

		int redTotal = 0;
		int greenTotal = 0;
		int blueTotal = 0;
		int redSum = 0;
		int greenSum = 0;
		int blueSum = 0;
		int row = 0;
		int startCol = 0;
		int endCol = 0;
		int startRow = 0;
		int endRow = 0;
		int col = 0;

		int totalScore = 0;
		int snapsScanned = 0;

		// Step 22 sets snapshotReady just before calling this method. If it is false, step 23
		// reports the error before capturedImage is touched.
		if (!snapshotReady) {
			CheckCarEngine.runStep(23);

			return;
		}

		// The bitmap is copied twice, once flat and once as [x][y]. For a 1600x1200 picture that
		// is two sets of 1,920,000 ints, about 7.7 MB each, before any cropping.
		imageWidth = capturedImage.getWidth();
		imageHeight = capturedImage.getHeight();
		pixelArray = new int[imageWidth * imageHeight];
		capturedImage.getPixels(pixelArray, 0, imageWidth, 0, 0,
				imageWidth, imageHeight);

		pixelGrid = new int[imageWidth][imageHeight];
		for (int i = 0; i < imageHeight; i++) {
			for (int j = 0; j < imageWidth; j++) {
				int index = i * imageWidth + j;
				pixelGrid[j][i] = pixelArray[index];
			}
		}

		// Integer division drops the partial cells at the right and bottom. Example: a width of
		// 1030 with snapSize 20 gives 51 columns and imageWidth becomes 1020, so the last 10 pixel
		// columns never enter a cell, while the crop below still measures from the bitmap's full
		// width.
		gridCols = imageWidth / snapSize;
		gridRows = imageHeight / snapSize;
		imageWidth = snapSize * gridCols;
		imageHeight = snapSize * gridRows;

		int[][] colorGrid = new int[gridCols][gridRows];
		int[][] grayGrid = new int[gridCols][gridRows];

		// Each cell gets its integer mean color in colorGrid and the mean of its three channels as
		// an opaque gray in grayGrid; the scans in this method read only grayGrid. Example: a cell
		// averaging (200, 190, 180) becomes gray 570 / 3 = 190.
		for (row = 0; row < gridRows; row++) {
			for (col = 0; col < gridCols; col++) {
				redSum = 0;
				greenSum = 0;
				blueSum = 0;

				for (int deltaRow = 0; deltaRow < snapSize; deltaRow++) {
					for (int deltaCol = 0; deltaCol < snapSize; deltaCol++) {
						int red = Color
								.red(pixelGrid[snapSize * col + deltaCol][snapSize
										* row + deltaRow]);
						int green = Color
								.green(pixelGrid[snapSize * col + deltaCol][snapSize
										* row + deltaRow]);
						int blue = Color
								.blue(pixelGrid[snapSize * col + deltaCol][snapSize
										* row + deltaRow]);

						redTotal = Math.round(red);
						greenTotal = Math.round(green);
						blueTotal = Math.round(blue);

						redSum += redTotal;
						greenSum += greenTotal;
						blueSum += blueTotal;
					}
				}

				redTotal = redSum / (snapSize * snapSize);
				greenTotal = greenSum / (snapSize * snapSize);
				blueTotal = blueSum / (snapSize * snapSize);

				grayMiddle = (redTotal + greenTotal + blueTotal) / 3;

				colorGrid[col][row] = CheckCarEngine.argb(255, redTotal,
						greenTotal, blueTotal);
				grayGrid[col][row] = CheckCarEngine.argb(255, grayMiddle,
						grayMiddle, grayMiddle);
			}
		} // grid in

		// Left side: totalScore keeps adding each column's count of non-paper cells, with no reset
		// between columns, until the running total reaches step0Threshold. Reaching it in fewer
		// than snapsToEdge columns aborts the whole detection through step 9. Reaching it later
		// stores the column count in startCol and sets the -1 sentinel, which the check at the top
		// of the next pass turns into a break. If the total never gets there, startCol stays 0.
		startCol = 0;
		snapsScanned = 0;
		totalScore = 0;

		for (col = 0; col < gridCols; col++) {
			if (totalScore == -1) {
				break;
			}

			for (row = 0; row < gridRows; row++) {
				totalScore += CheckCarEngine.classifyPixel(grayGrid[col][row]);
			} // row

			snapsScanned++;

			if (totalScore >= step0Threshold & snapsScanned < snapsToEdge) {
				edgeFound = true;
				cropValid = false;

				CheckCarEngine.runStep(9);

				return;
			}

			if (totalScore >= step0Threshold & snapsScanned >= snapsToEdge) {
				startCol = snapsScanned;

				totalScore = -1;
			}

		} // startCol

		// Right side, with the same rule applied from the last column inward. endCol is a count of
		// columns from the right edge, not an index.
		endCol = 0;
		snapsScanned = 0;
		totalScore = 0;

		for (col = gridCols - 1; col >= 0; col--) {
			if (totalScore == -1) {
				break;
			}

			for (row = 0; row < gridRows; row++) {
				totalScore += CheckCarEngine.classifyPixel(grayGrid[col][row]);
			} // row

			snapsScanned++;

			if (totalScore >= step0Threshold & snapsScanned < snapsToEdge) {
				edgeFound = true;
				cropValid = false;
				CheckCarEngine.runStep(9);

				return;
			}

			if (totalScore >= step0Threshold & snapsScanned >= snapsToEdge) {
				endCol = snapsScanned;
				totalScore = -1;
			}

		} // endCol

		// Top side, summing each row across all columns. startRow is the number of rows scanned
		// from the top.
		startRow = 0;
		snapsScanned = 0;
		totalScore = 0;

		for (row = 0; row < gridRows; row++) {
			if (totalScore == -1)
				break;

			for (col = 0; col < gridCols; col++) {
				totalScore += CheckCarEngine.classifyPixel(grayGrid[col][row]);
			}

			snapsScanned++;

			if (totalScore >= step0Threshold & snapsScanned < snapsToEdge) {
				edgeFound = true;
				cropValid = false;
				CheckCarEngine.runStep(9);
				return;
			}

			if (totalScore >= step0Threshold & snapsScanned >= snapsToEdge) {

				startRow = snapsScanned;

				totalScore = -1;
			}
		} // startRow

		// Bottom side. Here a plain break takes the place of the sentinel, with the same effect.
		endRow = 0;
		snapsScanned = 0;
		totalScore = 0;

		for (row = gridRows - 1; row >= 0; row--) {
			if (totalScore == -1)
				break;

			for (col = 0; col < gridCols; col++) {
				int scoreDelta = CheckCarEngine.classifyPixel(grayGrid[col][row]);
				totalScore += scoreDelta;
			}

			snapsScanned++;

			if (totalScore >= step0Threshold & snapsScanned < snapsToEdge) {
				edgeFound = true;
				cropValid = false;
				CheckCarEngine.runStep(9);
				return;
			}

			if (totalScore >= step0Threshold & snapsScanned >= snapsToEdge) {
				endRow = snapsScanned;
				break;
			}
		} // endRow

		// Converts the four counts back to pixels, removing the snapsToEdge margin from each side.
		// Example: snapSize 20, snapsToEdge 2, startCol 10 and endCol 8 on a 1000-pixel-wide
		// picture give cropX = 160 and cropWidth = 1000 - 160 - 120 = 720.
		cropX = (startCol - snapsToEdge) * snapSize;
		cropY = (startRow - snapsToEdge) * snapSize;
		cropWidth = capturedImage.getWidth() - cropX
				- (endCol - snapsToEdge) * snapSize;
		cropHeight = capturedImage.getHeight() - cropY
				- (endRow - snapsToEdge) * snapSize;

		// A crop narrower or shorter than minSize ends the run through step 11 before any bitmap
		// is made.
		if (cropWidth < minSize | cropHeight < minSize) {
			CheckCarEngine.runStep(11);
			return;
		}

		CheckCarEngine.runStep(10);

		// The scale squeezes the crop into a square whose side is the crop's shorter side.
		// Example: a 720x600 crop scales x by 600/720 ≈ 0.833 and y by 1, so croppedImage comes
		// out 600x600.
		int cropSide = Math.min(cropWidth, cropHeight);
		edgeFound = true;
		cropValid = true;

		Matrix matrix = new Matrix();
		matrix.reset();
		matrix.postScale((float) cropSide / cropWidth, (float) cropSide
				/ cropHeight);

		// startCol or startRow stays 0 when its scan never reaches the threshold, which makes the
		// offset negative whenever snapsToEdge is positive. createBitmap rejects a negative
		// origin, so step 3 reports the case instead.
		if (cropX < 0 | cropY < 0) {
			CheckCarEngine.runStep(3);
			return;
		}

		croppedImage = Bitmap.createBitmap(capturedImage, cropX, cropY,
				cropWidth, cropHeight, matrix, true);

		// cropReady is set before step 2 builds the analyzer; step 2 also recycles capturedImage.
		cropReady = true;
		CheckCarEngine.runStep(2);
	}

	// Finds the paper edges for a backlit picture, comparing each cell with
	// the average color of the four corners.
	static void detectEdgesColor() {
		int grayVal = 0;
		int redSum = 0;
		int greenSum = 0;
		int blueSum = 0;

		int redLocal = 0;
		int greenLocal = 0;
		int blueLocal = 0;
		int row = 0;
		int startCol = 0;
		int endCol = 0;
		int startRow = 0;
		int endRow = 0;
		int col = 0;

		int totalScore = 0;
		int snapsScanned = 0;

		int[] avgRedCorner = { 0, 0, 0, 0 };
		int[] avgGreenCorner = { 0, 0, 0, 0 };
		int[] avgBlueCorner = { 0, 0, 0, 0 };
		int[] avgGrayCorner = { 0, 0, 0, 0 };

		// The precondition, pixel copy and cell grid are the same as in detectEdges; only the
		// per-cell test and the thresholds differ further down.
		if (snapshotReady == false) {
			CheckCarEngine.runStep(23);

			return;
		}

		imageWidth = capturedImage.getWidth();
		imageHeight = capturedImage.getHeight();
		pixelArray = new int[imageWidth * imageHeight];
		capturedImage.getPixels(pixelArray, 0, imageWidth, 0, 0,
				imageWidth, imageHeight);

		pixelGrid = new int[imageWidth][imageHeight];
		for (int i = 0; i < imageHeight; i++) {
			for (int j = 0; j < imageWidth; j++) {
				int index = i * imageWidth + j;
				pixelGrid[j][i] = pixelArray[index];
			}
		}

		gridCols = imageWidth / snapSize;
		gridRows = imageHeight / snapSize;
		imageWidth = snapSize * gridCols;
		imageHeight = snapSize * gridRows;

		int[][] colorGrid = new int[gridCols][gridRows];
		int[][] grayGrid = new int[gridCols][gridRows];

		for (row = 0; row < gridRows; row++) {
			for (col = 0; col < gridCols; col++) {
				redSum = 0;
				greenSum = 0;
				blueSum = 0;

				for (int deltaRow = 0; deltaRow < snapSize; deltaRow++) {
					for (int deltaCol = 0; deltaCol < snapSize; deltaCol++) {
						int red = Color
								.red(pixelGrid[snapSize * col + deltaCol][snapSize
										* row + deltaRow]);
						int green = Color
								.green(pixelGrid[snapSize * col + deltaCol][snapSize
										* row + deltaRow]);
						int blue = Color
								.blue(pixelGrid[snapSize * col + deltaCol][snapSize
										* row + deltaRow]);

						redLocal = Math.round(red);
						greenLocal = Math.round(green);
						blueLocal = Math.round(blue);

						redSum += redLocal;
						greenSum += greenLocal;
						blueSum += blueLocal;
					} // deltaCol
				} // deltaRow

				redLocal = redSum / (snapSize * snapSize);
				greenLocal = greenSum / (snapSize * snapSize);
				blueLocal = blueSum / (snapSize * snapSize);

				grayVal = (redLocal + greenLocal + blueLocal) / 3;

				colorGrid[col][row] = CheckCarEngine.argb(255, redLocal,
						greenLocal, blueLocal);

				grayGrid[col][row] = CheckCarEngine.argb(255, grayVal, grayVal,
						grayVal);
			}
		} // grid in

		// Each corner block is cornerSize x cornerSize cells: 0 is top-left, 1 top-right, 2
		// bottom-left and 3 bottom-right. The gray sums read the red channel of grayGrid, which
		// equals the cell's gray because all three channels match. cornerSize must be at least 1
		// and no more than gridCols and gridRows, since it serves both as a divisor and as a loop
		// bound into the grid.
		for (int i = 0; i < cornerSize; i++) {
			for (int j1 = 0; j1 < cornerSize; j1++) {
				avgRedCorner[0] += Color.red(colorGrid[j1][i]);
				avgGreenCorner[0] += Color.green(colorGrid[j1][i]);
				avgBlueCorner[0] += Color.blue(colorGrid[j1][i]);

				avgGrayCorner[0] += Color.red(grayGrid[j1][i]);
			}
		} // corner 0
		avgRedCorner[0] /= cornerSize * cornerSize;
		avgGreenCorner[0] /= cornerSize * cornerSize;
		avgBlueCorner[0] /= cornerSize * cornerSize;
		avgGrayCorner[0] /= cornerSize * cornerSize;

		for (int i = 0; i < cornerSize; i++) {
			for (int j = gridCols - cornerSize; j < gridCols; j++) {
				avgRedCorner[1] += Color.red(colorGrid[j][i]);
				avgGreenCorner[1] += Color.green(colorGrid[j][i]);
				avgBlueCorner[1] += Color.blue(colorGrid[j][i]);

				avgGrayCorner[1] += Color.red(grayGrid[j][i]);
			}
		} // corner 1

		avgRedCorner[1] /= cornerSize * cornerSize;
		avgGreenCorner[1] /= cornerSize * cornerSize;
		avgBlueCorner[1] /= cornerSize * cornerSize;
		avgGrayCorner[1] /= cornerSize * cornerSize;

		for (int i = gridRows - cornerSize; i < gridRows; i++) {
			for (int j = 0; j < cornerSize; j++) {
				avgRedCorner[2] += Color.red(colorGrid[j][i]);
				avgGreenCorner[2] += Color.green(colorGrid[j][i]);
				avgBlueCorner[2] += Color.blue(colorGrid[j][i]);

				avgGrayCorner[2] += Color.red(grayGrid[j][i]);
			}
		} // corner 2

		avgRedCorner[2] /= cornerSize * cornerSize;
		avgGreenCorner[2] /= cornerSize * cornerSize;
		avgBlueCorner[2] /= cornerSize * cornerSize;
		avgGrayCorner[2] /= cornerSize * cornerSize;

		for (int i = gridRows - cornerSize; i < gridRows; i++) {
			for (int j = gridCols - cornerSize; j < gridCols; j++) {
				avgRedCorner[3] += Color.red(colorGrid[j][i]);
				avgGreenCorner[3] += Color.green(colorGrid[j][i]);
				avgBlueCorner[3] += Color.blue(colorGrid[j][i]);

				avgGrayCorner[3] += Color.red(grayGrid[j][i]);
			}
		} // corner 3

		avgRedCorner[3] /= cornerSize * cornerSize;
		avgGreenCorner[3] /= cornerSize * cornerSize;
		avgBlueCorner[3] /= cornerSize * cornerSize;
		avgGrayCorner[3] /= cornerSize * cornerSize;

		// Each channel is the integer mean of the four corner means; for example, corner reds of
		// 120, 124, 118 and 130 give 492 / 4 = 123.
		int red_avg = (avgRedCorner[0] + avgRedCorner[1] + avgRedCorner[2] + avgRedCorner[3]) / 4;
		int green_avg = (avgGreenCorner[0] + avgGreenCorner[1] + avgGreenCorner[2] + avgGreenCorner[3]) / 4;
		int blue_avg = (avgBlueCorner[0] + avgBlueCorner[1] + avgBlueCorner[2] + avgBlueCorner[3]) / 4;
		int gray_avg = (avgGrayCorner[0] + avgGrayCorner[1] + avgGrayCorner[2] + avgGrayCorner[3]) / 4;

		// cornerColor is the averaged corner colour and gray_avg the averaged corner gray level.
		int cornerColor = CheckCarEngine.argb(255, red_avg, green_avg, blue_avg);

		// The four inward scans repeat the detectEdges rules, using matchPixel as the per-cell
		// test, backlightStep as the threshold and backlightSnaps as the minimum column or row
		// count. Each outcome is also written to the log at wtf level.
		startCol = 0;
		snapsScanned = 0;
		totalScore = 0;

		for (col = 0; col < gridCols; col++) {
			if (totalScore == -1) {
				break;
			}

			for (row = 0; row < gridRows; row++) {
				totalScore += CheckCarEngine.matchPixel(colorGrid[col][row],
						grayGrid[col][row], cornerColor, gray_avg);
			} // row

			snapsScanned++;

			if (totalScore >= backlightStep & snapsScanned < backlightSnaps) {
				edgeFound = true;
				cropValid = false;
				Log.wtf(null, "left +>+>+>+> scanned = " + snapsScanned
						+ " score = " + totalScore);
				CheckCarEngine.runStep(9);
				return;
			}

			if (totalScore >= backlightStep & snapsScanned >= backlightSnaps) {
				Log.wtf(null, "left ->->->-> scanned = " + snapsScanned
						+ " score = " + totalScore);
				startCol = snapsScanned;

				totalScore = -1;
			}

		} // startCol

		endCol = 0;
		snapsScanned = 0;
		totalScore = 0;

		for (col = gridCols - 1; col >= 0; col--) {
			if (totalScore == -1) {
				break;
			}

			for (row = 0; row < gridRows; row++) {
				totalScore += CheckCarEngine.matchPixel(colorGrid[col][row],
						grayGrid[col][row], cornerColor, gray_avg);
			} // row

			snapsScanned++;

			if (totalScore >= backlightStep & snapsScanned < backlightSnaps) {
				edgeFound = true;
				cropValid = false;
				Log.wtf(null, "right +>+>+>+> scanned = " + snapsScanned
						+ " score = " + totalScore);
				CheckCarEngine.runStep(9);

				return;
			}

			if (totalScore >= backlightStep & snapsScanned >= backlightSnaps) {
				Log.wtf(null, "right ->->->-> scanned = "
						+ snapsScanned + " score = " + totalScore);

				endCol = snapsScanned;
				totalScore = -1;
			}

		} // endCol

		startRow = 0;
		snapsScanned = 0;
		totalScore = 0;

		for (row = 0; row < gridRows; row++) {
			if (totalScore == -1)
				break;

			for (col = 0; col < gridCols; col++) {
				totalScore += CheckCarEngine.matchPixel(colorGrid[col][row],
						grayGrid[col][row], cornerColor, gray_avg);
			}

			snapsScanned++;

			if (totalScore >= backlightStep & snapsScanned < backlightSnaps) {
				edgeFound = true;
				cropValid = false;
				Log.wtf(null, "top +>+>+>+> scanned = "
						+ snapsScanned + " score = " + totalScore);
				CheckCarEngine.runStep(9);
				return;
			}

			if (totalScore >= backlightStep & snapsScanned >= backlightSnaps) {
				Log.wtf(null, "top ->->->-> scanned = " + snapsScanned
						+ " score = " + totalScore);
				startRow = snapsScanned;

				totalScore = -1;
			}
		} // startRow

		endRow = 0;
		snapsScanned = 0;
		totalScore = 0;

		for (row = gridRows - 1; row >= 0; row--) {
			if (totalScore == -1)
				break;

			for (col = 0; col < gridCols; col++) {
				totalScore += CheckCarEngine.matchPixel(colorGrid[col][row],
						grayGrid[col][row], cornerColor, gray_avg);
			}

			snapsScanned++;

			if (totalScore >= backlightStep & snapsScanned < backlightSnaps) {
				edgeFound = true;
				cropValid = false;
				Log.wtf(null, "bottom +>+>+>+> scanned = "
						+ snapsScanned + " score = " + totalScore);
				CheckCarEngine.runStep(9);
				return;
			}

			if (totalScore >= backlightStep & snapsScanned >= backlightSnaps) {
				Log.wtf(null, "bottom ->->->-> scanned = "
						+ snapsScanned + " score = " + totalScore);
				endRow = snapsScanned;
				break;
			}
		} // endRow

		// Same pixel conversion as in the front-lit crop, except that backlightSnaps is the margin
		// removed from each side.
		cropX = (startCol - backlightSnaps) * snapSize;
		cropY = (startRow - backlightSnaps) * snapSize;
		cropWidth = capturedImage.getWidth() - cropX
				- (endCol - backlightSnaps) * snapSize;
		cropHeight = capturedImage.getHeight() - cropY
				- (endRow - backlightSnaps) * snapSize;

		if (cropWidth < minSize | cropHeight < minSize) {
			CheckCarEngine.runStep(11);
			return;
		}

		CheckCarEngine.runStep(10);

		int cropSide = Math.min(cropWidth, cropHeight);
		edgeFound = true;
		cropValid = true;

		Matrix matrix = new Matrix();
		matrix.reset();
		matrix.postScale((float) cropSide / cropWidth, (float) cropSide
				/ cropHeight);

		if (cropX < 0 | cropY < 0) {
			CheckCarEngine.runStep(3);
			return;
		}

		croppedImage = Bitmap.createBitmap(capturedImage, cropX, cropY,
				cropWidth, cropHeight, matrix, true);

		cropReady = true;
		CheckCarEngine.runStep(2);
	}

	/**
	 * Packs the channels the way Color.argb does, with alpha in the top byte. Nothing is masked,
	 * so each argument must be in 0..255. Example: argb(255, 190, 190, 190) is 0xFFBEBEBE.
	 */
	static int argb(int alpha, int red, int green, int blue) {
		return (red << 16) | (green << 8) | (blue << 0) | (alpha << 24);
	}

	/**
	 * Numbered dispatcher for the test pipeline. Error ids 3, 5, 7, 9, 11, 19, 21, 23 and
	 * front-mode 13 hide the progress dialog, clear both modes, show a dialog from dlgTitles and
	 * dlgMessages and return to tab 0; most of them also recycle the bitmaps. Ids 2, 4, 12 and 16
	 * advance the analyzers, 6 writes the result line, 18 starts a run, 20 saves the picture and
	 * 22 starts edge detection. Ids with no case, such as 10, do nothing.
	 */
	public static void runStep(int stepId) {
		String title;
		String message;

		switch (stepId) {
		case 1:
			title = dlgTitles[0];
			message = dlgMessages[0];

			showContinueDialog(title, message);

			tabHost.setCurrentTab(0);
			break;

		case 2:
			testActive = false;

			// A picture loaded by loadLastTest takes precedence over a new crop. The flag is
			// cleared at once, so the next step 2 analyzes a fresh capture.
			if (hasLastTest) {
				oilAnalyzer = new CarFrameAnalyzer(true, lastTestImage);
				oilAnalyzer.balanceColors();

				hasLastTest = false;
			} else {
				// Both branches recycle capturedImage, and they recycle croppedImage right after
				// downsample, so the analyzer must have taken what it needs from the crop by then.
				// With neither mode set, no analyzer is built.
				if (frontMode) {
					capturedImage.recycle();

					oilAnalyzer = new CarFrameAnalyzer(croppedImage);

					oilAnalyzer.downsample();

					croppedImage.recycle();

					oilAnalyzer.balanceColors();
				} else if (backMode) {

					capturedImage.recycle();

					engineAnalyzer = new ZoneAnalyzer(croppedImage);
					engineAnalyzer.downsample();

					croppedImage.recycle();

					engineAnalyzer.computeBaseZone();
				}
			}

			break;

		case 3:
			testActive = false;

			hideProgress();
			disableButtons();
			capturedImage.recycle();

			title = dlgTitles[2];
			message = dlgMessages[2];

			showContinueDialog(title, message);

			tabHost.setCurrentTab(0);
			break;

		case 4:
			if (frontMode) {
				oilAnalyzer.analyzeRegions();
			} else if (backMode) {
				engineAnalyzer.detectZones();
			}

			break;

		case 5:
			hideProgress();
			disableButtons();

			capturedImage.recycle();
			croppedImage.recycle();

			title = dlgTitles[3];
			message = dlgMessages[3];

			showContinueDialog(title, message);

			tabHost.setCurrentTab(0);
			break;

		case 6:
			if (frontMode) {

				// A result of -1 from the analyzer selects performed2, which has no time. Any
				// other value prints performed1 followed by the timestamp formatted in step 18.
				int orientation = oilAnalyzer.determineOrientation();

				if (orientation != -1) {
					text3View.setText(resources
							.getString(R.string.performed1) + " "
							+ testTimestamp);
				} else {
					text3View.setText(resources
							.getString(R.string.performed2));
				}
			} else if (backMode) {

				int orientation = engineAnalyzer.reportStatus();
				if (orientation != -1) {
					text3View.setText(resources
							.getString(R.string.performed1) + " "
							+ testTimestamp);
				} else {
					text3View.setText(resources
							.getString(R.string.performed2));
				}
			}

			overlayView.invalidate();

			snapshotReady = false;

			break;

		case 7:
			hideProgress();
			disableButtons();

			capturedImage.recycle();
			croppedImage.recycle();

			title = dlgTitles[4];
			message = dlgMessages[4];

			showContinueDialog(title, message);

			tabHost.setCurrentTab(0);
			break;

		case 9:
			hideProgress();
			// resetResults branches on frontMode and backMode, so it must run before
			// disableButtons clears them.
			resetResults();
			disableButtons();

			capturedImage.recycle();
			title = dlgTitles[5];
			message = dlgMessages[5];
			showContinueDialog(title, message);

			tabHost.setCurrentTab(0);
			break;

		case 11:
			hideProgress();
			disableButtons();

			capturedImage.recycle();

			title = dlgTitles[6];
			message = dlgMessages[6];

			showContinueDialog(title, message);

			tabHost.setCurrentTab(0);
			break;

		case 12:
			if (frontMode) {
				oilAnalyzer.scoreResults();
			} else if (backMode) {
				engineAnalyzer.computeLifetime();
			}
			break;

		case 13:
			if (backMode) {
				engineAnalyzer.computeLifetime();
			} else {
				if (frontMode) {
					hideProgress();
					disableButtons();
					capturedImage.recycle();
					croppedImage.recycle();

					title = dlgTitles[7];
					message = dlgMessages[7];
					showContinueDialog(title, message);

					tabHost.setCurrentTab(0);
				}
			}
			break;

		case 15:
			title = dlgTitles[8];
			message = dlgMessages[8];
			showContinueDialog(title, message);
			break;

		case 16:
			// Step 16 marks a normal pass. Step 17 sets resultMode, which makes evaluateResults
			// overwrite the secondary result lines. Both steps call oilAnalyzer in either mode, so
			// it must already exist.
			resultMode = false;
			oilAnalyzer.computeRegionScores();

			if (backMode) {
				engineAnalyzer.updateSmoothedScores();
			}
			break;

		case 17:
			hideProgress();
			disableButtons();

			resultMode = true;
			title = dlgTitles[9];
			message = dlgMessages[9];
			showContinueDialog(title, message);

			oilAnalyzer.computeRegionScores();
			tabHost.setCurrentTab(3);
			break;

		case 18:
			// testTimestamp uses the pattern yyyy-MM-dd kk:mm:ss, where kk runs from 1 to 24. In
			// front mode the back-light button becomes the only enabled button and the preview
			// restarts; in every other case both modes are cleared.
			testRunning = true;

			lastTestTime = Calendar.getInstance();
			testTimestamp = "";
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd kk:mm:ss");
			Date date = new Date();
			testTimestamp = formatter.format(date);

			tabHost.setCurrentTab(0);
			hideProgress();

			if (frontMode) {
				frontLightButton.setEnabled(false);
				backLightButton.setEnabled(true);

				showCameraView();
			} else {
				disableButtons();
			}
			break;

		case 19:
			hideProgress();
			disableButtons();

			capturedImage.recycle();
			croppedImage.recycle();

			title = dlgTitles[10];
			message = dlgMessages[10];

			showContinueDialog(title, message);

			tabHost.setCurrentTab(0);
			break;

		case 20:

			// System.nanoTime is a monotonic counter that is useful only for measuring intervals,
			// not as a wall-clock time. saveLastTest reads oilAnalyzer, so this step needs it
			// built.
			shutterTime = System.nanoTime();
			shutterFired = true;

			saveLastTest();
			break;

		case 21:
			hideProgress();
			disableButtons();

			capturedImage.recycle();
			croppedImage.recycle();

			title = dlgTitles[11];
			message = dlgMessages[11];
			showContinueDialog(title, message);

			tabHost.setCurrentTab(0);

			break;

		case 22:
			// The mode flags set by takeIt or takeBackLight choose which scan runs. With neither
			// set, the picture is left unprocessed.
			snapshotReady = true;

			if (frontMode) {
				detectEdges();
			} else if (backMode) {
				detectEdgesColor();
			}

			break;

		case 23:
			hideProgress();
			disableButtons();

			title = dlgTitles[1];

			message = dlgMessages[1];
			showContinueDialog(title, message);
			tabHost.setCurrentTab(0);
			break;

		}

	}

	// Returns 0 for a light, neutral (paper-like) cell and 1 otherwise.
	private static int classifyPixel(int gray) {
		final boolean M_OK = true;

		boolean result = M_OK;

		int redChannel = Color.red(gray);
		int greenChannel = Color.green(gray);
		int blueChannel = Color.blue(gray);

		final double FACTOR_HIGH = 1.1;
		final double FACTOR_LOW = 0.9;

		// A cell counts as paper when its channel sum is at least paper0 * 3, that is, a mean of
		// at least paper0, and green and blue each lie within 10% of red and of each other. Every
		// caller passes a grayGrid cell whose channels are equal, so the ratio tests always hold
		// and brightness alone decides. Example: with paper0 at 150, a gray of 140 gives 420 < 450
		// and scores 1.
		boolean test1 = redChannel + greenChannel + blueChannel >= paper0 * 3;
		boolean test2 = greenChannel >= FACTOR_LOW * redChannel;
		boolean test3 = greenChannel <= FACTOR_HIGH * redChannel;
		boolean test4 = blueChannel >= FACTOR_LOW * redChannel;
		boolean test5 = blueChannel <= FACTOR_HIGH * redChannel;
		boolean test6 = greenChannel <= blueChannel * FACTOR_HIGH;
		boolean test7 = greenChannel >= blueChannel * FACTOR_LOW;

		result = M_OK;
		result &= test1;
		result &= test2;
		result &= test3;
		result &= test4;
		result &= test5;
		result &= test7;
		result &= test6;

		int scoreValue = 0;
		scoreValue = result == M_OK ? 0 : 1;

		return scoreValue;
	}

	// Returns 0 when the cell looks like the backlit paper and 1 otherwise.
	public static int matchPixel(int color, int gray, int cornerColor,
			int cornerGray) {
		final boolean M_OK = true;

		boolean result = M_OK;

		// Arguments are the cell colour, the cell gray, the corner colour and the corner gray
		// level, in that order. Only the cell's own colour and gray are compared.
		float redValue = Color.red(color);
		float greenValue = Color.green(color);
		float blueValue = Color.blue(color);
		float grayLevel = Color.red(gray);

		final double THRESHOLD_BLUE_FACTOR = 1.2;
		final double THRESHOLD_RED_FACTOR = 1.2;
		final double THRESHOLD_LOW_FACTOR = 0.8;

		int scoreValue = 0;

		// A cell counts as paper when its gray level is at least paperBacklight, between 0.8 and
		// 1.2 times red, no more than 1.2 times blue and at least 0.8 times green and blue, and
		// its green is no more than 1.2 times red. Example with paperBacklight 150: cell (200,
		// 210, 190), gray 200, passes all seven tests and scores 0. Cell (250, 120, 100), gray 470
		// / 3 = 156, fails 156 >= 0.8 * 250 = 200 and scores 1.
		boolean test1 = grayLevel >= paperBacklight;
		boolean test2 = grayLevel <= redValue * THRESHOLD_RED_FACTOR;
		boolean test3 = grayLevel >= redValue * THRESHOLD_LOW_FACTOR;
		boolean test4 = greenValue <= redValue * THRESHOLD_RED_FACTOR;
		boolean test5 = grayLevel >= greenValue * THRESHOLD_LOW_FACTOR;
		boolean test6 = grayLevel >= blueValue * THRESHOLD_LOW_FACTOR;
		boolean test7 = grayLevel <= blueValue * THRESHOLD_BLUE_FACTOR;

		result = M_OK;

		result &= test1;
		result &= test2;
		result &= test3;
		result &= test4;
		result &= test5;
		result &= test6;
		result &= test7;

		scoreValue = result == M_OK ? 0 : 1;

		return scoreValue;
	}

	/**
	 * Clears only the readings and analyzer flags of the current mode. Front mode resets every
	 * engValue and every oilValue except oilValue3 and oilValue4b, which back mode resets. With
	 * neither mode set, nothing changes.
	 */
	public static void resetResults() {
		if (frontMode) {
			oilValue0 = -1;
			oilValue1 = -1;
			oilValue2 = -1;

			oilValue4a = -1;
			oilValue5 = -1;
			oilValue6 = -1;

			oilValue7 = -1;

			engValue0 = -1;
			engValue1 = -1;
			engValue2 = -1;

			engValue3 = -1;
			engValue4 = -1;
			engValue5 = -1;

			engValue6 = -1;
			engValue7 = -1;

			// These flags are static, as newTest's class-qualified assignments show. Setting them
			// through the reference therefore works even while the reference is null.
			oilAnalyzer.prepared = false;
			oilAnalyzer.balanced = false;
			oilAnalyzer.region1Done = false;
			oilAnalyzer.region2Done = false;
			oilAnalyzer.region3Found = false;
			oilAnalyzer.region4Found = false;
			oilAnalyzer.region6Found = false;

		} else if (backMode) {
			oilValue3 = -1;
			oilValue4b = -1;

			engineAnalyzer.pixelsLoaded = false;
			engineAnalyzer.baseZoneReady = false;
			engineAnalyzer.zoneOneDone = false;
			engineAnalyzer.zoneTwoDone = false;
			engineAnalyzer.waterFound = false;
			engineAnalyzer.glycolFound = false;
			engineAnalyzer.zoneFiveFound = false;
			engineAnalyzer.darkFound = false;
		}

	}

	/**
	 * Reuses the single Toast built in initDisplay and its custom view, so a call made while an
	 * earlier toast is still visible replaces its text.
	 */
	public static void showToast(String message) {
		toastText.setText(message);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(toastView);
		toast.show();
	}

	/**
	 * Builds a fresh, cancelable dialog on activityContext, which onResume sets; the continue
	 * button's DismissListener handles the tap. Every error step in runStep ends here.
	 */
	public static void showContinueDialog(String title, String message) {
		AlertDialog.Builder alrt = new AlertDialog.Builder(activityContext)
				.setIcon(R.drawable.ic_launcher).setTitle(title)
				.setMessage(message).setCancelable(true)
				.setPositiveButton(continueText, new DismissListener());
		AlertDialog alert = alrt.create();

		alert.show();
	}

	/**
	 * Same as showContinueDialog except for the OK label and CloseDialogListener; showDetails uses
	 * it.
	 */
	public static void showInfoDialog(String title, String message) {
		AlertDialog.Builder ab = new AlertDialog.Builder(activityContext)
				.setIcon(R.drawable.ic_launcher).setTitle(title)
				.setMessage(message).setCancelable(true)
				.setPositiveButton(okText, new CloseDialogListener());

		AlertDialog alert = ab.create();
		alert.show();
	}

	/**
	 * Sizes the on-screen square from the height left after a fixed 50 pixels, the tab bar and the
	 * header. Example on a 1080x1920 screen with tabHeight 120 and headerHeight 60: gridHeight =
	 * 1690, squareSide = 1080 * 100 / 120 = 900 and marginTop = 395. The square then spans left 90
	 * to 990 and top 420 to 1320, centered at (540, 870) with gridRadius 337.5.
	 */
	static void layoutGrid() {
		int gridMargin = 25;
		int gridHeight = screenHeight - 50 - tabHeight - headerHeight;
		int gridWidth = screenWidth;
		// The multiplication comes before the integer division so that the 100/120 factor is not
		// truncated to 0.
		int squareSide = Math.min(gridHeight, gridWidth) * 100 / 120;
		int marginTop = (gridHeight - squareSide) / 2;

		gridRect = new RectF();
		gridRect.top = marginTop + gridMargin;
		gridRect.left = (gridWidth - squareSide) / 2.0F;
		gridRect.bottom = gridRect.top + squareSide;
		gridRect.right = gridRect.left + squareSide;

		gridCenterX = gridRect.left + squareSide / 2.0F;
		gridCenterY = gridRect.top + squareSide / 2.0F;
		gridRadius = squareSide / 2.0F / 4.0F * 3.0F;

		cropRect = new Rect();

		float factorX = (float) pictureWidth / cameraHelper.previewWidth;
		float factorY = (float) pictureHeight / cameraHelper.previewHeight;

		// The preview is taken as rotated 90 degrees against the screen, so screen x maps to crop
		// top/bottom and screen y to crop left/right, scaled by pictureHeight / screenWidth.
		float baseFactor = (float) pictureHeight / screenWidth;

		// Example: pictureHeight 1440 on a 1080-wide screen gives baseFactor 1.333, so a grid left
		// of 90 becomes a crop top of 120 and a grid bottom of 1320 becomes a crop right of 1760.
		cropRect.top = (int) (baseFactor * (int) gridRect.left);
		cropRect.left = (int) (baseFactor * (int) gridRect.top);
		cropRect.bottom = (int) (baseFactor * (int) gridRect.right);
		cropRect.right = (int) (baseFactor * (int) gridRect.bottom);

		for (int i = 0; i < 9; i++) {
			cellRects[i] = new RectF();
		}

		// Each side is cut at 1/3 and 2/3 of squareSide. With a 900-pixel square every cell is 300
		// pixels wide, and cell 4 spans from 300 to 600 past the square's left and top edges.
		cellRects[0].top = gridRect.top;
		cellRects[1].top = gridRect.top;
		cellRects[2].top = gridRect.top;

		cellRects[3].top = gridRect.top + squareSide / 3.0F;
		cellRects[4].top = gridRect.top + squareSide / 3.0F;
		cellRects[5].top = gridRect.top + squareSide / 3.0F;

		cellRects[6].top = gridRect.top + squareSide * 2.0F / 3.0F;
		cellRects[7].top = gridRect.top + squareSide * 2.0F / 3.0F;
		cellRects[8].top = gridRect.top + squareSide * 2.0F / 3.0F;

		cellRects[0].left = gridRect.left;
		cellRects[3].left = gridRect.left;
		cellRects[6].left = gridRect.left;

		cellRects[1].left = gridRect.left + squareSide / 3.0F;
		cellRects[4].left = gridRect.left + squareSide / 3.0F;
		cellRects[7].left = gridRect.left + squareSide / 3.0F;

		cellRects[2].left = gridRect.left + squareSide * 2.0F / 3.0F;
		cellRects[5].left = gridRect.left + squareSide * 2.0F / 3.0F;
		cellRects[8].left = gridRect.left + squareSide * 2.0F / 3.0F;

		cellRects[0].bottom = gridRect.top + squareSide / 3.0F;
		cellRects[1].bottom = gridRect.top + squareSide / 3.0F;
		cellRects[2].bottom = gridRect.top + squareSide / 3.0F;

		cellRects[3].bottom = gridRect.top + squareSide * 2.0F / 3.0F;
		cellRects[4].bottom = gridRect.top + squareSide * 2.0F / 3.0F;
		cellRects[5].bottom = gridRect.top + squareSide * 2.0F / 3.0F;

		cellRects[6].bottom = gridRect.top + squareSide;
		cellRects[7].bottom = gridRect.top + squareSide;
		cellRects[8].bottom = gridRect.top + squareSide;

		cellRects[0].right = gridRect.left + squareSide / 3.0F;
		cellRects[3].right = gridRect.left + squareSide / 3.0F;
		cellRects[6].right = gridRect.left + squareSide / 3.0F;

		cellRects[1].right = gridRect.left + squareSide * 2.0F / 3.0F;
		cellRects[4].right = gridRect.left + squareSide * 2.0F / 3.0F;
		cellRects[7].right = gridRect.left + squareSide * 2.0F / 3.0F;

		cellRects[2].right = gridRect.left + squareSide;
		cellRects[5].right = gridRect.left + squareSide;
		cellRects[8].right = gridRect.left + squareSide;
	}

	/**
	 * Shows the agreement panel when dontshowagain is false or has never been stored, because
	 * getBoolean falls back to false. The commit here writes no change.
	 */
	public void checkAgreement() {
		final String PREFS_NAME = "checkcarengine";

		final SharedPreferences prefs = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor pEditor = prefs.edit();
		final boolean dontshow = prefs.getBoolean("dontshowagain", false);

		if (!dontshow) {
			pEditor.commit();
			agreementView.setVisibility(1);
		}
	}

	/**
	 * Starts a fresh run from the new-test button. hasLastTest is cleared so step 2 analyzes the
	 * new capture rather than the saved image, and every analyzer progress flag is cleared. Only
	 * the front-light button is enabled, so the front picture has to come first.
	 */
	public void newTest(View v) {
		testRunning = false;
		hasLastTest = false;

		layoutGrid();

		testActive = true;

		CarFrameAnalyzer.prepared = false;
		CarFrameAnalyzer.balanced = false;
		CarFrameAnalyzer.region1Done = false;
		CarFrameAnalyzer.region2Done = false;
		CarFrameAnalyzer.region3Found = false;
		CarFrameAnalyzer.region4Found = false;
		CarFrameAnalyzer.region6Found = false;

		ZoneAnalyzer.pixelsLoaded = false;
		ZoneAnalyzer.baseZoneReady = false;
		ZoneAnalyzer.zoneOneDone = false;
		ZoneAnalyzer.zoneTwoDone = false;
		ZoneAnalyzer.waterFound = false;
		ZoneAnalyzer.glycolFound = false;
		ZoneAnalyzer.zoneFiveFound = false;
		ZoneAnalyzer.darkFound = false;

		cameraIdle = false;

		frontLightButton.setEnabled(true);
		backLightButton.setEnabled(false);

		cameraLayout.setVisibility(1);
		overlayView.setVisibility(1);
		oilView.setVisibility(-1);
		engineView.setVisibility(-1);
		resumeView.setVisibility(-1);
		overlayView.invalidate();

		cameraHelper.startPreview();
	}

	public void CloseManual(View v) {
		manualView.setVisibility(-1);
	}

	public void createCameraHelper() {
		cameraHelper = new CameraController();
	}

	public static void doNothing() {
	}

	/**
	 * Grades the readings into the result texts. level_global comes from the oil values,
	 * level_consistency from engValue7, and level_engine and level_engine_check from engValue0 to
	 * engValue6 using different bands. These are merged into level_global, and the report line is
	 * written before resultsReady is set and step 20 saves the picture. Beyond the low-oil
	 * warning, nothing runs until oilAnalyzer.region1Done is set.
	 */
	public static void evaluateResults() {
		final int GLOBAL_EXCELLENT = 0;
		final int GLOBAL_GOOD = 1;
		final int GLOBAL_FAIR = 2;
		final int GLOBAL_POOR = 3;
		int level_global = 0;
		boolean ready = false;

		final int ENGINE_EXCELLENT = 1;
		final int ENGINE_GOOD = 2;
		final int ENGINE_FAIR = 3;
		final int ENGINE_POOR = 4;
		int level_engine = 0;
		int level_engine_check = 0;

		// A measured oilValue0 between 0 and 20 raises the same warning dialog as step 15, and the
		// method then carries on.
		if (oilValue0 >= 0 & oilValue0 <= 20) {
			showContinueDialog(dlgTitles[8], dlgMessages[8]);
		}

		if (oilAnalyzer.region1Done) {
			// If any of the listed values is still negative, the oil level is marked missing (-1)
			// and not ready.
			boolean someFail = oilValue0 < 0 | oilValue1 < 0 | oilValue2 < 0
					| oilValue4a < 0 | oilValue5 < 0 | oilValue6 < 0;

			if (someFail | oilValue7 < 0) {
				level_global = -1;
				ready = false;
			} else {
				// Bands are tested from best to worst, with all values checked together; oilValue6
				// gets a looser limit in the first two bands. Example: a highest value of 72 with
				// oilValue6 at 78 fails the 60 band and passes the 75/80 band, giving GLOBAL_GOOD.
				// Only the best band leaves ready false, and any value above 100 gives -1.
				if (oilValue0 <= 60 & oilValue1 <= 60 & oilValue2 <= 60
						& oilValue3 <= 60 & oilValue4a <= 60
						& oilValue4b <= 60
						& oilValue5 <= 60 & oilValue6 <= 70
						& oilValue7 <= 60) {
					level_global = GLOBAL_EXCELLENT;
					resultView01.setText(resultText20);
					ready = false;
				} else if (oilValue0 <= 75 & oilValue1 <= 75 & oilValue2 <= 75
						& oilValue3 <= 75 & oilValue4a <= 75
						& oilValue4b <= 75
						& oilValue5 <= 75 & oilValue6 <= 80
						& oilValue7 <= 75) {
					level_global = GLOBAL_GOOD;
					resultView01.setText(resultText30);
					ready = true;
				} else if (oilValue0 <= 90 & oilValue1 <= 90 & oilValue2 <= 90
						& oilValue3 <= 90 & oilValue4a <= 90
						& oilValue4b <= 90
						& oilValue5 <= 90 & oilValue6 <= 90
						& oilValue7 <= 90) {
					level_global = GLOBAL_FAIR;
					resultView01.setText(resultText40);
					ready = true;
				} else if (oilValue0 <= 100 & oilValue1 <= 100
						& oilValue2 <= 100 & oilValue3 <= 100
						& oilValue4a <= 100 & oilValue4b <= 100
						& oilValue5 <= 100 & oilValue6 <= 100
						& oilValue7 <= 100) {
					level_global = GLOBAL_POOR;
					resultView01.setText(resultText50);
					ready = true;
				} else {
					level_global = -1;
					ready = false;
				}
			}

			int level_consistency = 0;

			// These bands use strict limits except for the last: 59.9 is level 0, exactly 60 is
			// level 1, and anything above 100 is -1.
			if (engValue7 < 0) {
				level_consistency = -1;
			} else if (engValue7 < 60) {
				level_consistency = 0;
				resultView11.setText(resultText20);
			} else if (engValue7 < 75) {
				level_consistency = 1;
				resultView11.setText(resultText30);
			} else if (engValue7 < 90) {
				level_consistency = 2;
				resultView11.setText(resultText40);
			} else if (engValue7 <= 100) {
				level_consistency = 3;
				resultView11.setText(resultText50);
			} else {
				level_consistency = -1;
			}

			// Engine bands sit at 50, 70, 90 and 100 and apply to engValue0 through engValue6. The
			// ENGINE constants start at 1, unlike the GLOBAL constants, which start at 0.
			if (engValue0 < 0 | engValue1 < 0 | engValue2 < 0 | engValue4 < 0
					| engValue5 < 0 | engValue3 < 0 | engValue6 < 0) {
				level_engine = -1;
			} else {
				if (engValue0 <= 50 & engValue1 <= 50 & engValue2 <= 50
						& engValue4 <= 50 & engValue5 <= 50 & engValue3 <= 50
						& engValue6 <= 50) {
					level_engine = ENGINE_EXCELLENT;
					resultView21.setText(resultText20);
				} else if (engValue0 <= 70 & engValue1 <= 70 & engValue2 <= 70
						& engValue4 <= 70 & engValue5 <= 70 & engValue3 <= 70
						& engValue6 <= 70) {
					level_engine = ENGINE_GOOD;
					resultView21.setText(resultText30);
				} else if (engValue0 <= 90 & engValue1 <= 90 & engValue2 <= 90
						& engValue4 <= 90 & engValue5 <= 90 & engValue3 <= 90
						& engValue6 <= 90) {
					level_engine = ENGINE_FAIR;
					resultView21.setText(resultText40);
				} else if (engValue0 <= 100 & engValue1 <= 100
						& engValue2 <= 100 & engValue4 <= 100
						& engValue5 <= 100 & engValue3 <= 100
						& engValue6 <= 100) {
					level_engine = ENGINE_POOR;
					resultView21.setText(resultText50);
				} else {
					level_engine = -1;
				}
			}

			// The check level uses bands at 60, 80, 90 and 100, and both the 80 and the 90 band
			// yield ENGINE_GOOD with resultText10. Example: a highest value of 85 gives
			// ENGINE_GOOD.
			if (engValue0 < 0 | engValue1 < 0 | engValue2 < 0 | engValue4 < 0
					| engValue5 < 0 | engValue3 < 0 | engValue6 < 0) {
				level_engine_check = -1;
			} else {
				if (engValue0 <= 60 & engValue1 <= 60 & engValue2 <= 60
						& engValue4 <= 60 & engValue5 <= 60 & engValue3 <= 60
						& engValue6 <= 60) {
					level_engine_check = ENGINE_EXCELLENT;
					resultView31.setText(resultText20);
				} else if (engValue0 <= 80 & engValue1 <= 80 & engValue2 <= 80
						& engValue4 <= 80 & engValue5 <= 80 & engValue3 <= 80
						& engValue6 <= 80) {
					level_engine_check = ENGINE_GOOD;
					resultView31.setText(resultText10);
				} else if (engValue0 <= 90 & engValue1 <= 90 & engValue2 <= 90
						& engValue4 <= 90 & engValue5 <= 90 & engValue3 <= 90
						& engValue6 <= 90) {
					level_engine_check = ENGINE_GOOD;
					resultView31.setText(resultText10);
				} else if (engValue0 <= 100 & engValue1 <= 100
						& engValue2 <= 100 & engValue4 <= 100
						& engValue5 <= 100 & engValue3 <= 100
						& engValue6 <= 100) {
					level_engine_check = ENGINE_POOR;
					resultView31.setText(resultText50);
				} else {
					level_engine_check = -1;
				}
			}

			// Only the first matching rule applies. The <= tests also accept a level_global of -1,
			// so, for example, -1 with level_consistency 3 becomes GLOBAL_GOOD, and
			// GLOBAL_EXCELLENT with level_engine at ENGINE_GOOD becomes -2.
			if (level_global <= GLOBAL_GOOD & level_consistency == 3) {
				level_global = GLOBAL_GOOD;
				resultView01.setText(resultText30);
				ready = true;
			} else if (level_global <= GLOBAL_EXCELLENT & level_engine == ENGINE_GOOD) {
				level_global = -2;
				resultView01.setText(resultText10);
				ready = false;
			} else if (level_global <= GLOBAL_GOOD & level_engine == ENGINE_FAIR) {
				level_global = GLOBAL_FAIR;
				resultView01.setText(resultText40);
				ready = true;
			} else if (level_engine_check == ENGINE_GOOD) {
				level_global = -2;
				resultView01.setText(resultText10);
				ready = false;
			} else if (level_engine_check == ENGINE_FAIR) {
				level_global = GLOBAL_POOR;
				resultView01.setText(resultText50);
				ready = true;
			}

			// Here the -2 text set above is replaced by resultText30 and ready becomes true, so on
			// screen a -2 reads the same as GLOBAL_GOOD.
			if (level_global == -2) {
				resultView01.setText(resultText30);
				ready = true;
			}
			if (level_global == GLOBAL_GOOD) {
				resultView01.setText(resultText30);
				ready = true;
			} else if (level_global == GLOBAL_FAIR) {
				resultView01.setText(resultText40);
				ready = true;
			} else if (level_global == GLOBAL_POOR) {
				resultView01.setText(resultText50);
				ready = true;
			}

			// A ready result gets the fixed report figures only when fullReportFlag or
			// hideEngineResult is set. Otherwise a ready result leaves resultView40 and
			// resultView41 untouched.
			if (fullReportFlag & ready) {
				resultView40.setText(reportHeader + " " + 1000 + " "
						+ reportUnit1 + 620 + " " + reportUnit2);
				resultView41.setText(reportNote2);
			} else if (hideEngineResult & ready) {
				resultView40.setText(reportHeader + " " + 1000 + " "
						+ reportUnit1 + 620 + " " + reportUnit2);
				resultView41.setText(reportNote2);
			} else if (!ready) {
				// Both figures scale with 100 - oilValue7, and the integer divisions round them
				// down to hundreds. Example: oilValue7 40 gives (int)(60 * 8 * 0.8) = 384, so
				// deltaW = 384 * 10000 / 1000 / 100 * 100 = 3800 and deltaH = 384 * 6200 / 1000 /
				// 100 * 100 = 2300.
				int deltaW = (int) ((100 - oilValue7) * 8f * .8) * 10000
						/ 1000 / 100 * 100;
				int deltaH = (int) ((100 - oilValue7) * 8f * .8) * 6200
						/ 1000 / 100 * 100;
				resultView40.setText(reportHeader + " " + deltaW + " "
						+ reportUnit1 + deltaH + " " + reportUnit2);
				resultView41.setText(reportNote1);

			}

			// Any missing level, or resultMode set by step 17, overrides the secondary lines with
			// resultText10 and restores the fixed report figures.
			if (level_engine_check == -1 | resultMode | level_global == -1
					| level_consistency == -1 | level_engine == -1) {
				resultView11.setText(resultText10);
				resultView21.setText(resultText10);
				resultView31.setText(resultText10);

				resultView40.setText(reportHeader + " " + 1000 + " "
						+ reportUnit1 + 620 + " " + reportUnit2);
				resultView41.setText(reportNote2);
			} else if (level_engine == -1 | level_global == -1
					| level_consistency == -1 | level_engine_check == -1) {
				resultView11.setText(resultText10);
				resultView21.setText(resultText10);
				resultView31.setText(resultText10);

				resultView40.setText(reportHeader + " " + 1000 + " "
						+ reportUnit1 + 620 + " " + reportUnit2);
				resultView41.setText(reportNote2);
				runStep(21);
			}
			// resultsReady and the save in step 20 happen on every pass that gets past the
			// region1Done check, including passes where a level is missing.
			resultsReady = true;
			runStep(20);
		}
	}

	/**
	 * Each call creates a new dialog, and hideProgress dismisses only the most recent one.
	 * initDisplay creates an unshown dialog so that hideProgress has one to dismiss before any
	 * showProgress.
	 */
	static void showProgress() {
		progressDialog = new ProgressDialog(activityContext);
		progressDialog.setMessage("Processing...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	static void hideProgress() {
		progressDialog.dismiss();
	}

	/**
	 * Performs the same view switch as the end of newTest but resets no test flags; step 18 uses
	 * it to return to the camera in front mode.
	 */
	static void showCameraView() {
		cameraIdle = false;

		cameraLayout.setVisibility(1);
		overlayView.setVisibility(1);
		oilView.setVisibility(-1);
		engineView.setVisibility(-1);
		resumeView.setVisibility(-1);
		overlayView.invalidate();

		cameraHelper.startPreview();
	}

	/**
	 * Writes oilAnalyzer's pixelBitmap as a PNG to lastTestPath, where loadLastTest picks it up on
	 * the next resume. PNG is lossless, so the quality value of 90 has no effect. Any failure is
	 * only logged.
	 */
	static void saveLastTest() {
		try {
			FileOutputStream stream = new FileOutputStream(lastTestPath);
			oilAnalyzer.pixelBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
			stream.close();
		} catch (Exception e) {
			Log.d(null, ">>----------->>> cannot save last test picture");
			e.printStackTrace();
		}
	}

	/**
	 * The dialog is not cancelable, so it closes only through one of its two buttons.
	 */
	public static void showBuyDialog() {
		AlertDialog.Builder alrt = new AlertDialog.Builder(activityContext)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.buy_title)
				.setMessage(R.string.buy_message)
				.setCancelable(false)
				.setPositiveButton(R.string.buy_now,
						new TabResetVoteListener())
				.setNegativeButton(R.string.buy_later,
						new TabResetDismissListener());
		AlertDialog alert = alrt.create();

		alert.show();
	}

	/**
	 * Opens the store listing for the package id in the URI through an ACTION_VIEW intent on
	 * activityContext.
	 */
	protected static void openMarketPage() {
		activityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id="
						+ "com.cyravio.checkcarengine.pro.plus")));
	}

	public void initDisplay() {
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;

		toastView = inflater.inflate(R.layout.customtoast, null);
		toast = new Toast(getApplicationContext());
		progressDialog = new ProgressDialog(this);

		TextView copyRightView = (TextView) findViewById(R.id.copyright);
		copyrightHeight = copyRightView.getHeight();

		overlayView.setVisibility(1);
		oilView.setVisibility(-1);
		engineView.setVisibility(-1);
		resumeView.setVisibility(-1);
		agreementView.setVisibility(-1);
		manualView.setVisibility(-1);
		dbView.setVisibility(-1);
		bannerView.setVisibility(1);
		cameraLayout.setVisibility(1);
		tabsView.setVisibility(1);
	}

	/**
	 * Loads tuning integers, strings and view references into the static fields. It needs
	 * resources from onResume and toastView from initDisplay. onRestart runs it before onResume,
	 * relying on the values left by the earlier resume.
	 */
	public void initResources() {
		appContext = getBaseContext();
		assets = appContext.getAssets();

		frameCounter = 0;
		ready4 = false;
		ready3 = false;
		ready2 = false;
		cropReady = false;
		edgeFound = false;
		resultsReady = false;
		scanDone = false;
		scanActive = false;
		ready1 = false;
		cropValid = false;
		snapSize = resources.getInteger(R.integer.snap_size);
		cornerSize = resources.getInteger(R.integer.corner_size);
		step0Threshold = resources.getInteger(R.integer.step0);
		stepSize = resources.getInteger(R.integer.step);
		snapsToEdge = resources.getInteger(R.integer.snaps_to_edge);

		backlightStep = resources.getInteger(R.integer.stepbacklight);
		backlightSnaps = resources
				.getInteger(R.integer.snaps_to_edge_backlight);

		paper0 = resources.getInteger(R.integer.paper0);
		paperSize = resources.getInteger(R.integer.paper);

		paperBacklight = resources.getInteger(R.integer.paper_backlight);

		warningTitle = resources.getString(R.string.warningtitle);
		warningMessage = resources.getString(R.string.warningmsg);
		dlgTitles = resources.getStringArray(R.array.dlg_titles);
		dlgMessages = resources.getStringArray(R.array.dlg_messages);
		dlgDetails = resources.getStringArray(R.array.dlg_details);
		shortMessages = resources.getStringArray(R.array.shortmessages);

		tabNames = resources.getStringArray(R.array.tabnames);

		typeGasoline = resources.getString(R.string.type_gasoline);
		typeDiesel = resources.getString(R.string.type_diesel);
		typeNone = resources.getString(R.string.type_none);

		copyrightText = resources.getString(R.string.copyright1);

		toastText = (TextView) toastView.findViewById(R.id.textToShow);

		oilBar0 = (ProgressBar) findViewById(R.id.bar_oil_0);
		oilBar1 = (ProgressBar) findViewById(R.id.bar_oil_1);
		oilBar2 = (ProgressBar) findViewById(R.id.bar_oil_2);
		oilBar3 = (ProgressBar) findViewById(R.id.bar_oil_3);
		oilBar4 = (ProgressBar) findViewById(R.id.bar_oil_4);
		oilBar5 = (ProgressBar) findViewById(R.id.bar_oil_5);
		oilBar6 = (ProgressBar) findViewById(R.id.bar_oil_6);
		oilBar7 = (ProgressBar) findViewById(R.id.bar_oil_7);

		oilPercent0 = (TextView) findViewById(R.id.bar_oil_per0);
		oilPercent1 = (TextView) findViewById(R.id.bar_oil_per1);
		oilPercent2 = (TextView) findViewById(R.id.bar_oil_per2);
		oilPercent3 = (TextView) findViewById(R.id.bar_oil_per3);
		oilPercent4 = (TextView) findViewById(R.id.bar_oil_per4);
		oilPercent5 = (TextView) findViewById(R.id.bar_oil_per5);
		oilPercent6 = (TextView) findViewById(R.id.bar_oil_per6);
		oilPercent7 = (TextView) findViewById(R.id.bar_oil_per7);

		engBar0 = (ProgressBar) findViewById(R.id.bar_eng_0);
		engBar1 = (ProgressBar) findViewById(R.id.bar_eng_1);
		engBar2 = (ProgressBar) findViewById(R.id.bar_eng_2);
		engBar3 = (ProgressBar) findViewById(R.id.bar_eng_3);
		engBar4 = (ProgressBar) findViewById(R.id.bar_eng_4);
		engBar5 = (ProgressBar) findViewById(R.id.bar_eng_5);
		engBar6 = (ProgressBar) findViewById(R.id.bar_eng_6);
		engBar7 = (ProgressBar) findViewById(R.id.bar_eng_7);

		engPercent0 = (TextView) findViewById(R.id.bar_eng_per0);
		engPercent1 = (TextView) findViewById(R.id.bar_eng_per1);
		engPercent2 = (TextView) findViewById(R.id.bar_eng_per2);
		engPercent3 = (TextView) findViewById(R.id.bar_eng_per3);
		engPercent4 = (TextView) findViewById(R.id.bar_eng_per4);
		engPercent5 = (TextView) findViewById(R.id.bar_eng_per5);
		engPercent6 = (TextView) findViewById(R.id.bar_eng_per6);
		engPercent7 = (TextView) findViewById(R.id.bar_eng_per7);

		resultView01 = (TextView) findViewById(R.id.txt_res_01);
		resultView11 = (TextView) findViewById(R.id.txt_res_11);
		resultView21 = (TextView) findViewById(R.id.txt_res_21);
		resultView31 = (TextView) findViewById(R.id.txt_res_31);
		resultView40 = (TextView) findViewById(R.id.txt_res_40);
		resultView41 = (TextView) findViewById(R.id.txt_res_41);
		text1View = (TextView) findViewById(R.id.text1);

		text2View = (TextView) findViewById(R.id.text2);

		text3View = (TextView) findViewById(R.id.text3);

		backLightButton = (Button) findViewById(R.id.bBLight);
		frontLightButton = (Button) findViewById(R.id.bFLight);
		newTestButton = (Button) findViewById(R.id.bNew);
		manualButton = (Button) findViewById(R.id.bManual);

		resultText10 = resources.getString(R.string.res_string_10);
		resultText20 = resources.getString(R.string.res_string_20);
		resultText30 = resources.getString(R.string.res_string_30);
		resultText40 = resources.getString(R.string.res_string_40);
		resultText50 = resources.getString(R.string.res_string_50);
		reportHeader = resources.getString(R.string.res_string_60);

		reportUnit1 = resources.getString(R.string.res_string_61);
		reportUnit2 = resources.getString(R.string.res_string_62);

		reportNote1 = resources.getString(R.string.res_string_70);
		reportNote2 = resources.getString(R.string.res_string_71);

		continueText = resources.getString(R.string.cont);
		restText = resources.getString(R.string.rest);
		exitText = resources.getString(R.string.exit);
		okText = resources.getString(R.string.ok);

		lastTestPath = resources.getString(R.string.lasttest);

		minSize = resources.getInteger(R.integer.minsize);
		grimeMin = resources.getInteger(R.integer.grime_min);
		grimeMax = resources.getInteger(R.integer.grime_max);
		ringMin = resources.getInteger(R.integer.ring_min);
		ringMax = resources.getInteger(R.integer.ring_max);
		fuelMin = resources.getInteger(R.integer.fuel_min);
		fuelMax = resources.getInteger(R.integer.fuel_max);
		metalMin = resources.getInteger(R.integer.metal_min);
		metalMax = resources.getInteger(R.integer.metal_max);

		depletionMax = resources.getInteger(R.integer.depletion_max);

		picWidth = resources.getInteger(R.integer.pic_w);

		picHeight = resources.getInteger(R.integer.pic_h);

		picQuad = resources.getInteger(R.integer.pic_quad);
		fuelDelta = resources.getInteger(R.integer.fueldelta);
	}

	/**
	 * Adds five tabs, tag0 to tag4, over layouts tab0 to tab4, so tabNames needs at least five
	 * entries. It then sets the idle state and measures headerHeight and tabHeight, which
	 * layoutGrid subtracts from the screen height.
	 */
	public void initTabs() {
		iconAdd = resources.getDrawable(android.R.drawable.ic_menu_add);
		iconZoom = resources.getDrawable(android.R.drawable.ic_menu_zoom);

		iconView = resources.getDrawable(android.R.drawable.ic_menu_view);
		iconHelp = resources.getDrawable(android.R.drawable.ic_menu_help);

		tabHost = (TabHost) this.findViewById(android.R.id.tabhost);
		tabHost.setup();

		tabSpec = tabHost.newTabSpec("tag0");
		tabSpec.setContent(R.id.tab0);
		tabSpec.setIndicator(tabNames[0],
				resources.getDrawable(R.drawable.tab_oiltest));
		tabHost.addTab(tabSpec);

		tabSpec = tabHost.newTabSpec("tag1");
		tabSpec.setContent(R.id.tab1);
		tabSpec.setIndicator(tabNames[1],
				resources.getDrawable(R.drawable.tab_oildrop));
		tabHost.addTab(tabSpec);

		tabSpec = tabHost.newTabSpec("tag2");
		tabSpec.setContent(R.id.tab2);
		tabSpec.setIndicator(tabNames[2],
				resources.getDrawable(R.drawable.tab_engine));
		tabHost.addTab(tabSpec);

		tabSpec = tabHost.newTabSpec("tag3");
		tabSpec.setContent(R.id.tab3);
		tabSpec.setIndicator(tabNames[3],
				resources.getDrawable(R.drawable.tab_resume));
		tabHost.addTab(tabSpec);

		tabSpec = tabHost.newTabSpec("tag4");
		tabSpec.setContent(R.id.tab4);
		tabSpec.setIndicator(tabNames[4],
				resources.getDrawable(R.drawable.tab_db));
		tabHost.addTab(tabSpec);

		tabHost.setCurrentTab(0);

		TextView headerView = (TextView) findViewById(R.id.text0000);
		headerHeight = headerView.getHeight();

		testActive = false;
		cameraIdle = true;
		disableButtons();

		cameraLayout.setVisibility(-1);

		state = 0;
		manualButton.setEnabled(true);

		tabHost.setOnTabChangedListener(new TabChangeListener(this));

		View tabWidget = tabHost.getTabWidget().getChildAt(0);
		tabHeight = tabWidget.getLayoutParams().height;
	}

	/**
	 * All setup happens in onResume instead, so every resume inflates and adds the layouts again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onDestroy() {
		adView.destroy();

		super.onDestroy();
		testActive = false;
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}

		// The preview is stopped and the camera released here whether or not cameraOpen is set,
		// and the reference is then cleared.
		cameraHelper.stopPreview();

		if (cameraHelper.camera != null) {
			cameraHelper.camera.release();
		}

		cameraHelper.camera = null;
		cameraOpen = false;

		try {
			finalize();
			finish();
		}

		catch (Throwable e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void onPause() {
		// Releases the wake lock and, if cameraOpen is set, the camera, so no camera is held while
		// paused; surfaceCreated opens it again.
		adView.pause();

		super.onPause();
		testActive = false;
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}

		cameraLayout.setVisibility(-1);

		overlayView.setVisibility(1);

		frontLightButton.setEnabled(false);
		backLightButton.setEnabled(false);

		if (cameraOpen) {
			cameraHelper.stopPreview();
			cameraHelper.camera.release();
			cameraHelper.camera = null;
			cameraOpen = false;
		}

	}

	@Override
	public void onRestart() {
		super.onRestart();

		initDisplay();
		initResources();

		layoutGrid();

		loadLastTest();
	}

	@Override
	public void onResume() {
		super.onResume();

		// resources and activityContext are set first because the init methods and every dialog
		// read them.
		resources = getResources();
		activityContext = CheckCarEngine.this;
		final PowerManager pm = (PowerManager) getSystemService(
				Context.POWER_SERVICE);
		// A new FULL_WAKE_LOCK is created on every resume and acquired near the end of the method;
		// onPause and onDestroy release it if it is held.
		wakeLock = pm
				.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CheckCarEngine");

		inflater = LayoutInflater.from(this);
		fullLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		cameraLayout = inflater.inflate(R.layout.camera, null);
		addContentView(cameraLayout, fullLayoutParams);

		setContentView(cameraLayout);

		overlayView = new OverlayView(this);
		addContentView(overlayView, fullLayoutParams);

		resumeView = inflater.inflate(R.layout.resume, null);
		addContentView(resumeView, fullLayoutParams);

		engineView = inflater.inflate(R.layout.engine, null);
		addContentView(engineView, fullLayoutParams);

		oilView = inflater.inflate(R.layout.oil, null);
		addContentView(oilView, fullLayoutParams);

		dbView = inflater.inflate(R.layout.db, null);
		addContentView(dbView, fullLayoutParams);

		tabsView = inflater.inflate(R.layout.tabs, null);
		addContentView(tabsView, fullLayoutParams);

		// Registering this activity as the surface callback makes surfaceCreated open the camera
		// once the surface exists.
		cameraSurface = (SurfaceView) findViewById(R.id.surfaceview1);
		surfaceHolder = cameraSurface.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		bannerView = inflater.inflate(R.layout.banner, null);
		addContentView(bannerView, fullLayoutParams);

		agreementView = inflater.inflate(R.layout.agreement, null);
		addContentView(agreementView, fullLayoutParams);

		manualView = inflater.inflate(R.layout.manual, null);
		addContentView(manualView, fullLayoutParams);

		adView = (AdView) this.findViewById(R.id.ad);
		adRequest = new AdRequest.Builder().addTestDevice(
				AdRequest.DEVICE_ID_EMULATOR).build();
		adView.loadAd(adRequest);

		// cameraHelper must exist before layoutGrid, which reads its preview size. initDisplay
		// must come before initResources because of toastView, initResources before initTabs
		// because of tabNames, and initTabs before layoutGrid because of tabHeight and
		// headerHeight.
		createCameraHelper();

		initDisplay();
		initResources();
		initTabs();

		layoutGrid();

		loadLastTest();

		adView.resume();
		wakeLock.acquire();

		cameraLayout.setVisibility(-1);

		overlayView.invalidate();

		checkAgreement();

		Rater.appLaunched(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;

		super.onTouchEvent(event);
		float eventX = event.getX();
		float eventY = event.getY();

		// & binds tighter than |, so this reads as state != 0 or testActive: touches are ignored
		// during a test and in any non-zero state.
		if (state != 0 | state == 0 & testActive) {
			return result;
		}

		// The hit tests use strict inequalities, so a touch exactly on a cell border matches no
		// cell but still returns true. For example, x = 390 in the 900-pixel example grid lies on
		// the line between columns 0 and 1.
		if (eventX > gridRect.left & eventX < gridRect.right
				& eventY > gridRect.top & eventY < gridRect.bottom
				& gridVisible) {

			if (eventX > cellRects[0].left & eventX < cellRects[0].right
					& eventY > cellRects[0].top & eventY < cellRects[0].bottom) {

				showToast(shortMessages[0]);
			} else if (eventX > cellRects[1].left & eventX < cellRects[1].right
					& eventY > cellRects[1].top & eventY < cellRects[1].bottom) {
				showToast(shortMessages[1]);
			} else if (eventX > cellRects[2].left & eventX < cellRects[2].right
					& eventY > cellRects[2].top & eventY < cellRects[2].bottom) {
				showToast(shortMessages[2]);
			} else if (eventX > cellRects[3].left & eventX < cellRects[3].right
					& eventY > cellRects[3].top & eventY < cellRects[3].bottom) {
				showToast(shortMessages[3]);
			} else if (eventX > cellRects[4].left & eventX < cellRects[4].right
					& eventY > cellRects[4].top & eventY < cellRects[4].bottom) {
				showToast(shortMessages[4]);
			} else if (eventX > cellRects[5].left & eventX < cellRects[5].right
					& eventY > cellRects[5].top & eventY < cellRects[5].bottom) {
				showToast(shortMessages[5]);
			} else if (eventX > cellRects[6].left & eventX < cellRects[6].right
					& eventY > cellRects[6].top & eventY < cellRects[6].bottom) {
				showToast(shortMessages[6]);
			} else if (eventX > cellRects[7].left & eventX < cellRects[7].right
					& eventY > cellRects[7].top & eventY < cellRects[7].bottom) {
				showToast(shortMessages[7]);
			} else {
				if (eventX > cellRects[8].left & eventX < cellRects[8].right
						& eventY > cellRects[8].top
						& eventY < cellRects[8].bottom) {

					showToast(shortMessages[8]);
				}
			}
			result = true;
		}

		return result;
	}

	/**
	 * A file that fails to decode clears hasLastTest, while a missing file leaves the flag as it
	 * was.
	 */
	void loadLastTest() {
		File f = new File(lastTestPath);

		if (f.exists()) {
			lastTestImage = null;
			lastTestImage = BitmapFactory.decodeFile(lastTestPath);

			if (lastTestImage != null) {
				hasLastTest = true;

			} else {
				hasLastTest = false;
			}
		}
	}

	/**
	 * Maps each detail view id to its pic_string title and the matching dlgDetails entry: 0 to 7
	 * for the oil views and 8 to 15 for the engine views. An unknown id shows the placeholder
	 * strings.
	 */
	public void showDetails(View v) {
		String title = "---";
		String message = "+++";

		int id = v.getId();
		switch (id) {
		case R.id.oil_0:
			title = resources.getString(R.string.pic_string_00);
			message = dlgDetails[0];
			break;

		case R.id.oil_1:
			title = resources.getString(R.string.pic_string_01);
			message = dlgDetails[1];
			break;

		case R.id.oil_2:
			title = resources.getString(R.string.pic_string_02);
			message = dlgDetails[2];
			break;

		case R.id.oil_3:
			title = resources.getString(R.string.pic_string_03);
			message = dlgDetails[3];
			break;

		case R.id.oil_4:
			title = resources.getString(R.string.pic_string_04);
			message = dlgDetails[4];
			break;

		case R.id.oil_5:
			title = resources.getString(R.string.pic_string_05);
			message = dlgDetails[5];
			break;

		case R.id.oil_6:
			title = resources.getString(R.string.pic_string_06);
			message = dlgDetails[6];
			break;

		case R.id.oil_7:
			title = resources.getString(R.string.pic_string_07);
			message = dlgDetails[7];
			break;

		case R.id.eng_0:
			title = resources.getString(R.string.pic_string_08);
			message = dlgDetails[8];
			break;

		case R.id.eng_1:
			title = resources.getString(R.string.pic_string_09);
			message = dlgDetails[9];
			break;

		case R.id.eng_2:
			title = resources.getString(R.string.pic_string_10);
			message = dlgDetails[10];
			break;

		case R.id.eng_3:
			title = resources.getString(R.string.pic_string_11);
			message = dlgDetails[11];
			break;

		case R.id.eng_4:
			title = resources.getString(R.string.pic_string_12);
			message = dlgDetails[12];
			break;

		case R.id.eng_5:
			title = resources.getString(R.string.pic_string_13);
			message = dlgDetails[13];
			break;

		case R.id.eng_6:
			title = resources.getString(R.string.pic_string_14);
			message = dlgDetails[14];
			break;

		case R.id.eng_7:
			title = resources.getString(R.string.pic_string_15);
			message = dlgDetails[15];
			break;

		}

		showInfoDialog(title, message);
	}

	public void showManual(View v) {
		manualView.setVisibility(1);

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// A camera is opened here only when none is held, and a failure returns quietly, whereas
		// surfaceCreated finishes the activity on failure.
		if (cameraHelper.camera == null) {
			try {
				cameraHelper.camera = Camera.open();
			} catch (Exception ex1) {
				return;
			}
		}

		cameraHelper.configure();
		cameraHelper.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open throws a RuntimeException when the camera cannot be opened, and the
			// activity then closes.
			cameraHelper.camera = Camera.open();
		} catch (Exception ex1) {
			finish();
			return;
		}

		cameraHelper.configure();
		cameraHelper.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (cameraOpen) {
			cameraHelper.stopPreview();
			cameraHelper.camera.release();
			cameraOpen = false;
		}
	}

	/**
	 * backMode must be set before takePicture, since step 22 picks detectEdgesColor from it when
	 * the picture arrives. Both buttons stay disabled until a later step enables them again.
	 */
	public void takeBackLight(View v) {
		showProgress();

		frontMode = false;
		backMode = true;

		frontLightButton.setEnabled(false);
		backLightButton.setEnabled(false);

		cameraHelper.takePicture();

		resultsReady = false;
		cameraLayout.setVisibility(-1);
		overlayView.setVisibility(1);
		overlayView.invalidate();

	}

	/**
	 * Front-lit capture: frontMode routes the picture to detectEdges, and enabling the back-light
	 * button lets the second shot follow.
	 */
	public void takeIt(View v) {
		showProgress();

		frontMode = true;
		backMode = false;

		frontLightButton.setEnabled(false);
		backLightButton.setEnabled(true);

		cameraHelper.takePicture();

		cameraIdle = false;

		resultsReady = false;

		cameraLayout.setVisibility(-1);
		overlayView.setVisibility(1);
		overlayView.invalidate();
		cameraIdle = false;

	}

	/**
	 * Enables whichever shot is still to be taken: front mode alone enables back-light, back mode
	 * alone enables front-light, both modes enable both buttons, and neither mode disables both.
	 */
	static void updateButtons() {
		if (!frontMode & !backMode) {
			frontLightButton.setEnabled(false);
			backLightButton.setEnabled(false);
		} else if (frontMode & !backMode) {
			frontLightButton.setEnabled(false);
			backLightButton.setEnabled(true);
		}

		if (!frontMode & backMode) {
			frontLightButton.setEnabled(true);
			backLightButton.setEnabled(false);
		}

		if (frontMode & backMode) {
			frontLightButton.setEnabled(true);
			backLightButton.setEnabled(true);
		}
	}

	/**
	 * Clearing the modes also stops steps 4, 6, 12 and 22, and step 2 for a new crop, from doing
	 * anything until takeIt or takeBackLight sets a mode again.
	 */
	static void disableButtons() {
		frontMode = false;
		backMode = false;

		frontLightButton.setEnabled(false);
		backLightButton.setEnabled(false);
	}

	public static void updateEngineBars() {

		float FLOOR = -1;

		if (oilValue0 >= 0 & oilValue0 <= 20) {
			showContinueDialog(dlgTitles[8], dlgMessages[8]);
		}

		// Math.round(v * 100) / 100 rounds to hundredths and then integer-divides, so the value is
		// truncated unless its fraction is at least .995: 72.996 shows 73 and 72.994 shows 72. The
		// bar uses a plain cast, so 72.996 draws as 72. Only exactly -1 shows "--".
		int intOilValue = Math.round(engValue0 * 100) / 100;
		if (engValue0 == FLOOR) {
			engPercent0.setText("--");
			engBar0.setProgress(0);

		} else {

			engPercent0.setText("" + intOilValue);
			engBar0.setProgress((int) engValue0);
		}

		intOilValue = Math.round(engValue1 * 100) / 100;
		if (engValue1 == FLOOR) {
			engPercent1.setText("--");
			engBar1.setProgress(0);
		} else {

			engPercent1.setText("" + intOilValue);
			engBar1.setProgress((int) engValue1);
		}

		intOilValue = Math.round(engValue2 * 100) / 100;
		if (engValue2 == FLOOR) {
			engPercent2.setText("--");
			engBar2.setProgress(0);
		} else {

			engPercent2.setText("" + intOilValue);
			engBar2.setProgress((int) engValue2);
		}

		intOilValue = Math.round(engValue3 * 100) / 100;
		if (engValue3 == FLOOR) {
			engPercent3.setText("--");
			engBar3.setProgress(0);
		} else {

			engPercent3.setText("" + intOilValue);
			engBar3.setProgress((int) engValue3);
		}

		intOilValue = Math.round(engValue4 * 100) / 100;
		if (engValue4 == FLOOR) {
			engPercent4.setText("--");
			engBar4.setProgress(0);
		} else {

			engPercent4.setText("" + intOilValue);
			engBar4.setProgress((int) engValue4);
		}

		// hideEngineResult forces bar 4 to "--" and 0, whatever engValue4 holds.
		if (hideEngineResult) {

			engPercent4.setText("--");
			engBar4.setProgress(0);
		}

		intOilValue = Math.round(engValue5 * 100) / 100;
		if (engValue5 == FLOOR) {
			engPercent5.setText("--");
			engBar5.setProgress(0);
		} else {

			engPercent5.setText("" + intOilValue);
			engBar5.setProgress((int) engValue5);
		}

		intOilValue = Math.round(engValue6 * 100) / 100;
		if (engValue6 == FLOOR) {
			engPercent6.setText("--");
			engBar6.setProgress(0);
		} else {

			engPercent6.setText("" + intOilValue);
			engBar6.setProgress((int) engValue6);
		}

		intOilValue = Math.round(engValue7 * 100) / 100;
		if (engValue7 == FLOOR) {
			engPercent7.setText("--");
			engBar7.setProgress(0);
		} else {

			engPercent7.setText("" + intOilValue);
			engBar7.setProgress((int) engValue7);
		}

		text2View.setText(resources.getString(R.string.see_above));

	}

	public void updateOilBars() {

		if (oilValue0 >= 0 & oilValue0 <= 20) {
			showContinueDialog(dlgTitles[8], dlgMessages[8]);
		}

		int intOilValue = Math.round(oilValue0 * 100) / 100;

		if (oilValue0 == -1) {
			oilPercent0.setText("--");
			oilBar0.setProgress(0);
		} else {
			oilPercent0.setText("" + intOilValue);
			oilBar0.setProgress((int) oilValue0);
		}

		intOilValue = Math.round(oilValue1 * 100) / 100;
		if (oilValue1 == -1) {
			oilPercent1.setText("--");
			oilBar1.setProgress(0);
		} else {

			oilPercent1.setText("" + intOilValue);
			oilBar1.setProgress((int) oilValue1);
		}

		intOilValue = Math.round(oilValue2 * 100) / 100;
		if (oilValue2 == -1) {
			oilPercent2.setText("--");
			oilBar2.setProgress(0);
		} else {

			oilPercent2.setText("" + intOilValue);
			oilBar2.setProgress((int) oilValue2);
		}

		intOilValue = Math.round(oilValue3 * 100) / 100;
		if (oilValue3 == -1) {
			oilPercent3.setText("--");
			oilBar3.setProgress(0);
		} else {
			oilPercent3.setText("" + intOilValue);
			oilBar3.setProgress((int) oilValue3);
		}

		// Bar 4 shows the integer mean of oilValue4a and oilValue4b (80 and 70 give 75), while the
		// "--" display depends on oilValue4a alone.
		intOilValue = (Math.round(oilValue4a * 100) / 100 + Math.round(oilValue4b * 100) / 100) / 2;
		if (oilValue4a == -1) {
			oilPercent4.setText("--");
			oilBar4.setProgress(0);
		} else {

			oilPercent4.setText("" + intOilValue);
			oilBar4.setProgress(intOilValue);
		}

		intOilValue = Math.round(oilValue5 * 100) / 100;

		if (oilValue5 == -1) {
			oilPercent5.setText("--");
			oilBar5.setProgress(0);
		} else {

			oilPercent5.setText("" + intOilValue);
			oilBar5.setProgress((int) oilValue5);
		}

		intOilValue = Math.round(oilValue6 * 100) / 100;
		if (oilValue6 == -1) {
			oilPercent6.setText("--");
			oilBar6.setProgress(0);
		} else {
			oilPercent6.setText("" + intOilValue);
			oilBar6.setProgress((int) oilValue6);
		}

		intOilValue = Math.round(oilValue7 * 100) / 100;
		if (oilValue7 == -1) {
			oilPercent7.setText("--");
			oilBar7.setProgress(0);
		} else {

			oilPercent7.setText("" + intOilValue);
			oilBar7.setProgress((int) oilValue7);
		}

		text1View.setText(resources.getString(R.string.see_above));

	}

}
