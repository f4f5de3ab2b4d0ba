/*
 * Plain holder of public, mutable fields for balloon, text layout, skin color, headshot name and
 * saved stamp state; it has no methods, so callers read and write fields directly.
 */
package com.linecorp.selfiecon.migration;

import com.linecorp.selfiecon.core.model.BalloonItem420;
import com.linecorp.selfiecon.core.model.SkinColor;
import com.linecorp.selfiecon.edit.model.SavedStampInfo;
import com.linecorp.selfiecon.edit.text.TextStaticLayoutInfo;

/**
 * models related to old selficon
 */
public class MigrationJsonModel {
    public BalloonItem420 textBalloonItem;
    public TextStaticLayoutInfo textBalloonLayoutInfo;
    public SkinColor skinColor;
    public String headShotItemName;

    /**
     * These three fields share the SavedStampInfo type but are independent references, and each
     * stays null until assigned.
     */
    public SavedStampInfo textBalloonInfo;
    public SavedStampInfo imageBalloonInfo;
    public SavedStampInfo faceInfo;
}
