/*
 * Routes touch gestures on the sticker editor to the stamps of the current sticker (faces, a text
 * balloon, an image balloon), keeping one focused stamp that is moved, scaled, flipped, deleted or
 * text-edited. GestureController feeds the anonymous StampGestureListener, which reads the shared
 * focusedStamp and tempPoint, then changes the stamp and asks StickerView to redraw. Text editing
 * runs through TextEditController's keyboard callbacks and StampAnimator, with StickerEditModel's
 * text input mode stepping DEACTIVATED, RUNNING_ANIMATION, ACTIVATED, RUNNING_ANIMATION,
 * DEACTIVATED. Call setSticker before gestures, drawing or onEditStart reach the controller, since
 * currentSticker and stickerView stay null until then.
 */
package com.linecorp.selfiecon.edit.stamp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.common.graphics.PointF;
import com.linecorp.selfiecon.common.graphics.Size;
import com.linecorp.selfiecon.core.model.BalloonItem;
import com.linecorp.selfiecon.edit.controller.TextEditController;
import com.linecorp.selfiecon.edit.listener.OnModifiedListener;
import com.linecorp.selfiecon.edit.model.SavedStampInfo;
import com.linecorp.selfiecon.edit.model.StickerEditModel;
import com.linecorp.selfiecon.edit.sticker.Sticker;
import com.linecorp.selfiecon.edit.sticker.StickerView;
import com.linecorp.selfiecon.edit.text.TextStaticLayoutInfo;
import com.linecorp.selfiecon.edit.view.StickerEditPreviewMinimap;
import com.linecorp.selfiecon.edit.view.StickerEditorView;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.CustomSnackBarHelper;
import com.linecorp.selfiecon.utils.anim.EndAnimationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.quatenex.android.commons.lang.StringUtils;

import junit.framework.Assert;

public class StampController {

    /**
     * Sentinel meaning no stamp has focus; focus checks compare against it by identity, so
     * focusedStamp itself is never null after construction.
     */
    public static final Stamp EMPTY_STAMP = new EmptyStamp();
    /**
     * Written by the constructor from screen density, so the static value reflects the most
     * recently built controller.
     */
    public static int statusBarHeight;
    /**
     * Orders stamps by how far their centers lie from tempPoint, nearest first, so tempPoint must
     * hold the touch point before any sort. The float difference is cast to int, so distances of
     * 30.7 and 30.2 give 0 and count as a tie; Collections.sort is stable, so tied stamps keep
     * their list order.
     */
    private final Comparator<Stamp> comparator = new Comparator<Stamp>() {
        @Override
        public int compare(Stamp lhs, Stamp rhs) {
            return (int) (spacing(tempPoint, lhs.getTransformInfo().center) - spacing(tempPoint, rhs.getTransformInfo().center));
        }

        private float spacing(PointF point1, PointF point2) {
            float x = point1.xPos - point2.xPos;
            float y = point1.yPos - point2.yPos;
            return FloatMath.sqrt(x * x + y * y);
        }
    };
    /**
     * Static like statusBarHeight and likewise overwritten by each constructor call.
     */
    public static int focusPadding;
    public static int handlerRadius;
    /**
     * Scratch point reused by every gesture callback and by the comparator; onUp receives no event
     * and relies on the position left here by the last callback that set it.
     */
    private final PointF tempPoint = new PointF();
    private final Activity owner;
    private final StickerEditModel model;
    private final StickerEditorView editLayoutView;
    private final TextEditController textEditController;
    private final OnModifiedListener onModifiedListener;
    private Stamp focusedStamp = EMPTY_STAMP;
    /**
     * Hit-test priority for findFocusStamp: the text balloon wins over faces, and faces win over
     * the image balloon when their areas overlap.
     */
    private StampType[] focusOrderedArray = new StampType[]{
            StampType.TEXT_BALLOON, StampType.FACE,
            StampType.IMAGE_BALLOON
    };
    private StickerView stickerView;
    private Sticker currentSticker;
    private GestureController gestureController;
    private StampAnimator stampAnimator;
    private StickerEditPreviewMinimap previewMiniMap;

