/*
 * Builds Android color matrices for hue, contrast, brightness, saturation, per-channel scaling and
 * color temperature, and applies them to bitmaps through a Paint filter. Each adjustX method
 * clamps its input with cleanValue, returns early at zero, and otherwise post-concatenates its
 * matrix, so steps take effect in call order. The adjustColor overloads fix that order and wrap
 * the result in a ColorMatrixColorFilter. adjustBitmapBCSH and adjustBitmapColor draw the source
 * bitmap with that filter onto a Canvas over the destination, and temperature is first turned into
 * red, green and blue scales.
 */
package com.linecorp.selfiecon.utils.graphic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class ColorMatrix {

    public static void adjustHue(android.graphics.ColorMatrix cm, float value) {
        // Degrees are clamped to ±180 and turned into radians, e.g. 90 becomes about 1.571.
        value = cleanValue(value, 180f) / 180f * (float) Math.PI;
        if (value == 0) {
            return;
        }
        float cosVal = (float) Math.cos(value);
        float sinVal = (float) Math.sin(value);
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        // Each output channel mixes all three inputs using the cosine and sine of the angle around
        // the lumR, lumG and lumB weights; the fourth row leaves alpha alone.
        float[] mat = new float[]{
                lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 1
        };
        // postConcat places this matrix after whatever cm already holds.
        cm.postConcat(new android.graphics.ColorMatrix(mat));
    }

    public static void adjustRGBScale(android.graphics.ColorMatrix cm, float rScale, float gScale, float bScale) {
        android.graphics.ColorMatrix m = new android.graphics.ColorMatrix();
        // An alpha scale of 1 keeps transparency unchanged.
        m.setScale(rScale, gScale, bScale, 1.0f);
        cm.postConcat(m);
    }

    public static void adjustBrightness(android.graphics.ColorMatrix cm, float value) {
        value = cleanValue(value, 100);
        if (value == 0) {
            return;
        }
        // Adds the clamped value, up to ±100, to each color channel on the 0 to 255 scale, e.g. 50
        // lifts every channel by 50.
        float[] mat = new float[]{
                1, 0, 0, 0, value,
                0, 1, 0, 0, value,
                0, 0, 1, 0, value,
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 1
        };
        cm.postConcat(new android.graphics.ColorMatrix(mat));
    }

    // 계산 편의를 위해서 Delta Index를 사용한다.
    private final static double[] DELTA_INDEX = {
            0,        0.01, 0.02, 0.04, 0.05, 0.06, 0.07, 0.08, 0.1, 0.11,
            0.12, 0.14, 0.15, 0.16, 0.17, 0.18, 0.20, 0.21, 0.22, 0.24,
            0.25, 0.27, 0.28, 0.30, 0.32, 0.34, 0.36, 0.38, 0.40, 0.42,
            0.44, 0.46, 0.48, 0.5, 0.53, 0.56, 0.59, 0.62, 0.65, 0.68,
            0.71, 0.74, 0.77, 0.80, 0.83, 0.86, 0.89, 0.92, 0.95, 0.98,
            1.0, 1.06, 1.12, 1.18, 1.24, 1.30, 1.36, 1.42, 1.48, 1.54,
            1.60, 1.66, 1.72, 1.78, 1.84, 1.90, 1.96, 2.0, 2.12, 2.25,
            2.37, 2.50, 2.62, 2.75, 2.87, 3.0, 3.2, 3.4, 3.6, 3.8,
            4.0, 4.3, 4.7, 4.9, 5.0, 5.5, 6.0, 6.5, 6.8, 7.0,
            7.3, 7.5, 7.8, 8.0, 8.4, 8.7, 9.0, 9.4, 9.6, 9.8,
            10.0
    };

    public static void adjustContrast(android.graphics.ColorMatrix cm, int value) {
        value = (int) cleanValue(value, 100);
        if (value == 0) {
            return;
        }
        float contrastValue = 0;
        // Integer division halves the clamped value, so positive inputs index DELTA_INDEX from 0
        // to 50, and an input of 1 maps to index 0, which gives an identity matrix.
        int deltaIndex = value / 2;
        if (deltaIndex < 0) {
            // Negative inputs reduce contrast linearly: -40 gives index -20 and contrastValue 127
            // - 25.4 = 101.6.
            contrastValue = 127 + ((deltaIndex / 100f) * 127);
        } else {
            // Positive inputs use the table: 40 gives index 20, entry 0.25 and contrastValue
            // 158.75.
            contrastValue = 127 + ((float) DELTA_INDEX[deltaIndex] * 127);
        }

        // Scales each channel by contrastValue/127 and offsets it by half the difference from 127,
        // e.g. 158.75 gives factor 1.25 and offset -15.875.
        float[] mat = new float[]{
                contrastValue / 127, 0, 0, 0, .5f * (127 - contrastValue),
                0, contrastValue / 127, 0, 0, .5f * (127 - contrastValue),
                0, 0, contrastValue / 127, 0, .5f * (127 - contrastValue),
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 1
        };
        cm.postConcat(new android.graphics.ColorMatrix(mat));
    }

    public static void adjustSaturation(android.graphics.ColorMatrix cm, float value) {
        value = cleanValue(value, 100);
        if (value == 0) {
            return;
        }

        float scale = 0;
        if (value > 0) {
            // Positive values boost saturation up to 4 times at 100; negative values reach 0 at
            // -100, which collapses every channel to the weighted gray lumR·R + lumG·G + lumB·B.
            scale = 1 + ((value * 3) / 100f);
        } else {
            scale = 1 + (value / 100f);
        }
        float lumR = 0.3086f;
        float lumG = 0.6094f;
        float lumB = 0.0820f;
        // Each row blends that gray mix with the original channel by scale.
        float[] mat = new float[]{
                lumR * (1 - scale) + scale, lumG * (1 - scale), lumB * (1 - scale), 0, 0,
                lumR * (1 - scale), lumG * (1 - scale) + scale, lumB * (1 - scale), 0, 0,
                lumR * (1 - scale), lumG * (1 - scale), lumB * (1 - scale) + scale, 0, 0,
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 1
        };
        cm.postConcat(new android.graphics.ColorMatrix(mat));
    }

    /**
     * A temperature of ±100 gives the full red and blue scale shift; the temperature methods do
     * not clamp larger values.
     */
    public static final int TEMPERATURE_MAX = 100;

    protected static float cleanValue(float val, float limit) {
        // Clamps to [-limit, limit], e.g. cleanValue(250, 180) gives 180.
        return Math.min(limit, Math.max(-limit, val));
    }

    public static ColorFilter adjustColor(int brightness, int contrast, int saturation, int hue) {
        android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
        // Steps apply in this order: hue, then contrast, brightness and saturation.
        ColorMatrix.adjustHue(cm, hue);
        ColorMatrix.adjustContrast(cm, contrast);
        ColorMatrix.adjustBrightness(cm, brightness);
        ColorMatrix.adjustSaturation(cm, saturation);
        return new ColorMatrixColorFilter(cm);
    }

    public static void adjustBitmapBCSH(Bitmap src, Bitmap dst, int brightness, int contrast, int saturation, int hue) {
        // The Canvas draws into dst, so dst must be a mutable bitmap; src is drawn unscaled at the
        // top-left corner.
        Canvas c = new Canvas(dst);
        Paint p = new Paint();
        p.setColorFilter(adjustColor(brightness, contrast, saturation, hue));
        c.drawBitmap(src, 0, 0, p);
    }

    public static ColorFilter adjustColor(int brightness, int contrast, int saturation,
                                          float rScale, float gScale, float bScale) {
        android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
        // Channel scaling goes first, ahead of contrast, brightness and saturation.
        ColorMatrix.adjustRGBScale(cm, rScale, gScale, bScale);
        ColorMatrix.adjustContrast(cm, contrast);
        ColorMatrix.adjustBrightness(cm, brightness);
        ColorMatrix.adjustSaturation(cm, saturation);
        return new ColorMatrixColorFilter(cm);
    }

    public static void adjustBitmapColor(Bitmap src, Bitmap dst, int brightness, int contrast, int saturation,
                                         float rScale, float gScale, float bScale) {
        Canvas c = new Canvas(dst);
        Paint p = new Paint();
        p.setColorFilter(adjustColor(brightness, contrast, saturation, rScale, gScale, bScale));
        c.drawBitmap(src, 0, 0, p);
    }

    public static void adjustBitmapColor(Bitmap srcBitmap, Bitmap dstBitmap, int brightness, int contrast,
                                         int saturation, int temperature) {
        Canvas c = new Canvas(dstBitmap);
        // Delegates to the Canvas overload, which holds the temperature mapping.
        adjustBitmapColor(srcBitmap, c, brightness, contrast, saturation, temperature);
    }

    public static void adjustBitmapColor(Bitmap src, Canvas dstCanvas, int brightness, int contrast,
                                         int saturation, int temperature) {
        Paint p = new Paint();
        if (temperature > 0) {
            // Same mapping as ColorFilterGenerator: temperature 50 gives scale 0.125, so green
            // 0.875 and blue 0.75 with red unchanged.
            float temperatureScale = temperature / (float) TEMPERATURE_MAX * 0.25f;
            p.setColorFilter(ColorMatrix.adjustColor(brightness, contrast, saturation, 1f, 1.0f - temperatureScale,
                    1.0f - 2 * temperatureScale));
        } else {
            // Zero and negative values land here; -50 gives scale 0.15, so red 0.7, green 0.85 and
            // blue 1.
            float temperatureScale = -temperature / (float) TEMPERATURE_MAX * 0.3f;
            p.setColorFilter(ColorMatrix.adjustColor(brightness, contrast, saturation, (1.0f - 2 * temperatureScale), (1.0f - temperatureScale),
                    1f));
        }
        dstCanvas.drawBitmap(src, 0, 0, p);
    }


}
