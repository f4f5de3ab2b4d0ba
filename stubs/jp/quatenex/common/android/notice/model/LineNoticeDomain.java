/*
 * Stand-in for the maker's notice library (not served by any registry): the notice service domain
 * the app selects at its start.
 */
package jp.quatenex.common.android.notice.model;

public enum LineNoticeDomain {
    LINE3RD
}
