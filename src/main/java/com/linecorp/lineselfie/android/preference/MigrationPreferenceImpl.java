/*
 * Holds a single "needs bundle migration" flag in the "migrationPreference" SharedPreferences file
 * behind a lazily created singleton. The setter caches the flag and queues a commit on
 * HandyExecutor. The getter reads the file only while the cache is null and otherwise returns the
 * cache. setContext has to be called before the first file access.
 */
package com.linecorp.lineselfie.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

public class MigrationPreferenceImpl implements MigrationPreference {

	public static final String	PREFENECE_FILE_NAME	= "migrationPreference";
	private static final String PREF_KEY_NEED_BUNDLE_MIGRATION	= "needBundleMigration";
	public static final int		PREFERENCE_MODE		= 0;

	private static Context	context;

	private static MigrationPreferenceImpl instance;

	public static void setContext( Context context ) {
		MigrationPreferenceImpl.context = context;
	}

	public static MigrationPreferenceImpl instance() {
		if (instance == null)
			instance = new MigrationPreferenceImpl();
		return instance;
	}

    /**
     * Null until the flag is first set or read, which is what makes the getter fall back to the
     * file.
     */
    Boolean needBundleMigration;

    private MigrationPreferenceImpl() {
        // Make it to singleton
    }

    @Override
    public void setNeedBundleMigration( final boolean needBundleMigration ) {
        this.needBundleMigration = needBundleMigration;
        HandyExecutor.execute( new Runnable() {

            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences( PREFENECE_FILE_NAME, PREFERENCE_MODE );
                Editor editor = prefs.edit();
                // Unboxes the field at run time, so the most recent value set before the task runs
                // is committed.
                editor.putBoolean( PREF_KEY_NEED_BUNDLE_MIGRATION, needBundleMigration );
                editor.commit();
            }
        } );
    }

    @Override
    public boolean needBundleMigration() {
        if ( needBundleMigration == null ) {
            SharedPreferences prefs = context.getSharedPreferences( PREFENECE_FILE_NAME, PREFERENCE_MODE );
            // Defaults to true, so a migration is reported as needed until false has been stored.
            needBundleMigration = prefs.getBoolean( PREF_KEY_NEED_BUNDLE_MIGRATION, true );
        }
        return needBundleMigration;
    }
}
