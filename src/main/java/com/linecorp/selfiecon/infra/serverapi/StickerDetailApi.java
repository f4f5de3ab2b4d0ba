/*
 * Loads the detail of one sticker for the current locale and SIM country, and keeps the latest
 * parsed StickerDetailContainer in a process-wide singleton. load runs a command through
 * HandyAsyncTaskEx. The command first parses any cached reply, publishes it through
 * switchContainer, and posts StickerDetailLoadedEvent with true when the reply holds any series.
 * Then, if the network is up, it requests fresh data with the cached ETag, caches non-empty
 * replies and publishes them. onResult posts a second event with false when the command ends, and
 * consumers read the data through getContainer.
 */
package com.linecorp.selfiecon.infra.serverapi;

import com.linecorp.selfiecon.core.model.StickerDetailContainer;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.model.CustomLocale;
import com.linecorp.selfiecon.infra.net.GsonDateFormat;
import com.linecorp.selfiecon.infra.serverapi.cache.ApiCacheData;
import com.linecorp.selfiecon.infra.serverapi.cache.ApiCacheKeyGenerator;
import com.linecorp.selfiecon.infra.serverapi.cache.ApiCacheManager;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.linecorp.selfiecon.utils.device.NetworkUtils;
import com.linecorp.selfiecon.utils.device.SimInfo;

import de.greenrobot.event.EventBus;

import java.io.Reader;

import jp.quatenex.android.commons.io.IOUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class StickerDetailApi extends AbstractServerApi {
    /**
     * Volatile, and written only after init has set serverAPI, so the unsynchronized first check
     * in getInstance never returns an instance that lacks its client.
     */
    private static volatile StickerDetailApi instance;

    /**
     * Starts as an empty container so getContainer returns non-null before the first load;
     * switchContainer replaces it as a whole.
     */
    private StickerDetailContainer container = new StickerDetailContainer();
    private ServerApiVer2 serverAPI;

    private StickerDetailApi() {
    }

    public static StickerDetailApi getInstance() {
        if (StickerDetailApi.instance == null) {
            synchronized (StickerDetailApi.class) {
                if (StickerDetailApi.instance == null) {
                    StickerDetailApi newInstance = new StickerDetailApi();
                    newInstance.init();
                    StickerDetailApi.instance = newInstance;
                }
            }
        }
        return StickerDetailApi.instance;
    }

    private void init() {
        this.serverAPI = ServerApiFactory.createServerApi();
    }

    public StickerDetailContainer getContainer() {
        synchronized (this.container) {
            return this.container;
        }
    }

    private void switchContainer(StickerDetailContainer newContainer) {
        synchronized (this.container) {
            this.container = newContainer;
        }
    }

    /**
     * A null result, such as a cache miss or an unreadable cache entry, keeps the current
     * container, so earlier data stays visible.
     */
    private void processResult(StickerDetailContainer newContainer) {
        if (newContainer != null) {
            switchContainer(newContainer);
        }
    }

    public void load(final String stickerId) {
        StickerDetailApi.LOG.debug("StickerDetailApi.load:" + stickerId);
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                boolean success = true;
                // The sticker id, the locale string and the SIM country form both the cache key
                // and the request parameters, so the same sticker under another locale or country
                // is a separate cache entry.
                String locale = CustomLocale.getDefaultLocale().toString();
                CustomLocale.getDefaultLocale();
                String occ = SimInfo.getSimCountryIso();
                String cacheKey = ApiCacheKeyGenerator.generateStickerDetail(stickerId, locale.toString(), occ);
                String eTag = null;
                StickerDetailContainer cacheContainer = null;
                boolean cacheHit = false;
                cacheContainer = readFromCache(cacheKey);

                // The cached data is published before the network call. The early event and the
                // ETag lookup happen only for a non-empty seriesList; otherwise eTag stays null
                // and the request is sent without one.
                StickerDetailApi.this.processResult(cacheContainer);
                if ((cacheContainer != null) && !cacheContainer.seriesList.isEmpty()) {
                    EventBus.getDefault().post(new EventBusType.StickerDetailLoadedEvent(stickerId, true));
                    eTag = ApiCacheManager.getInstance().getCacheEtagOnly(cacheKey);
                    cacheHit = true;
                    StickerDetailApi.LOG.debug("StickerDetailApi cache-hit");
                }

                // Offline with a usable cache still counts as success; offline without one fails.
                // Example: cached non-empty list and no network gives true, with only cached data
                // shown.
                if (NetworkUtils.isNetworkConnected() == false) {
                    if (cacheHit == false) {
                        success = false;
                    }
                } else {
                    try {
                        Response response = StickerDetailApi.this.serverAPI.getStickerDetail(eTag, stickerId, locale, occ);
                        StickerDetailContainer result = this.readFromResponse(response);
                        // Only non-empty replies are cached, so an empty answer never replaces a
                        // stored entry. It is still published below, which replaces the container.
                        if ((result != null) && !result.seriesList.isEmpty()) {
                            StickerDetailApi.this.addToCache(cacheKey, response);
                        }
                        StickerDetailApi.this.processResult(result);
                    } catch (RetrofitError error) {
                        Response response = error.getResponse();
                        if (StickerDetailApi.this.isNotModified(response)) {
                            if (cacheHit == false) {
                                success = false;
                            }
                        } else {
                            StickerDetailApi.LOG.error(error);
                            if (cacheHit == false) {
                                success = false;
                            }
                        }
                    }
                }
                return success;
            }

            // Parse errors are swallowed and give null, so a corrupt entry behaves like a miss;
            // the reader is closed in every case.
            private StickerDetailContainer readFromCache(String cacheKey) throws Exception {
                StickerDetailContainer result = null;
                ApiCacheData cacheData = ApiCacheManager.getInstance().getCache(cacheKey);
                if (cacheData == null) {
                    result = null;
                } else {
                    Reader reader = cacheData.reader;
                    try {
                        com.google.gson.Gson gson = GsonDateFormat.build();
                        result = gson.fromJson(reader, StickerDetailContainer.class);
                    } catch (Exception e) {
                        // ignore.
                    } finally {
                        IOUtils.close(reader);
                    }
                }
                return result;
            }

            // Unlike readFromCache, parse errors propagate here. They are not RetrofitError, so
            // they also pass the catch in executeExceptionSafely.
            private StickerDetailContainer readFromResponse(Response response) throws Exception {
                StickerDetailContainer result;
                Reader reader = null;
                try {
                    reader = StickerDetailApi.this.getInputStreamReader(response);
                    com.google.gson.Gson gson = GsonDateFormat.build();
                    result = gson.fromJson(reader, StickerDetailContainer.class);
                } finally {
                    IOUtils.close(reader);
                }
                return result;
            }

            // A false result or an exception is logged, then the closing event is posted
            // regardless of the outcome.
            @Override
            public void onResult(boolean result, Exception e) {
                if ((result == false) || (e != null)) {
                    StickerDetailApi.LOG.error(e);
                }
                EventBus.getDefault().post(new EventBusType.StickerDetailLoadedEvent(stickerId, false));
            }
        }).execute();
    }

}
