/*
 * Stand-in for the maker's common library's build phase (not served by any registry).
 */
package jp.quatenex.android.commons.lang;

public enum Phase {
    BETA,
    RELEASE
}
