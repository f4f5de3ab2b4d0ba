package com.linecorp.selfiecon.camera.model;

import com.linecorp.selfiecon.camera.controller.CameraFragmentLayoutController;
import com.linecorp.selfiecon.utils.graphic.GraphicUtils;

public enum StickerPagerLayoutType {
    TYPE_A,     // 케이스A : 상단 스티커 영역과 surface view의 overlap이 최대값 이하인 경우
    TYPE_B;     // 케이스B : overlap이 최대값보다 큰 경우

    public static StickerPagerLayoutType detect(int overlapHeight){
        int fixedLimitedOverlapHeight = GraphicUtils.dipsToPixels(CameraFragmentLayoutController.MAX_OVERLAP_HEIGHT_IN_DIP);
        // An overlap exactly at the limit is still TYPE_A. The limit is converted for the current
        // density on each call.
        return overlapHeight <= fixedLimitedOverlapHeight ? TYPE_A : TYPE_B;
    }
}
