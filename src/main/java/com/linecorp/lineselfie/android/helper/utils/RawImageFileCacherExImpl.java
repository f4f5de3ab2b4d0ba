/*
 * Image file cache variant used to read stored original images. The inherited hooks for lazy
 * loading, loading, starting the save thread, saving and eldest-entry removal are overridden with
 * empty bodies. The constructor turns the clean-up flag off, so entries are released only on an
 * explicit request.
 */
package com.linecorp.lineselfie.android.helper.utils;

import android.graphics.Bitmap;

import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.bitmap.loader.BitmapLoader;

/**
 * 保存されている元画像を取得する用
 * 変更点
 *   保存しない
 *   全メモリリソース解放しない
 *
 */
public class RawImageFileCacherExImpl extends ImageFileCacherImpl {

    @Override
    protected void doLazyLoading() {}

    @Override
    public void load() {}

    @Override
    protected void startSaveThread() {}

    @Override
    public void save() {}

    @Override
    protected void removeEldestEntry() {}

    // 明示的に開放したい場合以外は解放しない。
    public RawImageFileCacherExImpl() {
        setCleanUpFlag(false);
    }

    @Override
    protected SafeBitmap buildSafeBitmap(String url,
            CancelledAware mismatchFinder, SafeBitmap result) {
        try {
            // Loads straight from the file path derived from the url and wraps the bitmap in a
            // SafeBitmap keyed by that url.
            SafeBitmap loadBitmap = new SafeBitmap(BitmapLoader.loadBitmap(getFilePathFromUrl(url)), url);
            result = loadBitmap;
        } catch (OutOfMemoryError ex) {
            // On OutOfMemoryError the registered memory handler, if any, gets the error. On either
            // failure the passed-in result is returned unchanged.
            ImageLogger.warn("Got oom exception", ex);
            if (memoryHandler != null) {
                memoryHandler.handleOutOfMemory(ex);
            }
        } catch (Exception e) {
            ImageLogger.warn(e);
        }
        return result;
    }

    @Override
    public boolean saveBitmap(String filePath, Bitmap bitmap) {
        // Delegates to BitmapLoader and returns its success flag.
        return BitmapLoader.saveBitmap(bitmap, filePath);
    }

}
