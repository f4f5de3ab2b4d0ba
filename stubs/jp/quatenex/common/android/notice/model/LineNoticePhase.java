/*
 * Stand-in for the maker's notice library (not served by any registry): the notice service phase
 * the app selects at its start.
 */
package jp.quatenex.common.android.notice.model;

public enum LineNoticePhase {
    BETA,
    REAL
}
