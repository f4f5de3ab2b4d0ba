/*
 * Stand-in for the maker's notice library (not served by any registry): the settings the app
 * gives the notice service at its start and before showing a board.
 */
package jp.quatenex.common.android.notice;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.common.android.notice.board.model.BoardInfo;
import jp.quatenex.common.android.notice.model.LineNoticeDomain;
import jp.quatenex.common.android.notice.model.LineNoticePhase;
import jp.quatenex.common.android.notice.notification.NoticeNotificationActivity;

public class LineNoticeConfig {

    static boolean debug;
    static String appId;
    static LineNoticePhase phase = LineNoticePhase.REAL;
    static LineNoticeDomain domain = LineNoticeDomain.LINE3RD;
    static String marketCode;
    static Class<? extends Activity> notificationActivity = NoticeNotificationActivity.class;

    /**
     * The latest BoardInfo given for each category; a board is shown with the one of its category.
     */
    static final Map<String, BoardInfo> boardInfos = new HashMap<String, BoardInfo>();

    public static void setDebug(boolean value) {
        debug = value;
    }

    public static void setAppId(String value) {
        appId = value;
    }

    public static void setPhase(LineNoticePhase value) {
        phase = value;
    }

    public static void setDomain(LineNoticeDomain value) {
        domain = value;
    }

    public static void setMarketCode(String value) {
        marketCode = value;
    }

    public static void setNotificationActivity(Class<? extends Activity> activityClass) {
        notificationActivity = activityClass;
    }

    public static void setBoardInfo(BoardInfo boardInfo) {
        boardInfos.put(boardInfo.category, boardInfo);
    }
}
