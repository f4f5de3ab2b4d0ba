/*
 * Static front end over the per-type loaders. initForce creates one memory cache and configures
 * every ImageLoaderType through ImageDownloaderPolicy, handing that same cache instance to all
 * five loaders. The other methods look up a type's loader through getInstance, then read, write or
 * evict entries in its disk and memory caches, or display and load images through it.
 */
package com.linecorp.selfiecon.utils.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.linecorp.selfiecon.utils.HandyProfiler;
import com.linecorp.selfiecon.utils.ResourceUtils;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderEx;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageUtils;

public class SelficonImageLoader {

    private static final LogObject LOG = new LogObject("ycon");

    private static MemoryCache     memoryCache;
    /**
     * Set to true before the policies run, so that ImageLoaderType.getLoader, called inside them,
     * does not re-enter initialization.
     */
    private static boolean         init                = false;

    /**
     * Default options for displayResourceImage: memory-only caching, integer downsampling, and
     * RGB_565 bitmaps.
     */
    static DisplayImageOptions     resourceOptions     = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)//
            .cacheOnDisk(false)
            .cacheInMemory(true)//
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)//
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Width and height used to build the memory-cache key when saveToMemoryCache gets no explicit
     * size.
     */
    public static final int DEFAULT_IMAGE_SIZE = 250;

    public static void init(Context context) {
        initForce(context, false);
    }

    public static void initForce(Context context, boolean forceInit) {
        // forceInit repeats the whole setup, including a new memory cache. Without it, only the
        // first call does any work.
        if (!init || forceInit) {
            init = true;
            memoryCache = ImageDownloaderPolicy.applyMemoryCachePolicy();
            ImageDownloaderPolicy.applyThumbCachePolicy(context, memoryCache, ImageLoaderType.THUMB_CACHE);
            ImageDownloaderPolicy.applySetMasterCachePolicy(context, memoryCache, ImageLoaderType.SETMASTER_CACHE);
            ImageDownloaderPolicy.applyGalleryImageLoader(context, memoryCache, ImageLoaderType.GALLERY_RESOURCE);
            ImageDownloaderPolicy.initPngResourceImageLoader(context, memoryCache, ImageLoaderType.PNG_RESOURCE);
            ImageDownloaderPolicy.initJpgResourceImageLoader(context, memoryCache, ImageLoaderType.JPG_RESOURCE);
        }
    }

    public static ImageLoaderEx getInstance(ImageLoaderType type) {
        return type.getLoader();
    }

    public static boolean isExistOnDiscCache(ImageLoaderType type, String uri) {
        ImageLoaderEx loader = SelficonImageLoader.getInstance(type);
        DiskCache diskCache = loader.getDiskCache();

        // DiskCache.get returns the stored file or null, so a null check answers whether the URI
        // exists.
        File file = diskCache.get(uri);
        return file != null;
    }

    public static boolean saveToDiscCache(ImageLoaderType type, String uri, Bitmap bitmap) {
        ImageLoaderEx loader = SelficonImageLoader.getInstance(type);
        DiskCache diskCache = loader.getDiskCache();

        boolean result = false;
        try {
            // Timing is logged only in debug builds.
            HandyProfiler profiler = new HandyProfiler(LOG);
            result = diskCache.save(uri, bitmap);
            if (AppConfig.isDebug()) {
                profiler.tockWithDebug(String.format("saveToDiscCache (%s, %s, %s)", type, uri,
                        ImageUtils.getBitmapToString(bitmap)));
            }

            // After a successful disk save, every memory entry for the URI is removed, so the next
            // display decodes the newly saved version rather than an older bitmap.
            if (result) {
                MemoryCache memCache = loader.getMemoryCache();
                MemoryCacheUtils.removeFromCache(uri, memCache);
            }
        } catch (IOException e) {
            // An IOException from the save is logged and reported as false.
            LOG.warn(e);
            result = false;
        }

        return result;
    }

    public static boolean removeFromDiscCache(ImageLoaderType type, String uri) {
        ImageLoaderEx loader = SelficonImageLoader.getInstance(type);
        DiskCache diskCache = loader.getDiskCache();

        return diskCache.remove(uri);
    }

    public static void saveToMemoryCache(ImageLoaderType type, String uri, Bitmap bitmap) {
        saveToMemoryCache(type, uri, bitmap, new ImageSize(DEFAULT_IMAGE_SIZE, DEFAULT_IMAGE_SIZE));
    }

    public static void saveToMemoryCache(ImageLoaderType type, String uri, Bitmap bitmap, ImageSize size) {
        ImageLoaderEx loader = SelficonImageLoader.getInstance(type);
        MemoryCache memCache = loader.getMemoryCache();
        // Entries of every size for the URI are cleared first, so URI-based lookups such as
        // loadFromMemoryCache find only this bitmap.
        MemoryCacheUtils.removeFromCache(uri, memCache);

        // The key combines the URI with the given size, so a lookup by URI alone still matches it.
        String memoryCacheKey = MemoryCacheUtils.generateKey(uri, size);
        memCache.put(memoryCacheKey, bitmap);
    }

    private static Bitmap loadFromMemoryCache(ImageLoaderType type, String uri) {
        ImageLoaderEx loader = SelficonImageLoader.getInstance(type);
        MemoryCache memCache = loader.getMemoryCache();
        List<Bitmap> cachedBitmapList = MemoryCacheUtils.findCachedBitmapsForImageUri(uri, memCache);
        // Returns the first bitmap found for the URI, or null on a miss.
        return cachedBitmapList.isEmpty() ? null : cachedBitmapList.get(0);
    }

    /**
     * @param resName drawable resource name
     * @param imageView
     */
    public static void displayResourceImage(String resName, View imageView, SimpleImageLoadingListener listener) {
        displayResourceImage(resName, imageView, listener, resourceOptions);
    }

    /**
    * @param resName drawable resource name
    * @param imageView
    */
    public static void displayResourceImage(String resName, View imageView, SimpleImageLoadingListener listener,
            DisplayImageOptions options) {
        // The name is turned into a drawable id and wrapped as a drawable-scheme URI, and the
        // PNG_RESOURCE loader always decodes it, whatever options are passed. The view must be an
        // ImageView, or the cast throws ClassCastException.
        final String resId = Integer.toString(ResourceUtils.getDrawableResourceIdByName(resName));
        final ImageLoaderEx loader = ImageLoaderType.PNG_RESOURCE.getLoader();
        loader.displayImage(ImageDownloader.Scheme.DRAWABLE.wrap(resId), (ImageView) imageView, options, listener);
    }

    public static void displayImage(ImageLoaderType type, String uri, ImageView imageView) {
        // Uses the options recorded on the type. These are null for types whose policy records
        // none, and then the library uses its configuration defaults.
        displayImage(type, uri, imageView, type.getDefaultDisplayOptions(), null);
    }

    public static void displayImage(ImageLoaderType type, String uri, ImageView imageView, ImageLoadingListener listener) {
        displayImage(type, uri, imageView, type.getDefaultDisplayOptions(), listener);
    }

    public static void displayImage(ImageLoaderType type, String uri, ImageView imageView, DisplayImageOptions options,
            ImageLoadingListener listener) {
        ImageLoaderEx loader = SelficonImageLoader.getInstance(type);
        loader.displayImage(uri, imageView, options, listener);
    }

    public static void cancelDisplayImage(ImageLoaderType type, ImageView imageView) {
        ImageLoaderEx loader = SelficonImageLoader.getInstance(type);
        loader.cancelDisplayTask(imageView);
    }

    /**
     * Returns the bitmap cached in memory for the URI, otherwise loads and decodes it synchronously.
     *
     * @return Result image Bitmap. Can be <b>null</b> if image loading/decoding failed.
     */
    public static Bitmap loadImageSync(ImageLoaderType type, String uri) {
        // A memory hit skips the loader entirely. Otherwise loadImageSync blocks the calling
        // thread until the image is loaded and decoded.
        Bitmap bitmap = loadFromMemoryCache(type, uri);

        if (bitmap == null) {
            ImageLoaderEx loader = SelficonImageLoader.getInstance(type);
            bitmap = loader.loadImageSync(uri);
        }

        return bitmap;
    }
}
