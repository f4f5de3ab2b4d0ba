/*
 * Bitmap helpers that convert pixel formats, combine colour and alpha images, crop to visible
 * content, scale, rotate and pad stamps towards a 640-pixel canvas. Most methods build a new
 * ARGB_8888 bitmap by drawing the source through a Canvas with a colour matrix or Porter-Duff
 * mode. Several methods recycle their inputs, so a caller must not reuse a bitmap it passed in
 * unless a flag says otherwise. The file-based scaleGracefully decodes with a coarse inSampleSize
 * and hands the result to the bitmap-based version, which halves repeatedly before one final
 * resize. createTrimmedBitmapForSend finds the opaque bounds, classifies which edges they touch,
 * and passes that to addMarginPixels, which rebuilds the pixels inside transparent margins.
 */
package com.linecorp.lineselfie.android.helper;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;

import com.linecorp.lineselfie.android.consts.ShareConstFields.StampOnBorder;

import java.nio.ByteBuffer;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;

public class ImageUtils {

    private static final LogObject LOG = new LogObject("ImageUtils");

    /**
     * Distance in pixels from an edge within which visible content counts as touching that border
     * in createTrimmedBitmapForSend.
     */
    private static final int BORDER_MARGIN = 2;

    /**
     * Transparent margin that addMarginPixels puts on each side before the 640 limit adjusts it.
     */
    private static final int MARGIN_SIZE = 40;
    /**
     * Target edge length; when content plus margins would exceed it, addMarginPixels reduces the
     * margins.
     */
    private static final int FULL_STICKER_SIZE = 640;
    /**
     * Bytes per ARGB_8888 pixel, used as the per-pixel stride when reading and writing raw pixel
     * bytes.
     */
    private static final int BYTE = 4;

    /**
     * Largest reduction scaleGracefully makes in one resize; smaller ratios are reached by
     * repeated halving.
     */
    static final float SCALE_THRESHOLD = 0.5f;

    /**
     * Treats a null config as ARGB_8888, the same test that getGrayBitmapFromAlpha and
     * getColorImageBitmapFromPNGImage apply inline.
     */
    static boolean isARGB8888(Bitmap.Config config) {
        return config == null || config == Bitmap.Config.ARGB_8888;
    }

    /**
     * Returns the same instance when it is already ARGB_8888; otherwise draws it at the origin
     * onto a new ARGB_8888 bitmap of equal size and, if isRecycle is set, recycles the original.
     */
    public static Bitmap get32bitBitmap(final Bitmap bitmap, final boolean isRecycle) {
        AssertException.assertNotNull(bitmap);

        Bitmap outBitmap = bitmap;
        // equals is false for a null config too, so such a bitmap is always converted.
        if (Config.ARGB_8888.equals(outBitmap.getConfig()) == false) {
            final Bitmap cnvBitmap = Bitmap.createBitmap(outBitmap.getWidth(), outBitmap.getHeight(), Config.ARGB_8888);
            final Canvas canvas = new Canvas(cnvBitmap);
            final float left = 0;
            final float top = 0;
            final Paint paint = null;
            canvas.drawBitmap(outBitmap, left, top, paint);
            if (isRecycle) {
                BitmapRecycler.recycleSafely(outBitmap);
            }

            outBitmap = cnvBitmap;
        }
        return outBitmap;
    }

    /**
     * Convenience form that always recycles a source that had to be converted.
     */
    public static Bitmap get32bitBitmap(Bitmap bitmap) {
        return get32bitBitmap(bitmap, true);
    }

    /**
     * Crops to a centred square whose side is the shorter edge and masks it to a circle. Returns
     * null for null input; otherwise src is always recycled.
     */
    public static Bitmap getRoundBitmap(final Bitmap src) {
        if (src == null) {
            return null;
        }

        final int shortLen = Math.min(src.getWidth(), src.getHeight());

        final Bitmap dest = Bitmap.createBitmap(shortLen, shortLen, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(dest);
        final Paint drawPaint = new Paint();

        drawPaint.setAntiAlias(true);
        drawPaint.setColor(0xFFFFFFFF);
        // The opaque white disc is only a mask: after switching to SRC_IN, later drawing keeps
        // source pixels only where this disc has alpha.
        canvas.drawCircle(shortLen / 2, shortLen / 2, shortLen / 2, drawPaint);

        drawPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));

