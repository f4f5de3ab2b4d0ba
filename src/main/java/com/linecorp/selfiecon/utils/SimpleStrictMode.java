package com.linecorp.selfiecon.utils;

import android.os.StrictMode;

public class SimpleStrictMode {

    /**
     * true turns on StrictMode's default detection with log penalties for the thread and the VM;
     * false lifts both policies.
     */
    public static void enableDefaults(boolean enable) {
        if (enable) {
            StrictMode.enableDefaults();
        } else {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
    }
}
