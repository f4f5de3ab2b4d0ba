/*
 * Keeps the current fixed-shape list in a shared container. The container is filled from the disk
 * cache as soon as the singleton is built and replaced when loadFromServer gets a fresh list.
 * Either source goes through processResult, which queues a zip download for each shape not yet
 * downloaded and compares each shape's updated value with the timestamps in HYFixedShapeMetaDao.
 * It redownloads changed shapes, writes the new timestamps, then swaps the container in. Each load
 * posts a FixedShapeListLoadedEvent whose second flag tells a cache load from a server load.
 */
package com.linecorp.selfiecon.infra.serverapi;

import com.google.gson.Gson;
import com.linecorp.selfiecon.core.model.FixedShape;
import com.linecorp.selfiecon.core.model.FixedShapeContainer;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.jobs.FixedShpaeDownloadJob;
import com.linecorp.selfiecon.infra.net.GsonDateFormat;
import com.linecorp.selfiecon.infra.serverapi.cache.ApiCacheData;
import com.linecorp.selfiecon.infra.serverapi.cache.ApiCacheKeyGenerator;
import com.linecorp.selfiecon.infra.serverapi.cache.ApiCacheManager;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.storage.db.dao.HYFixedShapeMetaDao;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.linecorp.selfiecon.utils.device.SimInfo;

