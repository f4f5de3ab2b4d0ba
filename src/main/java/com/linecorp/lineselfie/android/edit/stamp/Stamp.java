/*
 * Models one image stamp placed on the sticker editor, with its center, scale, angle and flip kept
 * in a single mutable StampTransformInfo that every method reads or changes in place. Touch code
 * first hit-tests with contains, containsInHandler or containsInFlip, which undo the rotation
 * before testing an axis-aligned rectangle, and then calls move, transformByHandler or the
 * multi-touch methods to update the transform. setDrawable installs a bitmap and adopts a new
 * transform only while the user has not changed it, and removeDrawable recycles the bitmap later
 * through a posted Runnable. saveTo and restore copy the transform to and from the SavedStampInfo
 * kept under this stamp's type, with no drawable attached.
 */
package com.linecorp.lineselfie.android.edit.stamp;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Pair;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.linecorp.lineselfie.android.common.graphics.PointF;
import com.linecorp.lineselfie.android.common.graphics.RotatableRect;
import com.linecorp.lineselfie.android.edit.sticker.StickerView;
import com.linecorp.lineselfie.android.edit.view.StickerEditorView;
import com.linecorp.lineselfie.android.helper.BitmapRecycler;
import com.linecorp.lineselfie.android.model.save.SaveInfo;
import com.linecorp.lineselfie.android.model.save.SavedStampInfo;

import jp.quatenex.android.commons.lang.LogObject;

public abstract class Stamp {
    
    private static final LogObject LOG = new LogObject("StickerEditModel");

    /**
     * Direction selectors for getStampFocusOuterPosition: left and top ask for the smallest x or y
     * of the focus corners, right and bottom for the largest.
     */
    public static final int OUTERMOST_LEFT = 0;
    public static final int OUTERMOST_TOP = 1;
    public static final int OUTERMOST_RIGHT = 2;
    public static final int OUTERMOST_BOTTOM = 3;

    protected final StampType type;

    /**
     * Final and changed in place; getTransformInfo hands out this same object, so callers share it
     * rather than a copy.
     */
    protected final StampTransformInfo transformInfo = new StampTransformInfo();

    /**
     * Offset in degrees between the line through the two fingers and the stamp angle; 0 means no
     * offset has been recorded yet.
     */
    protected float firstMultiTouchAngle;

    private Animation animation;

    private boolean transforming;

    protected Stamp(final StampType type) {
        this.type = type;
    }

