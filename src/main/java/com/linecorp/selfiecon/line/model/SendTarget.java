/*
 * Lists two send destinations, LINE and TIMELINE.
 */
package com.linecorp.selfiecon.line.model;

public enum SendTarget {
    LINE, TIMELINE
}
