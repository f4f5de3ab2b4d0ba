/*
 * Lazily builds one holder of two job-queue managers: a download manager scaling between one and
 * three consumers, and a sticker manager fixed at one consumer, so its jobs run one at a time.
 * setContext must be called before the first getInstance, because the constructor builds both
 * managers from the static context. In debug builds the job queue's own logging is routed into the
 * app's infra log.
 */
package com.linecorp.selfiecon.infra.jobs;

import android.content.Context;

import com.linecorp.selfiecon.infra.LogTag;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;
import com.path.android.jobqueue.log.JqLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class SelficonJobManager {
	private static SelficonJobManager instance;

	public final static String STICKER_JOB_TAG = "stickerJobTag";

	private static Map<Long, Boolean> stickerJob = new ConcurrentHashMap<Long, Boolean>();

	private static JobManager downloadJobManager;
	private static JobManager stickerJobManager;
	private static Context context;

	public static void setContext(Context context) {
		SelficonJobManager.context = context;
	}


	public static SelficonJobManager getInstance() {
		if (instance == null) {
			instance = new SelficonJobManager();
		}
		return instance;
	}

	private SelficonJobManager() {
		configureJobManager();
	}

	private void configureJobManager() {
		// loadFactor 2 adds a consumer per two pending jobs, up to three. Consumers above the
		// minimum are kept alive for 60 seconds when idle.
		Configuration downLoadConfig = new Configuration.Builder(context)
											.minConsumerCount(1)
											.maxConsumerCount(3)
											.loadFactor(2)
											.consumerKeepAlive(60)
											.build();

		downloadJobManager = new JobManager(context, downLoadConfig);

		Configuration stickerTemplateConfig = new Configuration.Builder(context)
				.minConsumerCount(1)
				.maxConsumerCount(1)
				.loadFactor(1)
				.consumerKeepAlive(60)
				.build();

		stickerJobManager = new JobManager(context, stickerTemplateConfig);


		if (AppConfig.isDebug()) {
			// Reporting debug as always enabled lets all of the library's debug output through.
			// Errors passed with a Throwable are logged at debug level, and those without one at
			// error level.
			JqLog.setCustomLogger(new CustomLogger() {
				private final LogObject LOG = LogTag.LOG_INFRA;

				@Override
				public boolean isDebugEnabled() {
					return true;
				}

				@Override
				public void d(String text, Object... args) {
					LOG.debug(String.format(text, args));
				}

				@Override
				public void e(Throwable t, String text, Object... args) {
					LOG.debug(String.format(text, args), t);
				}

				@Override
				public void e(String text, Object... args) {
					LOG.error(String.format(text, args));
				}
			});
		}
	}

	public JobManager getDownloadJobManager() {
		return downloadJobManager;
	}

	public JobManager getStickerJobManager() {
		return stickerJobManager;
	}

}
