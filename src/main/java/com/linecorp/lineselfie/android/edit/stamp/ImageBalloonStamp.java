/*
 * A balloon-image stamp whose handler and multi-touch gestures only rotate it; those paths never
 * change its scale or position.
 */
package com.linecorp.lineselfie.android.edit.stamp;

import com.linecorp.lineselfie.android.common.graphics.PointF;

public class ImageBalloonStamp extends Stamp {

    public ImageBalloonStamp() {
        super(StampType.IMAGE_BALLOON);
    }

    @Override
    void transformByHandler(PointF coord, float dx, float dy) {
        // 吹き出し画像Stampはタッチ座標で算出した角度のみ変更する
        transformInfo.angle = StampTransformer.calcAngle(this, transformInfo, coord);
    }

    @Override
    public void transformByMultiTouch(float prevDist, float currentDist, float[] multiCoords) {
        // 吹き出し画像StampはMulti-Touchで角度だけ変える
        boolean result = calcAngleByMultiTouch(multiCoords);
        if (!result) {
        }
    }
}
