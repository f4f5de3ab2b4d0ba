/*
 * Loads one category's sticker list in the background, serving the disk cache first and then
 * asking the server with the cached tag so an unchanged list costs no body. Both lists pass
 * through processResult, which refreshes download flags. For server lists only, it also compares
 * each sticker's packageUpdated with the timestamps stored in HYStickerMetaDao and redownloads
 * changed zips before handing the list to StickerModelContainer. Listeners get a
 * CategoryStickerListLoadedEvent after a usable cache read and another one when the task ends.
 */
package com.linecorp.selfiecon.infra.serverapi;

import com.google.gson.Gson;
import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.core.model.StickerCoreData;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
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

public class CategoryStickerListApi extends AbstractServerApi {
    private ServerApiVer2 serverAPI;
    private static volatile CategoryStickerListApi instance;

    private CategoryStickerListApi() {

    }

    /**
     * Double-checked locking: the volatile field, assigned only after init, means no thread sees
     * an instance whose serverAPI is still unset.
     */
    public static CategoryStickerListApi getInstance() {
        if (instance == null) {
            synchronized (CategoryStickerListApi.class) {
                if (instance == null) {
                    CategoryStickerListApi newInstance = new CategoryStickerListApi();
                    newInstance.init();
                    instance = newInstance;
                }
            }
        }
        return instance;
    }

    private void init() {
        this.serverAPI = ServerApiFactory.createServerApi();
    }

    /**
     * When fromCache is true only the download flags are refreshed; files and stored timestamps
     * are left to the server pass.
     */
    private void processResult(final String categoryId, final StickerListContainer newContainer,
            boolean fromCache) {
        if (newContainer == null || newContainer.stickerList == null) {
            return;
        }
        final DBContainer dbContainer = new DBContainer();
        final HYStickerMetaDao metaDao = dbContainer.hyStickerMetaDao;
        final Map<String, Long> savedMetaMap = metaDao.getStickerMetaMap();
        final Map<String, Long> insertMetaMap = new HashMap<String, Long>();
        final Map<String, Long> updateMetaMap = new HashMap<String, Long>();

        for (StickerCoreData coreData : newContainer.stickerList) {

            coreData.updateSmallZipDownloadStatus();
            coreData.updateBigZipDownloadStatus();

            if (fromCache)
                continue;

            // Example: stored 100 and packageUpdated 120 deletes the small resource directory and
            // queues a new small zip, does the same for the big one if it was downloaded, and
            // records 120 as an update. Stored 120 leaves the sticker alone. No stored value
            // records a first insert without starting any download here.
            Long savedTimeStamp = savedMetaMap.get(coreData.stickerId);
            if (savedTimeStamp == null) {
                // process first download
                insertMetaMap.put(coreData.stickerId, coreData.packageUpdated);

            } else if (savedTimeStamp.longValue() != coreData.packageUpdated) {

                final String smallZipPath = StickerResourceName.getStickerResourceDir(
                        coreData.stickerId, true);
                FileUtils.deleteRecursively(smallZipPath);
                StickerDownloadJob.downloadSmallZip(coreData);
                if (coreData.bigZipDownloaded) {
                    final String bigZipPath = StickerResourceName.getStickerResourceDir(
                            coreData.stickerId, false);
                    FileUtils.deleteRecursively(bigZipPath);
                    StickerDownloadJob.downloadBigZip(coreData);
                }

                // process update...
                updateMetaMap.put(coreData.stickerId, coreData.packageUpdated);
            }
        }

        // Metadata is written only for server lists, and the DB container is closed whether or not
        // anything was written.
        if (!fromCache)
            updateMetaData(metaDao, insertMetaMap, updateMetaMap);
        dbContainer.close();

        // Cached and server lists are both added for categoryId; the server pass runs second, so
        // its list is the last one added.
        StickerModelContainer.getInstance().addCategoryList(categoryId, newContainer.stickerList);

    }

