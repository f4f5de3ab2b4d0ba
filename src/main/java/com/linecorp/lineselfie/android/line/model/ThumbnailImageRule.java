/*
 * Appends a size suffix to a thumbnail URL. The suffix family depends on whether the URL contains
 * the OBS server domain, and the size depends on MemoryStrategy.
 */
package com.linecorp.lineselfie.android.line.model;

import com.linecorp.lineselfie.android.helper.MemoryStrategy;
import com.linecorp.lineselfie.android.resource.net.ServerUrlBuilder;

import jp.quatenex.android.commons.lang.StringUtils;

public enum ThumbnailImageRule {
    LARGE("/large","/r.100x100"),
    SMALL("/small","/r.50x50");
    
    public String obsImgRule;
    
    public String gcdnImgRule;
    
    ThumbnailImageRule(String obsImgRule,String gcdnImgRule) {
        this.obsImgRule = obsImgRule;
        this.gcdnImgRule = gcdnImgRule;
    }

    private static String getOBSRule() {
        // Only LARGE_MEMORY selects LARGE; every other strategy falls back to SMALL.
        String rule = MemoryStrategy.strategy == MemoryStrategy.LARGE_MEMORY ? LARGE.obsImgRule : SMALL.obsImgRule;
        return rule;
    }

    public static String getGCDNRule() {
        String rule = MemoryStrategy.strategy == MemoryStrategy.LARGE_MEMORY ? LARGE.gcdnImgRule : SMALL.gcdnImgRule;
        return rule;
    }

    /**
     * Blank input gives an empty string. Example with LARGE_MEMORY: a URL such as pic/a that lacks
     * the OBS server domain becomes pic/a/r.100x100, while a URL containing that domain gets
     * /large instead.
     */
    public static String getThumbnailImageUrl(String originalUrl) {
        if (StringUtils.isBlank(originalUrl)) {
            return "";
        }
        // GCDN
        if (!originalUrl.contains(ServerUrlBuilder.getObsServerDomain())) {
            return originalUrl + ThumbnailImageRule.getGCDNRule();
        }

        // OBS
        return originalUrl + ThumbnailImageRule.getOBSRule();
    }
}
