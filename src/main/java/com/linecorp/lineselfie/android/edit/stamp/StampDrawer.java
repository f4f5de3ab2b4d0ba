/*
 * Static helpers that paint a stamp and its focus frame onto a canvas in the stamp's coordinate
 * space. Both draw and drawFocus check whether the stamp has an animation that is running, or that
 * has ended with fillAfter set. If so, they concatenate the animation's current matrix after the
 * stamp's transform matrix; otherwise they draw with the transform alone. The paint, the
 * Transformation and tempRect are static and reused on every call. drawFocusOnCanvas sets
 * tempRect, and drawHandler and drawFlip then read it to place their icons, so they must run after
 * it.
 */
package com.linecorp.lineselfie.android.edit.stamp;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.linecorp.lineselfie.android.camera.controller.HeadShotHelper;
import com.linecorp.lineselfie.android.camera.model.HeadShotFocusRect;
import com.linecorp.lineselfie.android.common.graphics.Size;
import com.linecorp.lineselfie.android.edit.controller.TextEditController;
import com.linecorp.lineselfie.android.model.BalloonItem;

import jp.quatenex.android.commons.lang.StringUtils;

public class StampDrawer {
	
	private static TextPaint textBalloonPaint;
	
	/**
	 * One Transformation is shared by every animated draw and is refilled from the animation's
	 * current time on each call.
	 */
	private static Transformation transformation = new Transformation();
	/**
	 * Holds the padded focus bounds between drawFocusOnCanvas and the handler and flip drawing
	 * that follow it.
	 */
	private static Rect tempRect = new Rect();
	
	public static void draw(Canvas canvas, Stamp stamp) {
		if (!isDrawAvailable(stamp)) {
			return;
		}
		
		Animation animation = stamp.getAnimation();
		
		if(isDrawingAnimation(animation)) {
			drawAnimation(canvas, stamp, animation);
		} else {
			drawSimply(canvas, stamp);
		}
	}

	private static boolean isDrawAvailable(Stamp stamp) {
		return stamp.isInited() && stamp.getDrawable().isVisible();
	}

	/**
	 * An ended animation still counts when fillAfter is set, so a stamp stays in its final
	 * animated pose until its animation is cleared.
	 */
	private static boolean isDrawingAnimation(Animation animation) {
		return animation != null
				&& (!animation.hasEnded() || animation.getFillAfter());
	}

	private static void drawSimply(Canvas canvas, Stamp stamp) {
		canvas.save();
		if (stamp.isFaceStamp() && ((FaceStamp)stamp).isHeadShotFace()) {
			canvas.concat(stamp.getTransformInfo().getDrawingMatrixForHeadShotFace());
		} else {
			canvas.concat(stamp.getTransformInfo().getDrawingMatrix());
		}

		Drawable stampDrawable = stamp.getDrawable();
		stampDrawable.draw(canvas);

		drawText(canvas, stamp, stampDrawable.getBounds());

		canvas.restore();
	}
	
	private static void initTextBalloonPaint() {
		if(textBalloonPaint == null) {
			textBalloonPaint = new TextPaint();
			textBalloonPaint.setAntiAlias(true);
		}
	}
	
	/**
	 * The canvas is translated and scaled without a save or restore here, so callers must wrap the
	 * call in their own canvas.save() and canvas.restore(), as both draw paths do.
	 */
	public static void drawText(Canvas canvas, Stamp stamp, Rect drawableBounds) {
		if (stamp.getType() != StampType.TEXT_BALLOON) {
			return;
		}
		
		final TextBalloonStamp textBalloonStamp = (TextBalloonStamp) stamp;
		String text = textBalloonStamp.getBalloonText();
		BalloonItem item = textBalloonStamp.getBalloonItem();
		Size currentBalloonSize = new Size(drawableBounds.width(), drawableBounds.height());
		RectF textRect = item.getEffectiveTextRect(currentBalloonSize); //text area inside the balloon
		// The text rectangle is moved so that the balloon's center becomes the origin, matching
		// the drawable bounds used by the transform matrix.
		textRect.offset(-drawableBounds.width() / 2, -drawableBounds.height() / 2);
		
		initTextBalloonPaint();
		StaticLayout staticLayout = null;
		
		Animation anim = textBalloonStamp.getAnimation();
		// The hint is shown only for empty text with no animation in progress. The real text is
		// drawn with no animation or during one; once an animation has ended and is held by
		// fillAfter, no text is drawn at all.
		if(StringUtils.isEmpty(text) && !isDrawingAnimation(anim)){
			staticLayout = textBalloonStamp.getBalloonHintStaticLayout();
		} else if(anim == null || !textBalloonStamp.getAnimation().hasEnded()){ //noneEdit state.
			staticLayout = textBalloonStamp.getBalloonStaticLayout();
		}
		
		if (staticLayout != null) {
			float widthScale = 1.0f;
			if (textRect.width() < staticLayout.getWidth()) {
				widthScale = textRect.width() / staticLayout.getWidth();
			}
			
			float heightScale = 1.0f;
			if (textRect.height() < staticLayout.getHeight()) {
				heightScale = textRect.height() / staticLayout.getHeight();
			}
			
			// The layout is only ever shrunk to fit, never enlarged, and the aspect ratio is kept.
			// For example, a 200×100 rectangle and a 400×50 layout give a scale of 0.5, so the
			// text is drawn 200×25 and offset (100 − 25) / 2 = 37.5 down.
			float scale = Math.min(widthScale, heightScale);

			canvas.translate(
					textRect.left + (textRect.width() - staticLayout.getWidth() * scale) / 2.0f,
					textRect.top + (textRect.height() - staticLayout.getHeight() * scale) / 2.0f);
			canvas.scale(scale, scale);
			staticLayout.draw(canvas);
		}
	}

