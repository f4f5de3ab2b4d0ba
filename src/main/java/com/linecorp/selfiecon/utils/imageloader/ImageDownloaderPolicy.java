/*
 * Builds and installs the Universal Image Loader configuration for each ImageLoaderType. Each
 * apply or init method creates a disk cache in its own subdirectory, makes it store bitmaps in the
 * type's compress format, plugs in a CustomImageDownloader for that type, and calls init on the
 * type's loader. Every loader receives the same MemoryCache, which applyMemoryCachePolicy creates.
 * The thumb, set-master and gallery disk caches are size-bounded LRU caches under the cache
 * directory, while the PNG and JPG resource caches are unbounded and sit under the files
 * directory. Thread pool sizes come from getThreadCount, which scales with the CPU core count.
 */
package com.linecorp.selfiecon.utils.imageloader;

import android.content.Context;
import android.graphics.Bitmap;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.storage.preference.DebugModePreference;
import com.linecorp.selfiecon.utils.device.DeviceUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.IOException;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.image.PlatformUtils;

public class ImageDownloaderPolicy {
    /**
     * Size in bytes, 80 MB by default (83,886,080). Not final because debug builds overwrite it in
     * applyThumbCachePolicy, and the new value then stays for later calls.
     */
    private static int       DISK_CACHE_SIZE_FOR_THUMB = 80 * 1024 * 1024;

    private static final int DISK_CACHE_SIZE_FOR_SET_MASTER = 20 * 1024 * 1024;

    private static final int DISK_CACHE_SIZE_FOR_GALLERY_PHOTO = 20 * 1024 * 1024;

    private static final String DISK_FILE_PATH_FOR_PNG = "png";
    private static final String DISK_FILE_PATH_FOR_JPG = "jpg";

    private static final String DISK_CACHE_PATH_FOR_THUMB = "thumb";
    private static final String DISK_CACHE_PATH_FOR_SET_MASTER = "setmaster";
    private static final String DISK_CACHE_PATH_FOR_GALLERY_PHOTO = "galleryphoto";

    /**
     * Timeouts in milliseconds, used only by the thumb, set-master and gallery loaders; the
     * resource loaders use BaseImageDownloader's defaults.
     */
    private static final int    NETWORK_CONNECT_TIME_OUT_MS   = 5000;
    private static final int    NETWORK_READ_TIME_OUT_MS      = 5000;

    /**
     * Thread pool size per tier, with one column per core-count bracket; getThreadCount picks the
     * column. For example, MIDDLE on a quad-core device gives 4 threads, and HIGH on an eight-core
     * device gives 6.
     */
    enum THREAD_POOL_TYPE {
        HIGH(2, 3, 4, 6, 6, 6),
        MIDDLE(1, 2, 2, 4, 4, 4),
        LOW(1, 2, 2, 2, 2, 2);

        public int singleCore;
        public int dualCore;
        public int tripleCore;
        public int quadCore;
        public int hexaCore;
        public int octaCore;

        THREAD_POOL_TYPE(int singleCore, int dualCore, int tripleCore, int quadCore, int hexaCore, int octaCore) {
            this.singleCore = singleCore;
            this.dualCore = dualCore;
            this.tripleCore = tripleCore;
            this.quadCore = quadCore;
            this.hexaCore = hexaCore;
            this.octaCore = octaCore;
        }
    }

    public static MemoryCache applyMemoryCachePolicy() {
        // One eighth of the maximum heap. For example, a 256 MB maximum heap gives a
        // 33,554,432-byte memory cache, shared by every loader that receives it.
        int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        return DefaultConfigurationFactory.createMemoryCache(memoryCacheSize);
    }

    public static File getThumbCacheDirFile(Context context) {
        // The directory is resolved through PlatformUtils, not from the context argument; the same
        // holds for the other two directory getters.
        File cacheDir = new File(PlatformUtils.getCacheDirIntelligently(), DISK_CACHE_PATH_FOR_THUMB);

        return cacheDir;
    }

    public static File getSetMasterCacheDirFile(Context context) {
        File cacheDir = new File(PlatformUtils.getCacheDirIntelligently(), DISK_CACHE_PATH_FOR_SET_MASTER);

        return cacheDir;
    }

    public static File getGalleryPhotoCacheDirFile(Context context) {
        File cacheDir = new File(PlatformUtils.getCacheDirIntelligently(), DISK_CACHE_PATH_FOR_GALLERY_PHOTO);

        return cacheDir;
    }

