/*
 * Wraps the notice library: initialize configures it and starts polling, and the public show and
 * get calls forward to it. Calls made before initialize are not lost. Each kind of call sets a
 * reserve flag and stores its arguments in a static holder, and initialize replays them once it
 * has set inited. All state is static, so the phase must be chosen with setServerPhase before
 * initialize reads it.
 */
package com.linecorp.lineselfie.android.helper.utils;

import android.content.Context;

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
    
    public enum ServerPhase {
        ALPHA(LineNoticePhase.ALPHA),
        BETA(LineNoticePhase.BETA),
        /**
         * RELEASE maps to the library's REAL phase and is the default.
         */
        RELEASE(LineNoticePhase.REAL);
        
        public LineNoticePhase phase;
        ServerPhase(LineNoticePhase phase) {
            this.phase = phase;
        }
    }
    
    private static final int LAN_PULLING_INTERVAL_MINUTE = 10;
    private static final String LAN_APP_ID = "YOUR_LAN_APP_ID";
    
    private static ServerPhase serverPhase = ServerPhase.RELEASE;
    public static void setServerPhase(ServerPhase serverPhase) {
        LANHelper.serverPhase = serverPhase;
    }
    
    public static LineNoticePhase getServer() {
        return serverPhase.phase;
    }
    private static boolean shown = false;
    private static boolean reserveShowNotice = false;
    /**
     * Shows notices at most once per process, because the shown flag is set before the call.
     * Before initialize it only records the request.
     */
    public static void showNoticesOnlyOnce() {
        if(!inited) {
            reserveShowNotice = true;
            return;
        }
        if(!shown) {
            shown = true;
            LineNotice.showNotices(true, null);
        }
    }
    
    /**
     * Called at the end of initialize, when inited is already true, so showNoticesOnlyOnce really
     * shows.
     */
    public static void showNoticesIfReserved() {
        if(reserveShowNotice) {
            showNoticesOnlyOnce();
        }
    }
    
    private static boolean reserveGetNotice = false;
    static GetNoticeParam getNoticeParam; 
    public static void getNotice(boolean remoteCall, LineNoticeCallback<UnifiedNotices> lineNoticeCallback) {
        if(!inited) {
            reserveGetNotice = true;
            // Only the latest early call is kept: a second getNotice before initialize replaces
            // the first one's flag and callback.
            getNoticeParam = new GetNoticeParam();
            getNoticeParam.remoteCall = remoteCall;
            getNoticeParam.lineNoticeCallback = lineNoticeCallback;
            return;
        }
        
        LineNotice.getNotices(remoteCall, lineNoticeCallback);
    }
    private static void getNoticesIfReserved() {
        if(reserveGetNotice) {
            LineNotice.getNotices(getNoticeParam.remoteCall, getNoticeParam.lineNoticeCallback);
        }
    }
    
    private static boolean reserveShowBoard = false;
    private static ShowBoardParam showBoardParam;
    public static void showBoard(String boardCategoryNotice) {
        if(!inited) {
            reserveShowBoard = true;
            // As with getNotice, a later early call replaces the stored category.
            showBoardParam = new ShowBoardParam();
            showBoardParam.boardCategoryNotice = boardCategoryNotice;
            return;
        }
        
        LineNotice.showBoard(boardCategoryNotice);
    }
    private static void showBoardIfReserved() {
        if(reserveShowBoard) {
            LineNotice.showBoard(showBoardParam.boardCategoryNotice);
        }
    }

    
    private static boolean inited = false;
    public static void initialize(Context context) {
        if(AppConfig.isDebug()) {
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
        boardInfo.headerTitle = "Notices";
        LineNoticeConfig.setBoardInfo(boardInfo);

        // Set before the replays so that the replayed showNoticesOnlyOnce passes its inited check
        // instead of reserving again.
        inited = true;
        // Polling uses LAN_PULLING_INTERVAL_MINUTE, which is 10.
        LineNotice.startNoticePolling(LAN_PULLING_INTERVAL_MINUTE);
        
        showNoticesIfReserved();
        getNoticesIfReserved();
        showBoardIfReserved();
    }
    
    static class ShowBoardParam {
        String boardCategoryNotice;
    }
    
    static class GetNoticeParam {
        boolean remoteCall;
        LineNoticeCallback<UnifiedNotices> lineNoticeCallback;
    }
    
    /**
     * Both callbacks are empty, so app links and banners from the library are ignored.
     */
    private static LineNoticeListener lanListener = new LineNoticeListener() {

        @Override
        public void onReceiveAppLink(String appLinkUrl) {
        }

        @Override
        public void onShowBanner(NotificationData notificationData) {
        }
    };
}
