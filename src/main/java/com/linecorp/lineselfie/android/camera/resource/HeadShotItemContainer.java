package com.linecorp.lineselfie.android.camera.resource;

import java.util.List;

/**
 * Top-level JSON object; its items must sit under the key "shapeList".
 */
public class HeadShotItemContainer {
    public List<HeadShotItem> shapeList;
}
