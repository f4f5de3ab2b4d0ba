/*
 * Stand-in for the maker's common image library's platform helpers (not served by any registry):
 * the app's file and cache folders, from the Context that setContext gives. The "intelligent"
 * ones take the external storage folder when external storage is mounted, else the internal one.
 */
package jp.quatenex.common.android.image;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PlatformUtils {

    private static Context context;

    public static class CacheDirInfo {
        public final File dir;

        CacheDirInfo(File dir) {
            this.dir = dir;
        }
    }

    public static void setContext(Context newContext) {
        context = newContext;
    }

    public static File getInternalFilesDir() {
        return context.getFilesDir();
    }

    public static File getExternalFilesDir() {
        return context.getExternalFilesDir(null);
    }

    public static File getFilesDirIntelligently() {
        File dir = isExternalStorageMounted() ? context.getExternalFilesDir(null) : null;
        return dir != null ? dir : context.getFilesDir();
    }

    public static File getCacheDirIntelligently() {
        return getCacheDirInfoIntelligently().dir;
    }

    public static CacheDirInfo getCacheDirInfoIntelligently() {
        File dir = isExternalStorageMounted() ? context.getExternalCacheDir() : null;
        return new CacheDirInfo(dir != null ? dir : context.getCacheDir());
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
