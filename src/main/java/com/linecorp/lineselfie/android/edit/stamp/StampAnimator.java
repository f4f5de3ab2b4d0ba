/*
 * Animates the focused stamp for four edit actions: moving it to an upright pose above the
 * keyboard and back, dropping it into the trash, flipping a face stamp, and lifting it clear of
 * the trash area. Each method builds an AnimationSet, stores it on the stamp with setAnimation,
 * and starts it on the controller's dummy view so that it advances in time. StampDrawer then reads
 * the stamp's animation and applies its current matrix while drawing. While an animation runs, the
 * listeners keep the sticker view's animating flag set, and the edit-end buttons are disabled
 * until it ends.
 */
package com.linecorp.lineselfie.android.edit.stamp;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.linecorp.lineselfie.android.common.graphics.PointF;
import com.linecorp.lineselfie.android.edit.sticker.Sticker;
import com.linecorp.lineselfie.android.edit.sticker.StickerView;
import com.linecorp.lineselfie.android.edit.view.StickerEditorView;
import com.linecorp.lineselfie.android.helper.EndAnimationListener;
import com.linecorp.lineselfie.android.nstat.NStatHelper;

public class StampAnimator {
    /**
     * Duration in milliseconds shared by every animation built here.
     */
    private static final int ANIM_DURATION = 300;

    private StampController stampController;
    private StickerView stickerView;
    private StickerEditorView editLayoutView;

    StampAnimator(StampController stampController, StickerEditorView editLayoutView) {
        this.stampController = stampController;
        this.editLayoutView = editLayoutView;
    }

    /**
     * Must be set before any animation starts, because every listener calls stickerView on start
     * and on end.
     */
    void setStickerView(StickerView stickerView) {
        this.stickerView = stickerView;
    }

