/*
 * A container that lets the user drag an inner view up and down by its top margin. Once the view
 * is pinned at the top, it passes further vertical drags and flings to the inner content through a
 * DoubleScrollListener. Touches reach one GestureDetectorCompat from both onInterceptTouchEvent
 * and onTouchEvent, and onScroll decides on each move whether to change the margin or scroll the
 * content. onUp and onFling snap the margin to one of three stops through animateScrollView, which
 * runs a MarginAnimation and calls exitStart and exitEnd when the target is the screen height. The
 * listener must be set before any touch or enter call.
 */
package com.linecorp.selfiecon.widget;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.utils.ResourceUtils;
import com.linecorp.selfiecon.utils.ScreenSizeHelper;
import com.linecorp.selfiecon.utils.anim.EndAnimationListener;

public class DoubleScrollLayout extends RelativeLayout implements
		GestureDetector.OnGestureListener {
	public interface DoubleScrollListener {

		public void scrollBy(int x, int y);

		public int getScrollY();

		public View getInnerView();

		public void exitStart();

		public void exitEnd();

		public void fling(int velocity);

	}

	public DoubleScrollLayout(Context context) {
		super(context);
		init();
	}

	public DoubleScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DoubleScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private boolean scrollable = true;
	private boolean isTopMarginChanging = false;
	private boolean isScrollableAnimating = false;
	private GestureDetectorCompat gestureDetector;
	private int topMarginLimit;
	private DoubleScrollListener doubleScrollListener;
	private boolean hold;

	private void init() {
		gestureDetector = new GestureDetectorCompat(this.getContext(), this);
		gestureDetector.setIsLongpressEnabled(false);
		// The highest allowed position is the negated shadow height, so a fully raised inner view
		// has a negative top margin.
		topMarginLimit = -(int) ResourceUtils
				.getDimension(R.dimen.detail_share_scroll_bg_shadow_height);
	}

	public void setDoubleScrollListener(
			DoubleScrollListener doubleScrollListener) {
		this.doubleScrollListener = doubleScrollListener;
	}

	/**
	 * Puts the inner view just below the screen and animates it up to cover heightRation of the
	 * screen height; e.g. with a height of 1920 and 0.5 the margin runs from 1920 to 960.
	 */
	public void enter(float heightRation) {
		RelativeLayout.LayoutParams lp = (LayoutParams) doubleScrollListener
				.getInnerView().getLayoutParams();
		lp.topMargin = ScreenSizeHelper.getScreenHeight();
		animateScrollView(ScreenSizeHelper.getScreenHeight(),
				ScreenSizeHelper.getScreenHeight() * (1 - heightRation));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();

		// The detector sees each intercepted event so that a drag starting over a child can be
		// taken over; once this returns true, the rest of the gesture goes to onTouchEvent.
		boolean ret = gestureDetector.onTouchEvent(ev);
		// Never intercept the down event so that children still receive the
		// start of the gesture.
		if (action == MotionEvent.ACTION_DOWN) {
			ret = false;
		}

		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();

		boolean isEndAction = false;
		if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			isEndAction = true;
		}

		// GestureDetector has no release callback, so an unconsumed up or cancel is settled by
		// onUp here.
		boolean ret = gestureDetector.onTouchEvent(ev);
		if (!ret && isEndAction) {
			ret = onUp(ev);
		}

		return ret;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Claiming the down event keeps the rest of the gesture coming to this view when no child
		// takes it.
		return true;
	}

	/**
	 * A touch counts as inside when it lies below the inner view's top margin in this layout's
	 * coordinates; the bottom and sides are not checked.
	 */
	private boolean isEventInsideInnerView(MotionEvent e) {

		LayoutParams lp = (LayoutParams) doubleScrollListener.getInnerView()
				.getLayoutParams();

		if (e.getY() > lp.topMargin) {
			return true;
		}

		return false;
	}

	public boolean onUp(MotionEvent e) {

		LayoutParams lp = (LayoutParams) doubleScrollListener.getInnerView()
				.getLayoutParams();

		// A release above the inner view that did not end a margin drag slides the view away; if
		// the last move scrolled the content, nothing snaps.
		if (!isEventInsideInnerView(e) && !isTopMarginChanging) {
			triggerExit();
			this.isTopMarginChanging = false;
			return true;
		} else if (scrollable) {
			this.isTopMarginChanging = false;
			return false;
		}

		this.isTopMarginChanging = false;

		// Snap stops, e.g. for a screen height of 1920: a margin above 1280 exits, one below 480
		// goes to the top limit, and anything else settles at 960.
		int screenHeight = ScreenSizeHelper.getScreenHeight();
		float animateValue;
		if (lp.topMargin > screenHeight * 2 / 3) {
			animateValue = screenHeight;
		} else if (lp.topMargin < screenHeight / 4) {
			animateValue = topMarginLimit;
		} else {
			animateValue = screenHeight / 2;
		}

		animateScrollView(lp.topMargin, animateValue);

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Only moves below the inner view's top, or moves continuing a margin drag, are handled;
		// mostly horizontal moves and moves during a snap animation are ignored.
		if (isEventInsideInnerView(e2) || isTopMarginChanging) {

			if (Math.abs(distanceX) > Math.abs(distanceY)) {
				return false;
			} else if (isScrollableAnimating) {
				return false;
			}

			LayoutParams lp = (LayoutParams) doubleScrollListener
					.getInnerView().getLayoutParams();

			// The content scrolls instead of the margin when the view is at its top limit, the
			// finger is below the title height, and the content is already scrolled or the finger
			// moves up (positive distanceY). holdPosition(true) forces content scrolling.
			if ((lp.topMargin <= topMarginLimit)

			&& (e2.getY() > lp.topMargin
					+ ResourceUtils
							.getDimension(R.dimen.detail_share_title_height)

			&& (doubleScrollListener.getScrollY() > 0 || distanceY > 0))

			|| hold) {
				scrollable = true;
				doubleScrollListener.scrollBy(0, (int) (distanceY));
			} else {
				scrollable = false;
				this.isTopMarginChanging = true;
				// Subtracting distanceY moves the view with the finger; e.g. a 30 px upward move
				// from margin 500 gives 470, clamped at topMarginLimit.
				lp.topMargin -= distanceY;
				if (lp.topMargin < topMarginLimit) {
					lp.topMargin = topMarginLimit;
				}

				// Setting the params back requests a new layout for the changed margin.
				doubleScrollListener.getInnerView().setLayoutParams(lp);
			}
			invalidate();
			return true;
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (isEventInsideInnerView(e2)) {
			if (scrollable || hold) {
				// Negated because an upward finger speed is negative here, while moving the
				// content forward takes a positive velocity.
				doubleScrollListener.fling((int) -velocityY);
			} else {
				LayoutParams lp = (LayoutParams) doubleScrollListener
						.getInnerView().getLayoutParams();
				int screenHeight = ScreenSizeHelper.getScreenHeight();
				float animateValue;
				// An upward fling from the upper half raises the view, and a downward fling from
				// the lower half exits. Any other case, including a margin exactly at half,
				// settles at half the screen.
				if (lp.topMargin < screenHeight / 2 && velocityY < 0) {
					animateValue = topMarginLimit;
				} else if (lp.topMargin > screenHeight / 2 && velocityY > 0) {
					animateValue = screenHeight;
				} else {
					animateValue = screenHeight / 2;
				}
				this.isTopMarginChanging = false;
				animateScrollView(lp.topMargin, animateValue);
			}
			return true;
		}
		return false;
	}

	/**
	 * Animates the inner view down to the screen height, which animateScrollView treats as an
	 * exit.
	 */
	public void triggerExit() {
		float animateValue = ScreenSizeHelper.getScreenHeight();
		LayoutParams lp = (LayoutParams) doubleScrollListener.getInnerView()
				.getLayoutParams();
		animateScrollView(lp.topMargin, animateValue);
	}

	/**
	 * While held, drags and flings inside the inner view always go to its content and the margin
	 * stays still.
	 */
	public void holdPosition(boolean hold) {
		this.hold = hold;
	}

	public void animateScrollViewToTop() {
		LayoutParams lp = (LayoutParams) doubleScrollListener.getInnerView()
		.getLayoutParams();
		float animateValue = topMarginLimit;
		animateScrollView(lp.topMargin, animateValue);
	}

	/**
	 * Only one animation runs at a time, and calls made while it runs are dropped. The flag is
	 * cleared in onAnimationEnd, or at once when no animation is started.
	 */
	private void animateScrollView(float from, float to) {
		if (!isScrollableAnimating) {
			isScrollableAnimating = true;
		} else {
			return;
		}

		// Only a target equal to the screen height counts as an exit and fires the exit callbacks.
		final boolean isEndShare = (to == ScreenSizeHelper.getScreenHeight());

		// A view already at or below the screen bottom has nowhere to go, so exitEnd is called
		// directly without exitStart.
		if ((from >= ScreenSizeHelper.getScreenHeight())
				&& (isEndShare)) {
			isScrollableAnimating = false;
			doubleScrollListener.exitEnd();
		} else {
			Animation shareInner = new MarginAnimation(
					doubleScrollListener.getInnerView(), from, to);
			shareInner.setAnimationListener(new EndAnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					if (isEndShare) {
						doubleScrollListener.exitStart();
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					isScrollableAnimating = false;

					if (isEndShare) {
						doubleScrollListener.exitEnd();
					}
				}
			});

			doubleScrollListener.getInnerView().startAnimation(shareInner);
		}
	}

	/**
	 * Animates a view's top margin between two values with deceleration, 200 ms by default; the
	 * view's params must be RelativeLayout.LayoutParams.
	 */
	public static class MarginAnimation extends Animation {
		public static final int DEFAULT_DURATION = 200;
		private View mView;
		private float mToValue;
		private float mFromValue;

		public MarginAnimation(View v, float fromValue, float toValue) {
			init(v, fromValue, toValue, DEFAULT_DURATION);
		}

		public MarginAnimation(View v, float fromValue, float toValue,
				long duration) {
			init(v, fromValue, toValue, duration);
		}

		private void init(View v, float fromValue, float toValue, long duration) {
			this.mView = v;
			this.mToValue = toValue;
			this.mFromValue = fromValue;
			setDuration(duration);
			setInterpolator(new DecelerateInterpolator());
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {

			// Linear blend of the two ends by interpolated time; e.g. from 1920 to 960 at 0.25
			// gives 1680, truncated to an int margin.
			float offsetVal = mFromValue + (mToValue - mFromValue)
					* interpolatedTime;

			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mView
					.getLayoutParams();

			// The margin is written and a layout requested on each frame, so the view really moves
			// and the last frame leaves the margin at the target.
			p.topMargin = (int)offsetVal;
			mView.requestLayout();

		}
	}
}
