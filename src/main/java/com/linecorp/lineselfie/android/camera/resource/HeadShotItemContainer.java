/*
 * Top-level object that Gson fills from the shape JSON; shapeList holds the items in file order.
 */
package com.linecorp.lineselfie.android.camera.resource;

import com.linecorp.selfiecon.camera.model.headshot.HeadShotItem;

import java.util.List;

public class HeadShotItemContainer {
    public List<HeadShotItem> shapeList;
}
