/*
 * Builds and starts view animations for the focused stamp: moving it to the centre of the edit
 * view when the text keyboard opens and back when it closes, mirroring a stamp on flip, and
 * pushing a dropped stamp back above the bottom edit limit. Each animation is first attached to
 * the stamp with setAnimation and then started on the controller's dummy view, so StampDrawer can
 * read its transformation on every frame. Listeners set the sticker view's animating flag on start
 * and end. The edit-end buttons stay disabled while the edit-text and lift animations run.
 * setStickerView must be called before any animation starts, because every listener uses
 * stickerView.
 */
package com.linecorp.selfiecon.edit.stamp;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.linecorp.selfiecon.common.graphics.PointF;
import com.linecorp.selfiecon.edit.sticker.Sticker;
import com.linecorp.selfiecon.edit.sticker.StickerView;
import com.linecorp.selfiecon.edit.view.StickerEditorView;
import com.linecorp.selfiecon.utils.anim.EndAnimationListener;

public class StampAnimator {

	/**
	 * Duration in milliseconds, used by all three animations.
	 */
	private static final int ANIM_DURATION = 300;
	private StampController stampController;
	private StickerEditorView editLayoutView;
	private StickerView stickerView;

	StampAnimator(StampController stampController, StickerEditorView editLayoutView) {
		this.stampController = stampController;
		this.editLayoutView = editLayoutView;
	}

	void setStickerView(StickerView stickerView) {
		this.stickerView = stickerView;
	}

