/*
 * Keeps one saved sticker: its id, creation and favorite dates, favorite flag, two share ids, one
 * entry per face, and the placement of its image and text balloons. obtain builds a new sticker
 * from the sticker JSON, sizing the face list from it and seeding each face and the image balloon.
 * The long constructor instead takes plain values such as millisecond timestamps and a 0/1
 * favorite integer. Parceling writes every field in a fixed order that the Parcel constructor
 * reads back, and copy depends on that round trip. equals compares id, index and the editable
 * state of faces and balloons, with a special case for an empty text balloon.
 */
package com.linecorp.selfiecon.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.linecorp.selfiecon.common.model.BaseModel;
import com.linecorp.selfiecon.edit.model.SavedStampInfo;
import com.linecorp.selfiecon.edit.stamp.StampType;
import com.linecorp.selfiecon.edit.text.TextStaticLayoutInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.android.commons.lang.StringUtils;

public class StickerItemData extends BaseModel implements Parcelable {

    /**
     * Marker for index and id before they are assigned; both fields start at it, and equals
     * compares both before anything else.
     */
    public static final int NOT_FROM_DB = -1;

    /**
     * Although marked transient, this field and the others down to id are still written to and
     * read from the parcel, so copy and parceling keep them.
     */
    public transient String stickerId;

    public transient Date date;

    public transient List<StickerItemFaceData> faceDataList;

    public transient String thumbSquaredPngURI;

    /**
     * Still parceled and printed by toString.
     */
    @Deprecated
    public transient String endJpgURI;

    public transient String obsIdForLine;

    public transient String obsIdForTimeline;

    public transient Date favoriteDate;

    public transient boolean isFavorite;

    /**
     * Stays -1 until assigned; a sticker built by obtain keeps -1 for both index and id.
     */
    public transient int index = NOT_FROM_DB;

    public transient long id = NOT_FROM_DB;

    /**
     * Left at the defaults of a new SavedStampInfo unless the sticker JSON marks the image balloon
     * as existing.
     */
    public SavedStampInfo imageBalloonInfo;

    public SavedStampInfo textBalloonInfo;

    /**
     * Null means no text balloon item; equals gives the null case its own rule.
     */
    public BalloonItem textBalloonItem;

    public TextStaticLayoutInfo textBalloonLayoutInfo;

    /**
     * Leaves every reference field null, so faceDataList and the balloon fields must be set before
     * equals or toString are called.
     */
    public StickerItemData() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one must be
     * mirrored in the other, or every later field is read from the wrong bytes.
     */
    public StickerItemData(final Parcel source) {
        index = source.readInt();
        id = source.readLong();
        stickerId = source.readString();
        date = (Date) source.readSerializable();
        // The list is created first because readTypedList fills a list it is given rather than
        // returning one.
        faceDataList = new ArrayList<StickerItemFaceData>();
        source.readTypedList(faceDataList, StickerItemFaceData.CREATOR);
        thumbSquaredPngURI = source.readString();
        endJpgURI = source.readString();
        obsIdForLine = source.readString();
        obsIdForTimeline = source.readString();
        favoriteDate = (Date) source.readSerializable();
        // The favorite flag travels as an int: 1 is true, anything else false.
        isFavorite = source.readInt() == 1;
        imageBalloonInfo = source.readParcelable(SavedStampInfo.class.getClassLoader());
        textBalloonInfo = source.readParcelable(SavedStampInfo.class.getClassLoader());
        textBalloonItem = source.readParcelable(BalloonItem.class.getClassLoader());
        textBalloonLayoutInfo = source.readParcelable(TextStaticLayoutInfo.class.getClassLoader());
    }

    // 새로운 스티커를 만든다는 의미 입니다.
    public static StickerItemData obtain(final StickerJsonModel430 stickerJson) {
        // A new sticker gets the current time for both date and favoriteDate and has no id yet, so
        // id and index stay at NOT_FROM_DB.
        return new StickerItemData(stickerJson);
    }

