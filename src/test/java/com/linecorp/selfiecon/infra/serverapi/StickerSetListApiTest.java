/*
 * Loads the sticker set list once so the server's answer and etag are cached under the locale and
 * SIM country key. The test then rewrites the cached json so that the first set's displayName is
 * "From the cache" and loads the list again. The second load must post a cache event, then a
 * successful server event, and the container must still hold the rewritten name. That shows the
 * 304 answer kept the cached list in place.
 */
package com.linecorp.selfiecon.infra.serverapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.StandInServers;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.model.CustomLocale;
import com.linecorp.selfiecon.infra.serverapi.cache.ApiCacheData;
import com.linecorp.selfiecon.infra.serverapi.cache.ApiCacheKeyGenerator;
import com.linecorp.selfiecon.infra.serverapi.cache.ApiCacheManager;
import com.linecorp.selfiecon.utils.device.SimInfo;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sticker set list is kept with the server's etag; loaded again, the server answers 304 for
 * that etag and the list comes from the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerSetListApiTest {

    /**
     * The list is copy-on-write because the settle condition in load() reads it while events are
     * being added.
     */
    private final List<EventBusType.StickerSetListLoadedEvent> events = new CopyOnWriteArrayList<>();

    /**
     * EventBus delivers to this method by its onEvent name and its parameter type.
     */
    public void onEvent(EventBusType.StickerSetListLoadedEvent event) {
        events.add(event);
    }

    @Test
    public void theCacheAnswersWhenTheServerSaysNotModified() throws Exception {
        StandInServers.start();
        EventBus.getDefault().register(this);
        String cacheKey = ApiCacheKeyGenerator.generateStickerSetList(CustomLocale.getDefaultLocale().toString(),
                SimInfo.getSimCountryIso());
        load();

        // The cached copy is told apart from the server's list by a name the server doesn't have.
        ApiCacheData cached = ApiCacheManager.getInstance().getCache(cacheKey);
        // Parsing consumes the cached reader, so after cleanUp a fresh StringReader over the
        // edited json is put back before the entry is stored again.
        JsonObject list = JsonParser.parseReader(cached.reader).getAsJsonObject();
        cached.cleanUp();
        list.getAsJsonArray("stickersetList").get(0).getAsJsonObject().addProperty("displayName", "From the cache");
        cached.reader = new StringReader(list.toString());
        ApiCacheManager.getInstance().putCache(cacheKey, cached);
        // Clearing here makes index 0 and index 1 refer only to the second load's events.
        events.clear();
        load();

        EventBus.getDefault().unregister(this);
        // The cache event comes first; the second event is the server's reply, whose result is
        // true even though the answer carried no new list.
        assertTrue(events.get(0).fromCache);
        assertTrue(events.get(1).result);
        assertEquals("From the cache", StickerSetListApi.getInstance().getContainer().stickersetList.get(0).displayName);
    }

    /**
     * Returns only when a new event has arrived and the latest one is not from the cache. Waiting
     * on the count alone would stop at the cache event that comes before the server's.
     */
    private void load() {
        int before = events.size();
        StickerSetListApi.getInstance().load();
        AppDriver.settle(() -> events.size() > before && !events.get(events.size() - 1).fromCache);
    }
}
