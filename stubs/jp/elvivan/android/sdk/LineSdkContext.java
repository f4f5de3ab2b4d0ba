/*
 * Stand-in for the messenger SDK's context (the SDK is bundled with the app and served by no
 * registry): the application context, the app's channel id, and the SDK's auth manager and API
 * client. The channel id is read from the manifest's application meta-data
 * "jp.elvivan.android.sdk.ChannelId" (0 when it is absent).
 */
package jp.elvivan.android.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import jp.elvivan.android.sdk.api.ApiClient;
import jp.elvivan.android.sdk.login.LineAuthManager;
import jp.elvivan.android.sdk.obfuscate.api.ApiClientImpl;
import jp.elvivan.android.sdk.obfuscate.login.LineAuthManagerImpl;

public final class LineSdkContext {

    private static final String SDK_VERSION = "1.0.0";

    private static final String META_DATA_CHANNEL_ID = "jp.elvivan.android.sdk.ChannelId";

    private final Context applicationContext;
    private final int channelId;
    private final LineAuthManager authManager = new LineAuthManagerImpl();
    private final ApiClient apiClient = new ApiClientImpl();

    LineSdkContext(Context applicationContext) {
        this.applicationContext = applicationContext;
        this.channelId = readChannelId(applicationContext);
    }

    private static int readChannelId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData != null ? metaData.getInt(META_DATA_CHANNEL_ID) : 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public int getChannelId() {
        return channelId;
    }

    public LineAuthManager getAuthManager() {
        return authManager;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }
}
