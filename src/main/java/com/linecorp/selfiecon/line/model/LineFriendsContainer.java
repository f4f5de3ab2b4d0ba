/*
 * Plain holder for a friends response: four user lists and an invitation interval.
 */
package com.linecorp.selfiecon.line.model;

public class LineFriendsContainer {
    public int invitationInterval;
    public LineUsers friends;
    public LineUsers groups;
    public LineUsers favoriteFriends;
    public LineUsers favoriteGroups;
}
