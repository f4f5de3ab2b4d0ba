/*
 * Friend and group lists with an etag and invitation interval, built from a friends container.
 */
package com.linecorp.lineselfie.android.line.model;

public class LineUsersWithEtag {
    
    public LineUsers lineFriends = new LineUsers();
    public LineUsers lineGroups = new LineUsers();
    public String etag = "";
    public int invitationInterval;
    
    public LineUsersWithEtag() {}
    
    /**
     * Null input keeps the empty defaults. Otherwise the container's references are taken as they
     * are, so either list may become null.
     */
    public LineUsersWithEtag(LineFriendsContainerWithError friendInfo) {
        if (friendInfo != null) {
            this.lineFriends = friendInfo.friends;
            this.lineGroups = friendInfo.groups;
            this.etag = friendInfo.etag;
            this.invitationInterval = friendInfo.invitationInterval;
        }
    }
}
