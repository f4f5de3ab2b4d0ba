/*
 * Static Android bitmap helpers: forcing ARGB_8888, cropping to a circle, splitting an image into
 * an opaque color layer and a grayscale picture of its alpha and merging such layers back,
 * shrinking in steps of at most half, trimming transparent borders, rotating and padding with a
 * transparent margin. createBitmapForLineSend chains trimBitmap, scaleGracefully and
 * addMarginPixels. Along the way, trimBitmap and createBitmapForLineSend overwrite the public
 * static fields rectForLineSend and scaleForLineSend, so those fields hold only the values from
 * the most recent call.
 */
package com.linecorp.selfiecon.utils.graphic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.nio.ByteBuffer;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;

public class ImageUtils {
    /**
     * Smallest ratio scaleGracefully applies in one resize; smaller targets are reached through
     * repeated steps of this size.
     */
    static final float SCALE_THRESHOLD = 0.5f;
    private static final LogObject LOG = new LogObject("ImageUtils");

    /**
     * A null config counts as a match, so the gray and color extractors accept bitmaps whose
     * getConfig returns null.
     */
    static boolean isARGB8888(Bitmap.Config config) {
        return config == null || config == Bitmap.Config.ARGB_8888;
    }

    /**
     * Returns the very same instance when it is already ARGB_8888, otherwise a new ARGB_8888
     * bitmap with the source drawn at the origin, so callers cannot count on getting a separate
     * object.
     */
    public static Bitmap get32bitBitmap(Bitmap srcBitmap, boolean recycle) {
        AssertException.assertNotNull(srcBitmap);

        if (Bitmap.Config.ARGB_8888.equals(srcBitmap.getConfig())) {
            return srcBitmap;
        }

        final Bitmap bitmap32 = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap32);
        canvas.drawBitmap(srcBitmap, 0, 0, null);
        return bitmap32;
    }

    public static Bitmap get32bitBitmap(Bitmap srcBitmap) {
        return get32bitBitmap(srcBitmap, true);
    }

    /**
     * Returns null for null input; otherwise a square as wide as the shorter side, holding the
     * centered part of the source inside a circle, with everything outside the circle transparent.
     */
    public static Bitmap getRoundBitmap(Bitmap sourceBitmap) {
        final Bitmap output;
        if (sourceBitmap == null) {
            output = null;
        } else {
            int edgeLength = Math.min(sourceBitmap.getWidth(), sourceBitmap.getHeight());
            output = Bitmap.createBitmap(edgeLength, edgeLength, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(output);
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);

            // Integer division, so an odd edge such as 101 gives center and radius 50.
            canvas.drawCircle(edgeLength / 2, edgeLength / 2, edgeLength / 2, paint);
            // SRC_IN keeps source pixels only where the white circle has already set alpha, which
            // is why the circle must be drawn first.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            Matrix matrix = new Matrix();
            // Shifts the longer dimension back by half its excess to center the crop; for 200x100,
            // dx = min(0, 100-200)/2 = -50 and dy = 0, so the middle 100 columns fill the square.
            matrix.postTranslate(Math.min(0, sourceBitmap.getHeight() - sourceBitmap.getWidth()) / 2,
                    Math.min(0, sourceBitmap.getWidth() - sourceBitmap.getHeight()) / 2);

            canvas.drawBitmap(sourceBitmap, matrix, paint);
            paint.setXfermode(null);
            // Releases the source's pixel memory, so callers must not draw or read the bitmap they
            // passed in.
            sourceBitmap.recycle();
        }
        return output;
    }

    /**
     * Color matrix copies source alpha into R, G and B and fixes output alpha at 255, so a pixel
     * with alpha 128 becomes opaque gray (128,128,128). Returns null for non-ARGB_8888 sources.
     */
    public static Bitmap getGrayBitmapFromAlpha(Bitmap srcBitmap) {
        AssertException.assertNotNull(srcBitmap);

        if (!isARGB8888(srcBitmap.getConfig())) {
            return null;
        }

        final Bitmap bitmapGray = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        final Paint alphaPaint = new Paint();
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(new float[]{
                // @formatter:off
                0, 0, 0, 1, 0,
                0, 0, 0, 1, 0,
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 255,
                // @formatter:on
        });
        alphaPaint.setColorFilter(filter);

        Canvas canvas = new Canvas(bitmapGray);
        // DENSITY_NONE stops drawBitmap from scaling by density, keeping the mapping pixel for
        // pixel.
        canvas.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(srcBitmap, 0, 0, alphaPaint);
        return bitmapGray;
    }

    /**
     * Keeps R, G and B unchanged and forces alpha to 255, producing the opaque color layer that
     * getBitmapFrom2Bitmap later recombines with a gray alpha layer.
     */
    public static Bitmap getColorImageBitmapFromPNGImage(Bitmap srcBitmap) {
        AssertException.assertNotNull(srcBitmap);

        if (!isARGB8888(srcBitmap.getConfig())) {
            return null;
        }

        Bitmap bitmapColorImage = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        final Paint alphaPaint = new Paint();
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(new float[]{
                // @formatter:off
                1, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 1, 0, 0,
                0, 0, 0, 0, 255,
                // @formatter:on
        });
        alphaPaint.setColorFilter(filter);

        Canvas canvas = new Canvas(bitmapColorImage);
        canvas.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(srcBitmap, 0, 0, alphaPaint);

        return bitmapColorImage;
    }

    /**
     * Output takes the image's size and colors and takes its alpha from alphaBitmap's alpha
     * channel. Neither argument is null-checked.
     */
    public static Bitmap getBitmapFromImageAndAlpha(Bitmap imageBitmap, Bitmap alphaBitmap) {
        Bitmap returnBitmap = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(returnBitmap);
        canvas.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(imageBitmap, 0, 0, null);

        Paint colorPaint = new Paint();
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(new float[]{
                // @formatter:off
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 1, 0
                // @formatter:on
        });
        colorPaint.setColorFilter(filter);
        // The filter zeroes the mask's color and keeps its alpha; DST_IN then multiplies the
        // already drawn image by that alpha, so the mask must be drawn second.
        colorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        canvas.drawBitmap(alphaBitmap, 0, 0, colorPaint);

        return returnBitmap;
    }

    /**
     * Rebuilds transparency from the pair produced by getColorImageBitmapFromPNGImage and
     * getGrayBitmapFromAlpha. The filter moves the gray bitmap's red channel into alpha, so a red
     * of 128 makes that pixel about half transparent once DST_IN applies it to the color layer.
     */
    public static Bitmap getBitmapFrom2Bitmap(Bitmap colorBitmap, Bitmap grayBitmap) {
        AssertException.assertNotNull(colorBitmap);
        AssertException.assertNotNull(grayBitmap);

        Bitmap returnBitmap = Bitmap.createBitmap(colorBitmap.getWidth(), colorBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(returnBitmap);
        canvas.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(colorBitmap, 0, 0, null);

        Paint optionPaint = new Paint();
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(new float[]{
                // @formatter:off
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                1, 0, 0, 0, 0
                // @formatter:on
        });
        optionPaint.setColorFilter(filter);
        optionPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        canvas.drawBitmap(grayBitmap, 0, 0, optionPaint);
        return returnBitmap;
    }

    /**
     * Short description for log messages, such as "640x480".
     */
    public static String getBitmapToString(Bitmap bitmap) {
        if (bitmap == null) {
            return "null bitmap";
        }
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /**
     * 이미지를 선명하게 축소시키는 method.
     *
     * @param baseBitmap            원본 이미지
     * @param targetScale           대상의 크기. 0.0 - 1.0 사이의 값.
     * @param isRecyclebaseBitmap   현재 사용되지 않음.
     * @return 대상 크기로 만들어진 bitmap.
     * @throws Exception
     * @throws Error
     */
    public static Bitmap scaleGracefully(Bitmap baseBitmap, float targetScale, boolean isRecyclebaseBitmap)
            throws Exception, Error {
        // A scale of exactly 1 returns the input instance. Otherwise the loop halves while the
        // remainder is below 0.5, dividing the remainder by 0.5 each pass. For 0.2 it halves twice
        // (0.4, then 0.8) and finishes with 0.8, giving 0.5*0.5*0.8 = 0.2. Scales of 0.5 or more,
        // including enlargements, take a single resize.
        if (targetScale != 1) {
            float remainedScale = targetScale;
            Bitmap oldBitmap = baseBitmap;
            Bitmap newBitmap;
            while (remainedScale < SCALE_THRESHOLD) {
                newBitmap = ImageUtils.scaleBitmap(oldBitmap, SCALE_THRESHOLD);
                oldBitmap = newBitmap;
                remainedScale = remainedScale / SCALE_THRESHOLD;
            }

            newBitmap = ImageUtils.scaleBitmap(oldBitmap, remainedScale);
            baseBitmap = newBitmap;
        }
        return baseBitmap;
    }

    /**
     * 이미지를 선명하게 축소시키는 method.
     *
     * @param baseBitmap
     *            원본 이미지
     * @param targetLength
     *            대상 크기. width 또는 height 중 긴 쪽을 기준으로 한다.
     * @param isRecycle
     *            현재 사용되지 않음.
     * @return 대상 크기로 만들어진 bitmap.
     * @throws Exception
     * @throws Error
     */
    public static Bitmap scaleGracefully(Bitmap baseBitmap, int targetLength, boolean isRecycle) throws Exception,
            Error {
        // targetLength 대비 비율 구하기
        float targetScale = (float) targetLength / Math.max(baseBitmap.getWidth(), baseBitmap.getHeight());
        // Scale comes from the longer side; for 1000x600 and a target of 250 it is 0.25, which
        // runs as one halving and a final 0.5, giving 250x150.
        return scaleGracefully(baseBitmap, targetScale, isRecycle);
    }

    /**
     * 이미지를 sample size로 줄여 읽은 뒤 축소 시킨다.
     *
     * @param filePath
     *            파일 이름
     * @param targetLength
     *            대상의 크기. shortestTargetLength에 따라 짧은 길이 또는 긴 길이 기준.
     * @param shortestTargetLength
     *            true이면 짧은 길이, false이면 긴 길이를 기준으로 한다.
     * @return 축소된 이미지. null이 return 되었다면 작업 실패이다.
     * @throws Exception
     */
    public static Bitmap scaleGracefully(String filePath, int targetLength, boolean shortestTargetLength)
            throws Exception, Error {
        BitmapFactory.Options option = new BitmapFactory.Options();
        // The first decode reads only outWidth and outHeight, without allocating pixels.
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, option);
        int length;
        if (shortestTargetLength) {
            length = Math.min(option.outHeight, option.outWidth);
        } else {
            length = Math.max(option.outHeight, option.outWidth);
        }

        // Integer division; the decoder rounds inSampleSize down to a power of two and treats 1 or
        // less as full size. For 4000x3000 with short-side target 1000, 3000/1000 = 3 decodes at
        // half size, 2000x1500.
        option.inSampleSize = length / targetLength;
        option.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, option);

        // Null signals that the file could not be decoded.
        if (bitmap == null) {
            return null;
        }

        // scale gracefully
        float scale;
        // Scale is recomputed from the decoded size because subsampling usually stops short of the
        // target; in the 2000x1500 case it is 1000/1500 ≈ 0.667, giving 1333x1000.
        if (shortestTargetLength) {
            scale = (float) targetLength / Math.min(bitmap.getWidth(), bitmap.getHeight());
        } else {
            scale = (float) targetLength / Math.max(bitmap.getWidth(), bitmap.getHeight());
        }
        // Clamped so a file already smaller than the target is never enlarged.
        scale = Math.min(1.0f, scale);
        bitmap = scaleGracefully(bitmap, scale, true);

        return bitmap;
    }

    /**
     * 짧은 길이를 기준으로 파일 이미지를 축소 시킨다.
     */
    public static Bitmap scaleGracefully(String filePath, int targetLength) throws Exception {
        // Uses the shorter side as the reference length.
        return scaleGracefully(filePath, targetLength, true);
    }

    /**
     * Bitmap을 scaling한다.
     *
     * @param baseBitmap
     *            처리할 이미지
     * @param scale
     *            X, Y 축에 공통으로 적용할 scale 값
     * @return 크기가 변환된 Bitmap
     */
    static Bitmap scaleBitmap(Bitmap baseBitmap, float scale) throws Exception, Error {
        // Rounds each side and never goes below 1 pixel, so 3 px at scale 0.1 yields 1 rather than
        // 0. The last argument turns on bilinear filtering.
        int newWidth = Math.max(Math.round(baseBitmap.getWidth() * scale), 1);
        int newHeight = Math.max(Math.round(baseBitmap.getHeight() * scale), 1);
        return Bitmap.createScaledBitmap(baseBitmap, newWidth, newHeight, true);
    }

    /**
     * Scans columns left to right over the inclusive row range and returns the first column with
     * any nonzero alpha. The pixels array is row-major with stride width. Column xEnd itself is
     * never tested; it is only the fallback when nothing is found.
     */
    static int getXBegin(int[] pixels, int xBgn, int xEnd, int yBgn, int yEnd, int width) {
        for (int x = xBgn; x < xEnd; ++x) {
            for (int y = yBgn; y <= yEnd; ++y) {
                if (Color.alpha(pixels[y * width + x]) != 0) {
                    return x;
                }
            }
        }
        return xEnd;
    }

    /**
     * Mirror of getXBegin: scans columns from xEnd down to xBgn+1 and falls back to xBgn.
     */
    static int getXEnd(int[] pixels, int xBgn, int xEnd, int yBgn, int yEnd, int width) {
        for (int x = xEnd; x > xBgn; --x) {
            for (int y = yBgn; y <= yEnd; ++y) {
                if (Color.alpha(pixels[y * width + x]) != 0) {
                    return x;
                }
            }
        }
        return xBgn;
    }

    /**
     * Same scan as getXBegin, over rows top to bottom within the inclusive column range.
     */
    static int getYBegin(int[] pixels, int xBgn, int xEnd, int yBgn, int yEnd, int width) {
        for (int y = yBgn; y < yEnd; ++y) {
            for (int x = xBgn; x <= xEnd; ++x) {
                if (Color.alpha(pixels[y * width + x]) != 0) {
                    return y;
                }
            }
        }
        return yEnd;
    }

    /**
     * Scans rows from yEnd up to yBgn+1 and falls back to yBgn.
     */
    static int getYEnd(int[] pixels, int xBgn, int xEnd, int yBgn, int yEnd, int width) {
        for (int y = yEnd; y > yBgn; --y) {
            for (int x = xBgn; x <= xEnd; ++x) {
                if (Color.alpha(pixels[y * width + x]) != 0) {
                    return y;
                }
            }
        }
        return yBgn;
    }

    /**
     * 불필요한 영역(완전히 투명한 부분)을 trim시킨다.
     *
     * @param baseBitmap 불필요한 영역을 제거할 비트맵.
     * @param isRecycle  현재 사용되지 않음.
     */
    public static Bitmap trimBitmap(Bitmap baseBitmap, boolean isRecycle) {
        // The scans run in order, each narrowing the bounds for the next, so the row scans look
        // only inside the columns already found. A fully transparent bitmap collapses every bound
        // onto the last column and last row, giving a 1x1 crop at the bottom-right corner.
        int xBgn = 0;
        int xEnd = baseBitmap.getWidth() - 1;
        int yBgn = 0;
        int yEnd = baseBitmap.getHeight() - 1;
        final int width = baseBitmap.getWidth();

        final int[] baseBitmapPixels = new int[baseBitmap.getWidth() * baseBitmap.getHeight()];
        // Stride equal to width packs rows back to back, matching the y * width + x indexing in
        // the scan helpers.
        baseBitmap.getPixels(baseBitmapPixels, 0, width, 0, 0, baseBitmap.getWidth(), baseBitmap.getHeight());
        xBgn = getXBegin(baseBitmapPixels, xBgn, xEnd, yBgn, yEnd, width);
        xEnd = getXEnd(baseBitmapPixels, xBgn, xEnd, yBgn, yEnd, width);
        yBgn = getYBegin(baseBitmapPixels, xBgn, xEnd, yBgn, yEnd, width);
        yEnd = getYEnd(baseBitmapPixels, xBgn, xEnd, yBgn, yEnd, width);

        // Bounds are inclusive, hence the +1.
        int cropWidth = xEnd - xBgn + 1;
        int cropHeight = yEnd - yBgn + 1;

        // Records the crop rectangle as x_y_width_height, for example 12_5_100_80.
        rectForLineSend = String.format("%d_%d_%d_%d", xBgn, yBgn, cropWidth, cropHeight);
        Bitmap returnBitmap = Bitmap.createBitmap(baseBitmap, xBgn, yBgn, cropWidth, cropHeight);
        return returnBitmap;
    }

    public static Bitmap rotate(Bitmap baseBitmap, int degrees, boolean isRecycle) {
        // Multiples of 360, including 0, return the same instance untouched.
        if (degrees % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(degrees, (float) baseBitmap.getWidth() / 2, (float) baseBitmap.getHeight() / 2);

            // Rotates about the center; the output is sized to the rotated bounds, so 90 degrees
            // turns 200x100 into 100x200.
            Bitmap rotatedBitmap = Bitmap.createBitmap(baseBitmap, 0, 0, baseBitmap.getWidth(),
                    baseBitmap.getHeight(), matrix, true);
            baseBitmap = rotatedBitmap;
        }
        return baseBitmap;
    }

    /**
     * 이미지 주변에 MARGIN_SIZE_PIXEL 만큼의 투명한 margin을 추가시킨다. margin 파라미터는 사용되지 않는다.
     */
    public static Bitmap addMarginPixels(Bitmap srcBitmap, int margin, boolean isRecycle, boolean forDebug) {
        // do get pixels
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();

        // The source is read with its own row stride (getRowBytes), while the result is packed at
        // 4 bytes per pixel, so the source must also store 4-byte pixels for the offsets to line
        // up.
        int blen = srcBitmap.getRowBytes() * srcBitmap.getHeight();
        ByteBuffer buffer = ByteBuffer.allocate(blen * BYTE);
        srcBitmap.copyPixelsToBuffer(buffer);
        byte[] byArr = buffer.array();

        // Adds MARGIN_SIZE_PIXEL on every side, so 100x80 becomes 120x100 and source pixel (0,0)
        // lands at (10,10).
        int width2 = width + MARGIN_SIZE_PIXEL * 2;
        int height2 = height + MARGIN_SIZE_PIXEL * 2;
        byte[] result = new byte[width2 * height2 * BYTE];
        // do translate with margin
        for (int y = 0; y < height2; ++y) {
            for (int x = 0; x < width2; ++x) {
                // Inside the original area, bytes are copied one pixel at a time; every other byte
                // becomes 0, which is transparent in ARGB_8888.
                if (y >= MARGIN_SIZE_PIXEL && y < (height + MARGIN_SIZE_PIXEL) && x >= MARGIN_SIZE_PIXEL
                        && x < (width + MARGIN_SIZE_PIXEL)) {
                    for (int num = 0; num < BYTE; ++num) {
                        byte data = byArr[(y - MARGIN_SIZE_PIXEL) * srcBitmap.getRowBytes() + (x - MARGIN_SIZE_PIXEL)
                                * BYTE + num];
                        result[(y * width2 + x) * BYTE + num] = data;
                    }
                } else {
                    for (int num = 0; num < BYTE; ++num) {
                        if (!forDebug) {
                            result[(y * width2 + x) * BYTE + num] = (byte) 0;
                        } else {
                            result[(y * width2 + x) * BYTE + num] = (byte) 0;
                        }
                    }
                }
            }
        }
        // do push pixels
        ByteBuffer buffer2 = ByteBuffer.wrap(result);
        Bitmap dstBitmap = Bitmap.createBitmap(width2, height2, Bitmap.Config.ARGB_8888);
        // The result array has no row padding, matching the 4-byte rows of the freshly created
        // ARGB_8888 destination.
        dstBitmap.copyPixelsFromBuffer(buffer2);
        return dstBitmap;
    }

    private static final int MARGIN_SIZE_PIXEL = 10;
    /**
     * Together with SEND_STICKER_MAX_HEIGHT, bounds the box the trimmed image is scaled to fit
     * before the margin is added.
     */
    private static final float SEND_STICKER_MAX_WIDTH = 300;
    private static final float SEND_STICKER_MAX_HEIGHT = 350;
    /**
     * Bytes per pixel assumed by addMarginPixels.
     */
    private static final int BYTE = 4;

    /**
     * Overwritten by every trimBitmap call and by every createBitmapForLineSend call; shared
     * static state.
     */
    public static String rectForLineSend;
    public static String scaleForLineSend;

    public static Bitmap createBitmapForLineSend(Bitmap srcBitmap, boolean isRecycle) throws Exception, Error {
        return createBitmapForLineSend(srcBitmap, isRecycle, false);
    }

    /**
     * 투명한 영역을 trim한 뒤 전송 크기에 맞게 축소하고, 주변에 투명한 margin을 추가한다.
     */
    public static Bitmap createBitmapForLineSend(Bitmap srcBitmap, boolean isRecycle, boolean forDebug)
            throws Exception, Error {

        // Trim comes first so that the scale is measured from the visible content, not from
        // transparent padding.
        Bitmap sendBitmap = trimBitmap(srcBitmap, isRecycle);

        // calculate scale rate for line send
        float scaleRate;
        float rate = (float) sendBitmap.getHeight() / sendBitmap.getWidth();
        // Comparing the aspect ratio with 350/300 picks the limiting side. A 600x1000 trim has
        // ratio 1.67, so it scales by 0.35 to 210x350. A 150x100 trim scales by 2 to 300x200, so
        // small images are enlarged.
        if (rate > SEND_STICKER_MAX_HEIGHT / SEND_STICKER_MAX_WIDTH) {
            scaleRate = (SEND_STICKER_MAX_HEIGHT / sendBitmap.getHeight());
        } else {
            scaleRate = (SEND_STICKER_MAX_WIDTH / sendBitmap.getWidth());
        }
        scaleForLineSend = new Float(scaleRate).toString();

        // do scale gracefully
        sendBitmap = scaleGracefully(sendBitmap, scaleRate, isRecycle);

        // do add pixel margin
        sendBitmap = addMarginPixels(sendBitmap, MARGIN_SIZE_PIXEL, isRecycle, forDebug);

        // Final size includes the margin, so the 210x350 case logs 230 / 370.
        LOG.debug("SendStickerBitmap Ready: " + sendBitmap.getWidth() + " / " + sendBitmap.getHeight());

        return sendBitmap;
    }

}
