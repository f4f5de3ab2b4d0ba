package com.linecorp.common.image.filter;

import android.graphics.Bitmap;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;

/**
 * Java Code is most simple code, because most of image process functions are done by C++
 */
public class HandyImageFilter {

    protected static final LogObject LOG = new LogObject("njapp_native");

    static {
        // A failed load is only printed, so the class still initialises; calling
        // nativeRetinexFilter afterwards then throws UnsatisfiedLinkError.
        try{
            System.loadLibrary("handy_image_filter");
        }
        catch( UnsatisfiedLinkError e ){
            System.out.println("JNI Can't load handy_image_filter.so");
        }
    }

    /**
     * @param  bmp           the result image of this function is saved in bmp.
     * @param  brightWeight  the resulting image will be brighter when bigger weight.
     *
     * @return               return true when all process is successfully done. otherwise, return false
     */
    public static boolean retinexFilter( Bitmap bmp, float brightWeight ){
        // Only ARGB_8888 bitmaps are accepted. This is checked before any native work, because the
        // native filter writes its result into bmp.
        AssertException.assertTrue( Bitmap.Config.ARGB_8888.equals( bmp.getConfig() ) );
        boolean bRet = false;

        HandyProfiler handyProfiler = new HandyProfiler(LOG);
        try {
            // These tuning values are fixed here. Only brightWeight comes from the caller.
            int kSmall = 9;
            int kMid = 33;
            int kLarge = 129;
            float gAverage = 0.2f;
            float gAmplify = 0.1f;
            float lowClip = 0.7f;
            bRet = nativeRetinexFilter(bmp, kSmall, kMid, kLarge, gAverage, gAmplify, lowClip, brightWeight);
            return bRet;
        } finally {
            // This runs in finally, so in debug builds the timing is logged even when the native
            // call throws. In that case bRet is still false.
            if ( AppConfig.isDebug() ) {
                handyProfiler.tockWithInfo("HandyImageFilter.retinexFilter : " + bRet);
            }
        }
    }

    // call native retinex function
    static native boolean nativeRetinexFilter(Bitmap bmp, int kSmall, int kMid, int kLarge, float gAverage, float gAmplify, float lowClip, float brightWeight);
}
