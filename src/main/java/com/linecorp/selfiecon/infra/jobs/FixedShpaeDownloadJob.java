/*
 * A queued job that downloads a FixedShape's zip unless it is already marked as downloaded.
 * downloadZip enqueues a job only when the network is connected and returns whether it did. onRun
 * refreshes the download status, builds the destination, URL and decrypted password, runs
 * FixedShapeZipDownloader, and then refreshes the status again.
 */
package com.linecorp.selfiecon.infra.jobs;

import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.core.model.FixedShape;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.helper.SelfieCipher;
import com.linecorp.selfiecon.utils.device.NetworkUtils;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.Params;

import jp.quatenex.android.commons.lang.LogObject;

public class FixedShpaeDownloadJob extends Job {

	protected static final LogObject LOG = LogTag.LOG_INFRA;
	private static final int PRIORITY = 10;
	private FixedShape fixedShape;

	public static void clearDownloadJob() {
		JobManager downJobManager = SelficonJobManager.getInstance().getDownloadJobManager();
		downJobManager.clear();
	}

	public static boolean downloadZip(FixedShape fixedShape) {
		JobManager downJobManager = SelficonJobManager.getInstance().getDownloadJobManager();
		boolean result = false;

		if (!NetworkUtils.isNetworkConnected()) {
			return result;
		}

		FixedShpaeDownloadJob job = new FixedShpaeDownloadJob(fixedShape);
		downJobManager.addJob(job);
		result = true;

		return result;
	}

	private FixedShpaeDownloadJob(FixedShape fixedShape) {
		// Priority 10 and network required. Grouping by "DownloadStickerSet" makes the job queue
		// run jobs of this group one at a time.
		super(new Params(PRIORITY).requireNetwork().groupBy("DownloadStickerSet"));
		this.fixedShape = fixedShape;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {

		FixedShapeZipDownloader downloader = new FixedShapeZipDownloader(fixedShape);
		fixedShape.updateDownloadStatus();

		if (!fixedShape.zipDownloaded) {
			String destDir = StickerResourceName.getFixedShapeResourceDir(fixedShape.id);
			String srcUrl = StickerResourceName.getFixedShapeZipUrl(fixedShape.id, fixedShape.zip);

			downloader.setSourceUrl(srcUrl);
			downloader.setDestinationDir(destDir);

			String password = SelfieCipher.decrypt(fixedShape.zipKey);
			downloader.setPassword(password);

			// run catches its own Exceptions, so the status is refreshed after a failed download
			// as well as after a successful one.
			downloader.run();

			fixedShape.updateDownloadStatus();

			notifyDownload(true);
		}
	}

	private void notifyDownload(boolean b) {
	}

	@Override
	protected void onCancel() {
		LOG.info("onCancel");
		notifyDownload(false);
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		return false;
	}

	@Override
	protected int getRetryLimit() {
		return 1;
	}
}
