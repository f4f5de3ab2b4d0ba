/*
 * Static helpers read device and app facts through Android system services: status bar height,
 * screen size, package versions, installation checks, keyguard state and CPU core count. Most
 * methods use the static context stored by setContext, so setContext must run before them.
 * getAppVersionName and isAppInstalled instead take their own Context argument, which shadows the
 * field. Failed package and file lookups become fallback values rather than exceptions, except in
 * isAppInstalled, which catches only a missing package.
 */
package com.linecorp.selfiecon.utils.device;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class DeviceUtils {

    /**
     * Shared by every method without a Context parameter; it stays null until setContext is
     * called.
     */
    private static Context context = null;

    private DeviceUtils() {
    }

    public static void setContext(Context c) {
        context = c;
    }

    public static int getStatusBarHeight() {
        // Estimates the bar as a fixed 25 dp and rounds up to whole pixels, e.g. density 1.5 gives
        // 37.5, returned as 38; the real bar height is not queried.
        return (int) Math.ceil(25 * context.getResources().getDisplayMetrics().density);
    }

    @SuppressWarnings("deprecation")
    public static int getScreenDisplayWidth() {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // Taking the smaller side makes the result independent of orientation: a 1080x1920 display
        // reports 1080 in both portrait and landscape; getScreenDisplayHeight takes the larger
        // side for the same reason.
        return Math.min(display.getHeight(), display.getWidth());
    }

    @SuppressWarnings("deprecation")
    public static int getScreenDisplayHeight() {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        return Math.max(display.getHeight(), display.getWidth());
    }

    public static String getAppVersionName(Context context, String strAppPackage) {

        if (strAppPackage == null) {
            // A null package name means the calling app's own package.
            strAppPackage = context.getPackageName();
        }

        PackageManager packageManager = context.getPackageManager();

        String strVersion = "";

        try {
            PackageInfo packageInfo = packageManager
                    .getPackageInfo(strAppPackage, 0);
            strVersion = packageInfo.versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stays empty when the package lookup throws, for example when the package is not
        // installed.
        return strVersion;

    }

    public static int getAppVersionCode() {
        PackageManager packageManager = context.getPackageManager();
        int versionCode = 0;

        try {
            PackageInfo packageInfo = packageManager
                    .getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            return versionCode;
        } catch (Exception e) {
            // versionCode is still 0 here, so callers get 0 when the app's own package info can't
            // be read.
            return versionCode;
        }
    }

    public static boolean isAppInstalled(Context context, String strAppPackage) {

        PackageManager packageManager = context.getPackageManager();

        try {
            packageManager.getPackageInfo(strAppPackage, PackageManager.GET_ACTIVITIES);
            return true;

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

    }

    public static final String LINECAMERA_PACKAGE_NAME = "jp.quatenex.linecamera.android";

    public static boolean isScreenLock() {
        KeyguardManager km = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard restricts input, that is, while the lock screen is showing.
        final boolean isScreenLock = km.inKeyguardRestrictedInputMode();

        return isScreenLock;
    }


    // Gets the number of cores available in this device, across all processors.
    // Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
    public static int getCpuCoresCount() {
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                // Pattern.matches needs the whole name to match, so cpu0 and cpu7 count while
                // siblings such as cpufreq or cpuidle do not.
                if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            // listFiles returns null when the directory cannot be listed; the resulting
            // NullPointerException lands in the catch below.
            return files.length;
        } catch (Exception e) {
            // Fall back to the runtime's processor count (at least 1) if the directory cannot be read
            return Math.max(1, Runtime.getRuntime().availableProcessors());
        }
    }
}
