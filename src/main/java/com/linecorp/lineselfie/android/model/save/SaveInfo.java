/*
 * Holds one saved sticker's record: file URIs, timestamps and a favorite flag, plus the editable
 * placement of its face, image balloon and text balloon. New records come from obtain or
 * obtainForHeadShot, which stamp the current time and seed the face and image balloon from a
 * JsonInfo template. Stored records come back through the public field-by-field constructor. The
 * object travels as a Parcelable, and copy duplicates a record through that same parcel round
 * trip. equals compares only edit state, so records with different URIs or dates still match when
 * their stamps agree.
 */
package com.linecorp.lineselfie.android.model.save;

import android.os.Parcel;
import android.os.Parcelable;

import com.linecorp.lineselfie.android.edit.stamp.StampType;
import com.linecorp.lineselfie.android.edit.text.TextStaticLayoutInfo;
import com.linecorp.lineselfie.android.model.BalloonItem;
import com.linecorp.lineselfie.android.model.BaseModel;
import com.linecorp.lineselfie.android.model.JsonInfo;
import com.linecorp.lineselfie.android.model.SkinColor;

import java.util.Date;

public class SaveInfo extends BaseModel implements Parcelable {

    /*for parcelable*/
    public static final Parcelable.Creator<SaveInfo> CREATOR
            = new Parcelable.Creator<SaveInfo>() {

        @Override
        public SaveInfo createFromParcel(Parcel source) {
            return new SaveInfo(source);
        }

        @Override
        public SaveInfo[] newArray(int size) {
            return new SaveInfo[size];
        }
    };
    /**
     * Transient fields are skipped by Java serialization of this model, but writeToParcel still
     * carries every one of them.
     */
    public transient String stickerSetId;
    public transient String stickerId;
    public transient Date date;
    public SkinColor skinColor;
    public transient String faceJpgURI;
    public transient String thumbRoundedPngURI;
    public transient String thumbSquaredPngURI;
    public transient String endJpgURI;
    public transient String obsId;
    public String headShotItemName;
    public transient Date favoriteDate;
    public transient boolean isFavorite;

    public SavedStampInfo faceInfo;
    public SavedStampInfo imageBalloonInfo;
    public SavedStampInfo textBalloonInfo;
    public BalloonItem textBalloonItem;
    public TextStaticLayoutInfo textBalloonLayoutInfo;

    public static SaveInfo obtain(String stickerSetId, JsonInfo initInfo) {
        return new SaveInfo(stickerSetId, initInfo);
    }

    /**
     * Rebuilds a stored record from raw column values. Both longs are epoch milliseconds, and
     * isFavorite is true only for exactly 1, so 0 or 2 give false. skinColor and the stamp fields
     * stay null here.
     */
    public SaveInfo(String stickerSetId, String stickerId, long date, String facePngURI,
            String thumbRoundedPngURI, String thumbSquaredPngURI, String endJpgURI, String obsId,
            String jsonStr, long favoriteDate, int isFavorite) {
        this.stickerSetId = stickerSetId;
        this.stickerId = stickerId;
        this.date = new Date(date);
        this.faceJpgURI = facePngURI;
        this.thumbRoundedPngURI = thumbRoundedPngURI;
        this.thumbSquaredPngURI = thumbSquaredPngURI;
        this.endJpgURI = endJpgURI;
        this.obsId = obsId;
        this.favoriteDate = new Date(favoriteDate);
        this.isFavorite = isFavorite == 1;
    }

    /**
     * Both dates take the current time. The three stamp infos are created before
     * initDefaultStampInfo runs, because that method writes into them.
     */
    private SaveInfo(String stickerSetId, JsonInfo initInfo) {
        this.stickerSetId = stickerSetId;
        this.stickerId = initInfo.stickerId;
        this.date = new Date(System.currentTimeMillis());
        this.skinColor = new SkinColor(initInfo.skinColor);

        this.favoriteDate = new Date(System.currentTimeMillis());

        this.faceInfo = new SavedStampInfo();
        this.imageBalloonInfo = new SavedStampInfo();
        this.textBalloonInfo = new SavedStampInfo();

        this.textBalloonItem = null;
        this.textBalloonLayoutInfo = new TextStaticLayoutInfo();

        initDefaultStampInfo(initInfo);

    }

    /**
     * The face is always marked present and takes its angle, center and scale from the template.
     * The image balloon is enabled only when the template says so, with scale pinned to 1. The
     * text balloon keeps its defaults and stays absent.
     */
    private void initDefaultStampInfo(JsonInfo initInfo) {
        // face
        faceInfo.setExist(true);
        faceInfo.angle = initInfo.faceAngle;
        faceInfo.center.set(initInfo.faceCenter);
        faceInfo.scale = initInfo.faceScale;

        // balloon
        if (initInfo.imageBlnExist) {
            imageBalloonInfo.setExist(true);
            imageBalloonInfo.angle = initInfo.imageBlnAngle;
            imageBalloonInfo.center.set(initInfo.imageBlnCenter);
            imageBalloonInfo.scale = 1f;
        }
    }

    public static SaveInfo obtainForHeadShot(String stickerSetId, JsonInfo initInfo,
            String headShotItemName) {
        SaveInfo saveInfo = new SaveInfo(stickerSetId, initInfo);
        saveInfo.headShotItemName = headShotItemName;
        return saveInfo;
    }