import de.greenrobot.event.EventBus;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import jp.quatenex.android.commons.io.IOUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class FixedShapeListApi extends AbstractServerApi {

    private ServerApiVer2 serverAPI;
    private static volatile FixedShapeListApi instance;

    private FixedShapeContainer container = new FixedShapeContainer();

    private FixedShapeListApi() {

    }

    /**
     * instance is assigned only after init, and init already starts the cache load, so the first
     * getInstance call also schedules a background task.
     */
    public static FixedShapeListApi getInstance() {
        if (instance == null) {
            synchronized (FixedShapeListApi.class) {
                if (instance == null) {
                    FixedShapeListApi newInstance = new FixedShapeListApi();
                    newInstance.init();
                    instance = newInstance;
                }
            }
        }
        return instance;
    }

    /**
     * loadFromCache runs asynchronously, so until that task finishes getContainer returns the
     * container created with the field.
     */
    private void init() {
        this.serverAPI = ServerApiFactory.createServerApi();
        loadFromCache();
    }

    /**
     * Callers get the container object itself, so a later switchContainer does not change a
     * reference they already hold.
     */
    public FixedShapeContainer getContainer() {
        synchronized (container) {
            return container;
        }
    }

    private void switchContainer(FixedShapeContainer newContainer) {
        synchronized (container) {
            container = newContainer;
        }
    }

    /**
     * Unlike the category list, cache and server lists are treated alike here: both can start
     * downloads and write metadata.
     */
    private void processResult(FixedShapeContainer newContainer) {

        if (newContainer == null || newContainer.fixedShapeList == null) {
            return;
        }

        final DBContainer dbContainer = new DBContainer();
        final HYFixedShapeMetaDao metaDao = dbContainer.hyFixedShapeMetaDao;
        final Map<String, Long> savedMetaMap = metaDao.getStickerMetaMap();
        final Map<String, Long> insertMetaMap = new HashMap<String, Long>();
        final Map<String, Long> updateMetaMap = new HashMap<String, Long>();

        for (FixedShape fixedShape : newContainer.fixedShapeList) {

            fixedShape.updateDownloadStatus();
            // A shape reported as not downloaded is queued again on every load, whatever the
            // timestamps say.
            if (!fixedShape.zipDownloaded) {
                FixedShpaeDownloadJob.downloadZip(fixedShape);
            }

            // Example: stored 5 and updated 7 deletes the shape's resources, queues the zip again
            // and records 7 as an update. Stored 7 changes nothing. No stored value records 7 as
            // an insert.
            Long savedTimeStamp = savedMetaMap.get(fixedShape.id);
            if (savedTimeStamp == null) {
                // process first download
                insertMetaMap.put(fixedShape.id, fixedShape.updated);
            } else if (savedTimeStamp.longValue() != fixedShape.updated) {
                // delete old zip file
                fixedShape.deleteFixedShapeResource();
                FixedShpaeDownloadJob.downloadZip(fixedShape);

                // process update...
                updateMetaMap.put(fixedShape.id, fixedShape.updated);
            }
        }

        updateMetaData(metaDao, insertMetaMap, updateMetaMap);
        dbContainer.close();

        // The container is swapped only after the metadata is written and downloads are queued.
        switchContainer(newContainer);

    }

    private void updateMetaData(HYFixedShapeMetaDao metaDao, Map<String, Long> insertMetaMap,
            Map<String, Long> updateMetaMap) {
        if (insertMetaMap.size() > 0)
            metaDao.insertMetaMap(insertMetaMap);
        if (updateMetaMap.size() > 0)
            metaDao.updateMetaMap(updateMetaMap);
    }

    public void loadFromCache() {
        LOG.debug("FixedShapeList.loadFromCache:");
        HandyAsyncTaskEx async = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                final String occ = SimInfo.getSimCountryIso();
                String cacheKey = ApiCacheKeyGenerator.generateFixedShapeList(occ);

                FixedShapeContainer cacheContainer = readFromCache(cacheKey);
                // A cache miss or parse failure gives null, which processResult ignores, yet the
                // task still returns true.
                processResult(cacheContainer);

                return true;
            }

            private FixedShapeContainer readFromCache(String cacheKey) throws Exception {
                FixedShapeContainer fixedShapeContainer = null;
                ApiCacheData cacheData = ApiCacheManager.getInstance().getCache(cacheKey);
                if (cacheData == null) {
                    return null;
                } else {
                    Reader reader = cacheData.reader;
                    try {
                        Gson gson = GsonDateFormat.build();
                        fixedShapeContainer = gson.fromJson(reader, FixedShapeContainer.class);
                    } catch (Exception e) {
                    } finally {
                        IOUtils.close(reader);
                    }
                }
                return fixedShapeContainer;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                if (!result || e != null) {
                    LOG.error(e);
                }

                // The second argument true marks this as the cache load.
                EventBus.getDefault().post(new EventBusType.FixedShapeListLoadedEvent(result, true));
            }
        });

        async.execute();
    }

    public void loadFromServer() {
        LOG.debug("FixedShapeList.loadFromServer:");
        HandyAsyncTaskEx async = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                boolean result = false;
                final String occ = SimInfo.getSimCountryIso();
                String cacheKey = ApiCacheKeyGenerator.generateFixedShapeList(occ);
                // With no cached entry the tag is passed as null.
                String eTag = ApiCacheManager.getInstance().getCacheEtagOnly(cacheKey);
                Response response = null;
                try {
                    response = serverAPI.getFixedShapeList(eTag, occ);
                    FixedShapeContainer newContainer = readFromResponse(response);
                    // Empty or unparsed server lists are not cached, so the earlier entry and its
                    // tag stay.
                    if (newContainer != null && !newContainer.fixedShapeList.isEmpty()) {
                        addToCache(cacheKey, response);
                    }

                    processResult(newContainer);
                    result = true;
                } catch (RetrofitError err) {
                    response = err.getResponse();

                    // A 304 reply arrives as a RetrofitError and counts as success, with the
                    // current container left in place; other errors leave result false.
                    boolean notModified = isNotModified(response);
                    if (!notModified) {
                        LOG.error(err);
                    } else {
                        result = true;
                    }
                }

                return result;
            }

            private FixedShapeContainer readFromResponse(Response response) throws Exception {
                FixedShapeContainer fixedShapeContainer = null;
                Reader reader = null;
                try {
                    reader = getInputStreamReader(response);
                    Gson gson = GsonDateFormat.build();
                    fixedShapeContainer = gson.fromJson(reader, FixedShapeContainer.class);

                } finally {
                    IOUtils.close(reader);
                }
                return fixedShapeContainer;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                if (!result || e != null) {
                    LOG.error(e);
                }
                // Posted after every server attempt, failures included, with false marking the
                // server load.
                EventBus.getDefault().post(
                        new EventBusType.FixedShapeListLoadedEvent(result, false));

            }
        });

        async.execute();
    }

}
