/*
 * Maps between a fixed edit space 640 units wide and screen pixels, where the edit area starts
 * below a top layout that is editTopLayoutHeight pixels tall. setContext must run first to load
 * the screen width and the offset into static fields that every conversion shares; until then the
 * width is zero. Going to the screen scales and then shifts down, and going to fixed undoes this
 * in reverse order.
 */
package com.linecorp.lineselfie.android.helper;

import android.content.Context;
import android.graphics.Matrix;
import android.view.Display;
import android.view.WindowManager;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.common.graphics.Point;
import com.linecorp.lineselfie.android.common.graphics.PointF;

public class CoordConverter {
	private static final float FIXED_SIZE = 640;
	
	public static float screenWidth;
	
	public static int editTopLayoutHeight;
	
	public static void setContext(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = ScreenSizeHelper.getScreenSize(display).width;
		editTopLayoutHeight = context.getResources().getDimensionPixelSize(
				R.dimen.edit_top_layout_height);
	}
	
	public static Point convertToEditScreenRerative(Point fixedPoint) {
		Point actualPoint = new Point(fixedPoint);
		
		// On a screen 1280 pixels wide the scale is 2, so fixed (100, 200) becomes (200, 400 +
		// editTopLayoutHeight).
		float scale = screenWidth / FIXED_SIZE;
		actualPoint.x *= scale;
		actualPoint.y *= scale;
		actualPoint.y += editTopLayoutHeight;

		return actualPoint;
	}

	public static Point convertToFixed(Point actualPoint) {
		Point fixedPoint = new Point(actualPoint);
		
		fixedPoint.y -= editTopLayoutHeight;
		
		float scale = FIXED_SIZE / screenWidth;
		fixedPoint.x *= scale;
		fixedPoint.y *= scale;
		return fixedPoint;
	}
	
	public static Matrix convertToEditScreenRerative(Matrix fixedMatrix) {
		Matrix actualMatrix = new Matrix(fixedMatrix);
		
		float scale = screenWidth / FIXED_SIZE;
		actualMatrix.postScale(scale, scale);
		actualMatrix.postTranslate(0, editTopLayoutHeight);
		
		return actualMatrix;
	}

	public static Matrix convertToFixed(Matrix actualMatrix) {
		Matrix fixedMatrix = new Matrix(actualMatrix);
		
		float scale = FIXED_SIZE / screenWidth;
		// The translation must come before the scale here: the offset is in screen pixels, so it
		// has to be removed before the scale changes units.
		fixedMatrix.postTranslate(0, -editTopLayoutHeight);
		fixedMatrix.postScale(scale, scale);
		
		return fixedMatrix;
	}
	
	/**
	 * Scales only, with no vertical offset, so it suits lengths or x values rather than y
	 * positions.
	 */
	public static float convertToFixed(float x) {
		float fixedX = x;
		float scale = FIXED_SIZE / screenWidth;
		fixedX *= scale;
		return fixedX;
	}
	
	public static PointF convertToFixed(PointF actualPoint) {
		PointF fixedPoint = new PointF(actualPoint);

		fixedPoint.yPos -= editTopLayoutHeight;

		float scale = FIXED_SIZE / screenWidth;
		fixedPoint.xPos *= scale;
		fixedPoint.yPos *= scale;
		
		return fixedPoint;
	}
}
