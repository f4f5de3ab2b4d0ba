/*
 * Stand-in for the native sticker image filter library (not served by any registry; its native
 * part can't be had here). The parameter structs the app fills, and the filters it calls, each
 * written as a plain pixel operation in Java on the bitmaps it is given:
 * - skin colour: the lit, mean and shadow colours of the skin pixels in the face region;
 * - colour fill: a template's tones repainted with those three colours;
 * - skin smooth: an edge-keeping blur; sharpen: an unsharp mask;
 * - manga: a pencil sketch (dark lines where a pixel is darker than its neighbourhood, grey tones
 *   for the dark areas);
 * - caricature: enlarged eyes and mouth, smoothed and whitened skin, manga tones and, but for the
 *   "without line" variant, lines in the outline colour.
 * Every filter keeps the source's alpha and returns RESULT_OK, or RESULT_INVALID_SIZE (writing
 * nothing) when a bitmap's size differs from the one in the parameters.
 */
package com.nhn.android.common.image.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

public class StickerFilter {

    private static final int RESULT_OK = 0;
    private static final int RESULT_INVALID_SIZE = -1;
    private static final int RESULT_NO_PIXELS = -2;

    /** A rectangle of the image, in pixels. */
    public static class sticker_region {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    /**
     * Three colours of a skin: r/g/b the lit colour (the sticker's colour), r1/g1/b1 the mean
     * colour, r2/g2/b2 the shadow colour.
     */
    public static class sticker_color {
        public int r;
        public int g;
        public int b;
        public int r1;
        public int g1;
        public int b1;
        public int r2;
        public int g2;
        public int b2;

        public int getR() {
            return r;
        }

        public void setR(int r) {
            this.r = r;
        }

        public int getG() {
            return g;
        }

        public void setG(int g) {
            this.g = g;
        }

        public int getB() {
            return b;
        }

        public void setB(int b) {
            this.b = b;
        }

        public int getR1() {
            return r1;
        }

        public void setR1(int r1) {
            this.r1 = r1;
        }

        public int getG1() {
            return g1;
        }

        public void setG1(int g1) {
            this.g1 = g1;
        }

        public int getB1() {
            return b1;
        }

        public void setB1(int b1) {
            this.b1 = b1;
        }

        public int getR2() {
            return r2;
        }

        public void setR2(int r2) {
            this.r2 = r2;
        }

        public int getG2() {
            return g2;
        }

        public void setG2(int g2) {
            this.g2 = g2;
        }

        public int getB2() {
            return b2;
        }

        public void setB2(int b2) {
            this.b2 = b2;
        }
    }

    /** The skin colour is taken from the face region. */
    public static class sticker_skin_color_param {
        public sticker_region face;
        public int image_width;
        public int image_height;
        public int image_channel;
    }

    /** power: the colour difference (0-255) that skin smoothing keeps as an edge; the sharpening percentage. */
    public static class sticker_filter_param {
        public int image_width;
        public int image_height;
        public int image_channel;
        public int power;
    }

    /**
     * manga_arg0: the radius of the neighbourhood a pixel is compared with; manga_arg1: how dark a
     * line gets per grey level a pixel is below its neighbourhood; manga_arg2: the grey level under
     * which areas get tones; manga_arg3: the brightness added before toning.
     */
    public static class sticker_manga_param {
        public sticker_region face;
        public sticker_region lEye;
        public sticker_region rEye;
        public sticker_region mouth;
        public int image_width;
        public int image_height;
        public int image_channel;
        public float manga_arg0;
        public float manga_arg1;
        public float manga_arg2;
        public float manga_arg3;
    }

    /**
     * Powers are percentages. blemish_power: how much of the face takes a wider smoothing;
     * white_power: the whitening (out of 255); eye and mouth powers and radii: how much and how far
     * around the region's centre the picture is enlarged; flow_smooth: the colour difference that
     * smoothing keeps as an edge; lineR/G/B: the line colour; manga_arg0-3 as in the manga filter.
     */
    public static class sticker_caricuture_param {
        public sticker_region face;
        public sticker_region lEye;
        public sticker_region rEye;
        public sticker_region mouth;
        public int image_width;
        public int image_height;
        public int image_channel;
        public int blemish_power;
        public int white_power;
        public int eye_l_power;
        public int eye_r_power;
        public int mouth_power;
        public int eye_l_radius;
        public int eye_r_radius;
        public int mouth_radius;
        public float manga_arg0;
        public float manga_arg1;
        public float manga_arg2;
        public float manga_arg3;
        public int lineR;
        public int lineG;
        public int lineB;
        public int flow_smooth;
    }

