/*
 * Stand-in for the maker's notice library (not served by any registry). The notice data comes from
 * the notice host of the phase in LineNoticeConfig (notice.example for REAL, notice-beta.example for
 * BETA: the stand-in servers, stubs/standin), GET /notices:
 *
 *   {
 *     "notices": [ {"id": "n1", "type": "popup" or "banner", "title": "...", "body": "...", "link": "..."} ],
 *     "appInfo": {"version": "4.3.0", "versionCode": "430", "marketAppLink": "market://details?id=..."},
 *     "boards": {
 *       "notice": [ {"id": "...", "title": "...", "body": "...", "date": "2015-06-01"} ],
 *       "terms": [ {"id": "...", "title": "...", "body": "..."} ]
 *     }
 *   }
 *
 * A remote call fetches it again on a background thread; otherwise the answer fetched last is used.
 * Boards and popup notices open the notification activity named in LineNoticeConfig; banners found
 * by polling and app links opened from a shown notice go to the listener. Answers arrive on the
 * main thread.
 */
package jp.quatenex.common.android.notice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;
import jp.quatenex.common.android.notice.board.model.BoardInfo;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.commons.LogObject;
import jp.quatenex.common.android.notice.model.LineNoticePhase;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.notification.NoticeNotificationActivity;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;

public class LineNotice {

    private static final String PREFERENCE_NAME = "line_notice";
    private static final String KEY_BOARD_OPENED = "board_opened_";
    private static final String TYPE_POPUP = "popup";
    private static final String TYPE_BANNER = "banner";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static final LogObject LOG = new LogObject("LineNotice");

    private static Context context;
    private static Handler handler;
    private static LineNoticeListener noticeListener;
    private static volatile JSONObject lastData;
    private static Runnable polling;
    private static final Set<String> shownBannerIds = new HashSet<String>();

    public static void init(Context c) {
        context = c.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
    }

    public static void setNoticeListener(LineNoticeListener listener) {
        noticeListener = listener;
    }

    /**
     * Fetches the notice data now and then every intervalMinute minutes; each banner notice is
     * handed to the listener once.
     */
    public static void startNoticePolling(final int intervalMinute) {
        if (polling != null) {
            handler.removeCallbacks(polling);
        }
        polling = new Runnable() {
            @Override
            public void run() {
                withData(true, data -> {
                    if (data != null && noticeListener != null) {
                        for (NotificationData notice : readNotices(data)) {
                            if (TYPE_BANNER.equals(notice.type) && shownBannerIds.add(notice.id)) {
                                noticeListener.onShowBanner(notice);
                            }
                        }
                    }
                });
                handler.postDelayed(this, intervalMinute * 60 * 1000L);
            }
        };
        handler.post(polling);
    }

    public static void getNotices(boolean remoteCall, LineNoticeCallback<UnifiedNotices> callback) {
        withData(remoteCall, data -> deliver(callback, data));
    }

    /**
     * Opens the popup notices of the data, if there are any, in one screen.
     */
    public static void showNotices(boolean remoteCall, LineNoticeCallback<UnifiedNotices> callback) {
        withData(remoteCall, data -> {
            if (data != null) {
                JSONArray popups = new JSONArray();
                JSONArray notices = data.optJSONArray("notices");
                for (int i = 0; notices != null && i < notices.length(); i++) {
                    JSONObject notice = notices.optJSONObject(i);
                    if (notice != null && TYPE_POPUP.equals(notice.optString("type"))) {
                        popups.put(notice);
                    }
                }
                if (popups.length() > 0) {
                    openScreen(null, popups);
                }
            }
            deliver(callback, data);
        });
    }

    /**
     * Opens every entry of the board; from now on its entries no longer count as new.
     */
    public static void showBoard(String category) {
        String header = headerOf(category);
        preferences().edit().putLong(KEY_BOARD_OPENED + category, System.currentTimeMillis()).apply();
        withData(true, data -> openScreen(header, boardEntries(data, category)));
    }

