/*
 * Describes one speech-balloon template: its id, image name, reference size and angle, a text area
 * and font settings. It can cross Android components as a Parcel. It can also rescale its text
 * area and font size limits from the reference size to the size at which the balloon is currently
 * drawn. The three getEffective methods compute the same per-axis scale: the current size divided
 * by balloonSize. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them.
 */
package com.linecorp.lineselfie.android.model;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gsonex.annotations.SerializedName;
import com.linecorp.lineselfie.android.common.graphics.Size;
import com.linecorp.lineselfie.android.resource.helper.ColorParser;

public class BalloonItem implements Parcelable {

    /**
     * getFontType returns the ordinal, so declaration order fixes the ints callers get (NORMAL 0,
     * BOLD 1, ITALIC 2, BOLD_ITALIC 3); reordering constants changes those values. Each annotation
     * gives the string the constant maps to in serialized data.
     */
    public enum FontType {
        @SerializedName("normal")
        NORMAL,

        @SerializedName("bold")
        BOLD,

        @SerializedName("italic")
        ITALIC,

        @SerializedName("bold_italic")
        BOLD_ITALIC;
    }

    public String balloonId;

    public String balloonImageName;

    /**
     * Reference size that textRect and the font sizes are expressed in; a zero width or height
     * makes the float divisions in the getEffective methods yield Infinity or NaN.
     */
    public Size balloonSize;

    public float balloonAngle;

    /**
     * In balloonSize coordinates; read only through copies, never mapped in place.
     */
    public Rect textRect;

    public String fontName;

    /**
     * Kept as text and parsed on each getFontColor call.
     */
    public String fontColor;

    public int fontMaxSize;

    public int fontMinSize;

    /**
     * This default holds only for instances not built from a Parcel, since the Parcel constructor
     * overwrites it with whatever was written.
     */
    public FontType fontType = FontType.NORMAL;

    /**
     * Reached through CREATOR; mirrors writeToParcel field for field, so adding or moving a field
     * needs the same change in both.
     */
    private BalloonItem(Parcel in) {
        balloonId = in.readString();
        balloonImageName = in.readString();
        balloonSize = in.readParcelable(Size.class.getClassLoader());

        balloonAngle = in.readFloat();
        textRect = in.readParcelable(Rect.class.getClassLoader());

        fontName = in.readString();
        fontColor = in.readString();
        fontMaxSize = in.readInt();
        fontMinSize = in.readInt();
        fontType = (FontType)in.readSerializable();
    }

    /**
     * Scales each axis independently about the origin, so left and top move too. Example:
     * balloonSize 200x100, current 400x300 gives xScale 2 and yScale 3, and textRect
     * (10,10,110,60) maps to (20,30,220,180). The RectF copy keeps textRect itself unchanged.
     */
    public RectF getEffectiveTextRect(Size curBalloonSize) {

        float xScale = (float)curBalloonSize.width / balloonSize.width;
        float yScale = (float)curBalloonSize.height / balloonSize.height;

        RectF newTextRect = new RectF(textRect);

        Matrix matrix = new Matrix();
        matrix.setScale(xScale, yScale);
        matrix.mapRect(newTextRect);

        return newTextRect;
    }

    /**
     * Uses the larger of the two axis scales, so font size follows the axis that grew most; with
     * scales 2 and 3, a fontMaxSize of 20 becomes 60.
     */
    public float getEffectiveFontMaxSize(Size curBalloonSize) {
        float xScale = (float)curBalloonSize.width / balloonSize.width;
        float yScale = (float)curBalloonSize.height / balloonSize.height;

        float effectiveFontSize = fontMaxSize * Math.max(xScale, yScale);
        return effectiveFontSize;
    }

    /**
     * Same scaling as the maximum, so the min/max ratio is preserved at any balloon size.
     */
    public float getEffectiveFontMinSize(Size curBalloonSize) {
        float xScale = (float)curBalloonSize.width / balloonSize.width;
        float yScale = (float)curBalloonSize.height / balloonSize.height;

        float effectiveFontSize = fontMinSize * Math.max(xScale, yScale);
        return effectiveFontSize;
    }

    /**
     * Passes Color.BLACK to ColorParser as the default alongside the stored color string.
     */
    public int getFontColor() {
        return ColorParser.getColor(fontColor, Color.BLACK);
    }

    public int getFontType() {
        return fontType.ordinal();
    }

    /**
     * Compares every field, with width and height of balloonSize compared by value; a null String,
     * Rect or fontType field on this object throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || (o instanceof BalloonItem == false)) {
            return false;
        }

        BalloonItem item = (BalloonItem)o;
        return balloonId.equals(item.balloonId) &&
                balloonImageName.equals(item.balloonImageName) &&
                balloonSize.width == item.balloonSize.width &&
                balloonSize.height == item.balloonSize.height &&
                balloonAngle ==  item.balloonAngle &&
                textRect.equals(item.textRect) &&
                fontName.equals(item.fontName) &&
                fontColor.equals(item.fontColor) &&
                fontMaxSize == item.fontMaxSize &&
                fontMinSize == item.fontMinSize &&
                fontType.equals(item.fontType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is the read order of the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(balloonId);
        dest.writeString(balloonImageName);
        dest.writeParcelable(balloonSize, flags);

        dest.writeFloat(balloonAngle);
        dest.writeParcelable(textRect, flags);

        dest.writeString(fontName);
        dest.writeString(fontColor);
        dest.writeInt(fontMaxSize);
        dest.writeInt(fontMinSize);
        dest.writeSerializable(fontType);
    }

    public static final Parcelable.Creator<BalloonItem> CREATOR = new Parcelable.Creator<BalloonItem>() {
        public BalloonItem createFromParcel(Parcel in) {
            return new BalloonItem(in);
        }

        public BalloonItem[] newArray(int size) {
            return new BalloonItem[size];
        }
    };

    public String getImageName() {
        return balloonImageName;
    }

    /**
     * Derives the thumbnail name by suffix, e.g. "balloon01" becomes "balloon01_thumbnail".
     */
    public String getThumbImageName() {
        return getImageName() + "_thumbnail";
    }
}
