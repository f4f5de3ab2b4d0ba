/*
 * Wraps a sticker's core data and optional per-user item data, and can be passed between Android
 * components as a Parcelable. Most queries delegate to the core data, which getCoreData creates
 * from stickerId when it is absent, so the id must be set before any core lookup. Item data marks
 * a saved user face: its presence switches the thumbnail source and URL, the toString form, the id
 * and the equality rule. Ordering compares favorite dates, and clone is shallow, so clones share
 * both data objects.
 */
package com.linecorp.selfiecon.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.linecorp.selfiecon.edit.model.SavedStampInfo;
import com.linecorp.selfiecon.edit.text.TextStaticLayoutInfo;
import com.linecorp.selfiecon.utils.imageloader.ImageLoaderType;

public class StickerModel implements Parcelable, Comparable<StickerModel>, Cloneable {

  public StickerModel() {}

  /**
   * The id comes from core data when present, otherwise from item data; with both null it stays
   * null.
   */
  public StickerModel(StickerCoreData core, StickerItemData item) {
    coreData = core;
    itemData = item;
    if (coreData != null) {
      stickerId = coreData.stickerId;
    } else if (itemData != null) {
      stickerId = itemData.stickerId;
    }
  }

  private StickerCoreData coreData;

  private StickerItemData itemData;

  public String stickerId;

  public static final Parcelable.Creator<StickerModel> CREATOR = new Parcelable.Creator<StickerModel>() {

    @Override
    public StickerModel createFromParcel(Parcel in) {
      return new StickerModel(in);
    }

    @Override
    public StickerModel[] newArray(int size) {
      return new StickerModel[size];
    }
  };

  /**
   * Reads in the exact order writeToParcel writes: id, serializable core data, then parcelable
   * item data.
   */
  public StickerModel(Parcel in) {
    stickerId = in.readString();
    coreData = (StickerCoreData) in.readSerializable();
    itemData = in.readParcelable(StickerItemData.class.getClassLoader());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(stickerId);
    dest.writeSerializable(coreData);
    dest.writeParcelable(itemData, flags);
  }

  @Override
  public Object clone() {
    StickerModel model = null;
    try {
      // The class is Cloneable, so the exception does not occur in practice; if it did, null would
      // be returned.
      model = (StickerModel) super.clone();
    } catch (CloneNotSupportedException e) {
    }
    return model;
  }

  @Override
  public int compareTo(StickerModel anotherStickerModel) {
    // Both models need item data with a favoriteDate, or a NullPointerException is thrown.
    return itemData.favoriteDate.compareTo(anotherStickerModel.itemData.favoriteDate);
  }

  public boolean isSmallZipDownloaded() {
    return coreData.smallZipDownloaded;
  }

  public boolean isBigZipDownloaded() {
    return coreData.bigZipDownloaded;
  }

  public boolean deserializeStickerJsonIfNeccesary(boolean use420Threshold) {
    // Goes through getCoreData, so missing core data is first created from stickerId.
    return getCoreData().deserializeDownloadStickerJsonIfNeccesary(use420Threshold);
  }

  public void releaseDeserializeStickerJson() {
    // Unlike the delegates, this does nothing when core data is absent instead of creating it.
    if (coreData != null) {
      coreData.releaseDeserializeStickerJson();
    }
  }

  public String getFixedShapeName(int id) {
    // The id is ignored; every call returns the same name.
    return "fixed_01";
  }

  public ImageLoaderType getThumbnailImageLoaderType() {
    if (this.isUserFaceSaved()) {
      return ImageLoaderType.PNG_RESOURCE;
    } else {
      return ImageLoaderType.THUMB_CACHE;
    }
  }

  public String getThumbnailImageUrl() {
    // Saved faces use their own squared PNG, matching the PNG_RESOURCE loader chosen above; others
    // take the core data's URL.
    return isUserFaceSaved() ? itemData.thumbSquaredPngURI : getCoreData().getThumbnailImageUrl();
  }

  public void resetObsId() {
    if (itemData != null) {
      itemData.obsIdForLine = null;
      itemData.obsIdForTimeline = null;
    }
  }


