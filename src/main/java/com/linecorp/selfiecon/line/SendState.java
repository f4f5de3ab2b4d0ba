/*
 * Describes each send-button state by pairing one WheelType (ring drawable and whether it spins)
 * with one TextType (label, profile-button label and colour) and an enabled flag. The constructor
 * flattens both into public fields, so callers read a state's look straight from the constant.
 */
package com.linecorp.selfiecon.line;

import com.linecorp.lineselfie.android.R;

public enum SendState {
    NORMAL(WheelType.GREY_CIRCLE, TextType.SEND, true),
    SUCCESS_PROGRESS(WheelType.GREEN_WHEEL, TextType.SEND, false),
    SUCCESS_SENT(WheelType.GREEN_CIRClE, TextType.SENT, false),
    SUCCESS_DONE(WheelType.GREEN_CIRClE, TextType.DONE, true),
    FAIL_PROGRESS(WheelType.RED_WHEEL, TextType.SEND, false),
    FAIL_DONE(WheelType.RED_CIRClE, TextType.RETRY, true),
    EDIT_RECENT(WheelType.GREY_CIRCLE, TextType.DELETE, true);

    private enum TextType {
        SEND(R.string.send, "#33b440", R.string.btn_profile_update),
        SENT(R.string.sent, "#33b440", R.string.btn_profile_updated),
        RETRY(R.string.retry, "#ff3e34", R.string.retry),
        DONE(R.string.empty, "#33b440", R.string.empty),
        DELETE(R.string.delete, "#ff3e34", R.string.delete);

        public final int textId;
        public final int profileTextId;
        public final String textColor;

        TextType(int textId, String textColor, int btnTextId) {
            this.textId = textId;
            this.textColor = textColor;
            this.profileTextId = btnTextId;
        }
    }

    private enum WheelType {
        /**
         * Resource id 0 with no animation, unlike the other wheels, which name a drawable.
         */
        GREY_CIRCLE(0, false),
        GREEN_CIRClE(R.drawable.line_user_outline_02, false),
        RED_CIRClE(R.drawable.line_user_outlinel_03, false),
        /**
         * Only the two WHEEL types set animation to true.
         */
        GREEN_WHEEL(R.drawable.send_img_wheel, true),
        RED_WHEEL(R.drawable.send_img_wheel_fail, true);

        public final int resId;
        public final boolean animation;

        WheelType(int resId, boolean animation) {
            this.resId = resId;
            this.animation = animation;
        }
    }

    public int wheelResId;
    public boolean wheelAnimation;
    public final int textId;
    public final int profileTextId;
    public final String textColor;
    public final boolean enabled;

    SendState(WheelType type, TextType text, boolean enabled) {
        this.wheelResId = type.resId;
        this.wheelAnimation = type.animation;
        this.textId = text.textId;
        this.profileTextId = text.profileTextId;
        // A disabled state shows grey instead of its text colour; for example, SUCCESS_PROGRESS
        // uses SEND's green "#33b440" but is disabled, so it gets "#999999".
        this.textColor = enabled ? text.textColor : "#999999";
        this.enabled = enabled;
    }
}
