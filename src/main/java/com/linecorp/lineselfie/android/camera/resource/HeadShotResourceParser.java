package com.linecorp.lineselfie.android.camera.resource;

/**
 * Call run() first; both getters depend on what it loaded.
 */
public interface HeadShotResourceParser extends Runnable {
    public HeadShotItem getShapeItemByName(String name);

    public HeadShotItemContainer getShapeItemContainer();
}
