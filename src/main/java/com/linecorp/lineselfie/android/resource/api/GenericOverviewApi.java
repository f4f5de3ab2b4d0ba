/*
 * Contract for fetching a list of cloneable items, asynchronously from the network or only from
 * cache, or synchronously through load(), and then reading back the list, its etag and whether
 * anything has loaded yet.
 */
package com.linecorp.lineselfie.android.resource.api;

import com.linecorp.selfiecon.infra.annotation.NotMainThread;
import com.linecorp.lineselfie.android.resource.bo.OnLoadListener;
import com.linecorp.lineselfie.android.resource.model.attribute.AbleToClone;

import java.util.List;

public interface GenericOverviewApi <T extends AbleToClone> {

    void loadASync(OnLoadListener listener);

    void loadFromCacheAsync(OnLoadListener listener);

    /**
     * ネットワーク処理を伴うため、メインスレッドから呼ばないこと。
     * 非同期処理にするのが基本。
     */
    @NotMainThread
    void load();

    List<T> getList();

    String getEtag();

    boolean isLoaded();

}
