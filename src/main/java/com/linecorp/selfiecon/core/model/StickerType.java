/*
 * Lists the sticker kinds; Gson maps each constant to and from the JSON string named in its
 * SerializedName annotation.
 */
package com.linecorp.selfiecon.core.model;

import com.google.gson.annotations.SerializedName;

public enum StickerType {
    @SerializedName("caricature")
    CARICATURE,
    @SerializedName("caricature_low")
    CARICATURE_LOW,
    @SerializedName("sketch")
    SKETCH,
    @SerializedName("real_ws")
    REAL_WS,
    @SerializedName("head_shot")
    HEAD_SHOT,
    @SerializedName("fixed_head_shot")
    FIXED_HEAD_SHOT;

}
