/*
 * Static helpers that turn handle drags into stamp changes, both measured from the info's center.
 * calcScale writes the new scale into the StampTransformInfo and returns it, while calcAngle only
 * returns an angle for the caller to apply.
 */
package com.linecorp.selfiecon.edit.stamp;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;

import com.linecorp.selfiecon.camera.model.headshot.HeadShotFocusRect;
import com.linecorp.selfiecon.common.graphics.PointF;

public class StampTransformer {

    static float calcScale(Stamp stamp, StampTransformInfo info, Drawable drawable, float distanceX, float distanceY, boolean fromSingleTouch) {
        float[] center = new float[]{info.center.xPos, info.center.yPos};
        float[] distance = new float[]{distanceX, distanceY};

        // A single-finger drag arrives in screen axes; rotating it by the negative stamp angle
        // puts it in the same unrotated frame as getRectWithoutAngle's rect.
        if (fromSingleTouch) {
            Matrix m = new Matrix();
            m.postRotate(-info.angle);
            m.mapPoints(distance);
        }

        RectF stampRectWithoutAngle = info.getRectWithoutAngle(drawable, stamp);

        float[] rightBottom = new float[]{stampRectWithoutAngle.right, stampRectWithoutAngle.bottom};
        float prevDistance = spacing(center, rightBottom);

        rightBottom[0] += distance[0];
        rightBottom[1] += distance[1];
        float nextDistance = spacing(center, rightBottom);

        // Scale by the ratio of the corner's distance from center after and before the drag:
        // center (100, 100), corner (200, 200) and drag (10, 10) give about 155.6 / 141.4 = 1.1.
        float scale = nextDistance / prevDistance;
        info.scale = info.scale * scale;

        return info.scale;
    }

    static float calcAngle(Stamp stamp, StampTransformInfo info, PointF point) {
        // 選択済みの顔スタンプ(目線ズレ補正されたもの)の角度の起点を補正する。
        float stampWidth  = info.size.width  / 2;
        float stampHeight = info.size.height / 2;
        if(stamp.isFaceStamp()) {
            if (((FaceStamp)stamp).isHeadShotFace()) {
                String hairItemName = ((FaceStamp) stamp).getHeadShotHairItemName();
                String faceItemName = ((FaceStamp) stamp).getHeadShotFaceItemName();
                Rect headShotFaceRect = new Rect();
                headShotFaceRect = HeadShotFocusRect.convertForEdit(headShotFaceRect, hairItemName, faceItemName);
                stampWidth  = headShotFaceRect.width();
                stampHeight = headShotFaceRect.height();
            }
        }
        float[] center = new float[]{info.center.xPos, info.center.yPos};
        float[] leftTop = new float[]{
                info.center.xPos + stampWidth,
                info.center.yPos + stampHeight};

        float xLen = (leftTop[0] - center[0]);
        float yLen = (leftTop[1] - center[1]);
        float defaultAngle = (float) Math.toDegrees(Math.atan2(yLen, xLen));
        // -180.0f ~ 180.0f

        xLen = (point.xPos - center[0]);
        yLen = (point.yPos - center[1]);

        float stampAngle = (float) Math.toDegrees(Math.atan2(yLen, xLen));
        // -180.0f ~ 180.0f

        float angleDiff = (defaultAngle - stampAngle) * -1;
        return angleDiff;
    }

    private static float spacing(float[] p1, float[] p2) {
        float x = p1[0] - p2[0];
        float y = p1[1] - p2[1];
        return FloatMath.sqrt(x * x + y * y);
    }
}
