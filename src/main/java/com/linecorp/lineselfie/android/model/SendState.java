/*
 * Describes each row's send status as a ring drawable, a flag for whether that ring animates, two
 * label resource ids, a text color, and an enabled flag. Each constant is built from a private
 * WheelType and TextType. A disabled state always gets the fixed grey color instead of its text
 * type's color.
 */
package com.linecorp.lineselfie.android.model;

import com.linecorp.lineselfie.android.R;

public enum SendState {

  NORMAL(WheelType.GREY_CIRCLE, TextType.SEND, true),
  SUCCESS_PROGRESS(WheelType.GREEN_WHEEL, TextType.SEND, false),
  SUCCESS_SENT(WheelType.GREEN_CIRClE, TextType.SENT, false),
  SUCCESS_DONE(WheelType.GREEN_CIRClE, TextType.DONE, true),
  /**
   * For example, this shows the animated red wheel with the SEND label, and because it is disabled
   * its text uses the fixed grey.
   */
  FAIL_PROGRESS(WheelType.RED_WHEEL, TextType.SEND, false),
  FAIL_DONE(WheelType.RED_CIRClE, TextType.RETRY, true),
  EDIT_RECENT(WheelType.GREY_CIRCLE, TextType.DELETE, true);

  public int wheelResId;
  public final int textId;
  public final int profileTextId;
  public final String textColor;
  public boolean wheelAnimation;
  /**
   * LineFriendListContainer resets any state with this flag false to NORMAL when it restores a
   * saved map.
   */
  public final boolean enabled;

  SendState(WheelType wheelType, TextType textType, boolean enabled) {
    this.wheelResId = wheelType.resId;
    this.wheelAnimation = wheelType.animation;
    this.textId = textType.textId;
    this.profileTextId = textType.profileTextId;
    // The disabled color overrides the text type's color for the in-progress and sent states.
    this.textColor = enabled ? textType.textColor : "#999999";
    this.enabled = enabled;
  }

  private enum WheelType {
    GREY_CIRCLE(R.drawable.line_user_outline_01, false),
    GREEN_CIRClE(R.drawable.line_user_outline_02, false),
    RED_CIRClE(R.drawable.line_user_outlinel_03, false),
    GREEN_WHEEL(R.drawable.line_user_wheel, true),
    RED_WHEEL(R.drawable.line_user_wheel_fail, true);

    public final int resId;
    public final boolean animation;

    WheelType(int resId, boolean animation) {
      this.resId = resId;
      this.animation = animation;
    }
  }

  private enum TextType {
    SEND(R.string.send, "#33b440", R.string.btn_profile_update),
    SENT(R.string.sent, "#33b440", R.string.btn_profile_updated),
    RETRY(R.string.retry, "#ff3e34", R.string.retry),
    DONE(R.string.empty, "#33b440", R.string.empty),
    DELETE(R.string.delete, "#ff3e34", R.string.delete);

    public final int textId;
    public final String textColor;
    public final int profileTextId;

    TextType(int normal, String textColor, int profileTextId) {
      this.textId = normal;
      this.textColor = textColor;
      this.profileTextId = profileTextId;
    }
  }
}
