/*
 * Holds one sticker in the older row layout: the file URIs, upload ids, favorite state, skin
 * color, head-shot names and the saved positions of the face, image balloon and text balloon. It
 * is built in three ways: from a Parcel, from a StickerJson template through obtain or
 * obtainForHeadShot, or from DB column values. writeToParcel and the Parcel constructor must list
 * the fields in the same order, because copy depends on that to duplicate an object by writing it
 * to a Parcel and reading it back. equals compares only id, index and the balloon and stamp state,
 * with a looser rule when the other sticker has no text balloon yet.
 */
package com.linecorp.selfiecon.migration;

import android.os.Parcel;
import android.os.Parcelable;

import com.linecorp.selfiecon.common.model.BaseModel;
import com.linecorp.selfiecon.core.model.BalloonItem;
import com.linecorp.selfiecon.core.model.BalloonItem420;
import com.linecorp.selfiecon.core.model.SkinColor;
import com.linecorp.selfiecon.core.model.StickerJson;
import com.linecorp.selfiecon.edit.model.SavedStampInfo;
import com.linecorp.selfiecon.edit.stamp.StampType;
import com.linecorp.selfiecon.edit.text.TextStaticLayoutInfo;

import java.util.Date;

public class StickerItemData400 extends BaseModel implements Parcelable {

    /**
     * Value of index and id for an object that was not loaded from the DB; every constructor
     * except the Parcel one leaves both at -1.
     */
    public static final int NOT_FROM_DB = -1;

    public transient int index = NOT_FROM_DB;

    public transient long id = NOT_FROM_DB;

    //lineSticker id
    public transient String stickerId;

    //sticker created date
    public transient Date date;

    /**
     * Not transient, unlike the plain file and date fields, like the head-shot names and stamp
     * infos below.
     */
    public SkinColor skinColor;

    //image (jpg) : face + white background
    public transient String faceJpgURI;

    // image (png) : rounded & cropped face
    public transient String thumbRoundedPngURI;

    // image (png) : squared face
    public transient String thumbSquaredPngURI;

    // image (jpg) : endCard + selfiecon + background
    public transient String endJpgURI;

    public transient String obsIdForLine;

    // used for "timeline upload"
    public transient String obsIdForTimeline;

    public String headShotHairItemName;

    public String headShotFaceItemName;

    public transient Date favoriteDate;

    // value of favorite state
    public transient boolean isFavorite;

    public SavedStampInfo faceInfo;

    public SavedStampInfo imageBalloonInfo;

    public SavedStampInfo textBalloonInfo;

    /**
     * Null means the sticker has no text balloon; the StickerJson constructor sets it null, and
     * equals treats null as a separate case.
     */
    public BalloonItem420 textBalloonItem;

    public TextStaticLayoutInfo textBalloonLayoutInfo;

    public StickerItemData400() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one method must
     * be made in the other, or every later field gets the wrong value. isFavorite comes back from
     * 1 or 0.
     */
    public StickerItemData400(Parcel in) {
        index = in.readInt();
        id = in.readLong();
        stickerId = in.readString();
        date = (Date)in.readSerializable();
        skinColor = in.readParcelable(SkinColor.class.getClassLoader());
        faceJpgURI = in.readString();
        thumbRoundedPngURI = in.readString();
        thumbSquaredPngURI = in.readString();
        endJpgURI = in.readString();
        obsIdForLine = in.readString();
        obsIdForTimeline = in.readString();
        headShotHairItemName = in.readString();
        headShotFaceItemName = in.readString();
        favoriteDate = (Date)in.readSerializable();
        isFavorite = (in.readInt() == 1);

        faceInfo = in.readParcelable(SavedStampInfo.class.getClassLoader());
        imageBalloonInfo = in.readParcelable(SavedStampInfo.class.getClassLoader());
        textBalloonInfo = in.readParcelable(SavedStampInfo.class.getClassLoader());
        textBalloonItem = in.readParcelable(BalloonItem.class.getClassLoader());
        textBalloonLayoutInfo = in.readParcelable(TextStaticLayoutInfo.class.getClassLoader());
    }

