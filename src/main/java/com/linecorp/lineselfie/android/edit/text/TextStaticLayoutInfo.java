/*
 * Holds the text, size limits, color, font and box that a text layout is built from, and carries
 * them through a Parcel. writeToParcel and the private Parcel constructor must handle the fields
 * in the same order. fontType is sent as a Serializable and fixedSize as a nested Parcelable.
 * equals compares every field except modifiedMinTextSize.
 */
package com.linecorp.lineselfie.android.edit.text;

import android.os.Parcel;
import android.os.Parcelable;

import com.linecorp.lineselfie.android.common.graphics.Size;
import com.linecorp.lineselfie.android.model.BalloonItem.FontType;

public class TextStaticLayoutInfo implements Parcelable {

    public String text = "";
    public float maxTextSize = 0.0f;
    public float minTextSize = 0.0f;
    /**
     * Floor carried between size searches; it defaults to 0 and is left out of equals.
     */
    public float modifiedMinTextSize = 0.0f;
    public int textColor = 0;
    public String typefaceName = "";
    public FontType fontType = FontType.NORMAL;
    public Size fixedSize = new Size();

    /**
     * Lets Parcel rebuild single instances and arrays.
     */
    public static final Parcelable.Creator<TextStaticLayoutInfo> CREATOR = new Parcelable.Creator<TextStaticLayoutInfo>() {
        public TextStaticLayoutInfo createFromParcel(Parcel in) {
            return new TextStaticLayoutInfo(in);
        }

        public TextStaticLayoutInfo[] newArray(int size) {
            return new TextStaticLayoutInfo[size];
        }
    };

    public TextStaticLayoutInfo() {
        super();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so any change to one must
     * be mirrored in the other.
     */
    private TextStaticLayoutInfo(Parcel in) {
        super();
        text = in.readString();
        maxTextSize = in.readFloat();
        minTextSize = in.readFloat();
        modifiedMinTextSize = in.readFloat();
        textColor = in.readInt();
        typefaceName = in.readString();
        fontType = (FontType) in.readSerializable();
        fixedSize = in.readParcelable(Size.class.getClassLoader());
    }

    public TextStaticLayoutInfo(String text, float maxTextSize, float minTextSize, float modifiedMinTextSize,
            int textColor, String typefaceName, FontType fontType, Size fixedSize) {
        super();
        this.text = text;
        this.maxTextSize = maxTextSize;
        this.minTextSize = minTextSize;
        this.modifiedMinTextSize = modifiedMinTextSize;
        this.textColor = textColor;
        this.typefaceName = typefaceName;
        this.fontType = fontType;
        // fixedSize is copied into this object's own Size, and a null leaves the default Size in
        // place.
        if (fixedSize != null) {
            this.fixedSize.set(fixedSize);
        }
    }

    /**
     * Same as the full constructor, with modifiedMinTextSize set to 0.
     */
    public TextStaticLayoutInfo(String text, float maxTextSize, float minTextSize, int textColor, String typefaceName,
            FontType fontType, Size fixedSize) {
        this(text, maxTextSize, minTextSize, 0.0f, textColor, typefaceName, fontType, fixedSize);
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof TextStaticLayoutInfo) {
            TextStaticLayoutInfo info = (TextStaticLayoutInfo) o;
            if (text.equals(info.text) && maxTextSize == info.maxTextSize && minTextSize == info.minTextSize
                    && textColor == info.textColor && typefaceName.equals(info.typefaceName)
                    && fontType.equals(info.fontType) && fixedSize.equals(info.fixedSize)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeFloat(maxTextSize);
        dest.writeFloat(minTextSize);
        dest.writeFloat(modifiedMinTextSize);
        dest.writeInt(textColor);
        dest.writeString(typefaceName);
        dest.writeSerializable(fontType);
        dest.writeParcelable(fixedSize, flags);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("text = ");
        sb.append(text);
        sb.append(", maxTextSize = ");
        sb.append(maxTextSize);
        sb.append(", minTextSize = ");
        sb.append(minTextSize);
        sb.append(", modifiedMinTextSize = ");
        sb.append(modifiedMinTextSize);
        sb.append(", textColor = ");
        sb.append(textColor);
        sb.append(", typefaceName = ");
        sb.append(typefaceName);
        sb.append(", fontType = ");
        sb.append(fontType);
        sb.append(", fixedSize.width = ");
        sb.append(fixedSize.width);
        sb.append(", fixedSize.height = ");
        sb.append(fixedSize.height);
        return sb.toString();
    }
}
