/*
 * Supplies Universal Image Loader with image bytes for URIs whose scheme the base downloader does
 * not handle. It takes a bitmap already held in the loader's memory cache and re-encodes it in the
 * compress format of its ImageLoaderType. The second constructor passes network connect and read
 * timeouts through to BaseImageDownloader.
 */
package com.linecorp.selfiecon.utils.imageloader;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CustomImageDownloader extends BaseImageDownloader {

    /**
     * Decides both which loader's memory cache is searched and which format cached bitmaps are
     * re-encoded to.
     */
    private ImageLoaderType      loaderType;

    public CustomImageDownloader(Context context, ImageLoaderType loaderType) {
        super(context);
        this.loaderType = loaderType;
    }

    public CustomImageDownloader(Context context, ImageLoaderType loaderType, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
        this.loaderType = loaderType;
    }

    /**
     * Serves the bitmap already held in the memory cache for this URI, re-encoded with the loader's format;
     * an empty stream if none is cached.
     */
    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {

        ImageLoader loader = SelficonImageLoader.getInstance(loaderType);
        MemoryCache memCache = loader.getMemoryCache();
        List<Bitmap> list = MemoryCacheUtils.findCachedBitmapsForImageUri(imageUri, memCache);
        ByteArrayInputStream stream;
        // A cache miss yields a zero-length stream rather than null or an exception.
        if (list.isEmpty()) {
            stream = new ByteArrayInputStream(new byte[0]);
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Only the first matching bitmap is used. Quality 100 is the maximum for compress, and
            // PNG ignores it.
            list.get(0).compress(loaderType.getCompressFormat(), 100, bos);
            byte[] bitmapdata = bos.toByteArray();

            stream = new ByteArrayInputStream(bitmapdata);
        }
        return stream;
    }
}
