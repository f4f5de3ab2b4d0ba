/*
 * Holds an older form of the balloon template that keeps balloonId as a string and fontType as one
 * string instead of a per-locale map. It scales and flips the text box, parses the font colour and
 * builds image names the same way as BalloonItem. It parcels its fields in its own layout, so its
 * Parcel data cannot be read back as a BalloonItem, or the other way round.
 */
package com.linecorp.selfiecon.core.model;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.linecorp.selfiecon.common.graphics.Size;
import com.linecorp.selfiecon.core.helper.ColorParser;

@Deprecated
public class BalloonItem420 implements Parcelable {
	public String		balloonId;
	public Size		balloonSize;
	public float	balloonAngle;
	public Rect		textRect;
	public String	fontColor;
	public String	fontType;
	public int		maxLengthInLine;
	public int		maxLineNum;
	public boolean	hidden;
	
	/**
	 * Same mapping as in BalloonItem: a per-axis scale from the design size to the current size,
	 * then a horizontal mirror shifted by the current width when isFlip is set.
	 */
	public RectF getEffectiveTextRect(Size curBalloonSize, boolean isFlip) {
		float scaleFactorWidth = (float) curBalloonSize.width / (float) balloonSize.width;
		float scaleFactorHeight = (float) curBalloonSize.height / (float) balloonSize.height;

		RectF newTextRect = new RectF(textRect);
		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(scaleFactorWidth, scaleFactorHeight);

		// 말풍선 flip 에 대한 처리
		if (isFlip) {
			scaleMatrix.postScale(-1f, 1f);
			scaleMatrix.postTranslate(curBalloonSize.width, 0);
		}

		scaleMatrix.mapRect(newTextRect);
		return newTextRect;
	}
	
	public int getFontColor() {
		return ColorParser.getColor(this.fontColor, Color.BLACK);
	}
	
	public boolean equals(Object item) {
		if (item == null || item instanceof BalloonItem420 == false) {
			return false;
		}
		
		BalloonItem420 savedBalloonItem = (BalloonItem420) item;
		
		// balloonId is not compared, and fontType is compared as a plain string.
		return this.balloonSize.width == savedBalloonItem.balloonSize.width
				&& this.balloonSize.height == savedBalloonItem.balloonSize.height
				&& this.balloonAngle == savedBalloonItem.balloonAngle
				&& this.textRect.equals(savedBalloonItem.textRect)
				&& this.fontColor.equals(savedBalloonItem.fontColor)
				&& this.fontType.equals(savedBalloonItem.fontType)
				&& this.maxLengthInLine == savedBalloonItem.maxLengthInLine
				&& this.maxLineNum == savedBalloonItem.maxLineNum
				&& this.hidden == savedBalloonItem.hidden;
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the same order the Parcel constructor reads; balloonId and fontType go in as
		// strings here.
		dest.writeString(balloonId);
		dest.writeParcelable(balloonSize, flags);
		dest.writeFloat(balloonAngle);
		dest.writeParcelable(textRect, flags);
		dest.writeString(fontColor);
		dest.writeString(fontType);
		dest.writeInt(maxLengthInLine);
		dest.writeInt(maxLineNum);
		dest.writeInt(hidden ? 1 : 0);
	}
	
	private BalloonItem420(Parcel in) {
		balloonId = in.readString();
		balloonSize = in.readParcelable(Size.class.getClassLoader());
		balloonAngle = in.readFloat();
		textRect = in.readParcelable(Rect.class.getClassLoader());
		fontColor = in.readString();
		fontType = in.readString();
		maxLengthInLine = in.readInt();
		maxLineNum = in.readInt();
		hidden = in.readInt() != 0;
	}
	
	/**
	 * The only declared constructor is the private Parcel one, so callers create instances through
	 * CREATOR.
	 */
	public static final Creator<BalloonItem420> CREATOR = new Creator<BalloonItem420>() {
		public BalloonItem420 createFromParcel(Parcel in) {
			return new BalloonItem420(in);
		}
		
		public BalloonItem420[] newArray(int size) {
			return new BalloonItem420[size];
		}
	};

	public String getImageName() {
		// The string id goes in unpadded, so "5" gives "text_balloon_5", unlike the two-digit form
		// in BalloonItem.
		return String.format("text_balloon_%s", balloonId);
	}

	public String getBalloonId() {
		return String.format("b%s", balloonId);
	}
	
	public String getThumbImageName() {
		return getImageName() + "_thumbnail";
	}
	public enum FontType {
		@SerializedName("normal") NORMAL,
		@SerializedName("bold") BOLD,
		@SerializedName("italic") ITALIC,
		@SerializedName("bold_italic") BOLD_ITALIC
	}
	
	/**
	 * Always NORMAL, whatever fontType holds.
	 */
	public FontType getFontType() {
		return FontType.NORMAL;
	}
}