    /**
     * A per-instance 1x1 sentinel that isInited compares by identity; it is declared above
     * drawable because field initializers run in textual order, so drawable gets the sentinel and
     * not null.
     */
    private final Drawable EMPTY_DRAWABLE = new BitmapDrawable(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    protected Drawable drawable = EMPTY_DRAWABLE;

    /**
     * True only for a real BitmapDrawable whose bitmap exists and is not recycled; as a side
     * effect it puts the sentinel back when that bitmap is gone, so later checks compare by
     * identity again.
     */
    public boolean isInited() {
        boolean isInit = false;
        if (drawable != EMPTY_DRAWABLE) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            Bitmap bitmap = bd.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                isInit = true;
            } else {
                drawable = EMPTY_DRAWABLE;
            }
        }
        return isInit;
    }

    public void toggleFlip() {
        transformInfo.flip = !transformInfo.flip;
    }

    public void setTransformInfo(final StampTransformInfo newTransformInfo) {
        // The argument is converted in place before it is copied, so the caller's object is left
        // screen-relative.
        newTransformInfo.convertToScreenRelative();
        transformInfo.set(newTransformInfo);
    }



    /**
     * The transform from clipInfo is adopted only when there is no live bitmap or the user has not
     * changed the transform, so edits survive a new image, and this happens even when newDrawable
     * turns out null or recycled. clipInfo itself is converted in place.
     */
    public void setDrawable(final Drawable newDrawable, StampTransformInfo clipInfo) {
        clipInfo.convertToScreenRelative();

        if (!isInited() || !isModified()) {
            transformInfo.set(clipInfo);
        }

        if (newDrawable == null) {
            return;
        }
        BitmapDrawable bd = (BitmapDrawable) newDrawable;
        final Bitmap bitmap = bd.getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        this.drawable = bd;
        // Bounds are centered on the origin so scale and rotation act about the stamp center: size
        // 200x100 gives (-100,-50,100,50), and an odd width of 201 gives -100..100 through integer
        // division.
        this.drawable.setBounds(-clipInfo.size.width / 2, -clipInfo.size.height / 2, clipInfo.size.width / 2,
                clipInfo.size.height / 2);
        
        if(stickerViewListener != null) 
            stickerViewListener.onUpdated();
    }

    /**
     * new Handler() binds to the constructing thread's Looper, so a Stamp must be created on a
     * thread that has one.
     */
    private Handler handler = new Handler();

    /**
     * Hides at once but recycles only in a later message. The identity check keeps a drawable
     * installed by setDrawable in the meantime from being replaced by the sentinel.
     */
    public void removeDrawable() {
        if (isInited()) {
            drawable.setVisible(false, false);
            final Drawable removed = drawable;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BitmapRecycler.recycleSafely(removed);
                    if (drawable == removed) {
                        drawable = EMPTY_DRAWABLE;
                    }
                }
            });
        }
    }

    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * Turns the touch point back by the stamp angle about its center, so it can be tested against
     * the unrotated rectangle; every touch misses while an animation is running.
     */
    boolean contains(final PointF point) {
        if (animation != null && animation.hasStarted() && !animation.hasEnded()) {
            return false;
        }

        RectF rectWithoutAngle = transformInfo.getRectWithoutAngle(drawable, this);

        float[] coordinate = rotateReverseAngle(point.xPos, point.yPos);

        return rectWithoutAngle.contains(coordinate[0], coordinate[1]);

    }

    boolean containsInHandler(final PointF point) {

        RectF rectWithoutAngle = transformInfo.getRectWithoutAngle(drawable, this);
        // A square hit zone around the bottom-right corner, from 2r inside to r outside: with r=20
        // and corner (300,200) it spans (260,160)-(320,220).
        rectWithoutAngle.set(rectWithoutAngle.right - StampController.handlerRadius * 2,
                rectWithoutAngle.bottom - StampController.handlerRadius * 2,
                rectWithoutAngle.right + StampController.handlerRadius,
                rectWithoutAngle.bottom + StampController.handlerRadius);


        float[] coordinate = rotateReverseAngle(point.xPos, point.yPos);
        
        return rectWithoutAngle.contains(coordinate[0], coordinate[1]);
    }

    boolean containsInFlip(final PointF point) {

        RectF rectWithoutAngle = transformInfo.getRectWithoutAngle(drawable, this);
        // A hit zone around the middle of the left edge: with r=20, left=100, top=50 and
        // height=100 the midpoint y is 100 and the zone is (50,50)-(130,130).
        rectWithoutAngle.set(
                rectWithoutAngle.left - StampController.handlerRadius * 2.5f,
                rectWithoutAngle.top + rectWithoutAngle.height() / 2f - StampController.handlerRadius * 2.5f,
                rectWithoutAngle.left + StampController.handlerRadius * 1.5f,
                rectWithoutAngle.top + rectWithoutAngle.height() / 2f + StampController.handlerRadius * 1.5f);


        float[] coordinate = rotateReverseAngle(point.xPos, point.yPos);
        return rectWithoutAngle.contains(coordinate[0], coordinate[1]);
    }

    /**
     * Returns a new array each call, with the point rotated by -angle about the center.
     */
    private float[] rotateReverseAngle(float x, float y) {
        float[] coordinate = {x, y};
        Matrix matrix = new Matrix();
        matrix.postRotate(-transformInfo.angle, transformInfo.center.xPos, transformInfo.center.yPos);
        matrix.mapPoints(coordinate);
        return coordinate;
    }

    /**
     * After the offset, x is clamped to centerRect's left..right and y is held at or below its top
     * value, so the stamp center stays within those limits.
     */
    void move(final float dX, final float dY) {
        transformInfo.center.offset(dX, dY);

        Rect centerRect = StickerEditorView.getCenterRect();
        if (transformInfo.center.xPos < centerRect.left) {
            transformInfo.center.xPos = centerRect.left;
        }
        if (transformInfo.center.xPos > centerRect.right) {
            transformInfo.center.xPos = centerRect.right;
        }
        if (transformInfo.center.yPos < centerRect.top) {
            transformInfo.center.yPos = centerRect.top;
        }
    }


    StampType getType() {
        return type;
    }

    StampTransformInfo getTransformInfo() {
        return transformInfo;
    }

    void setTransforming(boolean value) {
        this.transforming = value;
    }

    boolean isTransforming() {
        return transforming;
    }

    /**
     * Defaults to true; the flag is only stored and read here.
     */
    private boolean animateFocus = true;

    public boolean isAnimateFocus() {
        return animateFocus;
    }

    public void setAnimateFocus(boolean value) {
        this.animateFocus = value;
    }

    /**
     * Scale is computed from the drag deltas first, with the final true telling StampTransformer
     * it comes from the handle, and then the angle is computed from the touch point on the updated
     * transformInfo.
     */
    void transformByHandler(final PointF localTouchedPoint, float dX, float dY) {
        transformInfo.scale = StampTransformer.calcScale(this, transformInfo, drawable, dX, dY, true);
        transformInfo.angle = StampTransformer.calcAngle(this, transformInfo, localTouchedPoint);
    }

    /*
     * localCoordinates[0] : anchor point 0, x
     * localCoordinates[1] : anchor point 0, y
     * localCoordinates[2] : anchor point 1, x
     * localCoordinates[3] : anchor point 1, y
     */
    public void transformByMultiTouch(float prevMultiTouchDistance, float currentMultiTouchDistance, float[] localCoordinates) {
        if (calcAngleByMultiTouch(localCoordinates)) {
            float dX = currentMultiTouchDistance - prevMultiTouchDistance;
            float dY = dX;
            transformInfo.scale = StampTransformer.calcScale(this, transformInfo, drawable, dX, dY, false);
        }
    }

    /**
     * Must be called when a two-finger gesture begins, so the next angle calculation records a
     * fresh offset.
     */
    public void startTransformByMultiTouch() {
        firstMultiTouchAngle = 0;
    }

    /**
     * atan2 gives the finger line angle in degrees within -180..180. Example: fingers
     * (0,0),(10,10) give 45 and, with the stamp at 30, the recorded offset is 15; if the fingers
     * later reach 90 the stamp angle becomes 75. An offset of exactly 0 cannot be told from unset,
     * so the following call records again.
     */
    protected boolean calcAngleByMultiTouch(float[] localCoordinates) {
        float dX = localCoordinates[2] - localCoordinates[0];
        float dY = localCoordinates[3] - localCoordinates[1];

        float currMultiTouchAngle = (float) Math.atan2(dY, dX);
        currMultiTouchAngle = (float) Math.toDegrees(currMultiTouchAngle);

        LOG.debug(String.format("angle=%f, FAngle=%f, Dangle=%f", currMultiTouchAngle,
                currMultiTouchAngle - getTransformInfo().angle,
                currMultiTouchAngle - firstMultiTouchAngle));

        // the first call only records the starting angle offset
        if (firstMultiTouchAngle == 0) {
            firstMultiTouchAngle = currMultiTouchAngle - getTransformInfo().angle;
        } else {
            transformInfo.angle = currMultiTouchAngle - firstMultiTouchAngle;
            return true;
        }
        return false;
    }


    
    Animation getAnimation() {
        return animation;
    }

    /**
     * The running animation makes contains return false until it ends.
     */
    void setAnimation(final AnimationSet animation) {
        this.animation = animation;
    }

    /**
     * Converts a copy so the live screen-relative transform is not changed; a stamp without a live
     * bitmap is saved only as not existing.
     */
    public void saveTo(SaveInfo saveInfo) {
        final SavedStampInfo stampInfo = saveInfo.getSavedStampInfo(type);
        if (!isInited()) {
            stampInfo.setExist(false);
        } else {
            stampInfo.setExist(true);
            StampTransformInfo tmp = new StampTransformInfo();
            tmp.set(transformInfo);
            tmp.convertToFIXED640();
            stampInfo.center.set(tmp.center.xPos, tmp.center.yPos);
            stampInfo.scale = tmp.scale;
            stampInfo.angle = tmp.angle;
            stampInfo.flip = tmp.flip;
        }
    }

    /**
     * Only the transform is restored, and only when the saved entry exists; the drawable must be
     * supplied separately through setDrawable.
     */
    public void restore(final SaveInfo saveInfo) {
        final SavedStampInfo stampInfo = saveInfo.getSavedStampInfo(type);
        if (!stampInfo.isExist()) {
            return;
        }

        transformInfo.set(stampInfo);
    }

    /**
     * Returns true for every stamp here; subclasses may override it.
     */
    boolean isDeletable() {
        return true;
    }

    /**
     * Pads the drawable bounds outward by focusPadding on each side before transforming: bounds
     * (-100,-50,100,50) with padding 10 become (-110,-60,110,60), then with scale 2 and center
     * (300,400) they become (80,280,520,520) before rotation.
     */
    public RotatableRect getFocusRect() {
        Drawable drawable = getDrawable();
        RectF drawbleRect = new RectF(drawable.getBounds());
        drawbleRect.inset(-StampController.focusPadding, -StampController.focusPadding);

        return getTransformedRect(drawbleRect);
    }

    /**
     * outlineRect is changed in place. setRotate replaces the earlier scale on the reused matrix,
     * so each corner is only rotated about the center after it has been scaled and offset.
     */
    private RotatableRect getTransformedRect(RectF outlineRect) {
        float scale = transformInfo.scale;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.mapRect(outlineRect);
        outlineRect.offset(transformInfo.center.xPos, transformInfo.center.yPos);

        float[] leftTop, rightTop, leftBottom, rightBottom;
        leftTop = new float[] { outlineRect.left, outlineRect.top };
        rightTop = new float[] { outlineRect.right, outlineRect.top };
        leftBottom = new float[] { outlineRect.left, outlineRect.bottom };
        rightBottom = new float[] { outlineRect.right, outlineRect.bottom };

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

    /**
     * Right and bottom start from 0, so the result is never below 0 for them, while left and top
     * start from Float.MAX_VALUE. An unknown direction returns that starting value unchanged.
     */
    public float getStampFocusOuterPosition(int outerDirection) {

        RotatableRect focusRect = getFocusRect();
        if (focusRect == null) {
            return 0;
        }

        float outermostPosition = (outerDirection == OUTERMOST_BOTTOM || outerDirection == OUTERMOST_RIGHT) ? 0 : Float.MAX_VALUE;

        outermostPosition = updateOutermostPosition(focusRect.leftTop, outermostPosition, outerDirection);
        outermostPosition = updateOutermostPosition(focusRect.rightTop, outermostPosition, outerDirection);
        outermostPosition = updateOutermostPosition(focusRect.leftBottom, outermostPosition, outerDirection);
        outermostPosition = updateOutermostPosition(focusRect.rightBottom, outermostPosition, outerDirection);

        return outermostPosition;
    }

    /**
     * Each corner is a Pair whose first is x and second is y; the running extreme is replaced only
     * by a strictly smaller (left/top) or larger (right/bottom) value.
     */
    private static float updateOutermostPosition(Pair<Float, Float> position, float outermostPos, int outerDirection) {
        switch (outerDirection) {
            case OUTERMOST_LEFT:
                if (outermostPos > position.first) { 
                    outermostPos = position.first;
                }
                break;
            case OUTERMOST_RIGHT:
                if (outermostPos < position.first) { 
                    outermostPos = position.first;
                }
                break;
            case OUTERMOST_TOP:
                if (outermostPos > position.second) { 
                    outermostPos = position.second;
                }
                break;
            case OUTERMOST_BOTTOM:
                if (outermostPos < position.second) { 
                    outermostPos = position.second;
                }
                break;
        }
        return outermostPos;
    }
    
    /**
     * Notified only by setDrawable, once a usable bitmap has been installed.
     */
    private StickerView.StickerViewListener stickerViewListener;

    public void setStickerViewListener(final StickerView.StickerViewListener stickerViewListener) {
        this.stickerViewListener = stickerViewListener;
    }

    public boolean isFaceStamp() {
        return false;
    }
    
    /**
     * Maps two corners of the unrotated rectangle through the stamp rotation and builds two lines
     * from them: n1 joins the two mapped points, and n2 swaps their x values, which at angle 0 is
     * the other diagonal. The touch line through the two coordinates is intersected with n1 and
     * then with n2, and either crossing point inside the stamp counts.
     */
    public boolean isIntersectInStamp(float[] localCoordinates)
    {
        RectF rectWithoutAngle = transformInfo.getRectWithoutAngle(drawable, this);
        Matrix matrix = new Matrix();
        StampTransformInfo transInfo = getTransformInfo();
        PointF pivot = transInfo.center;
        matrix.postRotate(transInfo.angle, pivot.xPos, pivot.yPos);
        
        
        float[] rectPoint = {rectWithoutAngle.left,
                             rectWithoutAngle.top,
                             rectWithoutAngle.right,
                             rectWithoutAngle.bottom};
        
        matrix.mapPoints(rectPoint);
        
        float[] n1 = {rectPoint[0], rectPoint[1], rectPoint[2], rectPoint[3]};     
        float[] n2 = {rectPoint[2], rectPoint[1], rectPoint[0], rectPoint[3]};
        
        boolean isIntersect = false;
        float[] interPoint = getIntersectPoint(localCoordinates, n1);
        
        if(contains(new PointF(interPoint[0], interPoint[1])))
            isIntersect = true;
        else {
            interPoint = getIntersectPoint(localCoordinates, n2);
            if(contains(new PointF(interPoint[0], interPoint[1])))
                isIntersect = true;
        }    
        
        return isIntersect;
    }
    
    /**
     * Each segment is treated as an infinite line l*x + m*y = k and solved by Cramer's rule with
     * determinant t. Example: a from (0,0) to (2,2) and b from (0,2) to (2,0) give l1=2, m1=-2,
     * k1=0, l2=-2, m2=-2, k2=-4, t=-8, so the point is (1,1).
     */
    private float[] getIntersectPoint(float[] a, float[] b) 
    {
        float x, y, l1, l2, m1, m2;
        float[] interPoint = {Float.MAX_VALUE, Float.MAX_VALUE}; 
        
        l1 = a[3] - a[1];   // y2-y1
        l2 = b[3] - b[1];   // y2-y1
        m1 = a[0] - a[2];   // x1-x2
        m2 = b[0] - b[2];   // x1-x2
        
        float k1 = (a[0] * l1) + (a[1] * m1);   // x1*(y2-y1) + y1*(x1-x2)
        float k2 = (b[0] * l2) + (b[1] * m2);
        float t = (l1 * m2) - (l2 * m1);
        
        // parallel lines have no intersection
        if (t == 0) 
            return interPoint; 
        
        x = ((m2 * k1) - (m1 * k2)) / t;                        
                
        y = ((l1 * k2) - (l2 * k1)) / t;   
        
        interPoint[0] = x;
        interPoint[1] = y;
              
        return interPoint;
    }

    /**
     * Decides in setDrawable whether an incoming transform may overwrite the current one.
     */
    protected boolean isModified() {
        return transformInfo.isTransformed();
    }
}
