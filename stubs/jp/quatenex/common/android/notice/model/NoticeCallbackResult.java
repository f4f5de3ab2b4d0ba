/*
 * Stand-in for the maker's notice library (not served by any registry): the result handed to a
 * LineNoticeCallback, carrying the fetched data.
 */
package jp.quatenex.common.android.notice.model;

public class NoticeCallbackResult<T> {

    private final T data;

    public NoticeCallbackResult(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
