/*
 * Draws a small square preview zoomed onto one face of a sticker, painting the source
 * StickerView's face, skin, body and balloons centered on that face's transformed center. The
 * owner must set the source view and face index before anything is drawn. show and hide post
 * runnables that toggle visibility, and each call cancels any pending ones so only the latest
 * request takes effect. moveToNextPosition slides the view across the parent's top edge, and when
 * the slide ends it re-anchors the view to the opposite corner with RelativeLayout rules.
 */
package com.linecorp.selfiecon.edit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.common.graphics.PointF;
import com.linecorp.selfiecon.common.graphics.Size;
import com.linecorp.selfiecon.core.model.FaceJsonModel;
import com.linecorp.selfiecon.core.model.StickerJsonModel430;
import com.linecorp.selfiecon.edit.stamp.StampTransformInfo;
import com.linecorp.selfiecon.edit.sticker.StickerView;
import com.linecorp.selfiecon.utils.ResourceUtils;
import com.linecorp.selfiecon.utils.anim.AlphaAnimationUtils;

public class StickerEditPreviewMinimap extends View {

	enum Position {
		
		TOP_LEFT,
		TOP_RIGHT,
	}
	
	/**
	 * Milliseconds hide waits before fading out, which gives a quick show call the chance to
	 * cancel it.
	 */
	private static final long HIDE_DELAY = 200;
	
	/** 좌우 위치 이동 애니메이션 시간 */
	public static final int HORIZONTALITY_ANI_DURATION = 300;

	protected int faceIndex;
	protected StickerView sourceStickerView;
	protected float previewX, previewY;
	protected final int minimapLength;
	protected final float minimapHalfLength;
	private Paint borderPaint = new Paint();
	/**
	 * Tracks where the minimap sits in the parent, starting at top-left; its width sets the
	 * distance of the slide animation.
	 */
	private Rect boundsInScreen = new Rect();
	
	protected final Matrix imageMatrix = new Matrix();

	private Position currentPosition = Position.TOP_LEFT;

	private float[] tempXY = new float[2];
	private Runnable hideRunnable = new Runnable() {
		
		@Override
		public void run() {
			AlphaAnimationUtils.start(StickerEditPreviewMinimap.this, View.GONE, true);
		}
	}; 

	private Runnable showRunnable = new Runnable() {
		
		@Override
		public void run() {
			setVisibility(View.VISIBLE);
			invalidate();
		}
	}; 
	
	/**
	 * Set once the slide starts, so moveToNextPosition ignores repeated calls until onAnimationEnd
	 * clears it.
	 */
	private volatile boolean bAnimationing = false;
	
	
	public StickerEditPreviewMinimap(Context context, AttributeSet attrs) {
		super(context, attrs);
		minimapLength = context.getResources().getDimensionPixelSize(R.dimen.edit_preview_minimap_size);
		minimapHalfLength = minimapLength / 2f; 
		boundsInScreen.set(0, 0, minimapLength, minimapLength);

		borderPaint.setColor(ResourceUtils.getColor(R.color.line_e5e6e9));
		borderPaint.setStyle(Paint.Style.STROKE);
		float strokeWidth = context.getResources().getDimension(R.dimen.edit_preview_minimap_border);
		borderPaint.setStrokeWidth(strokeWidth);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs and always sizes itself as a square of the minimap
		// dimension.
		setMeasuredDimension(minimapLength, minimapLength);
	}

	public void setSourceImageView(StickerView sourceStickerView) {
		this.sourceStickerView = sourceStickerView;
	}
	
	public void setFaceIndex(int faceIndex) {
		this.faceIndex = faceIndex;
	}
	
