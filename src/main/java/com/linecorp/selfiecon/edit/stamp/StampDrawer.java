/*
 * Static helpers that paint a stamp and its focus frame onto a canvas. Each entry point first
 * checks that the stamp is initialised and its drawable is visible. It then takes either an
 * animated path, which puts the current transformation of the stamp's attached animation in front
 * of the stamp's own matrix, or a plain path that uses only the stamp matrices. Body and balloon
 * text are drawn in separate save/restore passes, and the text pass switches flip off while its
 * matrix is built so the text is not mirrored. The focus helpers share the static tempRect:
 * drawFocusOnCanvas fills it in and the handler, flip and delete icons are placed from it.
 */
package com.linecorp.selfiecon.edit.stamp;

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

import com.linecorp.selfiecon.camera.controller.HeadShotHelper;
import com.linecorp.selfiecon.camera.model.headshot.HeadShotFocusRect;
import com.linecorp.selfiecon.common.graphics.Size;
import com.linecorp.selfiecon.core.controller.StickerMaker;
import com.linecorp.selfiecon.core.model.BalloonItem;
import com.linecorp.selfiecon.edit.controller.TextEditController;

import jp.quatenex.android.commons.lang.StringUtils;

public class StampDrawer {

    /**
     * Scratch objects are reused across calls instead of being allocated on every frame.
     */
    private static Transformation transformation = new Transformation();
    private static TextPaint textBalloonPaint;
    /**
     * Written by drawFocusOnCanvas and read afterwards by drawHandler, drawFlip and drawDelete.
     */
    private static Rect tempRect = new Rect();

    public static void draw(Canvas canvas, Stamp stamp) {
        if (isDrawAvailable(stamp) == false) {
            return;
        }

        final Stamp.StampAnimation stampAnimation = stamp.getStampAnimation();

        if (isDrawingAnimation(stampAnimation)) {
            drawAnimation(canvas, stamp, stampAnimation);
        } else {
            drawSimply(canvas, stamp);
        }

    }

    private static boolean isDrawAvailable(Stamp stamp) {
        return stamp.isInited() && stamp.getDrawable().isVisible();
    }

    /**
     * An animation counts while it runs, and also after it ends if fill-after is set, so a held
     * end pose keeps being drawn until a listener clears the animation.
     */
    private static boolean isDrawingAnimation(final Stamp.StampAnimation stampAnimation) {
        return stampAnimation != null
                && stampAnimation.animation != null
                && (!stampAnimation.animation.hasEnded() || stampAnimation.animation.getFillAfter());
    }

    private static void drawSimply(Canvas canvas, Stamp stamp) {
        canvas.save();
        final StampTransformInfo transformInfo = stamp.getTransformInfo();
        // Head-shot faces and no-mask faces use their own drawing matrices; every other stamp uses
        // the general one.
        if (stamp.isFaceStamp() && ((FaceStamp) stamp).isHeadShotFace()) {
            canvas.concat(transformInfo.getDrawingMatrixForHeadShotFace());
        } else if (stamp.isFaceStamp() && ((FaceStamp) stamp).isNoFaceMask()){
            canvas.concat(transformInfo.getDrawingMatrixForNoFaceMask());
        } else {
            canvas.concat(transformInfo.getDrawingMatrix());
        }

        final Drawable stampDrawable = stamp.getDrawable();

        stampDrawable.draw(canvas);

        canvas.restore();

        // draw text with an unflipped matrix so it stays readable
        canvas.save();
        // getDrawingMatrix reads flip, so the flag is cleared only for the concat and restored
        // right after. drawText then still sees the real flip value when it places the text rect.
        boolean oldFlip = transformInfo.flip;
        transformInfo.flip = false;
        if (stamp.isFaceStamp() && ((FaceStamp) stamp).isHeadShotFace()) {
            canvas.concat(transformInfo.getDrawingMatrixForHeadShotFace());
        } else {
            canvas.concat(transformInfo.getDrawingMatrix());
        }
        transformInfo.flip = oldFlip;

        drawText(canvas, stamp, stampDrawable.getBounds());
        canvas.restore();
    }

