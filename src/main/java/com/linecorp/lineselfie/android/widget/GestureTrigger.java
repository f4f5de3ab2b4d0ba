/*
 * Keeps one view's image transform in step with touch input: one-finger drags become translations,
 * two-finger spreads become scales around the fingers' midpoint, and double taps or pinch releases
 * run short step animations. Each touch event goes to the platform gesture detector, then the
 * pinch tracker, then the drag tracker; all of them share the pointer positions, the pivot and the
 * isPinching and isAnimationing flags. Matrices come from a CoreMatrix instance that must be given
 * the layout and bitmap through callOnLayout and callSetImageBitmap. Results go out through
 * OnGestureTriggerListener, which may be null.
 */
package com.linecorp.lineselfie.android.widget;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureTrigger extends GestureDetector.SimpleOnGestureListener {

	private static final float MIN_PINCH_DISTANCE = 1f;
	private static final int SCALE_ANIMATION_LEVEL = 5;

	/**
	 * Holds the image and layout state; every matrix this class hands out is built here.
	 */
	private CoreMatrix coreMatrix = new CoreMatrix();
	private GestureDetector gestureDetector = new GestureDetector(this);

	private OnGestureTriggerListener onGestureTriggerListener = null;

	private PointF previousPos = new PointF(0,0);
	private PointF currentPos = new PointF(0,0);
	private PointF translate = new PointF(0,0);
	private boolean isDragging = false;

	private float startPinchDistance = 0f;
	private float prevPinchDistance = 0f;
	/**
	 * Shared by pinch scaling, double-tap zoom and the animations: the finger midpoint for a
	 * pinch, or the tap point for a double tap.
	 */
	private PointF pivot = new PointF(0,0);
	private float scale = 1f;
	private boolean isPinching = false;
	private boolean isAnimationing = false;
	private View view = null;

	/**
	 * Never read or written inside this class; only its package-private access lets other code
	 * reach it.
	 */
	boolean doubleTabZoomed = false;

	public GestureTrigger(View setVeiw, OnGestureTriggerListener listener) {
		this.view = setVeiw;
		this.onGestureTriggerListener = listener;
	}

	/**
	 * While an animation runs, every event is dropped, including those for the tap detector, so a
	 * gesture can't fight the animated scale. Pinch handling runs before drag handling because the
	 * drag step reads the isPinching flag that the pinch step sets for this same event.
	 */
	public void callOnTouch(MotionEvent event){
		if(true != isAnimationing){
			gestureDetector.onTouchEvent(event);
			pinchDetector(event);
			dragDetector(event);
		}
	}
	public void callOnLayout(boolean changed, int left, int top, int right, int bottom){
		coreMatrix.callOnLayout(changed, left, top, right, bottom);
	}
	public void callSetImageBitmap(Bitmap bm){
		coreMatrix.callSetImageBitmap(bm);
	}
	public void initMatrix(){
		coreMatrix.initialize();
	}

	public boolean isDragging(){
		return isDragging;
	}
	public boolean isPinching(){
		return isPinching;
	}
	public boolean isAnimationing(){
		return isAnimationing;
	}
	public boolean isScaled(){
		return coreMatrix.isScaled();
	}

	public Matrix getMatrix(){
		return coreMatrix.getMatrix();
	}

	/**
	 * Passes true as the third argument, as the live pinch does; the animation steps pass false.
	 */
	public Matrix getScaleMatrix(float zoom, PointF foucs) {
		Matrix matrix = coreMatrix.getScaleMatrix(zoom, foucs, true);
		return matrix;
	}

	public float getScale(){
		return coreMatrix.getExistScale();
	}

	public RectF getRect(){
		return coreMatrix.getRect();
	}

///////////////////////////////////////////////////////////////////
//////////////Drag//////////////
	private void initDrag(MotionEvent event){
		previousPos.set(event.getX(), event.getY());
		currentPos.set(event.getX(), event.getY());
		translate.set(0, 0);
	}
	private void dragDetector(MotionEvent event){
		int actinoType = event.getAction();
		switch(actinoType & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			initDrag(event);
			isDragging = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			initDrag(event);
			isDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			currentPos.set(event.getX(), event.getY());
			// Translation is applied only when no pinch is running. previousPos is still updated
			// afterwards, so the image doesn't jump by the whole finger travel when the pinch
			// ends.
			if(false == isPinching){
				pinch();
			}
			previousPos.set(currentPos.x, currentPos.y);
			break;
		}
	}
	/**
	 * Despite its name this applies a translation: the move's delta (dx, dy) is sent as a matrix,
	 * and then isDragging records whether CoreMatrix reports room to move in the horizontal
	 * direction. When dx is zero, isDragging keeps its previous value.
	 */
	private void pinch(){
		float dx = currentPos.x-previousPos.x;
		float dy = currentPos.y-previousPos.y;
		translate.set(dx, dy);
		Matrix matrix = coreMatrix.getTranslateMatrix(translate);
		if(null != onGestureTriggerListener){
			onGestureTriggerListener.onTranslate(matrix);
		}
		if(0f>dx){
			float gap = coreMatrix.getCanDragToLeft(dx);
			if(0f == gap){
				isDragging = false;
			}else{
				isDragging = true;
			}
		}else if(0f<dx){
			float gap = coreMatrix.getCanDragToRight(dx);
			if(0f == gap){
				isDragging = false;
			}else{
				isDragging = true;
			}
		}
	}

///////////////////////////////////////////////////////////////////
//////////Pinch///////////////
	private void initPinch(MotionEvent event){
		// Called before each new sequence of scale ratios, because every ratio below is measured
		// against startPinchDistance and not against the previous step.
		coreMatrix.prepareToScale();
		scale = 1f;
		startPinchDistance = 0f;
		prevPinchDistance = 0f;
	}
	private void pinchDetector(MotionEvent event){
		int actionType = event.getAction();
		switch(actionType & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			initPinch(event);
			isPinching = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			onDownForPinch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onMoveForPinch(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			onUpForPinch(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Rebases the start distance on pointers 0 and 1 of this event when more than one
			// pointer is present.
			if(1 < event.getPointerCount()){
				float x = event.getX(0)-event.getX(1);
				float y = event.getY(0)-event.getY(1);
				startPinchDistance = FloatMath.sqrt(x*x+y*y);
			}
			break;
		}
	}
	/**
	 * The bounce check runs before the reset, because the reset clears the pinch state.
	 */
	private void onUpForPinch(MotionEvent event){
		if(true == isPinching){
			launchBounceScaleAnimation();
		}
		initPinch(event);
		isPinching = false;
	}
	private void onMoveForPinch(MotionEvent event){
		if(1 < event.getPointerCount()){
			float x = event.getX(0)-event.getX(1);
			float y = event.getY(0)-event.getY(1);
			float curPinchDistance = FloatMath.sqrt((x*x)+(y*y));
			// The first two-finger move only records the starting distance. Later moves are
			// applied only when the distance has changed by at least MIN_PINCH_DISTANCE since the
			// last applied move. For example, with prev 100, a move to 100.5 is ignored and a move
			// to 101 is applied. With start 200 and current 300, the scale is 1.5.
			if(0f == startPinchDistance){
				startPinchDistance = curPinchDistance;
			} else if(curPinchDistance<=(prevPinchDistance-MIN_PINCH_DISTANCE) || (prevPinchDistance+MIN_PINCH_DISTANCE)<=curPinchDistance){
				scale = curPinchDistance / startPinchDistance;
				Matrix matrix = coreMatrix.getScaleMatrix(scale, pivot, true);
				if(null != onGestureTriggerListener){
					onGestureTriggerListener.onScale(matrix);
				}
				prevPinchDistance = curPinchDistance;
			}
		}
	}
	private void onDownForPinch(MotionEvent event){
		if(1 < event.getPointerCount()){
			initPinch(event);
			isPinching = true;
			// The pivot is fixed at the midpoint of the first two pointers when the second finger
			// lands, and it doesn't move with the fingers afterwards.
			float x = (event.getX(0)+event.getX(1))/2;
			float y = (event.getY(0)+event.getY(1))/2;
			pivot.set(x,y);
		}
	}

///////////////////////////////////////////////////////////////////
//////////single tap/////////
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if(null != onGestureTriggerListener){
			onGestureTriggerListener.onSingleTap(e);
		}
		return super.onSingleTapConfirmed(e);
	}
///////////////////////////////////////////////////////////////////
//////////double Tap//////////////
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// The tap point becomes the pivot; launchAutoScaleAnimation then zooms to whichever min or
		// max scale getFarMinMaxScale returns.
		pivot.set(e.getX(), e.getY());
		launchAutoScaleAnimation();
		if(null != onGestureTriggerListener){
			onGestureTriggerListener.onDoubleTap(e);
		}
		return super.onDoubleTap(e);
	}
///////////////////////////////////////////////////////////////////
//////////Scale Animation////////
	private void launchBounceScaleAnimation(){
		// Runs only when CoreMatrix says the current scale needs a bounce, and then animates to
		// the nearer limit.
		float scaleExistRatio = coreMatrix.getExistScale();
		if(true == coreMatrix.needBounce(scaleExistRatio)){
			float toScale = coreMatrix.getNearMinMaxScale(scaleExistRatio);
			AnimationRunnable scaleAnimation = new AnimationRunnable(view, scaleExistRatio, toScale, pivot, SCALE_ANIMATION_LEVEL);
			scaleAnimation.execute();
		}
	}
	private void launchAutoScaleAnimation(){
		float scaleExistRatio = coreMatrix.getExistScale();
		float toScale = coreMatrix.getFarMinMaxScale(scaleExistRatio);
		AnimationRunnable scaleAnimation = new AnimationRunnable(view, scaleExistRatio, toScale, pivot, SCALE_ANIMATION_LEVEL);
		scaleAnimation.execute();
	}
	/**
	 * Moves the scale in animationLevel equal steps from 1 toward the target ratio, one step per
	 * posted run. Example: current scale 2, target 1 gives toScale 0.5 and scaleUnit 0.1, so the
	 * steps are 0.9, 0.8, 0.7, 0.6 and 0.5. Building it calls prepareToScale and sets
	 * isAnimationing, which blocks touch input until the last step clears it.
	 */
	public class AnimationRunnable implements Runnable{
		private View view = null;
		private float fromScale = 1;
		private float toScale = 1;
		private float scaleUnit = 1;
		private int animationLevelPos = 1;
		private final PointF fromPivot;
		private final int animationLevel;
		private boolean zoom = false;

		public AnimationRunnable(View view, float fromScale, float toScale, PointF pivot, int animationLevel){
			this.view = view;
			this.fromScale = 1;
			// Stored as a ratio to the current scale, because each step's matrix is built relative
			// to the state that prepareToScale captured.
			this.toScale = toScale / fromScale;
			this.fromPivot = pivot;
			this.animationLevel = animationLevel;
			scaleUnit = Math.abs(this.fromScale - this.toScale)/animationLevel;
			if(fromScale < toScale){
				zoom = true;
			}else{
				zoom = false;
			}
			coreMatrix.prepareToScale();
			isAnimationing = true;
		}
		public void execute(){
			if(null != onGestureTriggerListener){
				onGestureTriggerListener.onBeginAnimation();
			}
			view.post(this);
		}
		@Override
		public void run() {
			float curScaleUnit;
			if(true == zoom){
				curScaleUnit = fromScale + (scaleUnit*animationLevelPos);
			}else{
				curScaleUnit = fromScale - (scaleUnit*animationLevelPos);
			}
			Matrix matrix = coreMatrix.getScaleMatrix(curScaleUnit, fromPivot, false);
			if(null != onGestureTriggerListener){
				onGestureTriggerListener.onScale(matrix);
			}
			// Reposts itself until animationLevelPos reaches animationLevel, so the step count
			// equals the level; only the last step clears the flag and signals the end.
			if(animationLevelPos < animationLevel){
				animationLevelPos++;
				view.post(this);
			}else{
				isAnimationing = false;
				if(null != onGestureTriggerListener){
					onGestureTriggerListener.onEndAnimation();
				}
			}
		}
	}
///////////////////////////////////////////////////////////////////
	public interface OnGestureTriggerListener {
		public void onDoubleTap(MotionEvent e);
		public void onScale(Matrix matrix);
		public void onTranslate(Matrix matrix);
		public void onBeginAnimation();
		public void onEndAnimation();
		public void onSingleTap(MotionEvent event);
	}
}
