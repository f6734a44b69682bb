/*
 * Draws the camera overlay on top of the preview, choosing what to show from static flags in
 * CheckCarEngine, CarFrameAnalyzer and ZoneAnalyzer on every redraw. Before analysis it shows a
 * targeting frame: CheckCarEngine.gridRect plus a circle. The circle is red while a test is active
 * and green while a prepared capture is pending. Otherwise it fills the nine rectangles in
 * CheckCarEngine.cellRects with analyzer bitmaps as each analysis stage sets its flag. It also
 * writes CheckCarEngine.gridVisible as it draws.
 */
package com.cyravio.checkcarengine.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class OverlayView extends View {
	private final Paint redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint grayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Four stroke-only paints are built once here and reused on every draw. Red, blue and green
	 * have width 2 and gray has width 3.
	 */
	public OverlayView(final Context context) {
		super(context);
		redPaint.setStyle(Paint.Style.STROKE);
		redPaint.setStrokeWidth(2f);
		redPaint.setColor(Color.RED);

		bluePaint.setStyle(Paint.Style.STROKE);
		bluePaint.setStrokeWidth(2f);
		bluePaint.setColor(Color.BLUE);

		greenPaint.setStyle(Paint.Style.STROKE);
		greenPaint.setStrokeWidth(2f);
		greenPaint.setColor(Color.GREEN);

		grayPaint.setStyle(Paint.Style.STROKE);
		grayPaint.setStrokeWidth(3f);
		grayPaint.setColor(Color.GRAY);
	}

	/**
	 * The flags are combined with the non-short-circuit &, so every flag is read on each draw. The
	 * branches are tested in order, so the first one that matches decides what appears.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		// Active test with no prepared frame and no loaded pixels: the frame and circle are shown
		// in red.
		if(CheckCarEngine.testActive & !CarFrameAnalyzer.prepared & !ZoneAnalyzer.pixelsLoaded) {
			canvas.drawRect(CheckCarEngine.gridRect, bluePaint);
			canvas.drawCircle(CheckCarEngine.gridCenterX, CheckCarEngine.gridCenterY, CheckCarEngine.gridRadius, redPaint);
		}
		else if(!CheckCarEngine.cameraIdle & CarFrameAnalyzer.prepared & !ZoneAnalyzer.pixelsLoaded) {
			// Same frame, but with a green circle. This shows while the camera is still busy after
			// preparation and before the engine pixels are loaded.
			canvas.drawRect(CheckCarEngine.gridRect, bluePaint);
			canvas.drawCircle(CheckCarEngine.gridCenterX, CheckCarEngine.gridCenterY, CheckCarEngine.gridRadius, greenPaint);
		}
		else {
			// Reached in every other case, including when testActive is false and nothing is
			// prepared. In that case no bitmap passes its flag check and only gridVisible is
			// cleared. Each bitmap is drawn whole (null source), scaled into its cell.
			if(CarFrameAnalyzer.prepared) 
				canvas.drawBitmap(CheckCarEngine.oilAnalyzer.pixelBitmap, null, CheckCarEngine.cellRects[0], null);
			// balancedBitmap uses cell 3 and region 3 and 4 use cells 4 and 5, so cell index does
			// not follow region number.
			if(CarFrameAnalyzer.balanced)
				canvas.drawBitmap(CheckCarEngine.oilAnalyzer.balancedBitmap, null, CheckCarEngine.cellRects[3], null);
			if(CarFrameAnalyzer.region1Done) 
				canvas.drawBitmap(CheckCarEngine.oilAnalyzer.region1Bitmap, null, CheckCarEngine.cellRects[1], null);
			if(CarFrameAnalyzer.region2Done)
				canvas.drawBitmap(CheckCarEngine.oilAnalyzer.region2Bitmap, null, CheckCarEngine.cellRects[2], null);
			if(CarFrameAnalyzer.region3Found)
				canvas.drawBitmap(CheckCarEngine.oilAnalyzer.region3Bitmap, null, CheckCarEngine.cellRects[4], null);
			if(CarFrameAnalyzer.region4Found)
				canvas.drawBitmap(CheckCarEngine.oilAnalyzer.region4Bitmap, null, CheckCarEngine.cellRects[5], null);
			// The cells from index 6 on hold engineAnalyzer bitmaps, except region6Bitmap in cell
			// 8. Cells 0 to 5 hold oilAnalyzer output.
			if(ZoneAnalyzer.pixelsLoaded)
				canvas.drawBitmap(CheckCarEngine.engineAnalyzer.pixelBitmap, null, CheckCarEngine.cellRects[6], null);
			if(ZoneAnalyzer.zoneFiveFound)
				canvas.drawBitmap(CheckCarEngine.engineAnalyzer.zoneFiveBitmap, null, CheckCarEngine.cellRects[7], null);
			if(CarFrameAnalyzer.region6Found) 
				canvas.drawBitmap(CheckCarEngine.oilAnalyzer.region6Bitmap, null, CheckCarEngine.cellRects[8], null);
			// zoneSixBitmap shares cell 8 with region6Bitmap and, being drawn later, covers it when
			// both flags are set.
			if(ZoneAnalyzer.darkFound)
				canvas.drawBitmap(CheckCarEngine.engineAnalyzer.zoneSixBitmap, null, CheckCarEngine.cellRects[8], null);
			// gridVisible is set as a side effect of drawing and reflects prepared at the last
			// draw.
			if(CarFrameAnalyzer.prepared) {
				// The gray outlines of all nine cells are drawn after the bitmaps, so they sit on
				// top of the images.
				CheckCarEngine.gridVisible = true;
				for(int i = 0; i < 9; i++)
					canvas.drawRect(CheckCarEngine.cellRects[i], grayPaint);
			}
			else {
				CheckCarEngine.gridVisible = false;
			}
		}
	}
}
