/*
 * Holds the list of fixed shapes and resolves a key to its HeadShotItem, loading the item from
 * secure json on first use.
 */
package com.linecorp.selfiecon.core.model;

import com.linecorp.selfiecon.camera.model.headshot.HeadShotItem;
import com.linecorp.selfiecon.core.controller.JsonResourceLoader;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * fixedShape 컨테이너
 */
public class FixedShapeContainer {

    protected static final LogObject LOG = LogTag.LOG_CORE;

    public List<FixedShape> fixedShapeList = new ArrayList<FixedShape>();

    public HeadShotItem getFixedShapeItem(String key) {
        // Linear scan: with duplicate ids the first match wins, and an empty list goes straight to
        // the fallback.
        for (FixedShape fixedShape : fixedShapeList) {
            if (StringUtils.equals(fixedShape.id, key)) {
                // Lazy load: the item is read from disk once and then kept on the FixedShape for
                // later lookups.
                if (fixedShape.item == null) {
                    fixedShape.deserializeSecureJson();
                }

                return fixedShape.item;
            }
        }

        // 일치하는 fixedShape 정보가 없을 경우 default 값을 리턴한다.
        LOG.warn("can not find fixedShape item:" + key);
        return JsonResourceLoader.getInstance().getFaceMaskList().get(0);
    }

}
