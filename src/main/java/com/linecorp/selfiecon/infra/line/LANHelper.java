/*
 * Routes notice and board requests to the LineNotice library and holds them until the library is
 * set up. initialize configures the library from static state, including the phase stored earlier
 * by setServerPhase, sets inited, starts polling, then replays any requests that came in before
 * it. showNoticesOnlyOnce, getNotice and showBoard check inited: before initialization they only
 * record a flag and their arguments, and afterwards they call the library directly. setServerPhase
 * has to run before initialize, because the phase is read only there.
 */
package com.linecorp.selfiecon.infra.line;

import android.content.Context;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.SelfieApplication;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.LineNoticeListener;
import jp.quatenex.common.android.notice.board.model.BoardInfo;
import jp.quatenex.common.android.notice.model.LineNoticeDomain;
import jp.quatenex.common.android.notice.model.LineNoticePhase;
import jp.quatenex.common.android.notice.notification.NoticeNotificationActivity;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;

public class LANHelper {

    private static final String LAN_APP_ID = "LAN_APP_ID_PLACEHOLDER";

    /**
     * Read only inside initialize, so a phase set after initialize never reaches LineNoticeConfig
     * through this class.
     */
    private static LineNoticePhase lineNoticePhase;


    public static void setServerPhase(LineNoticePhase lineNoticePhase) {
        LANHelper.lineNoticePhase = lineNoticePhase;
    }

    public static LineNoticePhase getServer() {
        return lineNoticePhase;
    }

    private static boolean reserveShowNotice;
    /**
     * Once true, stays true for the life of the class, so the notices popup opens at most once.
     */
    private static boolean shown = false;

    /**
     * Before initialize this only records a reservation, and after it the popup is shown on the
     * first call while later calls do nothing.
     */
    public static void showNoticesOnlyOnce() {
        if (!inited) {
            reserveShowNotice = true;
        } else if (!shown) {
            shown = true;
            LineNotice.showNotices(true, null);
        }
    }

    /**
     * Runs from initialize after inited is already true, so the nested call takes the show branch
     * instead of reserving again.
     */
    public static void showNoticesIfReserved() {
        if (reserveShowNotice) {
            showNoticesOnlyOnce();
        }
    }

    /**
     * Board header titles come from the shared BoardInfo in LineNoticeConfig, so each board method
     * installs its own before opening a board and replaces whatever was set before.
     */
    public static void showSpecialThanksBoard() {
        BoardInfo boardInfo = new BoardInfo();
        boardInfo.category = "help";
        boardInfo.headerTitle = SelfieApplication.getContext().getString(R.string.special_thanks);
        LineNoticeConfig.setBoardInfo(boardInfo);

        LineNotice.showBoard(boardInfo.category);
    }

    private static boolean reserveGetNotice;
    /**
     * Only one pending request is kept: a second call before initialize overwrites these
     * arguments, so only the last callback is replayed.
     */
    static GetNoticeParam getNoticeParam;

    public static void getNotice(boolean remoteCall, LineNoticeCallback<UnifiedNotices> lineNoticeCallback) {
        if (!inited) {
            reserveGetNotice = true;
            getNoticeParam = new GetNoticeParam();
            getNoticeParam.remoteCall = remoteCall;
            getNoticeParam.lineNoticeCallback = lineNoticeCallback;
        } else {
            LineNotice.getNotices(remoteCall, lineNoticeCallback);
        }
    }

    /**
     * Called by initialize once setup is done, using the arguments saved by getNotice.
     */
    private static void getNoticesIfReserved() {
        if (reserveGetNotice) {
            LineNotice.getNotices(getNoticeParam.remoteCall, getNoticeParam.lineNoticeCallback);
        }
    }

    /**
     * Terms and privacy use the same "terms" category and differ only in header title and the
     * content id passed to showBoardContent.
     */
    public static void showTermsBoard() {
        BoardInfo boardInfo = new BoardInfo();
        boardInfo.category = "terms";
        boardInfo.headerTitle = SelfieApplication.getContext().getString(R.string.setting_terms_of_use);
        LineNoticeConfig.setBoardInfo(boardInfo);

        LineNotice.showBoardContent(boardInfo.category, "ycon_termsofuse");
    }

