/*
 * Holds the stored columns of a saved sticker as public fields and rebuilds a SaveInfo from them.
 * parse deserializes the JSON string with Gson, then overwrites the identifiers, date and URIs
 * with these fields, so the fields win over any matching JSON values.
 */
package com.linecorp.lineselfie.android.gallery.model;

import com.google.gsonex.Gson;
import com.google.gsonex.reflect.TypeToken;
import com.linecorp.lineselfie.android.model.save.SaveInfo;

import java.util.Date;

import jp.quatenex.android.commons.lang.StringUtils;

public class GalleryItemRawData {

    /**
     * Epoch milliseconds, turned into a Date by parse.
     */
    public long date;
    public String faceJpgURI;
    public String thumbPngURI;
    public String endJpgURI;
    public String jsonStr;
    public String obsId;
    public String stickerSetId;
    public String stickerId;

    public GalleryItemRawData(String stickerSetId, String stickerId, long date, String facePngURI,
            String thumbPngURI, String endJpgURI, String obsId, String jsonStr) {
        this.stickerSetId = stickerSetId;
        this.stickerId = stickerId;
        this.date = date;
        // The facePngURI argument is stored as faceJpgURI.
        this.faceJpgURI = facePngURI;
        this.thumbPngURI = thumbPngURI;
        this.endJpgURI = endJpgURI;
        this.obsId = obsId;
        this.jsonStr = jsonStr;
    }

    SaveInfo parse() {
        // A null, empty or whitespace-only JSON string cannot yield a SaveInfo, so parse fails
        // instead of returning null.
        if (StringUtils.isBlank(jsonStr)) {
            throw new IllegalStateException("can't init save info.");
        }
        Gson gson = new Gson();

        // The anonymous TypeToken subclass captures SaveInfo as the target Type for Gson.
        SaveInfo newSaveInfo = gson.fromJson(jsonStr, new TypeToken<SaveInfo>() {
        }.getType());
        // Set after deserializing so these values replace whatever the JSON held for the same
        // fields.
        newSaveInfo.stickerSetId = this.stickerSetId;
        newSaveInfo.stickerId = this.stickerId;
        newSaveInfo.date = new Date(this.date);
        newSaveInfo.faceJpgURI = this.faceJpgURI;
        newSaveInfo.thumbPngURI = this.thumbPngURI;
        newSaveInfo.endJpgURI = this.endJpgURI;
        newSaveInfo.obsId = this.obsId;

        return newSaveInfo;
    }
}
