/*
 * Stores one JSON string of sticker ids per category, each category in its own SharedPreferences
 * file named by getFileName. setContext must be called before use. Writes are handed to
 * HandyExecutor, while reads go straight to the file with no cache.
 */
package com.linecorp.selfiecon.storage.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

/**
 * 카테고리에 대한 스티커 ID 저장.
 */
public class CategoryStickerIdPreference {

    private static final String PREFERENCE_FILE_NAME_PREFIX = "categoryStickerIdPreference";
    public static final String PREF_KEY_JSON_STICKER_ID_LIST = "jsonStickerIdList";

    // instance()를 사용하기 전에 여기서 컨텍스트를 설정해야 한다
    public static void setContext(Context context) {
        CategoryStickerIdPreference.context = context;
    }

    private static Context context;

    private CategoryStickerIdPreference() {}

    private static CategoryStickerIdPreference instance;

    public static CategoryStickerIdPreference instance() {
        if (instance == null) {
            instance = new CategoryStickerIdPreference();
        }

        return instance;
    }

    public void setCategoryStickerIdList(final String categoryId, final String jsonStickerId) {
        // Computed before the Runnable because the anonymous class can only capture final locals.
        final String fileName = getFileName(categoryId);
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                editor.putString(PREF_KEY_JSON_STICKER_ID_LIST, jsonStickerId);
                editor.commit();
            }
        });
    }

    public String getCategoryStickerIdList(String categoryId) {
        String fileName = getFileName(categoryId);
        // Returns "" when the category has never been saved; with no cache, a read right after a
        // set may still see the old value if the queued write has not run.
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(PREF_KEY_JSON_STICKER_ID_LIST, "");
    }

    private String getFileName(String categoryId) {
        // Plain concatenation: category "12" maps to "categoryStickerIdPreference12", and a null
        // id yields the suffix "null".
        return PREFERENCE_FILE_NAME_PREFIX + categoryId;
    }

}