    private StickerItemData(final StickerJsonModel430 stickerJson) {
        this.stickerId = stickerJson.stickerId;
        this.date = new Date(System.currentTimeMillis());
        this.favoriteDate = new Date(System.currentTimeMillis());
        // One empty face entry per face in the JSON; initDefaultStampInfo indexes this list with
        // the same counter, so it must be filled before that call.
        this.faceDataList = new ArrayList<StickerItemFaceData>();
        for (int i = 0; i < stickerJson.getFaceCount(); i++) {
            faceDataList.add(new StickerItemFaceData());
        }

        this.imageBalloonInfo = new SavedStampInfo();
        this.textBalloonInfo = new SavedStampInfo();
        // No text balloon item yet, while its layout info is a new object rather than null.
        this.textBalloonItem = null;
        this.textBalloonLayoutInfo = new TextStaticLayoutInfo();

        initDefaultStampInfo(stickerJson);
    }

    /**
     * Takes times as epoch milliseconds and the favorite flag as an int where only 1 means true,
     * e.g. 1 gives true and 2 gives false; faceDataList and the balloon fields stay null here.
     */
    public StickerItemData(final String stickerId, final long date,
            final String facePngURI, final String thumbRoundedPngURI,
            final String thumbSquaredPngURI, final String endJpgURI, final String obsIdForLine,
            final String obsIdForTimeline, final String jsonStr, final long favoriteDate, final int isFavoriteInteger) {
        this.stickerId = stickerId;
        this.date = new Date(date);
        this.thumbSquaredPngURI = thumbSquaredPngURI;
        this.endJpgURI = endJpgURI;
        this.obsIdForLine = obsIdForLine;
        this.obsIdForTimeline = obsIdForTimeline;
        this.favoriteDate = new Date(favoriteDate);
        this.isFavorite = isFavoriteInteger == 1;
    }

    /**
     * Deep-copies through a parcel: writes org, rewinds to position 0 so the read starts at the
     * first field, then rebuilds the object through CREATOR.
     */
    public static StickerItemData copy(final StickerItemData org) {
        final Parcel parcel = Parcel.obtain();
        org.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return CREATOR.createFromParcel(parcel);
    }

    /**
     * Marks each face present and seeds its angle, center and scale from the matching face JSON;
     * faceDataList must already hold getFaceCount entries. The image balloon gets the JSON angle
     * and center with scale fixed at 1f, and stays untouched when imageBlnExist is false.
     */
    private void initDefaultStampInfo(final StickerJsonModel430 stickerJson) {
        final int faceCount = stickerJson.getFaceCount();
        for (int i = 0; i < faceCount; i++) {
            final SavedStampInfo faceInfo = this.faceDataList.get(i).faceInfo;
            final FaceJsonModel faceJson = stickerJson.getFaceJson(i);
            faceInfo.setExist(true);
            faceInfo.angle = faceJson.faceAngle;
            // center is updated in place through set; the field keeps its own object.
            faceInfo.center.set(faceJson.faceCenter);
            faceInfo.scale = faceJson.faceScale;
        }

        if (stickerJson.imageBlnExist) {
            this.imageBalloonInfo.setExist(true);
            this.imageBalloonInfo.angle = stickerJson.imageBlnAngle;
            this.imageBalloonInfo.center.set(stickerJson.imageBlnCenter);
            this.imageBalloonInfo.scale = 1f;
        }
    }

    public StickerItemFaceData getItemFaceData(final int index) {
        return faceDataList.get(index);
    }

    /**
     * Looks only at the first face: true when both its head-shot hair and face item names are
     * non-empty. Throws if the face list is empty.
     */
    public boolean isHeadShot() {
        final StickerItemFaceData stickerItemFaceData = this.faceDataList.get(0);
        return StringUtils.isNotEmpty(stickerItemFaceData.headShotHairItemName) && StringUtils.isNotEmpty(stickerItemFaceData.headShotFaceItemName);
    }

    /**
     * Uses face 0 when the type is FACE.
     */
    public SavedStampInfo getSavedStampInfo(final StampType stampType) {
        return getSavedStampInfo(stampType, 0);
    }

    public SavedStampInfo getSavedStampInfo(final StampType stampType, final int i) {
        // FACE picks face i, IMAGE_BALLOON picks the image balloon, and any other type falls
        // through to the text balloon; i matters only for FACE.
        return stampType == StampType.FACE ? faceDataList.get(i).faceInfo : (stampType == StampType.IMAGE_BALLOON ? imageBalloonInfo : textBalloonInfo);
    }

