/*
 * Drives touch editing of the stamps on one sticker: a face, an image balloon and a text balloon.
 * A GestureController turns raw touches into calls on stampGestureListener, which picks the
 * focused stamp and then moves, resizes, rotates, flips or deletes it. While that happens it
 * drives the trash area on editLayoutView, the preview minimap and StampAnimator. focusedStamp and
 * the scratch point tempPoint are shared by every handler, and most methods use currentSticker and
 * stickerView without null checks, so setSticker has to run before touches or drawing. The
 * keyboard listener moves the model's text input mode through RUNNING_ANIMATION to ACTIVATED, and
 * back through RUNNING_ANIMATION to DEACTIVATED.
 */
package com.linecorp.lineselfie.android.edit.stamp;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.common.graphics.PointF;
import com.linecorp.lineselfie.android.common.graphics.Size;
import com.linecorp.lineselfie.android.edit.controller.TextEditController;
import com.linecorp.lineselfie.android.edit.listener.OnModifiedListener;
import com.linecorp.lineselfie.android.edit.model.StickerEditModel;
import com.linecorp.lineselfie.android.edit.sticker.Sticker;
import com.linecorp.lineselfie.android.edit.sticker.StickerView;
import com.linecorp.lineselfie.android.edit.text.TextStaticLayoutInfo;
import com.linecorp.lineselfie.android.edit.view.StickerEditorView;
import com.linecorp.lineselfie.android.helper.CustomToastHelper;
import com.linecorp.lineselfie.android.helper.EndAnimationListener;
import com.linecorp.lineselfie.android.model.BalloonItem;
import com.linecorp.lineselfie.android.model.save.SaveInfo;
import com.linecorp.lineselfie.android.model.save.SavedStampInfo;
import com.linecorp.lineselfie.android.nstat.NStatHelper;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;
import com.linecorp.lineselfie.android.widget.StickerEditPreviewMinimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StampController {
	/**
	 * Pixel sizes read from resources in the constructor; being static, each new controller
	 * overwrites them for every reader.
	 */
	public static int focusPadding;
	public static int handlerRadius;
	public static int statusbarHeight;
	
	/**
	 * Delay in milliseconds between a drag starting on a deletable stamp and the trash area
	 * appearing.
	 */
	private static final int SHOWING_TRASH_AREA_WAITING_TIME = 200;

	/**
	 * Sentinel meaning "nothing focused", compared by reference, so focusedStamp is never null and
	 * its methods can be called freely.
	 */
	public static final Stamp EMPTY_STAMP = new EmptyStamp();

	private final Activity owner;
	private final StickerEditModel model;

	private final StickerEditorView editLayoutView;
	private final TextEditController textEditController;

	private StickerView stickerView;
	private Sticker currentSticker;
	private final OnModifiedListener onModifiedListener;

	private GestureController gestureController;
	private StampAnimator stampAnimator;
	private StickerEditPreviewMinimap previewMiniMap;

	public StampController(Activity owner, StickerEditModel model, StickerEditorView editLayoutView, TextEditController textEditController, OnModifiedListener onModifiedListener) {
		this.owner = owner;
		this.model = model;
		this.editLayoutView = editLayoutView;
		this.textEditController = textEditController;
		// Instance field initializers run before this constructor body, so
		// keyboardStatusChangedListener and stampGestureListener already exist when they are
		// handed out here.
		this.textEditController.setOnKeyboardStatusChangedListener(keyboardStatusChangedListener);
		this.onModifiedListener = onModifiedListener;

		gestureController = new GestureController(owner, stampGestureListener);
		stampAnimator = new StampAnimator(this, editLayoutView);
		previewMiniMap = (StickerEditPreviewMinimap) owner.findViewById(R.id.edit_preview_minimap);
		
		Resources resources = owner.getResources();
		focusPadding = resources.getDimensionPixelSize(R.dimen.edit_stamp_focus_padding);
		// The handler's hit radius is half of what is left after removing the focus padding, e.g.
		// a 40px handler with 10px padding gives (40 - 10) / 2 = 15.
		handlerRadius = (resources.getDimensionPixelSize(R.dimen.edit_stamp_handler) - focusPadding) / 2;
		// Converts 25 density-independent pixels to pixels, rounding up; at density 2.0 this is
		// 50, at 1.5 it is 37.5 rounded to 38.
		statusbarHeight = (int) Math.ceil(25 * owner.getResources().getDisplayMetrics().density);
	}

	Stamp getFocusedStamp() {
		return focusedStamp;
	}

	public View.OnTouchListener getOnTouchListener() {
		return gestureController;
	}

	/**
	 * Must be called before any touch or draw, since the gesture and drawing code dereference both
	 * fields; it also points the view and the animator back at this controller.
	 */
	public void setSticker(Sticker currentSticker, StickerView stickerView) {
		this.currentSticker = currentSticker;
		this.stickerView = stickerView;
		this.stickerView.setStampController(this);
		this.stampAnimator.setStickerView(stickerView);
	}

	// orders stamps by their center's distance from tempPoint
	private final Comparator<Stamp> comparator = new Comparator<Stamp>() {
		@Override
		public int compare(Stamp lhs, Stamp rhs) {
			// Reads tempPoint when compare runs, so callers set tempPoint before sorting; the
			// float difference is cast to int, so distances of 3.7 and 3.2 give (int) 0.5 = 0 and
			// count as equal.
			return (int)(spacing(tempPoint, lhs.getTransformInfo().center) - spacing(tempPoint, rhs.getTransformInfo().center));
		}
		
		private float spacing(PointF point1, PointF point2) {
			float x = point1.xPos - point2.xPos;
			float y = point1.yPos - point2.yPos;
			return FloatMath.sqrt(x * x + y * y);
		}
	};

	/**
	 * Points the minimap at the sticker view and opens it at the touch position.
	 */
	private void showPreivewMinimap(MotionEvent e) {
		previewMiniMap.setSourceImageView(stickerView);
		previewMiniMap.show(e.getX(), e.getY(), 0);
	}


	/**
	 * Scratch point overwritten by nearly every touch callback; onUp reads whatever value the last
	 * scroll or tap left here.
	 */
	private final PointF tempPoint = new PointF();

	private Stamp focusedStamp = EMPTY_STAMP;
	/**
	 * Hit-test priority: the text balloon wins over the face, which wins over the image balloon,
	 * where they overlap.
	 */
	private StampType[] focusOrderedArray = new StampType[] { StampType.TEXT_BALLOON, StampType.FACE, StampType.IMAGE_BALLOON };

	private void setFocusedStamp(Stamp stamp) {
		focusedStamp = stamp;
	}
	/**
	 * Returns the first stamp, in focusOrderedArray order, whose body contains the point (inited
	 * or not) or whose handler contains it, and EMPTY_STAMP when none does.
	 */
	private Stamp findFocusStamp(PointF point) {
		Stamp focusStamp = EMPTY_STAMP;
		for (StampType stampType : focusOrderedArray) {
			Stamp stamp = currentSticker.getStamp(stampType);
			if (stamp.isInited() && stamp.contains(point)) {
				focusStamp = stamp;
				break;
			}
			else if (stamp.contains(point)) {
				focusStamp = stamp;
				break;
			}
			else if (stamp.containsInHandler(point)) {
				focusStamp = stamp;
				break;
			}
		}
		return focusStamp;
	}
	/**
	 * Redraws only when the focus actually changes.
	 */
	private void findAndSetFocusStamp(PointF point) {
		Stamp prevStamp = focusedStamp;
		focusedStamp = findFocusStamp(point);
		if (prevStamp != focusedStamp)
			stickerView.invalidate();
	}

	/**
	 * Acts only when a face is focused; it toggles the flip, animates it, redraws the minimap,
	 * reports the change and redraws the sticker.
	 */
	public void onFlipFace() {
		if (focusedStamp.getType() == StampType.FACE) {
			NStatHelper.sendEvent("ste", "flipbutton");
			focusedStamp.toggleFlip();
			stampAnimator.animateOnFlip(currentSticker);
			previewMiniMap.invalidate();
			onModifiedListener.onModified();

			stickerView.invalidate();
		}
	}
	
    /**
     * Hit-tests a tap from the pager against the face as saved rather than as currently edited: a
     * 250x250 face rect at FIXED_640 scale is built from the saved center, angle and scale, then
     * converted to screen space.
     */
    public boolean onSingleTapConfirmedByPager(MotionEvent e) {
        if (currentSticker == null){
            return false;
        }
        
        SaveInfo mSaveInfo = currentSticker.getStickerInfo().getSaveInfo();
        SavedStampInfo faceInfo = mSaveInfo.faceInfo;
        Stamp facePreviewStamp = currentSticker.getStamp(StampType.FACE);
        StampTransformInfo previewFaceTransForm = new StampTransformInfo(StampTransformInfo.ScaleType.FIXED_640, 
                new Size(250,250),
                new PointF(faceInfo.center),
                faceInfo.angle,faceInfo.scale);
        previewFaceTransForm.convertToScreenRelative();

        // Adds the center rect's top to the touch y so the point and the face rect are measured
        // from the same origin.
        tempPoint.set(e.getX(), e.getY() + StickerEditorView.getCenterRect().top );
        
        Log.d("taro", e.getX() + " " +  e.getY() + " " + e.getY() + StickerEditorView.getCenterRect().top );
        Drawable temp = new BitmapDrawable();

        // A 250-wide square centered on the origin, matching the Size(250,250) used for the
        // transform.
        temp.setBounds(-125, -125, 125,125);
        
        RectF previewRectWithoutAngle = previewFaceTransForm.getRectWithoutAngle(temp, facePreviewStamp);
        // Rotating the touch back by the face angle lets a plain unrotated rect test stand in for
        // a rotated-rect test.
        float[] points = rotateReverseAngle(previewFaceTransForm, tempPoint.xPos, tempPoint.yPos);
        return previewRectWithoutAngle.contains(points[0], points[1]);
    }

    /**
     * Rotates the point by minus the angle around the face center; with angle 90, center (0,0) and
     * point (1,0), the result is (0,-1).
     */
    private float[] rotateReverseAngle(StampTransformInfo faceTransformInfo, float x, float y) {
        float[] points = new float[] { x, y };
        Matrix matrix = new Matrix();
        matrix.postRotate(-faceTransformInfo.angle, faceTransformInfo.center.xPos, faceTransformInfo.center.yPos);
        matrix.mapPoints(points);
        return points;
    }

	/**
	 * Runs on each drag step: if the stamp can't be deleted or the finger is outside the bottom
	 * area, trash highlighting is turned off; otherwise the trash area is shown at once and
	 * highlighted only while the finger is inside it.
	 */
	void trashControlByOnScroll(PointF tempPoint) {
		if (!focusedStamp.isDeletable()) {
			editLayoutView.setTrashButtonEnabled(false);
			editLayoutView.setTrashText(false);
			stickerView.invalidate();
		}
		else if (!editLayoutView.isInBottomArea(tempPoint)) {
			editLayoutView.setTrashButtonEnabled(false);
			editLayoutView.setTrashText(false);
			stickerView.invalidate();
		}
		else {
			// The area is shown now, so the delayed show is cancelled.
			trashAreaHandler.removeMessages(0);
			editLayoutView.showTrashArea();
			if (editLayoutView.isInTrashArea(tempPoint)) {
				editLayoutView.setTrashButtonEnabled(true);
				editLayoutView.setTrashText(true);
			}
			else {
				editLayoutView.setTrashButtonEnabled(false);
				editLayoutView.setTrashText(false);
			}
			stickerView.invalidate();
		}
	}
	/**
	 * Settles the trash area at finger-up: a non-deletable stamp just hides it; a stamp not over
	 * the trash lifts back and hides it; a stamp over the trash runs the delete animation and
	 * sound.
	 */
	void trashControlByOnUp() {
		if (!focusedStamp.isDeletable()) {
			editLayoutView.hideTrashArea();
		}
		else if (!editLayoutView.isTrashButtonEnabled()) {
			stampAnimator.animateOnLiftStamp(currentSticker);
			editLayoutView.hideTrashArea();
		}
		else {
			stampAnimator.animateOnDelete();
			SoundEffectManager.playSound(SoundEffectManager.SoundType.TRASH_DELETE_2);
		}
	}

	/**
	 * Shows the trash area when its delayed message arrives; a plain Handler() posts to the looper
	 * of the thread that builds the controller.
	 */
	private TrashAreaHandler trashAreaHandler = new TrashAreaHandler();
	private class TrashAreaHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			editLayoutView.showTrashArea();
		}
	}
	/**
	 * Keeps at most one pending message, and the hasMessages check stops repeated calls from
	 * pushing the 200ms delay back.
	 */
	void startTimerForShowingTrashArea() {
		if (!focusedStamp.isDeletable()) {
			trashAreaHandler.removeMessages(0);
		}
		else if (!trashAreaHandler.hasMessages(0)) {
			trashAreaHandler.sendEmptyMessageDelayed(0, SHOWING_TRASH_AREA_WAITING_TIME);
		}
	}

	private final GestureController.StampGestureListener stampGestureListener = new GestureController.StampGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returns true when the touch should start an edit: on the focused stamp's handler or
			// body, on any stamp, or inside the center rect. It returns false while text input is
			// active or when the touch is on the done button.
			boolean isEditing = false;
			stickerView.setDrawAllFocus(false);
			if (model.getCurrentTextInputMode() == StickerEditModel.TextInputMode.DEACTIVATED) {
				tempPoint.set(e.getX(), e.getY());
				Rect doneBtnRect = editLayoutView.getDoneBtnRect();
				if (!doneBtnRect.contains((int) tempPoint.xPos, (int) tempPoint.yPos)) {
    				if (focusedStamp != EMPTY_STAMP && focusedStamp.containsInHandler(tempPoint)) {
    					// Marks the gesture as a handler transform, so onScroll calls
    					// transformByHandler instead of move.
    					focusedStamp.setTransforming(true);
    					if (focusedStamp.getType() == StampType.FACE) {
    						// Head-shot stickers never show the minimap.
    						if (!currentSticker.isHeadShot()) {
    							showPreivewMinimap(e);
    						}
    					}
    					isEditing = true;
    				}
    				else if (focusedStamp != EMPTY_STAMP && focusedStamp.contains(tempPoint)) {
    					if (focusedStamp.getType() == StampType.FACE) {
    						if (!currentSticker.isHeadShot()) {
    							showPreivewMinimap(e);
    						}
    					}
    					isEditing = true;
    				}
    				else if (findFocusStamp(tempPoint) != EMPTY_STAMP) {
    					isEditing = true;
    				}
    				else if (StickerEditorView.getCenterRect().contains((int) tempPoint.xPos, (int) tempPoint.yPos)) {
    					isEditing = true;
    				}
				}
			}
			return isEditing;
		}
		@Override
		public void onMultiDown(MotionEvent e) {
			// Starts a pinch transform only when the two pointers fall on the focused stamp as
			// isIntersectInStamp decides; otherwise multi-touch mode stays off.
			float[] multiPoint = getMultiPoint(e);
			if (focusedStamp.isIntersectInStamp(multiPoint)) {
				focusedStamp.startTransformByMultiTouch();
				gestureController.setMultiTouchMode(true);
			}
		}

		@Override
		public boolean hasCurrentSticker() {
			return currentSticker != null;
		}
		@Override
		public void onLongPress(MotionEvent e) {
			// A long press inside the center rect cycles focus among all stamps under the finger,
			// nearest center first.
			if (model.getCurrentTextInputMode() == StickerEditModel.TextInputMode.DEACTIVATED) {
				tempPoint.set(e.getX(), e.getY());
				if (StickerEditorView.getCenterRect().contains((int) tempPoint.xPos, (int) tempPoint.yPos)) {
					List<Stamp> stampList = new ArrayList<Stamp>();
					for (StampType stampType : StampType.values()) {
						Stamp stamp = currentSticker.getStamp(stampType);
						if (stamp.contains(tempPoint)) {
							stampList.add(stamp);
						}
					}
					Collections.sort(stampList, comparator);
					if (stampList.isEmpty()) {
						setFocusedStamp(EMPTY_STAMP);
					}
					else if (stampList.size() == 1) {
						// With one stamp under the finger, long pressing the already focused stamp
						// clears the focus.
						setFocusedStamp(stampList.get(0) == focusedStamp ? EMPTY_STAMP : stampList.get(0));
					}
					else {
						// With two or more, if the nearest is already focused, focus moves to the
						// second nearest; e.g. with a face and a balloon overlapping and the face
						// focused and nearer, the balloon gets focus.
						setFocusedStamp(stampList.get(0) == focusedStamp ? stampList.get(1) : stampList.get(0));
					}

					if (focusedStamp != EMPTY_STAMP && focusedStamp.getType() == StampType.FACE) {
						if (!currentSticker.isHeadShot()){
							showPreivewMinimap(e);
						}
					} else {
                        previewMiniMap.hide();
					}
					// Arms the trash timer; it does nothing when the new focus can't be deleted.
					startTimerForShowingTrashArea();
					stickerView.invalidate();
				}
			}
		}
		@Override
		public void onFirstScroll(MotionEvent e) {
			if (model.getCurrentTextInputMode() == StickerEditModel.TextInputMode.DEACTIVATED) {
				tempPoint.set(e.getX(), e.getY());
				
				// A drag that starts on a face's flip button is left alone; onUp turns it into a
				// flip.
				if (focusedStamp.getType() == StampType.FACE && focusedStamp.containsInFlip(tempPoint)) { //flip
					// do nothing
				}
				else {
					// && binds tighter than ||, so focus is searched again when nothing is focused
					// or when the touch is outside both the focused stamp's body and its handler.
					if (focusedStamp == EMPTY_STAMP || !focusedStamp.contains(tempPoint) && !focusedStamp.containsInHandler(tempPoint)) {
						findAndSetFocusStamp(tempPoint);
					}

					if (focusedStamp == EMPTY_STAMP) {
						// Nothing under the finger: the rest of this gesture is blocked in the
						// gesture controller.
						gestureController.setPreventEvent(true);
					}
					else {
						if (focusedStamp.getType() == StampType.FACE) {
							NStatHelper.sendEvent("ste", "faceadjust", currentSticker.getId());
							if (!currentSticker.isHeadShot())
								showPreivewMinimap(e);
						}
						startTimerForShowingTrashArea();
					}
				}
			}
		}
		@Override
		public boolean onScroll(MotionEvent e, float distanceX, float distanceY) {
			tempPoint.set(e.getX(), e.getY());
			
			if (focusedStamp.getType() == StampType.FACE && focusedStamp.containsInFlip(tempPoint)) { //flip
				// do nothing
			}
			else {
				if (focusedStamp.isTransforming()) {
					// Resizing or rotating by the handler never shows the trash area, so the
					// pending show is dropped.
					trashAreaHandler.removeMessages(0);
					focusedStamp.transformByHandler(tempPoint, -distanceX, -distanceY);
				}
				else {
					focusedStamp.move(-distanceX, -distanceY);
					trashControlByOnScroll(tempPoint);
				}

				// Brings the minimap back when a non-head-shot face is dragged under the finger
				// while the minimap is hidden.
				if (focusedStamp.getType() == StampType.FACE && focusedStamp.contains(tempPoint) && previewMiniMap.getVisibility() != View.VISIBLE) {
                    if (!currentSticker.isHeadShot()) {
					previewMiniMap.setVisibility(View.VISIBLE);
				}
				}
				
				previewMiniMap.invalidate();
				stickerView.invalidate();
			}

			return true;
		}

		@Override
		public void onMultiScroll(PointF prevCenter, PointF currCenter, float prevDistance, float currDistance, float[] multiPoint) {
			focusedStamp.transformByMultiTouch(prevDistance, currDistance, multiPoint);
			stickerView.invalidate();
		}

		@Override
		public void onUp() {
			// No event is passed here, so the flip check uses tempPoint from the last down, scroll
			// or tap.
			if (focusedStamp != EMPTY_STAMP && focusedStamp.containsInFlip(tempPoint) && focusedStamp.getType() == StampType.FACE) { //flip
				previewMiniMap.hide();
				onFlipFace();
			}
			else {
				if (focusedStamp != EMPTY_STAMP) {
					focusedStamp.setTransforming(false);
					stickerView.invalidate();

					// Every finger-up on a focused stamp is reported as a change, even when
					// nothing moved.
					onModifiedListener.onModified();

					if (focusedStamp.isFaceStamp()) {
						stampAnimator.animateOnLiftStamp(currentSticker);
					}
				}
				// Drops a trash show that is still pending before the final trash decision.
				trashAreaHandler.removeMessages(0);
				trashControlByOnUp();

				previewMiniMap.hide();
				
				SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
			}
		}
		@Override
		public void onMultiUp(MotionEvent e) {
			gestureController.setMultiTouchMode(false);
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			boolean isEvent = false;

			if (model.getCurrentTextInputMode() == StickerEditModel.TextInputMode.DEACTIVATED) {
				tempPoint.set(e.getX(), e.getY());

				Stamp prevStamp = focusedStamp;
				if (focusedStamp == EMPTY_STAMP || !focusedStamp.containsInFlip(tempPoint) || focusedStamp.type != StampType.FACE) {
					findAndSetFocusStamp(tempPoint);
					if (prevStamp == focusedStamp && focusedStamp.getType() == StampType.TEXT_BALLOON && !focusedStamp.isTransforming()) {
						isEvent = true;
						model.setCurrentTextInputMode(StickerEditModel.TextInputMode.RUNNING_ANIMATION);
						textEditController.showKeyboard();
					}
				}
			}
			return isEvent;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			tempPoint.set(e.getX(), e.getY());
			boolean isOnMarket = false;
			if (focusedStamp.contains(tempPoint) && focusedStamp.getType() == StampType.IMAGE_BALLOON) {
				CustomToastHelper.showNotifyToast(R.string.alert_basic_balloon_is_can_move_rotate_delete);
				isOnMarket = true;
			}
			return isOnMarket; 
		}
	};


	private final TextEditController.OnKeyboardStatusChangedListener keyboardStatusChangedListener = new TextEditController.OnKeyboardStatusChangedListener() {
		@Override
		public void onKeyboardShown(int realHeight) {
			// Animates the layout for the keyboard height, and only when that animation ends shows
			// the edit text and switches to ACTIVATED.
			stampAnimator.animateOnShowEditText(realHeight, new EndAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					TextBalloonStamp textStamp = currentSticker.getTextBalloonStamp();
					textEditController.showEditText(textStamp.getTextEditorProperties());
					model.setCurrentTextInputMode(StickerEditModel.TextInputMode.ACTIVATED);
					stickerView.invalidate();
				}
			});
			stickerView.invalidate();
		}
		@Override
		public void onKeyboardHidden(TextStaticLayoutInfo info) {
			// The new text layout is stored before the return animation; the mode drops to
			// DEACTIVATED only when that animation ends, so touches stay ignored until then.
			model.setCurrentTextInputMode(StickerEditModel.TextInputMode.RUNNING_ANIMATION);
			currentSticker.getTextBalloonStamp().setBalloonStaticLayoutInfo(info);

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

	/**
	 * Draws focus only while the model reports editing.
	 */
	public void drawFocus(Canvas canvas, Paint paint) {
		if (model.isEditingNow()) {
			drawFocus(canvas, paint, focusedStamp);
		}
	}
	public void drawFocus(Canvas canvas, Paint paint, Stamp stamp) {
		paint.setStyle(Paint.Style.STROKE);
		// Red while the trash button is enabled (stamp over the trash), green otherwise.
		paint.setColor(Color.parseColor(editLayoutView.isTrashButtonEnabled() ? focusColorRed : focusColorGreen));
		paint.setStrokeWidth(owner.getResources().getDimension(R.dimen.focus_line));
		// The focus, handler and flip drawables follow focusedStamp's type, not the stamp passed
		// in.
		StampDrawer.drawFocus(canvas, stamp, getFocusDrawable(), getHandlerDrawable(), getFlipDrawable(), paint);
	}
	public void drawFaceFocus(Canvas canvas, Paint paint, Stamp stamp) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.parseColor(editLayoutView.isTrashButtonEnabled() ? focusColorRed : focusColorGreen));
		paint.setStrokeWidth(owner.getResources().getDimension(R.dimen.focus_line));
		// Outline only: no focus, handler or flip drawables are passed.
		StampDrawer.drawFocusSimply(canvas, stamp, null, null, null, paint);
	}
	
	/**
	 * Outlines all three stamps without handlers or flip buttons; each outline's focus drawable
	 * still follows focusedStamp's type.
	 */
	public void drawAllFocus(Canvas canvas, Paint paint) {
		if (model.isEditingNow()) {
			Stamp stamp = null;
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.parseColor(editLayoutView.isTrashButtonEnabled() ? focusColorRed : focusColorGreen));
			
			stamp = currentSticker.getStamp(StampType.FACE);
			paint.setStrokeWidth(owner.getResources().getDimension(R.dimen.focus_line));
			StampDrawer.drawFocus(canvas, stamp, getFocusDrawable(), null, null, paint);
			
			stamp = currentSticker.getStamp(StampType.IMAGE_BALLOON);
			paint.setStrokeWidth(owner.getResources().getDimension(R.dimen.focus_line));
			StampDrawer.drawFocus(canvas, stamp, getFocusDrawable(), null, null, paint);
			
			stamp = currentSticker.getStamp(StampType.TEXT_BALLOON);
			paint.setStrokeWidth(owner.getResources().getDimension(R.dimen.focus_line));
			StampDrawer.drawFocus(canvas, stamp, getFocusDrawable(), null, null, paint);
		}
	}
	
	private static final String focusColorGreen = "#33b440";
	private static final String focusColorRed = "#ff3e34";
	private Drawable getFocusDrawable() {
		Resources resources = owner.getResources();
		// A new drawable is fetched on each draw because the resource id depends on the stamp type
		// and on the trash state.
		Drawable focusDrawable = resources.getDrawable(focusedStamp.getType().getFocusResId(editLayoutView.isTrashButtonEnabled()));
		focusDrawable.setDither(true);
		focusDrawable.setFilterBitmap(true);
		return focusDrawable;
	}
	private Drawable getHandlerDrawable() {
		Resources resources = owner.getResources();
		Drawable handlerDrawable = resources.getDrawable(focusedStamp.getType().getHandlerResId(editLayoutView.isTrashButtonEnabled()));
		handlerDrawable.setBounds(0, 0, handlerDrawable.getIntrinsicWidth(), handlerDrawable.getIntrinsicHeight());
		return handlerDrawable;
	}
	private Drawable getFlipDrawable() {
		Resources resources = owner.getResources();
		Drawable flipDrawable = null;
		// Only a face gets a flip button, and its image follows the saved flip flag.
		if (focusedStamp.type != StampType.FACE) {
			flipDrawable = null;
		}
		else {
			boolean isFlip = currentSticker.getStickerInfo().getSaveInfo().faceInfo.flip;
			flipDrawable = resources.getDrawable(isFlip ? R.drawable.edit_btn_flip_02 : R.drawable.edit_btn_flip_01);
			flipDrawable.setBounds(0, 0, flipDrawable.getIntrinsicWidth(), flipDrawable.getIntrinsicHeight());
		}
		return flipDrawable;
	}

	View getAnimationDummyView() {
		return owner.findViewById(R.id.dummy_animation_view);
	}

	/**
	 * Editing starts with the face focused before the view is told.
	 */
	public void onEditStart() {
        // focus the face stamp first
        setFocusedStamp(currentSticker.getStamp(StampType.FACE));
		stickerView.onEditStart();
	}
	
	// cancel the pending trash-area display
	void removeTrashHandlerMessages() {
		trashAreaHandler.removeMessages(0);
	}

	/**
	 * Packs the first two pointers as x0, y0, x1, y1; it assumes the event carries at least two
	 * pointers, as multi-touch callbacks give.
	 */
	private static float[] getMultiPoint(MotionEvent e) {
		return new float[] { 
				e.getX(0), 
				e.getY(0), 
				e.getX(1), 
				e.getY(1) 
		};
	}

    /**
     * Focuses the text balloon and rebuilds its text layout from the chosen balloon item. Text and
     * modifiedMinTextSize carry over from the old layout, or become empty and 0 when there is
     * none; font sizes, color, font and bounds come from the item.
     */
    public void onSelectTextBalloon(BalloonItem item) {
        if (item == null) {
            return;
        }
        
        TextBalloonStamp textBalloonStamp = currentSticker.getTextBalloonStamp();
        setFocusedStamp(textBalloonStamp);

        TextStaticLayoutInfo oldStaticLayoutInfo = textBalloonStamp.getBalloonStaticLayoutInfo(false);
        String text = oldStaticLayoutInfo == null ? "" : oldStaticLayoutInfo.text;
        float modifiedMinTextSize = oldStaticLayoutInfo == null ? 0 : oldStaticLayoutInfo.modifiedMinTextSize;

        Size boundSize = new Size(item.textRect.width(), item.textRect.height());
        TextStaticLayoutInfo newStaticLayoutInfo = new TextStaticLayoutInfo(
                    text, 
                    item.fontMaxSize, 
                    item.fontMinSize, 
                    modifiedMinTextSize, 
                    item.getFontColor(), 
                    item.fontName, 
                    item.fontType, 
                    boundSize);


        textBalloonStamp.setBalloonStaticLayoutInfo(newStaticLayoutInfo);

        // Lifts the stamp so the new balloon style is shown with an animation.
        stampAnimator.animateOnLiftStamp(currentSticker);
     
    }

    /**
     * Blocking events also turns off the trash highlight, hides the trash area and lifts the
     * current sticker, so no drag is left half done.
     */
    public void setPreventEvent(boolean value) {
        gestureController.setPreventEvent(value);
        if (value) {
            editLayoutView.setTrashButtonEnabled(false);
            editLayoutView.hideTrashArea();
            stampAnimator.animateOnLiftStamp(currentSticker);
        }
    }
    
    /**
     * Passes the flag straight to the gesture controller, with none of the trash cleanup that
     * setPreventEvent does.
     */
    public void setIgnoreTouchEvent(boolean value) {
        gestureController.setIgnoreTouchEvent(value);
    }
}
