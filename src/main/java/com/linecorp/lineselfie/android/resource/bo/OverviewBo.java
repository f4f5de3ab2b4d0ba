/*
 * Business-layer contract for loading a container synchronously (not on the main thread), or
 * asynchronously from the network or from cache, and then reading it or checking whether it is
 * empty.
 */
package com.linecorp.lineselfie.android.resource.bo;

import com.linecorp.selfiecon.infra.annotation.NotMainThread;

public interface OverviewBo<T> {

    @NotMainThread
    public boolean load();

    public boolean loadASync(OnLoadListener listener);

    public boolean loadFromCacheASync(OnLoadListener listener);
    
    public T getContainer();

    @Deprecated
    public void refresh(OnLoadListener listener);

    public boolean isContainerEmpty();

    @Deprecated
    public boolean checkExpired(OnLoadListener listener);
}
