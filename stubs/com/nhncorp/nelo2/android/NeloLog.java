/*
 * Stand-in for the crash and error report client (not served by any registry): instead of sending
 * reports to a collector, it writes each one to the log through android.util.Log, with the
 * project, version and custom messages that a report would carry.
 */
package com.nhncorp.nelo2.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class NeloLog {

    private static final String TAG = "NeloLog";

    private static volatile boolean inited = false;
    private static String projectName;
    private static String projectVersion;
    private static String userId;

    private static final Map<String, String> customMessages = new LinkedHashMap<String, String>();

    /**
     * Takes the collector's host and port, the project, its version and the user id that every
     * report names.
     */
    public static void init(Context context, String host, int port, String project, String version, String user) {
        projectName = project;
        projectVersion = version;
        userId = user;
        inited = true;
        Log.i(TAG, "init " + project + " " + version + " (collector " + host + ":" + port + ")");
    }

    public static boolean isInit() {
        return inited;
    }

    /**
     * Attaches key and message to every later report, replacing an earlier message of that key.
     */
    public static void putCustomMessage(String key, String message) {
        synchronized (customMessages) {
            customMessages.put(key, message);
        }
    }

    public static void error(String code, String message) {
        Log.e(TAG, report(code, message));
    }

    public static void error(Throwable t, String code, String message) {
        Log.e(TAG, report(code, message), t);
    }

    private static String report(String code, String message) {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(code).append("] ").append(message);
        sb.append(" {project=").append(projectName).append(", version=").append(projectVersion)
                .append(", user=").append(userId);
        synchronized (customMessages) {
            for (Map.Entry<String, String> entry : customMessages.entrySet()) {
                sb.append(", ").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        sb.append('}');
        return sb.toString();
    }
}
