/*
 * Describes one speech-balloon template and carries it between Android components as a Parcelable:
 * its design size, the text box inside it, font colour, per-locale font names and line limits.
 * getEffectiveTextRect scales the text box from the design size to the displayed size and mirrors
 * it for flipped balloons. getFontName picks a font for the current locale from the fontType map.
 * Image names and the id string are built from the numeric balloonId.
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
import com.linecorp.selfiecon.infra.model.CustomLocale;

import java.util.HashMap;
import java.util.Locale;

public class BalloonItem implements Parcelable {
	public int		balloonId;
	public Size		balloonSize;
	public float	balloonAngle;
	public Rect		textRect;
	public String	fontColor;
	/**
	 * Maps a lowercase country code, a language code or the key "default" to a font name;
	 * getFontName reads it in that order.
	 */
	public HashMap<String, String> fontType = new HashMap<String, String>();
	public int		maxLengthInLine;
	public int		maxLineNum;
	public boolean	hidden;
	
	/**
	 * Scales textRect by current/design size on each axis; e.g. design 100x50, current 200x100 and
	 * textRect (10,10,40,30) give (20,20,80,60). With isFlip the x axis is mirrored and shifted by
	 * the current width, so the same box becomes (120,20,180,60).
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
		// Falls back to black, not ColorParser's white, when fontColor is empty or cannot be
		// parsed.
		return ColorParser.getColor(this.fontColor, Color.BLACK);
	}
	
	/**
	 * Compares every template field except balloonId.
	 */
	public boolean equals(Object item) {
		if (item == null || item instanceof BalloonItem == false) {
			return false;
		}
		
		BalloonItem savedBalloonItem = (BalloonItem) item;
		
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
		// The write order here must match the Parcel constructor exactly, because Parcel data
		// carries no field names.
		dest.writeInt(balloonId);
		dest.writeParcelable(balloonSize, flags);
		dest.writeFloat(balloonAngle);
		dest.writeParcelable(textRect, flags);
		dest.writeString(fontColor);
		dest.writeSerializable(fontType);
		dest.writeInt(maxLengthInLine);
		dest.writeInt(maxLineNum);
		dest.writeInt(hidden ? 1 : 0);
	}
	
	private BalloonItem(Parcel in) {
		balloonId = in.readInt();
		balloonSize = in.readParcelable(Size.class.getClassLoader());
		balloonAngle = in.readFloat();
		textRect = in.readParcelable(Rect.class.getClassLoader());
		fontColor = in.readString();
		fontType = (HashMap<String, String>) in.readSerializable();
		maxLengthInLine = in.readInt();
		maxLineNum = in.readInt();
		hidden = in.readInt() != 0;
	}
	
	public BalloonItem() {};
	
	public static final Parcelable.Creator<BalloonItem> CREATOR = new Parcelable.Creator<BalloonItem>() {
		public BalloonItem createFromParcel(Parcel in) {
			return new BalloonItem(in);
		}
		
		public BalloonItem[] newArray(int size) {
			return new BalloonItem[size];
		}
	};

	public String getImageName() {
		// Pads the id to two digits: id 3 gives "text_balloon_03" and id 12 gives
		// "text_balloon_12".
		return String.format("text_balloon_%02d", balloonId);
	}

	public String getBalloonId() {
		return String.format("b%d", balloonId);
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
	 * Looks up the locale's country code first, then its language code, then "default", and
	 * returns null if none of them is a key; for a Japan/Japanese locale that means "jp", then
	 * "ja".
	 */
	public String getFontName() {
		Locale locale = CustomLocale.getDefaultLocale();

		// 지역코드
		String code = locale.getCountry().toLowerCase();
		
		// 해당 언어의 fontName을 얻음.
		if(fontType.containsKey(code)) {
			return fontType.get(code);
		}
		
		code = locale.getLanguage().toLowerCase();
		
		if(fontType.containsKey(code)) {
			return fontType.get(code);
		}
		
		if(fontType.containsKey("default")) {
			return fontType.get("default");
		}
		
		return null;
		
	}
	
	/**
	 * Always NORMAL; the fontType map plays no part in the result.
	 */
	public FontType getFontType() {
		return FontType.NORMAL;
	}
}
