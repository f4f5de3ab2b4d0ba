/*
 * Keeps a few app-wide settings in the basicSettings SharedPreferences file behind a lazily
 * created singleton. setContext must be called before any getter or setter, because every read and
 * every queued write resolves the file through the static context. Each value is cached in a boxed
 * field where null means not loaded yet: getters read the file once and then serve the cache.
 * Setters hand the file write to HandyExecutor inside a Runnable; most update the cache at once,
 * but the version-4.0 install time is cached only inside its Runnable.
 */
package com.linecorp.selfiecon.storage.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

import java.util.Date;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class BasicPreference {

    private final static LogObject LOG = new LogObject("ycon");

    /**
     * Static so that every queued Runnable reaches it; while it is still null, any file access
     * throws NullPointerException.
     */
    private static Context context;
    private static BasicPreference instance;

    public static final String PREFERENCE_FILE_NAME = "basicSettings";
    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private static final int PREFERENCE_MODE = Context.MODE_PRIVATE;

    public static final String PREF_KEY_FIRST_INSTANCED = "firstInstanced";
    public static final String PREF_KEY_LATEST_APP_VERSION_CODE = "latestVersionCode";
    public static final String PREF_KEY_LATEST_VERSION = "latestVersion";
    public static final String PREF_KEY_PUSH_NOTIFICATION = "prefKeyPushNotification";
    public static final String PREF_KEY_VERSION_400_INSTALL_TIME = "prefKeyVersion400InstallTime";

    /**
     * Boxed types so that null can mean the value has not been read from the file yet.
     */
    Boolean selfieInstancedFirst;
    Integer latestAppVersionCode;
    String latestVersion;

    Boolean pushNotification;

    Date version400InstallDate;

    // instance()를 사용하기 전에 여기서 컨텍스트를 설정해야 한다
    public static void setContext(Context context) {
        BasicPreference.context = context;
    }

    public static BasicPreference instance() {
        if (instance == null) {
            instance = new BasicPreference();
        }
        return instance;
    }

    private BasicPreference() {
    }

    public void setSelfieInstancedFirst(final boolean isFirst) {
        selfieInstancedFirst = isFirst;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
                SharedPreferences.Editor editor = preference.edit();
                // Writes the field as it is when the Runnable runs, not the argument, so two quick
                // calls may both store the later value.
                editor.putBoolean(PREF_KEY_FIRST_INSTANCED, selfieInstancedFirst);
                editor.commit();
            }
        });
    }

    public boolean isSelfieInstancedFirst() {
        if (selfieInstancedFirst == null) {
            // With nothing stored the default is true, so this returns true until false has been
            // written.
            selfieInstancedFirst = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE).getBoolean(PREF_KEY_FIRST_INSTANCED, true);
        }
        return selfieInstancedFirst;
    }

    public void setLatestAppVersionCode(final int appVersionCode) {
        latestAppVersionCode = appVersionCode;
        if (AppConfig.isDebug()) LOG.debug("setLatestAppVersionCode " + appVersionCode);
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
                SharedPreferences.Editor editor = preference.edit();
                editor.putInt(PREF_KEY_LATEST_APP_VERSION_CODE, latestAppVersionCode);
                editor.commit();
            }
        });
    }

    public int getLatestAppVersionCode() {
        if (latestAppVersionCode == null) {
            // 0 is returned and cached when no code has been stored yet.
            latestAppVersionCode = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE).getInt(PREF_KEY_LATEST_APP_VERSION_CODE, 0);
        }

        if (AppConfig.isDebug()) LOG.debug("getLatestAppVersionCode " + latestAppVersionCode);

        return latestAppVersionCode;
    }

    public void setLatestVersion(final String version) {
        latestVersion = version;

        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
                SharedPreferences.Editor editor = preference.edit();
                editor.putString(PREF_KEY_LATEST_VERSION, latestVersion);
                editor.commit();
            }
        });
    }

    public String getLatestVersion() {
        if (latestVersion == null) {
            // "0.0.0" is the default when nothing is stored.
            latestVersion = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE).getString(PREF_KEY_LATEST_VERSION, "0.0.0");
        }
        return latestVersion;
    }

    /**
     * 푸시알림 설정을 가져온다
     */
    public boolean getPushNotification() {
        if (pushNotification == null) {
            SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
            pushNotification = preference.getBoolean(PREF_KEY_PUSH_NOTIFICATION, true);
        }
        return pushNotification;
    }

    /**
     * UI Thread 에서 호출 가능
     */
    public void setPushNotification(final boolean enabled) {
        // Unlike the other setters, the Runnable writes the captured argument, and the cache is
        // set only after the task is handed off.
        HandyExecutor.execute(new Runnable() {
                                  @Override
                                  public void run() {
                                      SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
                                      SharedPreferences.Editor editor = preference.edit();
                                      editor.putBoolean(PREF_KEY_PUSH_NOTIFICATION, enabled);
                                      editor.commit();
                                  }
                              }
        );

        pushNotification = enabled;
    }

    /**
     * 셀피콘 4.0 버전을 설치하거나 업데이트한 최초의 시간
     */
    public Date getVersion400InstallTime() {
        if (version400InstallDate == null) {
            SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
            // 0 doubles as the not-set marker.
            Long time = preference.getLong(PREF_KEY_VERSION_400_INSTALL_TIME, 0);
            // Returns null without caching, so each call rereads the file until a time has been
            // stored.
            if (time == 0) return null;

            version400InstallDate = new Date(time);
        }

        return version400InstallDate;
    }

    /**
     * 셀피콘 4.0 버전을 설치하거나 업데이트한 최초의 시간을, 저장한다.
     * 만약, 이미 값이 존재하면 아무것도 하지 않는다.
     */
    public void setVersion400InstallTimeAsync() {
        // The timestamp is taken at call time, not when the Runnable runs.
        final Date installDate = new Date();
        HandyExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
                        Long prevInstallDate = preference.getLong(PREF_KEY_VERSION_400_INSTALL_TIME, 0);

                        // 아무 값이 안들어갔을때만 변경해준다.
                        if (prevInstallDate == 0) {
                            SharedPreferences.Editor editor = preference.edit();
                            editor.putLong(PREF_KEY_VERSION_400_INSTALL_TIME, installDate.getTime());
                            editor.commit();
                            // The cache is filled here rather than before queuing, so
                            // getVersion400InstallTime can still return null right after this
                            // method returns.
                            version400InstallDate = installDate;
                        }
                    }
                }
        );
    }



}
