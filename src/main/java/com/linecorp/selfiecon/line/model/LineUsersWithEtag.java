/*
 * Copies a friends response into four lists plus its etag and interval, then marks each favorite
 * entry as a friend or a group.
 */
package com.linecorp.selfiecon.line.model;

public class LineUsersWithEtag {
    public LineUsers lineFriends = new LineUsers();
    public LineUsers lineGroups = new LineUsers();
    public LineUsers favoriteFriends = new LineUsers();
    public LineUsers favoriteGroups = new LineUsers();
    public String etag = "";
    public int invitationInterval;

    public LineUsersWithEtag() {
    }

    /**
     * A null response keeps the empty lists, etag "" and interval 0.
     */
    public LineUsersWithEtag(LineFriendsContainerWithError lineResult) {
        if (lineResult != null) {
            // The response's references replace the defaults, so a null list in the response
            // leaves the field null.
            lineFriends = lineResult.friends;
            lineGroups = lineResult.groups;
            favoriteFriends = lineResult.favoriteFriends;
            favoriteGroups = lineResult.favoriteGroups;
            etag = lineResult.etag;
            invitationInterval = lineResult.invitationInterval;
            if (favoriteFriends != null) {
                for (LineUser lineUser : favoriteFriends.items) {
                    // This changes the LineUser objects shared with the response in place.
                    lineUser.isGroup = false;
                }
            }
            // Like favoriteFriends, favoriteGroups may be null at this point.
            if (favoriteGroups != null) {
                for (LineUser lineUser : favoriteGroups.items) {
                    lineUser.isGroup = true;
                }
            }
        }
    }
}
