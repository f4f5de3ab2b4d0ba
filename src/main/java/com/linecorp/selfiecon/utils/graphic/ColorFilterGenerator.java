/*
 * Sets a color filter on a Paint that shifts color temperature and brightness. It reuses the
 * inherited adjustColor with contrast and saturation at 0, so those steps return early.
 */
package com.linecorp.selfiecon.utils.graphic;

import android.graphics.Paint;

import com.linecorp.selfiecon.infra.LogTag;

import jp.quatenex.android.commons.lang.LogObject;

public class ColorFilterGenerator extends ColorMatrix {
    private static final LogObject LOG = LogTag.LOG_CAMERA;

    public static void setColorFilteredPaint(Paint p, int progressTemperature,
                                             int progressBrightness){
        // here is for temperature
        if(progressTemperature > 0) {
            // Positive values warm the image: at 100 the scale is 0.25, giving red 1, green 0.75
            // and blue 0.5.
            float temperatureScale = progressTemperature / (float)TEMPERATURE_MAX * 0.25f;
            LOG.debug("adjustBitmapColor temperature Scale="+temperatureScale);
            p.setColorFilter(adjustColor(progressBrightness, 0, 0, (float)1, (1.0f-temperatureScale),
                    (1.0f-2*temperatureScale)));
        }
        else {
            // Zero or negative values cool it: at -100 the scale is 0.3, giving red 0.4, green 0.7
            // and blue 1; at 0 all three stay 1.
            float temperatureScale = -progressTemperature/(float)TEMPERATURE_MAX * 0.3f;
            LOG.debug("adjustBitmapColor temperature Scale="+temperatureScale);
            p.setColorFilter(adjustColor(progressBrightness, 0, 0, (1.0f-2*temperatureScale),(1.0f-temperatureScale),
                    (float)1));
        }
    }
}
