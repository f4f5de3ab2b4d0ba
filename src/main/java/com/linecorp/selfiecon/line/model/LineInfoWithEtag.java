/*
 * Adds profile and friends etags, empty by default, to LineInfo. The seven-argument constructor
 * hands the lists to LineInfo's merging constructor and keeps the two etags.
 */
package com.linecorp.selfiecon.line.model;

public class LineInfoWithEtag extends LineInfo {
    public String profileEtag = "";
    public String friendsEtag = "";

    public LineInfoWithEtag() {
    }

    public LineInfoWithEtag(LineProfile profile, String profileEtag, LineUsers friends, String friendsEtag,
                            LineUsers groups, LineUsers favoriteFriends, LineUsers favoriteGroups) {
        super(profile, friends, groups, favoriteFriends, favoriteGroups);
        this.profileEtag = profileEtag;
        this.friendsEtag = friendsEtag;
    }
}
