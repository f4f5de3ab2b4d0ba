/*
 * Wraps a gallery entry backed either by a ready SaveInfo or by GalleryItemRawData, and answers
 * date and image URI queries from whichever is set. getSaveInfo builds a SaveInfo from the raw
 * data on its first call and caches it, so later getters read from the cached SaveInfo.
 */
package com.linecorp.lineselfie.android.gallery.model;

import com.linecorp.lineselfie.android.model.BaseModel;
import com.linecorp.lineselfie.android.model.save.SaveInfo;

import java.util.Date;

public class GalleryItem extends BaseModel {

    private long id;
    private SaveInfo saveInfo;
    private GalleryItemRawData rawData;

    private int position;

    public GalleryItem(long id, SaveInfo saveInfo) {
        this.id = id;
        this.saveInfo = saveInfo;
    }

    public GalleryItem(long id, GalleryItemRawData rawData) {
        this.id = id;
        this.rawData = rawData;
    }

    public long getId() {
        return id;
    }

    public Date getDate() {
        // Builds a new Date from the raw epoch milliseconds on each call until a SaveInfo is
        // cached.
        return saveInfo != null ? saveInfo.date : new Date(rawData.date);
    }

    public String getFaceJpgURI() {
        return saveInfo != null ? saveInfo.faceJpgURI : rawData.faceJpgURI;
    }
    
    public String getThumbPngURI() {
        return saveInfo != null ? saveInfo.thumbRoundedPngURI : rawData.thumbPngURI;
    }

    public SaveInfo getSaveInfo() {
        SaveInfo saveInfo = null;
        if (this.saveInfo != null) {
            saveInfo = this.saveInfo;
        } else {
            // Parsing throws IllegalStateException when the raw JSON is blank; on success the
            // result is stored so later calls skip parsing.
            this.saveInfo = rawData.parse();
            saveInfo = this.saveInfo;
        }
        
        return saveInfo;
    }
    
    public void setPosition(int position) {
        this.position = position;
    }
    
    public int getPosition() {
        return position;
    }
}
