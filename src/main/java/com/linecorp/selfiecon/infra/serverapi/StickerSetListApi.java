/*
 * Loads the list of sticker sets for the current locale and SIM country, and keeps the latest
 * parsed StickerSetContainer in a process-wide singleton. load reads the cached reply first and
 * publishes it. If that reply holds any sets, it posts StickerSetListLoadedEvent(true, true). When
 * online, it then requests the list with the cached ETag, caches non-empty replies and publishes
 * the result. onResult posts StickerSetListLoadedEvent(result, false) when the command ends, so a
 * load with a usable cache gives two events.
 */
package com.linecorp.selfiecon.infra.serverapi;

import com.linecorp.selfiecon.core.model.StickerSetContainer;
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
import java.util.Locale;

import jp.quatenex.android.commons.io.IOUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class StickerSetListApi extends AbstractServerApi {
    /**
     * Volatile, and assigned only after init has created serverAPI, so a caller passing the
     * unsynchronized null check never gets an instance without its client.
     */
    private static volatile StickerSetListApi instance;

    /**
     * Empty until the first load; switchContainer replaces it as a whole.
     */
    private StickerSetContainer container = new StickerSetContainer();
    private ServerApiVer2 serverAPI;

    private StickerSetListApi() {
    }

    public static StickerSetListApi getInstance() {
        if (StickerSetListApi.instance == null) {
            synchronized (StickerSetListApi.class) {
                if (StickerSetListApi.instance == null) {
                    StickerSetListApi newInstance = new StickerSetListApi();
                    newInstance.init();
                    StickerSetListApi.instance = newInstance;
                }
            }
        }
        return StickerSetListApi.instance;
    }

    private void init() {
        this.serverAPI = ServerApiFactory.createServerApi();
    }

    public StickerSetContainer getContainer() {
        synchronized (this.container) {
            return this.container;
        }
    }

    private void switchContainer(StickerSetContainer newContainer) {
        synchronized (this.container) {
            this.container = newContainer;
        }
    }

    /**
     * A null container, from a cache miss or an unreadable cache entry, leaves the current list in
     * place.
     */
    private void processResult(StickerSetContainer newContainer) {
        if (newContainer != null) {
            switchContainer(newContainer);
        }
    }

    public void load() {
        StickerSetListApi.LOG.debug("StickerSetListApi.load:");
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                boolean success = true;
                // The Locale is turned into a string for both the cache key and the request, so
                // both use the same form.
                Locale locale = CustomLocale.getDefaultLocale();
                CustomLocale.getDefaultLocale();
                String occ = SimInfo.getSimCountryIso();
                String cacheKey = ApiCacheKeyGenerator.generateStickerSetList(locale.toString(), occ);
                String eTag = null;
                StickerSetContainer cacheContainer = null;
                boolean cacheHit = false;

                cacheContainer = readFromCache(cacheKey);

                StickerSetListApi.this.processResult(cacheContainer);
                // Only a non-empty cached list counts as a hit. An empty cached list is still
                // published above, but it sends no ETag and posts no early event.
                if ((cacheContainer != null) && !cacheContainer.stickersetList.isEmpty()) {
                    EventBus.getDefault().post(new EventBusType.StickerSetListLoadedEvent(true, true));
                    eTag = ApiCacheManager.getInstance().getCacheEtagOnly(cacheKey);
                    cacheHit = true;
                    StickerSetListApi.LOG.debug("StickerSetListApi cache-hit");
                }

                // Offline with a hit still succeeds on the cached list; offline without one fails.
                if (NetworkUtils.isNetworkConnected() == false) {
                    if (cacheHit == false) {
                        success = false;
                    }
                } else {
                    try {
                        Response response = StickerSetListApi.this.serverAPI.getStickerSetList(eTag, locale.toString(), occ);
                        StickerSetContainer result = this.readFromResponse(response);
                        // Empty replies are not cached, so they cannot replace a stored list, but
                        // they are still published.
                        if ((result != null) && !result.stickersetList.isEmpty()) {
                            StickerSetListApi.this.addToCache(cacheKey, response);
                        }
                        StickerSetListApi.this.processResult(result);
                    } catch (RetrofitError error) {
                        Response response = error.getResponse();
                        // Not-modified with a cache hit is neither logged nor a failure. Every
                        // other error is logged, and it fails the run unless cached data was
                        // already shown.
                        if ((StickerSetListApi.this.isNotModified(response) == false) || (cacheHit == false)) {
                            StickerSetListApi.LOG.error(error);
                            if (cacheHit == false) {
                                success = false;
                            }
                        }
                    }
                }
                return success;
            }

            // Any parse error is swallowed and yields null, which counts as a miss; the reader is
            // closed whether parsing succeeds or not.
            private StickerSetContainer readFromCache(String cacheKey) throws Exception {
                StickerSetContainer result = null;
                ApiCacheData cacheData = ApiCacheManager.getInstance().getCache(cacheKey);
                if (cacheData == null) {
                    result = null;
                } else {
                    Reader reader = cacheData.reader;
                    try {
                        com.google.gson.Gson gson = GsonDateFormat.build();
                        result = gson.fromJson(reader, StickerSetContainer.class);
                    } catch (Exception e) {
                        // ignore.
                    } finally {
                        IOUtils.close(reader);
                    }
                }
                return result;
            }

            // Parse errors are not caught here or by the RetrofitError handler, so they leave
            // executeExceptionSafely.
            private StickerSetContainer readFromResponse(Response response) throws Exception {
                StickerSetContainer result;
                Reader reader = null;
                try {
                    reader = StickerSetListApi.this.getInputStreamReader(response);
                    com.google.gson.Gson gson = GsonDateFormat.build();
                    result = gson.fromJson(reader, StickerSetContainer.class);
                } finally {
                    IOUtils.close(reader);
                }
                return result;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                if ((result == false) || (e != null)) {
                    StickerSetListApi.LOG.error(e);
                }
                EventBus.getDefault().post(new EventBusType.StickerSetListLoadedEvent(result, false));
            }
        }).execute();
    }

}