    /**
     * Sets both dates to the current time and gives every stamp and the text layout a fresh
     * default object, so initDefaultStampInfo can write into them, then fills the face and image
     * balloon from the template.
     */
    private StickerItemData400(StickerJson stickerJson) {

        this.stickerId = stickerJson.stickerId;
        this.date = new Date(System.currentTimeMillis());
        this.favoriteDate = new Date(System.currentTimeMillis());
        this.faceInfo = new SavedStampInfo();
        this.imageBalloonInfo = new SavedStampInfo();
        this.textBalloonInfo = new SavedStampInfo();
        this.textBalloonItem = null;
        this.textBalloonLayoutInfo = new TextStaticLayoutInfo();
        initDefaultStampInfo(stickerJson);
    }


    /**
     * Builds a row from DB column values: dates come from epoch milliseconds and isFavorite is
     * true only for exactly 1. The stamp infos, skin color and text balloon fields are left null,
     * and index and id stay at NOT_FROM_DB.
     */
    public StickerItemData400(final String stickerId, final long date,
                           final String facePngURI, final String thumbRoundedPngURI,
                           final String thumbSquaredPngURI, final String endJpgURI,
                           final String obsIdForLine, final String obsIdForTimeline,
                           final String jsonStr, final long favoriteDate, final int isFavorite) {
        this.stickerId = stickerId;
        this.date = new Date(date);
        this.faceJpgURI = facePngURI;
        this.thumbRoundedPngURI = thumbRoundedPngURI;
        this.thumbSquaredPngURI = thumbSquaredPngURI;
        this.endJpgURI = endJpgURI;
        this.obsIdForLine = obsIdForLine;
        this.obsIdForTimeline = obsIdForTimeline;
        this.favoriteDate = new Date(favoriteDate);
        this.isFavorite = (isFavorite == 1);
    }


    public static StickerItemData400 obtain(StickerJson stickerJson) {
        return new StickerItemData400(stickerJson);
    }

    /**
     * Same as obtain, plus the two head-shot item names that the plain template path leaves null.
     */
    public static StickerItemData400 obtainForHeadShot(StickerJson stickerJson, String headShotHairItemName, String headShotFaceItemName) {
        StickerItemData400 stickerItemData = new StickerItemData400(stickerJson);
        stickerItemData.headShotHairItemName = headShotHairItemName;
        stickerItemData.headShotFaceItemName = headShotFaceItemName;
        return stickerItemData;
    }

    /**
     * Rewinding to position 0 is needed because writing leaves the position at the end of the
     * data, and reading from there would find nothing.
     */
    public static StickerItemData400 copy(StickerItemData400 org) {
        final Parcel parcel = Parcel.obtain();
        org.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return StickerItemData400.CREATOR.createFromParcel(parcel);
    }

    /**
     * The face is always marked as present with the template's angle, center and scale. The image
     * balloon is filled only when imageBlnExist is true, with a fixed scale of 1.0; otherwise it
     * stays as the empty default object.
     */
    private void initDefaultStampInfo(StickerJson stickerJson) {
        // 기본 얼굴과 말풍선 정보 설정.
        faceInfo.setExist(true);
        faceInfo.angle = stickerJson.faceAngle;
        faceInfo.center.set(stickerJson.faceCenter);
        faceInfo.scale = stickerJson.faceScale;

        if (stickerJson.imageBlnExist) {
            imageBalloonInfo.setExist(true);
            imageBalloonInfo.angle = stickerJson.imageBlnAngle;
            imageBalloonInfo.center.set(stickerJson.imageBlnCenter);
            imageBalloonInfo.scale = 1.0f;
        }
    }