    public static void applyThumbCachePolicy(Context context, MemoryCache memoryCache, ImageLoaderType type) {

        File cacheDir = getThumbCacheDirFile(context);
        // In debug builds the preference value is read as megabytes. For example, 40 becomes
        // 41,943,040 bytes.
        if (AppConfig.isDebug()) {
            DISK_CACHE_SIZE_FOR_THUMB = DebugModePreference.instance().getCacheSizeForImage() * 1024 * 1024;
        }
        // The LruDiscCache constructor can throw IOException. When it does, the stack trace is
        // printed and init is not called on the type's loader.
        try {
            LruDiscCache discCache = new LruDiscCache(cacheDir, new HashCodeFileNameGenerator(),
                    DISK_CACHE_SIZE_FOR_THUMB);
            discCache.setCompressFormat(type.getCompressFormat());
            discCache.setCompressQuality(100);
            // FIFO order serves requests in the order they were queued.
            // denyCacheImageMultipleSizesInMemory makes a newly cached size replace other sizes
            // held in memory for the same URI.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)//
                    .threadPriority(Thread.NORM_PRIORITY)//
                    .threadPoolSize(getThreadCount(THREAD_POOL_TYPE.HIGH))
                    .tasksProcessingOrder(QueueProcessingType.FIFO)//
                    .denyCacheImageMultipleSizesInMemory()
                    .imageDownloader(
                            new CustomImageDownloader(context, type, NETWORK_CONNECT_TIME_OUT_MS,
                                    NETWORK_READ_TIME_OUT_MS))
                    .defaultDisplayImageOptions(getNetworkDisplayImageOptions())
                    .memoryCache(memoryCache)//
                    .diskCache(discCache)//
                    .build();
            // Records the same options object on the type, so that
            // SelficonImageLoader.displayImage can pass it explicitly.
            type.setDefaultDisplayOptions(getNetworkDisplayImageOptions());
            // getLoader finds this loader not yet inited and calls SelficonImageLoader.init. That
            // returns at once, because initForce sets its flag before running the policies, so no
            // recursion happens here.
            type.getLoader().init(config);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same steps as the thumb policy, but with a fixed 20 MB cache, the MIDDLE thread tier, and no
     * explicit task order, so the library default applies.
     */
    public static void applySetMasterCachePolicy(Context context, MemoryCache memoryCache, ImageLoaderType type) {
        File cacheDir = getSetMasterCacheDirFile(context);
        try {
            LruDiscCache discCache = new LruDiscCache(cacheDir, new HashCodeFileNameGenerator(),
                    DISK_CACHE_SIZE_FOR_SET_MASTER);
            discCache.setCompressFormat(type.getCompressFormat());
            discCache.setCompressQuality(100);
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)//
                    .threadPriority(Thread.NORM_PRIORITY)//
                    .threadPoolSize(getThreadCount(THREAD_POOL_TYPE.MIDDLE))
                    .denyCacheImageMultipleSizesInMemory()
                    .imageDownloader(
                            new CustomImageDownloader(context, type, NETWORK_CONNECT_TIME_OUT_MS,
                                    NETWORK_READ_TIME_OUT_MS))
                    .defaultDisplayImageOptions(getNetworkDisplayImageOptions())
                    .memoryCache(memoryCache)//
                    .diskCache(discCache)//
                    .build();
            type.setDefaultDisplayOptions(getNetworkDisplayImageOptions());
            type.getLoader().init(config);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built lazily on first use and shared by the thumb and set-master configurations and by their
     * ImageLoaderType entries.
     */
    static DisplayImageOptions networkDisplayImageOptions;

    private static DisplayImageOptions getNetworkDisplayImageOptions() {
        if (networkDisplayImageOptions == null) {
            // Integer-factor downsampling and RGB_565 (two bytes per pixel, no alpha) keep decoded
            // bitmaps small. The main_img_empty drawable is shown while an image loads.
            networkDisplayImageOptions = new DisplayImageOptions.Builder()//
                    .cacheInMemory(true)
                    .cacheOnDisk(true)//
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .resetViewBeforeLoading(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .showImageOnLoading(R.drawable.main_img_empty)
                    .build();
        }
        return networkDisplayImageOptions;
    }

    public static void applyGalleryImageLoader(Context context, MemoryCache memoryCache, ImageLoaderType type) {
        File cacheDir = getGalleryPhotoCacheDirFile(context);
        try {
            LruDiscCache discCache = new LruDiscCache(cacheDir, new HashCodeFileNameGenerator(),
                    DISK_CACHE_SIZE_FOR_GALLERY_PHOTO);
            discCache.setCompressFormat(type.getCompressFormat());
            discCache.setCompressQuality(100);

            // Gallery photos are cached in memory but not on disk, so the disk cache built above
            // is not written for display requests using these options. They are downsampled by
            // powers of two and oriented from their EXIF data.
            DisplayImageOptions galleryDisplayOptions = new DisplayImageOptions.Builder()//
                    .cacheInMemory(true)
                    .cacheOnDisk(false)//
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .resetViewBeforeLoading(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)//
                    .threadPriority(Thread.NORM_PRIORITY)//
                    .threadPoolSize(getThreadCount(THREAD_POOL_TYPE.MIDDLE))
                    .tasksProcessingOrder(QueueProcessingType.FIFO)//
                    .denyCacheImageMultipleSizesInMemory()
                    .imageDownloader(
                            new CustomImageDownloader(context, type, NETWORK_CONNECT_TIME_OUT_MS,
                                    NETWORK_READ_TIME_OUT_MS))
                    .defaultDisplayImageOptions(galleryDisplayOptions)
                    .memoryCache(memoryCache)//
                    .diskCache(discCache)//
                    .build();

            // Unlike the network policies, the gallery records its own options rather than the
            // shared network ones.
            type.setDefaultDisplayOptions(galleryDisplayOptions);
            type.getLoader().init(config);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void initJpgResourceImageLoader(Context context, MemoryCache memoryCache, ImageLoaderType type) {
        // The directory lies under the files directory, and UnlimitedDiscCache has no size limit,
        // so entries are never evicted for space.
        File cacheDir = new File(PlatformUtils.getFilesDirIntelligently(), DISK_FILE_PATH_FOR_JPG);

        UnlimitedDiscCache discCache = new UnlimitedDiscCache(cacheDir);
        discCache.setCompressFormat(type.getCompressFormat());
        discCache.setCompressQuality(100);
        // LIFO serves the most recently queued request first. No default display options are
        // configured here or recorded on the type, so the library's own defaults apply.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)//
                .threadPriority(Thread.NORM_PRIORITY)//
                .denyCacheImageMultipleSizesInMemory()
                .imageDownloader(new CustomImageDownloader(context, type))
                .tasksProcessingOrder(QueueProcessingType.LIFO)//
                .diskCache(discCache)//
                .memoryCache(memoryCache)//
                .build();
        type.getLoader().init(config);
    }

    public static void initPngResourceImageLoader(Context context, MemoryCache memoryCache, ImageLoaderType type) {
        File cacheDir = new File(PlatformUtils.getFilesDirIntelligently(), DISK_FILE_PATH_FOR_PNG);

        // The compress quality is not set here, unlike the JPG loader; the format is PNG, which
        // ignores quality.
        UnlimitedDiscCache discCache = new UnlimitedDiscCache(cacheDir);
        discCache.setCompressFormat(type.getCompressFormat());

        // resetViewBeforeLoading(false) keeps the view's current image until the new one is ready.
        // These options become the configuration default but are not recorded on the type.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(false)
                .build();

        // No thread pool size or task order is set, so both come from the library defaults.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)//
                .threadPriority(Thread.NORM_PRIORITY)//
                .denyCacheImageMultipleSizesInMemory()
                .imageDownloader(new CustomImageDownloader(context, type))
                .diskCache(discCache)//
                .defaultDisplayImageOptions(options)//
                .memoryCache(memoryCache)//
                .build();
        type.getLoader().init(config);
    }

    /**
     * Maps the core count to a column: 1 core gives singleCore, 2 gives dualCore, 3 gives
     * tripleCore, 4 gives quadCore, 5 or 6 give hexaCore, and 7 or more give octaCore. A count
     * below 1 also falls to singleCore. For example, HIGH with 6 cores gives 6.
     */
    private static int getThreadCount(THREAD_POOL_TYPE thread) {
        int threadCount;
        int processors = DeviceUtils.getCpuCoresCount();
        if (processors < 2) {
            threadCount = thread.singleCore;
        } else if (processors < 3) {
            threadCount = thread.dualCore;
        } else if (processors < 4) {
            threadCount = thread.tripleCore;
        } else if (processors < 5) {
            threadCount = thread.quadCore;
        } else if (processors < 7) {
            threadCount = thread.hexaCore;
        } else {
            threadCount = thread.octaCore;
        }

        return threadCount;
    }

}