    private static void initTextBalloonPaint() {
        if (textBalloonPaint == null) {
            textBalloonPaint = new TextPaint();
            textBalloonPaint.setAntiAlias(true);
        }
    }

    /**
     * Only text balloons draw text. The text area comes from the balloon item, sized to the
     * current balloon bounds and the flip, and is offset to the bounds' top-left.
     */
    public static void drawText(Canvas canvas, Stamp stamp, Rect balloonRect) {
        if (stamp.getType() != StampType.TEXT_BALLOON) {
            return;
        }
        final TextBalloonStamp textBalloonStamp = (TextBalloonStamp) stamp;
        final String balloonText = textBalloonStamp.getBalloonText();
        final BalloonItem balloonItem = textBalloonStamp.getBalloonItem();
        final boolean flip = textBalloonStamp.getTransformInfo().flip;

        Size currentBalloonSize = new Size(balloonRect.width(), balloonRect.height());
        RectF textRect = balloonItem.getEffectiveTextRect(currentBalloonSize, flip);
        textRect.offset(balloonRect.left, balloonRect.top);

        initTextBalloonPaint();

        StaticLayout layout = null;
        final Stamp.StampAnimation animation = textBalloonStamp.getStampAnimation();
        // Empty text shows the hint layout, but only when no animation is being drawn. Otherwise
        // real text is drawn only with no animation or one still running, so an ended fill-after
        // animation shows no text.
        if (StringUtils.isEmpty(balloonText) && !isDrawingAnimation(animation)) {
            layout = textBalloonStamp.getBalloonHintStaticLayout();
        } else if (animation == null || animation.animation == null || !animation.animation.hasEnded()) {
            layout = textBalloonStamp.getBalloonStaticLayout();
        }
        if (layout != null) {
            StickerMaker.drawText(textRect, layout, canvas, 0, 0);
        }
    }

    private static void drawAnimation(Canvas canvas, Stamp stamp, Stamp.StampAnimation stampAnimation) {
        final StampTransformInfo transformInfo = stamp.getTransformInfo();
        canvas.save();

        // The animation matrix is concatenated before the stamp matrix, so it acts in view
        // coordinates around the absolute pivots the animator used.
        stampAnimation.animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
        final Matrix animMatrix = transformation.getMatrix();
        canvas.concat(animMatrix);

        if (stamp.isFaceStamp() && ((FaceStamp) stamp).isHeadShotFace()) {
            // The head-shot adjustment rewrites animMatrix in place after it was applied to the
            // canvas, so it changes only the later uses of animMatrix in the text pass.
            setMatrixForHeadshotFace(stamp, animMatrix);
            canvas.concat(transformInfo.getDrawingMatrixForHeadShotFace());
        } else {
            canvas.concat(transformInfo.getDrawingMatrix());
        }

        final Drawable stampDrawable = stamp.getDrawable();
        stampDrawable.draw(canvas);

        canvas.restore();

        // draw text with an unflipped matrix so it stays readable
        canvas.save();

        // Text follows the animation only when the attached animation says so; otherwise the text
        // is drawn at the stamp's resting transform.
        if (stampAnimation.isAnimationWithText) {
            canvas.concat(animMatrix);
        }
        boolean oldFlip = transformInfo.flip;
        transformInfo.flip = false;
        if (stamp.isFaceStamp() && ((FaceStamp) stamp).isHeadShotFace()) {
            setMatrixForHeadshotFace(stamp, animMatrix);
            canvas.concat(transformInfo.getDrawingMatrixForHeadShotFace());
        } else {
            canvas.concat(transformInfo.getDrawingMatrix());
        }

        transformInfo.flip = oldFlip;

        drawText(canvas, stamp, stampDrawable.getBounds());
        canvas.restore();
    }

