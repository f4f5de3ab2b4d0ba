/*
 * Gathers the settings of the sticker edit screen from an Intent's extras into public fields
 * through the static build method, and callers then read or change those fields directly.
 */
package com.linecorp.lineselfie.android.activity.param;

import android.content.Intent;
import android.graphics.Rect;

import java.util.HashMap;

public class StickerEditParam {
    public int position = 0;
    public boolean tempMode = false;
    public boolean fromFavorite = false;
    public boolean directMode = false;
    public long directDbId = 0;
    public int editScreenCount;
    public String stickerSetId;
    public String stickerId;
    public HashMap<Integer, Rect> hashMap;

    /**
     * Each missing extra falls back to its default: false for flags, 0 for numbers and null for
     * the two ids. hashMap is not read here and stays null.
     */
    public static StickerEditParam build(Intent intent) {
        StickerEditParam param = new StickerEditParam();
        param.tempMode = intent.getBooleanExtra("paramEditTempMode", false);
        param.fromFavorite = intent.getBooleanExtra("paramFromFavorite", false);
        param.position = intent.getIntExtra("paramSelectedStickerPosition", 0);
        param.editScreenCount = intent.getIntExtra("paramEditScreenCount", 0);
        param.stickerSetId = intent.getStringExtra("paramStickerSetId");
        param.stickerId = intent.getStringExtra("paramStickerId");
        param.directMode = intent.getBooleanExtra("paramEditDirect", false);
        param.directDbId = intent.getLongExtra("paramStickerDbId", 0);
        return param;
    }
}
