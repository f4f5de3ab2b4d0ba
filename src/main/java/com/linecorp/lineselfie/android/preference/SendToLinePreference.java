/*
 * Saves and restores, in a private preferences file, whether four list sections are expanded and
 * up to ten recent IDs. savePreferences writes all values through one editor and commits them
 * together. Each getter reopens the file and reads a single value, and every section defaults to
 * expanded when nothing was saved. Each recent ID has its own key, made of the list prefix
 * followed by the slot index 0 to 9.
 */
package com.linecorp.lineselfie.android.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class SendToLinePreference {
    public static final String PREFERENCE_FILE_NAME = "sendToLineSettings";

    private static final String PREF_KEY_PROFILE = "prefKeyProfile";
    private static final String PREF_KEY_RECENT = "prefKeyRecent";
    private static final String PREF_KEY_GROUP = "prefKeyGroup";
    private static final String PREF_KEY_USER = "prefKeyUser";
    private static final String PREF_KEY_RECENT_LIST = "prefKeyRecentList";

    /**
     * Slot count used by both saving and loading, so any IDs past the tenth are not stored.
     */
    private static final int RECENT_NUM = 10;

    private final Context context;

    public SendToLinePreference(Context context) {
        this.context = context;
    }

    public void savePreferences(boolean profileExpanded, boolean recentExpanded, boolean groupExpanded,
            boolean userExpanded, List<String> recentIdList) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();

        editor.putBoolean(PREF_KEY_PROFILE, profileExpanded);
        editor.putBoolean(PREF_KEY_RECENT, recentExpanded);
        editor.putBoolean(PREF_KEY_GROUP, groupExpanded);
        editor.putBoolean(PREF_KEY_USER, userExpanded);

        // Slots past the end of the list get null, which removes that key. This way a shorter list
        // also clears IDs left by an earlier save: a list of 3 fills slots 0 to 2 and clears slots
        // 3 to 9.
        for (int i = 0; i < RECENT_NUM; i++) {
            if (recentIdList.size() > i) {
                editor.putString(PREF_KEY_RECENT_LIST + i, recentIdList.get(i));
            } else {
                editor.putString(PREF_KEY_RECENT_LIST + i, null);
            }
        }
        editor.commit();
    }

    public boolean getProfileExpanded() {
        return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).getBoolean(
                PREF_KEY_PROFILE, true);
    }

    public boolean getRecentExpanded() {
        return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).getBoolean(PREF_KEY_RECENT,
                true);
    }

    public boolean getGroupExpanded() {
        return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_GROUP, true);
    }

    public boolean getUserExpanded() {
        return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_USER, true);
    }

    /**
     * Always returns ten entries, with null in each empty slot, so callers must skip nulls rather
     * than rely on the list's size.
     */
    public List<String> getRecentIdList() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        List<String> recentIdList = new ArrayList<String>();
        for (int i = 0; i < RECENT_NUM; i++) {
            recentIdList.add(preference.getString(PREF_KEY_RECENT_LIST + i, null));
        }

        return recentIdList;
    }
}
