/*
 * Profile data with a mid, name and thumbnail URL, whose thumbnail link is built by
 * ThumbnailImageRule.
 */
package com.linecorp.lineselfie.android.line.model;

import jp.elvivan.android.sdk.model.Profile;
import jp.quatenex.android.commons.lang.StringUtils;

public class LineProfile {

    public String mid;

    public String name;

    public String thumbnailUrl;

    public LineProfile() {
    }

    /**
     * Maps mid, displayName and pictureUrl. A null argument leaves all three fields null.
     */
    public LineProfile(Profile profile) {
        if (profile != null) {
            this.mid = profile.mid;
            this.name = profile.displayName;
            this.thumbnailUrl = profile.pictureUrl;
        }
    }

    public String getThumbImgUrl() {
        return ThumbnailImageRule.getThumbnailImageUrl(thumbnailUrl);
    }

    /**
     * True only when all three fields are blank.
     */
    public boolean isEmpty() {
        return StringUtils.isBlank(this.mid) && StringUtils.isBlank(this.name) && StringUtils.isBlank(this.thumbnailUrl);
    }
}
