/*
 * An image-balloon stamp that only rotates: both the handler drag and the two-finger gesture
 * update angle and never scale.
 */
package com.linecorp.selfiecon.edit.stamp;

import com.linecorp.selfiecon.common.graphics.PointF;

public class ImageBalloonStamp extends Stamp {

    public ImageBalloonStamp() {
        super(StampType.IMAGE_BALLOON);
    }

    @Override
    void transformByHandler(PointF handlerPoint, float deltaX, float deltaY) {
        this.transformInfo.angle = StampTransformer.calcAngle(this, transformInfo, handlerPoint);
    }

    /**
     * 멀티 터치 할 때, 이미지 말풍선은 회전만 하고 스케일은 바꾸지 않는다.
     */
    @Override
    public void transformByMultiTouch(float prevMultiTouchDist, float newMultiTouchDist, float[] multiPoint) {
        // Only the angle changes here; unlike the base class, no scale step follows a true result.
        if (!calcAngleByMultiTouch(multiPoint)) {
        }
    }
}
