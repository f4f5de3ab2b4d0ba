/*
 * Sets up process-wide state when the application starts. onCreate stores the application as a
 * static context, applies debug-only settings from the config loader, and starts crash logging,
 * the HTTP user agent and statistics. It then hands the context to many helper classes and
 * registers shared beans in the BeanContainer. Order matters here: the context and the beans are
 * in place before the bundled sticker sets load, because that load's completion callback reads the
 * StickerSetOverviewBo bean. Debug mode is decided from the installed version name, so a build
 * whose name carries the beta or stage suffix also gets the loader's overrides and a different
 * project id for NeloLog.
 */
package com.linecorp.lineselfie.android;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.linecorp.lineselfie.android.camera.controller.HeadShotHelper;
import com.linecorp.lineselfie.android.camera.model.OrientationType;
import com.linecorp.lineselfie.android.camera.resource.HeadShotItem;
import com.linecorp.lineselfie.android.common.listener.OnLoadCompleteListener;
import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.gallery.controller.GalleryThumbSquaredMigrator;
import com.linecorp.lineselfie.android.helper.CoordConverter;
import com.linecorp.lineselfie.android.helper.CustomToastHelper;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;
import com.linecorp.lineselfie.android.helper.ProcessHelper;
import com.linecorp.lineselfie.android.helper.ScreenSizeHelper;
import com.linecorp.lineselfie.android.helper.VersionUpdateHelper;
import com.linecorp.lineselfie.android.helper.utils.DeviceUtils;
import com.linecorp.lineselfie.android.helper.utils.GraphicUtils;
import com.linecorp.lineselfie.android.helper.utils.LANHelper;
import com.linecorp.lineselfie.android.helper.utils.NetworkUtils;
import com.linecorp.lineselfie.android.helper.utils.SafeStrictMode;
import com.linecorp.lineselfie.android.helper.utils.SelfieAppConfigLoader;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.line.SelfieServerApi;
import com.linecorp.lineselfie.android.model.FilteredBitmapContainer;
import com.linecorp.lineselfie.android.model.StickerSetLoader;
import com.linecorp.lineselfie.android.preference.BasicPreferenceImpl;
import com.linecorp.lineselfie.android.preference.CameraPreferenceAsyncImpl;
import com.linecorp.lineselfie.android.preference.HeadShotPreference;
import com.linecorp.lineselfie.android.preference.MigrationPreferenceImpl;
import com.linecorp.lineselfie.android.preference.MustSeePreference;
import com.linecorp.lineselfie.android.push.PushRegisterEx;
import com.linecorp.lineselfie.android.push.SNOUtil;
import com.linecorp.lineselfie.android.resource.bo.OnLoadListener;
import com.linecorp.lineselfie.android.resource.bo.StickerSetOverviewBo;
import com.linecorp.lineselfie.android.resource.bo.StickerSetOverviewBoImpl;
import com.linecorp.lineselfie.android.resource.downloader.StickerSetDownloader;
import com.linecorp.lineselfie.android.resource.downloader.StickerSetDownloaderImpl;
import com.linecorp.lineselfie.android.resource.helper.ResourceHelper;
import com.linecorp.lineselfie.android.resource.model.StickerSetContainer;
import com.linecorp.lineselfie.android.resource.net.EtagPreference;
import com.linecorp.lineselfie.android.resource.net.ServerUrlBuilder;
import com.linecorp.lineselfie.android.resource.net.UserAgentBuilder;
import com.linecorp.lineselfie.android.sound.BgmManager;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;
import com.nhncorp.nelo2.android.NeloLog;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.nstat.EventCollector;
import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.PlatformUtils;

public class SelfieApplication extends Application {
	static final String STAGE_VERSION = "-STAGE";
	static final String BETA_VERSION = "-BETA";

	public static final String APP_ID = "androidapp.lineselfie";
    private static final int NSTAT_VER = 1;

	protected static final LogObject LOG = new LogObject("line-selfie");
	/**
	 * Holds the Application instance from onCreate onward; getContext returns null before that
	 * assignment.
	 */
	private static Context context;
	/**
	 * Shared bean registry. registerBean fills it, and loadCachedStickerSetOverviewAsync reads
	 * from the same singleton.
	 */
	private static BeanContainer container = BeanContainerImpl.instance();

