/*
 * Pairs a profile with its etag.
 */
package com.linecorp.lineselfie.android.line.model;

public class LineProfileWithEtag {
    
    public LineProfile profile = new LineProfile();
    
    public String etag = "";
    
    public LineProfileWithEtag() {}
    
    /**
     * Copies the three fields into the owned profile and drops the error. Null input keeps the
     * empty profile and etag.
     */
    public LineProfileWithEtag(LineProfileWithError profile) {
        if (profile != null) {
            this.profile.mid = profile.mid;
            this.profile.name = profile.name;
            this.profile.thumbnailUrl = profile.thumbnailUrl;
            this.etag = profile.etag;
        }
    }
}