    /**
     * The three skin colours (as in sticker_color) and skinLuminosity, the grey level (0-255) of the
     * template's plain skin tone.
     */
    public static class sticker_color_fill_param {
        public int image_width;
        public int image_height;
        public int image_channel;
        public int r;
        public int g;
        public int b;
        public int r1;
        public int g1;
        public int b1;
        public int r2;
        public int g2;
        public int b2;
        public int skinLuminosity;
    }

    /** The eye regions, with how much and how far around their centres they are enlarged. */
    public static class sticker_eyes_param {
        public int image_width;
        public int image_height;
        public int image_channel;
        public sticker_region rEye;
        public sticker_region lEye;
        public int eye_l_power;
        public int eye_l_radius;
        public int eye_r_power;
        public int eye_r_radius;
    }

    public StickerFilter() {
    }

    public int process_extract_skin_color(Bitmap src, sticker_skin_color_param param, sticker_color color) {
        final int w = param.image_width;
        final int h = param.image_height;
        if (!hasSize(src, w, h)) {
            return RESULT_INVALID_SIZE;
        }
        int[] pixels = pixelsOf(src);
        int left = Math.max(0, param.face.x);
        int top = Math.max(0, param.face.y);
        int right = Math.min(w, param.face.x + param.face.width);
        int bottom = Math.min(h, param.face.y + param.face.height);

        // the skin pixels of the region, or every opaque pixel of it when none looks like skin
        int[] chosen = new int[Math.max(0, right - left) * Math.max(0, bottom - top)];
        int count = 0;
        for (boolean skinOnly : new boolean[] { true, false }) {
            for (int y = top; y < bottom; y++) {
                for (int x = left; x < right; x++) {
                    int c = pixels[y * w + x];
                    if (Color.alpha(c) >= 128 && (!skinOnly || isSkin(Color.red(c), Color.green(c), Color.blue(c)))) {
                        chosen[count++] = c;
                    }
                }
            }
            if (count > 0) {
                break;
            }
        }
        if (count == 0) {
            return RESULT_NO_PIXELS;
        }

        long sumGrey = 0;
        long[] mean = new long[3];
        for (int i = 0; i < count; i++) {
            sumGrey += grey(chosen[i]);
            add(mean, chosen[i]);
        }
        long meanGrey = sumGrey / count;
        long[] lit = new long[3];
        long[] shadow = new long[3];
        int litCount = 0;
        int shadowCount = 0;
        for (int i = 0; i < count; i++) {
            if (grey(chosen[i]) >= meanGrey) {
                add(lit, chosen[i]);
                litCount++;
            } else {
                add(shadow, chosen[i]);
                shadowCount++;
            }
        }
        color.r1 = (int) (mean[0] / count);
        color.g1 = (int) (mean[1] / count);
        color.b1 = (int) (mean[2] / count);
        color.r = litCount > 0 ? (int) (lit[0] / litCount) : color.r1;
        color.g = litCount > 0 ? (int) (lit[1] / litCount) : color.g1;
        color.b = litCount > 0 ? (int) (lit[2] / litCount) : color.b1;
        color.r2 = shadowCount > 0 ? (int) (shadow[0] / shadowCount) : color.r1;
        color.g2 = shadowCount > 0 ? (int) (shadow[1] / shadowCount) : color.g1;
        color.b2 = shadowCount > 0 ? (int) (shadow[2] / shadowCount) : color.b1;
        return RESULT_OK;
    }