    /**
     * FACE maps to faceInfo and IMAGE_BALLOON to imageBalloonInfo; any other value, null included,
     * returns textBalloonInfo.
     */
    public SavedStampInfo getSavedStampInfo(StampType type) {
        return (type == StampType.FACE) ? faceInfo : (type == StampType.IMAGE_BALLOON) ? imageBalloonInfo : textBalloonInfo;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        boolean balloonAdded = false;

        if (object != null && object instanceof StickerItemData400) {
            StickerItemData400 other = (StickerItemData400)object;

            // Objects with a different id or index are never equal, whatever their content.
            if (id == other.id && index == other.index) {
                // balloonAdded is true when the other sticker has no text balloon item and this
                // one's layout text is empty; the text balloon is then left out of the comparison.
                balloonAdded = (other.textBalloonItem == null && textBalloonLayoutInfo.text.isEmpty());

                boolean eqFace = faceInfo.equals(other.faceInfo);
                boolean eqImage = imageBalloonInfo.equals(other.imageBalloonInfo);
                boolean eqText = textBalloonInfo.equals(other.textBalloonInfo);
                boolean eqTextLayout = textBalloonLayoutInfo.equals(other.textBalloonLayoutInfo);

                // Outside the balloonAdded case this needs both text balloon items to be null, or
                // this one to be non-null and equal to the other's. For example, with id 5 and
                // index 0 on both and both items null, the result depends on all four stamp infos
                // matching.
                if (balloonAdded || (textBalloonItem == null || textBalloonItem.equals(other.textBalloonItem)) && (textBalloonItem != null || other.textBalloonItem == null)) {
                    if (balloonAdded) {
                        result = eqFace && eqImage;
                    } else {
                        result = eqFace && eqImage && eqText && eqTextLayout;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here sets the read order in the Parcel constructor; isFavorite is stored
        // as 1 or 0 because the booleans are written as ints.
        out.writeInt(index);
        out.writeLong(id);
        out.writeString(stickerId);
        out.writeSerializable(date);
        out.writeParcelable(skinColor, flags);
        out.writeString(faceJpgURI);
        out.writeString(thumbRoundedPngURI);
        out.writeString(thumbSquaredPngURI);
        out.writeString(endJpgURI);
        out.writeString(obsIdForLine);
        out.writeString(obsIdForTimeline);
        out.writeString(headShotHairItemName);
        out.writeString(headShotFaceItemName);
        out.writeSerializable(favoriteDate);
        out.writeInt((isFavorite)? 1 : 0);
        out.writeParcelable(faceInfo, flags);
        out.writeParcelable(imageBalloonInfo, flags);
        out.writeParcelable(textBalloonInfo, flags);
        out.writeParcelable(textBalloonItem, flags);
        out.writeParcelable(textBalloonLayoutInfo, flags);
    }

    /**
     * Used by copy and by Android to rebuild objects through the Parcel constructor.
     */
    public static final Parcelable.Creator<StickerItemData400> CREATOR = new Parcelable.Creator<StickerItemData400>() {
        @Override
        public StickerItemData400 createFromParcel(Parcel in) {
            return new StickerItemData400(in);
        }

        @Override
        public StickerItemData400[] newArray(int size) {
            return new StickerItemData400[size];
        }
    };

    /**
     * Lists the identity, file, head-shot and favorite fields one per line; index and the stamp
     * and balloon fields are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id:").append(id).append("\n");
        sb.append("stickerId:").append(stickerId).append("\n");
        sb.append("date:").append(date).append("\n");
        sb.append("skinColor:").append(skinColor).append("\n");
        sb.append("faceJpgURI:").append(faceJpgURI).append("\n");
        sb.append("thumbRoundedPngURI:").append(thumbRoundedPngURI).append("\n");
        sb.append("thumbSquaredPngURI:").append(thumbSquaredPngURI).append("\n");
        sb.append("endJpgURI:").append(endJpgURI).append("\n");
        sb.append("obsIdForLine:").append(obsIdForLine).append("\n");
        sb.append("obsIdForTimeline:").append(obsIdForTimeline).append("\n");
        sb.append("headShotHairItemName:").append(headShotHairItemName).append("\n");
        sb.append("headShotFaceItemName:").append(headShotFaceItemName).append("\n");
        sb.append("favoriteDate: ").append(favoriteDate).append("\n");
        sb.append("isFavorite: ").append(isFavorite).append("\n");
        return sb.toString();
    }
}
