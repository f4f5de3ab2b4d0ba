/*
 * Shows a captured bitmap through a matrix the user can pan and zoom by touch, with a double tap
 * that restores a center-fit matrix and a fit-to-face move that can be animated. Touch events go
 * to the gesture detector and then to CameraConfirmviewTouchEventController, which receives this
 * view for moves and pinches. The matrix last passed to setImageMatrix is kept in
 * lastAppliedMatrix, and drawing, export and delta application all read it through getImageMatrix.
 * The center-fit matrix needs both a bitmap and a non-empty layout rect, so setImageBitmap and
 * onLayout each try to build it, whichever runs second. The listener hears of changes when a
 * gesture ends, on a double tap and when a fit animation finishes.
 */
package com.linecorp.selfiecon.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.linecorp.selfiecon.camera.controller.CameraConfirmviewTouchEventController;
import com.linecorp.selfiecon.utils.graphic.ColorFilterGenerator;
import com.linecorp.selfiecon.utils.graphic.GraphicUtils;

import jp.quatenex.android.commons.lang.LogObject;

public class CameraConfirmImageView extends ImageView implements View.OnTouchListener {
	static final LogObject LOG = new LogObject("CameraTakenPreview");
	private static final int FACE_FIT_ANIMATION_TIME = 300; //ms

	interface onConfirmImageViewListener {
		void onMatrixChanged();
	}

	/**
	 * True from a second pointer going down until a pointer goes up; ACTION_MOVE uses it to choose
	 * pinch handling over single-finger dragging.
	 */
	boolean multiTouch = false;

	Paint paint = new Paint();

	/**
	 * Only scaledSrcRect starts with an empty rect; srcRect starts null.
	 */
	RectF srcRect, scaledSrcRect = new RectF();
	FaceDetector.Face face;
	Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Bitmap imageBitmap;
	/**
	 * setInitialMatrix passes this very object to setImageMatrix, so lastAppliedMatrix can alias
	 * it; applyDeltaMatrix copies before concatenating so this center-fit matrix is never changed
	 * by gestures.
	 */
	private Matrix initialImageMatrix = new Matrix();
	private CameraConfirmviewTouchEventController controller;
	private float currentScale = 1f;
	/**
	 * Empty until the first onLayout, and an empty rect stops the initial matrix from being built.
	 */
	private Rect uiRect = new Rect();

	// 직전에 setImageMatrix해준 matrix
	private Matrix lastAppliedMatrix = new Matrix();
	private onConfirmImageViewListener listener;

	public void setOnConfirmImageViewListener(onConfirmImageViewListener listener) {
		this.listener = listener;
	}