    /**
     * Each pixel's grey level, measured against skinLuminosity, picks its colour: the plain tone
     * becomes the mean colour, brighter tones go towards the lit colour, darker ones towards the
     * shadow colour and, below half the plain tone, towards black (so lines stay lines).
     */
    public int process_color_fill(Bitmap src, Bitmap dst, sticker_color_fill_param param) {
        final int w = param.image_width;
        final int h = param.image_height;
        if (!hasSize(src, w, h) || !hasSize(dst, w, h)) {
            return RESULT_INVALID_SIZE;
        }
        int[] pixels = pixelsOf(src);
        int lit = Color.rgb(param.r, param.g, param.b);
        int mean = Color.rgb(param.r1, param.g1, param.b1);
        int shadow = Color.rgb(param.r2, param.g2, param.b2);
        float plain = clamp(param.skinLuminosity, 1, 254);
        float half = plain / 2;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int alpha = Color.alpha(c);
            if (alpha == 0) {
                continue;
            }
            int grey = grey(c);
            int filled;
            if (grey >= plain) {
                filled = mix(mean, lit, (grey - plain) / (255 - plain));
            } else if (grey >= half) {
                filled = mix(shadow, mean, (grey - half) / half);
            } else {
                filled = mix(Color.BLACK, shadow, grey / half);
            }
            pixels[i] = withAlpha(filled, alpha);
        }
        dst.setPixels(pixels, 0, w, 0, 0, w, h);
        return RESULT_OK;
    }

    public int process_skin_smooth(Bitmap src, Bitmap dst, sticker_filter_param param) {
        final int w = param.image_width;
        final int h = param.image_height;
        if (!hasSize(src, w, h) || !hasSize(dst, w, h)) {
            return RESULT_INVALID_SIZE;
        }
        int[] smoothed = surfaceBlur(pixelsOf(src), w, h, 2, param.power);
        dst.setPixels(smoothed, 0, w, 0, 0, w, h);
        return RESULT_OK;
    }

