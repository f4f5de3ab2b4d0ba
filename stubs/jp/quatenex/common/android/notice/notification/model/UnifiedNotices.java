/*
 * Stand-in for the maker's notice library (not served by any registry): one answer of the notice
 * data: the new count of the boards and the announced app info, each part with its own result.
 */
package jp.quatenex.common.android.notice.notification.model;

import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;

public class UnifiedNotices {
    public boolean newCountResult;
    public BoardNewCount newCount;

    public boolean appInfoResult;
    public AppInfoData appInfo;
    public Exception appInfoError;
}