    @Override
    public boolean equals(final Object o) {

        if (o == null || !(o instanceof StickerItemData)) {
            return false;
        }

        final StickerItemData initSaveInfo = (StickerItemData) o;

        // A different id or index decides inequality before any content is compared.
        if (this.id != initSaveInfo.id || this.index != initSaveInfo.index) {
            return false;
        }

        // True when this side has no text balloon item and the other side's layout text is empty.
        // In that case text balloon info, layout and item are not compared, e.g.
        // this.textBalloonItem == null with other text "" compares only faces and the image
        // balloon.
        boolean isEmptyBalloonAdded = textBalloonItem == null
                && initSaveInfo.textBalloonLayoutInfo != null
                && initSaveInfo.textBalloonLayoutInfo.text.isEmpty();
        boolean isFaceInfoEqual = true;

        // Runs to this list's size and indexes the other list with it, so the other must hold at
        // least as many faces; extra faces on the other side are not compared.
        for (int i = 0; i < faceDataList.size(); i++) {
            if (!faceDataList.get(i).equals(initSaveInfo.faceDataList.get(i))) {
                isFaceInfoEqual = false;
                break;
            }
        }

        boolean isImageBalloonInfoEqual = imageBalloonInfo.equals(initSaveInfo.imageBalloonInfo);
        boolean isTextBalloonInfoEqual = textBalloonInfo.equals(initSaveInfo.textBalloonInfo);
        boolean isTextBalloonLayoutInfoEqual = textBalloonLayoutInfo.equals(initSaveInfo.textBalloonLayoutInfo);
        // True when both items are null, or when this item is non-null and its equals accepts the
        // other; false when this item is null and the other is not.
        boolean isTextBalloonItemEqual = !(textBalloonItem != null && !textBalloonItem.equals(initSaveInfo.textBalloonItem) || textBalloonItem == null && initSaveInfo.textBalloonItem != null);

        // An unequal text balloon item ends the comparison only outside the empty-balloon case;
        // otherwise the result combines the face and image balloon checks, plus text balloon info
        // and layout when that case does not apply.
        if (!isEmptyBalloonAdded && !isTextBalloonItemEqual) {
            return false;
        } else {
            return isEmptyBalloonAdded ? (isFaceInfoEqual && isImageBalloonInfoEqual)
                    : (isFaceInfoEqual && isImageBalloonInfoEqual && isTextBalloonInfoEqual && isTextBalloonLayoutInfoEqual);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Order must match the Parcel constructor field for field.
        dest.writeInt(index);
        dest.writeLong(id);
        dest.writeString(stickerId);
        dest.writeSerializable(date);
        dest.writeTypedList(faceDataList);
        dest.writeString(thumbSquaredPngURI);
        dest.writeString(endJpgURI);
        dest.writeString(obsIdForLine);
        dest.writeString(obsIdForTimeline);
        dest.writeSerializable(favoriteDate);
        // Written as 1 or 0 to match the == 1 check on read.
        dest.writeInt(isFavorite ? 1 : 0);
        dest.writeParcelable(imageBalloonInfo, flags);
        dest.writeParcelable(textBalloonInfo, flags);
        dest.writeParcelable(textBalloonItem, flags);
        dest.writeParcelable(textBalloonLayoutInfo, flags);
    }

    public static final Creator<StickerItemData> CREATOR = new Creator<StickerItemData>() {

        @Override
        public StickerItemData createFromParcel(final Parcel source) {
            return new StickerItemData(source);
        }

        @Override
        public StickerItemData[] newArray(final int size) {
            return new StickerItemData[size];
        }
    };

    /**
     * Prints id, dates, URIs, share ids, favorite state and one block per face; index and the
     * balloon fields are left out. faceDataList must be non-null.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("id:").append(id).append("\n");
        sb.append("stickerId:").append(stickerId).append("\n");
        sb.append("date:").append(date).append("\n");
        sb.append("thumbSquaredPngURI:").append(thumbSquaredPngURI).append("\n");
        sb.append("endJpgURI:").append(endJpgURI).append("\n");
        sb.append("obsIdForLine:").append(obsIdForLine).append("\n");
        sb.append("obsIdForTimeline:").append(obsIdForTimeline).append("\n");
        sb.append("favoriteDate: ").append(favoriteDate).append("\n");
        sb.append("isFavorite: ").append(isFavorite).append("\n");
        for (final StickerItemFaceData stickerItemFaceData : faceDataList) {
            sb.append(stickerItemFaceData).append("\n");
        }

        return sb.toString();
    }

}
