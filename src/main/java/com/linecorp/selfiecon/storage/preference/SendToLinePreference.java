/*
 * Saves and restores the expanded or collapsed state of five sections and a list of up to ten
 * recent ids for a send dialog, in a private SharedPreferences file. Unlike the singleton holders,
 * each instance wraps the Context it was given and keeps no cache. It reads the file, or commits
 * it, directly on the calling thread.
 */
package com.linecorp.selfiecon.storage.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class SendToLinePreference {

    public final static String PREFERENCE_FILE_NAME = "sendToLineSettings";

    private final static String PREF_KEY_PROFILE = "prefKeyProfile";
    private final static String PREF_KEY_RECENT = "prefKeyRecent";
    private final static String PREF_KEY_FAVORITE = "prefKeyFavorite";
    private final static String PREF_KEY_GROUP = "prefKeyGroup";
    private final static String PREF_KEY_USER = "prefKeyUser";
    private final static String PREF_KEY_RECENT_LIST = "prefKeyRecentList";

    /**
     * Fixed number of recent slots; their keys are PREF_KEY_RECENT_LIST followed by the slot index
     * 0 to 9.
     */
    private final static int RECENT_NUM = 10;

    private final Context context;

    public SendToLinePreference(Context context) {
        this.context = context;
    }

    /**
     * Save preference of Expanded state and RecentList on SendToLine dialog
     */
    public void savePreferences(boolean profileExpanded, boolean recentExpanded,
                                boolean favoriteExpaned, boolean groupExpanded, boolean userExpanded,
                                List<String> recentIdList) {
        SharedPreferences preference = context.getSharedPreferences(
                PREFERENCE_FILE_NAME, 0);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PREF_KEY_PROFILE, profileExpanded);
        editor.putBoolean(PREF_KEY_RECENT, recentExpanded);
        editor.putBoolean(PREF_KEY_FAVORITE, favoriteExpaned);
        editor.putBoolean(PREF_KEY_GROUP, groupExpanded);
        editor.putBoolean(PREF_KEY_USER, userExpanded);

        // Every slot is rewritten on each save. With three ids, slots 0 to 2 get them and slots 3
        // to 9 get null, which removes those keys, so no old ids are left over from a longer
        // earlier list. Ids past the tenth are dropped, and a null list throws at size().
        for (int i = 0; i < RECENT_NUM; i++) {
            if (recentIdList.size() > i) {
                editor.putString(PREF_KEY_RECENT_LIST + i,
                        recentIdList.get(i));
            } else {
                editor.putString(PREF_KEY_RECENT_LIST + i, null);
            }
        }

        // commit blocks until the file is written, and its result is ignored.
        editor.commit();
    }

    public boolean getProfileExpanded() {
        SharedPreferences preference = context.getSharedPreferences(
                PREFERENCE_FILE_NAME, 0);
        // Each section state defaults to expanded when it has never been saved.
        return preference.getBoolean(PREF_KEY_PROFILE, true);
    }

    public boolean getRecentExpanded() {
        SharedPreferences preference = context.getSharedPreferences(
                PREFERENCE_FILE_NAME, 0);
        return preference.getBoolean(PREF_KEY_RECENT, true);
    }

    public boolean getFavoriteExpanded() {
        SharedPreferences preference = context.getSharedPreferences(
                PREFERENCE_FILE_NAME, 0);
        return preference.getBoolean(PREF_KEY_FAVORITE, true);
    }

    public boolean getGroupExpanded() {
        SharedPreferences preference = context.getSharedPreferences(
                PREFERENCE_FILE_NAME, 0);
        return preference.getBoolean(PREF_KEY_GROUP, true);
    }

    public boolean getUserExpanded() {
        SharedPreferences preference = context.getSharedPreferences(
                PREFERENCE_FILE_NAME, 0);
        return preference.getBoolean(PREF_KEY_USER, true);
    }

    public List<String> getRecentIdList() {
        SharedPreferences preference = context.getSharedPreferences(
                PREFERENCE_FILE_NAME, 0);

        List<String> recentIdList = new ArrayList<String>();
        // Always returns exactly ten entries, with null for each slot that holds no id, so callers
        // must skip nulls; after saving three ids the result is those three followed by seven
        // nulls.
        for (int i = 0; i < RECENT_NUM; i++) {
            recentIdList.add(preference.getString(PREF_KEY_RECENT_LIST + i,
                    null));
        }

        return recentIdList;
    }

}