	/**
	 * A keyboardHeight of 0 means the keyboard closed, so the same three parts are built in
	 * reverse, from the edit pose back to the stamp's own pose.
	 */
	void animateOnShowEditText(int keyboardHeight, EndAnimationListener animationListener) {
		final Stamp focusedStamp = stampController.getFocusedStamp();

		PointF viewCenter = editLayoutView.getCenter(keyboardHeight);

		AnimationSet animSet = new AnimationSet(true);

		final StampTransformInfo transformInfo = focusedStamp.getTransformInfo();
		final boolean isReverse = keyboardHeight == 0;
		RotateAnimation rotateAnim = getRotateAnimForEditText(isReverse, transformInfo);
		animSet.addAnimation(rotateAnim);

		// The stamp is only scaled while editing if it is smaller than its default size. For
		// example, default 1.0 and scale 0.5 grows it 2x, while a stamp already larger than
		// default keeps its size.
		if (transformInfo.defaultScale > transformInfo.scale) {
			ScaleAnimation scaleAnim = getScaleAnimForEditText(isReverse, transformInfo);
			animSet.addAnimation(scaleAnim);
		}

		TranslateAnimation transAnim = getTransAnimForEditText(isReverse, keyboardHeight, transformInfo);
		animSet.addAnimation(transAnim);

		animSet.setDuration(ANIM_DURATION);
		// Fill-after keeps the end pose on screen, and StampDrawer keeps drawing a fill-after
		// animation after it ends. In reverse, the end listener clears the animation so the stamp
		// goes back to plain drawing.
		animSet.setFillAfter(true);

		animSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				stickerView.setStampAnimatingNow(true);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				stickerView.setStampAnimatingNow(false);
				if (animationListener != null) {
					animationListener.onAnimationEnd(animation);
				}
				if (isReverse) {
					focusedStamp.setAnimation(null, true);
				}
				editLayoutView.setEditEndButtonsEnabled();
			}
		});

		focusedStamp.setAnimation(animSet, true);
		stampController.getAnimationDummyView().startAnimation(animSet);
		editLayoutView.setEditEndButtonsEnabled(false);

		// Only the forward pass stores the balloon's on-screen rect, using the same scale the
		// animation ends at. The reverse translation later starts from the centre of that rect.
		if (!isReverse) {
			if (transformInfo.defaultScale > transformInfo.scale) {
				refreshStampRectForEditText(viewCenter, transformInfo.defaultScale);
			} else {
				refreshStampRectForEditText(viewCenter, transformInfo.scale);
			}
		}
	}

	/**
	 * Forward turns from 0 to -angle, which cancels the stamp's rotation so it is upright for
	 * editing. Reverse turns from -angle back to 0. The pivot is the stamp centre in absolute
	 * coordinates.
	 */
	private RotateAnimation getRotateAnimForEditText(boolean isReverse, StampTransformInfo transformInfo) {

		RotateAnimation rotateAnim = new RotateAnimation(
				isReverse ? -transformInfo.angle : 0,
				!isReverse ? -transformInfo.angle : 0,
				Animation.ABSOLUTE, transformInfo.center.xPos, Animation.ABSOLUTE, transformInfo.center.yPos);
		return rotateAnim;
	}

	/**
	 * The factor is defaultScale / scale; for example, 1.0 / 0.5 gives 2.0. Forward goes from 1 to
	 * that factor and reverse goes from the factor to 1, on both axes.
	 */
	private ScaleAnimation getScaleAnimForEditText(boolean isReverse, StampTransformInfo transformInfo) {
		ScaleAnimation scaleAnim = new ScaleAnimation(
				isReverse ? transformInfo.defaultScale / transformInfo.scale : 1,
				isReverse ? 1 : transformInfo.defaultScale / transformInfo.scale,
				isReverse ? transformInfo.defaultScale / transformInfo.scale : 1,
				!isReverse ? transformInfo.defaultScale / transformInfo.scale : 1,
				Animation.ABSOLUTE, transformInfo.center.xPos, Animation.ABSOLUTE, transformInfo.center.yPos);
		return scaleAnim;
	}

	private TranslateAnimation getTransAnimForEditText(boolean isReverse, int keyboardHeight, StampTransformInfo transformInfo) {
		float[] translatePoints;
		if (!isReverse) {
			// The target is the view centre as it is for this keyboard height, so the stamp lands
			// in the space left above the keyboard.
			PointF viewCenter = editLayoutView.getCenter(keyboardHeight);
			translatePoints = new float[] {
					viewCenter.xPos - transformInfo.center.xPos,
					viewCenter.yPos - transformInfo.center.yPos
			};
		} else {
			Stamp focusedStamp = stampController.getFocusedStamp();
			// Non-balloon stamps get no translation in reverse. Text balloons start from the
			// centre of the rect saved during the forward pass.
			if (focusedStamp.getType() != StampType.TEXT_BALLOON) {
				translatePoints = new float[] { 0, 0 };
			} else {
				TextBalloonStamp textBalloonStamp = (TextBalloonStamp) focusedStamp;
				RectF stampRectForEditText = textBalloonStamp.getRectForEditText();
				translatePoints = new float[] {
						stampRectForEditText.centerX() - transformInfo.center.xPos,
						stampRectForEditText.centerY() - transformInfo.center.yPos
				};
			}
		}

		TranslateAnimation transAnim;
		if (!isReverse) {
			// Forward moves from no offset to the offset; reverse moves from the offset back to
			// none.
			transAnim = new TranslateAnimation(0, translatePoints[0], 0, translatePoints[1]);
		} else {
			transAnim = new TranslateAnimation(translatePoints[0], 0, translatePoints[1], 0);
		}
		return transAnim;
	}

	/**
	 * Maps the balloon's drawable bounds through a pure scale and shifts them by the view centre.
	 * For example, bounds (-50,-20,50,20) with scale 2 and centre (300,400) give
	 * (200,360,400,440).
	 */
	private void refreshStampRectForEditText(PointF viewCenter, float scale) {
		Stamp focusedStamp = stampController.getFocusedStamp();
		if (focusedStamp.getType() == StampType.TEXT_BALLOON) {
			final TextBalloonStamp textBalloonStamp = (TextBalloonStamp) focusedStamp;

			if (!textBalloonStamp.isInited()) {
				textBalloonStamp.setRectForEditText(null);
				return;
			}

			Rect drawableRect = new Rect();
			textBalloonStamp.getDrawable().copyBounds(drawableRect);

			RectF rect = new RectF(drawableRect);
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			matrix.mapRect(rect);
			rect.offset(viewCenter.xPos, viewCenter.yPos);

			textBalloonStamp.setRectForEditText(rect);
		}
	}

	/**
	 * The two fixed rotations by -angle and +angle wrap a horizontal scale from -1 to 1 about the
	 * stamp centre, so the mirror appears along the stamp's own rotated axis.
	 */
	void animateOnFlip(Sticker currentSticker, StampType type, int drawableId) {
		final Stamp faceStamp = currentSticker.getStamp(type, drawableId);
		final StampTransformInfo transformInfo = faceStamp.getTransformInfo();

		float pivotX = transformInfo.center.xPos;
		float pivotY = transformInfo.center.yPos;
		Animation beforeRotateAnimation = new RotateAnimation(
				-transformInfo.angle, -transformInfo.angle, /* start-end */
				Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
		Animation scaleAnimation = new ScaleAnimation(-1, 1, /* x start-end */
				1, 1, /* y start-end */
				Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
		Animation afterRotateAnimation = new RotateAnimation(transformInfo.angle, transformInfo.angle, /* start-end */
				Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);

		AnimationSet animation = new AnimationSet(true);
		animation.addAnimation(beforeRotateAnimation);
		animation.addAnimation(scaleAnimation);
		animation.addAnimation(afterRotateAnimation);

		animation.setDuration(ANIM_DURATION);
		animation.setFillAfter(true);

		animation.setAnimationListener(new EndAnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				stickerView.setStampAnimatingNow(true);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				stickerView.setStampAnimatingNow(false);
				faceStamp.setAnimation(null, true);
				faceStamp.setAnimateFocus(true);
			}
		});

		// The focus frame is not animated during the flip; the end listener turns focus animation
		// back on.
		faceStamp.setAnimation(animation, false);
		faceStamp.setAnimateFocus(false);
		stampController.getAnimationDummyView().startAnimation(animation);
	}

	/**
	 * Face stamps and a null sticker are skipped.
	 */
	void animateOnLiftStamp(Sticker currentSticker) {
		final Stamp focusedStamp = stampController.getFocusedStamp();

		if (focusedStamp.isFaceStamp() || currentSticker == null) {
			return;
		}

		Stamp.StampAnimation prevStampAnimation = focusedStamp.getStampAnimation();
		// A lift that arrives while an earlier animation is still running is ignored.
		if (prevStampAnimation != null && prevStampAnimation.animation.hasEnded() == false) {
			return;
		}

		final StampTransformInfo transformInfo = focusedStamp.getTransformInfo();

		final float trashAreaTop = editLayoutView.getTrashAreaTop();
		final float editAreaBottom = trashAreaTop - currentSticker.getAbuseCheckHeight();

		AnimationSet animation = new AnimationSet(true);

		float stampBottom = focusedStamp.getStampFocusOuterPosition(3);

		// Screen y grows downward, so a bottom above editAreaBottom needs no move.
		if (stampBottom < editAreaBottom) {
			return;
		}

		// The needed screen offset is converted into stamp-local units here.
		// getTransAnimForLiftStamp converts a copy back to screen units for the animation.
		float[] movingDistance = getMovingDistanceForLiftStamp(editAreaBottom, stampBottom, transformInfo);

		TranslateAnimation transAnim = getTransAnimForLiftStamp(movingDistance, transformInfo);
		animation.addAnimation(transAnim);

		// There is no fill-after here: at the end the listener applies the move for real and
		// clears the animation.
		animation.setDuration(ANIM_DURATION);

		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				stickerView.setStampAnimatingNow(true);
			}

			@Override public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				stickerView.setStampAnimatingNow(false);

				// This maps the captured movingDistance array in place back to screen units before
				// move is called. The listener runs once per animation, so the array is mapped
				// only once.
				Matrix matrix = new Matrix();
				matrix.postScale(transformInfo.scale, transformInfo.scale);
				matrix.postRotate(transformInfo.angle);
				matrix.mapPoints(movingDistance);

				focusedStamp.move(movingDistance[0], movingDistance[1]);
				focusedStamp.setAnimation(null, true);
				stickerView.invalidate();

				editLayoutView.setEditEndButtonsEnabled();
			}
		});

		focusedStamp.setAnimation(animation, true);
		stampController.getAnimationDummyView().startAnimation(animation);
		editLayoutView.setEditEndButtonsEnabled(false);
	}

	private TranslateAnimation getTransAnimForLiftStamp(float[] movingDistance, StampTransformInfo transformInfo) {
		float[] animationMovingDistance = new float[] { movingDistance[0], movingDistance[1] };
		Matrix matrix = new Matrix();
		matrix.postScale(transformInfo.scale, transformInfo.scale);
		matrix.postRotate(transformInfo.angle);
		matrix.mapPoints(animationMovingDistance);

		TranslateAnimation transAnim = new TranslateAnimation(0, animationMovingDistance[0], 0, animationMovingDistance[1]);
		return transAnim;
	}

	/**
	 * The offset is divided by scale and rotated by -angle. For example, editAreaBottom 800,
	 * stampBottom 850, scale 2 and angle 0 give (0,-25), which maps back to (0,-50) on screen.
	 */
	private float[] getMovingDistanceForLiftStamp(final float editAreaBottom, float stampBottom, final StampTransformInfo transformInfo) {
		float[] movingDistance = new float[] { 0, editAreaBottom - stampBottom };

		Matrix matrix = new Matrix();
		matrix.postScale(1 / transformInfo.scale, 1 / transformInfo.scale);
		matrix.postRotate(-transformInfo.angle, 0, 0);
		matrix.mapPoints(movingDistance);
		return movingDistance;
	}
}
