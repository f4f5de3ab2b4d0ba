/*
 * Holds a user's mid, display name and picture URL, either copied from the SDK Profile or left
 * null. It also derives a thumbnail URL with a size suffix.
 */
package com.linecorp.selfiecon.line.model;

import jp.elvivan.android.sdk.model.Profile;
import jp.quatenex.android.commons.lang.StringUtils;

public class LineProfile {
    public String mid;
    public String name;
    public String thumbnailUrl;

    public LineProfile() {
    }

    public LineProfile(Profile lineProfile) {
        // A null Profile leaves all three fields null, which isEmpty then reports as empty.
        if(lineProfile != null){
            this.mid = lineProfile.mid;
            this.name = lineProfile.displayName;
            this.thumbnailUrl= lineProfile.pictureUrl;
        }
    }

    public String getThumbImgUrl() {
        return ThumbnailImageRule.getThumbnailImageUrl(thumbnailUrl);
    }

    public boolean isEmpty() {
        // True only when all three fields are blank.
        return StringUtils.isBlank(mid) &&
                StringUtils.isBlank(name) &&
                StringUtils.isBlank(thumbnailUrl);
    }
}