    public static void showPrivacyBoard() {
        BoardInfo boardInfo = new BoardInfo();
        boardInfo.category = "terms";
        boardInfo.headerTitle = SelfieApplication.getContext().getString(R.string.setting_privacy_policy);
        LineNoticeConfig.setBoardInfo(boardInfo);

        LineNotice.showBoardContent(boardInfo.category, "ycon_privacy");
    }

    private static boolean reserveShowBoard;
    private static ShowBoardParam showBoardParam;

    /**
     * The initialized branch reinstalls the notice BoardInfo, because the terms, privacy and
     * special thanks methods may have replaced the shared config.
     */
    public static void showBoard(String boardCategoryNotice) {
        if (!inited) {
            reserveShowBoard = true;
            showBoardParam = new ShowBoardParam();
            showBoardParam.boardCategoryNotice = boardCategoryNotice;
        } else {
            BoardInfo boardInfo = new BoardInfo();
            boardInfo.category = "notice";
            boardInfo.newMarkTerm = BOARD_INFO_NEW_TERM;
            boardInfo.headerTitle = SelfieApplication.getContext().getString(R.string.setting_notice);
            LineNoticeConfig.setBoardInfo(boardInfo);

            LineNotice.showBoard(boardCategoryNotice);
        }
    }

    /**
     * Relies on the notice BoardInfo that initialize installs just before this replay.
     */
    private static void showBoardIfReserved() {
        if (reserveShowBoard) {
            LineNotice.showBoard(showBoardParam.boardCategoryNotice);
        }
    }

    static class ShowBoardParam {
        String boardCategoryNotice;
    }

    static class GetNoticeParam {
        boolean remoteCall;
        LineNoticeCallback<UnifiedNotices> lineNoticeCallback;
    }

    private static final int LAN_PULLING_INTERVAL_MINUTE = 10;
    /**
     * Static initializers run before any static method of the class, so declaring this after its
     * first use is harmless.
     */
    private static boolean inited = false;

    /**
     * Configuration comes first, then inited, then the replays, so the replayed calls go straight
     * to the library.
     */
    public static void initialize(Context context) {

        if (AppConfig.isDebug()) {
            LineNoticeConfig.setDebug(true);
        }

        LineNotice.init(context);
        LineNotice.setNoticeListener(lanListener);

        LineNoticeConfig.setAppId(LAN_APP_ID);
        LineNoticeConfig.setPhase(getServer());
        LineNoticeConfig.setDomain(LineNoticeDomain.LINE3RD);

        LineNoticeConfig.setMarketCode("googleplay");
        LineNoticeConfig.setNotificationActivity(NoticeNotificationActivity.class);

        BoardInfo boardInfo = new BoardInfo();
        boardInfo.category = "notice";
        boardInfo.newMarkTerm = BOARD_INFO_NEW_TERM;
        boardInfo.headerTitle = context.getString(R.string.setting_notice);
        LineNoticeConfig.setBoardInfo(boardInfo);


        // Set before the replays so that showNoticesOnlyOnce takes its show branch and does not
        // reserve again.
        inited = true;

        LineNotice.startNoticePolling(LAN_PULLING_INTERVAL_MINUTE);
        // run the requests that arrived before initialization
        showNoticesIfReserved();
        getNoticesIfReserved();
        showBoardIfReserved();
    }

    /**
     * Both callbacks are empty, so banners and app links passed to this listener are ignored.
     */
    private static LineNoticeListener lanListener = new LineNoticeListener() {
        @Override
        public void onShowBanner(NotificationData data) {
        }

        @Override
        public void onReceiveAppLink(String uri) {
        }
    };

    /**
     * New-mark term used for the notice board in initialize and showBoard.
     */
    private static final int BOARD_INFO_NEW_TERM = 30;
}
