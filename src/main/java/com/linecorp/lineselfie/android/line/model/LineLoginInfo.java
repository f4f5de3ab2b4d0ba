/*
 * Pairs an access token with a mid.
 */
package com.linecorp.lineselfie.android.line.model;

public class LineLoginInfo {
    
    public String accessToken = "";
    public String mid = "";

    public LineLoginInfo(String accessToken, String mid) {
        this.accessToken = accessToken;
        this.mid = mid;
    }

    /**
     * Equal only to another LineLoginInfo whose token and mid both match by String.equals. Null or
     * any other type gives false.
     */
    @Override
    public boolean equals(Object another) {
        if (another != null && another instanceof LineLoginInfo) {
            LineLoginInfo anotherObj = (LineLoginInfo)another;
            return this.accessToken.equals(anotherObj.accessToken) && this.mid.equals(anotherObj.mid);
        } else {
            return false;
        }   
    }
}
