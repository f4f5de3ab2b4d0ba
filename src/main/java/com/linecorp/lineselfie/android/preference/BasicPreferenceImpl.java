/*
 * Keeps the general settings in the "basicSettings" SharedPreferences file behind a lazily created
 * singleton with an in-memory field per setting. Each setter first stores the value in its field
 * and then hands a commit of that key to HandyExecutor.execute. Each getter reads the file only
 * while its field is still unset (null, a negative position, or a count of 0 or less), keeps the
 * result in the field, and returns the field from then on. Because getters answer from the field,
 * a value set in this process is seen at once, whenever the queued commit runs. setContext must be
 * called before any accessor, because every file access goes through the static context.
 */
package com.linecorp.lineselfie.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class BasicPreferenceImpl implements BasicPreference {

    public static final String PREF_KEY_BGM_ENABLED = "bgmEnabled";

    public static final String PREF_KEY_FIRST_INSTANCED = "firstInstanced";

    private static final String PREF_KEY_VIEW_PAGER_TYPE = "prefKeyViewPagerType";

    public static final String PREF_KEY_LATEST_VERSION = "latestVersion";

    public static final String PREF_KEY_LATEST_APP_VERSION_CODE = "latestVersionCode";

    public static final String PREF_KEY_EDIT_SCREEN_COUNT = "prefKeyEditScreenCount";

    public static final String PREF_KEY_INITIAL_STICKER_POSITION = "prefKeyLatestVersion";

    public static final String PREF_KEY_PUSH_NOTIFICATION = "prefKeyPushNotification";

    private static final String PREF_KEY_NEED_MIGRATION = "prefKeyMigration";

    /**
     * Used both as the default when no position is stored and as the value written by
     * resetInitialStickerPosition.
     */
    private static final int VIEW_PAGER_FIRST_SHOWN_POSITION = 0;

    /**
     * Passed as the getSharedPreferences mode; 0 is the value of Context.MODE_PRIVATE.
     */
    private static final int PREFERENCE_MODE = 0;

    public static final String PREFERENCE_FILE_NAME = "basicSettings";

    /**
     * Shared by every accessor and by the queued tasks; if it is still null, the first file access
     * throws NullPointerException.
     */
    private static Context context;

    private static BasicPreferenceImpl instance;

    private static final LogObject LOG = new LogObject("line-selfie");

    public static void setContext( Context context ) {
        BasicPreferenceImpl.context = context;
    }

    /**
     * Created on the first call and reused afterwards; the private constructor leaves this method
     * as the only way to get an instance.
     */
    public static BasicPreferenceImpl instance() {
        if ( instance == null )
            instance = new BasicPreferenceImpl();
        return instance;
    }

    /**
     * A null in any of these boxed fields means "not loaded yet", so the matching getter falls
     * back to the file.
     */
    Boolean selfieInstancedFirst;
    Boolean bgmEnabled;
    String latestVersion;
    Integer latestAppVersionCode;
    /**
     * Any negative value marks the position as not loaded, so getInitialStickerPosition reads the
     * file; setting a negative position therefore also forces a reload on the next get.
     */
    int initialPosition = -1;
    Boolean pushNotification;
    /**
     * Doubles as the not-loaded marker: a value of 0 or less makes getEditScreenCount read the
     * file again.
     */
    int editScreenCount = 0;
    Boolean viewPagerType;
    Boolean needMigration;

    private BasicPreferenceImpl() {
        // Make it to singleton
    }

    @Override
    public void setSelfieInstancedFirst( final boolean selfieInstancedFirst ) {
        // Set before the task is queued, so isSelfieInstancedFirst returns the new value
        // immediately.
        this.selfieInstancedFirst = selfieInstancedFirst;
        HandyExecutor.execute( new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, PREFERENCE_MODE );
                Editor editor = prefs.edit();
                // Reads the field when the task runs, not the argument, and unboxes it into
                // putBoolean.
                editor.putBoolean( PREF_KEY_FIRST_INSTANCED, BasicPreferenceImpl.this.selfieInstancedFirst );
                editor.commit();
            }
        } );
    }

    @Override
    public boolean isSelfieInstancedFirst() {
        if ( selfieInstancedFirst == null ) {
            SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, PREFERENCE_MODE );
            // Defaults to true when the key is absent, so a fresh install reports a first launch
            // until false is stored.
            selfieInstancedFirst = prefs.getBoolean( PREF_KEY_FIRST_INSTANCED, true );
        }
        return selfieInstancedFirst;
    }

    @Override
    public void setBgmEnabled( final boolean bgmEnabled ) {
        this.bgmEnabled = bgmEnabled;
        HandyExecutor.execute( new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, PREFERENCE_MODE );
                Editor editor = prefs.edit();
                editor.putBoolean( PREF_KEY_BGM_ENABLED, BasicPreferenceImpl.this.bgmEnabled );
                editor.commit();
            }
        } );
    }

    @Override
    public boolean isBgmEnabled() {
        if ( bgmEnabled == null ) {
            SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, PREFERENCE_MODE );
            // Background music defaults to on when nothing has been stored.
            bgmEnabled = prefs.getBoolean( PREF_KEY_BGM_ENABLED, true );
        }
        return bgmEnabled;
    }

    @Override
    public void setLatestVersion( final String version ) {
        this.latestVersion = version;
        HandyExecutor.execute( new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, PREFERENCE_MODE );
                Editor editor = prefs.edit();
                // Writes the field's value at the time the task runs, so two quick calls can both
                // commit the later version.
                editor.putString( PREF_KEY_LATEST_VERSION, latestVersion );
                editor.commit();
            }
        } );
    }

    @Override
    public String getLatestVersion() {
        if ( latestVersion == null ) {
            SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, PREFERENCE_MODE );
            // "0.0.0" is returned when no version has been stored.
            latestVersion = prefs.getString( PREF_KEY_LATEST_VERSION, "0.0.0" );
        }
        return latestVersion;
    }

    @Override
    public void setLatestAppVersionCode( final int versionCode ) {
        this.latestAppVersionCode = versionCode;
        // The call is logged only in debug builds, as reported by AppConfig.isDebug.
        if ( AppConfig.isDebug() ) {
            LOG.debug( "setLatestAppVersionCode " + versionCode );
        }

        HandyExecutor.execute( new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, PREFERENCE_MODE );
                Editor editor = prefs.edit();
                // The boxed field is unboxed here; it was set just before the task was queued, so
                // it is non-null.
                editor.putInt( PREF_KEY_LATEST_APP_VERSION_CODE, latestAppVersionCode );
                editor.commit();
            }
        } );
    }

    @Override
    public int getLatestAppVersionCode() {
        if ( latestAppVersionCode == null ) {
            SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, PREFERENCE_MODE );
            // Defaults to 0 when no version code has been stored; the value is logged in debug
            // builds on every call, not only on the first load.
            latestAppVersionCode = prefs.getInt( PREF_KEY_LATEST_APP_VERSION_CODE, 0 );
        }
        if ( AppConfig.isDebug() ) {
            LOG.debug( "getLatestAppVersionCode " + latestAppVersionCode );
        }
        return latestAppVersionCode;
    }

    @Override
    public void resetInitialStickerPosition() {
        // Keeping 0 in memory makes the next getInitialStickerPosition return 0 at once, before
        // the queued write below has finished.
        this.initialPosition = VIEW_PAGER_FIRST_SHOWN_POSITION;
        HandyExecutor.execute( new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, PREFERENCE_MODE );
                Editor editor = prefs.edit();
                editor.putInt( PREF_KEY_INITIAL_STICKER_POSITION, VIEW_PAGER_FIRST_SHOWN_POSITION );
                editor.commit();
            }
        } );
    }

    @Override
    public void setInitialStickerPosition( final int position ) {
        // The cached position is returned by getInitialStickerPosition without a file read, as
        // long as it is not negative.
        this.initialPosition = position;
        HandyExecutor.execute( new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, PREFERENCE_MODE );
                Editor editor = prefs.edit();
                // Writes the field at run time, so a later reset or set before the task runs
                // changes what is committed.
                editor.putInt( PREF_KEY_INITIAL_STICKER_POSITION, initialPosition );
                editor.commit();
            }
        } );
    }

    @Override
    public int getInitialStickerPosition() {
        // Example: a new process starts with -1, so the file is read; if nothing was stored, 0 is
        // cached and returned.
        if ( initialPosition < 0 ) {
            SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, PREFERENCE_MODE );
            initialPosition = prefs.getInt( PREF_KEY_INITIAL_STICKER_POSITION, VIEW_PAGER_FIRST_SHOWN_POSITION );
        }
        return initialPosition;
    }

    @Override
    public void incrementEditScreenCount() {
        // Loads the persisted count first, so the increment continues from the stored value.
        // Example: the file holds 3 and the field is 0 in a new process, so getEditScreenCount
        // reads 3, the field becomes 4, and 4 is committed.
        editScreenCount = getEditScreenCount();
        editScreenCount++;
        HandyExecutor.execute( new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, PREFERENCE_MODE );
                Editor editor = prefs.edit();
                // The field is read when the task runs, so two quick increments from 4 may both
                // commit 6.
                editor.putInt( PREF_KEY_EDIT_SCREEN_COUNT, editScreenCount );
                editor.commit();
            }
        } );
    }

    @Override
    public int getEditScreenCount() {
        // A count of 0 or less is treated as not loaded and is re-read on every call; a stored 0
        // keeps the field at 0.
        if ( editScreenCount <= 0 ) {
            SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, PREFERENCE_MODE );
            editScreenCount = prefs.getInt( PREF_KEY_EDIT_SCREEN_COUNT, 0 );
        }
        return editScreenCount;
    }

    @Override
    public boolean getPushNotification() {
        if ( pushNotification == null ) {
            SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, PREFERENCE_MODE );
            // Push notifications default to enabled when the key is absent.
            pushNotification = prefs.getBoolean( PREF_KEY_PUSH_NOTIFICATION, true );
        }
        return pushNotification.booleanValue();
    }

    @Override
    public void setPushNotification( final boolean enabled ) {
        // Unlike the other setters, this one commits the captured argument and sets the cache
        // after queueing the task; the getter still returns the new value from the cache.
        HandyExecutor.execute( new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, PREFERENCE_MODE );
                Editor editor = prefs.edit();
                editor.putBoolean( PREF_KEY_PUSH_NOTIFICATION, enabled );
                editor.commit();
            }
        } );
        pushNotification = enabled;
    }

    @Override
    public boolean needMigration() {
        if ( needMigration == null ) {
            SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, PREFERENCE_MODE );
            // Defaults to true, so migration is reported as needed until false has been stored.
            needMigration = prefs.getBoolean( PREF_KEY_NEED_MIGRATION, true );
        }
        return needMigration.booleanValue();
    }

    @Override
    public void setNeedMigration( final boolean needMigration_ ) {
        needMigration = needMigration_;

        HandyExecutor.execute( new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, PREFERENCE_MODE );
                Editor editor = prefs.edit();
                // Commits the captured argument rather than the field, so each queued task writes
                // exactly the value of its own call.
                editor.putBoolean( PREF_KEY_NEED_MIGRATION, needMigration_ );
                editor.commit();
            }
        } );

    }

    @Override
    public boolean getViewPagerType() {
        if ( viewPagerType == null ) {
            SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, PREFERENCE_MODE );
            // Defaults to false; true is the value callers pass to setViewPagerType as singleView.
            viewPagerType = prefs.getBoolean( PREF_KEY_VIEW_PAGER_TYPE, false );
        }
        return viewPagerType;
    }

    @Override
    public void setViewPagerType( boolean singleView ) {
        this.viewPagerType = singleView;
        HandyExecutor.execute( new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, PREFERENCE_MODE );
                Editor editor = prefs.edit();
                // Unboxes the field at run time, so the last value set before the task runs is
                // what gets committed.
                editor.putBoolean( PREF_KEY_VIEW_PAGER_TYPE, viewPagerType );
                editor.commit();
            }
        } );

    }
}
