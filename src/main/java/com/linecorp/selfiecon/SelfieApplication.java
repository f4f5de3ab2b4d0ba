/*
 * Sets up process-wide state when the app starts, before any activity runs. It first reads the
 * package version name to pick debug mode and a build phase (BETA, STAGE or REAL), and sends that
 * phase to the config, stats and server URL helpers. It then hands the application context to many
 * static helpers and preferences. Last, it starts background work: JSON resource loading, an
 * install-time record, image loader setup and a disk cache. The steps run in a fixed order because
 * later ones read values set by earlier ones; for example, the phase setup checks the debug flag
 * set just before it.
 */
package com.linecorp.selfiecon;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.linecorp.selfiecon.core.controller.JsonResourceLoader;
import com.linecorp.selfiecon.core.controller.StickerResourceFactory;
import com.linecorp.selfiecon.edit.CoordConverter;
import com.linecorp.selfiecon.infra.jobs.SelficonJobManager;
import com.linecorp.selfiecon.infra.jobs.SmallResourceDiskCache;
import com.linecorp.selfiecon.infra.line.LANHelper;
import com.linecorp.selfiecon.infra.listener.OnLoadCompleteListener;
import com.linecorp.selfiecon.infra.model.BuildPhase;
import com.linecorp.selfiecon.infra.model.ServerPhaseHolder;
import com.linecorp.selfiecon.infra.net.EtagPreference;
import com.linecorp.selfiecon.infra.net.UserAgentBuilder;
import com.linecorp.selfiecon.infra.serverapi.cache.ApiCacheManager;
import com.linecorp.selfiecon.line.SelfieServerApi;
import com.linecorp.selfiecon.line.ServerUrlBuilder;
import com.linecorp.selfiecon.push.PushRegisterEx;
import com.linecorp.selfiecon.push.SNOUtil;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.storage.preference.BasicPreference;
import com.linecorp.selfiecon.storage.preference.CameraPreference;
import com.linecorp.selfiecon.storage.preference.CategoryStickerIdPreference;
import com.linecorp.selfiecon.storage.preference.DebugModePreference;
import com.linecorp.selfiecon.storage.preference.HeadShotPreference;
import com.linecorp.selfiecon.storage.preference.MigrationPreference;
import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.linecorp.selfiecon.utils.ResourceUtils;
import com.linecorp.selfiecon.utils.ScreenSizeHelper;
import com.linecorp.selfiecon.utils.SimpleStrictMode;
import com.linecorp.selfiecon.utils.VersionUpdateHelper;
import com.linecorp.selfiecon.utils.device.DeviceUtils;
import com.linecorp.selfiecon.utils.device.NetworkUtils;
import com.linecorp.selfiecon.utils.device.SimInfo;
import com.linecorp.selfiecon.utils.graphic.GraphicUtils;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;

import java.util.logging.Level;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.nstat.EventCollector;
import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.PlatformUtils;

public class SelfieApplication extends Application {

    /**
     * Version number passed to NstatFactory.init together with PAGE_TYPE.
     */
    private static final int NSTAT_VER = 1;

    /**
     * APP_ID is used to initialise the HTTP client and PAGE_TYPE to initialise stats; both hold
     * the same string.
     */
    public static final String APP_ID = "androidapp.lineselfie";
    public static final String PAGE_TYPE = "androidapp.lineselfie";

    /**
     * Markers searched for anywhere in the version name by isDeveloperVersion and getBuildPhase,
     * not only at its end.
     */
    public static final String BETA_VERSION = "-BETA";
    public static final String STAGE_VERSION = "-STAGE";

    /**
     * Stays null until onCreate runs, so getContext returns null if called before that.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    protected static final LogObject LOG = new LogObject("ycon");

    /**
     * Shared bean container; registerBean puts the EtagPreference into it under its class.
     */
    private static BeanContainer container = BeanContainerImpl.instance();


    @Override
    public void onCreate() {
        super.onCreate();

        // Stored first so static access through getContext works for everything initialised after
        // this point.
        context = this;

        // Must run before initBuildPhaseDependentProperties, which reads AppConfig.isDebug to
        // decide whether to log and toast the phase.
        AppConfig.setDebug(isDeveloperVersion(context));
        initBuildPhaseDependentProperties(this);

        if (AppConfig.isDebug()) {
            initDebugActivityDependentProperties(this);
        }

        // Gives every helper its context before the loaders and preferences below are used.
        setContextUtilities(this);

        // The user agent is built and installed before stats and the other network users are set
        // up.
        initHttpUserAgent();
        NstatFactory.init(this, PAGE_TYPE, NSTAT_VER);
        NstatFactory.useOCC(this);
        EventCollector.setUseTimestampedUserAgent(true);

        registerBean(this);

        LANHelper.initialize(this);


        LineSdkContextManager.initialize(this);

        // Load json resource
        loadJsonResourceAsync();

        // Only builds whose version code is at least 400 record the install time, and they do it
        // asynchronously.
        if (DeviceUtils.getAppVersionCode() >= 400)
        	BasicPreference.instance().setVersion400InstallTimeAsync();

        SelficonImageLoader.init(this);

        SmallResourceDiskCache.instance().initAsync();
    }

