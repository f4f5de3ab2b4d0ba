/*
 * Runs one-time migration steps when the installed app version differs from the version code saved
 * in preferences. checkVersionUpdate opens the database and reads the current code through
 * DeviceUtils. It compares that code with the stored one and, on a real upgrade, calls
 * onVersionUpdated before saving the new code. DeviceUtils.setContext must have been called first,
 * because the current code is read through its static context.
 */
package com.linecorp.lineselfie.android.helper;

import android.content.Context;

import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.db.dao.KeyValueDao;
import com.linecorp.lineselfie.android.helper.utils.DeviceUtils;
import com.linecorp.lineselfie.android.preference.BasicPreference;
import com.linecorp.lineselfie.android.preference.BasicPreferenceImpl;
import com.linecorp.lineselfie.android.preference.CameraPreferenceAsyncImpl;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

/** バージョンをアップデートした際の処理を行う。 */
public class VersionUpdateHelper {
    private static final LogObject LOG = new LogObject("line-selfie");

    private static Context context;

    private static VersionUpdateHelper instance;
    public static void setContext(Context context) {
        VersionUpdateHelper.context = context;
    }
    
    /** バージョン管理は1.0.0から */
    public static final int VERSION_CODE_1_0_0 = 0;
    /** versionCode:3(version:"1.1.0") */
    public static final int VERSION_CODE_1_1_0 = 3;
    /** versionCode:4(version:"1.2.0") */
    public static final int VERSION_CODE_1_2_0 = 4;
    /** versionCode:8(version:"3.0.0") */
    public static final int VERSION_CODE_3_0_0 = 8;

    /**
     * Set at the start of each check and read by onVersionUpdated for its range test.
     */
    int curVersionCode = 0;

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static VersionUpdateHelper instance() {
        if (instance == null) {
            instance = new VersionUpdateHelper();
        }
        return instance;
    }
    private VersionUpdateHelper() {
    }
    
    // check & execute update
    public void checkVersionUpdate() {
        DBContainer db = new DBContainer();
        BasicPreference pref = BasicPreferenceImpl.instance();
        try {
            if (AppConfig.isDebug()) {
                LOG.debug("=== checkVersionUpdate BEGIN ===");
            }
            // DB
            db.doLazyLoad();
            
            // check
            curVersionCode = DeviceUtils.getAppVersionCode();
            
            KeyValueDao     dao = db.keyValueDao;
            
            int oldVersionCode = pref.getLatestAppVersionCode();
            // Equal codes mean this launch is not the first since the last upgrade, so nothing
            // runs.
            if (oldVersionCode == curVersionCode) {
                // バージョンアップしていない（２回目以降）
                return;
            }
            
            // A stored code of 0 is treated as a fresh install: the current code is saved and no
            // migration runs.
            if (oldVersionCode == 0) {
                // アプリインストール時のバージョンアップチェック
                pref.setLatestAppVersionCode(curVersionCode);
                return;
            }
            
            // バージョンアップした
            onVersionUpdated(oldVersionCode, dao);
            
            // 次回のアップデートチェック用にバージョンコードを保存する
            pref.setLatestAppVersionCode(curVersionCode);
        } catch (Exception ex) { 
            // The new code is saved only after onVersionUpdated returns, so an exception during
            // migration is logged here and leaves the old code stored, and the next check runs the
            // migration again.
            LOG.warn(ex);
        } finally {
            // Runs on every path, including the two early returns, so the database is always
            // closed.
            db.close();
            
            if (AppConfig.isDebug()) {
                LOG.debug("=== checkVersionUpdate END ===");
            }
        }
    }

    private void onVersionUpdated(int oldVersionCode, KeyValueDao dao) {
        if (AppConfig.isDebug()) {
            LOG.info(String.format("onVersionUpdated oldVersionCode(%d) -> curVersionCode (%d)",
                    oldVersionCode, curVersionCode));
        }
        
        // Runs on every upgrade, whatever the old version was.
        BasicPreferenceImpl.instance().resetInitialStickerPosition();
        
        // Only upgrades that cross 1.2.0 (code 4) set the gallery mark: 3 to 8 sets it, 4 to 8
        // does not.
        if (oldVersionCode < VERSION_CODE_1_2_0 && curVersionCode >= VERSION_CODE_1_2_0) {
            CameraPreferenceAsyncImpl.instance().setGalleryNewMark(true);
        }
    }
}