	public void setMatrix(Matrix newMatrix) {
		imageMatrix.set(newMatrix);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// Nothing is drawn, not even the white background, until setSourceImageView has been
		// called.
		if (sourceStickerView != null) {
			
			canvas.drawColor(Color.WHITE);			
			
			int index = faceIndex;
			final StickerJsonModel430 json = sourceStickerView.getSticker().getStickerModel().getStickerJson();
			final FaceJsonModel face = json.faces.get(index);
			// Face center, angle and scale come from the sticker JSON on a fixed 640 scale and are
			// converted to screen-relative coordinates; the result gives the point the view
			// centers on.
			final StampTransformInfo transInfo = new StampTransformInfo(StampTransformInfo.ScaleType.FIXED_640, new Size(250, 250), new PointF(face.faceCenter), face.faceAngle, face.faceScale);
			transInfo.convertToScreenRelative();
			PointF center = transInfo.getCenter();
			float edit_preview_minimap_size = getResources().getDimension(R.dimen.edit_preview_minimap_size);
			
			// The layer is clipped to the minimap square and uses the source view's paint;
			// restoreToCount below composites it back.
			RectF bounds = new RectF(0, 0, edit_preview_minimap_size, edit_preview_minimap_size);
			// HAS_ALPHA_LAYER_SAVE_FLAG | CLIP_TO_LAYER_SAVE_FLAG
			int sc = canvas.saveLayer(bounds, sourceStickerView.getPaint(), 20);
			
			// Moves the face center to the middle of the view: a center of (300, 200) with a half
			// length of 60 translates by (-240, -140).
			canvas.translate(-center.xPos + minimapHalfLength, -center.yPos + minimapHalfLength);
			this.sourceStickerView.drawFace(canvas, index);
			this.sourceStickerView.drawSkin(canvas, index);
			this.sourceStickerView.drawBody(canvas, index);
			this.sourceStickerView.drawImageBalloon(canvas);
			this.sourceStickerView.drawTextBalloon(canvas);
			// Undoes the shift so the border is drawn in the view's own coordinates.
			canvas.translate(center.xPos - minimapHalfLength, center.yPos - minimapHalfLength);

			canvas.drawRect(0, 0, minimapLength, minimapLength, borderPaint);
			
			canvas.restoreToCount(sc);
			
			// Keeps redrawing every frame while the stamp animates, so the preview follows it.
			if (sourceStickerView.isStampAnimatingNow()) {
				invalidate();
			}
		}
	}
	public void hide() {
		invalidate();
		removeCallbacks(showRunnable);
		removeCallbacks(hideRunnable);
		postDelayed(hideRunnable, HIDE_DELAY);
		
	}

	public void hideImmediately() {
		removeCallbacks(showRunnable);
		removeCallbacks(hideRunnable);
		setVisibility(View.GONE);
	}
	
	public void show(float x, float y, long delayShowTime) {

		previewX = x; 
		previewY = y;

		// A delay of -1 only stores the position while the view is hidden; it never makes the view
		// appear.
		if (delayShowTime == -1 && getVisibility() != View.VISIBLE) {
			return;
		}

		if (delayShowTime > 0) {
			clearAnimation();
		}
		removeCallbacks(showRunnable);
		removeCallbacks(hideRunnable);
		
		// A delay of 0, or a view that is already visible, shows at once; otherwise showing waits
		// delayShowTime ms, and any pending hide has already been cancelled.
		if (delayShowTime != 0 && getVisibility() != View.VISIBLE) {
			postDelayed(showRunnable, delayShowTime);
		} else {
			showRunnable.run();
		}
	}

	public void moveToNextPosition() {
		
		if (bAnimationing) {
			return;
		}
		
		View 	parentView = (View) getParent();
		float fromX = 0;
		float toX = 0;
		
		if (currentPosition == Position.TOP_LEFT) {
			fromX = 0f;
			// Slides right by the parent width minus the minimap width, for example 720 - 120 =
			// 600 pixels.
			toX = parentView.getWidth() - boundsInScreen.width();
					
		} else if (currentPosition == Position.TOP_RIGHT) {
			fromX = 0f;
			// A negative offset of the same distance slides back to the left edge.
			toX = -(parentView.getWidth() - boundsInScreen.width());
			
		}
		
		// 애니메이션 실행
		TranslateAnimation transAnim = new TranslateAnimation(fromX, toX, 0, 0);
		
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(transAnim);
		
		set.setDuration(HORIZONTALITY_ANI_DURATION);
		set.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				bAnimationing = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The translation is not kept; instead the view is re-anchored by layout rules, so
				// later layouts place it at the new corner.
				animation.setAnimationListener(null);

				// 최종 변경된 위치로 이동시키고 다시 좌표를 변경한다
				if (currentPosition == Position.TOP_LEFT) {
					moveToRight();
					
				} else if (currentPosition == Position.TOP_RIGHT) {
					moveToLeft();
				}
				
				clearAnimation();
				bAnimationing = false;
			}
		});
		
		startAnimation(set);
	}
	
	// 상단 / 좌측 으로 이동
	private void moveToLeft() {
		// 위치를 좌측으로 변경한다
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(boundsInScreen.width(), boundsInScreen.height());
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		setLayoutParams(params);

		setBoundsInScreen(Position.TOP_LEFT);
	}
	
	// 상단 / 우측 으로 이동
	private void moveToRight() {
		// 위치를 우측으로 변경한다
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(boundsInScreen.width(), boundsInScreen.height());
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams(params);

		setBoundsInScreen(Position.TOP_RIGHT);
	}
	
	// 좌표 설정
	private void setBoundsInScreen(Position position) {
		
		// Reads the parent width at call time, so the right-hand bounds follow the parent's
		// current size.
		View parentView = (View) getParent();
		int parentWidth = parentView.getWidth();
		
		switch (position) {
		
		case TOP_LEFT:
			boundsInScreen.set(0, 0, minimapLength, minimapLength);
			break;

		case TOP_RIGHT:
			boundsInScreen.set(parentWidth - minimapLength, 0, parentWidth, minimapLength);
			break;

		default:
			return;
		}
		
		currentPosition = position;
	}
}
