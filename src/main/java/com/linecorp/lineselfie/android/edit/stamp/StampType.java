/*
 * Maps each stamp kind to four drawable resource IDs: a guideline frame and a drag handle, each
 * with a normal variant and one shown on delete, picked by a boolean flag. FACE shares its handler
 * drawables with TEXT_BALLOON and its guideline drawables with IMAGE_BALLOON.
 */
package com.linecorp.lineselfie.android.edit.stamp;

import com.linecorp.lineselfie.android.R;

public enum StampType {
    /**
     * StampType 이 FACE 일 때의 Guideline, Handler.<br>
     * {@link Stamp#isFaceStamp}로 판별한다.
     */
    FACE(
            R.drawable.edit_img_ib_guideline,
            R.drawable.delete_img_ib_guideline,
            R.drawable.selfie_selector_edit_sticker_tb_handler,
            R.drawable.selfie_selector_edit_sticker_tbd_handler
    ),

    /**
     * ImageBalloon 인 경우의 Guideline, Handler.<br>
     */
    IMAGE_BALLOON(
            R.drawable.edit_img_ib_guideline,
            R.drawable.delete_img_ib_guideline,
            R.drawable.selfie_selector_edit_sticker_ib_handler,
            R.drawable.selfie_selector_edit_sticker_ibd_handler
    ),

    /**
     * TextBalloon 인 경우의 Guideline, Handler.<br>
     */
    TEXT_BALLOON(
            R.drawable.edit_img_tb_guideline,
            R.drawable.delete_img_tb_guideline,
            R.drawable.selfie_selector_edit_sticker_tb_handler,
            R.drawable.selfie_selector_edit_sticker_tbd_handler
    );

    /**
     * Constructor arguments arrive in the same order as these fields: focus, focus on delete,
     * handler, handler on delete.
     */
    private final int focusResId;
    private final int focusOnDeleteResId;
    private final int handlerResId;
    private final int handlerOnDeleteResId;

    StampType(int focusResId, int focusOnDeleteResId, int handlerResId, int handlerOnDeleteResId) {
        this.focusResId = focusResId;
        this.focusOnDeleteResId = focusOnDeleteResId;
        this.handlerResId = handlerResId;
        this.handlerOnDeleteResId = handlerOnDeleteResId;
    }

    /**
     * Returns the on-delete guideline when onDelete is true, otherwise the normal guideline.
     */
    int getFocusResId(boolean onDelete) {
        return onDelete ? focusOnDeleteResId : focusResId;
    }

    /**
     * Returns the on-delete handler when onDelete is true, otherwise the normal handler.
     */
    int getHandlerResId(boolean onDelete) {
        return onDelete ? handlerOnDeleteResId : handlerResId;
    }
}