    /**
     * The loader reports back through the listener. A false result makes it throw a
     * RuntimeException, so a JSON parse failure ends in an uncaught exception.
     */
    private void loadJsonResourceAsync() {
        JsonResourceLoader.getInstance().load(
                new OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(boolean result) {
                        if (!result) {
                            throw new RuntimeException("SelfieApplication: Json parsing failed.");
                        }
                    }
                });
    }

    private void initHttpUserAgent() {
        // init http client user-agent
        HandyHttpClientImpl.init(this, APP_ID);
        // Overwrites the default agent set by init with the custom one, so the order of these two
        // lines matters.
        HandyHttpClientImpl.userAgent = UserAgentBuilder.buildCustomUserAgent(this);
        LOG.info("custom user-agent:" + HandyHttpClientImpl.userAgent);
    }

    /**
     * Registers a new EtagPreference built from this application under the EtagPreference class
     * key.
     */
    private void registerBean(Context context) {
    	 container.registerBean(EtagPreference.class, new EtagPreference(this));
    }

    /**
     * Each call stores this application as the context for that class's later static use.
     */
    private void setContextUtilities(SelfieApplication application) {
        BasicPreference.setContext(this);
        HeadShotPreference.setContext(this);
        CameraPreference.setContext(this);
        MigrationPreference.setContext(this);
        CategoryStickerIdPreference.setContext(this);
        DebugModePreference.setContext(this);

        CoordConverter.setContext(this);

        CustomToastHelper.setContext(this);
        VersionUpdateHelper.setContext(this);
        ScreenSizeHelper.setContext(this);
        PushRegisterEx.setContext(this);

        DeviceUtils.setContext(this);
        GraphicUtils.setContext(this);
        PlatformUtils.setContext(this);

        DBContainer.setContext(this);

        SelficonJobManager.setContext(this);

        SimInfo.setContext(this);
        SNOUtil.setContext(this);
        NetworkUtils.setContext(this);

        StickerResourceFactory.setContext(this);
        JsonResourceLoader.setContext(this);
        ApiCacheManager.setContext(this);

        ResourceUtils.setContext(this);
    }



    /**
     * Maps one BuildPhase to three targets. nStatePhase goes to both the app phase and the stats
     * phase, lineNoticePhase goes to LANHelper, and serverPhase goes to both URL builder and phase
     * holder. In debug builds the chosen phase is also logged and shown as a toast.
     */
    private static void initBuildPhaseDependentProperties(Context context) {
        BuildPhase buildPhase = getBuildPhase(context);

        AppConfig.setPhase(buildPhase.nStatePhase);
        AppConfig.setNstatPhase(buildPhase.nStatePhase);

        LANHelper.setServerPhase(buildPhase.lineNoticePhase);
        ServerUrlBuilder.setServerPhase(buildPhase.serverPhase);
        ServerPhaseHolder.setServerPhase(buildPhase.serverPhase);

        if (AppConfig.isDebug()) {
            LOG.info("BuildPhaseDependentProperties => " + buildPhase.toString());
            Toast.makeText(context, buildPhase.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Debug-only setup: strict mode defaults, INFO-level image logging, and an invite message
     * window of 60 * 24 * 7 = 10080 minutes, which is seven days.
     */
    private static void initDebugActivityDependentProperties(Context context) {

        SimpleStrictMode.enableDefaults(true);
        ImageLogger.setLevel(java.util.logging.Level.INFO);
        SelfieServerApi.setInviteMsgAvailableMinute(60 * 24 * 7);
    }

    /*
     * 현재 런칭 버전이 개발용 버전인지 체크한다. (BETA 또는 STAGE 만 지원함)
     * ; "1.3.2-BETA"
     */
    public static boolean isDeveloperVersion(Context context) {
        // Starts false, so any exception while reading the version name, such as a missing package
        // or a null name, gives false after a warning log.
        boolean bCheck = false;
        try {
            PackageManager pm = context.getPackageManager();
            String appVer = pm.getPackageInfo(context.getPackageName(), 0).versionName;

            // Example: "1.3.2-BETA" contains "-BETA" and gives true; "1.3.2" contains neither
            // marker and gives false.
            if (appVer.indexOf(BETA_VERSION) >= 0 || appVer.indexOf(STAGE_VERSION) >= 0)
                bCheck = true;
        } catch (Exception e) {
            LOG.warn(e);
        }

        return bCheck;
    }

    // determine the build phase from the version name suffix (BETA, STAGE, otherwise REAL)
    public static BuildPhase getBuildPhase(Context context) {
        // Defaults to REAL, so a failed lookup still returns a usable phase.
        BuildPhase buildPhase = BuildPhase.REAL;
        try {
            PackageManager pm = context.getPackageManager();
            String appVer = pm.getPackageInfo(context.getPackageName(), 0).versionName;

            // BETA is tested first, so a version name containing both markers resolves to BETA.
            if (appVer.indexOf(BETA_VERSION) >= 0) {
                buildPhase = BuildPhase.BETA;
            } else if (appVer.indexOf(STAGE_VERSION) >= 0) {
                buildPhase = BuildPhase.STAGE;
            }else {
                buildPhase = BuildPhase.REAL;
            }

        } catch (Exception e) {
            LOG.warn(e);
        }

        return buildPhase;
    }
}
