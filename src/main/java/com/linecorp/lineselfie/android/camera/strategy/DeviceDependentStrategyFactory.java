package com.linecorp.lineselfie.android.camera.strategy;

import android.os.Build;

public class DeviceDependentStrategyFactory {
    static final String GALAXY_NESUS_MODEL = "Galaxy Nexus";

    /**
     *
     * Return the device related strategy if we have something special.
     * If there is nothing special, just return the default implementation.
     */
    public static DeviceDependentStrategy getStrategy() {
        // Exact model match, unlike the prefix checks in the default strategy.
        if (Build.MODEL.equals(GALAXY_NESUS_MODEL)) {
            return new GalaxyNexusDependentStrategyImpl();
        }
        return new DefaultDeviceDependentStrategyImpl();
    }
}
