/*
 * Stand-in for the maker's common image library's raw image files (not served by any registry):
 * a bitmap stored as its size and uncompressed ARGB pixels, so that it comes back exactly as it
 * was saved, transparency included. File layout: width and height as big-endian ints, then one
 * big-endian ARGB int per pixel, row by row.
 */
package jp.quatenex.common.android.image;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RawImageUtils {

    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Writes the bitmap to filePath, creating its folder if needed. Returns false when the file
     * could not be written.
     */
    public static boolean saveBitmap(String filePath, Bitmap bitmap) {
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE));
            out.writeInt(width);
            out.writeInt(height);
            int[] row = new int[width];
            for (int y = 0; y < height; y++) {
                bitmap.getPixels(row, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x++) {
                    out.writeInt(row[x]);
                }
            }
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            ImageLogger.warn(e);
            file.delete();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    ImageLogger.warn(e);
                }
            }
        }
    }

    /**
     * Reads a bitmap that saveBitmap wrote, as ARGB_8888. Returns null when the file is missing or
     * unreadable, or when there is no memory for the bitmap.
     */
    public static Bitmap loadBitmapSafely(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE));
            int width = in.readInt();
            int height = in.readInt();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            int[] row = new int[width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    row[x] = in.readInt();
                }
                bitmap.setPixels(row, 0, width, 0, y, width, 1);
            }
            return bitmap;
        } catch (IOException e) {
            ImageLogger.warn(e);
        } catch (IllegalArgumentException e) {
            ImageLogger.warn(e);
        } catch (OutOfMemoryError e) {
            ImageLogger.warn("Got oom exception", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    ImageLogger.warn(e);
                }
            }
        }
        return null;
    }
}
