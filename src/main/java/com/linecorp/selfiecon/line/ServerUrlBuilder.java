/*
 * Builds full API URLs by joining the current ServerPhase's API domain, the "/v2" prefix and one
 * endpoint path. The phase is a static field starting at RELEASE. Every getter reads it at call
 * time, so setServerPhase changes every URL built after it.
 */
package com.linecorp.selfiecon.line;

import com.linecorp.selfiecon.infra.model.ServerPhase;

public class ServerUrlBuilder {
    private static final String API_VERSION_V2 = "/v2";
    private static final String SUB_URL_FRIENDS = "/line/friends";
    private static final String SUB_URL_PROFILE = "/line/profile";
    private static final String SUB_URL_FAVORITE = "/line/friends/favorite";
    private static final String SUB_URL_IMAGE_MESSAGE_FRIEND_V2 = "/line/message/sticker/F";
    private static final String SUB_URL_IMAGE_MESSAGE_GROUP_V2 = "/line/message/sticker/G";
    private static final String SUB_URL_TIME_LINE = "/line/timeline";

    /**
     * Shared by all callers in the process, and nothing is cached, so no URL needs rebuilding
     * after a change.
     */
    private static ServerPhase serverPhase = ServerPhase.RELEASE;

    /**
     * Stored as given; if null, every later getter throws NullPointerException when it calls
     * getApiServerDomain.
     */
    public static void setServerPhase(ServerPhase _serverPhase) {
        serverPhase = _serverPhase;
    }

    public static ServerPhase getServerPhase() {
        return serverPhase;
    }

    public static String getFriendsServerUrl() {
        return getServerPhase().getApiServerDomain()
                + ServerUrlBuilder.API_VERSION_V2
                + ServerUrlBuilder.SUB_URL_FRIENDS;
    }

    public static String getProfileServerUrl() {
        return getServerPhase().getApiServerDomain()
                + ServerUrlBuilder.API_VERSION_V2
                + ServerUrlBuilder.SUB_URL_PROFILE;
    }

    public static String getFavoritServerUrl() {
        return getServerPhase().getApiServerDomain()
                + ServerUrlBuilder.API_VERSION_V2
                + ServerUrlBuilder.SUB_URL_FAVORITE;
    }

    /**
     * The flag picks the path suffix; for example, true gives domain +
     * "/v2/line/message/sticker/G" and false gives domain + "/v2/line/message/sticker/F".
     */
    public static String getImageMessageServerUrl(boolean isGroup) {
        StringBuilder sb = new StringBuilder();
        sb.append(getServerPhase().getApiServerDomain());
        sb.append(ServerUrlBuilder.API_VERSION_V2);
        if (isGroup) {
            sb.append(ServerUrlBuilder.SUB_URL_IMAGE_MESSAGE_GROUP_V2);
        } else {
            sb.append(ServerUrlBuilder.SUB_URL_IMAGE_MESSAGE_FRIEND_V2);
        }
        return sb.toString();
    }

    public static String getTimelineServerUrl() {
        return getServerPhase().getApiServerDomain()
                + ServerUrlBuilder.API_VERSION_V2
                + ServerUrlBuilder.SUB_URL_TIME_LINE;
    }
}