    private void updateMetaData(HYStickerMetaDao metaDao, Map<String, Long> insertMetaMap,
            Map<String, Long> updateMetaMap) {
        if (insertMetaMap.size() > 0)
            metaDao.insertMetaMap(insertMetaMap);
        if (updateMetaMap.size() > 0)
            metaDao.updateMetaMap(updateMetaMap);
    }

    public void load(final String categoryId) {
        LOG.debug("CategoryStickerListApi.load:" + categoryId);
        HandyAsyncTaskEx async = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                boolean result = false;
                // Locale and SIM country both feed the cache key and the request, so a change in
                // either reads and fills a separate cache entry.
                final String locale = CustomLocale.getDefaultLocale().toString();
                CustomLocale.getDefaultLocale();
                final String occ = SimInfo.getSimCountryIso();
                String cacheKey = ApiCacheKeyGenerator.generateCategoryStickerList(categoryId,
                        locale, occ);
                String eTag = null;

                StickerListContainer cacheContainer = readFromCache(cacheKey);
                // processResult ignores a null container, so a cache miss falls through to the
                // server call with eTag still null.
                processResult(categoryId, cacheContainer, true);

                // The cached tag is sent only when the cache held a non-empty list. Setting result
                // to true here means the task reports success even if the network is down or the
                // server call fails.
                if (cacheContainer != null && !cacheContainer.stickerList.isEmpty()) {
                    // notify to client...
                    EventBus.getDefault().post(
                            new EventBusType.CategoryStickerListLoadedEvent(true, categoryId, true));

                    eTag = ApiCacheManager.getInstance().getCacheEtagOnly(cacheKey);
                    result = true;
                    LOG.debug("CategoryStickerListApi cache-hit");
                }

                if (NetworkUtils.isNetworkConnected()) {

                    Response response = null;
                    try {
                        response = serverAPI.getCategoryStickerList(eTag, categoryId, locale, occ);
                        LOG.debug("call:" + response.getUrl());
                        StickerListContainer newContainer = readFromResponse(response);
                        // An empty or unparsed server list is not cached, which leaves the older
                        // entry and its tag in place.
                        if (newContainer != null && !newContainer.stickerList.isEmpty()) {
                            addToCache(cacheKey, response);
                        }

                        processResult(categoryId, newContainer, false);

                        result = true;

                    } catch (RetrofitError err) {
                        // An unchanged list comes back as a RetrofitError carrying a 304 response.
                        // It is not logged, and result keeps the value the cache step gave it.
                        response = err.getResponse();

                        boolean notModified = isNotModified(response);
                        if (!notModified) {
                            LOG.error(err);
                        }
                    }

                }
                return result;
            }

            // Parse failures are printed and give null, which processResult skips; the cached
            // reader is closed in every case.
            private StickerListContainer readFromCache(String cacheKey) throws Exception {
                StickerListContainer stickerListContainer = null;
                ApiCacheData cacheData = ApiCacheManager.getInstance().getCache(cacheKey);
                if (cacheData == null) {
                    return null;
                } else {
                    Reader reader = cacheData.reader;
                    try {
                        Gson gson = GsonDateFormat.build();
                        stickerListContainer = gson.fromJson(reader, StickerListContainer.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        IOUtils.close(reader);
                    }
                }
                return stickerListContainer;
            }

            private StickerListContainer readFromResponse(Response response) throws Exception {
                StickerListContainer stickerListContainer = null;
                Reader reader = null;
                try {
                    reader = getInputStreamReader(response);
                    Gson gson = GsonDateFormat.build();
                    stickerListContainer = gson.fromJson(reader, StickerListContainer.class);

                } finally {
                    IOUtils.close(reader);
                }
                return stickerListContainer;
            }

            // This second event always fires, with the third flag false to mark the network pass,
            // even when the cache event was already posted.
            @Override
            public void onResult(boolean result, Exception e) {
                if (!result || e != null) {
                    LOG.error(e);
                }

                // notify to UI Layer...
                EventBus.getDefault().post(
                        new EventBusType.CategoryStickerListLoadedEvent(result, categoryId, false));

            }
        });

        async.execute();
    }

}
