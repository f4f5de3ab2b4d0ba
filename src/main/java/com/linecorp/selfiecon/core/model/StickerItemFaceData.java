/*
 * Stores one face of a sticker: skin color, face image URI, head-shot item names and the face's
 * placement as a SavedStampInfo. It parcels its fields in a fixed order that its Parcel
 * constructor reads back; the sticker classes parcel their face lists through its CREATOR. equals
 * compares all five fields, so sticker equality can check faces one by one.
 */
package com.linecorp.selfiecon.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.linecorp.selfiecon.common.model.BaseModel;
import com.linecorp.selfiecon.edit.model.SavedStampInfo;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.utils.StringUtils;

import jp.quatenex.android.commons.lang.LogObject;

public class StickerItemFaceData extends BaseModel implements Parcelable {

    private static final LogObject LOG = LogTag.LOG_CORE;

    public SkinColor skinColor;

    /**
     * Private so every change goes through setFaceJpgURI, which logs the new value at verbose
     * level.
     */
    private String faceJpgURI;

    public SavedStampInfo faceInfo;

    public String headShotHairItemName;

    public String headShotFaceItemName;

    /**
     * Creates faceInfo up front so a new face has a placement to seed and equals has a non-null
     * faceInfo to call.
     */
    public StickerItemFaceData() {
        faceInfo = new SavedStampInfo();
    }

    /**
     * Reads skin color, URI, hair name, face name, then faceInfo, the same order writeToParcel
     * uses; the two must change together.
     */
    public StickerItemFaceData(final Parcel source) {
        skinColor = source.readParcelable(SkinColor.class.getClassLoader());
        faceJpgURI = source.readString();
        headShotHairItemName = source.readString();
        headShotFaceItemName = source.readString();
        faceInfo = source.readParcelable(SavedStampInfo.class.getClassLoader());
    }

    public void setFaceJpgURI(final String faceJpgURI) {
        LOG.verbose(String.format("%s.setFaceJpgURI(): uri=%s", StickerItemData.class.getSimpleName(), faceJpgURI));
        this.faceJpgURI = faceJpgURI;
    }

    public String getFaceJpgURI() {
        return faceJpgURI;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("skinColor:").append(skinColor).append("\n");
        sb.append("faceJpgURI:").append(faceJpgURI).append("\n");
        sb.append("headShotHairItemName:").append(headShotHairItemName).append("\n");
        sb.append("headShotFaceItemName:").append(headShotFaceItemName).append("\n");
        return sb.toString();
    }

    @Override
    public boolean equals(final Object o) {
        // Stays false for null or any other type; otherwise all five fields must match.
        boolean isEqual = false;
        if (o != null && o instanceof StickerItemFaceData) {
            final StickerItemFaceData item = (StickerItemFaceData) o;
            // faceInfo on this side must be non-null here; skinColor may be null. The string fields go
            // through StringUtils.equals.
            isEqual = StringUtils.equals(faceJpgURI, item.faceJpgURI) &&
                    (skinColor == null ? item.skinColor == null : skinColor.equals(item.skinColor)) &&
                    faceInfo.equals(item.faceInfo) &&
                    StringUtils.equals(headShotHairItemName, item.headShotHairItemName) &&
                    StringUtils.equals(headShotFaceItemName, item.headShotFaceItemName);
        }

        return isEqual;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // skinColor may be null; writeParcelable records the null and readParcelable returns null
        // for it.
        dest.writeParcelable(skinColor, flags);
        dest.writeString(faceJpgURI);
        dest.writeString(headShotHairItemName);
        dest.writeString(headShotFaceItemName);
        dest.writeParcelable(faceInfo, flags);
    }

    public static final Creator<StickerItemFaceData> CREATOR = new Creator<StickerItemFaceData>() {

        @Override
        public StickerItemFaceData createFromParcel(final Parcel source) {
            return new StickerItemFaceData(source);
        }

        @Override
        public StickerItemFaceData[] newArray(final int size) {
            return new StickerItemFaceData[size];
        }
    };

}