    /**
     * A keyboardHeight of 0 runs the reverse path, which returns the stamp from the edit pose to
     * its own transform; any other height moves it to the center that editLayoutView reports for
     * that keyboard.
     */
    void animateOnShowEditText(int keyboardHeight, final EndAnimationListener listener) {
        final Stamp focusedStamp = stampController.getFocusedStamp();
        PointF center = editLayoutView.getCenter(keyboardHeight);

        final AnimationSet animation = new AnimationSet(true);
        final StampTransformInfo transformInfo = focusedStamp.getTransformInfo();
        final boolean reverse = keyboardHeight == 0;

        RotateAnimation rotateAnim = getRotateAnimForEditText(reverse, transformInfo);
        animation.addAnimation(rotateAnim);

        // Stamps already at or above their default scale are not resized; smaller ones grow to
        // defaultScale while being edited.
        if (transformInfo.defaultScale > transformInfo.scale) {
            ScaleAnimation scaleAnim = getScaleAnimForEditText(reverse, transformInfo);
            animation.addAnimation(scaleAnim);
        }

        TranslateAnimation transAnim = getTransAnimForEditText(reverse, keyboardHeight, transformInfo);
        animation.addAnimation(transAnim);

        animation.setDuration(ANIM_DURATION);
        // FillAfter keeps the end pose visible after the forward run, because StampDrawer keeps
        // drawing an ended animation that has fillAfter set; only the reverse run clears the
        // animation when it ends.
        animation.setFillAfter(true);
        final boolean reverseEffect = reverse;
        animation.setAnimationListener(new Animation.AnimationListener() {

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

                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }

                if (reverseEffect) {
                    focusedStamp.setAnimation(null);
                }
                editLayoutView.setEditEndButtonsEnabled();
            }
        });
        // The animation is stored on the stamp so that StampDrawer can read it, and it is started
        // on the dummy view because the stamp itself is not a View.
        focusedStamp.setAnimation(animation);
        stampController.getAnimationDummyView().startAnimation(animation);

        editLayoutView.setEditEndButtonsEnabled(false);

        // The text balloon's on-screen edit rectangle is stored only on the forward run, so that
        // the later reverse run can start its translation from that rectangle.
        if (!reverse) {
            if (transformInfo.defaultScale > transformInfo.scale) {
                refreshStampRectForEditText(center, transformInfo.defaultScale);
            } else {
                refreshStampRectForEditText(center, transformInfo.scale);
            }
        }
    }

    /**
     * The rotation cancels the stamp's angle, so the stamp is drawn upright in the edit pose:
     * forward goes from 0 to -angle, and reverse goes back from -angle to 0, about the stamp's own
     * center.
     */
    private RotateAnimation getRotateAnimForEditText(final boolean reverse, StampTransformInfo transformInfo) {
        RotateAnimation rotateAnim = new RotateAnimation(reverse ? -transformInfo.angle : 0,
                (!reverse ? -transformInfo.angle : 0),
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        return rotateAnim;
    }

    /**
     * The factor is defaultScale / scale, applied on top of the stamp's scale. For example, scale
     * 0.5 and defaultScale 1.0 give a factor of 2, so forward grows from 1 to 2 and reverse
     * shrinks from 2 to 1.
     */
    private ScaleAnimation getScaleAnimForEditText(final boolean reverse, StampTransformInfo transformInfo) {
        ScaleAnimation scaleAnim = new ScaleAnimation(reverse ? transformInfo.defaultScale / transformInfo.scale : 1,
                reverse ? 1 : transformInfo.defaultScale / transformInfo.scale,
                reverse ? transformInfo.defaultScale / transformInfo.scale : 1,
                !reverse ? transformInfo.defaultScale / transformInfo.scale : 1,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        return scaleAnim;
    }

    private TranslateAnimation getTransAnimForEditText(boolean reverse, int keyboardHeight, StampTransformInfo transformInfo) {
        float[] translatePoints;
        TranslateAnimation transAnim;

        // move stamp to keyboard center point
        if (!reverse) {
            PointF center = editLayoutView.getCenter(keyboardHeight);

            translatePoints = new float[]{center.xPos - transformInfo.center.xPos,
                    center.yPos - transformInfo.center.yPos};
        } else {
            final Stamp focusedStamp = stampController.getFocusedStamp();
            // On the reverse run, stamps other than text balloons start with no offset, so only
            // the rotation and scale visibly undo.
            if (focusedStamp.getType() != StampType.TEXT_BALLOON) {
                translatePoints = new float[]{0, 0};
            } else {
                TextBalloonStamp textBalloonStamp = (TextBalloonStamp) focusedStamp;
                RectF stampRect = textBalloonStamp.getRectForEditText();
                translatePoints = new float[]{stampRect.centerX() - transformInfo.center.xPos,
                        stampRect.centerY() - transformInfo.center.yPos};
            }
        }

        // The animation matrix is concatenated after the stamp's drawing matrix, so the
        // screen-space offset has to be mapped into stamp space by the inverse scale and rotation.
        // For example, scale 2, angle 0 and a screen delta of (100, 40) give (50, 20).
        Matrix m = new Matrix();
        m.postScale(1f / transformInfo.scale, 1f / transformInfo.scale);
        m.postRotate(-transformInfo.angle, 0, 0);
        m.mapPoints(translatePoints);

        if (!reverse) {
            transAnim = new TranslateAnimation(
                    0, translatePoints[0],
                    0, translatePoints[1]
            );
        } else {
            transAnim = new TranslateAnimation(
                    translatePoints[0], 0,
                    translatePoints[1], 0
            );
        }
        return transAnim;
    }

    /**
     * The rectangle is the drawable's bounds scaled by the edit scale and centered on
     * editTextCenter, which assumes the bounds are centered on the origin. A balloon that is not
     * yet initialised stores null.
     */
    private void refreshStampRectForEditText(PointF editTextCenter, float scale) {
        final Stamp focusedStamp = stampController.getFocusedStamp();
        if (focusedStamp.getType() != StampType.TEXT_BALLOON) {
            return;
        }

        TextBalloonStamp textBalloonStamp = (TextBalloonStamp) focusedStamp;
        if (!textBalloonStamp.isInited()) {
            textBalloonStamp.setRectForEditText(null);
        } else {
            Rect rect = new Rect();
            textBalloonStamp.getDrawable().copyBounds(rect);

            RectF rectForEditText = new RectF(rect);

            Matrix m = new Matrix();
            m.postScale(scale, scale);
            m.mapRect(rectForEditText);
            rectForEditText.offset(editTextCenter.xPos, editTextCenter.yPos);

            textBalloonStamp.setRectForEditText(rectForEditText);

        }
    }

    /**
     * Spins the stamp upright, shrinks it to nothing and slides it onto the trash button center at
     * the same time. The stamp's drawable is removed only when the animation ends.
     */
    void animateOnDelete() {
        final Stamp focusedStamp = stampController.getFocusedStamp();
        Rect trashButtonRect = editLayoutView.getTrashButtonRect();
        final PointF trashButtonCenter = new PointF(
                trashButtonRect.exactCenterX(),
                trashButtonRect.exactCenterY());

        AnimationSet animation = new AnimationSet(true);

        StampTransformInfo transformInfo = focusedStamp.getTransformInfo();
        TranslateAnimation transAnim = getTransAnimForDelete(trashButtonCenter, transformInfo);
        ScaleAnimation scaleAnim = getScaleAnimForDelete(transformInfo);
        RotateAnimation rotateAnim = getRotateAnimForDelete(transformInfo);
        animation.addAnimation(rotateAnim);
        animation.addAnimation(scaleAnim);
        animation.addAnimation(transAnim);
        // No fillAfter is set, so after the end the drawer falls back to the plain path, and by
        // then the drawable has been removed.
        animation.setDuration(ANIM_DURATION);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                stickerView.setStampAnimatingNow(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                NStatHelper.sendEvent("ste", "trashbutton");

                stickerView.setStampAnimatingNow(false);
                focusedStamp.removeDrawable();
                editLayoutView.setEditEndButtonsEnabled();
            }
        });
        focusedStamp.setAnimation(animation);
        stampController.getAnimationDummyView().startAnimation(animation);

        editLayoutView.animateTrashButton();
        editLayoutView.setTrashButtonEnabled(false);
        // The buttons are first disabled through setEditEndButtonsEnabled(false), and the end
        // listener calls the no-argument form again once the drawable is gone.
        editLayoutView.setEditEndButtonsEnabled();
    }

    private TranslateAnimation getTransAnimForDelete(PointF trashButtonCenter, StampTransformInfo transformInfo) {
        float[] translatePoints = new float[]{trashButtonCenter.xPos - transformInfo.center.xPos,
                trashButtonCenter.yPos - transformInfo.center.yPos};
        Matrix m = new Matrix();
        m.postScale(1f / transformInfo.scale, 1f / transformInfo.scale);
        m.postRotate(-transformInfo.angle, 0, 0);
        m.mapPoints(translatePoints);

        TranslateAnimation transAnim = new TranslateAnimation(
                0, translatePoints[0],
                0, translatePoints[1]
        );
        return transAnim;
    }

    private RotateAnimation getRotateAnimForDelete(StampTransformInfo transformInfo) {
        RotateAnimation rotateAnim = new RotateAnimation(0, -transformInfo.angle,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        return rotateAnim;
    }

    private ScaleAnimation getScaleAnimForDelete(StampTransformInfo transformInfo) {
        // The stamp shrinks from full size to zero about its own center while it travels to the
        // trash.
        ScaleAnimation scaleAnim = new ScaleAnimation(1, 0,
                1, 0,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        return scaleAnim;
    }

    /**
     * The face stamp's x scale runs from -1 to 1 about its center, so the mirrored image unfolds
     * into its new orientation.
     */
    void animateOnFlip(Sticker currentSticker) {
        final Stamp faceStamp = currentSticker.getStamp(StampType.FACE);

        Animation scaleAnimation = new ScaleAnimation(
                -1, 1, 1, 1,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(scaleAnimation);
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
                faceStamp.setAnimation(null);
                faceStamp.setAnimateFocus(true);
            }
        });
        faceStamp.setAnimation(animation);
        // Turning off focus animation makes StampDrawer draw the focus frame without this scale,
        // so the frame does not mirror along with the face. Both the flag and the animation are
        // restored or cleared when the animation ends.
        faceStamp.setAnimateFocus(false);
        stampController.getAnimationDummyView().startAnimation(animation);
    }

    void animateOnLiftStamp(Sticker currentSticker) {
        final Stamp focusedStamp = stampController.getFocusedStamp();
        Animation prevAnimation = focusedStamp.getAnimation();
        // A lift is ignored while an earlier animation on the stamp is still running, so the two
        // translations do not compete.
        if (prevAnimation != null && !prevAnimation.hasEnded()) {
            return;
        }

        final StampTransformInfo transformInfo = focusedStamp.getTransformInfo();
        final float trashAreaTop = editLayoutView.getTrashAreaTop();
        final float abuseCheckHeight = currentSticker.getAbuseCheckHeight();
        final AnimationSet animation = new AnimationSet(true);

        // The value returned for index 3 is treated as the stamp's bottom edge in screen
        // coordinates.
        float stampBottom = focusedStamp.getStampFocusOuterPosition(3);

        // Nothing moves when the bottom is already above the limit, which is trashAreaTop minus
        // the sticker's abuse-check height. For example, with a limit of 800, a bottom of 850
        // lifts the stamp by 50.
        if (stampBottom < trashAreaTop - abuseCheckHeight) {
            return;
        }

        final float[] movingDistance = getMovingDistanceForLiftStamp(trashAreaTop - abuseCheckHeight, stampBottom, transformInfo);
        TranslateAnimation transAnim = getTransAnimForLiftStamp(movingDistance, transformInfo);
        animation.addAnimation(transAnim);
        animation.setDuration(ANIM_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {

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

                // The animation has no fillAfter, so the offset is made permanent here: the
                // stamp-space distance is mapped back to screen space by scale and angle. For
                // example, with scale 2, a local offset of -25 becomes move(0, -50).
                Matrix m = new Matrix();
                m.postScale(transformInfo.scale, transformInfo.scale);
                m.postRotate(transformInfo.angle);
                m.mapPoints(movingDistance);

                focusedStamp.move(movingDistance[0], movingDistance[1]);
                focusedStamp.setAnimation(null);
                stickerView.invalidate();
                editLayoutView.setEditEndButtonsEnabled();
            }
        });
        focusedStamp.setAnimation(animation);
        stampController.getAnimationDummyView().startAnimation(animation);
        editLayoutView.setEditEndButtonsEnabled(false);
    }

    private TranslateAnimation getTransAnimForLiftStamp(float[] movingDistance, StampTransformInfo transformInfo) {
        return new TranslateAnimation(
                0, movingDistance[0],
                0, movingDistance[1]
        );
    }

    private float[] getMovingDistanceForLiftStamp(float trashAreaTop, float stampBottom, StampTransformInfo transformInfo) {
        // Only the vertical gap is moved, and it is negative when the stamp must go up. It is then
        // converted into stamp space in the same way as the edit-text translation.
        float[] translatePoints = new float[]{0, trashAreaTop - stampBottom};
        Matrix m = new Matrix();
        m.postScale(1f / transformInfo.scale, 1f / transformInfo.scale);
        m.postRotate(-transformInfo.angle, 0, 0);
        m.mapPoints(translatePoints);
        return translatePoints;
    }
}
