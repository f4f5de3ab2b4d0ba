/*
 * Stand-in for the maker's notice library (not served by any registry): how many board entries
 * are new (dated within the board's new-mark term and after the board was last opened).
 */
package jp.quatenex.common.android.notice.board.model;

public class BoardNewCount {

    private final int newCount;

    public BoardNewCount(int newCount) {
        this.newCount = newCount;
    }

    public int getNewCount() {
        return newCount;
    }

    @Override
    public String toString() {
        return "BoardNewCount{newCount=" + newCount + "}";
    }
}