    /**
     * The head-shot face delta scale multiplies the translation part of the matrix, and x is
     * negated when the stamp is flipped. The starting identity values are overwritten by
     * getValues.
     */
    private static void setMatrixForHeadshotFace(Stamp stamp, Matrix animMatrix) {
        float[] values = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
        animMatrix.getValues(values);
        values[Matrix.MTRANS_X] *= HeadShotHelper.getHeadShotFaceDeltaScale();
        values[Matrix.MTRANS_Y] *= HeadShotHelper.getHeadShotFaceDeltaScale();

        boolean flip = stamp.getTransformInfo().flip;
        if (flip) {
            values[Matrix.MTRANS_X] *= -1;
        }
        animMatrix.setValues(values);
    }

    public static void drawFocus(Canvas canvas, Stamp stamp, Drawable handlerDrawable, Drawable flipDrawable, Drawable deleteDrawable, Paint paint) {
        if (isDrawAvailable(stamp) == false) {
            return;
        }

        final Stamp.StampAnimation stampAnimation = stamp.getStampAnimation();
        // The focus is animated only when the stamp allows it; animateOnFlip turns this off for
        // the flip.
        if (isDrawingAnimation(stampAnimation) && stamp.isAnimateFocus()) {
            drawFocusAnimation(canvas, stamp, handlerDrawable, flipDrawable, stampAnimation.animation, paint);
        } else {
            drawFocusSimply(canvas, stamp, handlerDrawable, flipDrawable, deleteDrawable, paint);
        }
    }

    public static void drawFocusSimply(Canvas canvas, Stamp stamp, Drawable handlerDrawable, Drawable flipDrawable, Drawable deleteDrawable, Paint focusPaint) {
        canvas.save();

        canvas.concat(stamp.getTransformInfo().getDrawingMatrixForFocus());

        drawFocusOnCanvas(canvas, stamp, focusPaint);

        drawHandler(canvas, stamp, handlerDrawable);
        drawFlip(canvas, stamp, flipDrawable);
        drawDelete(canvas, stamp, deleteDrawable);

        canvas.restore();
    }

    /**
     * The animated focus draws the frame only, with no handler, flip or delete icons.
     */
    private static void drawFocusAnimation(Canvas canvas, Stamp stamp, Drawable handlerDrawable, Drawable flipDrawable, Animation animation, Paint focusPaint) {

        canvas.save();
        animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
        canvas.concat(transformation.getMatrix());

        final StampTransformInfo transformInfo = stamp.getTransformInfo();
        canvas.concat(transformInfo.getDrawingMatrixForFocus());

        drawFocusOnCanvas(canvas, stamp, focusPaint);

        canvas.restore();
    }

    private static void drawFocusOnCanvas(Canvas canvas, Stamp stamp, Paint focusPaint) {
        final float orgStrokeWidth = focusPaint.getStrokeWidth();
        // The stroke is divided by the stamp scale so it keeps its on-screen width after the
        // canvas is scaled. For example, width 4 at scale 2 becomes 2 stamp units, which shows as
        // 4 pixels.
        focusPaint.setStrokeWidth(orgStrokeWidth / stamp.getTransformInfo().scale);

        final Drawable stampDrawable = stamp.getDrawable();
        stampDrawable.copyBounds(tempRect);
        // A negative inset grows the rect by focusPadding on every side.
        tempRect.inset(-StampController.focusPadding, -StampController.focusPadding);

        // Face stamps replace the drawable bounds with their transform size centred on the origin.
        // Head-shot faces are then converted by the hair and face item names.
        if (stamp.isFaceStamp()) {
            Size viewSize = stamp.getTransformInfo().size;
            final int halfWidth = viewSize.width / 2;
            final int halfHeight = viewSize.height / 2;
            tempRect.set(-halfWidth, -halfHeight, halfWidth, halfHeight);
            tempRect.inset(-StampController.focusPadding, -StampController.focusPadding);
            if (((FaceStamp) stamp).isHeadShotFace()) {
                final String hairItemName = ((FaceStamp) stamp).getHeadShotHairItemName();
                final String faceItemName = ((FaceStamp) stamp).getHeadShotFaceItemName();
                tempRect = HeadShotFocusRect.convertForEdit(tempRect, hairItemName, faceItemName);
            }
        }
        canvas.drawRect(tempRect, focusPaint);

        // Filled corner squares of side 4 × stroke width are centred on each corner. The style is
        // set back to STROKE afterwards.
        if (stamp.getType() == StampType.TEXT_BALLOON || stamp.getType() == StampType.FACE) {
            final float rectWidth = focusPaint.getStrokeWidth() * 2;
            focusPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(tempRect.left - rectWidth, tempRect.top - rectWidth, tempRect.left + rectWidth, tempRect.top + rectWidth, focusPaint);
            canvas.drawRect(tempRect.right - rectWidth, tempRect.top - rectWidth, tempRect.right + rectWidth, tempRect.top + rectWidth, focusPaint);
            canvas.drawRect(tempRect.left - rectWidth, tempRect.bottom - rectWidth, tempRect.left + rectWidth, tempRect.bottom + rectWidth, focusPaint);
            canvas.drawRect(tempRect.right - rectWidth, tempRect.bottom - rectWidth, tempRect.right + rectWidth, tempRect.bottom + rectWidth, focusPaint);
            focusPaint.setStyle(Paint.Style.STROKE);
        }

        focusPaint.setStrokeWidth(orgStrokeWidth);
    }

