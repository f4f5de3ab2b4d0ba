/*
 * Holds one placed stamp: its bitmap drawable, its StampTransformInfo (center, scale, angle, flip)
 * and its optional animation, and answers hit tests and edits for it. Hit tests undo the stamp's
 * rotation about its center and test against the unrotated rect, so the corner buttons turn with
 * the stamp. Moves, handler drags and two-finger gestures write into transformInfo. setDrawable
 * and setTransformInfo load it in screen-relative form, and saveTo writes it out in the fixed 640
 * base under the key type plus faceIndex. A 1x1 placeholder drawable per instance marks the stamp
 * as not initialised until a live bitmap is set.
 */
package com.linecorp.selfiecon.edit.stamp;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.linecorp.selfiecon.common.graphics.PointF;
import com.linecorp.selfiecon.common.graphics.RotatableRect;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.edit.model.SavedStampInfo;
import com.linecorp.selfiecon.edit.sticker.StickerView;
import com.linecorp.selfiecon.edit.view.StickerEditorView;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * 이미지 있는 스탬프일 때만 그리고 관리
 */
public abstract class Stamp {
    /**
     * Side selectors for getStampFocusOuterPosition; left and top take the minimum corner
     * coordinate, right and bottom take the maximum.
     */
    public static final int OUTERMOST_LEFT = 0;
    public static final int OUTERMOST_TOP = 1;
    public static final int OUTERMOST_RIGHT = 2;
    public static final int OUTERMOST_BOTTOM = 3;

    private static final LogObject LOG = new LogObject("StickerEditModel");

    protected final StampType type;

