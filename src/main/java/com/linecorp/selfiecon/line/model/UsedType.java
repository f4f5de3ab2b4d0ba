package com.linecorp.selfiecon.line.model;

/**
 * LineUser defaults to N.
 */
public enum UsedType {
    U, N, //U:Used N:NotUsed
}
