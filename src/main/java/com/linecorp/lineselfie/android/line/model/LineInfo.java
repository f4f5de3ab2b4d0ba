/*
 * Groups a profile with friend and group lists, and starts each as a new empty object. Both copy
 * constructors and the friend and group setters ignore null arguments and keep the previous
 * object, so friends and groups are never null. Only setProfile can store null, and isEmpty
 * tolerates that.
 */
package com.linecorp.lineselfie.android.line.model;

public class LineInfo {

    private LineProfile profile = new LineProfile();

    private LineUsers friends = new LineUsers();

    private LineUsers groups = new LineUsers();

    public LineInfo() {
    }

    /**
     * Takes only the parent-class parts of the argument and drops its etags. The same objects are
     * assigned, not copied.
     */
    public LineInfo(LineInfoWithEtag lineInfoWithEtag) {
        if (lineInfoWithEtag != null) {
            if (lineInfoWithEtag.getProfile() != null) {
                this.profile = lineInfoWithEtag.getProfile();
            }
            if (lineInfoWithEtag.getFriends() != null) {
                this.friends = lineInfoWithEtag.getFriends();
            }
            if (lineInfoWithEtag.getGroups() != null) {
                this.groups = lineInfoWithEtag.getGroups();
            }
        }
    }

    public LineInfo(LineProfile profile, LineUsers friends, LineUsers groups) {
        if (profile != null) {
            this.profile = profile;
        }
        if (friends != null) {
            this.friends = friends;
        }
        if (groups != null) {
            this.groups = groups;
        }
    }

    /**
     * True only when the profile is null or empty and both lists report empty.
     */
    public boolean isEmpty() {
        return (this.profile == null || this.profile.isEmpty()) && this.friends.isEmpty()
                && this.groups.isEmpty();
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
}
