/*
 * Adds a size suffix to thumbnail URLs. A URL on the OBS domain of ServerPhaseHolder's phase gets
 * an OBS suffix; any other URL gets a GCDN suffix. LARGE is used when MemoryStrategy.strategy is
 * LARGE_MEMORY and SMALL otherwise.
 */
package com.linecorp.selfiecon.line.model;

import com.linecorp.selfiecon.core.MemoryStrategy;
import com.linecorp.selfiecon.infra.model.ServerPhaseHolder;

import jp.quatenex.android.commons.lang.StringUtils;

public enum ThumbnailImageRule {
    LARGE("/large", "/r.100x100"),
    SMALL("/small", "/r.50x50");

    public String obsImgRule;
    public String gcdnImgRule;

    private ThumbnailImageRule(String obsImgRule, String gcdnImgRule) {
        this.obsImgRule = obsImgRule;
        this.gcdnImgRule = gcdnImgRule;
    }

    private static String getOBSRule() {
        return MemoryStrategy.strategy == MemoryStrategy.LARGE_MEMORY ? LARGE.obsImgRule : SMALL.obsImgRule;
    }

    public static String getGCDNRule() {
        return MemoryStrategy.strategy == MemoryStrategy.LARGE_MEMORY ? LARGE.gcdnImgRule : SMALL.gcdnImgRule;
    }

    public static String getThumbnailImageUrl(String srcUrl) {
        String result = "";
        // A blank source URL yields "".
        if (StringUtils.isBlank(srcUrl)) {
            result = "";
        } else if (srcUrl.contains(ServerPhaseHolder.getServerPhase().getObsServerDomain())) {
            // The suffix is added only if it does not appear anywhere in the URL; for example,
            // with small memory ".../abc" becomes ".../abc/small", and ".../small/abc" is returned
            // unchanged.
            result = srcUrl.contains(getOBSRule()) ? srcUrl : (srcUrl + getOBSRule());
        } else {
            // For example, with large memory ".../abc" becomes ".../abc/r.100x100".
            result = srcUrl.contains(getGCDNRule()) ? srcUrl : srcUrl + getGCDNRule();
        }
        return result;
    }
}
