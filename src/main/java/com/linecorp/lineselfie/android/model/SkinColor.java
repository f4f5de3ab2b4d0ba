/*
 * Carries three color ints and passes them between components as a Parcelable. writeToParcel
 * writes color, color1 and color2 in that order, and the private Parcel constructor reads them
 * back in the same order, so any added field must be placed consistently in both.
 */
package com.linecorp.lineselfie.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SkinColor implements Parcelable {
  public int color = 0;
  public int color1 = 0;
  public int color2 = 0;

  public SkinColor() {}

  public SkinColor(int color, int color1, int color2) {
    this.color = color;
    this.color1 = color1;
    this.color2 = color2;
  }

  private SkinColor(Parcel in) {
    super();
    this.color = in.readInt();
    this.color1 = in.readInt();
    this.color2 = in.readInt();
  }

  /**
   * A null argument leaves all three colors at zero, which isTransparent then reports as true.
   */
  public SkinColor(SkinColor skinColor) {
    if(skinColor != null) {
      this.color = skinColor.color;
      this.color1 = skinColor.color1;
      this.color2 = skinColor.color2;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(color);
    dest.writeInt(color1);
    dest.writeInt(color2);
  }

  public boolean isTransparent() {
    // True only when all three colors are zero, as in a new SkinColor().
    return (this.color == 0 && this.color1 == 0 && this.color2 == 0);
  }

  public static final Parcelable.Creator<SkinColor> CREATOR = new Parcelable.Creator<SkinColor>() {
    @Override
    public SkinColor createFromParcel(Parcel in) {
      return new SkinColor(in);
    }

    @Override
    public SkinColor[] newArray(int size) {
      return new SkinColor[size];
    }
  };
}
