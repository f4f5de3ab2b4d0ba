package com.linecorp.selfiecon.infra.serverapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.linecorp.selfiecon.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The sticker list loaders revalidate their cached lists with the etag the server gave: the answer
 * must carry it where AbstractServerApi reads it, and the same request with it must come back 304.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiEtagTest {

    @Test
    public void stickerSetListIsNotModifiedForItsOwnEtag() throws Exception {
        StandInServers.start();
        ServerApiVer2 serverApi = ServerApiFactory.createServerApi();
        AbstractServerApi reader = new AbstractServerApi() {
        };

        Response first = serverApi.getStickerSetList(null, "en_US", "us");
        assertEquals(200, first.getStatus());
        String etag = reader.extractEtag(first);
        assertNotNull(etag);

        try {
            serverApi.getStickerSetList(etag, "en_US", "us");
            fail("a matching etag must not get the list again");
        } catch (RetrofitError error) {
            assertTrue(reader.isNotModified(error.getResponse()));
        }
        assertEquals(200, serverApi.getStickerSetList("\"another\"", "en_US", "us").getStatus());
    }
}
