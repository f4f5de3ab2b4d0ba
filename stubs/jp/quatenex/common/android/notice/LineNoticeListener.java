/*
 * Stand-in for the maker's notice library (not served by any registry): told of banner notices
 * found by polling and of app links the user opens from a shown notice.
 */
package jp.quatenex.common.android.notice;

import jp.quatenex.common.android.notice.notification.model.NotificationData;

public interface LineNoticeListener {
    void onShowBanner(NotificationData data);

    void onReceiveAppLink(String uri);
}
