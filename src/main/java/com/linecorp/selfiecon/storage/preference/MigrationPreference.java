/*
 * Holds three flags telling whether each data migration step still has to run, persisted in a
 * private SharedPreferences file and reached through a lazily created single instance. Each setter
 * records its flag in memory at once and queues the file write on HandyExecutor. Each getter reads
 * the file only on its first call and then returns the cached Boolean. setContext must run first,
 * because both paths open the file through the static context.
 */
package com.linecorp.selfiecon.storage.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

public class MigrationPreference {

    private static Context context;

    public static void setContext(Context context) {
        MigrationPreference.context = context;
    }

    private static MigrationPreference instance;

    /**
     * Singleton Method. Use this to access its method.
     */
    public static MigrationPreference instance() {
        if (instance == null){
            instance = new MigrationPreference();
        }
        return instance;
    }

    public final static String PREFENECE_FILE_NAME = "migrationPreference";
    /**
     * 0 is Context.MODE_PRIVATE.
     */
    public final static int PREFERENCE_MODE =  0;

    private final static String PREF_KEY_NEED_420_MIGRATION = "needMigrationVer420";

    private final static String PREF_KEY_NEED_430_MIGRATION = "needMigrationVer430";

    /**
     *  Need Bundle migration
     */
    private final static String PREF_KEY_NEED_BUNDLE_MIGRATION = "needMigrationVer400";

    /**
     * Null means not yet read or written in this process; the getters fill them on first use.
     */
    Boolean needMigration420;
    Boolean needMigration430;
    Boolean needMigration400;

    private MigrationPreference () {
    }

    // ----------------- for migration ----------------//

    public void setNeedMigrationVer400(final boolean needBundleMigration) {
        needMigration400 = needBundleMigration;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = context
                        .getSharedPreferences(PREFENECE_FILE_NAME, PREFERENCE_MODE);
                SharedPreferences.Editor editor = sp.edit();
                // Unlike the other preference holders, the task writes the captured final
                // parameter rather than the field, so each queued task commits exactly the value
                // of its own call.
                editor.putBoolean(PREF_KEY_NEED_BUNDLE_MIGRATION, needBundleMigration);
                editor.commit();
            }
        });
    }

    public boolean getNeedMigrationVer400() {
        if (needMigration400 == null) {
            SharedPreferences sp = context
                    .getSharedPreferences(PREFENECE_FILE_NAME, PREFERENCE_MODE);
            // A missing key counts as no migration needed for this step.
            needMigration400 = sp.getBoolean(PREF_KEY_NEED_BUNDLE_MIGRATION, false);
        }
        return needMigration400;
    }

    public void setNeedMigrationVer420(final boolean need420Migration) {
        needMigration420 = need420Migration;
        HandyExecutor.execute(new Runnable() {
            @Override public void run() {
                SharedPreferences sp = context.getSharedPreferences(PREFENECE_FILE_NAME, PREFERENCE_MODE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(PREF_KEY_NEED_420_MIGRATION, need420Migration);
                editor.commit();
            }
        });
    }

    public boolean getNeedMigrationVer420() {
        if (needMigration420 == null) {
            SharedPreferences sp = context.getSharedPreferences(PREFENECE_FILE_NAME, PREFERENCE_MODE);
            // A missing key counts as migration needed, so on a fresh file this step and the 430
            // step both report true until their setters store false.
            needMigration420 = sp.getBoolean(PREF_KEY_NEED_420_MIGRATION, true);
        }
        return needMigration420;
    }

    public void setNeedMigrationVer430(final boolean need430Migration) {
        needMigration430 = need430Migration;
        HandyExecutor.execute(new Runnable() {
            @Override public void run() {
                SharedPreferences sp = context.getSharedPreferences(PREFENECE_FILE_NAME, PREFERENCE_MODE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(PREF_KEY_NEED_430_MIGRATION, need430Migration);
                editor.commit();
            }
        });
    }

    public boolean getNeedMigrationVer430() {
        if (needMigration430 == null) {
            SharedPreferences sp = context.getSharedPreferences(PREFENECE_FILE_NAME, PREFERENCE_MODE);
            needMigration430 = sp.getBoolean(PREF_KEY_NEED_430_MIGRATION, true);
        }
        return needMigration430;
    }
}
