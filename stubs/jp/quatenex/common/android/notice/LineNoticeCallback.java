/*
 * Stand-in for the maker's notice library (not served by any registry): the answer of a notice
 * request, delivered on the main thread.
 */
package jp.quatenex.common.android.notice;

import jp.quatenex.common.android.notice.model.NoticeCallbackResult;

public interface LineNoticeCallback<T> {
    void onResult(boolean success, NoticeCallbackResult<T> result);
}
