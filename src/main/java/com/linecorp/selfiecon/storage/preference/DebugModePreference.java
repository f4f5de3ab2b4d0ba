/*
 * Keeps a set of debug switches and two integer sizes in one private SharedPreferences file,
 * reached through a lazily created single instance. Each setter stores its value in a nullable
 * in-memory field at once and hands the file write to HandyExecutor as a Runnable. Each getter
 * reads the file only while its field is still null, and after that keeps returning the field. The
 * static context must be set through setContext before any getter runs or any queued write
 * executes, because both open the file through it. Defaults apply only when a key has never been
 * written.
 */
package com.linecorp.selfiecon.storage.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

public class DebugModePreference {

    /**
     * Shared by every getter and every queued write; if it is still null when either one uses it,
     * the call throws a NullPointerException.
     */
    private static Context context;

    public static void setContext(Context context) {
        DebugModePreference.context = context;
    }

    public final static String PREF_KEY_SILENT_MODE = "silentMode";
    public final static String PREF_KEY_SHOW_FACE_SKIN_RECT = "showFaceSkinRect";
    public final static String PREF_KEY_DETAIL_STICKER_VALIDATION = "detailStickerValidation";
    public final static String PREF_KEY_SHOW_NCLICK_STATUS = "showNclickStatsu";
    public final static String PREF_KEY_SHOW_PUSH_INFO = "showPushInfo";

    public final static String PREF_KEY_CACHE_SIZE_THUMB = "cacheSizeForThumb";
    public final static String PREF_KEY_CACHE_SIZE_SMALL_ZIP = "cacheSizeForSmallZip";


    /**
     * A null field means that key has not been read or written in this process yet; no code here
     * sets a field back to null, so later changes made to the file by other code are not seen.
     */
    private Boolean cachedSlientMode = null;
    private Boolean cachedShowFaceSkinRect = null;
    private Boolean cachedDetailStickerValidationMode = null;
    private Boolean showNclickStatus = null;
    private Boolean showPushInfo = null;
    private Integer cachedThumbCacheSize = null;
    private Integer cachedSmallZipCacheSize = null;

    /**
     * All seven keys live in this one file, which is opened in private mode on every read and
     * every queued write.
     */
    private final static String PREFERENCE_FILE_NAME = "debugModeSettings";

    private static DebugModePreference instance;
    /**
     * Built on the first call and reused after that; the constructor is private, so this is the
     * only way to get an instance.
     */
    public static DebugModePreference instance() {
        if (instance == null){
            instance = new DebugModePreference();
        }
        return instance;
    }

    private DebugModePreference() {
    }

    /**
     * @param silentMode    true if this app is in silentMode
     */
    public void setSilentMode(boolean silentMode) {
        // Set before queuing the write so that a call to isSilentMode right after this returns the
        // new value even if the commit has not run yet.
        cachedSlientMode = silentMode;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = context
                        .getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Reads the field when the task runs rather than the parameter, so if a second
                // call changes the field before this task runs, the later value is what gets
                // committed.
                editor.putBoolean(PREF_KEY_SILENT_MODE, cachedSlientMode);
                // commit writes synchronously inside the task, and its boolean result is ignored.
                editor.commit();
            }
        });
    }

    public boolean isSilentMode() {
        // Only the first call reads the file; with no stored value silent mode defaults to true,
        // so a fresh file reports silent mode on.
        if (cachedSlientMode == null) {
            SharedPreferences sp = context
                    .getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            cachedSlientMode = sp.getBoolean(PREF_KEY_SILENT_MODE, true);
        }
        return cachedSlientMode;
    }

    public void setShowFaceSkinRect(boolean showFaceSkinRect) {
        cachedShowFaceSkinRect = showFaceSkinRect;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = context
                        .getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(PREF_KEY_SHOW_FACE_SKIN_RECT, cachedShowFaceSkinRect);
                editor.commit();
            }
        });
    }

    public boolean isShowFaceSkinRect() {
        if (cachedShowFaceSkinRect == null) {
            SharedPreferences sp = context
                    .getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            // Defaults to false, unlike silent mode and detail validation, which default to true.
            cachedShowFaceSkinRect = sp.getBoolean(PREF_KEY_SHOW_FACE_SKIN_RECT, false);
        }
        return cachedShowFaceSkinRect;
    }

    public void setDetailStickerValidationMode(boolean validationMode) {
        cachedDetailStickerValidationMode = validationMode;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = context
                        .getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(PREF_KEY_DETAIL_STICKER_VALIDATION, cachedDetailStickerValidationMode);
                editor.commit();
            }
        });
    }

    public boolean isDetailStickerValidationMode() {
        if (cachedDetailStickerValidationMode == null) {
            SharedPreferences sp = context
                    .getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            // Defaults to true when nothing has been stored for this key.
            cachedDetailStickerValidationMode = sp.getBoolean(PREF_KEY_DETAIL_STICKER_VALIDATION, true);
        }
        return cachedDetailStickerValidationMode;
    }

    public void setShowNclickStatus(boolean show) {
        showNclickStatus = show;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = context
                        .getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Stored under the key string exactly as declared in PREF_KEY_SHOW_NCLICK_STATUS;
                // changing that string would leave earlier saved values unread.
                editor.putBoolean(PREF_KEY_SHOW_NCLICK_STATUS, showNclickStatus);
                editor.commit();
            }
        });
    }

    public boolean isShowNclickStatus() {
        if (showNclickStatus == null) {
            SharedPreferences sp = context
                    .getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            showNclickStatus= sp.getBoolean(PREF_KEY_SHOW_NCLICK_STATUS, false);
        }
        return showNclickStatus;
    }

    public void setShowPushInfo(boolean show) {
        showPushInfo = show;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(PREF_KEY_SHOW_PUSH_INFO, showPushInfo);
                editor.commit();
            }
        });
    }

    public boolean isShowPushInfo() {
        if (showPushInfo == null) {
            SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            showPushInfo = sp.getBoolean(PREF_KEY_SHOW_PUSH_INFO, false);
        }
        return showPushInfo;
    }

    /**
     * Despite the image in the method name, this sets the thumb field and writes the thumb key.
     */
    public void setCacheSizeForImage(int thumbCacheSize) {
        cachedThumbCacheSize = thumbCacheSize;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(PREF_KEY_CACHE_SIZE_THUMB, cachedThumbCacheSize);
                editor.commit();
            }
        });
    }

    public Integer getCacheSizeForImage() {
        if (cachedThumbCacheSize == null) {
            SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            // Falls back to 80 when unset, and the value is returned as is with no range check;
            // the Integer is never null once this line has run.
            cachedThumbCacheSize = sp.getInt(PREF_KEY_CACHE_SIZE_THUMB, 80);
        }
        return cachedThumbCacheSize;
    }

    public void setCacheSizeForZip(int setMasterCacheSize) {
        cachedSmallZipCacheSize = setMasterCacheSize;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(PREF_KEY_CACHE_SIZE_SMALL_ZIP, cachedSmallZipCacheSize);
                editor.commit();
            }
        });
    }

    public Integer getCacheSizeForZip() {
        if (cachedSmallZipCacheSize == null) {
            SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            // Falls back to 20 when unset; as with the thumb size, a setter call replaces the
            // cached value before its write is committed.
            cachedSmallZipCacheSize = sp.getInt(PREF_KEY_CACHE_SIZE_SMALL_ZIP, 20);
        }
        return cachedSmallZipCacheSize;
    }


}
