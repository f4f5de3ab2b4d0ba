/*
 * Carries one sticker's database id, gallery and pager positions, JSON info and editable save
 * info, and can travel between Android components as a Parcelable. Its constructors build an info
 * from a cursor row, one with no gallery position, a copy, and one with no database row, using the
 * markers -1 and -2 for a missing id or positions. Ordering follows the save info's favorite date.
 * Equality compares id, both positions, the JSON info by reference and the save info by equals.
 */
package com.linecorp.lineselfie.android.edit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.linecorp.lineselfie.android.edit.text.TextStaticLayoutInfo;
import com.linecorp.lineselfie.android.model.JsonInfo;
import com.linecorp.lineselfie.android.model.save.SaveInfo;
import com.linecorp.lineselfie.android.model.save.SavedStampInfo;

public class StickerInfo implements Parcelable, Comparable<StickerInfo> {
    /**
     * Id marker for infos built without a database row.
     */
    private static final int NOT_IN_DB = -1;
    /**
     * Position marker for infos not placed in the gallery pager.
     */
    private static final int NOT_IN_GALLERY = -2;

    private final long id;
    private int position;
    private int pagerPosition;
    private final JsonInfo jsonInfo;
    /**
     * The reference is final, but resetObsId and initSaveTextBalloon change its fields in place.
     */
    private final SaveInfo saveInfo;

    public StickerInfo(long id, int position, int pagerPosition, JsonInfo jsonInfo, SaveInfo saveInfo) {
        this.id = id;
        this.position = position;
        this.pagerPosition = pagerPosition;
        this.jsonInfo = jsonInfo;
        this.saveInfo = saveInfo;
    }

    public StickerInfo(long id, SaveInfo saveInfo) {
        this.id = id;
        this.position = NOT_IN_GALLERY;
        this.pagerPosition = NOT_IN_GALLERY;
        this.jsonInfo = null;
        this.saveInfo = saveInfo;
    }

    /**
     * Uses SaveInfo.copy for the save info while sharing the same JSON info reference with the
     * source.
     */
    public StickerInfo(StickerInfo info) {
        this.id = info.id;
        this.position = info.position;
        this.pagerPosition = info.pagerPosition;
        this.jsonInfo = info.jsonInfo;
        this.saveInfo = SaveInfo.copy(info.saveInfo);
    }

    public StickerInfo(JsonInfo jsonInfo, SaveInfo saveInfo) {
        this.id = NOT_IN_DB;
        this.position = NOT_IN_GALLERY;
        this.pagerPosition = NOT_IN_GALLERY;
        this.jsonInfo = jsonInfo;
        this.saveInfo = saveInfo;
    }

    public JsonInfo getJsonInfo() {
        return jsonInfo;
    }

    public SaveInfo getSaveInfo() {
        return saveInfo;
    }

    public long getId() {
        return id;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setPagerPosition(int pagerPosition) {
        this.pagerPosition = pagerPosition;
    }

    public int getPagerPosition() {
        return pagerPosition;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: id, position, pager position, JSON info,
        // save info.
        dest.writeLong(this.id);
        dest.writeInt(this.position);
        dest.writeInt(this.pagerPosition);
        dest.writeParcelable(this.jsonInfo, flags);
        dest.writeParcelable(this.saveInfo, flags);
    }

    public static final Parcelable.Creator<StickerInfo> CREATOR = new Parcelable.Creator<StickerInfo>() {
        @Override
        public StickerInfo createFromParcel(Parcel source) {
            return new StickerInfo(source);
        }

        @Override
        public StickerInfo[] newArray(int size) {
            return new StickerInfo[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes, each parcelable with its own class loader.
     */
    private StickerInfo(Parcel in) {
        this.id = in.readLong();
        this.position = in.readInt();
        this.pagerPosition = in.readInt();
        this.jsonInfo = in.readParcelable(JsonInfo.class.getClassLoader());
        this.saveInfo = in.readParcelable(SaveInfo.class.getClassLoader());
    }

    public void resetObsId() {
        saveInfo.obsId = null;
    }

    public boolean isEmptyTextBalloon() {
        // A missing balloon item counts as empty without checking the layout text.
        return saveInfo.textBalloonItem == null || saveInfo.textBalloonLayoutInfo.text.isEmpty();
    }

    /**
     * Leaves no balloon item, so isEmptyTextBalloon returns true afterwards.
     */
    public void initSaveTextBalloon() {
        saveInfo.textBalloonInfo = new SavedStampInfo();
        saveInfo.textBalloonItem = null;
        saveInfo.textBalloonLayoutInfo = new TextStaticLayoutInfo();
    }

    @Override
    public int compareTo(StickerInfo another) {
        // Orders by favoriteDate's natural order, so a sorted list has the earliest favorite
        // first.
        return this.saveInfo.favoriteDate.compareTo(another.saveInfo.favoriteDate);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || (o instanceof StickerInfo) == false) {
            return false;
        }

        boolean result = false;
        StickerInfo other = (StickerInfo) o;
        // jsonInfo is compared by reference, so infos holding equal but distinct JSON info objects
        // are not equal.
        if (this.id == other.id && this.position == other.position && this.pagerPosition == other.pagerPosition
                && this.jsonInfo == other.jsonInfo && this.saveInfo.equals(other.saveInfo)) {
            result = true;
        }

        return result;
    }
}
