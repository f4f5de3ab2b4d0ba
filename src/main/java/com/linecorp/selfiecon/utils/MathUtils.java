package com.linecorp.selfiecon.utils;

public class MathUtils {

    /**
     * max wins when max is below min.
     */
    public static int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }
}
