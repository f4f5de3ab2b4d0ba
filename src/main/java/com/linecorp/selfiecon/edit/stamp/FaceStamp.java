/*
 * Face stamps that can be moved, scaled and rotated only within limits set by their default
 * placement. Three factories build the head-shot, no-face-mask and plain variants; each stores the
 * face index and loads the shared move distance from resources once. After the base move, move
 * clamps the center. Both transform paths keep the scale between 0.7 and 1.3 of the default and,
 * except for head shots, keep the angle within 90 degrees of the default by snapping back to the
 * limit on the side it turned toward.
 */
package com.linecorp.selfiecon.edit.stamp;

import android.content.Context;
import android.graphics.Rect;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.common.graphics.PointF;
import com.linecorp.selfiecon.edit.view.StickerEditorView;

public class FaceStamp extends Stamp {
    private static final float SCALE_MIN = 0.7f;
    private static final float SCALE_MAX = 1.3f;

    /**
     * Static, so all face stamps share it; it is read from resources only while it is still 0.
     */
    private static int faceMovingDistance;

    private String headShotHairItemName;
    private String headShotFaceItemName;
    private boolean isHeadShot;
    private boolean noFaceMask;

    private float cwAngleLimit;
    private float ccwAngleLimit;

    public static FaceStamp createHeadShotStamp(Context context, String hairItemName, String faceItemName, int index) {
        FaceStamp stamp = new FaceStamp();
        stamp.headShotFaceItemName = faceItemName;
        stamp.headShotHairItemName = hairItemName;
        stamp.isHeadShot = true;
        stamp.faceIndex = index;
        if (faceMovingDistance == 0) {
            faceMovingDistance = context.getResources().getDimensionPixelSize(R.dimen.edit_face_stamp_moving_distance);
        }
        return stamp;
    }

    public static Stamp createNoFaceMaskStamp(Context context, int index) {
        FaceStamp stamp = new FaceStamp();
        // Only head-shot stamps carry item names; the other factories store empty strings.
        stamp.headShotFaceItemName = "";
        stamp.headShotHairItemName = "";
        stamp.isHeadShot = false;
        stamp.faceIndex = index;

        stamp.noFaceMask = true;
        if (faceMovingDistance == 0) {
            faceMovingDistance = context.getResources().getDimensionPixelSize(R.dimen.edit_face_stamp_moving_distance);
        }
        return stamp;
    }

    public static Stamp createStamp(Context context, int index) {
        FaceStamp stamp = new FaceStamp();
        stamp.headShotFaceItemName = "";
        stamp.headShotHairItemName = "";
        stamp.isHeadShot = false;
        stamp.faceIndex = index;

        stamp.noFaceMask = false;
        if (faceMovingDistance == 0) {
            faceMovingDistance = context.getResources().getDimensionPixelSize(R.dimen.edit_face_stamp_moving_distance);
        }
        return stamp;
    }

    private FaceStamp() {
        super(StampType.FACE);
    }

    @Override
    void move(float xPos, float yPos) {
        super.move(xPos, yPos);
        // Head shots may move anywhere except below the bottom of the center panel. Other faces
        // stay in a square of faceMovingDistance around their default center: default x 300 with
        // distance 50 keeps x within 250 to 350.
        if (isHeadShotFace()) {
            Rect panelArea = StickerEditorView.getCenterRect();
            if (transformInfo.center.yPos > panelArea.bottom) {
                transformInfo.center.yPos = panelArea.bottom;
            }
        } else {
            if (transformInfo.center.xPos < transformInfo.defaultCenter.xPos - faceMovingDistance) {
                transformInfo.center.xPos = transformInfo.defaultCenter.xPos - faceMovingDistance;
            } else if (transformInfo.center.xPos > transformInfo.defaultCenter.xPos + faceMovingDistance) {
                transformInfo.center.xPos = transformInfo.defaultCenter.xPos + faceMovingDistance;
            }
            if (transformInfo.center.yPos < transformInfo.defaultCenter.yPos - faceMovingDistance) {
                transformInfo.center.yPos = transformInfo.defaultCenter.yPos - faceMovingDistance;
            } else if (transformInfo.center.yPos > transformInfo.defaultCenter.yPos + faceMovingDistance) {
                transformInfo.center.yPos = transformInfo.defaultCenter.yPos + faceMovingDistance;
            }
        }
    }

