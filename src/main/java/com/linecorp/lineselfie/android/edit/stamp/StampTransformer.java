/*
 * Static helpers that turn a drag on a stamp's handle into a new scale or a rotation angle,
 * measured from the stamp's center in its transform info. calcScale writes the new scale into the
 * transform info and also returns it; calcAngle only returns an angle and leaves the info
 * unchanged.
 */
package com.linecorp.lineselfie.android.edit.stamp;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;

import com.linecorp.lineselfie.android.camera.model.HeadShotFocusRect;
import com.linecorp.lineselfie.android.common.graphics.PointF;

public class StampTransformer {

    /**
     * The new scale is the old one times the ratio of the center-to-corner distance after and
     * before moving the rect's bottom-right corner by the drag delta. For example, center (0,0),
     * corner (30,40) at distance 50 and delta (30,40) give a corner (60,80) at distance 100, so
     * the scale doubles. For a single-touch drag, the delta is first rotated by -angle into the
     * unrotated frame that getRectWithoutAngle uses.
     */
    static float calcScale(Stamp stamp, StampTransformInfo transformInfo, Drawable drawable, float prevXpos, float prevYpos, boolean singleTouch) {
        float trans[] = {transformInfo.center.xPos, transformInfo.center.yPos};
        float delta[] = {prevXpos, prevYpos};
        
        if(singleTouch) {
            Matrix m = new Matrix();
            m.postRotate(-transformInfo.angle);
            m.mapPoints(delta);
        }
        
        RectF rect = transformInfo.getRectWithoutAngle(drawable, stamp);
        float init_corner[] = {rect.right, rect.bottom};
        
        float init_dis = spacing(trans, init_corner);
        init_corner[0] = init_corner[0] + delta[0];
        init_corner[1] = init_corner[1] + delta[1];
        float delta_dis = spacing(trans, init_corner);
        float rescale = delta_dis / init_dis;
        transformInfo.scale = transformInfo.scale * rescale;
        return transformInfo.scale;
    }
    
    /**
     * Measures the reference point (center plus half the size, the unrotated bottom-right corner)
     * and the current touch as angles around the center, and returns the touch angle minus the
     * reference angle. For a 100x100 stamp the reference is at 45°; a touch straight below the
     * center is at 90°, giving 45. Head-shot faces use the full width and height of the rect from
     * HeadShotFocusRect.convertForEdit instead of half the size.
     */
    static float calcAngle(Stamp stamp, StampTransformInfo transformInfo, PointF currXY) {
        float transX = transformInfo.center.xPos;
        float transY = transformInfo.center.yPos;
        
        float widthHalf = transformInfo.size.width / 2;
        float heightHalf = transformInfo.size.height / 2;
        
        if (stamp.isFaceStamp() && ((FaceStamp)stamp).isHeadShotFace()) {
            String headShotItemName = ((FaceStamp)stamp).getHeadShotItemName();
            Rect tempRect = new Rect();
            tempRect = HeadShotFocusRect.convertForEdit(tempRect, headShotItemName);
            widthHalf = tempRect.width();
            heightHalf = tempRect.height();
        }
        
        float mX1 = transX + widthHalf;
        float mY1 = transY + heightHalf;
        float mX2 = transX;
        float mY2 = transY;
        float mX3 = currXY.xPos; 
        float mY3 = currXY.yPos;

        float dis1 = mX1 - mX2;
        float dis2 = mY1 - mY2;
        // default angle
        float mAngle1 = (float) Math.toDegrees(Math.atan2(dis2, dis1));

        // current angle
        float dis3 = mX3 - mX2;
        float dis4 = mY3 - mY2;
        float mAngle3 = (float) Math.toDegrees(Math.atan2(dis4, dis3));

        // Each atan2 result lies in (-180, 180], so the difference can range from -360 to 360
        // degrees.
        return ((mAngle1 - mAngle3) * -1);
    }
    
    /**
     * Euclidean distance between two [x, y] points.
     */
    private static float spacing(float[] beforexy, float[] afterxy) {
        float x = beforexy[0] - afterxy[0];
        float y = beforexy[1] - afterxy[1];
        return FloatMath.sqrt(x * x + y * y);
    }
}
