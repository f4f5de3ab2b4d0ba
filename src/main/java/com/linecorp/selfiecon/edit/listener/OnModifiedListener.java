/*
 * Single-method callback interface whose onModified takes no arguments and returns nothing.
 */
package com.linecorp.selfiecon.edit.listener;

public interface OnModifiedListener {
    void onModified();
}
