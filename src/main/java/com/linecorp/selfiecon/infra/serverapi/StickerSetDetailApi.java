/*
 * Loads the stickers of one sticker set, keeps them in a process-wide singleton, and syncs
 * per-sticker package timestamps with the local database. load first parses the cached reply and
 * passes it to processResult in cache mode, which only refreshes each sticker's zip download
 * status. If online, it then fetches with the cached ETag and runs processResult in server mode.
 * That mode compares each packageUpdated with the stored timestamp, downloads changed packages
 * again and writes new or changed timestamps. StickerSetDetailLoadedEvent is posted after a usable
 * cache read and again when the command ends.
 */
package com.linecorp.selfiecon.infra.serverapi;

import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.core.model.StickerCoreData;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.jobs.StickerDownloadJob;
import com.linecorp.selfiecon.infra.model.CustomLocale;
import com.linecorp.selfiecon.infra.net.GsonDateFormat;
import com.linecorp.selfiecon.infra.serverapi.cache.ApiCacheData;
import com.linecorp.selfiecon.infra.serverapi.cache.ApiCacheKeyGenerator;
import com.linecorp.selfiecon.infra.serverapi.cache.ApiCacheManager;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.storage.db.dao.HYStickerMetaDao;
import com.linecorp.selfiecon.utils.FileUtils;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.linecorp.selfiecon.utils.device.NetworkUtils;
import com.linecorp.selfiecon.utils.device.SimInfo;

