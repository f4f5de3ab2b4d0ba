/*
 * Carries the text plus the size, color, typeface and bounds values used to lay it out, and moves
 * them between Android components through a Parcel. Equality looks at the text only, so two
 * instances with different sizes or colors still compare equal. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so the two must always change together.
 */
package com.linecorp.selfiecon.edit.text;

import android.os.Parcel;
import android.os.Parcelable;

import com.linecorp.selfiecon.common.graphics.Size;
import com.linecorp.selfiecon.core.model.BalloonItem.FontType;

public class TextStaticLayoutInfo implements Parcelable {
	public String text = "";
	public float maxTextSize = 0;
	public float minTextSize = 0;
	/**
	 * Stays 0 when the seven-argument constructor is used.
	 */
	public float modifiedMinTextSize = 0;
	
	public int textColor = 0;
	public String typefaceName = "";
	public FontType fontType = FontType.NORMAL;
	/**
	 * The constructors copy a non-null argument's values into this instance and keep the empty
	 * Size for null, while the Parcel constructor replaces the object outright.
	 */
	public Size fixedSize = new Size();

	public TextStaticLayoutInfo() {
		
	}
	
	public TextStaticLayoutInfo(String text, float maxTextSize,
			float minTextSize, int textColor,
			String typefaceName, FontType fontType, Size fixedSize) {
		this(text, maxTextSize, minTextSize, 0, textColor, typefaceName, fontType, fixedSize);
	}
	
	public TextStaticLayoutInfo(String text, float maxTextSize,
			float minTextSize, float modifiedMinTextSize, int textColor,
			String typefaceName, FontType fontType, Size fixedSize) {
		super();
		this.text = text;
		this.maxTextSize = maxTextSize;
		this.minTextSize = minTextSize;
		this.modifiedMinTextSize = modifiedMinTextSize;
		this.textColor = textColor;
		this.typefaceName = typefaceName;
		this.fontType = fontType;
		if (fixedSize != null) {
			this.fixedSize.set(fixedSize);
		}
	}
	
	// 2개의 텍스트 스태틱 레이아웃 비교시 text 만을 기준으로 비교한다 
	@Override
	public boolean equals(Object o) {
		return (o != null && (o instanceof TextStaticLayoutInfo)) ? text.equals(
				((TextStaticLayoutInfo) o).text) : false;
	}
	
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append("text = " + text);
		sb.append(", maxTextSize = " + maxTextSize);
		sb.append(", minTextSize = " + minTextSize);
		sb.append(", modifiedMinTextSize = " + modifiedMinTextSize);

		sb.append(", textColor = " + textColor);
		sb.append(", typefaceName = " + typefaceName);
		sb.append(", fontType = " + fontType);
		sb.append(", fixedSize.width = " + fixedSize.width);
		sb.append(", fixedSize.height = " + fixedSize.height);
		
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Reads in the same order writeToParcel writes: a string, three floats, an int, a string, the
	 * serializable FontType, then the parcelable Size loaded with Size's class loader.
	 */
	private TextStaticLayoutInfo(Parcel in) {
		text = in.readString();
		maxTextSize = in.readFloat();
		minTextSize = in.readFloat();
		modifiedMinTextSize = in.readFloat();
		textColor = in.readInt();
		typefaceName = in.readString();
		fontType = (FontType) in.readSerializable();
		fixedSize = in.readParcelable(Size.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeString(text);
		dest.writeFloat(maxTextSize);
		dest.writeFloat(minTextSize);
		dest.writeFloat(modifiedMinTextSize);
		dest.writeInt(textColor);
		dest.writeString(typefaceName);
		dest.writeSerializable(fontType);
		dest.writeParcelable(fixedSize, flag);
	}

	/**
	 * Android uses this static CREATOR to rebuild instances from a Parcel through the private
	 * constructor.
	 */
	public static final Parcelable.Creator<TextStaticLayoutInfo> CREATOR = new Parcelable.Creator<TextStaticLayoutInfo>() {
		public TextStaticLayoutInfo createFromParcel(Parcel in) {
			return new TextStaticLayoutInfo(in);
		}

		public TextStaticLayoutInfo[] newArray(int size) {
			return new TextStaticLayoutInfo[size];
		}
	};
}
