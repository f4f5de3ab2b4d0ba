/*
 * Stamp kinds, each with the drawable for its edit handle and a flag for whether it may be
 * mirrored; face and text balloon stamps share one handle drawable.
 */
package com.linecorp.selfiecon.edit.stamp;

import com.linecorp.lineselfie.android.R;

public enum StampType {
    FACE(R.drawable.selfie_selector_edit_sticker_tb_handler, true),
    IMAGE_BALLOON(R.drawable.selfiecon_selector_edit_btn_rotate, false),
    TEXT_BALLOON(R.drawable.selfie_selector_edit_sticker_tb_handler, true);

    private final int handlerResId;
    private final boolean isFlipable;

    StampType(int id, boolean isFlipable) {
        this.handlerResId = id;
        this.isFlipable = isFlipable;
    }

    public int getHandlerResId() {
        return handlerResId;
    }

    public boolean isFlipable() {
        return isFlipable;
    }
}
