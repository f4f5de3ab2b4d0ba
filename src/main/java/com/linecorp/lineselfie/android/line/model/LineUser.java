/*
 * A friend or group entry with a mid, name, thumbnail URL, a used flag and a group flag.
 */
package com.linecorp.lineselfie.android.line.model;

public class LineUser {
    public String mid;
    public String name;
    public String thumbnailUrl;
    /**
     * Starts as N, and isGroup starts false.
     */
    public UsedType usedType = UsedType.N;
    public boolean isGroup;

    public LineUser(String mid, String name, String thumbnailUrl) {
        super();
        this.mid = mid;
        this.name = name;
        this.thumbnailUrl = thumbnailUrl;
    }
    
    public String getThumbImgUrl() {
        return ThumbnailImageRule.getThumbnailImageUrl(thumbnailUrl);
    }
}
