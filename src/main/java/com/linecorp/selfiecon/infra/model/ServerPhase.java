/*
 * Each phase holds three base URLs: the API server, the obs server and the CDN server. ALPHA and
 * BETA share the same URLs, and STAGE uses its own API and obs URLs but the same CDN as RELEASE.
 * The fields are private, assigned only in the constructor and exposed through getters.
 */
package com.linecorp.selfiecon.infra.model;

public enum ServerPhase {
    ALPHA(
            "http://api-beta.example",
            "http://store-beta.example",
            "http://static-beta.example"
    ),
    BETA(
            "http://api-beta.example",
            "http://store-beta.example",
            "http://static-beta.example"
    ),
    STAGE(
            "https://api-rc.example",
            "http://store-rc.example",
            "http://static.example"
    ),
    RELEASE(
            "https://api.example",
            "http://store.example",
            "http://static.example"
    );

    private String apiServerDomain;
    private String obsServerDomain;
    private String cdnServerDomain;

    ServerPhase(String apiServerDomain, String obsServerDomain, String cdnServerDomain) {
        this.apiServerDomain = apiServerDomain;
        this.obsServerDomain = obsServerDomain;
        this.cdnServerDomain = cdnServerDomain;
    }

    public String getApiServerDomain() {
        return apiServerDomain;
    }

    public String getObsServerDomain() {
        return obsServerDomain;
    }

    public String getCdnServerDomain() {
        return cdnServerDomain;
    }

}
