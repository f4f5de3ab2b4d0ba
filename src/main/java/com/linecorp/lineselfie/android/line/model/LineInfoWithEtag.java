/*
 * Adds profile and friends etag strings to LineInfo. The full constructor passes values up to the
 * null-skipping parent constructor and stores the etags as given, null included.
 */
package com.linecorp.lineselfie.android.line.model;

public class LineInfoWithEtag extends LineInfo {

    public String profileEtag = "";

    public String friendsEtag = "";

    public LineInfoWithEtag() {
        super();
    }

    public LineInfoWithEtag(LineProfile profile, String profileEtag, LineUsers friends,
            String friendsEtag, LineUsers groups) {
        super(profile, friends, groups);
        this.profileEtag = profileEtag;
        this.friendsEtag = friendsEtag;
    }
}