  public boolean isEmptyTextBalloon() {
    boolean hasText = true;
    // Without item data the balloon counts as non-empty. With item data, a missing balloon item or
    // empty layout text counts as empty; the text check needs textBalloonLayoutInfo and its text
    // to be non-null.
    if (itemData != null && (itemData.textBalloonItem == null || itemData.textBalloonLayoutInfo.text.isEmpty())) {
      hasText = false;
    }
    return !hasText;
  }

  public void initSaveTextBalloon() {
    if (this.itemData != null) {
      // Fresh empty info and layout objects with a null item make isEmptyTextBalloon report empty
      // afterwards.
      this.itemData.textBalloonInfo = new SavedStampInfo();
      this.itemData.textBalloonItem = null;
      this.itemData.textBalloonLayoutInfo = new TextStaticLayoutInfo();
    }
  }

  public StickerType getStickerType() {
    return getCoreData().getStickerType();
  }

  // ========================================================================================
  // delegate method.
  // ====

  public int getOutlineColor(final int faceIndex) {
    return getCoreData().getOutlineColor(faceIndex);
  }

  public int getSkinLuminosity(int faceIndex) {
    return getCoreData().getSkinLuminosity(faceIndex);
  }

  public void setSkinColor(SkinColor skincolor, int faceIndex) {
    getCoreData().setSkinColor(skincolor, faceIndex);
  }

  public boolean needToNoLineCaricature(int faceIndex) {
    return getCoreData().needToNoLineCaricature(faceIndex);
  }

  public boolean isHeadShot() {
    return getCoreData().isHeadShot();
  }

  public boolean isFixedHeadShot() {
    return getCoreData().isFixedHeadShot();
  }

  // ========================================================================================

  public boolean isUserFaceSaved() {
    return itemData != null;
  }

  public long getId() {
    // -1 marks a model with no saved item data.
    return itemData != null ? itemData.id : -1l;
  }

  public StickerCoreData getCoreData() {
    // Logs, then lazily creates core data from stickerId, so callers never receive null.
    if (coreData == null) {
      Log.e("selfie", "StickerModel.getCoreData coreData is null ==========");
      coreData = new StickerCoreData(stickerId);
    }
    return coreData;
  }

  public void setCoreData(StickerCoreData coreData) {
    this.coreData = coreData;
  }

  public StickerItemData getItemData() {
    return itemData;
  }

  public void setItemData(StickerItemData itemData) {
    this.itemData = itemData;
  }

  public int getFaceCount() {
    return getCoreData().getFaceCount();
  }

  public StickerJsonModel430 getStickerJson() {
    if (coreData == null) {
      Log.e("selfie", "StickerModel.getStickerJson coreData is null============ ");
      coreData = new StickerCoreData(stickerId);
    }
    // Deserializes without the 420 threshold, reads the matching model, and asks for the threshold
    // variant only when that read returns null.
    coreData.deserializeDownloadStickerJsonIfNeccesary(false);

    StickerJsonModel430 model = coreData.getStickerJson(false);
    if (model == null) {
      model = coreData.getStickerJson(true);
    }
    return model;
  }

  @Override
  public String toString() {
    if (itemData == null) {
      return super.toString();
    }
    // Saved items print as id and index, e.g. "abc_2".
    return stickerId + "_" + itemData.index;
  }

  @Override
  public boolean equals(Object o) {
    boolean result = false;
    if (o != null && o instanceof StickerModel) {
      StickerModel anotherStickerModel = (StickerModel) o;
      // Comparing can create and store core data on both this model and the other one through
      // getCoreData.
      if (this.coreData == null) {
        this.coreData = getCoreData();
      }
      StickerCoreData anotherStickerCoreData = anotherStickerModel.getCoreData();
      // Without item data, the other model must also lack it and have equal core data; otherwise
      // both core and item data must be equal.
      if (this.itemData == null) {
        result = anotherStickerModel.getItemData() == null && this.coreData.equals(anotherStickerCoreData);
      } else {
        result = this.coreData.equals(anotherStickerCoreData) && this.itemData.equals(anotherStickerModel.getItemData());
      }
    }
    return result;
  }
}
