/*
 * Converts sticker coordinates, matrices and lengths between a fixed 640-unit reference space and
 * the edit screen's pixel space. Going to the screen, values are scaled by screenWidth/640 and
 * then moved down by the top layout height; going back, the same steps run in reverse order.
 * setContext must run before any conversion because it fills the two static fields every method
 * reads; until then screenWidth is 0, so the screen-bound scale is 0 and the fixed-bound scale is
 * infinite.
 */
package com.linecorp.selfiecon.edit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.view.Display;
import android.view.WindowManager;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.common.graphics.Point;
import com.linecorp.selfiecon.common.graphics.PointF;
import com.linecorp.selfiecon.utils.ScreenSizeHelper;

public class CoordConverter {
	
	//640x640px기준으로 리소스정보 등 추출
	//EditActivity블럭에서만 스크린 크기가 640x640내외라고 가정
	private static final float FIXED_SIZE = 640;
	
	public static float screenWidth;
	
	public static int editTopLayoutHeight;

	public static void setContext(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		screenWidth = ScreenSizeHelper.getScreenSize(display).width;
		
		Resources res = context.getResources();
		editTopLayoutHeight = res.getDimensionPixelSize(R.dimen.edit_top_layout_height);
	}
	
	public static Point convertToEditScreenRerative(Point fixedPoint){
		Point scaledPoint = new Point(fixedPoint);
		// Example: with screenWidth 1080 the scale is 1.6875, so (100, 200) becomes (168, 337)
		// before the y offset, because the int cast truncates 168.75 and 337.5.
		float scale = screenWidth/FIXED_SIZE;
		scaledPoint.x = (int)(scaledPoint.x*scale);
		scaledPoint.y = (int)(scaledPoint.y*scale);
		
		//코스튬스티커 좌표는 편집화면 전체에 대한 상대좌표이므로, 편집화면 상단 ui높이만큼 보정해준다
		scaledPoint.y += editTopLayoutHeight;
		
		return scaledPoint;
	}

	/**
	 * Undoes convertToEditScreenRerative in reverse order: the offset is removed in screen pixels
	 * before scaling; truncation on both legs can lose a unit on a round trip.
	 */
	public static Point convertToFixed(Point screenRelativePoint){
		Point fixedPoint = new Point(screenRelativePoint);
		//코스튬스티커 좌표는 편집화면 전체에 대한 상대좌표이므로, 편집화면 상단 ui높이만큼 보정해준다
		fixedPoint.y-=editTopLayoutHeight;
		float scale = FIXED_SIZE/screenWidth;
		fixedPoint.x = (int)(fixedPoint.x*scale);
		fixedPoint.y = (int)(fixedPoint.y*scale);
		
		return fixedPoint;
	}
	
	public static Matrix convertToEditScreenRerative(Matrix fixedMatrix){
		//TODO edit 스크린 크기가 640x640이라는것이 전제조건
		Matrix scaledMatrix = new Matrix(fixedMatrix);
		float scale = screenWidth/FIXED_SIZE;
		// Scaling is applied before the translation so the top offset stays in unscaled screen
		// pixels, matching the Point version.
		scaledMatrix.postScale(scale, scale);
		scaledMatrix.postTranslate(0, editTopLayoutHeight);
		return scaledMatrix;
	}
	
	public static Matrix convertToFixed(Matrix screenRelativeMatrix){
		//TODO edit 스크린 크기가 640x640이라는것이 전제조건
		Matrix fixedMatrix= new Matrix(screenRelativeMatrix);
		float scale = FIXED_SIZE/screenWidth;
		// Translating before scaling is the inverse of the screen-bound order, so the offset is
		// removed while still in screen pixels.
		fixedMatrix.postTranslate(0, -editTopLayoutHeight);
		fixedMatrix.postScale(scale, scale);
		return fixedMatrix;		
	}
	

	/**
	 * Converts a length only, so no top offset applies; used for distances or sizes rather than
	 * positions.
	 */
	public static float convertToFixed(float screenRelativeValue){
		float scale = FIXED_SIZE/screenWidth;
		float fixedValue = screenRelativeValue*scale;
		return fixedValue;		
	}
	
	/**
	 * Float variant of the Point conversion: same order, but fractions are kept instead of
	 * truncated.
	 */
	public static PointF convertToFixed(PointF pointf) {
		PointF res = new PointF(pointf);
		// 코스튬스티커 좌표는 편집화면 전체에 대한 상대좌표이므로, 편집화면 상단 ui높이만큼 보정해준다
		res.yPos -= editTopLayoutHeight;
		float scale = FIXED_SIZE / screenWidth;
		res.xPos = res.xPos * scale;
		res.yPos = res.yPos * scale;
		return res;
	}

}
