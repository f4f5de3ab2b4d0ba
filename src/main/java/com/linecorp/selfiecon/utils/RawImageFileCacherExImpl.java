/*
 * An image file cacher that decodes bitmaps straight from their cached files and writes bitmaps to
 * given paths, on top of ImageFileCacherImpl.
 */
package com.linecorp.selfiecon.utils;

import android.graphics.Bitmap;

import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.bitmap.loader.BitmapLoader;

public class RawImageFileCacherExImpl extends ImageFileCacherImpl {

	// Disk metadata loading, saving and eviction are disabled for this cacher.
	protected void doLazyLoading() {
	}
	
	public void load() {
	}
	
	public void save() {
	}
	
	protected void startSaveThread() {
	}
	
	protected void removeEldestEntry() {
	}
	
	public RawImageFileCacherExImpl() {
		super.setCleanUpFlag(false);
	}
    
    /**
     * Decodes the file mapped from the url into a new SafeBitmap. On any failure it returns the
     * passed-in sbitmap unchanged, and an out-of-memory error is also handed to memoryHandler when
     * one is set.
     */
    protected SafeBitmap buildSafeBitmap(String url, CancelledAware cancelledAware,
            SafeBitmap sbitmap) {
        try {
            Bitmap bitmap = BitmapLoader.loadBitmap(getFilePathFromUrl(url));
            sbitmap = new SafeBitmap(bitmap, url);
        } catch (OutOfMemoryError e) {
            ImageLogger.warn("Got oom exception", e);
            if (memoryHandler != null) {
            	memoryHandler.handleOutOfMemory(e);
            }
        } catch (Exception e) {
            ImageLogger.warn(e);
        }
        return sbitmap;
    }
    
    public boolean saveBitmap(String fileName, Bitmap bitmap) {
        return BitmapLoader.saveBitmap(bitmap, fileName);
    }
}