	private static void drawAnimation(Canvas canvas, Stamp stamp, Animation animation) {
		StampTransformInfo transformInfo = stamp.getTransformInfo();

		canvas.save();

		animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
        Matrix m = transformation.getMatrix();
		if (stamp.isFaceStamp() && ((FaceStamp)stamp).isHeadShotFace()) {
			setMatrixForHeadshotFace(stamp, m);
			canvas.concat(transformInfo.getDrawingMatrixForHeadShotFace());
		} else {
			canvas.concat(transformInfo.getDrawingMatrix());
		}
		// The animation matrix comes after the stamp matrix, which is why StampAnimator expresses
		// its translations in stamp-local units.
		canvas.concat(m);

		Drawable stampDrawable = stamp.getDrawable();
		stampDrawable.draw(canvas);
		
		drawText(canvas, stamp, stampDrawable.getBounds());

		canvas.restore();
	}

	private static void setMatrixForHeadshotFace(Stamp stamp, Matrix matrix) {
		float values[] = {1.0f,0.0f,0.0f,0.0f,1.0f,0.0f,0.0f,0.0f,1.0f};
		matrix.getValues(values);
		// Index 2 and index 5 are the x and y translation entries of the 3×3 matrix, so only the
		// translation is rescaled for headshot faces, and the x translation is negated when the
		// stamp is flipped.
		values[2] *= HeadShotHelper.getHeadShotFaceDeltaScale();
		values[5] *= HeadShotHelper.getHeadShotFaceDeltaScale();

		if (stamp.getTransformInfo().flip) {
			values[2] *= -1.0f;
		}

		matrix.setValues(values);
	}
	
	public static void drawFocus(Canvas canvas, Stamp stamp,
			Drawable focusDrawable,
			Drawable handlerDrawable, 
			Drawable flipDrawable,
			Paint paint) {
		if(!isDrawAvailable(stamp)) {
			return;
		}
		
		Animation animation = stamp.getAnimation();
		// The frame follows the animation only when the stamp allows it; a flip turns this off so
		// the frame stays unmirrored.
		if(isDrawingAnimation(animation) && stamp.isAnimateFocus()) {
			drawFocusAnimation(canvas, stamp, focusDrawable, handlerDrawable, flipDrawable, animation, paint);
		} else {
			drawFocusSimply(canvas, stamp, focusDrawable, handlerDrawable, flipDrawable, paint);
		}
	}

	public static void drawFocusSimply(Canvas canvas, Stamp stamp,
			Drawable focusDrawable,
			Drawable handlerDrawable,
			Drawable flipDrawable,
			Paint paint) {
		canvas.save();

		canvas.concat(stamp.getTransformInfo().getDrawingMatrixForFocus());

		drawFocusOnCanvas(canvas, stamp, paint);

		drawHandler(canvas, stamp, handlerDrawable);

		drawFlip(canvas, stamp, flipDrawable);

		canvas.restore();
	}

	private static void drawFocusAnimation(Canvas canvas, Stamp stamp, Drawable focusDrawable, Drawable handlerDrawable,
			Drawable flipDrawable, Animation animation, Paint paint) {
		canvas.save();

		StampTransformInfo transformInfo = stamp.getTransformInfo();
		canvas.concat(transformInfo.getDrawingMatrixForFocus());

		animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
		Matrix m = transformation.getMatrix();
		canvas.concat(m);

		drawFocusOnCanvas(canvas, stamp, paint);
		
		drawHandler(canvas, stamp, handlerDrawable);
		
		drawFlip(canvas, stamp, flipDrawable);

		canvas.restore();
	}

