/*
 * A FACE-typed Stamp whose operations all do nothing. It is never hit and holds no drawable.
 * Moves, transforms, animation, listeners and save or restore are ignored, and it reports itself
 * as not initialized, not transforming and not deletable. Every getter returns null, false, zero
 * or a fresh default value.
 */
package com.linecorp.lineselfie.android.edit.stamp;

import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.linecorp.lineselfie.android.common.graphics.PointF;
import com.linecorp.lineselfie.android.common.graphics.RotatableRect;
import com.linecorp.lineselfie.android.edit.sticker.StickerView;
import com.linecorp.lineselfie.android.model.save.SaveInfo;

public class EmptyStamp extends Stamp {

    public EmptyStamp() {
        // Built with type FACE, which matches what getType reports.
        super(StampType.FACE);
    }

    @Override
    public boolean contains(PointF point) {
        // No point is ever inside it, so hit tests never select this stamp.
        return false;
    }

    @Override
    void move(float distanceX, float distanceY) {
        // Do nothing.
    }

    @Override
    public void setDrawable(Drawable drawable, StampTransformInfo transformInfo) {
        // Do nothing.
    }

    @Override
    public void removeDrawable() {
        // Do nothing.
    }

    @Override
    public Drawable getDrawable() {
        return null;
    }

    @Override
    boolean containsInHandler(PointF coord) {
        return false;
    }

    @Override
    public boolean isInited() {
        // Returns false, so code that waits for initialization skips this stamp.
        return false;
    }

    @Override
    StampType getType() {
        return StampType.FACE;
    }

    @Override
    StampTransformInfo getTransformInfo() {
        // A new default instance is returned on each call, so changes made to it never persist.
        return new StampTransformInfo();
    }

    @Override
    void setTransforming(boolean transforming) {
        // Do nothing.
    }

    @Override

    boolean isTransforming() {
        return false;
    }

    @Override
    void transformByHandler(PointF cp, float dx, float dy) {
        // Do nothing
    }

    @Override
    public void transformByMultiTouch(float prevDist, float currentDist, float[] multiCoords) {
        // Do nothing
    }

    @Override
    Animation getAnimation() {
        return null;
    }

    @Override
    void setAnimation(AnimationSet animationSet) {
        // Do nothing
    }

    @Override
    public boolean isIntersectInStamp(float[] pointXY) {
        return false;
    }

    @Override
    public void saveTo(SaveInfo saveInfo) {
        // Do nothing
    }

    @Override
    public void restore(SaveInfo saveInfo) {
        // Do nothing
    }

    @Override
    public void setStickerViewListener(StickerView.StickerViewListener stickerViewListener) {
        // Do nothing
    }

    @Override
    boolean isDeletable() {
        return false;
    }

    @Override
    public RotatableRect getFocusRect() {
        // All four corners are the point (0, 0), giving a rect of no size at the origin.
        float[] dummyArray = new float[] {
                0f, 0f
        };
        return new RotatableRect(dummyArray, dummyArray, dummyArray, dummyArray);
    }

    @Override
    float getStampFocusOuterPosition() {
        return 0f;
    }
}
