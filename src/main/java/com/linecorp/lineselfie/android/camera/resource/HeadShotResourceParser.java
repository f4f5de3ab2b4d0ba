/*
 * Contract for a runnable that loads head-shot shapes and then serves them, either looked up by
 * name or as the whole parsed container.
 */
package com.linecorp.lineselfie.android.camera.resource;

import com.linecorp.selfiecon.camera.model.headshot.HeadShotItem;

public interface HeadShotResourceParser extends Runnable {
    public HeadShotItem getShapeItemByName(String name);

    public HeadShotItemContainer getShapeItemContainer();
}
