/*
 * Callback pair that reports either completion or the exception that ended a load.
 */
package com.linecorp.lineselfie.android.resource.bo;

public interface OnLoadListener {
    public void onDataLoaded();

    public void onException(Exception e);

}
