/*
 * Callback when loading completes, reporting whether anything was modified.
 */
package com.linecorp.selfiecon.infra.listener;

public interface OnLoadCompleteListener {
    void onLoadComplete(boolean isModified);
}