	private static void drawFocusOnCanvas(Canvas canvas, Stamp stamp, Paint paint) {
		// The stroke is divided by the stamp scale so it keeps its screen width under the focus
		// matrix. The original width is restored on the paint after drawing.
		final float strokeWidth = paint.getStrokeWidth();
		paint.setStrokeWidth(strokeWidth / stamp.getTransformInfo().scale);
		stamp.getDrawable().copyBounds(tempRect);
        // The focus rectangle is the drawable's bounds grown by focusPadding on every side.
        tempRect.inset(-StampController.focusPadding, -StampController.focusPadding);

		if (stamp.isFaceStamp()) {
			// face stamps use fixed focus bounds
			tempRect.set(-125, -125, 125, 125);
            tempRect.inset(-StampController.focusPadding, -StampController.focusPadding);

			if (((FaceStamp) stamp).isHeadShotFace()) {
				String sceneName = ((FaceStamp) stamp).getHeadShotItemName();
				// For headshot faces tempRect may be replaced by the rectangle that convertForEdit
				// returns, and the handler and flip drawing then read that replacement.
				tempRect = HeadShotFocusRect.convertForEdit(tempRect, sceneName);
			}
		}

		canvas.drawRect(tempRect, paint);

		// draw corner
		if (stamp.getType() == StampType.TEXT_BALLOON || stamp.getType() == StampType.FACE) {
			// Each corner gets a filled square 4 stroke widths across, centered on the corner.
			// Because the stroke width has already been divided by the scale, the squares keep the
			// same size on screen.
			final float length = paint.getStrokeWidth() * 2;
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(tempRect.left - length, tempRect.top - length, tempRect.left + length, tempRect.top + length, paint);
			canvas.drawRect(tempRect.right - length, tempRect.top - length, tempRect.right + length, tempRect.top + length, paint);
			canvas.drawRect(tempRect.left - length, tempRect.bottom - length, tempRect.left + length, tempRect.bottom + length, paint);
			canvas.drawRect(tempRect.right - length, tempRect.bottom - length, tempRect.right + length, tempRect.bottom + length, paint);
			paint.setStyle(Paint.Style.STROKE);
		}
		paint.setStrokeWidth(strokeWidth);
	}

	private static void drawHandler(Canvas canvas, Stamp stamp, Drawable handlerDrawable) {
		// The resize handler is hidden for text balloons while text input is active.
		if (handlerDrawable != null 
			&& !(stamp.getType() == StampType.TEXT_BALLOON && TextEditController.isTextInputMode()) ){
			canvas.save();

            // The handler is moved to the frame's bottom-right corner minus handlerRadius, so an
            // icon spanning 0 to 2 × handlerRadius is centered on that corner.
            canvas.translate(tempRect.width() / 2 - StampController.handlerRadius + tempRect.centerX(),
                    tempRect.height() / 2 - StampController.handlerRadius + tempRect.centerY());
			StampTransformInfo transformInfo = stamp.getTransformInfo();
			float scale = 1f / transformInfo.scale;
            // Counter-scaling and counter-rotating the handler about its own center keeps it at a
            // constant screen size and upright, whatever the stamp's transform.
            canvas.scale(scale, scale, StampController.handlerRadius, StampController.handlerRadius);
            canvas.rotate(-transformInfo.angle, StampController.handlerRadius, StampController.handlerRadius);

			if (stamp.isTransforming()) {
				handlerDrawable.setState(new int[]{android.R.attr.state_pressed});
			}

			handlerDrawable.draw(canvas);

			canvas.restore();
		}
	}

	private static void drawFlip(Canvas canvas, Stamp stamp, Drawable flipDrawable) {
		if (flipDrawable != null) {
			canvas.save();

            // The flip icon is centered on the middle of the frame's left edge. It is
            // counter-scaled but not counter-rotated, so it turns with the stamp.
            canvas.translate(-tempRect.width() / 2 - StampController.handlerRadius + tempRect.centerX(),
                    -StampController.handlerRadius + tempRect.centerY());
			float scale = 1f / stamp.getTransformInfo().scale;
            canvas.scale(scale, scale, StampController.handlerRadius, StampController.handlerRadius);

			flipDrawable.draw(canvas);

			canvas.restore();
		}
	}
}
