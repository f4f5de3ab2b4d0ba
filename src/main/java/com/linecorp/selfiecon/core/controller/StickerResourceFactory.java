/*
 * Loads sticker images as Bitmaps or Drawables, either from PNG files in a sticker set's local
 * resource folder or from the app's drawable resources looked up by name. For files, a resource
 * name is cut down to a set name, turned into a path by StickerResourceName, checked for existence
 * and then decoded. Every decode halves the resolution on low-memory devices and, where asked,
 * returns a mutable bitmap, copying the result if the decoder could not make it mutable.
 * setContext must be called before loadFileDrawable or any resource-based method, because they
 * read the static context directly.
 */
package com.linecorp.selfiecon.core.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.linecorp.selfiecon.core.MemoryStrategy;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.utils.FileUtils;

import jp.quatenex.android.commons.lang.LogObject;

public class StickerResourceFactory {
    private static final LogObject LOG = LogTag.LOG_CORE;

    /**
     * Shared by all static methods that need Resources or the package name; stays null until
     * setContext is called.
     */
    private static Context context;

    public static void setContext(Context context) {
        StickerResourceFactory.context = context;
    }

    /**
     * Returns null when the PNG is missing (with a warning) or when decoding fails; thumb selects
     * the cache folder instead of the files folder.
     */
    public static Bitmap loadFileBitmap(String resourceName, boolean thumb, boolean needMutable) {
        String setName = extractSetName(resourceName);
        String file = StickerResourceName.getStickerResourceFile(setName, resourceName, thumb);
        Bitmap result;
        if (!FileUtils.isExist(file)) {
            LOG.warn("StickerResourceFactory loadFileBitmap file not exit:" + file);
            result = null;
        } else {
            result = decodeFile(file, needMutable);
        }

        return result;
    }

    /**
     * Same lookup as the three-argument overload, but hands reUsedBitmap to the decoder so its
     * memory can be reused.
     */
    public static Bitmap loadFileBitmap(String resourceName, boolean thumb, boolean needMutable, Bitmap reUsedBitmap) {
        String setName = extractSetName(resourceName);
        String file = StickerResourceName.getStickerResourceFile(setName, resourceName, thumb);
        Bitmap result;
        if (!FileUtils.isExist(file)) {
            LOG.warn("StickerResourceFactory loadFileBitmap file not exit:" + file);
            result = null;
        } else {
            result = decodeFile(file, needMutable, reUsedBitmap);
        }

        return result;
    }

    /**
     * A missing file still produces a BitmapDrawable, wrapping a null bitmap, so callers never get
     * null back here.
     */
    public static Drawable loadFileDrawable(String drawableName, boolean thumb, boolean needMutable) {
        Bitmap bitmap = loadFileBitmap(drawableName, thumb, needMutable);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Drawable loadResourceDrawable(String resName) {
        Bitmap bitmap = loadResourceBitmap(resName);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * getIdentifier returns 0 for an unknown name, and that 0 is passed straight to
     * decodeResource.
     */
    public static Bitmap loadResourceBitmap(String resName) {
        int id = getDrawableResourceIdByName(resName);
        return decodeResource(id);
    }

    public static Bitmap decodeResource(int id) {
        Resources resources = context.getResources();

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A sample size of 2 decodes at half width and height, e.g. a 400x400 PNG becomes 200x200,
        // a quarter of the pixel memory.
        opts.inSampleSize = MemoryStrategy.isLowMemoryDevice() ? 2 : 1;
        opts.inJustDecodeBounds = false;
        // inMutable only exists from Honeycomb on; on older versions the copy below is what makes
        // the bitmap mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            opts.inMutable = true;
        }

        Bitmap bitmap = BitmapFactory.decodeResource(resources, id, opts);
        if (bitmap == null) {
            LOG.warn("StickerResourceFactory decodeResource return is null");
        } else {
            // copy with ARGB_8888 returns a new mutable bitmap; the immutable original is simply
            // dropped, not recycled here.
            if (bitmap.isMutable() == false) {
                Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                if (bitmap != mutableBitmap) {
                    bitmap = mutableBitmap;
                }
            }
        }
        return bitmap;
    }

    public static Bitmap decodeFile(String file, boolean needMutable) {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = MemoryStrategy.isLowMemoryDevice() ? 2 : 1;
        opts.inJustDecodeBounds = false;
        // Mutability is requested only when the caller needs it; otherwise the decoder's default
        // result is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && needMutable) {
            opts.inMutable = true;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(file, opts);
        if (bitmap == null) {
            LOG.warn("StickerResourceFactory getBitmapByFile return is null:" + file);
        } else {
            if (bitmap.isMutable() == false && needMutable) {
                Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                if (bitmap != mutableBitmap) {
                    bitmap = mutableBitmap;
                }
            }
        }
        return bitmap;
    }

    public static Bitmap decodeFile(String file, boolean needMutable, Bitmap reusedBitmap) {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = MemoryStrategy.isLowMemoryDevice() ? 2 : 1;
        opts.inJustDecodeBounds = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && needMutable) {
            opts.inMutable = true;
            // inBitmap is set only together with inMutable, because the decoder requires a mutable
            // bitmap to reuse; below Honeycomb or without needMutable, reusedBitmap is ignored.
            opts.inBitmap = reusedBitmap;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(file, opts);
        if (bitmap == null) {
            LOG.warn("StickerResourceFactory decodeFile return is null:" + file);
        } else {
            if (bitmap.isMutable() == false && needMutable) {
                Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                if (bitmap != mutableBitmap) {
                    bitmap = mutableBitmap;
                }
            }
        }
        return bitmap;
    }

    /**
     * Looks the name up among drawables of the app's own package; an unknown name yields 0.
     */
    private static int getDrawableResourceIdByName(String name) {
        Resources resources = context.getResources();
        return resources.getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * The set name is everything before the first underscore plus the three characters after it,
     * e.g. "abc_001_skin" gives pos 3 and substring(0, 7) = "abc_001". No underscore, or one at
     * index 0, gives null; fewer than three characters after the underscore makes substring throw.
     */
    private static String extractSetName(String resourceName) {
        String setName = null;
        int pos = resourceName.indexOf("_");
        if (pos > 0) {
            setName = resourceName.substring(0, pos + 4);
        }
        return setName;
    }
}
