/*
 * Remembers the last chosen hair item name and face item name in a private SharedPreferences file
 * through a lazily created single instance. Setters update an in-memory field at once and queue
 * the file write on HandyExecutor; getters read the file only while the field is null. setContext
 * must be called before any getter or queued write uses the static context.
 */
package com.linecorp.selfiecon.storage.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

public class HeadShotPreference {

    private final static String PREFERENCE_FILE_NAME = "headShotPreference2";

    public final static String PREF_KEY_HAIR_ITEM_NAME = "hairItemName1";
    public final static String PREF_KEY_FACE_ITEM_NAME = "faceItemName1";

    private static Context context;

    public static void setContext(Context context) {
        HeadShotPreference.context = context;
    }

    private static HeadShotPreference instance;

    /**
     * Package-visible rather than private, so classes in this package can read or change the
     * cached names directly without touching the file.
     */
    String cachedFaceItemName;
    String cachedHairItemName;

    public static HeadShotPreference instance() {
        if (instance == null) {
            instance = new HeadShotPreference();
        }
        return instance;
    }

    private HeadShotPreference() {
    }

    public void setLastSelectedHairItemName(String newItemName) {
        cachedHairItemName = newItemName;
        HandyExecutor.execute(new Runnable() {
            @Override public void run() {
                SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // A null name passed to the setter removes the key from the file, since putString
                // with null acts as remove.
                editor.putString(PREF_KEY_HAIR_ITEM_NAME, cachedHairItemName);
                editor.commit();
            }
        });
    }

    public String getLastSelectedHairItemName() {
        if (cachedHairItemName == null) {
            SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            // With no stored hair name the result is null, which leaves the field null, so every
            // call keeps reading the file again until a name is saved.
            cachedHairItemName = sp.getString(PREF_KEY_HAIR_ITEM_NAME, null);
        }

        return cachedHairItemName;
    }

    public void setLastSelectedFaceItemName(String newItemName) {
        this.cachedFaceItemName = newItemName;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = context
                        .getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(PREF_KEY_FACE_ITEM_NAME, cachedFaceItemName);
                editor.commit();

            }
        });
    }

    public String getLastSelectedFaceItemName() {
        if (cachedFaceItemName == null) {
            SharedPreferences sp = context
                    .getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            // Unlike the hair name, a missing face name comes back as an empty string, so the file
            // is read at most once.
            cachedFaceItemName = sp.getString(PREF_KEY_FACE_ITEM_NAME, "");
        }

        return cachedFaceItemName;
    }
}
