package com.cyravio.checkcarengine.pro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import java.io.ByteArrayOutputStream;

/**
 * Photos made for the tests at the camera's picture size (1280x960): paper with an oil spot drawn
 * as discs, placed by fractions of the part of the photo that the grid shows (cropRect, set by
 * newTest), so that fraction 0.5, 0.5 is the grid's centre.
 */
final class Photos {
	static final int FRONT_PAPER = 0xFFEBEBE6, BACK_PAPER = 0xFFFAF5EB;

	private final Bitmap bitmap = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
	private final Canvas canvas = new Canvas(bitmap);

	Photos(int paper) {
		canvas.drawColor(paper);
	}

	/** A disc of the given colour, centre and radius as fractions of the grid's crop. */
	Photos disc(float x, float y, float radius, int color) {
		Rect crop = CheckCarEngine.cropRect;
		Paint paint = new Paint();
		paint.setColor(color);
		canvas.drawCircle(crop.left + x * crop.width(), crop.top + y * crop.height(), radius * crop.width(), paint);
		return this;
	}

	/** Small square dots on a lattice inside a centred disc of the given radius. */
	Photos dots(float radius, int color) {
		Rect crop = CheckCarEngine.cropRect;
		Paint paint = new Paint();
		paint.setColor(color);
		float cx = crop.exactCenterX(), cy = crop.exactCenterY(), r = radius * crop.width();
		for (float dx = -r; dx <= r; dx += 40) {
			for (float dy = -r; dy <= r; dy += 40) {
				if (dx * dx + dy * dy < r * r) {
					canvas.drawRect(cx + dx, cy + dy, cx + dx + 16, cy + dy + 16, paint);
				}
			}
		}
		return this;
	}

	/** A spot in front light centred at x, y: dark core, lighter ring with a darker outer band. */
	static Photos front(float x, float y, float size) {
		return new Photos(FRONT_PAPER).disc(x, y, 0.30f * size, 0xFF78695A).disc(x, y, 0.25f * size, 0xFFAE9C84)
				.disc(x, y, 0.12f * size, 0xFF463F38);
	}

	/** The same spot in back light: a pale halo, a yellow ring and a dark core with particles. */
	static Photos back() {
		return new Photos(BACK_PAPER).disc(0.5f, 0.5f, 0.36f, 0xFFEBDEA0).disc(0.5f, 0.5f, 0.28f, 0xFFD2B978)
				.disc(0.5f, 0.5f, 0.12f, 0xFF8C7D64).dots(0.1f, 0xFF0A0A0A);
	}

	/** The photo dimmed to the given share of its light. */
	Photos dim(float share) {
		Paint paint = new Paint();
		paint.setColor(Math.round(255 * (1 - share)) << 24);
		canvas.drawPaint(paint);
		return this;
	}

	/** Light falling off across the grid's crop, from full on one side to the given share on the other. */
	Photos shade(float share) {
		Rect crop = CheckCarEngine.cropRect;
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(crop.left, 0, crop.right, 0, 0, Math.round(255 * (1 - share)) << 24, Shader.TileMode.CLAMP));
		canvas.drawPaint(paint);
		return this;
	}

	byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