    private static void drawHandler(Canvas canvas, final Stamp stamp, Drawable handlerDrawable) {
        if (handlerDrawable == null) {
            return;
        }

        // The resize handler is hidden for a text balloon while text input mode is on.
        if (stamp.getType() == StampType.TEXT_BALLOON && TextEditController.isTextInputMode()) {
            return;
        }
        canvas.save();
        // The icon's point (handlerRadius, handlerRadius) lands on the frame's bottom-right
        // corner. Scaling by 1/scale about that point keeps the icon's on-screen size.
        canvas.translate(tempRect.width() / 2 - StampController.handlerRadius + tempRect.centerX(), tempRect.height() / 2 - StampController.handlerRadius + tempRect.centerY());
        final float scale = 1 / stamp.getTransformInfo().scale;
        canvas.scale(scale, scale, StampController.handlerRadius, StampController.handlerRadius);
        if (stamp.isTransforming()) {
            handlerDrawable.setState(new int[] { android.R.attr.state_pressed });
        }
        handlerDrawable.draw(canvas);
        canvas.restore();
    }

    private static void drawFlip(Canvas canvas, final Stamp stamp, Drawable flipDrawable) {
        if (flipDrawable == null) {
            return;
        }
        canvas.save();
        // The flip icon's point (handlerRadius, handlerRadius) lands on the middle of the frame's
        // left edge.
        canvas.translate(-tempRect.width() / 2 - StampController.handlerRadius + tempRect.centerX(), -StampController.handlerRadius + tempRect.centerY());
        final float scale = 1 / stamp.getTransformInfo().scale;
        canvas.scale(scale, scale, StampController.handlerRadius, StampController.handlerRadius);
        flipDrawable.draw(canvas);
        canvas.restore();
    }

    private static void drawDelete(Canvas canvas, final Stamp stamp, Drawable deleteDrawable) {
        if (deleteDrawable == null || !stamp.isDeletable()) {
            return;
        }

        final StampTransformInfo transformInfo = stamp.getTransformInfo();

        final float scale = 1 / transformInfo.scale;
        final float rotateAngle = -transformInfo.angle;

        canvas.save();
        // The delete icon sits on the top-right corner and is counter-rotated by the stamp angle,
        // so it stays upright and keeps its on-screen size.
        canvas.translate(tempRect.right - StampController.handlerRadius, -StampController.handlerRadius + tempRect.top);
        canvas.rotate(rotateAngle, StampController.handlerRadius, StampController.handlerRadius);
        canvas.scale(scale, scale, StampController.handlerRadius, StampController.handlerRadius);

        deleteDrawable.draw(canvas);
        canvas.restore();
    }
}
