/*
 * Turns touch callbacks into small transform matrices applied to a CameraConfirmImageView: a
 * one-finger drag translates, and a two-finger pinch scales about the fingers' midpoint and twists
 * the image. onDown or onMultiDown must come first, because they set the mode and the previous
 * point, distance and angle that later moves are measured against. Each move builds a delta from
 * the previous event only, hands it to the view and clears it; the view accumulates the result and
 * keeps the running scale. matrixChanged is cleared on onDown and set whenever a delta is applied,
 * so the caller can tell whether the gesture moved the image.
 */
package com.linecorp.selfiecon.camera.controller;

import android.graphics.Matrix;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.linecorp.selfiecon.camera.view.CameraConfirmImageView;
import com.linecorp.selfiecon.common.graphics.PointF;
import com.linecorp.selfiecon.infra.LogTag;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class CameraConfirmviewTouchEventController {
	
    protected static final LogObject LOG = LogTag.LOG_CAMERA;
	/**
	 * Pointers closer than this many pixels are ignored for scaling, which keeps tiny distances
	 * out of the distance/previousDistance ratio.
	 */
	private static float MultiPointMinDistance = 10f;
	/**
	 * Limits on the view's total scale; a pinch step that would leave the range 0.1 to 10 is
	 * dropped.
	 */
	private static float SCALE_MAX_LIMIT = 10f;
	private static float SCALE_MIN_LIMIT = 0.1f;
	/**
	 * Holds only the change since the last event; it is reset before each step and again after
	 * being applied.
	 */
	private Matrix deltaMatrix = new Matrix();
    private boolean matrixChanged = false;

	enum TouchState {
		NONE, ONE_POINT, TWO_POINT,
	}
	
	private TouchState mode = TouchState.NONE;

	private PointF previousPoint = new PointF();
	private PointF pivotPoint = new PointF();

	/**
	 * Starts at 1 because it is used as a divisor; onMultiDown replaces it with the real spread.
	 */
	private float previousDistance = 1;
	private float previousRotation = 0;

	public void reset() {
		deltaMatrix.reset();
		mode = TouchState.NONE;
		previousPoint.set(0, 0);
		pivotPoint.set(0, 0);
		previousDistance = 1;
		previousRotation = 0;
	}

	/**
	 * Needs two pointers; for example, points (0,0) and (3,4) give 5.
	 */
	private float calcDistance(MotionEvent msg) {
		float x = msg.getX(0) - msg.getX(1);
		float y = msg.getY(0) - msg.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}


	/**
	 * Midpoint in event coordinates; for example, (100,200) and (300,400) give (200,300).
	 */
	private void calcPivotPoint(PointF pivotPoint, MotionEvent msg) {
		float x = msg.getX(0) + msg.getX(1);
		float y = msg.getY(0) + msg.getY(1);
		pivotPoint.set(x / 2, y / 2);
		if (AppConfig.isDebug()) {
			LOG.info("******calcPivotPoint start*******");
			LOG.info(String.format("p1(%f, %f) p2(%f, %f)", msg.getX(0), msg.getY(0), msg.getX(1), msg.getY(1)));
			LOG.info(String.format("PivotPoint(%f, %f)", x / 2, y / 2));
			LOG.info("******calcPivotPoint end*******");
		}
	}

	/**
	 * Angle of the vector from pointer 1 to pointer 0, in degrees between -180 and 180; for
	 * example, dx 0 and dy 10 give 90.
	 */
	private float calcRotation(MotionEvent msg) {

		double delta_x = (msg.getX(0) - msg.getX(1));
		double delta_y = (msg.getY(0) - msg.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	/**
	 * Resetting after the hand-off stops the same delta from being applied twice.
	 */
	private void applyDeltaMatrix(CameraConfirmImageView cameraConfirmView) {
		cameraConfirmView.applyDeltaMatrix(deltaMatrix);
		cameraConfirmView.invalidate();
		cameraConfirmView.requestLayout();
		deltaMatrix.reset();
        matrixChanged = true;
	}
	
    public boolean isMatrixChanged() {
        return matrixChanged;
    }

	public void onDown(float x, float y) {
		previousPoint.set(x, y);
		mode = TouchState.ONE_POINT;
        matrixChanged = false;
	}

	/**
	 * Only ONE_POINT adds a translation; for example, previous (10,10) and now (15,7) translate by
	 * (5,-3). In other modes an identity delta is still applied, which sets matrixChanged.
	 */
	public boolean onMove(CameraConfirmImageView cameraConfirmView, float x, float y) {

		deltaMatrix.reset();

		if (mode == TouchState.ONE_POINT) {
			float deltaX = x - previousPoint.xPos;
			float deltaY = y - previousPoint.yPos;

			deltaMatrix.postTranslate(deltaX, deltaY);
		}

		// Updated in every mode, so the next drag step is measured from the latest position.
		previousPoint.set(x, y);

		applyDeltaMatrix(cameraConfirmView);

		return false;
	}

	public void onUp(float x, float y) {
		mode = TouchState.NONE;
	}

	/**
	 * Enters TWO_POINT only when the fingers are more than 10 pixels apart; the pivot is shifted
	 * by the view's left and top into view-local coordinates. The rotation baseline is recorded
	 * either way.
	 */
	public void onMultiDown(CameraConfirmImageView cameraView, MotionEvent msg) {
		if (cameraView != null) {
			previousDistance = calcDistance(msg);
			if (previousDistance > MultiPointMinDistance) {
				calcPivotPoint(pivotPoint, msg);
				pivotPoint.offset(-cameraView.getLeft(), -cameraView.getTop());
				mode = TouchState.TWO_POINT;
			}
			previousRotation = calcRotation(msg);
		}
	}

	/**
	 * Ends in NONE rather than ONE_POINT, so a remaining finger does not drag until a new onDown.
	 */
	public void onMultiUp() {
		mode = TouchState.NONE;
	}

	public boolean onMultiScroll(CameraConfirmImageView cameraConfirmView, MotionEvent msg) {
		if (cameraConfirmView == null) {
			return false;
		}

		deltaMatrix.reset();

		if (mode == TouchState.TWO_POINT) {
			float distance = calcDistance(msg);
			if (distance > MultiPointMinDistance) {


				// Example: scale 2, distance 150, previous 100 gives a step of 1.5 and a total of
				// 3, which is within limits. A total of 12 would skip the scale, but
				// previousDistance still moves on.
				float finalS = cameraConfirmView.getCurrentScale();
				float deltaScale = distance / previousDistance;
				finalS *= deltaScale;

				if (finalS <= SCALE_MAX_LIMIT && finalS >= SCALE_MIN_LIMIT) {
					deltaMatrix.postScale(deltaScale, deltaScale, pivotPoint.xPos, pivotPoint.yPos);
					cameraConfirmView.setCurrentScale(finalS);
				}
				
				previousDistance = distance;
			}
			
			float rotaion = calcRotation(msg);
			// With more than two pointers, no rotation is applied and the baseline angle stays
			// unchanged.
			if (msg.getPointerCount() == 2) {
				float deltaRatation = rotaion - previousRotation;
				// rotate around the view's scaled center, offset by the current translation
				 float[] values = new float[9];
				 deltaMatrix.getValues(values);
				 // These are this step's values only; after a 1.5 scale about pivot (100,100), tx
				 // and ty are -50, and a 400x300 view rotates about (250,175). With no scale step,
				 // the rotation is about the view centre.
				 float tx = values[2];
				 float ty = values[5];
				 float sx = values[0];
				 float sy = values[4];
				
				 float xc = (cameraConfirmView.getWidth() / 2) * sx;
				 float yc = (cameraConfirmView.getHeight() / 2) * sy;
				deltaMatrix.postRotate(deltaRatation, tx+xc, ty+yc);
				previousRotation = rotaion;
			}			

			// Applied in TWO_POINT even when neither scale nor angle changed; the method returns
			// true in every non-null case.
			applyDeltaMatrix(cameraConfirmView);
		}
		return true;
	}
}
