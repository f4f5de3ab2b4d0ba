/*
 * A face stamp that keeps position, scale and rotation near their defaults after each base Stamp
 * operation. move runs Stamp.move and then clamps the center. A headshot face, one with a
 * non-empty item name, may not go below the editor's center rect. Other faces stay within
 * faceMovingDistance of defaultCenter on each axis. Handler and multi-touch transforms run the
 * base transform, clamp scale to 0.7 to 1.3 times defaultScale, and keep a non-headshot face
 * within 90 degrees of its default angle. Face stamps are never deletable.
 */
package com.linecorp.lineselfie.android.edit.stamp;

import android.content.Context;
import android.graphics.Rect;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.common.graphics.PointF;
import com.linecorp.lineselfie.android.edit.view.StickerEditorView;

import jp.quatenex.android.commons.lang.StringUtils;

public class FaceStamp extends Stamp {

    /**
     * 顔スタンプは動かしてもいいけど大幅に動かさせないようにする
     */
    private static int faceMovingDistance;

    /**
     * 顔スタンプは自由に大きくできない
     */
    private static final float SCALE_MIN = 0.7f;
    /**
     * Scale is kept between 0.7 and 1.3 times transformInfo.defaultScale.
     */
    private static final float SCALE_MAX = 1.3f;

    /**
     * Rotation limits are normalized to [0, 360) and computed lazily by initAngleLimit; 0 means
     * not yet computed.
     */
    private float cwAngleLimit;
    private float ccwAngleLimit;

    /**
     * ヘッドショットで使用されている顔の名前
     */
    private String headShotItemName;

    public FaceStamp (Context context, String headShotItemName) {
        super(StampType.FACE);
        this.headShotItemName = headShotItemName;
        // The distance is static, so it is loaded from the dimension resource on first
        // construction and shared by all face stamps.
        if (faceMovingDistance == 0) {
            faceMovingDistance = context.getResources().getDimensionPixelSize(
                    R.dimen.edit_face_stamp_moving_distance);
        }
    }

    @Override
    void move(float dx, float dy) {
        super.move(dx, dy);
        if (isHeadShotFace()) {
            // ヘッドショットのFaceStampは、中心がcenterRectの下端を越えないようにする
            Rect centerRect = StickerEditorView.getCenterRect();
            // Screen y grows downward, so only movement below the rect's bottom edge is stopped;
            // upward movement is free.
            if (transformInfo.center.yPos > centerRect.bottom) {
                transformInfo.center.yPos = centerRect.bottom;
            }
        } else {
            // 標準の顔StampはデフォルトのX, Y座標からの移動距離が特定の値以上にならないようにする
            if (transformInfo.center.xPos < transformInfo.defaultCenter.xPos
                    - faceMovingDistance) {
                // Example: default x 300 and a distance of 50 keep x within 250 to 350; y gets the
                // same treatment below.
                transformInfo.center.xPos = transformInfo.defaultCenter.xPos
                        - faceMovingDistance;
            } else if (transformInfo.center.xPos > transformInfo.defaultCenter.xPos
                    + faceMovingDistance) {
                transformInfo.center.xPos = transformInfo.defaultCenter.xPos
                        + faceMovingDistance;
            }

            if (transformInfo.center.yPos < transformInfo.defaultCenter.yPos
                    - faceMovingDistance) {
                transformInfo.center.yPos = transformInfo.defaultCenter.yPos
                        - faceMovingDistance;
            } else if (transformInfo.center.yPos > transformInfo.defaultCenter.yPos
                    + faceMovingDistance) {
                transformInfo.center.yPos = transformInfo.defaultCenter.yPos
                        + faceMovingDistance;
            }
        }
    }

    @Override
    void transformByHandler(PointF cp, float dx, float dy) {
        // The angle is captured before the base transform so adjustAngle can tell which way the
        // stamp was turned.
        float prevAngle = transformInfo.angle;
        super.transformByHandler(cp, dx, dy);
        // Scale is clamped for headshot faces too; only the angle limit is skipped for them.
        adjustScale();
        if (!isHeadShotFace()) {
            adjustAngle(prevAngle);
        }
    }

    @Override
    public void transformByMultiTouch(float prevDist,
            float currentDist, float[] multiCoords) {
        float prevAngle = transformInfo.angle;
        super.transformByMultiTouch(prevDist, currentDist, multiCoords);
        adjustScale();
        if (!isHeadShotFace()) {
            adjustAngle(prevAngle);
        }
    }

    private void adjustAngle(float prevAngle) {

        // 標準の顔Stampはデフォルトの角度から±90度の範囲を超えて回転できないようにする
        initAngleLimit();

        // Limits differ by 180, so they are never equal. Example: default 0 gives cw 90 and ccw
        // 270, and the forbidden arc is between them. Default 180 gives cw 270 and ccw 90, and the
        // forbidden arc wraps through 0.
        float current = getEffectiveAngle(transformInfo.angle);
        if (cwAngleLimit < ccwAngleLimit) {
            if (current > cwAngleLimit && current < ccwAngleLimit) {
                setAdjustedAngle(prevAngle);
            }
        } else if (cwAngleLimit > ccwAngleLimit) {
            if (current > cwAngleLimit || current < ccwAngleLimit) {
                setAdjustedAngle(prevAngle);
            }
        }
    }

    private void initAngleLimit() {
        if (cwAngleLimit == 0) {
            float defaultAngleDeg = getEffectiveAngle(transformInfo.defaultAngle);
            // Example: default -30 normalizes to 330, giving cw (420 % 360) = 60 and ccw 240.
            cwAngleLimit = getEffectiveAngle(defaultAngleDeg + 90);
            ccwAngleLimit = getEffectiveAngle(defaultAngleDeg - 90);
        }
    }

    private void setAdjustedAngle(float prevAngle) {
        // The raw angles are compared. An increase snaps to the clockwise limit, anything else to
        // the counter-clockwise one.
        if (transformInfo.angle > prevAngle) {
            transformInfo.angle = cwAngleLimit;
        } else {
            transformInfo.angle = ccwAngleLimit;
        }
    }

    private void adjustScale() {
        // Example: defaultScale 2 keeps scale within 1.4 to 2.6.
        if (transformInfo.scale < transformInfo.defaultScale * SCALE_MIN) {
            transformInfo.scale = transformInfo.defaultScale * SCALE_MIN;
        } else if (transformInfo.scale > transformInfo.defaultScale * SCALE_MAX) {
            transformInfo.scale = transformInfo.defaultScale * SCALE_MAX;
        }
    }

    private static float getEffectiveAngle(float a) {
        // Java's % keeps the dividend's sign, so -30 % 360 is -30, which the next step turns into
        // 330.
        float angle = a % 360;
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    @Override
    boolean isDeletable() {
        return false;
    }

    @Override
    public boolean isFaceStamp() {
        return true;
    }

    public boolean isHeadShotFace() {
        // An empty name marks a standard face, which gets distance and angle limits instead of the
        // center-rect bound.
        return !StringUtils.isEmpty(headShotItemName);
    }

    public String getHeadShotItemName() {
        return headShotItemName;
    }

}
