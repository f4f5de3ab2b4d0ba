/*
 * Builds API URLs from the selected server type's domain, the /v1 version and a fixed path. The
 * server type and Context are static and shared by every caller, and RELEASE is used until
 * setServerType is called. Only the sticker overview URL gets a query suffix.
 */
package com.linecorp.lineselfie.android.resource.net;

import android.content.Context;

import com.linecorp.lineselfie.android.helper.SimHelper;
import com.linecorp.lineselfie.android.resource.model.ServerType;

public class ServerUrlBuilder {
	
	/*
	 * router api related
	 */

	private static final String API_VERSION = "/v1";
	private static final String SUB_URL_FRIENDS = "/line/friends";
	private static final String SUB_URL_PROFILE = "/line/profile";
	private static final String SUB_URL_IMAGE_MESSAGE_FRIEND = "/line/message/image/F";
	private static final String SUB_URL_IMAGE_MESSAGE_GROUP = "/line/message/image/G";
	private static final String SUB_URL_TIME_LINE = "/line/timeline";
	private static final String SUB_URL_STICKER_OVERVIEW = "/sticker/overview/all";
	
	private static ServerType serverType = ServerType.RELEASE;

	private static Context context;

	/**
	 * Affects every URL and domain built afterwards.
	 */
	public static void setServerType(ServerType serverType) {
		ServerUrlBuilder.serverType = serverType;
	}

	public static ServerType getServerType() {
		return serverType;
	}
	
	/**
	 * Needed before getStickerSetOverviewUrl, whose suffix reads the SIM country through this
	 * context.
	 */
	public static void setContext(Context ctx) {
		ServerUrlBuilder.context = ctx;
	}

    public static String getStickerSetOverviewUrl() {
    	// For domain D the result is D/v1/sticker/overview/all?occ= followed by the SIM country
    	// code.
    	return getServerType().getApiServerDomain() + API_VERSION + SUB_URL_STICKER_OVERVIEW + getSuffixParams();
    }
    
	public static String getFriendsServerUrl() {
		return getServerType().getApiServerDomain() + API_VERSION + SUB_URL_FRIENDS;
	}
	
	public static String getProfileServerUrl() {
		return getServerType().getApiServerDomain() + API_VERSION + SUB_URL_PROFILE;
	}
	
	/**
	 * true selects the path ending in /G and false the one ending in /F, both after the domain
	 * plus /v1.
	 */
	public static String getImageMessageServerUrl(boolean group) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(getServerType().getApiServerDomain()).append(API_VERSION);
		if (group) {
			sb.append(SUB_URL_IMAGE_MESSAGE_GROUP);
		} else {
			sb.append(SUB_URL_IMAGE_MESSAGE_FRIEND);
		}
		
		return sb.toString();
	}
	
	public static String getTimelineServerUrl() {
		return getServerType().getApiServerDomain() + API_VERSION + SUB_URL_TIME_LINE;
	}
	
	public static String getApiServerDomain() {
		return getServerType().getApiServerDomain();
	}
	
	public static String getObsServerDomain() {
		return getServerType().getObsServerDomain();
	}
	
	public static String getCdnServerDomain() {
		return getServerType().getCdnServerDomain();
	}
	
	/*
	 * Query suffix carrying the SIM country code
	 */
    private static String getSuffixParams() {
    	
    	// 128 is only the initial capacity; the builder grows as needed.
    	StringBuilder sb = new StringBuilder(128);
    	sb.append("?");
    	sb.append("occ=").append(SimHelper.getSimCountryIso(context));
    	
    	return sb.toString();
    }
}
