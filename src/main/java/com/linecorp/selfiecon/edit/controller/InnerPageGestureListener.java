/*
 * Turns touches on the pager's sticker views into pan and pinch updates of the touched view's
 * scale matrix. onTouch passes each event to a GestureDetector for one-finger scrolls, taps and
 * double taps, then to switchTouchEvent, which follows pointer down and up changes for two-finger
 * pinches. Both paths give coordinates to a ScreenScaleCalculator and push its matrix back to
 * currentStickerView. The coordinate, midpoint and distance fields carry state from one event to
 * the next. setController must be called before a single tap is confirmed.
 */
package com.linecorp.selfiecon.edit.controller;

import android.content.Context;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.linecorp.selfiecon.common.graphics.PointF;
import com.linecorp.selfiecon.common.graphics.Size;
import com.linecorp.selfiecon.edit.screenscale.ScreenScaleCalculator;
import com.linecorp.selfiecon.edit.sticker.StickerView;
import com.linecorp.selfiecon.edit.view.StickerViewPager;

public class InnerPageGestureListener extends GestureDetector.SimpleOnGestureListener
		implements View.OnTouchListener {

	/**
	 * SINGLE is one finger, MULTI_DOWN a pinch in progress, and MULTI_UP means a pointer was
	 * lifted and prevCoord must be reset on the next event.
	 */
	private enum MultiTouchType {
		SINGLE, MULTI_DOWN, MULTI_UP
	}

	private StickerEditController controller;

	private final GestureDetector gestureDetector;

	private MultiTouchType multiTouch = MultiTouchType.SINGLE;

	private final ScreenScaleCalculator scaleCalculator;

	private PointF prevMidCoord = new PointF();
	private float prevDist = 1.0f;

	private PointF currCoord = new PointF();
	private PointF prevCoord = new PointF();

	private StickerView currentStickerView;

	public InnerPageGestureListener(Context context,
			StickerViewPager stickerViewPager) {
		stickerViewPager.setInnerPageGestureListener(this);
		gestureDetector = new GestureDetector(context, this);
		// Long press is off, so a held finger goes on producing scroll callbacks instead of a
		// long-press callback.
		gestureDetector.setIsLongpressEnabled(false);
		scaleCalculator = new ScreenScaleCalculator(new CalculatorHolderImpl());
	}
	
	public void setController(StickerEditController controller) {
		this.controller = controller;
	}

	private void setCurrentStickerView(StickerView stickerView) {
		currentStickerView = stickerView;
		// Each touch rebinds the calculator to the touched view's matrix, so pans and pinches act
		// on the page actually under the finger.
		scaleCalculator.setCurrentScaleMatrix(currentStickerView
				.getScaleMatrix());
	}

	public ScreenScaleCalculator.ScrollLimitType getPageScrollLimit() {
		return scaleCalculator.getScrollLimit();
	}

	/*
	 * OnTouchListener
	 */
	@Override
	public boolean onTouch(View v, MotionEvent evt) {

		setCurrentStickerView((StickerView) v);

		currCoord.set(evt.getX(), evt.getY());

		// After a finger lifts, the remaining finger can be far from the last stored point;
		// resetting prevCoord here stops onScroll from seeing that gap as a jump.
		if (multiTouch == MultiTouchType.MULTI_UP) {
			prevCoord.set(currCoord.xPos, currCoord.yPos);
			multiTouch = MultiTouchType.SINGLE;
		}

		// The detector runs first and prevCoord is updated only afterwards, so onScroll compares
		// the current event with the previous one.
		boolean retval = gestureDetector.onTouchEvent(evt);

		switchTouchEvent(evt);

		prevCoord.set(currCoord.xPos, currCoord.yPos);
		return retval;

	}

	private void switchTouchEvent(MotionEvent evt) {
		// ACTION_MASK strips the pointer index bits so that POINTER_DOWN and POINTER_UP match for
		// any finger.
		switch (evt.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			if (multiTouch == MultiTouchType.MULTI_DOWN) {
				onMultiScroll(evt);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onMultiUp(evt);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			onMultiDown(evt);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			onUp(evt);
			break;
		}
	}
	
	/*
	 * OnGestureListener
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the gesture, which the detector needs before it delivers later
		// scroll and tap callbacks.
		return true;
	}

	private void onMultiDown(MotionEvent e) {
		if (e.getPointerCount() >= 2) {
			multiTouch = MultiTouchType.MULTI_DOWN;
			prevDist = spacing(e);
			// prevDist is stored whatever its value, but the midpoint is refreshed only when the
			// fingers are more than 10 px apart, otherwise the old midpoint remains.
			if (prevDist > 10f) {
				prevMidCoord = midPointF(e);
				return;
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		boolean retval = false;

		// Only a single pointer pans here; two-finger movement is handled by onMultiScroll from
		// switchTouchEvent.
		if (e2.getPointerCount() <= 1) {
			currCoord.set(e2.getX(), e2.getY());
			scaleCalculator.onScroll(prevCoord, currCoord);
			currentStickerView.updateScaleMatrix(scaleCalculator
					.getCurrentScaleMatrix());
			retval = true;
		}

		return retval;
	}

	public boolean onMultiScroll(MotionEvent e2) {

		if (e2.getPointerCount() >= 2) {
			PointF currMidCoord = midPointF(e2);
			float currDist = spacing(e2);
			// The previous and current midpoints and finger distances go to the calculator; the
			// current values then become the baseline for the next move event.
			scaleCalculator.onMultiScroll(prevMidCoord, currMidCoord, prevDist,
					currDist);
			currentStickerView.updateScaleMatrix(scaleCalculator
					.getCurrentScaleMatrix());
			prevMidCoord = currMidCoord;
			prevCoord.set(prevMidCoord.xPos, prevMidCoord.yPos);
			prevDist = currDist;
		}
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return controller.onSingleTapConfirmedByPager(e);
	}

	private void onUp(MotionEvent e) {
		// Reached for both ACTION_UP and ACTION_CANCEL, so an interrupted gesture ends the
		// calculator's gesture in the same way as a lift.
		scaleCalculator.onUp();
	}

	private void onMultiUp(MotionEvent e) {
		multiTouch = MultiTouchType.MULTI_UP;
	}

	/*
	 * GestureDetector.OnDoubleTapListener
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		currentStickerView.onDoubleTap(e);
		return true;
	}

	private static PointF midPointF(MotionEvent e) {
		// Only pointers 0 and 1 are used, so extra fingers are ignored; e.g. (0,0) and (100,50)
		// give midpoint (50,25).
		float x = e.getX(0) + e.getX(1);
		float y = e.getY(0) + e.getY(1);
		return new PointF(x / 2f, y / 2f);
	}

	// 인수로 입력된 두 손가락 간의 길이를 계산하는 메소드
	private static float spacing(MotionEvent event) {
		// Euclidean distance between pointers 0 and 1, e.g. (0,0) and (30,40) give 50.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Gives the calculator zero margins, a 1:1 aspect ratio and the current view's size, or 0 when
	 * no view has been touched yet; previewSize is one reused object updated on each call.
	 */
	private class CalculatorHolderImpl implements ScreenScaleCalculator.CalculatorHolder {

		private Size previewSize = new Size();

		@Override
		public int getLeftMargin() {
			return 0;
		}

		@Override
		public int getTopMargin() {
			return 0;
		}

		@Override
		public Size getPreviewSize() {
			if (currentStickerView != null) {
				previewSize.set(currentStickerView.getWidth(),
						currentStickerView.getHeight());
			}
			return previewSize;
		}

		@Override
		public float getCurrentAspectRatio() {
			return 1f;
		}

		@Override
		public int getWidth() {
			return currentStickerView == null ? 0 : currentStickerView
					.getWidth();
		}

		@Override
		public int getHeight() {
			return currentStickerView == null ? 0 : currentStickerView
					.getHeight();
		}
	}
}
