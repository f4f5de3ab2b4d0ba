/*
 * Two-constant enum, YCON_APP and FROM_LINE, with no fields or methods.
 */
package com.linecorp.selfiecon.core.model;

public enum LaunchMode {
    YCON_APP,
    FROM_LINE,
}
