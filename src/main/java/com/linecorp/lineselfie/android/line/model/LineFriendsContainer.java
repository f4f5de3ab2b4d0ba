/*
 * Bundles friend and group lists with an invitation interval value.
 */
package com.linecorp.lineselfie.android.line.model;

public class LineFriendsContainer {
    public LineUsers friends;
    public LineUsers groups;
    public int invitationInterval;
}