    /**
     * Writes the record to a fresh Parcel and reads it back, so nested parcelable members are
     * rebuilt by their own creators. Rewinding to position 0 is required, or the read would start
     * past the written data.
     */
    public static SaveInfo copy(SaveInfo org) {
        Parcel parcel = Parcel.obtain();
        org.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        return CREATOR.createFromParcel(parcel);
    }

    /**
     * FACE and IMAGE_BALLOON map to their own infos; any other type, including null, falls through
     * to textBalloonInfo.
     */
    public SavedStampInfo getSavedStampInfo(StampType stampType) {
        return stampType == StampType.FACE ?
                faceInfo : stampType == StampType.IMAGE_BALLOON ? imageBalloonInfo :
                        textBalloonInfo;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering or adding a field
     * means changing both methods together.
     */
    public SaveInfo(Parcel source) {
        stickerSetId = source.readString();
        stickerId = source.readString();
        date = (Date) source.readSerializable();
        skinColor = source.readParcelable(SkinColor.class.getClassLoader());
        faceJpgURI = source.readString();
        thumbRoundedPngURI = source.readString();
        thumbSquaredPngURI = source.readString();
        endJpgURI = source.readString();
        obsId = source.readString();
        headShotItemName = source.readString();

        favoriteDate = (Date) source.readSerializable();
        isFavorite = source.readInt() == 1;

        faceInfo = source.readParcelable(SavedStampInfo.class.getClassLoader());
        imageBalloonInfo = source.readParcelable(SavedStampInfo.class.getClassLoader());
        textBalloonInfo = source.readParcelable(SavedStampInfo.class.getClassLoader());
        textBalloonItem = source.readParcelable(BalloonItem.class.getClassLoader());
        textBalloonLayoutInfo = source.readParcelable(TextStaticLayoutInfo.class.getClassLoader());

    }

    @Override
    public boolean equals(Object o) {

        if (o == null || !(o instanceof SaveInfo)) {
            return false;
        }

        SaveInfo initSaveInfo = (SaveInfo) o;
        boolean symmetric = true;

        // True when the other record has no text balloon item and this one's layout text is empty.
        // In that case only face and image balloon are compared.
        boolean isEmptyBalloonAdded =
                initSaveInfo.textBalloonItem == null && textBalloonLayoutInfo.text
                        .isEmpty();

        boolean faceEqual = this.faceInfo.equals(initSaveInfo.faceInfo);
        boolean imageBalloonEqual = this.imageBalloonInfo.equals(initSaveInfo.imageBalloonInfo);
        boolean textBalloonEqual = this.textBalloonInfo.equals(initSaveInfo.textBalloonInfo);
        boolean textBalloonLayoutEqual =
                this.textBalloonLayoutInfo.equals(initSaveInfo.textBalloonLayoutInfo);

        // Outside that case the text balloon items must match: both null, or this one non-null and
        // equal to the other's. For example, this item null and the other non-null fails the
        // second clause and returns false.
        if (isEmptyBalloonAdded || (this.textBalloonItem == null
                || this.textBalloonItem.equals(initSaveInfo.textBalloonItem))
                && (this.textBalloonItem != null || (initSaveInfo.textBalloonItem == null))) {
            if (isEmptyBalloonAdded) {
                symmetric = faceEqual && imageBalloonEqual;
            } else {
                symmetric = faceEqual && imageBalloonEqual &&
                        textBalloonEqual && textBalloonLayoutEqual;
            }
            return symmetric;
        }

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans go out as 1 or 0 and dates as Serializable objects; a null nested parcelable is
     * written so that readParcelable returns null for it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stickerSetId);
        dest.writeString(stickerId);
        dest.writeSerializable(date);
        dest.writeParcelable(skinColor, flags);
        dest.writeString(faceJpgURI);
        dest.writeString(thumbRoundedPngURI);
        dest.writeString(thumbSquaredPngURI);
        dest.writeString(endJpgURI);
        dest.writeString(obsId);
        dest.writeString(headShotItemName);

        dest.writeSerializable(favoriteDate);
        dest.writeInt(isFavorite ? 1 : 0);

        dest.writeParcelable(faceInfo, flags);
        dest.writeParcelable(imageBalloonInfo, flags);
        dest.writeParcelable(textBalloonInfo, flags);
        dest.writeParcelable(textBalloonItem, flags);
        dest.writeParcelable(textBalloonLayoutInfo, flags);
    }

    @Override
    public String toString() {
        // Lists only the metadata fields; stamp placements and text balloon data are left out.
        StringBuilder builder = new StringBuilder();
        builder.append("stickerSetId:").append(stickerSetId).append("\n");
        builder.append("stickerId:").append(stickerId).append("\n");
        builder.append("date:").append(date).append("\n");
        builder.append("skinColor:").append(skinColor).append("\n");
        builder.append("faceJpgURI:").append(faceJpgURI).append("\n");
        builder.append("thumbRoundedPngURI:").append(thumbRoundedPngURI).append("\n");
        builder.append("thumbSquaredPngURI:").append(thumbSquaredPngURI).append("\n");
        builder.append("endJpgURI:").append(endJpgURI).append("\n");
        builder.append("obsId:").append(obsId).append("\n");
        builder.append("headShotItemName:").append(headShotItemName).append("\n");
        builder.append("favoriteDate: ").append(favoriteDate).append("\n");
        builder.append("isFavorite: ").append(isFavorite).append("\n");
        return builder.toString();
    }
}
