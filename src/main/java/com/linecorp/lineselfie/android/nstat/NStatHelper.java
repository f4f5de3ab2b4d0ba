/*
 * Forwards click statistics to NstatFactory and keeps a trail of the most recent ones as a NELO
 * custom message. The app start event runs through HandyExecutor, while click events are sent on
 * the calling thread.
 */
package com.linecorp.lineselfie.android.nstat;

import com.linecorp.lineselfie.android.helper.HandyExecutor;
import com.nhncorp.nelo2.android.NeloLog;

import java.util.ArrayList;

import jp.quatenex.android.commons.nstat.NstatFactory;

/**
 * Sends NSTAT statistics events.
 */
public abstract class NStatHelper {

    /**
     * NSTAT key for NELO log
     */
    private static final String NSTAT_KEY = "nstat";

    /**
     * NSTAT max count
     */
    private static final int NSTAT_MAX_COUNT = 10;

    /**
     * Shared by both sendEvent overloads; the oldest entry sits at index 0.
     */
    private static final ArrayList<String> nstatBuffer = new ArrayList<>();

    public static void sendAppStartEvent() {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                NstatFactory.appStartWithoutSendingLCS();
            }
        });
    }

    public static void sendEvent(String areaCode, String itemCode) {
        NstatFactory.click(areaCode, itemCode, null);
        putInternalNstat(areaCode, itemCode);
    }

    public static void sendEvent(String areaCode, String itemCode, String docId) {
        NstatFactory.click(areaCode, itemCode, docId);
        putInternalNstat(areaCode, itemCode);
    }

    /**
     * Appends an areaCode-itemCode pair, drops the oldest entries beyond ten, then replaces the
     * NELO message with the whole trail, each entry followed by a comma. For example, clicks A/1
     * then B/2 give "A-1,B-2,".
     */
    private static void putInternalNstat(String areaCode, String itemCode) {

        String stateCode = String.format("%s-%s", areaCode, itemCode);
        nstatBuffer.add(stateCode);

        while (nstatBuffer.size() > NSTAT_MAX_COUNT) {
            nstatBuffer.remove(0);
        }

        StringBuilder totalNState = new StringBuilder();
        for (String internalNState : nstatBuffer) {
            totalNState.append(internalNState).append(",");
        }

        NeloLog.putCustomMessage(NSTAT_KEY, totalNState.toString());
    }
}