    public int process_sharpen(Bitmap src, Bitmap dst, sticker_filter_param param) {
        final int w = param.image_width;
        final int h = param.image_height;
        if (!hasSize(src, w, h) || !hasSize(dst, w, h)) {
            return RESULT_INVALID_SIZE;
        }
        int[] pixels = pixelsOf(src);
        int[][] blurred = new int[3][];
        for (int ch = 0; ch < 3; ch++) {
            blurred[ch] = boxBlur(channel(pixels, ch), w, h, 1);
        }
        float amount = param.power / 100f;
        int[] out = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = clamp(Math.round(Color.red(c) + (Color.red(c) - blurred[0][i]) * amount), 0, 255);
            int g = clamp(Math.round(Color.green(c) + (Color.green(c) - blurred[1][i]) * amount), 0, 255);
            int b = clamp(Math.round(Color.blue(c) + (Color.blue(c) - blurred[2][i]) * amount), 0, 255);
            out[i] = Color.argb(Color.alpha(c), r, g, b);
        }
        dst.setPixels(out, 0, w, 0, 0, w, h);
        return RESULT_OK;
    }

    public int process_manga(Bitmap src, Bitmap dst, sticker_manga_param param) {
        final int w = param.image_width;
        final int h = param.image_height;
        if (!hasSize(src, w, h) || !hasSize(dst, w, h)) {
            return RESULT_INVALID_SIZE;
        }
        int[] pixels = pixelsOf(src);
        int[] grey = greyPlane(pixels);
        int[] lines = lineStrength(grey, w, h, param.manga_arg0, param.manga_arg1);
        int[] out = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int tone = Math.round(255 * shade(grey[i], param.manga_arg2, param.manga_arg3));
            int v = Math.min(255 - lines[i], tone);
            out[i] = Color.argb(Color.alpha(pixels[i]), v, v, v);
        }
        dst.setPixels(out, 0, w, 0, 0, w, h);
        return RESULT_OK;
    }

    public int process_caricuture(Bitmap src, Bitmap dst, sticker_caricuture_param param) {
        return caricature(src, dst, null, param);
    }

    public int process_caricuture_without_line(Bitmap src, Bitmap dst, sticker_caricuture_param param) {
        return caricature(src, null, dst, param);
    }

    /**
     * One pass that gives both the lined (dst) and the unlined (dstNoLine) caricature.
     */
    public int process_caricuture_mix(Bitmap src, Bitmap dst, Bitmap dstNoLine, sticker_caricuture_param param) {
        return caricature(src, dst, dstNoLine, param);
    }

    private int caricature(Bitmap src, Bitmap lined, Bitmap unlined, sticker_caricuture_param param) {
        final int w = param.image_width;
        final int h = param.image_height;
        if (!hasSize(src, w, h) || (lined != null && !hasSize(lined, w, h))
                || (unlined != null && !hasSize(unlined, w, h))) {
            return RESULT_INVALID_SIZE;
        }
        int[] pixels = pixelsOf(src);

        pixels = enlarge(pixels, w, h, param.lEye, param.eye_l_radius, param.eye_l_power);
        pixels = enlarge(pixels, w, h, param.rEye, param.eye_r_radius, param.eye_r_power);
        pixels = enlarge(pixels, w, h, param.mouth, param.mouth_radius, param.mouth_power);

        int[] smoothed = surfaceBlur(pixels, w, h, 2, param.flow_smooth);
        if (param.blemish_power > 0 && param.face != null) {
            int[] wide = surfaceBlur(smoothed, w, h, 4, param.flow_smooth);
            float weight = param.blemish_power / 100f;
            int left = Math.max(0, param.face.x);
            int top = Math.max(0, param.face.y);
            int right = Math.min(w, param.face.x + param.face.width);
            int bottom = Math.min(h, param.face.y + param.face.height);
            for (int y = top; y < bottom; y++) {
                for (int x = left; x < right; x++) {
                    int i = y * w + x;
                    smoothed[i] = withAlpha(mix(smoothed[i], wide[i], weight), Color.alpha(smoothed[i]));
                }
            }
        }

        int[] grey = greyPlane(smoothed);
        int[] lines = lineStrength(grey, w, h, param.manga_arg0, param.manga_arg1);
        int lineColor = Color.rgb(param.lineR, param.lineG, param.lineB);
        float whiten = param.white_power / 255f;
        int[] plain = new int[pixels.length];
        int[] withLines = lined != null ? new int[pixels.length] : null;
        for (int i = 0; i < pixels.length; i++) {
            int c = smoothed[i];
            int alpha = Color.alpha(pixels[i]);
            float tone = shade(grey[i], param.manga_arg2, param.manga_arg3);
            int toned = Color.rgb(
                    Math.round((Color.red(c) + (255 - Color.red(c)) * whiten) * tone),
                    Math.round((Color.green(c) + (255 - Color.green(c)) * whiten) * tone),
                    Math.round((Color.blue(c) + (255 - Color.blue(c)) * whiten) * tone));
            plain[i] = withAlpha(toned, alpha);
            if (withLines != null) {
                withLines[i] = withAlpha(mix(toned, lineColor, lines[i] / 255f), alpha);
            }
        }
        if (lined != null) {
            lined.setPixels(withLines, 0, w, 0, 0, w, h);
        }
        if (unlined != null) {
            unlined.setPixels(plain, 0, w, 0, 0, w, h);
        }
        return RESULT_OK;
    }

    // ---- pixel helpers

    private static boolean hasSize(Bitmap bitmap, int w, int h) {
        return bitmap.getWidth() == w && bitmap.getHeight() == h;
    }

    private static int[] pixelsOf(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    private static int grey(int c) {
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    private static int[] greyPlane(int[] pixels) {
        int[] grey = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            grey[i] = grey(pixels[i]);
        }
        return grey;
    }

    private static int[] channel(int[] pixels, int ch) {
        int[] plane = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            plane[i] = (pixels[i] >> (16 - 8 * ch)) & 0xFF;
        }
        return plane;
    }

    /** A common rule of thumb for skin in RGB. */
    private static boolean isSkin(int r, int g, int b) {
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && Math.abs(r - g) > 15 && r > g && r > b;
    }

    private static void add(long[] sum, int c) {
        sum[0] += Color.red(c);
        sum[1] += Color.green(c);
        sum[2] += Color.blue(c);
    }

    private static int clamp(int v, int min, int max) {
        return v < min ? min : (v > max ? max : v);
    }

    private static int withAlpha(int c, int alpha) {
        return (alpha << 24) | (c & 0x00FFFFFF);
    }

    /** The colour t of the way from a to b (t from 0 to 1), opaque. */
    private static int mix(int a, int b, float t) {
        return Color.rgb(
                clamp(Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t), 0, 255),
                clamp(Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t), 0, 255),
                clamp(Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t), 0, 255));
    }

    /**
     * The mean of each pixel's square neighbourhood (clipped at the borders), by running sums.
     */
    private static int[] boxBlur(int[] plane, int w, int h, int radius) {
        int[] rows = new int[plane.length];
        for (int y = 0; y < h; y++) {
            int sum = 0;
            int n = 0;
            for (int x = 0; x <= Math.min(radius, w - 1); x++) {
                sum += plane[y * w + x];
                n++;
            }
            for (int x = 0; x < w; x++) {
                rows[y * w + x] = sum / n;
                int out = x - radius;
                int in = x + radius + 1;
                if (out >= 0) {
                    sum -= plane[y * w + out];
                    n--;
                }
                if (in < w) {
                    sum += plane[y * w + in];
                    n++;
                }
            }
        }
        int[] result = new int[plane.length];
        for (int x = 0; x < w; x++) {
            int sum = 0;
            int n = 0;
            for (int y = 0; y <= Math.min(radius, h - 1); y++) {
                sum += rows[y * w + x];
                n++;
            }
            for (int y = 0; y < h; y++) {
                result[y * w + x] = sum / n;
                int out = y - radius;
                int in = y + radius + 1;
                if (out >= 0) {
                    sum -= rows[out * w + x];
                    n--;
                }
                if (in < h) {
                    sum += rows[in * w + x];
                    n++;
                }
            }
        }
        return result;
    }

    /**
     * Each pixel becomes the mean of the neighbours within radius whose colour differs from it by
     * at most threshold in every channel, so flat areas smooth out and edges stay.
     */
    private static int[] surfaceBlur(int[] pixels, int w, int h, int radius, int threshold) {
        int[] out = new int[pixels.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = pixels[y * w + x];
                int cr = Color.red(c);
                int cg = Color.green(c);
                int cb = Color.blue(c);
                int sr = 0;
                int sg = 0;
                int sb = 0;
                int n = 0;
                for (int yy = Math.max(0, y - radius); yy <= Math.min(h - 1, y + radius); yy++) {
                    for (int xx = Math.max(0, x - radius); xx <= Math.min(w - 1, x + radius); xx++) {
                        int o = pixels[yy * w + xx];
                        int or = Color.red(o);
                        int og = Color.green(o);
                        int ob = Color.blue(o);
                        if (Math.abs(or - cr) <= threshold && Math.abs(og - cg) <= threshold
                                && Math.abs(ob - cb) <= threshold) {
                            sr += or;
                            sg += og;
                            sb += ob;
                            n++;
                        }
                    }
                }
                out[y * w + x] = Color.argb(Color.alpha(c), sr / n, sg / n, sb / n);
            }
        }
        return out;
    }

    /**
     * How dark a line each pixel gets (0-255): gain per grey level that the pixel lies below the
     * mean of its neighbourhood.
     */
    private static int[] lineStrength(int[] grey, int w, int h, float radius, float gain) {
        int[] around = boxBlur(grey, w, h, Math.max(1, Math.round(radius)));
        int[] lines = new int[grey.length];
        for (int i = 0; i < grey.length; i++) {
            lines[i] = clamp(Math.round(Math.max(0, around[i] - grey[i]) * gain), 0, 255);
        }
        return lines;
    }

    /**
     * The tone factor (0-1) of a grey level: 1 at or above toneLevel after adding brightness, and
     * proportionally darker below it. A toneLevel of 0 or less gives no tones.
     */
    private static float shade(int grey, float toneLevel, float brightness) {
        if (toneLevel <= 0) {
            return 1f;
        }
        float v = grey + brightness;
        if (v >= toneLevel) {
            return 1f;
        }
        return Math.max(0f, v) / toneLevel;
    }

    /**
     * Enlarges the picture around the region's centre: within radius, each pixel takes the colour
     * of a point nearer the centre, up to power percent of half the distance at the centre.
     */
    private static int[] enlarge(int[] pixels, int w, int h, sticker_region region, int radius, int power) {
        if (region == null || radius <= 0 || power <= 0 || region.width <= 0 || region.height <= 0) {
            return pixels;
        }
        int[] out = pixels.clone();
        float cx = region.x + region.width / 2f;
        float cy = region.y + region.height / 2f;
        float strength = power / 100f * 0.5f;
        int left = Math.max(0, (int) (cx - radius));
        int right = Math.min(w - 1, (int) (cx + radius));
        int top = Math.max(0, (int) (cy - radius));
        int bottom = Math.min(h - 1, (int) (cy + radius));
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                float dx = x - cx;
                float dy = y - cy;
                float d = (float) Math.sqrt(dx * dx + dy * dy) / radius;
                if (d >= 1f) {
                    continue;
                }
                float scale = 1f - strength * (1f - d * d);
                int sx = clamp(Math.round(cx + dx * scale), 0, w - 1);
                int sy = clamp(Math.round(cy + dy * scale), 0, h - 1);
                out[y * w + x] = pixels[sy * w + sx];
            }
        }
        return out;
    }
}
