/*
 * Remembers the last selected head position in the "headShotPreference" SharedPreferences file
 * behind a lazily created singleton. The setter caches the index and queues a commit on
 * HandyExecutor. The getter reads the file only while the cache is null. setContext must be called
 * before either method touches the file.
 */
package com.linecorp.lineselfie.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.linecorp.lineselfie.android.helper.HandyExecutor;

/**
 * HeadShot의 프리퍼런스는 리스트의 포지션을 저장하기 위한 프리퍼런스이다.
 * 
 * 마지막으로 선택된 head index를 나타낸다.
 *
 */
public class HeadShotPreference {
    private static final String PREFERENCE_FILE_NAME = "headShotPreference";
    public static final String PREF_KEY_LAST_SELECTED_POSITION = "lastSelectedIndex";
    private static Context context;
    private static HeadShotPreference instance;

    public static void setContext(Context context) {
        HeadShotPreference.context = context;
    }

    private HeadShotPreference() {
        // Make it to singleton
    }

    public static HeadShotPreference instance() {
        if (instance == null)
            instance = new HeadShotPreference();
        return instance;
    }

    /**
     * 마지막에 선택된 index
     */
    Integer lastSelectedIndex;

    /**
     * 마지막에 선택된 index를 수정한다.
     */
    public void setLastSelectedPosition(final int index) {
        this.lastSelectedIndex = index;
        HandyExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Mode 0 is Context.MODE_PRIVATE.
                SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE_NAME, 0);
                Editor editor = prefs.edit();
                // Reads the field when the task runs, so rapid selections may commit only the
                // latest index.
                editor.putInt(PREF_KEY_LAST_SELECTED_POSITION, lastSelectedIndex);
                editor.commit();
            }
        });
    }

    /**
     * 마지막에 선택된 index값을 받는다.
     */
    public int getLastSelectedPosition() {
        if (lastSelectedIndex == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE_NAME, 0);
            // Defaults to position 0 when nothing has been stored, so the first head is selected
            // on first use.
            lastSelectedIndex = prefs.getInt(PREF_KEY_LAST_SELECTED_POSITION, 0);
        }
        return lastSelectedIndex;
    }
}
