package com.linecorp.selfiecon.infra.serverapi;

import static org.junit.Assert.assertEquals;

import com.linecorp.selfiecon.infra.model.ServerPhase;
import com.linecorp.selfiecon.infra.model.ServerPhaseHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit.RetrofitError;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerApiFactoryTest {

    @After
    public void restorePhase() {
        ServerPhaseHolder.setServerPhase(ServerPhase.RELEASE);
    }

    @Test
    public void requestsGoToTheApiDomainOfTheCurrentPhase() {
        ServerPhaseHolder.setServerPhase(ServerPhase.BETA);
        ServerApiVer2 api = ServerApiFactory.createServerApi();

        // No server answers here, so the request usually fails; either way it names its URL.
        String url;
        try {
            url = api.getFixedShapeList(null, "jp").getUrl();
        } catch (RetrofitError error) {
            url = error.getUrl();
        }

        assertEquals(ServerPhase.BETA.getApiServerDomain() + "/v2/sticker/fixedshapes?occ=jp", url);
    }
}