	/**
	 * Supplies debug-only overrides; every read of it sits behind AppConfig.isDebug.
	 */
	private static SelfieAppConfigLoader loader = new SelfieAppConfigLoader();

	public static Context getContext() {
		return SelfieApplication.context;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Assigned before anything else so getContext returns this instance for all the setup that
		// follows.
		SelfieApplication.context = this;

		this.initNelo();
		// Must run before the isDebug check further down, because this call is what sets
		// AppConfig's debug flag from the version name.
		initLoaderDependentProperties(this);
		initHttpUserAgent();
        
        // NSTAT
        NstatFactory.init(this, APP_ID, NSTAT_VER);
        EventCollector.setUseTimestampedUserAgent(true);

		// LINE SDK
		LineSdkContextManager.initialize(this);

		setContextUtilities(this);
		// Beans are registered before loadBundleStickerSetAsync, whose callback looks up
		// StickerSetOverviewBo in the container.
		registerBean(this);

		if (AppConfig.isDebug()) {
			LOG.info("loader => " + loader.toString());
			Toast.makeText(this, loader.toString(), Toast.LENGTH_LONG).show();
		}
		
		SelfieImageLoader.init(this);
		LANHelper.initialize(this);
		
		loadBundleStickerSetAsync();
	}
	
	/**
	 * On success, takes the first item of the head-shot list to set HeadShotHelper's delta scale,
	 * then loads the cached overview. The list must therefore hold at least one item. On failure,
	 * the callback throws a RuntimeException instead of returning.
	 */
	private void loadBundleStickerSetAsync() {
		StickerSetLoader.getInstance().load(new OnLoadCompleteListener(){
			@Override
			public void onLoadComplete(boolean result) {
				if (result) {
					
					StickerSetLoader container = StickerSetLoader.getInstance();
					HeadShotHelper.setHeadShotDeltaScale((HeadShotItem) container.getHeadShotList().get(0));
					loadCachedStickerSetOverviewAsync();
				}
				else {
					throw new RuntimeException("Json parsing failed.");
				}
				
			}});
		
		
		
	}

