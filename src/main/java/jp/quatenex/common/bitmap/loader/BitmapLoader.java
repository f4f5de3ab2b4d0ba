package jp.quatenex.common.bitmap.loader;

import android.graphics.Bitmap;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.RawImageUtils;

public class BitmapLoader {

    protected static final LogObject LOG = new LogObject("njapp_native");
    
    /**
     * Volatile because it is read without the lock in saveBitmap and loadBitmap, while only init
     * and processError write it.
     */
    private static volatile boolean inited = false;
    
    /**
     * Bitmap을 파일로 저장합니다.
     * 
     * 네이티브 라이브러리를 로딩할 수 없으면 RawImageUtils로 저장합니다.
     * bmp파라미터는 ARGB_8888 포맷이어야 합니다.
     * 
     * @param bmp 저장하려는 Bitmap 이미지
     * @param filePath 저장할 파일의 경로
     * @return 저장에 성공하면 true, 아니면 false.
     */
    public static boolean saveBitmap(Bitmap bmp, String filePath) {
        boolean result = false;
        // While the library keeps failing to load, every call retries init and then falls back to
        // RawImageUtils.
        if (!inited) {
            init();
            if (!inited) {
                return RawImageUtils.saveBitmap(filePath, bmp);
            }
        }
        
        // Only the native path checks for ARGB_8888; the RawImageUtils fallback does not.
        AssertException.assertTrue(Bitmap.Config.ARGB_8888.equals(bmp.getConfig()));

        HandyProfiler profiler = new HandyProfiler(LOG);
        try {
            result = nativeSaveBitmap(bmp, filePath);
        } finally {
            if (AppConfig.isDebug()) {
                profiler.tockWithInfo("BitmapLoader.saveBitmap" + " : " + result);
            }
        }
        return result;
    }

    /** 
     * 파일에서 Bitmap을 읽어들입니다.
     * 네이티브 라이브러리를 로딩할 수 없으면 RawImageUtils로 읽어들입니다.
     * 
     * @param filePath 로딩할 파일의 경로
     * @return 읽어들인 Bitmap 이미지
     */
    public static Bitmap loadBitmap(String filePath) {
        if (!inited) {
            init();
            if (!inited) {
                return RawImageUtils.loadBitmapSafely(filePath);
            }
        }
        HandyProfiler profiler = new HandyProfiler(LOG);
        try {
            return nativeLoadBitmap(filePath);
        } finally {
            if (AppConfig.isDebug()) {
                profiler.tockWithDebug("BitmapLoader." + "loadBitmapForConfirmView");
            }
        }
    }
    
    /**
     * ARGB_8888 포맷의 width x height bitmap을 안전하게 생성한다.
     * 단 예외 상황이 발생하면 null을 반환한다. 
     * 
     * @param width bitmap's width
     * @param height bitmap's height
     * @return bitmap
     */
    public static Bitmap createBitmap(final int width, final int height) {
        Bitmap bitmap = null;
        
        try {
            // An invalid size such as 0 by 100, or running out of memory, yields null instead of
            // an exception.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            LOG.warn("Got oom exception", e);
        } catch (Exception e) {
            LOG.warn("Got exception", e);
        }
        
        return bitmap;
    }
    
    static native boolean nativeSaveBitmap(Bitmap bmp, String filePath);
    static native Bitmap nativeLoadBitmap(String filePath);
    
    static synchronized void init() {
        // Another thread may have loaded the library while this one waited for the lock.
        if (inited) return;
        HandyProfiler profiler = new HandyProfiler(ImageLogger.LOG);
        try {
            System.loadLibrary("bitmap_loader");
            inited = true;
        } catch (Throwable e) {
            processError(e);
        } finally {
            profiler.tockWithInfo("load bitmap_loader.so");
        }
    }
    
    static void processError(Throwable e) {
        LOG.warn(e);
        inited = false;
    }
}
