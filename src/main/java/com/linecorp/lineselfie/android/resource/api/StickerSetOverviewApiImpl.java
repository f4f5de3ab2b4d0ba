/*
 * Fetches the sticker set overview JSON from the URL that ServerUrlBuilder builds, through
 * HandyJsonClientWithCacheImpl, and parses it into StickerSet objects. The load paths differ only
 * in the client call they make (load or loadFromCache) and in the callback they pass. Every
 * successful parse goes through parseJson, which replaces list and etag together. The synchronous
 * path passes no listener, so it gets no callback. Readers get copies through getList.
 */
package com.linecorp.lineselfie.android.resource.api;

import com.google.gsonex.Gson;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.resource.bo.OnLoadListener;
import com.linecorp.lineselfie.android.resource.model.StickerSetContainer;
import com.linecorp.lineselfie.android.resource.net.GsonDateFormat;
import com.linecorp.lineselfie.android.resource.net.HandyJsonClientWithCache;
import com.linecorp.lineselfie.android.resource.net.HandyJsonClientWithCacheImpl;
import com.linecorp.lineselfie.android.resource.net.JsonWithEtag;
import com.linecorp.lineselfie.android.resource.net.ServerUrlBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;

public class StickerSetOverviewApiImpl implements StickerSetOverviewApi {

    static final LogObject LOG = new LogObject("line-selfie");

    /**
     * Starts as an empty list, so isLoaded() is false and getList() returns an empty list until a
     * parse succeeds.
     */
    public List<StickerSet> list = Collections.emptyList();

    /**
     * Holds the etag of the response behind the current list and is set together with list, so the
     * two always match; it stays null before the first parse.
     */
    String etag;

    HandyJsonClientWithCache handyJsonClientWithCache;

    public StickerSetOverviewApiImpl() {
        this.handyJsonClientWithCache = new HandyJsonClientWithCacheImpl();
    }

    /**
     * Passes an anonymous callback, so parse failures and client errors are only logged and never
     * reach the caller, who learns nothing beyond what getList and isLoaded show afterwards.
     */
    @Override
    public void load() {
        String url = ServerUrlBuilder.getStickerSetOverviewUrl();
        if (AppConfig.isDebug()) {
            LOG.debug("StickerSetOverviewApi load:" + url);
        }

        HandyJsonClientWithCache handyJsonClientWithCache = new HandyJsonClientWithCacheImpl();
        handyJsonClientWithCache.load(url, new HandyJsonClientWithCache.OnLoadJsonListener() {
            @Override
            public void onReadyToParse(JsonWithEtag jsonWithEtag) throws Exception {
                parseJson(jsonWithEtag, null);
            }

            @Override
            public void onException(Exception e) {
                LOG.warn(e);
            }
        });
    }

    @Override
    public void loadASync(OnLoadListener listener) {
    	 // A null listener is rejected here, because OnLoadStickerSetJsonListener calls it without
    	 // checking.
    	 AssertException.assertNotNull(listener);

     	String url = ServerUrlBuilder.getStickerSetOverviewUrl();
        if (AppConfig.isDebug()) {
            LOG.debug("StickerSetOverviewApi loadAysnc:" + url);
        }

     	HandyJsonClientWithCache handyJsonClientWithCache = new HandyJsonClientWithCacheImpl();
     	handyJsonClientWithCache.load(url, new OnLoadStickerSetJsonListener(listener));
    }

    /**
     * Same flow as loadASync, except the client's loadFromCache reads only cached data.
     */
    @Override
    public void loadFromCacheAsync(OnLoadListener listener) {
    	 AssertException.assertNotNull(listener);

     	String url = ServerUrlBuilder.getStickerSetOverviewUrl();
        if (AppConfig.isDebug()) {
            LOG.debug("StickerSetOverviewApi loadFromCacheAsync:" + url);
        }

     	HandyJsonClientWithCache handyJsonClientWithCache = new HandyJsonClientWithCacheImpl();
     	handyJsonClientWithCache.loadFromCache(url, new OnLoadStickerSetJsonListener(listener));
    }

    @Override
    public List<StickerSet> getList() {
    	// Builds a new list with each element passed through clone(), so callers that add to,
    	// remove from or change the result do not touch the list held here.
    	List<StickerSet> result = new ArrayList<StickerSet>(list.size());
    	for (StickerSet itemData : list) {
    		result.add((StickerSet)itemData.clone());
    	}

        return result;
    }

    @Override
    public String getEtag() {
    	return etag;
    }

    @Override
    public boolean isLoaded() {
        // True after at least one parse has stored a non-empty list; a parse that throws leaves
        // the previous answer in place.
        return !list.isEmpty();
    }

    /**
     * The listener is null on the synchronous path. On a null or empty container this throws
     * before assigning anything, so list and etag keep their previous values and no success
     * callback fires.
     */
    private void parseJson(JsonWithEtag jsonWithEtag, OnLoadListener listener) throws IOException {
        HandyProfiler parserProfiler = new HandyProfiler(LOG);
        Gson gson = GsonDateFormat.build();

        StickerSetContainer resultContainer = gson.fromJson(jsonWithEtag.reader, StickerSetContainer.class);
        parserProfiler.tockWithDebug("StickerSetOverviewApiImpl.parseFromJson");

        if (resultContainer == null || resultContainer.isEmpty()) {
            LOG.warn("server data empty");
            throw new InvalidResponseException("server data empty");
        }

        List<StickerSet> newList = resultContainer.stickerSetList;

        // 所持判定はmergeWithMetaData()で動的に実施
        for (StickerSet stickerSet : newList) {
            // Bundled sets start as DOWNLOAD_DONE and all others as DOWNLOAD_READY;
            // StickerSetOverviewBoImpl later sets the final state from local files and from the
            // previous list.
            stickerSet.downloadState = stickerSet.isBundleType()? StickerSet.DownloadState.DOWNLOAD_DONE: StickerSet.DownloadState.DOWNLOAD_READY;
        }

        this.list = newList;
        this.etag = jsonWithEtag.etag;

        if (listener != null) {
            listener.onDataLoaded();
        }
    }

    /**
     * Bridges the JSON client's callback to an OnLoadListener, so async callers get onDataLoaded
     * after a successful parse and onException on client errors.
     */
    class OnLoadStickerSetJsonListener implements HandyJsonClientWithCache.OnLoadJsonListener {

        private final OnLoadListener listener;
        OnLoadStickerSetJsonListener(OnLoadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReadyToParse(JsonWithEtag jsonWithEtag) throws Exception {
			// A null jsonWithEtag still counts as success, but list and etag stay as they were.
			if (jsonWithEtag == null) {
				// パースする内容がない場合はそのまま完了を通知
				listener.onDataLoaded();
			} else {
                parseJson(jsonWithEtag, listener);
            }
		}

		@Override
        public void onException(Exception e) {
			listener.onException(e);
		}
    }


}
