/*
 * Picks one of two camera screen layouts from the screen size and gives each layout's panel
 * heights in pixels. detect() compares the space left under a 4:3 preview, whose height is screen
 * width * 4 / 3 in integer pixels, with dipsToPixels(100). Each constant then computes the bottom
 * button bar, head-shot shape panel and face mask heights for its layout.
 */
package com.linecorp.selfiecon.camera.model;

import com.linecorp.selfiecon.utils.ScreenSizeHelper;
import com.linecorp.selfiecon.utils.graphic.GraphicUtils;

public enum CameraTakeUIType {
    NORMAL_HEIGHT {

        @Override
        public int getBottomButtonsLayerHeight(boolean isHeadShot) {
            // The bar takes the space below the preview, and also below the head-shot panel when
            // one is shown, but never less than the dip floor. Example: width 1080 and height 1920
            // give cameraHeight 1440, so without a head shot the result is max(dipsToPixels(170),
            // 480).
            int cameraHeight = ScreenSizeHelper.getScreenWidth() * 4 / 3;
            int headShotHeight = getHeadShotShapeLayerHeight();
            if (isHeadShot) {
                int bottomBtnLayerHeight = ScreenSizeHelper.getScreenHeight() - cameraHeight - headShotHeight;
                return Math.max(GraphicUtils.dipsToPixels(80), bottomBtnLayerHeight);
            } else {
                int bottomBtnLayerHeight = ScreenSizeHelper.getScreenHeight() - cameraHeight;
                return Math.max(GraphicUtils.dipsToPixels(170), bottomBtnLayerHeight);
            }
        }

        @Override
        public int getHeadShotShapeLayerHeight() {
            return GraphicUtils.dipsToPixels(90);
        }

        @Override
        public int getFaceMaskViewHeight() {
            return ScreenSizeHelper.getScreenWidth() * 4 / 3;
        }
    },

    SHORT_HEIGHT {
        @Override
        public int getBottomButtonsLayerHeight(boolean isHeadShot) {
            // A fixed height, whatever the value of isHeadShot.
            return GraphicUtils.dipsToPixels(76);
        }

        @Override
        public int getHeadShotShapeLayerHeight() {
            return GraphicUtils.dipsToPixels(120);
        }

        @Override
        public int getFaceMaskViewHeight() {
            return ScreenSizeHelper.getScreenWidth() * 4 / 3;
        }
    };

    abstract public int getBottomButtonsLayerHeight(boolean isHeadShot);

    abstract public int getHeadShotShapeLayerHeight();

    abstract public int getFaceMaskViewHeight();

    /**
     * Example: width 1080 and height 1920 leave 480 pixels, which gives NORMAL_HEIGHT unless
     * dipsToPixels(100) is 480 or more.
     */
    public static CameraTakeUIType detect() {
        int screenWidth = ScreenSizeHelper.getScreenWidth();
        int screenHeight = ScreenSizeHelper.getScreenHeight();
        int cameraHeight = screenWidth * 4 / 3;

        if (screenHeight - cameraHeight > GraphicUtils.dipsToPixels(100)) {
            return NORMAL_HEIGHT;
        } else {
            return SHORT_HEIGHT;
        }
    }
}