    /**
     * A per-instance placeholder compared by identity in isInited, so any drawable other than this
     * one counts as loaded.
     */
    private final Drawable EMPTY_DRAWABLE = new BitmapDrawable(
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    protected Drawable drawable = EMPTY_DRAWABLE;

    protected final StampTransformInfo transformInfo = new StampTransformInfo();

    /**
     * Used together with type as the lookup key for saved stamp data in saveTo and restore.
     */
    protected int faceIndex;

    /**
     * Only stored and returned here; set by callers through setTransforming.
     */
    private boolean transforming;

    private boolean animateFocus = true;

    public static class StampAnimation {
        public final Animation animation;
        public final boolean isAnimationWithText;

        public StampAnimation(Animation animation, boolean isAnimationWithText) {
            this.animation = animation;
            this.isAnimationWithText = isAnimationWithText;
        }

        @Override
        public String toString() {
            return "[StampAnimation " + Integer.toHexString(System.identityHashCode(this)) + "] (animation = "
                    + animation + ", isAnimationWithText = " + isAnimationWithText + ")";
        }
    }

    /**
     * While its animation has started but not ended, contains reports no hit.
     */
    private StampAnimation stampAnimation;

    private StickerView.StickerViewListener stickerViewListener;

    protected float firstMultiTouchAngle; // 초기 angle, 멀티 터치시에만 사용

    protected Stamp(StampType type) {
        this.type = type;
    }

    public boolean isInited() {
        boolean result = false;
        if (drawable != EMPTY_DRAWABLE) {
            // Assumes every assigned drawable is a BitmapDrawable; a recycled or missing bitmap
            // puts the placeholder back, so later calls return false straight away.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            result = bitmap != null && !bitmap.isRecycled();
            if (!result) {
                drawable = EMPTY_DRAWABLE;
            }
        }
        return result;
    }

    public void toggleFlip() {
        transformInfo.flip = !transformInfo.flip;
    }

    /**
     * 저장된 값을 이용할 경우, 스케일된 값을 화면 사이즈 기준으로 변환해준다.
     */
    public void setTransformInfo(StampTransformInfo info) {
        // The caller's info object is converted in place before it is copied.
        info.convertToScreenRelative();
        this.transformInfo.set(info);
    }

    /**
     * 그릴 이미지를 업데이트한다. drawable 넣을 때 중앙에 넣기위해서 bounds 사용
     * 
     * @param newDrawable
     * @param info
     *            드로어블이 들어올 때는 기본 transformInfo로 저장된 값을 줘야 한다.
     */
    public void setDrawable(Drawable newDrawable, StampTransformInfo info) {
        // 드로어블 바뀔 때마다 화면 기준으로 변환
        info.convertToScreenRelative();

        // Once a loaded stamp has been moved, scaled or rotated, a new drawable keeps the user's
        // transform and only the image changes.
        if (!isInited() || !isModified()) {
            // 스티커 수정상태가 아닌 경우에만 적용
            this.transformInfo.set(info);
        }
        if (newDrawable != null) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) newDrawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                // Integer division centers the bounds on the origin; for example, a size of
                // 200x100 gives (-100,-50,100,50), which lines up with transformInfo.center when
                // drawn.
                this.drawable = bitmapDrawable;
                // 드로어블은 좌상단이 0,0으로 되어있기 때문에, 스티커 위치 틀어지는 것을 방지하기 위해서 드로어블을 새로 지정해준다.
                this.drawable.setBounds(-info.size.width / 2, -info.size.height / 2, info.size.width / 2,
                        info.size.height / 2);

                // The listener is told only when a usable bitmap replaced the drawable; a null or
                // recycled input leaves the old drawable and sends no notice.
                if (stickerViewListener != null) {
                    stickerViewListener.onUpdated();
                }
            }
        }
    }

    public void removeDrawable() {
        if (isInited()) {
            this.drawable.setVisible(false, false);
            this.drawable = EMPTY_DRAWABLE;
        }
    }

    public Drawable getDrawable() {
        return this.drawable;
    }

    boolean contains(PointF point) {
        boolean result = false;
        // Hit testing is skipped while an animation is running; with no animation, or one that is
        // not started or already ended, the normal test applies.
        if (stampAnimation == null || stampAnimation.animation == null || !stampAnimation.animation.hasStarted()
                || stampAnimation.animation.hasEnded()) {

            RectF stampRect = this.transformInfo.getRectWithoutAngle(drawable, this);

            float[] points = rotateReverseAngle(point.xPos, point.yPos);
            result = stampRect.contains(points[0], points[1]);
        }
        return result;
    }

    boolean containsInHandler(PointF point) {
        RectF handlerRect = this.transformInfo.getRectWithoutAngle(drawable, this);

        // A square at the bottom-right corner that reaches 2r inward and r outward; with r = 10,
        // right 300 and bottom 400 it becomes (280,380,310,410).
        handlerRect.set(handlerRect.right - StampController.handlerRadius * 2, handlerRect.bottom
                - StampController.handlerRadius * 2, handlerRect.right + StampController.handlerRadius,
                handlerRect.bottom + StampController.handlerRadius);

        float[] points = rotateReverseAngle(point.xPos, point.yPos);
        return handlerRect.contains(points[0], points[1]);
    }

    boolean containsInFlip(PointF point) {
        RectF flipRect = this.transformInfo.getRectWithoutAngle(drawable, this);

        // A 4r square on the left edge, centered vertically and reaching 2.5r outside the edge and
        // 1.5r inside it.
        flipRect.set(flipRect.left - StampController.handlerRadius * 2.5f, flipRect.top + flipRect.height() / 2f
                - StampController.handlerRadius * 2.5f, flipRect.left + StampController.handlerRadius * 1.5f,
                flipRect.top + flipRect.height() / 2f + StampController.handlerRadius * 1.5f);

        float[] points = rotateReverseAngle(point.xPos, point.yPos);
        return flipRect.contains(points[0], points[1]);
    }

    boolean containsInDelete(PointF point) {
        boolean contains = false;
        // isDeletable is overridable; with a false result no point ever hits the delete area.
        if (isDeletable()) {
            RectF deleteRect = this.transformInfo.getRectWithoutAngle(drawable, this);

            // The same 4r square as the flip area, placed at the top-right corner.
            deleteRect.set(deleteRect.right - StampController.handlerRadius * 2.5f, deleteRect.top
                    - StampController.handlerRadius * 2.5f, deleteRect.right + StampController.handlerRadius * 1.5f,
                    deleteRect.top + StampController.handlerRadius * 1.5f);

            float[] points = rotateReverseAngle(point.xPos, point.yPos);
            contains = deleteRect.contains(points[0], points[1]);
        }
        return contains;
    }

    private float[] rotateReverseAngle(float x, float y) {
        float[] points = new float[] {
                x, y
        };
        Matrix matrix = new Matrix();
        // Rotating by the negative angle about the center moves a screen point into the stamp's
        // unrotated frame; for example, angle 90, center (0,0) and point (0,10) map to (10,0).
        matrix.postRotate(-this.transformInfo.angle, this.transformInfo.center.xPos, this.transformInfo.center.yPos);
        matrix.mapPoints(points);
        return points;
    }

    /**
     * 이동하면서 화면 중앙 영역의 왼쪽, 오른쪽, 위쪽을 넘어가면 좌표를 경계에 고정시킨다.
     */
    void move(float diffX, float diffY) {
        this.transformInfo.center.offset(diffX, diffY);

        // Only the center point is clamped, so parts of the stamp can still extend past
        // centerRect.
        Rect centerRect = StickerEditorView.getCenterRect();

        // 센터 영역을 넘어가면 고정
        if (this.transformInfo.center.xPos < centerRect.left) {
            this.transformInfo.center.xPos = centerRect.left;
        }
        if (this.transformInfo.center.xPos > centerRect.right) {
            this.transformInfo.center.xPos = centerRect.right;
        }
        if (this.transformInfo.center.yPos < centerRect.top) {
            this.transformInfo.center.yPos = centerRect.top;
        }
    }

    StampType getType() {
        return this.type;
    }

    StampTransformInfo getTransformInfo() {
        return this.transformInfo;
    }

    void setTransforming(boolean transforming) {
        this.transforming = transforming;
    }

    boolean isTransforming() {
        return this.transforming;
    }

    public boolean isAnimateFocus() {
        return this.animateFocus;
    }

    public void setAnimateFocus(boolean animateFocus) {
        this.animateFocus = animateFocus;
    }

    void transformByHandler(PointF newCoord, float deltaX, float deltaY) {
        // Scale is derived from the drag delta and angle from the handler position, both through
        // StampTransformer, so a single handler drag resizes and rotates at once.
        this.transformInfo.scale = StampTransformer.calcScale(this, this.transformInfo, drawable, deltaX, deltaY, true);
        this.transformInfo.angle = StampTransformer.calcAngle(this, transformInfo, newCoord);
    }

    public void transformByMultiTouch(float prevMultiTouchDist, float newMultiTouchDist, float[] multiPoint) {
        // Scale is left alone on the first call after startTransformByMultiTouch, when
        // calcAngleByMultiTouch only records its offset and returns false.
        if (calcAngleByMultiTouch(multiPoint)) {
            // The change in finger spacing is used for both axes; for example, spacing 100 to 110
            // gives a delta of 10 on each.
            float deltaX = newMultiTouchDist - prevMultiTouchDist;
            float deltaY = deltaX;
            this.transformInfo.scale = StampTransformer.calcScale(this, this.transformInfo, drawable, deltaX, deltaY,
                    false);
        }
    }

    public void startTransformByMultiTouch() {
        // Resets the zero marker, so the next calcAngleByMultiTouch records a fresh offset instead
        // of reusing the one from the previous gesture.
        this.firstMultiTouchAngle = 0f;
    }

    protected boolean calcAngleByMultiTouch(float[] multiPoint) {
        boolean result = false;
        float diffX = multiPoint[2] - multiPoint[0];
        float diffY = multiPoint[3] - multiPoint[1];
        // The angle of the line from finger 0 to finger 1, in degrees between -180 and 180.
        float radians = (float) Math.atan2(diffY, diffX);
        final float angle = (float) Math.toDegrees(radians);

        LOG.debug(String.format("angle=%f, FAngle=%f, Dangle=%f", angle, angle - getTransformInfo().angle, angle
                - this.firstMultiTouchAngle));
        // Zero marks that no offset has been recorded yet. The first call stores finger angle
        // minus stamp angle; later calls keep that difference. For example, stamp 30 and fingers
        // 10 store -20, then fingers at 25 give angle 45.
        if (this.firstMultiTouchAngle == 0) {
            this.firstMultiTouchAngle = angle - getTransformInfo().angle;
        } else {
            this.transformInfo.angle = angle - this.firstMultiTouchAngle;
            result = true;
        }
        return result;
    }

    StampAnimation getStampAnimation() {
        return this.stampAnimation;
    }

    void setAnimation(AnimationSet animation, boolean isAnimationWithText) {
        if (animation == null) {
            this.stampAnimation = null;
        } else {
            this.stampAnimation = new StampAnimation(animation, isAnimationWithText);
        }
    }

    public void saveTo(StickerItemData saveInfo) {
        // The entry is looked up by type and faceIndex; a stamp with no live bitmap is marked as
        // not existing instead of writing coordinates.
        SavedStampInfo savedStampInfo = saveInfo.getSavedStampInfo(this.type, this.faceIndex);
        if (isInited() == false) {
            savedStampInfo.setExist(false);
        } else {
            savedStampInfo.setExist(true);

            // 매번 640기준으로 변환한다.
            StampTransformInfo saveTranformInfo = new StampTransformInfo();
            saveTranformInfo.set(transformInfo);
            saveTranformInfo.convertToFIXED640();

            savedStampInfo.center.set(saveTranformInfo.center.xPos, saveTranformInfo.center.yPos);
            savedStampInfo.scale = saveTranformInfo.scale;
            savedStampInfo.angle = saveTranformInfo.angle;
            savedStampInfo.flip = saveTranformInfo.flip;
        }
    }

    public void restore(StickerItemData saveInfo) {
        SavedStampInfo savedStampInfo = saveInfo.getSavedStampInfo(this.type, this.faceIndex);
        // Entries marked as not existing leave the current transform unchanged.
        if (savedStampInfo.isExist()) {
            this.transformInfo.set(savedStampInfo);
        }
    }

    boolean isDeletable() {
        return true;
    }

    public RotatableRect getFocusRect() {
        Drawable drawable = getDrawable();
        // The bounds are centered on the origin, so scaling in getTransformedRect grows the rect
        // evenly about the stamp's center.
        RectF rect = new RectF(drawable.getBounds());
        rect.inset(-StampController.focusPadding, -StampController.focusPadding);
        return getTransformedRect(rect);
    }

    private RotatableRect getTransformedRect(RectF rect) {
        float scale = transformInfo.scale;
        Matrix matrix = new Matrix();
        // Example: bounds (-100,-50,100,50) padded by 10 become (-110,-60,110,60); scale 2 gives
        // (-220,-120,220,120); center (500,500) gives (280,380,720,620) before rotation.
        matrix.postScale(scale, scale);
        matrix.mapRect(rect);
        rect.offset(transformInfo.center.xPos, transformInfo.center.yPos);

        float[] leftTop = {
                rect.left, rect.top
        };
        float[] rightTop = {
                rect.right, rect.top
        };
        float[] leftBottom = {
                rect.left, rect.bottom
        };
        float[] rightBottom = {
                rect.right, rect.bottom
        };
        // setRotate replaces the earlier scale, so the corners are only rotated about the center,
        // which has already been applied through offset.
        matrix.setRotate(transformInfo.angle, transformInfo.center.xPos, transformInfo.center.yPos);
        matrix.mapPoints(leftTop);
        matrix.mapPoints(rightTop);
        matrix.mapPoints(leftBottom);
        matrix.mapPoints(rightBottom);

        return new RotatableRect(leftTop, rightTop, leftBottom, rightBottom);
    }

    float getStampFocusOuterPosition() {
        return 0;
    }

    public float getStampFocusOuterPosition(int side) {
        RotatableRect stampRect = getFocusRect();
        if (stampRect == null) {
            return 0;
        } else {
            // Minimum sides start at Float.MAX_VALUE and maximum sides at 0, so a maximum never
            // falls below 0 even if every corner is negative; an unknown side returns
            // Float.MAX_VALUE.
            float outerPosition = (side == OUTERMOST_BOTTOM || side == OUTERMOST_RIGHT) ? 0 : Float.MAX_VALUE;

            outerPosition = updateOutermostPosition(stampRect.leftTop, outerPosition, side);
            outerPosition = updateOutermostPosition(stampRect.rightTop, outerPosition, side);
            outerPosition = updateOutermostPosition(stampRect.leftBottom, outerPosition, side);
            outerPosition = updateOutermostPosition(stampRect.rightBottom, outerPosition, side);

            return outerPosition;
        }
    }

    private static float updateOutermostPosition(Pair<Float, Float> coord, float outerPosition, int side) {
        // RotatableRect에서 왼쪽, 위쪽일 때는 min값, 오른쪽, 아래쪽일 때는 max값에 해당하는 것이 outerPosition이 된다.
        switch (side) {
            case OUTERMOST_LEFT:
                if (outerPosition > coord.first) {
                    outerPosition = coord.first;
                }
                break;
            case OUTERMOST_TOP:
                if (outerPosition > coord.second) {
                    outerPosition = coord.second;
                }
                break;
            case OUTERMOST_RIGHT:
                if (outerPosition < coord.first) {
                    outerPosition = coord.first;
                }
                break;
            case OUTERMOST_BOTTOM:
                if (outerPosition < coord.second) {
                    outerPosition = coord.second;
                }
                break;
        }
        return outerPosition;
    }

    public void setStickerViewListener(StickerView.StickerViewListener listener) {
        this.stickerViewListener = listener;
    }

    public boolean isIntersectInStamp(float[] line1) {
        RectF stampRect = this.transformInfo.getRectWithoutAngle(drawable, this);
        Matrix matrix = new Matrix();
        StampTransformInfo stampTransInfo = getTransformInfo();
        PointF center = stampTransInfo.center;
        // Only the two stored corners are rotated about the center; they give one diagonal.
        matrix.postRotate(stampTransInfo.angle, center.xPos, center.yPos);

        float[] stampRectPoint = {
                stampRect.left, stampRect.top,
                stampRect.right, stampRect.bottom
        };
        matrix.mapPoints(stampRectPoint);
        float[] stampLine1 = {
                stampRectPoint[0], stampRectPoint[1], stampRectPoint[2], stampRectPoint[3]
        };
        // The second line pairs the mapped x values in swapped order with the same y values.
        float[] stampLine2 = {
                stampRectPoint[2], stampRectPoint[1], stampRectPoint[0], stampRectPoint[3]
        };

        // Intersections use infinite lines, so the result counts only when the crossing point
        // passes contains, and contains also fails while an animation is running.
        float[] intersectPoint = getIntersectPoint(line1, stampLine1);
        if (contains(new PointF(intersectPoint[0], intersectPoint[1]))) {
            return true;
        }
        intersectPoint = getIntersectPoint(line1, stampLine2);
        return contains(new PointF(intersectPoint[0], intersectPoint[1]));
    }

    private float[] getIntersectPoint(float[] l1, float[] l2) {
        // start : [ l[0], l[1] ]
        // end : [ l[2], l[3] ]
        float a1 = l1[3] - l1[1];
        float a2 = l2[3] - l2[1];
        float b1 = l1[0] - l1[2];
        float b2 = l2[0] - l2[2];
        float c1 = l1[0] * a1 + l1[1] * b1;
        float c2 = l2[0] * a2 + l2[1] * b2;
        float det = a1 * b2 - a2 * b1;
        float[] point;
        // Parallel or identical lines have no single crossing, so a far-off point at
        // Float.MAX_VALUE is returned; it lies outside any real stamp rect.
        if (det == 0) {
            point = new float[] {
                    Float.MAX_VALUE, Float.MAX_VALUE
            };
        } else {
            float x = (b2 * c1 - b1 * c2) / det;
            float y = (a1 * c2 - a2 * c1) / det;
            point = new float[] {
                    x, y
            };
        }
        return point;
    }

    protected boolean isModified() {
        return transformInfo.isTransformed();
    }

    public boolean isFaceStamp() {
        return false;
    }

    public int getFaceIndex() {
        return faceIndex;
    }
}
