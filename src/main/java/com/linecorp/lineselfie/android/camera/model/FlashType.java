/*
 * Lists the flash modes the UI offers. Each one pairs a Camera.Parameters flash-mode string with a
 * button drawable, a list button id and an nstatCode string. Declaration order is the order
 * CameraModel sorts supported modes into.
 */
package com.linecorp.lineselfie.android.camera.model;

import com.linecorp.lineselfie.android.R;

public enum FlashType {
    AUTO("auto", R.drawable.selfie_selector_take_flash_auto, R.id.camera_flash_auto_button, "flashautobutton"),
    ON("on", R.drawable.selfie_selector_take_flash_on, R.id.camera_flash_on_button, "flashonbutton"),
    OFF("off", R.drawable.selfie_selector_take_flash_off, R.id.camera_flash_off_button, "flashoffbutton"),
    TORCH("torch", R.drawable.selfie_selector_take_flash_torch, R.id.camera_flash_torch_button, "flashalwaysbutton");

    public final String paramName;
    public final int btnDrawable;
    public final int listBtnId;
    public final String nstatCode;

    private FlashType(String paramName, int btnDrawable, int listBtnId, String nstatCode) {
        this.paramName = paramName;
        this.btnDrawable = btnDrawable;
        this.listBtnId = listBtnId;
        this.nstatCode = nstatCode;
    }

    public static FlashType getType(String paramName) {
        // Uses an exact, case-sensitive match on paramName; an unknown name returns null, while a
        // null argument makes compareTo throw NullPointerException.
        for (FlashType type : FlashType.values()) {
            if (type.paramName.compareTo(paramName) == 0)
                return type;
        }
        return null;
    }

}