	@Override
	public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
		super.registerActivityLifecycleCallbacks(callback);
	}
	
	/**
	 * onDataLoaded does nothing and exceptions are only logged, so startup carries on even when
	 * the cache cannot be read.
	 */
	private void loadCachedStickerSetOverviewAsync() {
		BeanContainer beanContainer = BeanContainerImpl.instance();
		StickerSetOverviewBo overviewBo = beanContainer.getBean(StickerSetOverviewBo.class);
		overviewBo.loadFromCacheASync(new OnLoadListener(){

			@Override
			public void onDataLoaded() {
				
			}

			@Override
			public void onException(Exception exception) {
				LOG.warn(exception);
			}});
	}
	
	/**
	 * The custom agent is assigned after init, so it is the value left in the static field and the
	 * one logged below.
	 */
	private void initHttpUserAgent() {
		HandyHttpClientImpl.init(this, APP_ID);
		HandyHttpClientImpl.userAgent = UserAgentBuilder.buildCustomUserAgent(this);

		LOG.info("custom user-agent:" + HandyHttpClientImpl.userAgent);
	}

	/**
	 * Each bean is registered under its own class. StickerSetDownloaderImpl receives the context
	 * parameter while EtagPreference receives this, which during onCreate are the same object.
	 */
	private void registerBean(Context context) {
		container.registerBean(EtagPreference.class, new EtagPreference(this));
		container.registerBean(FilteredBitmapContainer.class, new FilteredBitmapContainer());
		container.registerBean(StickerSetOverviewBo.class,new StickerSetOverviewBoImpl());
		container.registerBean(StickerSetDownloader.class,new StickerSetDownloaderImpl(context));
	}

	/**
	 * Hands the application context to static helpers so they can work without an Activity.
	 * BgmManager is initialized through its instance instead of a static setter.
	 */
	private void setContextUtilities(SelfieApplication selfieApplication) {
		BasicPreferenceImpl.setContext(this);
		MustSeePreference.setContext(this);
		CameraPreferenceAsyncImpl.setContext(this);
		HeadShotPreference.setContext(this);
		CustomToastHelper.setContext(this);
		StickerSetLoader.setContext(this);
		ResourceHelper.setContext(this);
		CoordConverter.setContext(this);
		DeviceUtils.setContext(this);
		GraphicUtils.setContext(this);
		PlatformUtils.setContext(this);
		DBContainer.setContext(this);
		NetworkUtils.setContext(this);
		SoundEffectManager.setContext(this);
		VersionUpdateHelper.setContext(this);
		ProcessHelper.setContext(this);
		BgmManager.instance().init(this);
		HeadShotHelper.setContext(this);
		ScreenSizeHelper.setContext(this);
		ServerUrlBuilder.setContext(this);
		PushRegisterEx.setContext(this);
		StickerSetContainer.setContext(this);
		SNOUtil.setContext(this);
		MigrationPreferenceImpl.setContext(this);
		GalleryThumbSquaredMigrator.setContext(this);
		
	}

	/**
	 * Sets SNOUtil's context itself because it runs before setContextUtilities, and the command
	 * below calls SNOUtil.getSNO.
	 */
	private void initNelo() {
		SNOUtil.setContext(this);
		new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			String sno;
			String appVersionName;
			String projectAppId;
			@Override
			public boolean executeExceptionSafely() throws Exception {
				projectAppId = "NELO_PROJECT_ID_REAL";
				appVersionName = DeviceUtils.getAppVersionName(SelfieApplication.this, null);
				sno = SNOUtil.getSNO();
				if (SelfieApplication.isDebugVersion(SelfieApplication.this)) {
					projectAppId = "NELO_PROJECT_ID_BETA";
					// For a debug build the suffix is cut from the version so log entries use the
					// plain version. For example, "1.2.0-BETA" gives index 5 and becomes "1.2.0".
					// A suffix found at index 0 is left alone because the test is index > 0.
					int index = appVersionName.indexOf(BETA_VERSION);
					if(index > 0) {
						appVersionName = appVersionName.substring(0, index);
					}
					
					index = appVersionName.indexOf(STAGE_VERSION);
					if(index > 0) {
						appVersionName = appVersionName.substring(0, index);
					}
				}
				return true;
			}

			@Override
			public void onResult(boolean success, Exception e) {
				// Runs regardless of success, so NeloLog.init receives the fields as far as they
				// were filled before any exception, which may leave some of them null.
				NeloLog.init(SelfieApplication.this, "nelo-collector.example", 10006, projectAppId, appVersionName, sno);
				
			}
		}).execute();
	}

	/**
	 * Decides debug mode from the version name. Only in debug, it applies the loader's strict
	 * mode, image log level, phases, API server type, forced landscape flag and invite message
	 * window, timing the block with HandyProfiler.
	 */
	private static void initLoaderDependentProperties(Context context) {
		AppConfig.setDebug(isDebugVersion(context));
		if (AppConfig.isDebug()) {
			HandyProfiler profiler = new HandyProfiler(LOG);
			SafeStrictMode.enableDefaults(SelfieApplication.loader.getStrictMode());
			ImageLogger.setLevel(SelfieApplication.loader.getImageLoggerLevel());
			AppConfig.setPhase(SelfieApplication.loader.getPhase());
			AppConfig.setNstatPhase(SelfieApplication.loader.getPhase());
			LANHelper.setServerPhase(SelfieApplication.loader.getLANServerPhaseType());
			ServerUrlBuilder.setServerType(SelfieApplication.loader.getLineApiServerType());
			OrientationType.setForceLandscapeFlag(SelfieApplication.loader.getForceLandscapeFlag());
			SelfieServerApi.setInviteMsgAvailableMinute(SelfieApplication.loader.getInviateMsgAvailable());
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("initLoaderDependentProperties");
			}
		}
	}

	/**
	 * Returns true when versionName contains -BETA or -STAGE anywhere, as in "2.0.1-STAGE". Any
	 * lookup failure, including a null versionName, is logged and counts as a release build.
	 */
	private static boolean isDebugVersion(Context context) {
		boolean isDebug = false;
		try {
			String appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if (appVer.indexOf(BETA_VERSION) >= 0 || appVer.indexOf(STAGE_VERSION) >= 0) {
				isDebug = true;
			}
		} catch (Exception e) {
			LOG.warn(e);
		}
		return isDebug;
	}
}