        final Matrix shiftMat = new Matrix();
        // Negative offsets centre the longer dimension; for example, a 300x200 source gives
        // xOffset = min(0, -100) / 2 = -50 and yOffset = 0, cutting 50 pixels from each side.
        final int xOffset = Math.min(0, src.getHeight() - src.getWidth()) / 2;
        final int yOffset = Math.min(0, src.getWidth() - src.getHeight()) / 2;
        shiftMat.postTranslate(xOffset, yOffset);

        canvas.drawBitmap(src, shiftMat, drawPaint);

        drawPaint.setXfermode(null);

        // Recycled here, so callers must not use src after this call.
        src.recycle();

        return dest;
    }

    /**
     * Builds an opaque grey image whose brightness equals each source pixel's alpha, so
     * transparent becomes black and opaque becomes white. Returns null when the config is neither
     * null nor ARGB_8888.
     */
    public static Bitmap getGrayBitmapFromAlpha(Bitmap src) {
        AssertException.assertNotNull(src);

        Bitmap dest = null;
        if (src.getConfig() == null ||
            src.getConfig() == Bitmap.Config.ARGB_8888) {
            dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(dest);
            Paint alphaToGray = new Paint();

            //  Alpha 値を光輝値に（黒を透明、白を不透明に）変換
            ColorMatrix mtx = new ColorMatrix(new float[]{
            /*****  R    G    B     A  offset  */
            /* R */     0,   0,   0,  1,    0,
            /* G */     0,   0,   0,  1,    0,
            /* B */     0,   0,   0,  1,    0,
            /* A */ 	0,   0,   0,  0,  255});
            // R, G and B each take the source alpha, and the offset fixes output alpha at 255; for
            // example, a pixel with alpha 128 becomes fully opaque grey (128, 128, 128).
            alphaToGray.setColorFilter(new ColorMatrixColorFilter(mtx));
            // Density 0 disables density scaling, so the draw copies pixels one to one.
            canvas.setDensity(0);
            canvas.drawBitmap(src, 0, 0, alphaToGray);
        }
        return dest;
    }

    /**
     * Keeps RGB as stored and forces alpha to 255, dropping transparency. Returns null unless the
     * config is null or ARGB_8888.
     */
    public static Bitmap getColorImageBitmapFromPNGImage(Bitmap src) {
        AssertException.assertNotNull(src);

        Bitmap dest = null;
        if (src.getConfig() == null ||
            src.getConfig() == Bitmap.Config.ARGB_8888) {
            dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(dest);
            Paint pngToColor = new Paint();

            // Alpha値を255に　RGB値そのままに変換
            ColorMatrix mtx = new ColorMatrix(new float[]{
            /*****  R  G  B   A  offset  */
            /* R */ 1, 0, 0,  0,    0,
            /* G */ 0, 1, 0,  0,    0,
            /* B */ 0, 0, 1,  0,    0,
            /* A */ 0, 0, 0,  0,  255});
            pngToColor.setColorFilter(new ColorMatrixColorFilter(mtx));
            canvas.setDensity(0);
            canvas.drawBitmap(src, 0, 0, pngToColor);
        }
        return dest;
    }

    /**
     * Copies image onto a new ARGB_8888 bitmap of its size, then uses the alpha of the alpha
     * bitmap as a mask; neither input is recycled.
     */
    public static Bitmap getBitmapFromImageAndAlpha(Bitmap image, Bitmap alpha) {
        Bitmap dest = Bitmap.createBitmap(image.getWidth(),
                image.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        canvas.setDensity(0);
        canvas.drawBitmap(image, 0, 0, null);

        // alpha 値をくっつける DST_IN(PorterDuff.Mode.DST_INから引用)
        Paint srcIn = new Paint();
        ColorMatrix mtx = new ColorMatrix(new float[]{
        /*****  R    G    B    A  offset  */
        /* R */     0,   0,   0,  0,    0,
        /* G */     0,   0,   0,  0,    0,
        /* B */     0,   0,   0,  0,    0,
        /* A */		0,	  0,   0,  1,    0});
        // The matrix zeroes colour and passes alpha through, and DST_IN scales the destination by
        // that alpha, so mask alpha 0 clears the image there and 255 leaves it unchanged.
        srcIn.setColorFilter(new ColorMatrixColorFilter(mtx));
        srcIn.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
        canvas.drawBitmap(alpha, 0, 0, srcIn);

        return dest;
    }

    /**
     * Masks like getBitmapFromImageAndAlpha, except the mask is the red channel of the alpha
     * bitmap, so an opaque grey mask from getGrayBitmapFromAlpha restores the original alpha. Both
     * inputs are recycled once drawn.
     */
    public static  Bitmap getBitmapFrom2Bitmap(Bitmap image, Bitmap alpha) {
        AssertException.assertNotNull(image);
        AssertException.assertNotNull(alpha);

        Bitmap dest = Bitmap.createBitmap(image.getWidth(),
                image.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        canvas.setDensity(0);
        canvas.drawBitmap(image, 0, 0, null);
        BitmapRecycler.recycleSafely(image);

        // alpha 値をくっつける DST_IN(PorterDuff.Mode.DST_INから引用)
        Paint srcIn = new Paint();
        final ColorMatrix mtx = new ColorMatrix(new float[]{
        /*****  R    G    B    A  offset  */
        /* R */     0,   0,   0,  0,    0,
        /* G */     0,   0,   0,  0,    0,
        /* B */     0,   0,   0,  0,    0,
        /* A */		1,	  0,   0,  0,    0});
        // Output alpha equals the mask's red value; for example, red 200 keeps about 200/255 of
        // the image pixel's alpha.
        srcIn.setColorFilter(new ColorMatrixColorFilter(mtx));
        srcIn.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
        canvas.drawBitmap(alpha, 0, 0, srcIn);
        BitmapRecycler.recycleSafely(alpha);

        return dest;
    }

    /**
     * Produces WIDTHxHEIGHT for logging, or a fixed text for null.
     */
    public static String getBitmapToString(Bitmap bitmap) {
        if (bitmap == null) {
            return "null bitmap";
        }

        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /**
     * While the remaining ratio is below 0.5, halves the current bitmap and divides the ratio by
     * 0.5, then finishes with one resize by what is left; for 0.2 this gives 0.5, 0.5, then 0.8.
     * Intermediate bitmaps are recycled. A ratio of exactly 1 returns the source untouched.
     */
    public static Bitmap scaleGracefully(Bitmap srcBitmap, float scaleRatio,
                                         boolean srcBitmapRecycleFlag) {
        if (scaleRatio == 1) {
            return srcBitmap;
        }

        float ratio = scaleRatio;
        Bitmap bitmap = srcBitmap;
        while (ratio < SCALE_THRESHOLD) {
            Bitmap temporaryBitmap = scaleBitmap(bitmap, SCALE_THRESHOLD);

            // The caller's bitmap is never recycled inside the loop; that is decided once at the
            // end by the flag.
            if (bitmap != srcBitmap) {
                BitmapRecycler.recycleSafely(bitmap);
            }
            bitmap = temporaryBitmap;
            ratio /= SCALE_THRESHOLD;
        }

        Bitmap scaledBitmap = scaleBitmap(bitmap, ratio);

        if (bitmap != srcBitmap) {
            BitmapRecycler.recycleSafely(bitmap);
        }

        // The identity check keeps the source from being recycled when it is the bitmap being
        // returned.
        if (srcBitmapRecycleFlag && srcBitmap != scaledBitmap) {
            BitmapRecycler.recycleSafely(srcBitmap);
        }

        return scaledBitmap;
    }

    /**
     * Derives the ratio that brings the longer edge to targetLength, then delegates with recycling
     * off. For example, 1200x800 with a target of 300 gives 0.25.
     */
    public static Bitmap scaleGracefully(Bitmap srcBitmap, int targetLength,
                                         boolean srcBitmapRecycleFlag) {
        int srcBitmapLength = Math.max(srcBitmap.getWidth(), srcBitmap.getHeight());
        float scaleRatio = (float) targetLength / srcBitmapLength;
        return scaleGracefully(srcBitmap, scaleRatio, false);
    }

    /**
     * Decodes the file twice: first only its bounds, to choose inSampleSize, then the pixels with
     * that subsampling. The reference edge is the shorter one when isTargetLengthShortest is set,
     * otherwise the longer. Returns null if decoding fails.
     */
    public static Bitmap scaleGracefully(String srcFilePath, int targetLength,
                                         boolean isTargetLengthShortest) {

        final Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcFilePath, options);

        int refLength = 0;
        if (isTargetLengthShortest) {
            refLength = Math.min(options.outHeight, options.outWidth);
        } else {
            refLength = Math.max(options.outHeight, options.outWidth);
        }
        // Integer division, which the decoder rounds down to a power of two, with values up to 1
        // meaning no subsampling. For example, a 4000x3000 photo with a target of 640 on the
        // shortest edge gives 3000 / 640 = 4, decoding at 1000x750.
        options.inSampleSize = refLength / targetLength;
        options.inJustDecodeBounds = false;
        Bitmap sampledBitmap = BitmapFactory.decodeFile(srcFilePath, options);

        if (sampledBitmap == null) {
            return null;
        }

        float scale = 1;
        if (isTargetLengthShortest) {
            refLength = Math.min(sampledBitmap.getWidth(), sampledBitmap.getHeight());
        } else {
            refLength = Math.max(sampledBitmap.getWidth(), sampledBitmap.getHeight());
        }
        scale = (float)targetLength / refLength;

        // Never enlarges: an image already smaller than the target stays at its decoded size. In
        // the example, 640 / 750 ≈ 0.853.
        scale =Math.min(1.0f, scale);

        return scaleGracefully(sampledBitmap, scale, true);
    }

    /**
     * Defaults to matching the shorter edge.
     */
    public static Bitmap scaleGracefully(String srcFilePath, int targetLength) {
        return scaleGracefully(srcFilePath, targetLength, true);
    }

    /**
     * Rounds each scaled edge to the nearest pixel but to at least 1, so tiny ratios never request
     * a zero-sized bitmap; filtering is on.
     */
    static Bitmap scaleBitmap(Bitmap srcBitmap, float scale) {
        int scaledBitmapWidth = Math.max(Math.round(srcBitmap.getWidth() * scale), 1);
        int scaledBitmapHeight = Math.max(Math.round(srcBitmap.getHeight() * scale), 1);
        return Bitmap.createScaledBitmap(srcBitmap, scaledBitmapWidth, scaledBitmapHeight, true);
    }

    /**
     * Scans columns left to right from xBegin over rows yBegin to yEnd inclusive in the row-major
     * pixels array, and returns the first column with non-zero alpha, or xEnd if none is found
     * before it.
     */
    static int getXBegin(int[] pixels, int xBegin, int xEnd, int yBegin, int yEnd, int width) {
        for (int i = xBegin; i < xEnd; ++i) {
            for (int j = yBegin; j <= yEnd; ++j) {
                int alpha = Color.alpha(pixels[i + j * width]);
                if (alpha != 0) {
                    return i;
                }
            }
        }
        return xEnd;
    }

    /**
     * Mirror of getXBegin: scans from xEnd down to just above xBegin and returns the rightmost
     * column with a visible pixel, falling back to xBegin.
     */
    static int getXEnd(int[] pixels, int xBegin, int xEnd, int yBegin, int yEnd, int width) {
        for (int i = xEnd; i > xBegin; --i) {
            for (int j = yBegin; j <= yEnd; ++j) {
                int alpha = Color.alpha(pixels[i + j * width]);
                if (alpha != 0) {
                    return i;
                }
            }
        }
        return xBegin;
    }

    /**
     * Row counterpart of getXBegin, checking only columns xBegin to xEnd inclusive.
     */
    static int getYBegin(int[] pixels, int xBegin, int xEnd, int yBegin, int yEnd, int width) {
        for (int j = yBegin; j < yEnd; ++j) {
            for (int i = xBegin; i <= xEnd; ++i) {
                int alpha = Color.alpha(pixels[i + j * width]);
                if (alpha != 0) {
                    return j;
                }
            }
        }
        return yEnd;
    }

    /**
     * Row counterpart of getXEnd; returns the lowest row with a visible pixel, or yBegin.
     */
    static int getYEnd(int[] pixels, int xBegin, int xEnd, int yBegin, int yEnd, int width) {
        for (int j = yEnd; j > yBegin; --j) {
            for (int i = xBegin; i <= xEnd; ++i) {
                int alpha = Color.alpha(pixels[i + j * width]);
                if (alpha != 0) {
                    return j;
                }
            }
        }
        return yBegin;
    }

    /**
     * Crops away fully transparent borders. Because each search falls back to its opposite bound,
     * a fully transparent source yields just its bottom-right pixel.
     */
    public static Bitmap trimBitmap(final Bitmap src) {
        int xBegin = 0;
        int xEnd = src.getWidth() - 1;
        int yBegin = 0;
        int yEnd = src.getHeight() - 1;

        final int width = src.getWidth();
        final int pixelCount = src.getWidth() * src.getHeight();
        final int[] pixels = new int[pixelCount];
        src.getPixels(pixels, 0, width, 0, 0, src.getWidth(), src.getHeight());

        // Columns are narrowed first over all rows; rows are then searched only within those
        // columns, which still hold every visible pixel.
        xBegin = getXBegin(pixels, xBegin, xEnd, yBegin, yEnd, width);
        xEnd = getXEnd(pixels, xBegin, xEnd, yBegin, yEnd, width);

        yBegin = getYBegin(pixels, xBegin, xEnd, yBegin, yEnd, width);
        yEnd = getYEnd(pixels, xBegin, xEnd, yBegin, yEnd, width);

        int trimmedBitmapWidth = xEnd - xBegin + 1;
        int trimmedBitmapHeight = yEnd - yBegin + 1;
        // Bounds are inclusive, hence the +1. createBitmap may return src itself, so src is
        // recycled only when the two differ.
        Bitmap trimmedBitmap = Bitmap.createBitmap(src, xBegin, yBegin, trimmedBitmapWidth, trimmedBitmapHeight);

        if (trimmedBitmap != src) {
            BitmapRecycler.recycleSafely(src);
        }
        return trimmedBitmap;
    }

    /**
     * Rotates about the centre with filtering, and the result takes the rotated bounds, so 90
     * degrees on 400x300 yields 300x400. Any multiple of 360, including 0 and -360, returns src
     * unchanged; src is recycled only when requested and a different bitmap results.
     */
    public static Bitmap rotate(Bitmap src, int degree, boolean isNeedRecycleSourceBitmap) {

        if (degree % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(degree, src.getWidth() / 2f, src.getHeight() / 2f);
            Bitmap retBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            if (isNeedRecycleSourceBitmap && retBitmap != src) {
                BitmapRecycler.recycleSafely(src);
            }
            return retBitmap;
        }
        return src;
    }

    /**
     * Finds the box of visible pixels by reading the fourth byte of each four-byte pixel, the
     * alpha position in ARGB_8888 pixel data. It then classifies which edges the box touches and
     * returns a padded copy from addMarginPixels. A fully transparent bitmap is returned as is.
     */
    public static Bitmap createTrimmedBitmapForSend(final Bitmap bitmap) {

        StampOnBorder stampOnBorder;

        // Rows are addressed with getRowBytes as the stride, so the offsets below step over any
        // row padding.
        final ByteBuffer buffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight() * BYTE);
        bitmap.copyPixelsToBuffer(buffer);
        final byte[] bytes = buffer.array();

        int startX = Integer.MAX_VALUE;
        int endX = Integer.MIN_VALUE;
        int startY = Integer.MAX_VALUE;
        int endY = Integer.MIN_VALUE;

        boolean blankFlag = true;

        boolean flag = false;
        // Top edge: the first row, scanning downwards, that has any visible pixel.
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                Byte alpha = bytes[x * BYTE + 3 + y * bitmap.getRowBytes()];
                if (alpha != 0) {
                    flag = true;
                    startY = y;
                    break;
                }
            }
            if (flag) {
                blankFlag = false;
                break;
            }
        }

        if (blankFlag) {
            return bitmap;
        }

        flag = false;
        // Left edge: only rows from startY down need checking, since rows above it are empty.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = startY; y < bitmap.getHeight(); y++) {
                Byte alpha = bytes[x * BYTE + 3 + y * bitmap.getRowBytes()];
                if (alpha != 0) {
                    flag = true;
                    startX = x;
                    break;
                }
            }
            if (flag) {
                break;
            }
        }

        flag = false;
        // Bottom edge, searched upwards; nothing visible lies left of startX, so columns start
        // there.
        for (int y = bitmap.getHeight() - 1; y >= startY; y--) {
            for (int x = startX; x < bitmap.getWidth(); x++) {
                Byte alpha = bytes[x * BYTE + 3 + y * bitmap.getRowBytes()];
                if (alpha != 0) {
                    flag = true;
                    endY = y;
                    break;
                }
            }
            if (flag) {
                break;
            }
        }

        flag = false;
        // Right edge, searched leftwards over only the rows already known to hold content.
        for (int x = bitmap.getWidth() - 1; x >= startX; x--) {
            for (int y = startY; y <= endY; y++) {
                Byte alpha = bytes[x * BYTE + 3 + y * bitmap.getRowBytes()];
                if (alpha != 0) {
                    flag = true;
                    endX = x;
                    break;
                }
            }
            if (flag) {
                break;
            }
        }

        boolean sideOut;
        // Content within 2 pixels of the left or right edge counts as on a side border; on a
        // 640-wide bitmap, startX 2 or endX 638 sets sideOut.
        if (startX > BORDER_MARGIN && endX < bitmap.getWidth() - BORDER_MARGIN) { //not side
            sideOut = false;
        } else { //side
            sideOut = true;
        }

        // The bottom edge is not tested, so the four outcomes combine only the top and side
        // checks.
        if (startY <= BORDER_MARGIN) { //upper
            stampOnBorder = sideOut ? StampOnBorder.ON_EVERY_BORDER : StampOnBorder.ON_UPPER_BORDER;
        } else {
            stampOnBorder = sideOut ? StampOnBorder.ON_SIDE_BORDER : StampOnBorder.NOT_ON_BORDER;
        }

        Bitmap retBitmap = addMarginPixels(bitmap, stampOnBorder, bytes,
                                           startX, endX, startY, endY);
        return retBitmap;
    }

    /**
     * Copies the inclusive box startX..endX by startY..endY from the raw RGBA bytes into a new
     * buffer framed by transparent margins, then builds an ARGB_8888 bitmap from it. Edges the
     * stamp touches get no margin, while the bottom starts with one in every case.
     */
    private static Bitmap addMarginPixels(final Bitmap bitmap, StampOnBorder stampOnBorder, byte[] bytes,
                                          int startX, int endX, int startY, int endY) {

        int leftMargin = MARGIN_SIZE;
        int rightMargin = MARGIN_SIZE;
        int topMargin = MARGIN_SIZE;
        int bottomMargin = MARGIN_SIZE;
        // These are spans, one less than the pixel counts, which is why the sizes below add 1.
        int width = endX - startX;
        int height = endY - startY;

        switch (stampOnBorder) {
            case ON_UPPER_BORDER:
                topMargin = 0;
                break;
            case ON_SIDE_BORDER:
                leftMargin = 0;
                rightMargin = 0;
                break;
            case ON_EVERY_BORDER:
                leftMargin = 0;
                rightMargin = 0;
                topMargin = 0;
                break;
        }

        // With 40-pixel margins on both sides, a width of 599 (600 pixels) gives 680. The margin
        // becomes 40 - 41 / 2 = 20 per side, for 640 in total.
        if (width + 1 + leftMargin + rightMargin > FULL_STICKER_SIZE) {
            leftMargin = MARGIN_SIZE - (width + 1 + leftMargin + rightMargin + 1 - FULL_STICKER_SIZE) / 2;
            rightMargin = leftMargin;
        }
        if (height + 1 + topMargin + bottomMargin > FULL_STICKER_SIZE) {
            // Same centring formula as for the width; when the top border is not involved, the top
            // and bottom margins end up equal.
            topMargin = MARGIN_SIZE - (height + 1 + topMargin + bottomMargin + 1 - FULL_STICKER_SIZE) / 2;
            // A stamp on the top border stays flush with the top, so only the bottom margin is
            // shrunk to fit.
            if (stampOnBorder == StampOnBorder.ON_UPPER_BORDER || stampOnBorder == StampOnBorder.ON_EVERY_BORDER) {
                // With the top margin at 0, this makes bufferHeight exactly 640.
                bottomMargin = FULL_STICKER_SIZE - height - 1;
                topMargin = 0;
            } else {
                bottomMargin = topMargin;
            }
        }

        int bufferWidth = width + 1 + leftMargin + rightMargin;
        int bufferHeight = height + 1 + topMargin + bottomMargin;
        // Tightly packed at four bytes per pixel with no row padding, which is the layout
        // copyPixelsFromBuffer reads for an ARGB_8888 bitmap of this size.
        byte[] newBuffer = new byte[bufferWidth * bufferHeight * BYTE];

        int index = 0;
        for (int y = 0; y < bufferHeight; y++) {
            for (int x = 0; x < bufferWidth; x++) {
                // Inside the content window, the source position is the buffer position minus the
                // margin plus the crop origin; with topMargin 40 and startY 100, buffer row 40
                // reads source row 100.
                if (y >= topMargin && y <= topMargin + height
                    && x >= leftMargin && x <= leftMargin + width) {

                    newBuffer[index]   = bytes[ (y + startY - topMargin) * bitmap.getRowBytes() + (x + startX - leftMargin) * BYTE];
                    newBuffer[index + 1] = bytes[ (y + startY - topMargin) * bitmap.getRowBytes() + (x + startX - leftMargin) * BYTE + 1];
                    newBuffer[index + 2] = bytes[ (y + startY - topMargin) * bitmap.getRowBytes() + (x + startX - leftMargin) * BYTE + 2];
                    newBuffer[index + 3] = bytes[ (y + startY - topMargin) * bitmap.getRowBytes() + (x + startX - leftMargin) * BYTE + 3];

                } else {
                    // Margin pixels have every byte set to zero, so they are fully transparent.
                    newBuffer[index]   = 0;
                    newBuffer[index + 1] = 0;
                    newBuffer[index + 2] = 0;
                    newBuffer[index + 3] = 0;
                }
                index += BYTE;
            }
        }

        ByteBuffer retBuffer = ByteBuffer.wrap(newBuffer);
        Bitmap retBitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Config.ARGB_8888);
        retBitmap.copyPixelsFromBuffer(retBuffer);

        LOG.debug(stampOnBorder.toString());
        LOG.debug(new StringBuilder().append("width=")
                      .append(retBitmap.getWidth())
                      .append(" height=")
                      .append(retBitmap.getHeight())
                      .append(" ")
                      .append(leftMargin)
                      .append(" ")
                      .append(topMargin)
                      .append(" ")
                      .append(rightMargin)
                      .append(" ")
                      .append(bottomMargin)
                      .toString());

        return retBitmap;
    }
}
