package com.linecorp.selfiecon.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * 이미지풍선의 핸들 위치를 나타낸다.
 * front 는 캐릭터 앞 쪽에 핸들이 나타나며 back 은 뒤쪽에 나타난다.
 */
public enum ImageBalloonLocationType {
    @SerializedName("front")
    FRONT,
    @SerializedName("back")
    BACK,
    /**
     * Maps the literal string "null" in json, not a json null value.
     */
    @SerializedName("null")
    NULL,
}
