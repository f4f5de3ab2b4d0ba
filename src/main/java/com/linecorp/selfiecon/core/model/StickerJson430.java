/*
 * Plain serializable holder for a sticker's zoom, face-mask, face list and image-balloon settings,
 * read and written directly; defaults are caricature type, face mask on and balloon location NULL.
 */
package com.linecorp.selfiecon.core.model;

import com.linecorp.selfiecon.common.graphics.Point;

import java.io.Serializable;
import java.util.List;

public class StickerJson430 implements Serializable {

  public String version;

  public StickerType stickerType = StickerType.CARICATURE;

  public String stickerId;
  public Point zoomCenter = new Point();
  public float zoomRadius;
  public boolean faceMask = true;
  public float zoomScale;

  public List<FaceJsonModel> faces;

  public boolean imageBlnExist;
  public Point imageBlnCenter = new Point();
  public float imageBlnAngle;
  public ImageBalloonLocationType imageBlnLocation = ImageBalloonLocationType.NULL;
}