    @Override
    void transformByHandler(PointF currentPoint, float prevX, float currentX) {
        // Captured before the base transform so adjustAngle can tell which way the stamp turned.
        float prevAngle = transformInfo.angle;
        super.transformByHandler(currentPoint, prevX, currentX);
        adjustScale();
        if (!isHeadShotFace()) {
            adjustAngle(prevAngle);
        }
    }

    @Override
    public void transformByMultiTouch(float prevDistance, float currentDistance, float[] rotationDegree) {
        float prevAngle = transformInfo.angle;
        super.transformByMultiTouch(prevDistance, currentDistance, rotationDegree);
        adjustScale();
        if (!isHeadShotFace()) {
            adjustAngle(prevAngle);
        }
    }

    private void adjustAngle(float prevAngle) {
        initAngleLimit();
        float angle = getEffectiveAngle(transformInfo.angle);

        // Default 0 gives cwAngleLimit 90 and ccwAngleLimit 270, so angles strictly between them
        // are rejected; default 180 gives 270 and 90, so angles above 270 or below 90 are
        // rejected. An angle exactly on a limit is allowed.
        if (cwAngleLimit < ccwAngleLimit) {
            // 90 ~ 270 degree rotating impossible
            if (angle > cwAngleLimit && angle < ccwAngleLimit) {
                setAdjustedAngle(prevAngle);
            }
        } else if (cwAngleLimit > ccwAngleLimit) {
            // 270 ~ 90 degree rotating impossible
            if (angle > cwAngleLimit || angle < ccwAngleLimit) {
                setAdjustedAngle(prevAngle);
            }
        }
    }

    private void initAngleLimit() {
        // 0 marks the limits as not yet computed; a default of 270 makes cwAngleLimit 0, so the
        // limits are recomputed on each call with the same result.
        if (cwAngleLimit == 0) {
            float defaultAngle = getEffectiveAngle(transformInfo.defaultAngle);
            cwAngleLimit = getEffectiveAngle(defaultAngle + 90);
            ccwAngleLimit = getEffectiveAngle(defaultAngle - 90);
        }
    }

    private void setAdjustedAngle(float prevAngle) {
        // Compares raw, not normalized, angles: an increase snaps to cwAngleLimit, anything else
        // to ccwAngleLimit.
        if (transformInfo.angle > prevAngle) {
            transformInfo.angle = cwAngleLimit;
        } else {
            transformInfo.angle = ccwAngleLimit;
        }
    }

    /**
     * A default scale of 2 allows 1.4 to 2.6.
     */
    private void adjustScale() {
        if (transformInfo.scale < transformInfo.defaultScale * SCALE_MIN) {
            transformInfo.scale = transformInfo.defaultScale * SCALE_MIN;
        } else if (transformInfo.scale > transformInfo.defaultScale * SCALE_MAX) {
            transformInfo.scale = transformInfo.defaultScale * SCALE_MAX;
        }
    }

    private static float getEffectiveAngle(float angle) {
        // Java's % keeps the sign, so negatives are shifted up: -30 becomes 330, and 450 becomes
        // 90.
        angle %= 360;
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
        return isHeadShot;
    }

    public boolean isNoFaceMask() {
        return noFaceMask;
    }

    public String getHeadShotHairItemName() {
        return headShotHairItemName;
    }

    public String getHeadShotFaceItemName() {
        return headShotFaceItemName;
    }
}
