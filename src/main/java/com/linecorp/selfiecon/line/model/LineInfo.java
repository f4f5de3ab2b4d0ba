/*
 * Gathers the profile, friends, groups and one merged favorites list into one object. The fields
 * start as empty objects and are replaced only by non-null arguments, so the getters return null
 * only after setProfile(null). isEmpty considers the profile, friends and groups but not
 * favorites.
 */
package com.linecorp.selfiecon.line.model;

public class LineInfo {
    private LineProfile profile = new LineProfile();
    private LineUsers friends = new LineUsers();
    private LineUsers groups = new LineUsers();
    private LineUsers favorites = new LineUsers();

    public LineInfo() {
    }

    /**
     * Copies the profile, friends and groups but neither the etags nor any favorites, so favorites
     * stays the empty default list.
     */
    public LineInfo(LineInfoWithEtag infoWithEtag) {
        if (infoWithEtag != null) {
            if (infoWithEtag.getProfile() != null) {
                profile = infoWithEtag.getProfile();
            }
            if (infoWithEtag.getFriends() != null) {
                friends = infoWithEtag.getFriends();
            }
            if (infoWithEtag.getGroups() != null) {
                groups = infoWithEtag.getGroups();
            }
        }
    }

    /**
     * The favorite items are merged into one list, friends first and then groups; a null favorite
     * argument (no cached list yet) adds nothing.
     */
    public LineInfo(LineProfile _profile, LineUsers _friend, LineUsers _group, LineUsers _favoriteFriend, LineUsers _favoriteGroup) {
        // Null arguments keep the empty defaults set by the field initializers.
        if (_profile != null) {
            profile = _profile;
        }
        if (_friend != null) {
            friends = _friend;
        }
        if (_group != null) {
            groups = _group;
        }
        if (_favoriteFriend != null) {
            favorites.items.addAll(_favoriteFriend.items);
        }
        if (_favoriteGroup != null) {
            favorites.items.addAll(_favoriteGroup.items);
        }
    }

    public boolean isEmpty() {
        // Favorites are ignored, so an object with only favorites still counts as empty.
        boolean result = profile.isEmpty() && friends.isEmpty() && groups.isEmpty();
        return result;
    }

    public LineProfile getProfile() {
        return profile;
    }

    public LineUsers getFriends() {
        return friends;
    }

    public LineUsers getGroups() {
        return groups;
    }

    public LineUsers getFavorites() {
        return favorites;
    }

    /**
     * Unlike the setters below, this one stores null as given, and isEmpty would then throw
     * NullPointerException on profile.
     */
    public void setProfile(LineProfile profile) {
        this.profile = profile;
    }

    public void setFriends(LineUsers friends) {
        if (friends != null) {
            this.friends = friends;
        }
    }

    public void setGroups(LineUsers groups) {
        if (groups != null) {
            this.groups = groups;
        }
    }

    public void setFavorites(LineUsers favorites) {
        if (favorites != null) {
            this.favorites = favorites;
        }
    }
}
