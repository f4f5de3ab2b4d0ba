/*
 * Describes how the sticker selection screen was launched. It is built from an Intent and passed
 * between components as a Parcelable.
 */
package com.linecorp.lineselfie.android.activity.param;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.linecorp.selfiecon.core.model.LaunchMode;

public class StickerSelectionParam implements Parcelable {
    public LaunchMode launchMode = LaunchMode.YCON_APP;
    public boolean isFullScreenGalleryMode = false;
    public String stickerSetId = "";
    public boolean moveNextSticker = false;

    public StickerSelectionParam() {
    }

    /**
     * Fields are read in the exact order writeToParcel writes them, so changing one side without
     * the other shifts every later value.
     */
    public StickerSelectionParam(Parcel in) {
        // The ordinal is mapped back through values(), so reordering the LaunchMode constants
        // changes what an already parceled value means.
        launchMode = LaunchMode.values()[in.readInt()];
        isFullScreenGalleryMode = in.readInt() != 0;
        stickerSetId = in.readString();
        moveNextSticker = in.readInt() != 0;
    }

    /**
     * A null intent gives the defaults: YCON_APP, not full screen and an empty set id. A launch
     * from LINE forces the full-screen gallery and clears the set id. Otherwise the id comes from
     * the push extra and is null when that extra is absent. moveNextSticker is left false.
     */
    public static StickerSelectionParam build(Intent intent) {
        StickerSelectionParam param = new StickerSelectionParam();
        if (intent != null) {
            boolean fromLine = intent.getBooleanExtra("paramFromLine", false);
            if (fromLine) {
                param.launchMode = LaunchMode.FROM_LINE;
                param.isFullScreenGalleryMode = true;
                param.stickerSetId = "";
            } else {
                param.launchMode = LaunchMode.YCON_APP;
                param.isFullScreenGalleryMode = intent.getBooleanExtra("paramIsFullScreenGalleryMode", false);
                param.stickerSetId = intent.getStringExtra("paramPushStickerSetId");
            }
        }
        return param;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(launchMode.ordinal());
        dest.writeInt(isFullScreenGalleryMode ? 1 : 0);
        dest.writeString(stickerSetId);
        dest.writeInt(moveNextSticker ? 1 : 0);
    }
}
