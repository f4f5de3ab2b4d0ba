package com.linecorp.selfiecon.camera.strategy;

import android.os.Build;

/**
 * 조건에 맞춰서 적절한 DeviceDependentStrategy를 만들어주는 Factory 클래스.
 * 
 */
public class DeviceDependentStrategyFactory {
    /**
     * Galaxy Nexus의 모델명. 이 기기에서는 촬영을 약간 지연시키는 전략을 사용한다.
     */
    final static String GALAXY_NESUS_MODEL = "Galaxy Nexus";

    /**
     * The model must match exactly, including case; every other model gets the default strategy. A
     * new instance is created on each call.
     */
    public static DeviceDependentStrategy getStrategy() {
        String currentModelName = Build.MODEL;
        if (currentModelName.equals(GALAXY_NESUS_MODEL)) {
            return new GalaxyNexusDependentStrategyImpl();
        } else {
            return new DefaultDeviceDependentStrategyImpl();
        }
    }

}
