/*
 * Builds one sticker description from either a StickerJson or a StickerJson420, with the
 * constructor choosing the branch by runtime type. A StickerJson carries a single face, which is
 * wrapped into a one-element list; the face mask is forced on and the version is set to "1.0". A
 * StickerJson420 is copied field by field, sharing its face list and point objects rather than
 * duplicating them. Accessors then index into the face list and multiply stored coordinates by
 * MemoryStrategy's current sticker image scale.
 */
package com.linecorp.selfiecon.core.model;

import com.linecorp.selfiecon.common.graphics.Point;
import com.linecorp.selfiecon.common.graphics.PointF;
import com.linecorp.selfiecon.core.MemoryStrategy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

@Deprecated
public class StickerJsonModel implements Serializable {

  public String version;

  public StickerType stickerType;

  public String stickerId;
  public Point zoomCenter = new Point();
  public float zoomRadius;
  public boolean faceMask;
  public float zoomScale;

  public List<FaceJson> faces;

  public boolean imageBlnExist;
  public Point imageBlnCenter = new Point();
  public float imageBlnAngle;
  public ImageBalloonLocationType imageBlnLocation = ImageBalloonLocationType.NULL;

  /**
   * Any other argument, including null, matches neither branch. It leaves stickerType, faces and
   * version null, so getFaceCount and the face accessors throw NullPointerException.
   */
  public StickerJsonModel(Object obj) {
    if (obj instanceof StickerJson) {
      StickerJson json = (StickerJson) obj;
      this.stickerId = json.stickerId;
      // Converts through the constant's name, so the source constant needs a same-named
      // StickerType constant or valueOf throws IllegalArgumentException.
      this.stickerType = StickerType.valueOf(json.stickerType.name());
      this.faces = new ArrayList<FaceJson>();
      this.faces.add(new FaceJson(json));
      this.zoomCenter = json.zoomCenter;
      this.zoomRadius = json.zoomRadius;
      this.imageBlnExist = json.imageBlnExist;
      this.imageBlnCenter = json.imageBlnCenter;
      this.imageBlnAngle = json.imageBlnAngle;
      // A missing source location keeps the NULL default instead of null.
      if (json.imageBlnLocation != null) {
        this.imageBlnLocation = ImageBalloonLocationType.valueOf(json.imageBlnLocation.name());
      }
      this.zoomScale = json.zoomScale;
      this.faceMask = true;
      this.version = "1.0";

    } else if (obj instanceof StickerJson420) {
      StickerJson420 json = (StickerJson420) obj;
      this.stickerId = json.stickerId;
      this.stickerType = json.stickerType;
      // The list is the source's own, so changes made through either object are seen by both.
      this.faces = json.faces;
      this.zoomCenter = json.zoomCenter;
      this.zoomRadius = json.zoomRadius;
      this.imageBlnExist = json.imageBlnExist;
      this.imageBlnCenter = json.imageBlnCenter;
      this.imageBlnAngle = json.imageBlnAngle;
      this.imageBlnLocation = json.imageBlnLocation;
      this.zoomScale = json.zoomScale;
      this.faceMask = json.faceMask;
      this.version = json.version;
    }
  }

  public int getFaceCount() {
    return faces.size();
  }

  public FaceJson getFaceJson(int index) {
    // Only the upper bound is checked; a negative index fails inside faces.get instead. A false
    // assertion throws AssertionFailedError.
    Assert.assertTrue(index < faces.size());
    return faces.get(index);
  }

  public SkinColor getSkinColor(int index) {
    return faces.get(index).skinColor;
  }

  public void setSkinColor(SkinColor skinColor, int index) {
    faces.get(index).setSkinColor(skinColor);
  }

  public PointF getImageBlnCenter() {
    // Scaled on every call, e.g. center (100, 40) with scale 0.5 gives (50, 20).
    final float scale = MemoryStrategy.getStickerImageScale();
    PointF p =
        new PointF(imageBlnCenter.x * scale, imageBlnCenter.y * scale);
    return p;
  }

  @Deprecated
  public PointF getZoomCenter() {
    final float scale = MemoryStrategy.getStickerImageScale();
    PointF p = new PointF(zoomCenter.x * scale, zoomCenter.y * scale);
    return p;
  }

  @Deprecated
  public float getZoomRadius() {
    final float scale = MemoryStrategy.getStickerImageScale();
    float r = zoomRadius * scale;
    return r;
  }

  public boolean isHeadShot() {
    return stickerType == StickerType.HEAD_SHOT;
  }

  public boolean isFixedHeadShot() {
    return stickerType == StickerType.FIXED_HEAD_SHOT;
  }
}