import de.greenrobot.event.EventBus;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import jp.quatenex.android.commons.io.IOUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class StickerSetDetailApi extends AbstractServerApi {
    private static volatile StickerSetDetailApi instance;

    /**
     * Starts as a container whose stickerList is null; processResult swaps in either the parsed
     * container or a fresh, equally empty one.
     */
    private StickerListContainer container = new StickerListContainer();
    private ServerApiVer2 serverAPI;

    private StickerSetDetailApi() {
    }

    public static StickerSetDetailApi getInstance() {
        if (StickerSetDetailApi.instance == null) {
            synchronized (StickerSetDetailApi.class) {
                if (StickerSetDetailApi.instance == null) {
                    StickerSetDetailApi newInstance = new StickerSetDetailApi();
                    newInstance.init();
                    StickerSetDetailApi.instance = newInstance;
                }
            }
        }
        return StickerSetDetailApi.instance;
    }

    private void init() {
        this.serverAPI = ServerApiFactory.createServerApi();
    }

    public StickerListContainer getContainer() {
        synchronized (this.container) {
            return this.container;
        }
    }

    private void switchContainer(StickerListContainer newContainer) {
        synchronized (this.container) {
            this.container = newContainer;
        }
    }

    /**
     * Example in server mode: a stored timestamp of 100 and a server packageUpdated of 120 delete
     * the small resource dir and queue a small zip download, do the same for the big zip if it was
     * downloaded, and record 120 for update. A sticker absent from the stored map is queued for
     * insert, and equal timestamps change nothing. Cache mode skips all of this, so cached data
     * never deletes files or writes rows.
     */
    private void processResult(StickerListContainer newContainer, boolean isCache) {
        if (newContainer != null) {
            DBContainer dbContainer = new DBContainer();
            HYStickerMetaDao metaDao = dbContainer.hyStickerMetaDao;
            Map<String, Long> savedMetaMap = metaDao.getStickerMetaMap();
            Map<String, Long> insertMetaMap = new HashMap<String, Long>();
            Map<String, Long> updateMetaMap = new HashMap<String, Long>();
            // Download flags are recomputed for every sticker in both modes, before the container
            // is published.
            for (StickerCoreData sticker : newContainer.stickerList) {
                sticker.updateSmallZipDownloadStatus();
                sticker.updateBigZipDownloadStatus();
                if (isCache == false) {
                    Long savedTimeStamp = savedMetaMap.get(sticker.stickerId);
                    if (savedTimeStamp == null) {
                        insertMetaMap.put(sticker.stickerId, sticker.packageUpdated);
                    } else if (savedTimeStamp.longValue() != sticker.packageUpdated) {
                        // package changed on the server: drop local resources and download again
                        String fullPath = StickerResourceName.getStickerResourceDir(sticker.stickerId, true);
                        FileUtils.deleteRecursively(fullPath);
                        StickerDownloadJob.downloadSmallZip(sticker);
                        // The big package is refreshed only if it was already downloaded. The true
                        // argument to getStickerResourceDir pairs with the small zip and false
                        // with the big one.
                        if (sticker.bigZipDownloaded) {
                            fullPath = StickerResourceName.getStickerResourceDir(sticker.stickerId, false);
                            FileUtils.deleteRecursively(fullPath);
                            StickerDownloadJob.downloadBigZip(sticker);
                        }
                        updateMetaMap.put(sticker.stickerId, sticker.packageUpdated);
                    }
                }
            }
            // Rows are written as one insert batch and one update batch after the loop, not once
            // per sticker.
            if (isCache == false) {
                this.updateMetaData(metaDao, insertMetaMap, updateMetaMap);
            }
            dbContainer.close();
            switchContainer(newContainer);
        } else {
            switchContainer(new StickerListContainer());
        }
    }

    /**
     * Each DAO call is skipped for an empty map, so a reply where every timestamp matches writes
     * nothing.
     */
    private void updateMetaData(HYStickerMetaDao metaDao, Map<String, Long> insertMetaMap, Map<String, Long> updateMetaMap) {
        if (insertMetaMap.size() > 0) {
            metaDao.insertMetaMap(insertMetaMap);
        }
        if (updateMetaMap.size() > 0) {
            metaDao.updateMetaMap(updateMetaMap);
        }
    }

    public void load(final String setId) {
        StickerSetDetailApi.LOG.debug("SeriesStickerDetailApi.load:" + setId);
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                boolean success = true;
                // Set id, locale string and SIM country make up the cache key, and the same values
                // are sent to the server.
                String locale = CustomLocale.getDefaultLocale().toString();
                CustomLocale.getDefaultLocale();
                String occ = SimInfo.getSimCountryIso();
                String cacheKey = ApiCacheKeyGenerator.generateStickerSetDetail(setId, locale.toString(), occ);
                String eTag = null;
                StickerListContainer cacheContainer = null;
                boolean cacheHit = false;
                cacheContainer = readFromCache(cacheKey);

                // Running the cache copy in cache mode means stale data never touches downloaded
                // files. The early event and the ETag come only from a non-empty cached list.
                StickerSetDetailApi.this.processResult(cacheContainer, true);
                if ((cacheContainer != null) && !cacheContainer.stickerList.isEmpty()) {
                    EventBus.getDefault().post(new EventBusType.StickerSetDetailLoadedEvent(true, setId, true));
                    eTag = ApiCacheManager.getInstance().getCacheEtagOnly(cacheKey);
                    cacheHit = true;
                    StickerSetDetailApi.LOG.debug("SeriesStickerDetailApi cache-hit");
                }

                // Offline: success with a usable cache, failure without one.
                if (NetworkUtils.isNetworkConnected() == false) {
                    if (cacheHit == false) {
                        success = false;
                    }
                } else {
                    try {
                        Response response = StickerSetDetailApi.this.serverAPI.getStickerSetDetail(eTag, setId, locale, occ);
                        StickerListContainer result = this.readFromResponse(response);
                        // Only non-empty replies are cached; an empty one is still processed and
                        // replaces the published list.
                        if ((result != null) && !result.stickerList.isEmpty()) {
                            StickerSetDetailApi.this.addToCache(cacheKey, response);
                        }
                        StickerSetDetailApi.this.processResult(result, false);
                    } catch (RetrofitError error) {
                        Response response = error.getResponse();
                        // Not-modified with a cache hit is the quiet path: the cached data stays
                        // and nothing is logged. Any other error, or not-modified without cached
                        // data, is logged, and the run fails only when there was no cache hit.
                        if ((StickerSetDetailApi.this.isNotModified(response) == false) || (cacheHit == false)) {
                            StickerSetDetailApi.LOG.error(error);
                            if (cacheHit == false) {
                                success = false;
                            }
                        }
                    }
                }

                return success;
            }

            // Parse failures are swallowed and give null, which processResult treats as a miss;
            // the reader is closed in every case.
            private StickerListContainer readFromCache(String cacheKey) throws Exception {
                StickerListContainer result = null;
                ApiCacheData cacheData = ApiCacheManager.getInstance().getCache(cacheKey);
                if (cacheData == null) {
                    result = null;
                } else {
                    Reader reader = cacheData.reader;
                    try {
                        com.google.gson.Gson gson = GsonDateFormat.build();
                        result = gson.fromJson(reader, StickerListContainer.class);
                    } catch (Exception e) {
                        // ignore.
                    } finally {
                        IOUtils.close(reader);
                    }
                }
                return result;
            }

            // Parse errors propagate out of executeExceptionSafely, because only RetrofitError is
            // caught there.
            private StickerListContainer readFromResponse(Response response) throws Exception {
                StickerListContainer result;
                Reader reader = null;
                try {
                    reader = StickerSetDetailApi.this.getInputStreamReader(response);
                    com.google.gson.Gson gson = GsonDateFormat.build();
                    result = gson.fromJson(reader, StickerListContainer.class);
                } finally {
                    IOUtils.close(reader);
                }
                return result;
            }

            // Unlike the early cache event, this one passes the run's result as its first argument
            // and false as its third.
            @Override
            public void onResult(boolean result, Exception e) {
                if ((result == false) || (e != null)) {
                    StickerSetDetailApi.LOG.error(e);
                }
                EventBus.getDefault().post(new EventBusType.StickerSetDetailLoadedEvent(result, setId, false));
            }
        }).execute();
    }

}