    /**
     * Set once a scroll moves a stamp rather than transforming it, so onUp does not treat the end
     * of a drag over the flip button as a flip tap.
     */
    private boolean isDraggingItem = false;
    /**
     * Token shared with onEditStart's delayed runnable; zero means no pending auto-clear of the
     * all-face outline.
     */
    private long editStartTimeForClearFocus = 0;

    private GestureController.StampGestureListener stampGestureListener = new GestureController.StampGestureListener() {
        // These once-per-listener flags are only ever set to true, so each adjust event is
        // reported at most once for the controller's lifetime.
        private boolean isFaceAdjustNClick;
        private boolean isTextBallonAdjustNClick;
        private boolean isImageBallonAdjustNClick;

        @Override
        public boolean hasCurrentSticker() {
            return currentSticker != null;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Any new touch cancels the all-face outline from onEditStart, and zeroing the token
            // below stops its delayed runnable from acting.
            stickerView.setDrawAllFaceFocus(false);

            isDraggingItem = false;
            editStartTimeForClearFocus = 0;
            if (model.getCurrentTextInputMode() == StickerEditModel.TextInputMode.DEACTIVATED) {
                tempPoint.set(event.getX(), event.getY());

                Rect doneBtnRect = editLayoutView.getDoneBtnRect();
                if (!doneBtnRect.contains((int) tempPoint.xPos, (int) tempPoint.yPos)) {
                    Rect balloonSelectionLayoutRect = editLayoutView.getBalloonSelectionLayoutRect();
                    if (!balloonSelectionLayoutRect.contains((int) tempPoint.xPos, (int) tempPoint.yPos)) {
                        if (focusedStamp != EMPTY_STAMP && focusedStamp.containsInHandler(tempPoint)) {
                            focusedStamp.setTransforming(true);
                            if (focusedStamp.type == StampType.FACE && !currentSticker.isHeadShot()) {
                                showPreviewMiniMap(event);
                            }
                            stickerView.setDrawShadow(true);
                            return true;
                        } else if (focusedStamp != EMPTY_STAMP && focusedStamp.contains(tempPoint)) {
                            if (focusedStamp.type == StampType.FACE && !currentSticker.isHeadShot()) {
                                showPreviewMiniMap(event);
                            }
                            stickerView.setDrawShadow(true);
                            return true;
                        } else {
                            // Only probes; focus itself moves later in onFirstScroll or
                            // onSingleTapUp.
                            if (findFocusStamp(tempPoint) != EMPTY_STAMP) {
                                stickerView.setDrawShadow(true);
                                return true;
                            } else {
                                Rect stickerViewRect = StickerEditorView.getCenterRect();
                                return stickerViewRect.contains((int) tempPoint.xPos, (int) tempPoint.yPos);
                            }
                        }
                    }
                }
            }

            return false;
        }

        @Override
        public void onMultiDown(MotionEvent event) {
            float[] multiTouchPoint = getMultiPoint(event);
            if (focusedStamp.isIntersectInStamp(multiTouchPoint)) {
                focusedStamp.startTransformByMultiTouch();
                gestureController.setMultiTouchMode(true);
            }
        }

        @Override
        public void onMultiUp(MotionEvent event) {
            gestureController.setMultiTouchMode(false);
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (model.getCurrentTextInputMode() != StickerEditModel.TextInputMode.DEACTIVATED) return;

            tempPoint.set(event.getX(), event.getY());

            Rect EditStickerViewRect = StickerEditorView.getCenterRect();
            if (EditStickerViewRect.contains((int) tempPoint.xPos, (int) tempPoint.yPos)) {
                List<Stamp> changedStampList = new ArrayList<Stamp>();

                for (StampType type : StampType.values()) {
                    // The single-argument getStamp is used here, so for faces only the stamp it
                    // returns is tested, unlike findFocusStamp, which walks every face index.
                    Stamp stamp = currentSticker.getStamp(type);
                    if (stamp.contains(tempPoint)) {
                        changedStampList.add(stamp);
                    }
                }

                Collections.sort(changedStampList, comparator);

                if (changedStampList.isEmpty()) {
                    setFocusedStamp(EMPTY_STAMP);
                } else if (changedStampList.size() == 1) {
                    setFocusedStamp(changedStampList.get(0) == focusedStamp ? EMPTY_STAMP : changedStampList.get(0));
                } else {
                    setFocusedStamp(changedStampList.get(0) == focusedStamp ? changedStampList.get(1) : changedStampList.get(0));
                }

                if (focusedStamp != EMPTY_STAMP && focusedStamp.type == StampType.FACE && !currentSticker.isHeadShot()) {
                    showPreviewMiniMap(event);
                } else {
                    previewMiniMap.hide();
                }

                stickerView.invalidate();
            }
        }

        @Override
        public void onFirstScroll(MotionEvent event) {
            if (model.getCurrentTextInputMode() != StickerEditModel.TextInputMode.DEACTIVATED) return;

            tempPoint.set(event.getX(), event.getY());

            if (focusedStamp.containsInFlip(tempPoint)) {
                return;
            } else if (focusedStamp != EMPTY_STAMP
                    && (focusedStamp.contains(tempPoint) || focusedStamp.containsInHandler(tempPoint))) {
            } else {
                findAndSetFocusStamp(tempPoint);
            }

            if (focusedStamp == EMPTY_STAMP) {
                // No stamp under the start of the drag, so the rest of the gesture is blocked in
                // GestureController instead of scrolling nothing.
                gestureController.setPreventEvent(true);
            } else {
                if (focusedStamp.getType() == StampType.FACE) {
                    if (isFaceAdjustNClick == false) {
                        NStatHelper.sendEvent(model.isFromCamera() ? "tke" : "ste", "faceadjust");
                        isFaceAdjustNClick = true;
                    }

                    if (!currentSticker.isHeadShot()) {
                        showPreviewMiniMap(event);
                    }
                } else if (focusedStamp.getType() == StampType.TEXT_BALLOON) {
                    if (isTextBallonAdjustNClick == false) {
                        NStatHelper.sendEvent(model.isFromCamera() ? "tke" : "ste", "textballoonadjust");
                        isTextBallonAdjustNClick = true;
                    }
                } else if (focusedStamp.getType() == StampType.IMAGE_BALLOON) {
                    if (isImageBallonAdjustNClick == false) {
                        NStatHelper.sendEvent(model.isFromCamera() ? "tke" : "ste", "imageballoonadjust");
                        isImageBallonAdjustNClick = true;
                    }
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent event, float distanceX, float distanceY) {
            tempPoint.set(event.getX(), event.getY());

            if (focusedStamp.type == StampType.FACE && focusedStamp.containsInFlip(tempPoint)) {
                return true;
            }

            if (focusedStamp.isTransforming()) {
                focusedStamp.transformByHandler(tempPoint, -distanceX, -distanceY);
            } else {
                isDraggingItem = true;
                focusedStamp.move(-distanceX, -distanceY);
                trashControlByOnScroll(tempPoint);
            }

            // Reopens the minimap when a face drag comes back inside the face after leaving it,
            // except for head-shot stickers.
            if (focusedStamp.type == StampType.FACE && focusedStamp.contains(tempPoint)) {
                if (previewMiniMap.getVisibility() != View.VISIBLE && !currentSticker.isHeadShot()) {
                    previewMiniMap.setVisibility(View.VISIBLE);
                }
            }

            previewMiniMap.invalidate();

            stickerView.invalidate();

            return true;
        }

        @Override
        public void onMultiScroll(PointF prevMidPoint, PointF currMidPoint, float prevDiagonalLength, float currDiagonalLength,
                                  float[] multiTouchPoint) {

            focusedStamp.transformByMultiTouch(prevDiagonalLength, currDiagonalLength, multiTouchPoint);
            stickerView.invalidate();
        }

        @Override
        public void onUp() {
            stickerView.setDrawShadow(false);
            if (focusedStamp != EMPTY_STAMP && focusedStamp.containsInFlip(tempPoint) && focusedStamp.type.isFlipable() && isDraggingItem == false) {
                // The minimap is hidden before flipping because onFlip does not hide it.
                previewMiniMap.hide();

                onFlip();
            } else {
                if (focusedStamp != EMPTY_STAMP) {
                    focusedStamp.setTransforming(false);
                    stickerView.invalidate();

                    if (!model.isFromCamera()) {
                        onModifiedListener.onModified();
                    }

                    if (focusedStamp.isFaceStamp()) {
                        stampAnimator.animateOnLiftStamp(currentSticker);
                    }
                }

                // Runs even with no focused stamp; it animates only when
                // focusedStamp.isDeletable() is true, in addition to the face-only lift animation
                // above.
                liftStamp();
                previewMiniMap.hide();
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (model.getCurrentTextInputMode() != StickerEditModel.TextInputMode.DEACTIVATED) return false;

            tempPoint.set(event.getX(), event.getY());

            if (focusedStamp != EMPTY_STAMP && focusedStamp.containsInFlip(tempPoint) && focusedStamp.type.isFlipable()) {
                // flip is handled in onUp
                return false;
            } else if (focusedStamp.contains(tempPoint) || focusedStamp.containsInDelete(tempPoint)) {
                if (!focusedStamp.isTransforming()) {
                    if (focusedStamp.containsInDelete(tempPoint)) {
                        onTrashStamp();
                    } else if (focusedStamp.getType() == StampType.TEXT_BALLOON) {
                        // Moving into RUNNING_ANIMATION first makes onDown and the other gated
                        // callbacks ignore touches until the keyboard animation finishes and sets
                        // ACTIVATED.
                        model.setCurrentTextInputMode(StickerEditModel.TextInputMode.RUNNING_ANIMATION);
                        textEditController.showKeyboard();
                        return true;
                    } else if (focusedStamp.getType() == StampType.IMAGE_BALLOON) {
                        CustomSnackBarHelper.showError(owner, R.string.alert_basic_balloon_is_can_move_rotate_delete);
                        return true;
                    }
                }
            } else {
                findAndSetFocusStamp(tempPoint);
            }

            return false;
        }
    };
    private final TextEditController.OnKeyboardStatusChangedListener keyboardStatusChangedListener = new TextEditController.OnKeyboardStatusChangedListener() {
        @Override
        public void onKeyboardShown(int keyboardHeight) {
            stampAnimator.animateOnShowEditText(keyboardHeight, new EndAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    TextBalloonStamp currentStamp = currentSticker.getTextBalloonStamp();
                    textEditController.showEditText(currentStamp.getTextEditorProperties(), currentStamp.getTransformInfo().flip);
                    model.setCurrentTextInputMode(StickerEditModel.TextInputMode.ACTIVATED);
                    stickerView.invalidate();
                }
            });
            stickerView.invalidate();
        }

        @Override
        public void onKeyboardHidden(TextStaticLayoutInfo textStaticLayoutInfo) {
            model.setCurrentTextInputMode(StickerEditModel.TextInputMode.RUNNING_ANIMATION);
            currentSticker.getTextBalloonStamp().setBalloonStaticLayoutInfo(textStaticLayoutInfo);

            stampAnimator.animateOnShowEditText(0, new EndAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    model.setCurrentTextInputMode(StickerEditModel.TextInputMode.DEACTIVATED);
                }
            });

            onModifiedListener.onModified();
            stickerView.invalidate();
        }
    };

    public StampController(Activity owner, StickerEditModel model, StickerEditorView editLayoutView, TextEditController textEditController,
                           OnModifiedListener onModifiedListener) {
        this.owner = owner;
        this.model = model;
        this.editLayoutView = editLayoutView;
        this.textEditController = textEditController;
        this.textEditController.setOnKeyboardStatusChangedListener(keyboardStatusChangedListener);
        this.onModifiedListener = onModifiedListener;
        this.gestureController = new GestureController(owner, stampGestureListener);
        this.stampAnimator = new StampAnimator(this, editLayoutView);
        this.previewMiniMap = (StickerEditPreviewMinimap) owner.findViewById(R.id.edit_preview_minimap);

        Resources resources = owner.getResources();
        focusPadding = resources.getDimensionPixelSize(R.dimen.edit_stamp_focus_padding);
        // Integer division; for example a handler size of 40 px and a padding of 10 px give a
        // radius of 15.
        handlerRadius = (resources.getDimensionPixelSize(R.dimen.edit_stamp_handler) - focusPadding) / 2;

        // Rounds up, so a density of 2.625 gives 65.625 and then 66 px.
        statusBarHeight = (int) Math.ceil(25 * owner.getResources().getDisplayMetrics().density);
    }

    /**
     * Never null; callers must compare against EMPTY_STAMP to test for no focus.
     */
    Stamp getFocusedStamp() {
        return focusedStamp;
    }


    /**
     * GestureController is the object that receives the view's touches and calls back into
     * stampGestureListener.
     */
    public View.OnTouchListener getOnTouchListener() {
        return gestureController;
    }

    /**
     * Also registers this controller with the view, which it needs for its focus drawing, and
     * hands the view to the animator; call it before touches arrive.
     */
    public void setSticker(Sticker sticker, StickerView layoutView) {
        this.currentSticker = sticker;
        this.stickerView = layoutView;
        this.stickerView.setStampController(this);

        stampAnimator.setStickerView(stickerView);
    }

    private void showPreviewMiniMap(MotionEvent event) {
        // The minimap reads from stickerView, which must be set by setSticker first, and is opened
        // at the touch position for the focused stamp's face index.
        previewMiniMap.setSourceImageView(stickerView);
        float x = event.getX();
        float y = event.getY();
        previewMiniMap.show(x, y, 0);

        focusedStamp.getFaceIndex();

        previewMiniMap.setFaceIndex(focusedStamp.getFaceIndex());
    }

    /**
     * Only deletable stamps get the lift animation here.
     */
    private void liftStamp() {
        if (focusedStamp.isDeletable()) {
            stampAnimator.animateOnLiftStamp(currentSticker);
        }
    }

    private void onTrashStamp() {
        // A text balloon with no stamp or empty text is removed at once; every other case,
        // including the image balloon, waits for the confirmation dialog, which cannot be
        // dismissed by back or an outside touch.
        TextBalloonStamp currentStamp = currentSticker.getTextBalloonStamp();

        if (focusedStamp.getType() == StampType.TEXT_BALLOON && (currentStamp == null || StringUtils.isEmpty(currentStamp.getBalloonText()))) {
            onTrashStampInternal();
        } else {
            new CustomAlertDialog.Builder(owner)
                    .setMessage(R.string.alert_edit_stamp_deleted)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onTrashStampInternal();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Reads focusedStamp when the runnable runs, not when the delete was tapped. Stamp types other
     * than the two balloons return before anything is removed, so faces are never deleted here. A
     * text balloon removal also clears the balloon list selection with -1 before the list is
     * refreshed.
     */
    private void onTrashStampInternal() {
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (focusedStamp.getType() == StampType.TEXT_BALLOON) {
                    NStatHelper.sendEvent(model.isFromCamera() ? "tke" : "ste", "textballoondeletebutton");
                } else if (focusedStamp.getType() == StampType.IMAGE_BALLOON) {
                    NStatHelper.sendEvent(model.isFromCamera() ? "tke" : "ste", "imageballoondeletebutton");
                } else {
                    return;
                }

                focusedStamp.removeDrawable();

                if (focusedStamp.getType() == StampType.TEXT_BALLOON) {
                    updateStickerBalloonListSelectedIndex(-1);
                }

                updateStickerBalloonList();
                stickerView.invalidate();
            }
        });
    }

    /**
     * Unlike findAndSetFocusStamp, this does not redraw; callers invalidate when needed.
     */
    private void setFocusedStamp(Stamp newFocusedStamp) {
        focusedStamp = newFocusedStamp;
    }

    /**
     * Walks focusOrderedArray and returns the first stamp whose body, handler or, for deletable
     * stamps, delete button holds the point, checking every face index for faces. Returns
     * EMPTY_STAMP when nothing matches, which the callers treat as clearing focus.
     */
    private Stamp findFocusStamp(PointF point) {
        Stamp detectedFocusedStamp = EMPTY_STAMP;

        for (StampType type : focusOrderedArray) {
            if (type == StampType.FACE) {
                for (int i = 0; i < model.getStickerModel().getFaceCount(); i++) {
                    Stamp stamp = currentSticker.getStamp(type, i);

                    if (stamp.isInited() && stamp.contains(point)) {
                        detectedFocusedStamp = stamp;
                        return detectedFocusedStamp;
                    }

                    if (stamp.contains(point) || stamp.containsInHandler(point)) {
                        detectedFocusedStamp = stamp;
                        return detectedFocusedStamp;
                    }

                    if (stamp.isDeletable() && stamp.containsInDelete(point)) {
                        detectedFocusedStamp = stamp;
                        return detectedFocusedStamp;
                    }
                }

            } else {
                Stamp stamp = currentSticker.getStamp(type);

                if (stamp.isInited() && stamp.contains(point)) {
                    detectedFocusedStamp = stamp;
                    return detectedFocusedStamp;
                }

                if (stamp.contains(point) || stamp.containsInHandler(point)) {
                    detectedFocusedStamp = stamp;
                    return detectedFocusedStamp;
                }

                if (stamp.isDeletable() && stamp.containsInDelete(point)) {
                    detectedFocusedStamp = stamp;
                    return detectedFocusedStamp;
                }
            }
        }

        return detectedFocusedStamp;
    }

    /**
     * Redraws only when focus actually changes, since the focus outline moves with it.
     */
    private void findAndSetFocusStamp(PointF point) {
        Stamp prev = focusedStamp;
        focusedStamp = findFocusStamp(point);

        if (prev != focusedStamp) {
            stickerView.invalidate();
        }
    }

    /**
     * Handles face and text balloon flips only; any other focused type makes Assert.fail throw
     * before anything is toggled. The flip is animated, the minimap redrawn and a modification
     * reported.
     */
    public void onFlip() {
        if (focusedStamp.getType() == StampType.FACE) {
            NStatHelper.sendEvent(model.isFromCamera() ? "tke" : "ste", "faceflipbutton");
        } else if (focusedStamp.getType() == StampType.TEXT_BALLOON) {
            NStatHelper.sendEvent(model.isFromCamera() ? "tke" : "ste", "textballoonflipbutton");
        } else {
            Assert.fail();
        }

        focusedStamp.toggleFlip();
        stampAnimator.animateOnFlip(currentSticker, focusedStamp.type, focusedStamp.faceIndex);
        previewMiniMap.invalidate();
        onModifiedListener.onModified();
        // request rerender
        stickerView.invalidate();
    }

    /**
     * Hit-tests a tap against the first face's saved placement rather than the live stamp,
     * building a 250 by 250 transform in the FIXED_640 space and converting it to screen
     * coordinates. The tap's y is shifted down by the center rect's top, and the drawable bounds
     * of -125 to 125 match that 250 size centered on the origin. The touch point is rotated back
     * by the face angle so an unrotated rect test can be used.
     */
    public boolean onSingleTapConfirmedByPager(MotionEvent event) {
        if (currentSticker == null) {
            return false;
        }

        SavedStampInfo faceInfo = currentSticker.getStickerModel().getItemData().getItemFaceData(0).faceInfo;
        Stamp stamp = currentSticker.getStamp(StampType.FACE);
        StampTransformInfo info = new StampTransformInfo(StampTransformInfo.ScaleType.FIXED_640,
                new Size(250, 250),
                new PointF(faceInfo.center),
                faceInfo.angle,
                faceInfo.scale);
        info.convertToScreenRelative();

        tempPoint.set(event.getX(), event.getY() + StickerEditorView.getCenterRect().top);

        Drawable drawable = new BitmapDrawable();
        drawable.setBounds(-125, -125, 125, 125);

        RectF rectf = info.getRectWithoutAngle(drawable, stamp);
        float[] rotated = rotateReverseAngle(info, tempPoint.xPos, tempPoint.yPos);

        return rectf.contains(rotated[0], rotated[1]);
    }

    /**
     * Rotating by -angle around the stamp center undoes the stamp's rotation; with an angle of 30
     * degrees, a point on the stamp's rotated right edge maps back onto the unrotated right edge.
     */
    private float[] rotateReverseAngle(StampTransformInfo info, float x, float y) {
        float[] newPoint = new float[]{x, y};
        final Matrix m = new Matrix();
        m.postRotate(-info.angle, info.center.xPos, info.center.yPos);
        m.mapPoints(newPoint);
        return newPoint;
    }

    /**
     * Skips the bottom-area check for stamps that cannot be deleted; for deletable ones both
     * branches end in a redraw.
     */
    void trashControlByOnScroll(PointF currPoint) {
        if (!focusedStamp.isDeletable()) {
            stickerView.invalidate();
            return;
        }

        if (editLayoutView.isInBottomArea(currPoint)) {
            stickerView.invalidate();
        } else {
            stickerView.invalidate();
        }
    }

    /**
     * Opaque ARGB color shared by the single-stamp and all-face outlines.
     */
    private final static int focusColorGreen = 0xFF33B440;

    /**
     * Draws focus only while the model reports editing in progress, so the outline and buttons
     * never appear outside editing.
     */
    public void drawFocus(final Canvas canvas, Paint paint) {
        if (model.isEditingNow()) {
            drawFocus(canvas, paint, focusedStamp);
        }
    }

    /**
     * The handler and flip drawables are derived from focusedStamp, not from the stamp argument,
     * so passing another stamp gets the focused stamp's buttons.
     */
    public void drawFocus(final Canvas canvas, Paint paint, Stamp stamp) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(focusColorGreen);
        paint.setStrokeWidth(owner.getResources().getDimension(R.dimen.focus_line));

        StampDrawer.drawFocus(canvas, stamp, getHandlerDrawable(), getFlipDrawable(), getDeleteDrawable(), paint);
    }

    /**
     * Outlines every face with the same stroke but passes null buttons, giving a plain frame per
     * face; used for the brief outline after onEditStart.
     */
    public void drawAllFaceFocus(final Canvas canvas, Paint paint) {
        if (model.isEditingNow()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(focusColorGreen);
            paint.setStrokeWidth(owner.getResources().getDimension(R.dimen.focus_line));

            for (int i = 0; i < currentSticker.getStickerModel().getFaceCount(); i++) {
                Stamp stamp = currentSticker.getStamp(StampType.FACE, i);

                StampDrawer.drawFocus(canvas, stamp, null, null, null, paint);
            }
        }
    }

    private Drawable getHandlerDrawable() {
        Resources resources = owner.getResources();
        // The handler image depends on the stamp type, so a fresh drawable is fetched and sized to
        // its intrinsic bounds on each draw.
        Drawable handlerDrawable = resources.getDrawable(focusedStamp.getType().getHandlerResId());
        handlerDrawable.setBounds(0, 0, handlerDrawable.getIntrinsicWidth(), handlerDrawable.getIntrinsicHeight());
        return handlerDrawable;
    }

    /**
     * Returns null, meaning no flip button, for non-flipable types and for a text balloon with the
     * non-flipable balloon id. Otherwise the selected or plain flip image is chosen from the saved
     * flip state of the focused stamp's face index.
     */
    private Drawable getFlipDrawable() {
        Resources resources = owner.getResources();
        Drawable flipDrawable;
        if (focusedStamp != null && focusedStamp.type.isFlipable()) {
            if (focusedStamp instanceof TextBalloonStamp && ((TextBalloonStamp) focusedStamp).getBalloonItem().balloonId == TextBalloonStamp.NON_FLIPABLE_ID) {
                flipDrawable = null;
            } else {
                boolean isFlipped = currentSticker.getStickerModel().getItemData().getItemFaceData(focusedStamp.faceIndex).faceInfo.flip;
                flipDrawable = isFlipped ? resources.getDrawable(R.drawable.edit_btn_flip_02_selector) : resources.getDrawable(R.drawable.edit_btn_flip_01_selector);
                flipDrawable.setBounds(0, 0, flipDrawable.getIntrinsicWidth(), flipDrawable.getIntrinsicHeight());
            }
        } else {
            flipDrawable = null;
        }

        return flipDrawable;
    }

    private Drawable getDeleteDrawable() {
        Resources resources = owner.getResources();
        Drawable deleteDrawable = resources.getDrawable(R.drawable.selfiecon_selector_edit_btn_delete);
        deleteDrawable.setBounds(0, 0, deleteDrawable.getIntrinsicWidth(), deleteDrawable.getIntrinsicHeight());
        return deleteDrawable;
    }

    View getAnimationDummyView() {
        return owner.findViewById(R.id.dummy_animation_view);
    }

    /**
     * For camera edits, outlines all faces and clears the outline after 1000 ms. The timestamp
     * acts as a token: a later onEditStart or a touch in onDown replaces or zeroes it, so an older
     * runnable sees a mismatch and does nothing. The Handler posts to the calling thread's looper.
     */
    public void onEditStart() {
        if (model.isFromCamera()) {
            stickerView.setDrawAllFaceFocus(true);

            final long currentTime = System.currentTimeMillis();
            editStartTimeForClearFocus = currentTime;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (currentTime == editStartTimeForClearFocus) {
                        editStartTimeForClearFocus = 0;
                        stickerView.setDrawAllFaceFocus(false);
                        stickerView.invalidate();
                    }
                }
            }, 1000);
        }

    }

    /**
     * Packs the first two pointers as x0, y0, x1, y1; the event must carry at least two pointers.
     */
    private static float[] getMultiPoint(MotionEvent event) {
        float[] p = new float[4];
        p[0] = event.getX(0);
        p[1] = event.getY(0);
        p[2] = event.getX(1);
        p[3] = event.getY(1);
        return p;
    }

    /**
     * Focuses the text balloon and rebuilds its layout for the chosen balloon, keeping the current
     * text and minimum text size, or an empty string and 0 when none exists yet. Text size and
     * maximum size both come from the balloon's text rect. A null item is ignored.
     */
    public void onSelectTextBalloon(BalloonItem item) {
        if (item == null) return;

        TextBalloonStamp textBalloonStamp = currentSticker.getTextBalloonStamp();

        setFocusedStamp(textBalloonStamp);

        TextStaticLayoutInfo staticLayoutInfo = textBalloonStamp.getBalloonStaticLayoutInfo(false);

        String text = staticLayoutInfo == null ? "" : staticLayoutInfo.text;
        float modifiedMinTextSize = staticLayoutInfo == null ? 0 : staticLayoutInfo.modifiedMinTextSize;
        Size maxSize = new Size(item.textRect.width(), item.textRect.height());

        TextStaticLayoutInfo info = new TextStaticLayoutInfo(text, item.textRect.height(), 1.0f, modifiedMinTextSize,
                item.getFontColor(), item.getFontName(), item.getFontType(), maxSize);
        textBalloonStamp.setBalloonStaticLayoutInfo(info);

        stampAnimator.animateOnLiftStamp(currentSticker);
    }

    /**
     * Blocking events also plays the lift animation so stamps settle before input stops.
     */
    public void setPreventEvent(boolean preventEvent) {
        gestureController.setPreventEvent(preventEvent);

        if (preventEvent) {
            stampAnimator.animateOnLiftStamp(currentSticker);
        }
    }

    public void updateStickerBalloonList() {
        editLayoutView.updateBalloonListAdapter();
    }

    /**
     * -1 is passed when the text balloon is deleted, so no balloon stays selected in the list.
     */
    private void updateStickerBalloonListSelectedIndex(int index) {
        editLayoutView.setBalloonListSelectedIndex(index);
    }
}
