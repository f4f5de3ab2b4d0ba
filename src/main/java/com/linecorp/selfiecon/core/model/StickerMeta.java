/*
 * Pairs a sticker id with its packageUpdated value; the empty constructor leaves both unset.
 */
package com.linecorp.selfiecon.core.model;

public class StickerMeta {

  public String stickerId;
  public long packageUpdated;

  public StickerMeta() {}

  public StickerMeta(String id, long pUpdated) {
    stickerId = id;
    packageUpdated = pUpdated;
  }
}
