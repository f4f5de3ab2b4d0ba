/*
 * Pairs a profile with its etag, copying the fields of a LineProfileWithError into a separate
 * LineProfile.
 */
package com.linecorp.selfiecon.line.model;

public class LineProfileWithEtag {
    public LineProfile profile = new LineProfile();
    public String etag = "";

    public LineProfileWithEtag() {
    }

    public LineProfileWithEtag(LineProfileWithError lineResultWithError) {
        // A null source leaves an empty profile and the etag "".
        if (lineResultWithError != null) {
            profile.mid = lineResultWithError.mid;
            profile.name = lineResultWithError.name;
            profile.thumbnailUrl = lineResultWithError.thumbnailUrl;
            etag = lineResultWithError.etag;
        }
    }
}
