/*
 * Registers the test on the default EventBus and loads the basic set's detail from the server,
 * then takes its first sticker. The sticker's zip key is swapped for an encrypted wrong password
 * before downloadBigZip runs. Once the downloaded event arrives, the test checks that it names
 * this sticker with a false result. It also checks that neither the sticker's resource folder nor
 * any sibling entry starting with the sticker id remains.
 */
package com.linecorp.selfiecon.infra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.StandInServers;
import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.core.model.StickerCoreData;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.helper.SelfieCipher;
import com.linecorp.selfiecon.infra.serverapi.StickerSetDetailApi;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A sticker zip that can't be unpacked (here: a wrong password) is reported as failed and leaves
 * neither the sticker's folder nor a part of it behind.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerDownloadJobTest {

    /**
     * A copy-on-write list lets the settle conditions stream over it while the bus adds events,
     * without a ConcurrentModificationException.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    /**
     * EventBus finds these handlers by the onEvent name and parameter type, so each event type
     * needs its own method.
     */
    public void onEvent(EventBusType.StickerSetDetailLoadedEvent event) {
        events.add(event);
    }

    public void onEvent(EventBusType.StickerDownloadedEvent event) {
        events.add(event);
    }

    @Test
    public void aFailedDownloadLeavesNoHalfWrittenSticker() throws Exception {
        StandInServers.start();
        EventBus.getDefault().register(this);
        StickerSetDetailApi.getInstance().load("basic");
        // The wait is for a load that did not come from the cache, so the sticker list used below
        // is the server's.
        AppDriver.settle(() -> events.stream().anyMatch(e -> e instanceof EventBusType.StickerSetDetailLoadedEvent
                && !((EventBusType.StickerSetDetailLoadedEvent) e).fromCache));
        StickerCoreData sticker = StickerSetDetailApi.getInstance().getContainer().stickerList.get(0);

        // The key is encrypted the way the job expects, so the job decrypts it successfully to a
        // wrong password and only the unpacking fails.
        sticker.zipKey = SelfieCipher.encrypt("not the zip's password");
        StickerDownloadJob.downloadBigZip(sticker);
        AppDriver.settle(() -> events.stream().anyMatch(e -> e instanceof EventBusType.StickerDownloadedEvent));
        // Unregistering keeps the default bus from holding this test instance once the awaited
        // event is in.
        EventBus.getDefault().unregister(this);

        EventBusType.StickerDownloadedEvent downloaded = (EventBusType.StickerDownloadedEvent) events.stream()
                .filter(e -> e instanceof EventBusType.StickerDownloadedEvent).findFirst().get();
        assertEquals(sticker.stickerId, downloaded.stickerId);
        assertFalse(downloaded.result);
        File stickerDir = new File(StickerResourceName.getStickerResourceDir(sticker.stickerId, false));
        assertFalse(stickerDir.exists());
        // The name filter catches any partial folder or file beginning with the sticker id. A null
        // list, returned when the parent folder is absent, counts as nothing left.
        String[] left = stickerDir.getParentFile().list((dir, name) -> name.startsWith(sticker.stickerId));
        assertEquals(0, left == null ? 0 : left.length);
    }
}
