package com.linecorp.selfiecon.utils.graphic;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.linecorp.selfiecon.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.PlatformUtils;

public class BitmapUtils {
    private static final LogObject LOG = new LogObject("BitmapUtils");

    /**
     * Returns false when the file cannot be written or the bitmap cannot be compressed.
     */
    public static boolean saveFile(Bitmap bitmap, CompressFormat format, int quality, String filePath) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            return bitmap.compress(format, quality, out);
        } catch (Exception e) {
            LOG.warn(e);
            return false;
        } finally {
            FileUtils.closeSafely(out);
        }
    }

    /**
     * Writes the bitmap as a PNG named fileName in the cache directory and returns that file.
     */
    public static File debugSaveFile(Bitmap bitmap, String fileName) {
        File file = new File(PlatformUtils.getCacheDirIntelligently(), fileName);
        saveFile(bitmap, CompressFormat.PNG, 100, file.getAbsolutePath());
        return file;
    }

    /**
     * Decodes the image file subsampled by a power of two while it still covers viewRect once
     * rotated, then rotates it by orientation degrees so it is upright. Returns null when the file
     * cannot be decoded.
     */
    public static Bitmap loadBitmapForConfirmView(String filePath, int orientation, Rect viewRect) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // A quarter turn swaps the sides that have to cover the view.
        boolean quarterTurn = orientation % 180 != 0;
        int width = quarterTurn ? options.outHeight : options.outWidth;
        int height = quarterTurn ? options.outWidth : options.outHeight;
        options.inSampleSize = calculateInSampleSize(width, height, viewRect.width(), viewRect.height());
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return null;
        }

        Bitmap rotated = ImageUtils.rotate(bitmap, orientation, true);
        if (rotated != bitmap) {
            BitmapRecycler.recycleSafely(bitmap);
        }
        return rotated;
    }

    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        while ((halfWidth / inSampleSize) > reqWidth && (halfHeight / inSampleSize) > reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
