/*
 * Models a saved sticker whose text balloon item is a BalloonItem420, together with id, dates,
 * favorite state, share ids, per-face entries and image and text balloon placement. New stickers
 * come from obtain, which creates one face entry per face in the sticker JSON and then copies face
 * and image balloon placement into them. The long constructor sets only plain values such as
 * timestamps and the favorite integer. writeToParcel and the Parcel constructor share one field
 * order, and copy uses that pair to duplicate a sticker. equals checks id and index first, then
 * faces and balloons, with a special rule when the text balloon is empty.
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

public class StickerItemData420 extends BaseModel implements Parcelable {

    /**
     * Default for both index and id until they are assigned; equals rejects any pair whose id or
     * index differ.
     */
    public static final int NOT_FROM_DB = -1;

    /**
     * Marked transient, yet this field and the ones down to id are still parceled, so copy carries
     * them over.
     */
    public transient String stickerId;

    public transient Date date;

    public transient List<StickerItemFaceData> faceDataList;

    public transient String thumbSquaredPngURI;

    /**
     * Still written to the parcel and shown by toString.
     */
    @Deprecated
    public transient String endJpgURI;

    public transient String obsIdForLine;

    public transient String obsIdForTimeline;

    public transient Date favoriteDate;

    public transient boolean isFavorite;

    /**
     * -1 until assigned; obtain never changes it.
     */
    public transient int index = NOT_FROM_DB;

    public transient long id = NOT_FROM_DB;

    /**
     * Keeps new SavedStampInfo defaults unless the JSON says an image balloon exists.
     */
    public SavedStampInfo imageBalloonInfo;

    public SavedStampInfo textBalloonInfo;

    /**
     * Null means the sticker has no text balloon item yet, which equals handles as its own case.
     */
    public BalloonItem420 textBalloonItem;

    public TextStaticLayoutInfo textBalloonLayoutInfo;

    /**
     * Every reference field starts null; equals and toString need faceDataList and the balloon
     * fields set first.
     */
    public StickerItemData420() {
    }

    /**
     * Field order mirrors writeToParcel exactly; moving a read without moving the matching write
     * shifts every value after it.
     */
    public StickerItemData420(final Parcel source) {
        index = source.readInt();
        id = source.readLong();
        stickerId = source.readString();
        date = (Date) source.readSerializable();
        // readTypedList fills the list passed in, so it must exist before the call.
        faceDataList = new ArrayList<StickerItemFaceData>();
        source.readTypedList(faceDataList, StickerItemFaceData.CREATOR);
        thumbSquaredPngURI = source.readString();
        endJpgURI = source.readString();
        obsIdForLine = source.readString();
        obsIdForTimeline = source.readString();
        favoriteDate = (Date) source.readSerializable();
        // 1 means favorite; any other int means not.
        isFavorite = source.readInt() == 1;
        imageBalloonInfo = source.readParcelable(SavedStampInfo.class.getClassLoader());
        textBalloonInfo = source.readParcelable(SavedStampInfo.class.getClassLoader());
        textBalloonItem = source.readParcelable(BalloonItem.class.getClassLoader());
        textBalloonLayoutInfo = source.readParcelable(TextStaticLayoutInfo.class.getClassLoader());
    }

    // 새로운 스티커를 만든다는 의미 입니다.
    public static StickerItemData420 obtain(final StickerJsonModel430 stickerJson) {
        // Each call yields a sticker stamped with the current time for date and favoriteDate, with
        // id and index left at NOT_FROM_DB.
        return new StickerItemData420(stickerJson);
    }

    private StickerItemData420(final StickerJsonModel430 stickerJson) {
        this.stickerId = stickerJson.stickerId;
        this.date = new Date(System.currentTimeMillis());
        this.favoriteDate = new Date(System.currentTimeMillis());
        // Fills one blank face entry per JSON face before initDefaultStampInfo reads them by the
        // same index.
        this.faceDataList = new ArrayList<StickerItemFaceData>();
        for (int i = 0; i < stickerJson.getFaceCount(); i++) {
            faceDataList.add(new StickerItemFaceData());
        }

        this.imageBalloonInfo = new SavedStampInfo();
        this.textBalloonInfo = new SavedStampInfo();
        // The text balloon item starts absent while its layout info gets a new object.
        this.textBalloonItem = null;
        this.textBalloonLayoutInfo = new TextStaticLayoutInfo();

        initDefaultStampInfo(stickerJson);
    }

    /**
     * Dates arrive as epoch milliseconds and the favorite flag as an int, where only 1 gives true;
     * faceDataList and the balloon fields are left null.
     */
    public StickerItemData420(final String stickerId, final long date,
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
     * Writes org into a fresh parcel, resets the position to 0 so reading begins at the first
     * field, and builds the duplicate through CREATOR.
     */
    public static StickerItemData420 copy(final StickerItemData420 org) {
        final Parcel parcel = Parcel.obtain();
        org.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return CREATOR.createFromParcel(parcel);
    }

    /**
     * For each face, marks it present and sets angle, center and scale from the face JSON at the
     * same index; needs getFaceCount entries already in faceDataList. When imageBlnExist is true
     * the image balloon gets the JSON angle and center with scale 1f; otherwise it keeps its
     * defaults.
     */
    private void initDefaultStampInfo(final StickerJsonModel430 stickerJson) {
        final int faceCount = stickerJson.getFaceCount();
        for (int i = 0; i < faceCount; i++) {
            final SavedStampInfo faceInfo = this.faceDataList.get(i).faceInfo;
            final FaceJsonModel faceJson = stickerJson.getFaceJson(i);
            faceInfo.setExist(true);
            faceInfo.angle = faceJson.faceAngle;
            // set writes into the existing center object instead of reassigning the field.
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
     * Decided by face 0 alone: both head-shot item names must be non-empty. An empty face list
     * throws.
     */
    public boolean isHeadShot() {
        final StickerItemFaceData stickerItemFaceData = this.faceDataList.get(0);
        return StringUtils.isNotEmpty(stickerItemFaceData.headShotHairItemName) && StringUtils.isNotEmpty(stickerItemFaceData.headShotFaceItemName);
    }

    /**
     * Shorthand that uses face 0 for FACE.
     */
    public SavedStampInfo getSavedStampInfo(final StampType stampType) {
        return getSavedStampInfo(stampType, 0);
    }

    public SavedStampInfo getSavedStampInfo(final StampType stampType, final int i) {
        // FACE selects face i, IMAGE_BALLOON the image balloon, and every other type the text
        // balloon; i is used only for FACE.
        return stampType == StampType.FACE ? faceDataList.get(i).faceInfo : (stampType == StampType.IMAGE_BALLOON ? imageBalloonInfo : textBalloonInfo);
    }

    @Override
    public boolean equals(final Object o) {

        if (o == null || !(o instanceof StickerItemData420)) {
            return false;
        }

        final StickerItemData420 initSaveInfo = (StickerItemData420) o;

        // Stickers with different id or index are never equal, whatever their content.
        if (this.id != initSaveInfo.id || this.index != initSaveInfo.index) {
            return false;
        }

        // Set when this sticker has no text balloon item and the other's layout text is empty;
        // then the text balloon item, info and layout are skipped, e.g. a null item against text
        // "" compares only faces and the image balloon.
        boolean isEmptyBalloonAdded = textBalloonItem == null
                && initSaveInfo.textBalloonLayoutInfo != null
                && initSaveInfo.textBalloonLayoutInfo.text.isEmpty();
        boolean isFaceInfoEqual = true;

        // Iterates over this list's size while indexing the other list, so the other must have at
        // least as many faces; any extra faces there go unchecked.
        for (int i = 0; i < faceDataList.size(); i++) {
            if (!faceDataList.get(i).equals(initSaveInfo.faceDataList.get(i))) {
                isFaceInfoEqual = false;
                break;
            }
        }

        boolean isImageBalloonInfoEqual = imageBalloonInfo.equals(initSaveInfo.imageBalloonInfo);
        boolean isTextBalloonInfoEqual = textBalloonInfo.equals(initSaveInfo.textBalloonInfo);
        boolean isTextBalloonLayoutInfoEqual = textBalloonLayoutInfo.equals(initSaveInfo.textBalloonLayoutInfo);
        // True if both items are null or this item's equals accepts the other; false if this item
        // is null while the other is set.
        boolean isTextBalloonItemEqual = !(textBalloonItem != null && !textBalloonItem.equals(initSaveInfo.textBalloonItem) || textBalloonItem == null && initSaveInfo.textBalloonItem != null);

        // A text balloon item mismatch returns false unless the empty-balloon case applies;
        // otherwise the result combines faces and image balloon, adding text balloon info and
        // layout outside that case.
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
        // Must stay in step with the Parcel constructor's read order.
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
        // 1 or 0, matching the == 1 test on read.
        dest.writeInt(isFavorite ? 1 : 0);
        dest.writeParcelable(imageBalloonInfo, flags);
        dest.writeParcelable(textBalloonInfo, flags);
        dest.writeParcelable(textBalloonItem, flags);
        dest.writeParcelable(textBalloonLayoutInfo, flags);
    }

    public static final Creator<StickerItemData420> CREATOR = new Creator<StickerItemData420>() {

        @Override
        public StickerItemData420 createFromParcel(final Parcel source) {
            return new StickerItemData420(source);
        }

        @Override
        public StickerItemData420[] newArray(final int size) {
            return new StickerItemData420[size];
        }
    };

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
