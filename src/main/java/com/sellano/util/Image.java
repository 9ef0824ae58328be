package com.sellano.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap helpers.
 */
public class Image {
	/**
	 * Returns a copy of bm scaled by scale in both directions.
	 */
	public static Bitmap zoomImg(Bitmap bm, float scale) {
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// Filtering smooths the result; scale 0.5 turns a 200x100 bitmap into 100x50.
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}
}