    public static void showBoardContent(String category, String documentId) {
        String header = headerOf(category);
        withData(true, data -> {
            JSONArray entries = boardEntries(data, category);
            JSONArray document = new JSONArray();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null && documentId.equals(entry.optString("id"))) {
                    document.put(entry);
                }
            }
            openScreen(header, document);
        });
    }

    /**
     * Called by the notification activity when the user opens the link of a shown notice.
     */
    public static void receiveAppLink(String uri) {
        if (noticeListener != null) {
            noticeListener.onReceiveAppLink(uri);
        }
    }

    private static void deliver(LineNoticeCallback<UnifiedNotices> callback, JSONObject data) {
        if (callback != null) {
            UnifiedNotices notices = data == null ? null : toUnifiedNotices(data);
            callback.onResult(notices != null, new NoticeCallbackResult<UnifiedNotices>(notices));
        }
    }

    /**
     * Hands use the notice data on the main thread, null when it can't be had: the answer fetched
     * last, or a new one fetched on a background thread when remoteCall is set or none was yet.
     */
    private static void withData(boolean remoteCall, Consumer<JSONObject> use) {
        new Thread(() -> {
            JSONObject data = remoteCall || lastData == null ? fetchData() : lastData;
            handler.post(() -> use.accept(data));
        }, "LineNoticeFetch").start();
    }

    private static JSONObject fetchData() {
        LineNoticePhase phase = LineNoticeConfig.phase;
        String url = "http://notice" + (phase == LineNoticePhase.REAL ? "" : "-" + phase.name().toLowerCase(Locale.US))
                + ".example/notices";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            JSONObject data;
            try (InputStream in = connection.getInputStream()) {
                data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
            if (LineNoticeConfig.debug) {
                LOG.debug("notice data fetched from " + url + " (app " + LineNoticeConfig.appId + ", domain "
                        + LineNoticeConfig.domain + ", market " + LineNoticeConfig.marketCode + ")");
            }
            lastData = data;
            return data;
        } catch (IOException | JSONException e) {
            LOG.warn(e);
            return null;
        }
    }

    private static UnifiedNotices toUnifiedNotices(JSONObject data) {
        UnifiedNotices result = new UnifiedNotices();
        result.newCountResult = true;
        result.newCount = new BoardNewCount(countNewEntries(data));

        JSONObject appInfo = data.optJSONObject("appInfo");
        if (appInfo != null) {
            result.appInfoResult = true;
            result.appInfo = new AppInfoData();
            result.appInfo.version = appInfo.optString("version", null);
            result.appInfo.versionCode = appInfo.optString("versionCode", null);
            result.appInfo.marketAppLink = appInfo.optString("marketAppLink", null);
        } else {
            result.appInfoResult = false;
            result.appInfoError = new Exception("no appInfo in the notice data");
        }
        return result;
    }

    private static List<NotificationData> readNotices(JSONObject data) {
        List<NotificationData> list = new ArrayList<NotificationData>();
        JSONArray notices = data.optJSONArray("notices");
        for (int i = 0; notices != null && i < notices.length(); i++) {
            JSONObject notice = notices.optJSONObject(i);
            if (notice != null) {
                NotificationData item = new NotificationData();
                item.id = notice.optString("id", null);
                item.type = notice.optString("type", null);
                item.title = notice.optString("title", null);
                item.body = notice.optString("body", null);
                item.link = notice.optString("link", null);
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Counts, over the boards whose BoardInfo has a new-mark term, the entries dated within that
     * many days and after the board was last opened.
     */
    private static int countNewEntries(JSONObject data) {
        int count = 0;
        long now = System.currentTimeMillis();
        for (BoardInfo boardInfo : LineNoticeConfig.boardInfos.values()) {
            if (boardInfo.newMarkTerm <= 0) {
                continue;
            }
            long opened = preferences().getLong(KEY_BOARD_OPENED + boardInfo.category, 0);
            long termStart = now - boardInfo.newMarkTerm * DAY_MILLIS;
            JSONArray entries = boardEntries(data, boardInfo.category);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                long date = entry == null ? 0 : parseDate(entry.optString("date"));
                if (date > opened && date >= termStart) {
                    count++;
                }
            }
        }
        return count;
    }

    private static long parseDate(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static JSONArray boardEntries(JSONObject data, String category) {
        JSONObject boards = data == null ? null : data.optJSONObject("boards");
        JSONArray entries = boards == null ? null : boards.optJSONArray(category);
        return entries == null ? new JSONArray() : entries;
    }

    private static String headerOf(String category) {
        BoardInfo boardInfo = LineNoticeConfig.boardInfos.get(category);
        return boardInfo != null ? boardInfo.headerTitle : category;
    }

    private static void openScreen(String header, JSONArray entries) {
        Intent intent = new Intent(context, LineNoticeConfig.notificationActivity);
        intent.putExtra(NoticeNotificationActivity.EXTRA_HEADER, header);
        intent.putExtra(NoticeNotificationActivity.EXTRA_ENTRIES, entries.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