	/**
	 * A double tap puts back the center-fit matrix, clears the controller's gesture state and
	 * reports the change.
	 */
	GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			setInitialMatrix();
			controller.reset();
			if (listener != null) {
				listener.onMatrixChanged();
			}
			return true;
		}
	};
	/**
	 * Field initializers run after the super constructor, so getContext() already returns the
	 * view's context here.
	 */
	final GestureDetector gestureDetector = new GestureDetector(getContext(), gestureListener);
	/**
	 * Set and cleared by the fit animation's listener; onTouch drops every event while it is true.
	 */
	private volatile boolean isAnimating = false;

	private void init() {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		controller = new CameraConfirmviewTouchEventController();
		// MATRIX scale type makes ImageView use the matrix given to setImageMatrix as is.
		setScaleType(ScaleType.MATRIX);
		lastAppliedMatrix.reset();
		setOnTouchListener(this);
	}

	public CameraConfirmImageView(Context context) {
		super(context);
		init();
	}

	public CameraConfirmImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CameraConfirmImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		imageBitmap = bm;
		// Before the first layout uiRect is empty, so the fit is left to onLayout.
		if (bm != null && uiRect.isEmpty() == false) {
			GraphicUtils.centerFitMatrix(initialImageMatrix, bm, uiRect);
			setInitialMatrix();
		}
	}

	/**
	 * Returns the stored object itself, not a copy, so changing it in place changes what the next
	 * onDraw uses.
	 */
	@Override
	public Matrix getImageMatrix() {
		return lastAppliedMatrix;
	}

	@Override
	public void setImageMatrix(Matrix matrix) {
		lastAppliedMatrix = matrix;
		super.setImageMatrix(matrix);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// uiSizeNoSet is read before uiRect is overwritten, so only the first layout that finds a
		// bitmap builds the fit; later size changes keep the user's matrix. The bounds are in
		// parent coordinates.
		boolean uiSizeNoSet = uiRect.isEmpty();
		uiRect.left = left;
		uiRect.top = top;
		uiRect.right = right;
		uiRect.bottom = bottom;
		// imageView 사이즈가 변경돼도 한번도 안셋팅된 경우에만 셋팅해주기 위함
		if (imageBitmap != null && uiSizeNoSet) {
			GraphicUtils.centerFitMatrix(initialImageMatrix, imageBitmap, uiRect);
			setInitialMatrix();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (isAnimating) {
			// 애니메이션 중일 때는 무시
			return false;
		}
		boolean taken = false;
		float x = event.getX();
		float y = event.getY();
		// The gesture detector sees every event, including those the switch ignores, so it can
		// detect double taps across the whole sequence.
		gestureDetector.onTouchEvent(event);
		// Masking strips the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
		// finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				controller.onDown(x, y);
				multiTouch = false;
				// Returning true on ACTION_DOWN claims the gesture so later events keep reaching
				// this listener.
				taken = true;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				controller.onUp(x, y);
				multiTouch = false;
				if (listener != null && controller.isMatrixChanged()) {
					listener.onMatrixChanged();
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				multiTouch = true;
				controller.onMultiDown(this, event);
				taken = true;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				controller.onMultiUp();
				// The remaining finger's moves go back to single-finger dragging.
				multiTouch = false;
				break;

			case MotionEvent.ACTION_MOVE:
				if (multiTouch) {
					controller.onMultiScroll(this, event);
				} else {
					controller.onMove(this, x, y);
				}
				break;

			case MotionEvent.ACTION_OUTSIDE:
				break;

			case MotionEvent.ACTION_SCROLL:
				controller.onMultiScroll(this, event);
				break;
		}
		return taken;
	}

	protected void setInitialMatrix() {
		setImageMatrix(initialImageMatrix);
		invalidate();
	}

	public void setBrightness(float brightness) {
		// The brightness is scaled by 30 and truncated toward zero, e.g. 0.5 gives 15 and -0.75
		// gives -22, then passed with 0 as the first value.
		int darker = (int) (brightness * 30);
		ColorFilterGenerator.setColorFilteredPaint(bitmapPaint, 0, darker);
		invalidate();
	}

	/**
	 * postConcat applies the delta after the current transform, in view coordinates; the copy
	 * keeps the shared initial matrix intact.
	 */
	public void applyDeltaMatrix(Matrix deltaMatrix) {
		Matrix matrix = new Matrix(getImageMatrix());
		matrix.postConcat(deltaMatrix);
		setImageMatrix(matrix);
		invalidate();
	}

	public float getCurrentScale() {
		return currentScale;
	}

	/**
	 * Only stored here; drawing never reads it.
	 */
	public void setCurrentScale(float currentScale) {
		this.currentScale = currentScale;
	}

	/**
	 * Renders at view size on white, with the same matrix and paint as onDraw, so the export
	 * matches the screen, brightness filter included. Bitmap.createBitmap throws when the view has
	 * zero width or height.
	 */
	public Bitmap getScreenSizeBitmap() throws Exception, Error {
		if (imageBitmap == null) {
			return null;
		}
		final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Matrix matrix = getImageMatrix();
		canvas.drawBitmap(imageBitmap, matrix, bitmapPaint);
		LOG.debug(String.format("%s.getScreenSizeBitmap(): bitmap=%s, %s", CameraConfirmImageView.class
				.getSimpleName(), imageBitmap, bitmap));
		return bitmap;
	}

	/**
	 * Both paths start from the center-fit scale and offset from centerFitMatrixInfo, not from the
	 * current matrix. A single Matrix is reused for every frame and becomes lastAppliedMatrix;
	 * only the animated path notifies the listener.
	 */
	public void fitFace(final float dstScale, final int dstDx, final int dstDy, final boolean withAnimation) {
		final Matrix uiMatrix = new Matrix();
		final GraphicUtils.TransScaleInfo transScaleInfo = GraphicUtils.centerFitMatrixInfo(imageBitmap, uiRect);

		if (withAnimation) {
			Animation animation = getTransScaleAnimation(uiMatrix, FACE_FIT_ANIMATION_TIME, transScaleInfo, dstScale, dstDx,
					dstDy);
			startAnimation(animation);
		} else {
			updateUIMatrix(dstScale, dstDx, dstDy, uiMatrix);
		}
	}

	private Animation getTransScaleAnimation(final Matrix uiMatrix, int animationTime,
			final GraphicUtils.TransScaleInfo transScaleInfo, final float dstScale, final int dstDx, final int dstDy) {
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Each value blends from the center-fit start to the target by interpolatedTime,
				// e.g. start scale 1.0, target 2.0 and interpolatedTime 0.25 give 1.25.
				float newScale = transScaleInfo.scale + (dstScale - transScaleInfo.scale) * interpolatedTime;
				float newDx = transScaleInfo.dx + (dstDx - transScaleInfo.dx) * interpolatedTime;
				float newDy = transScaleInfo.dy + (dstDy - transScaleInfo.dy) * interpolatedTime;

				updateUIMatrix(newScale, newDx, newDy, uiMatrix);
			}
		};
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				isAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimating = false;
				if (CameraConfirmImageView.this.listener != null) {
					listener.onMatrixChanged();
				}
			}
		});
		animation.setDuration(animationTime);
		return animation;
	}

	/**
	 * setScale replaces all earlier contents, so a point (x, y) maps to (s·x + dx, s·y + dy); with
	 * s 2 and dx 10, x 5 lands at 20.
	 */
	private void updateUIMatrix(float dstScale, float dx, float dy, final Matrix matrix) {
		matrix.setScale(dstScale, dstScale);
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
		invalidate();
	}

	/**
	 * Changes srcRect's height to match dstRect's aspect ratio, keeping its width and vertical
	 * center: src 100×100 into a 200-wide, 300-high dst gives ratio 1.5 and height 150, so top
	 * moves up 25 and bottom down 25.
	 */
	private void adjustScrRectRatio(RectF srcRect, RectF dstRect) {
		final float uiRatio = dstRect.height() / dstRect.width();
		float newHeight = srcRect.height() * uiRatio;
		float downToGo = (newHeight - srcRect.height());
		srcRect.top -= downToGo / 2;
		srcRect.bottom += downToGo / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (imageBitmap == null) {
			return;
		}
		canvas.drawBitmap(imageBitmap, getImageMatrix(), bitmapPaint);
	}

	/**
	 * Outlines srcRect in blue and scaledSrcRect in red with a 3-pixel half-alpha stroke,
	 * restoring the canvas state afterwards.
	 */
	private void drawDebugInfo(Canvas canvas) {
		int saved = canvas.save();
		paint.setAlpha(128);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);

		if (srcRect != null) {
			paint.setColor(Color.BLUE);
			canvas.drawRect(srcRect, paint);
			final PointF midPoint = new PointF();
			face.getMidPoint(midPoint);
		}

		paint.setStyle(Paint.Style.STROKE);
		if (scaledSrcRect != null) {
			paint.setColor(Color.RED);
			canvas.drawRect(scaledSrcRect, paint);
		}
		canvas.restoreToCount(saved);
	}
}
