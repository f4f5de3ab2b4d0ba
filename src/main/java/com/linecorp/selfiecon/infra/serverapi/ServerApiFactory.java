package com.linecorp.selfiecon.infra.serverapi;

import com.linecorp.selfiecon.infra.model.ServerPhaseHolder;

import retrofit.RestAdapter;

/**
 * Builds the content server API on the API domain of the current server phase.
 */
public class ServerApiFactory {

    private ServerApiFactory() {
    }

    /**
     * The domain is read when the API is built, so ServerPhaseHolder must hold the phase by then.
     */
    public static ServerApiVer2 createServerApi() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ServerPhaseHolder.getServerPhase().getApiServerDomain())
                .build();
        return restAdapter.create(ServerApiVer2.class);
    }
}
