/*
 * Stand-in for the maker's notice library (not served by any registry): how a board is shown: its
 * category, the header of its screen, and for how many days its entries count as new.
 */
package jp.quatenex.common.android.notice.board.model;

public class BoardInfo {
    public String category;
    public String headerTitle;
    public int newMarkTerm;
}
