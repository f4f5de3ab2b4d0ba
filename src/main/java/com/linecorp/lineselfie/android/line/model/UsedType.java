package com.linecorp.lineselfie.android.line.model;

/**
 * 是否使用過
 * 
 * UsedType.U:使用過 UsedType.N:未使用過
 */
public enum UsedType {
    /**
     * 使用過旗標
     */
    U,
    /**
     * 未使用過旗標
     */
    N;
}
