/*
 * Identifies and stops the app's own processes by matching ActivityManager's running process list
 * against names built from the package name. setContext has to run first: it stores the context
 * every lookup uses and the package name the enum names are built from. getProcessType finds the
 * entry whose pid is the current process, and the main, camera and UI checks build on it. A static
 * counter, raised by increase and lowered by release, must be zero for killProcessSafely to act on
 * API 8 and later.
 */
package com.linecorp.lineselfie.android.helper;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Build;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class ProcessHelper {

    public enum ProcessType {

        /**
         * These names are built once, when the enum class initializes, from packageName at that
         * moment; if ProcessType is used before setContext, every name starts with "null".
         */
        MAIN(ProcessHelper.packageName),
        CAMERA(ProcessHelper.packageName + ":camera"),
        DECO(ProcessHelper.packageName + ":deco"),
        SERVICE(ProcessHelper.packageName + ":service"),
        DECO_SUB(ProcessHelper.packageName + ":deco.sub"),
        UNKNOWN(""),;

        ProcessType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        String name;

        /**
         * Exact string comparison over all constants; a name that matches none gives UNKNOWN.
         */
        static ProcessType getProcessType(String name) {
            for (ProcessType type : ProcessType.values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    static Context context;
    protected static final LogObject LOG = new LogObject("line-selfie");

    public static void setContext(Context context) {
        ProcessHelper.context = context;
        packageName = context.getPackageName();
    }

    /**
     * Starts true, so an empty process list reports foreground. Among processes whose name
     * contains the package name, the first one that is foreground or visible ends the loop with
     * true; otherwise the last one checked decides. Example: main process in the background and
     * the camera process visible gives true.
     */
    public static boolean isForeground() {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> procInfos = activityManager
                .getRunningAppProcesses();
        boolean isForeground = true;
        for (RunningAppProcessInfo procInfo : procInfos) {
            if (procInfo.processName.contains(context.getPackageName())) {
                isForeground = procInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        || procInfo.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE;
                if (isForeground) {
                    break;
                }
            }
        }
        return isForeground;
    }

    public void killBackgroundProcess(String processName) {

        AssertException.assertNotNull(context);

        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<RunningAppProcessInfo> appProcessList = am.getRunningAppProcesses();
        for (RunningAppProcessInfo info : appProcessList) {
            // The running process name is used as a regular expression against the argument, so
            // each dot in it matches any character. Only the first match is handled because of the
            // break.
            if (processName.matches(info.processName)) {
                LOG.debug(String.format("process info -> name : %s,  importance : %d",
                        info.processName, info.importance));

                // Processes that are foreground or visible are left running.
                if (!isForeground(info)) {
                    LOG.debug("kill background process safely : " + info.processName);
                    android.os.Process.killProcess(info.pid);
                }
                break;
            }
        }
    }

    public void killProcess(ProcessType processType) {

        AssertException.assertNotNull(context);

        if (AppConfig.isDebug()) {
            LOG.debug("=== kill process " + processType);
        }

        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<RunningAppProcessInfo> appProcessList = am.getRunningAppProcesses();
        for (RunningAppProcessInfo info : appProcessList) {
            // Same regex matching as killBackgroundProcess, but the process is killed whatever its
            // importance.
            if (processType.getName().matches(info.processName)) {
                android.os.Process.killProcess(info.pid);
                break;
            }
        }
    }

    private boolean isForeground(RunningAppProcessInfo appProcessInfo) {
        return appProcessInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || appProcessInfo.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    public void killProcessSafely(ProcessType processType) {

        // killBackgroundProcesses exists from API 8. On those versions only MAIN is handled, and
        // only while the counter is zero; below API 8 any type goes to killBackgroundProcess,
        // which spares foreground and visible processes.
        if (Build.VERSION.SDK_INT >= 8) {
            if (processType.equals(ProcessType.MAIN)) {
                if (isKillable()) {
                    ActivityManager am = (ActivityManager) context
                            .getSystemService(Context.ACTIVITY_SERVICE);
                    am.killBackgroundProcesses(processType.name);
                }
            }
        }
        else {
            killBackgroundProcess(processType.name);
        }
    }

    public boolean isUIProcess() {
        ProcessType processType = getProcessType();
        // True for MAIN, CAMERA, DECO and DECO_SUB.
        return processType.equals(ProcessType.MAIN) || isCameraProcess();
    }

    public boolean isCameraProcess() {
        ProcessType processType = getProcessType();
        return processType.equals(ProcessType.CAMERA) || processType.equals(ProcessType.DECO)
                || processType.equals(ProcessType.DECO_SUB);
    }

    public boolean isMainProcess() {
        return getProcessType().equals(ProcessType.MAIN);
    }

    public ProcessType getProcessType() {
        ProcessType processType;
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        // Every call queries the system again and matches on the current pid.
        for (RunningAppProcessInfo item : am.getRunningAppProcesses()) {
            if (item.pid == android.os.Process.myPid()) {
                processType = ProcessType.getProcessType(item.processName);
                return processType;
            }
        }
        return ProcessType.UNKNOWN;
    }

    static String packageName;

    /**
     * Atomic so increase and release from different threads lose no counts. Nothing stops it from
     * going below zero, and any nonzero value, negative too, makes isKillable false.
     */
    private static AtomicInteger refCount = new AtomicInteger();

    private static boolean isKillable() {
        return refCount.get() == 0;
    }

    public static void increase() {
        refCount.incrementAndGet();
    }

    public static void release() {
        refCount.decrementAndGet();
    }

}
