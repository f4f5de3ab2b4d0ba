/*
 * Pairs an access token with a mid and compares two such pairs by value.
 */
package com.linecorp.selfiecon.line.model;

public class LineLoginInfo {
    public String accessToken = "";
    public String mid = "";

    public LineLoginInfo(String accessToken, String mid) {
        this.accessToken = accessToken;
        this.mid = mid;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof LineLoginInfo) {
            LineLoginInfo other = (LineLoginInfo) o;
            // Both fields must be equal; a null field on this object throws NullPointerException,
            // because the constructor stores whatever it is given.
            result = this.accessToken.equals(other.accessToken) &&
                    this.mid.equals(other.mid);
        }
        return result;
    }
}
