/*
 * One friend or group entry: mid, name, picture URL, group and favorite flags, and a used marker
 * that starts at N.
 */
package com.linecorp.selfiecon.line.model;

public class LineUser {
    public String mid;
    public String name;
    public String thumbnailUrl;
    /**
     * Defaults to false; LineUsersWithEtag sets it for favorite entries.
     */
    public boolean isGroup;

    public boolean isFavorite;
    public UsedType usedType = UsedType.N;

    public LineUser(String mid, String name, String thumbnailUrl) {
        this.mid = mid;
        this.name = name;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbImgUrl() {
        return ThumbnailImageRule.getThumbnailImageUrl(thumbnailUrl);
    }

}
