/*
 * Loads a typeface from the app's assets and falls back to the platform default font instead of
 * throwing.
 */
package com.linecorp.lineselfie.android.helper;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

public class TypefaceHelper {

    private static final String FONT_FOLDER_NAME = "fonts/";
    private static final String FONT_SUFFIX = ".ttf";
    
    private static final LogObject LOG = new LogObject("line-selfie");
    
    /**
     * 
     * @see android.graphics.Typeface#createFromAsset(android.content.res.AssetManager, java.lang.String)
     */
    public static Typeface createTypefaceSafely(AssetManager assetMgr, String fontFileName) {
        // Names are resolved under fonts/ and given a .ttf suffix only when it is missing: "Bold"
        // and "Bold.ttf" both become "fonts/Bold.ttf".
        StringBuilder path = new StringBuilder(FONT_FOLDER_NAME).append(fontFileName);
        if (!path.toString().endsWith(FONT_SUFFIX)) {
            path.append(FONT_SUFFIX);
        }
        String fontAssetPath = path.toString();

        Typeface tf = Typeface.DEFAULT;

        // A null AssetManager returns Typeface.DEFAULT without trying to load.
        if(assetMgr == null || StringUtils.isBlank(fontAssetPath)) {
            return tf;
        }

        // A missing or unreadable asset makes createFromAsset throw; the exception is logged as a
        // warning and Typeface.DEFAULT is returned.
        try {
            tf = Typeface.createFromAsset(assetMgr, fontAssetPath);
        } catch (Exception e) {
            LOG.warn(e);
        }

        return tf;
    }
    
}
