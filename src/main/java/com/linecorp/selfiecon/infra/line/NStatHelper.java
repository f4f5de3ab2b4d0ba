/*
 * Sends app start and click events through NstatFactory, and when the app is a debug build with
 * the debug preference on, also shows each event in a toast. Click events are also added to a
 * rolling buffer of the latest "area-item" codes, and the whole buffer is written to NeloLog as
 * one custom message, so reports carry the user's recent actions.
 */
package com.linecorp.selfiecon.infra.line;

import com.linecorp.selfiecon.storage.preference.DebugModePreference;
import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.nhncorp.nelo2.android.NeloLog;

import java.util.ArrayList;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.nstat.NstatFactory;

public abstract class NStatHelper {

    private static final int NSTAT_MAX_COUNT = 10;
    /**
     * Holds at most NSTAT_MAX_COUNT entries after each put, oldest first.
     */
    private static final ArrayList<String> nstatBuffer = new ArrayList<String>();
    private static final String NSTAT_KEY = "nstat";

    /**
     * The launch is recorded without sending LCS, and sendAppStartEventToNDS sends LCS separately.
     */
    public static void sendAppStartEventToNClicks() {
        NstatFactory.appStartWithoutSendingLCS();

        if (AppConfig.isDebug() && DebugModePreference.instance().isShowNclickStatus()) {
            CustomToastHelper.showCheckToast(String.format("%s - %s", "bas", "launch"));
        }
    }

    public static void sendAppStartEventToNDS() {
        NstatFactory.sendLCS();

        if (AppConfig.isDebug() && DebugModePreference.instance().isShowNclickStatus()) {
            CustomToastHelper.showCheckToast("AppStart to NDS");
        }
    }

    /**
     * Same as the three-argument form with a null docId.
     */
    public static void sendEvent(String areaCode, String itemCode) {
        NstatFactory.click(areaCode, itemCode, null);

        putInternalNstat(areaCode, itemCode);

        if (AppConfig.isDebug() && DebugModePreference.instance().isShowNclickStatus()) {
            CustomToastHelper.showCheckToast(String.format("%s - %s", areaCode, itemCode));
        }
    }

    public static void sendEvent(String areaCode, String itemCode, String docId) {
        NstatFactory.click(areaCode, itemCode, docId);

        putInternalNstat(areaCode, itemCode);

        if (AppConfig.isDebug() && DebugModePreference.instance().isShowNclickStatus()) {
            CustomToastHelper.showCheckToast(String.format("%s - %s - %s", areaCode, itemCode, docId));
        }
    }

    // keeps the latest events and attaches them to Nelo reports
    private static void putInternalNstat(String areaCode, String itemCode) {
        String stateCode = String.format("%s-%s", areaCode, itemCode);
        nstatBuffer.add(stateCode);
        // Trims from the front, so with ten entries stored an eleventh event pushes out the oldest
        // one.
        while (nstatBuffer.size() > NSTAT_MAX_COUNT) {
            nstatBuffer.remove(0);
        }
        // The message is rebuilt from the full buffer on every call with a comma after each entry,
        // e.g. "home-btn" then "edit-save" give "home-btn,edit-save,".
        StringBuilder totalNState = new StringBuilder();
        for (String internalNState : nstatBuffer) {
            totalNState.append(internalNState);
            totalNState.append(",");
        }
        NeloLog.putCustomMessage(NSTAT_KEY, totalNState.toString());
    }
}
