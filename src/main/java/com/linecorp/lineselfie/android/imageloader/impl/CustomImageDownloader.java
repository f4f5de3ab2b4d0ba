/*
 * Serves image URIs that the base downloader leaves to getStreamFromOtherSource by re-encoding a
 * bitmap already held in the memory cache of the SelfieImageLoader instance for this downloader's
 * loader type. The type is fixed at construction and picks both the loader whose cache is searched
 * and the compression format.
 */
package com.linecorp.lineselfie.android.imageloader.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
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

	private SelfieImageLoader.ImageLoaderType loaderType;

	public CustomImageDownloader(Context context, SelfieImageLoader.ImageLoaderType loaderType) {
		super(context);
		this.loaderType = loaderType;
	}

	public CustomImageDownloader(Context context, SelfieImageLoader.ImageLoaderType loaderType, int connectTimeout, int readTimeout) {
		super(context, connectTimeout, readTimeout);
		this.loaderType = loaderType;
	}

	@Override
	protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
		InputStream inputStream;
		ImageLoader loader = SelfieImageLoader.getInstance(loaderType);
		MemoryCache memCache = loader.getMemoryCache();
		// Every cached bitmap whose cache key belongs to imageUri is collected from the shared
		// memory cache.
		List<Bitmap> list = MemoryCacheUtils.findCachedBitmapsForImageUri(imageUri, memCache);
		if (list.isEmpty()) {
			// With no cached match the caller gets a zero-byte stream rather than an exception.
			inputStream = new ByteArrayInputStream(new byte[] {});
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The first match is encoded at quality 100 in the type's format, so the bytes are a
			// fresh encoding, not the original download.
			list.get(0).compress(loaderType.getCompressFormat(), 100, bos);
			byte[] bitmapdata = bos.toByteArray();
			inputStream = new ByteArrayInputStream(bitmapdata);
		}
		return inputStream;
	}
}
