/*
 * A FACE-type Stamp that stands in where there is no real stamp. It reports itself as not
 * initialized, fails every hit test, has no drawable or animation and cannot be deleted. Every
 * setter, move, transform, save and restore does nothing. Queries that must return an object get a
 * fresh default transform info or a focus rect collapsed to the origin.
 */
package com.linecorp.selfiecon.edit.stamp;

import android.graphics.drawable.Drawable;
import android.view.animation.AnimationSet;

import com.linecorp.selfiecon.common.graphics.PointF;
import com.linecorp.selfiecon.common.graphics.RotatableRect;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.edit.sticker.StickerView;

public class EmptyStamp extends Stamp {
    public EmptyStamp() {
        super(StampType.FACE);
    }

    @Override
    public boolean isInited() {
        return false;
    }

    @Override
    public boolean contains(PointF currentPoint) {
        return false;
    }

    @Override
    void move(float xPos, float yPos) {
    }

    @Override
    public void setDrawable(Drawable drawable, StampTransformInfo stampTransformInfo) {
    }

    @Override
    public void removeDrawable() {
    }

    @Override
    public Drawable getDrawable() {
        // Callers must handle null here, as there is never a drawable.
        return null;
    }

    @Override
    boolean containsInHandler(PointF currentPoint) {
        return false;
    }

    @Override
    StampType getType() {
        return StampType.FACE;
    }

    @Override
    StampTransformInfo getTransformInfo() {
        // A new default object on each call, so changes made to the result are not kept.
        return new StampTransformInfo();
    }

    @Override
    void setTransforming(boolean flag) {

    }

    @Override
    boolean isTransforming() {
        return false;
    }

    @Override
    void transformByHandler(PointF currentPoint, float prevX, float currentX) {
    }

    @Override
    public void transformByMultiTouch(float prevDistance, float currentDistance, float[] rotationDegree) {
    }

    @Override
    StampAnimation getStampAnimation() {
        // No animation object exists; callers must handle null.
        return null;
    }

    @Override
    void setAnimation(AnimationSet stampAnimation, boolean isDrawnWithText) {
    }

    @Override
    public void saveTo(StickerItemData data) {
    }

    @Override
    public void restore(StickerItemData data) {

    }

    @Override
    boolean isDeletable() {
        return false;
    }

    @Override
    public RotatableRect getFocusRect() {
        float[] point = {0, 0};
        // All four corners lie at the origin, giving a rectangle of zero size.
        return new RotatableRect(point, point, point, point);
    }

    @Override
    float getStampFocusOuterPosition() {
        return 0;
    }

    @Override
    public void setStickerViewListener(StickerView.StickerViewListener listener) {

    }

    @Override
    public boolean isIntersectInStamp(float[] quadPoints) {
        return false;
    }
}
