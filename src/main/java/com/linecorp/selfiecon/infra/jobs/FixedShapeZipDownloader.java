/*
 * Downloads a password-protected zip over HTTP into a randomly named temporary directory beside
 * the destination, extracts it there, and checks that a JSON file named after the target's id
 * exists. It then replaces the destination directory with the temporary one by renaming, and
 * re-serializes the target's parsed item. run drives these steps in a fixed order, and the setters
 * must be called before it because the steps read destDir, sourceUrl and password. Cancellation is
 * a volatile flag set by cancel() and polled by throwIfCanceled between and inside steps. Any
 * exception, including cancellation, is reported once through resultReported and leads to deleting
 * the temporary directory.
 */
package com.linecorp.selfiecon.infra.jobs;

import android.os.SystemClock;

import com.linecorp.selfiecon.common.exception.CancelledException;
import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.core.model.FixedShape;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.helper.Zip4JWrapper;
import com.linecorp.selfiecon.infra.line.NeloWarning;
import com.linecorp.selfiecon.infra.listener.DownloadMonitor;
import com.linecorp.selfiecon.utils.FileUtils;
import com.linecorp.selfiecon.utils.SelfieSecureJson;
import com.nhncorp.nelo2.android.NeloLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.AndroidHttpClient;
import jp.quatenex.common.android.image.HandyProfiler;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class FixedShapeZipDownloader {

	/**
	 * The download phase maps bytes onto 0..359, leaving the last step of MAX_PROGRESS (360) for
	 * extraction and commit, which jump straight to 360.
	 */
	private static final int MAX_PROGRESS_IN_DOWNLOAD = 359;
	private static final int START_PROGRESS_IN_ZIP = MAX_PROGRESS_IN_DOWNLOAD;
	private static final int MAX_PROGRESS_IN_ZIP = 1;

	private String sourceUrl;
	private String destDir;
	private String password;

	public static final int MAX_PROGRESS = 360;

	private static final LogObject LOG = LogTag.LOG_INFRA;

	static final String TEMPORAL_ZIP_FILE = "temp.zip";
	static final String NO_MEDIA = ".nomedia";
	/**
	 * The automatic retry waits RETRY_CHECK_INTERVAL ms but checks for cancellation every
	 * PEEK_INTERVAL ms, so a cancel during the pause takes effect within about 100 ms.
	 */
	static final int PEEK_INTERVAL = 100;
	static final int RETRY_CHECK_INTERVAL = 10000;

	/**
	 * temporal dir for unzip
	 */
	File tempZipDir;

	/**
	 * temporal zip file
	 */
	File tempZipFile;

	static final int BUF_SIZE = 8192;

	/**
	 * Volatile so that a write by cancel() on another thread becomes visible to the thread polling
	 * throwIfCanceled.
	 */
	volatile boolean canceled = false;

	final FixedShape target;

	/**
	 * Cleared on the first retry, so one instance retries the download at most once.
	 */
	boolean ableToRetry = true;

	int lastProgress = 0;

	/**
	 * Only the first notifyResult call wins. When cancel() reports CANCELLED and run later reaches
	 * its catch block, the second report is only logged as a duplicate.
	 */
	AtomicBoolean resultReported = new AtomicBoolean(false);

	public FixedShapeZipDownloader(FixedShape target) {
		this.target = target;
	}

	/**
	 * The order is required: the temporary directory must exist before download writes temp.zip
	 * into it. checkResult runs before endTransaction so a bad archive never replaces the existing
	 * destination. serializeMyStickerJson runs after the commit, and its errors are only logged,
	 * so they never turn SUCCESS into FAILED.
	 */
	public void run() throws CancelledException {
		DownloadMonitor.ResultType resultType;
		HandyProfiler profiler = new HandyProfiler(LOG);

		try {
			LOG.debug("=== ZipDownloader.run begin ===");
			beginTransaction();

			download();
			unzipWithPassword();
			checkResult();
			endTransaction();
			serializeMyStickerJson();

			resultType = DownloadMonitor.ResultType.SUCCESS;
			notifyResult(resultType, null);
		} catch (CancelledException e) {
			resultType = DownloadMonitor.ResultType.CANCELLED;
			notifyResult(resultType, null);
			rollback();
		} catch (Exception e) {
			resultType = DownloadMonitor.ResultType.FAILED;
			notifyResult(resultType, e);
			rollback();
		} finally {
			if(AppConfig.isDebug()) {
				profiler.tockWithDebug("=== ZipDownloader.run end ===");
			}
		}
	}

	private void beginTransaction() {
		LOG.debug("=== beginTransaction ===");
		File destDirFile = new File(destDir);
		// Example: destDir "/files/shape7" gives a sibling such as "/files/shape7.123456", so the
		// later renameTo stays within the same parent directory.
		String tempPath = destDirFile.getAbsolutePath() + "." + Math.abs(new Random().nextInt());
		LOG.info("=== make tempPath " + tempPath);

		tempZipDir = new File(tempPath);
		tempZipFile = new File(tempZipDir, TEMPORAL_ZIP_FILE);

		checkDir(tempZipDir);
	}

	/**
	 * Creates the directory and an Android .nomedia marker, which tells the media scanner to skip
	 * it. If the marker cannot be created, a Nelo error is logged whose code depends on whether
	 * the directory exists, and the failure is rethrown unchecked so run reports FAILED and rolls
	 * back.
	 */
	private void checkDir(File parentDir) {
		parentDir.setWritable(true);
		parentDir.mkdirs();
		// add .nomedia
		File noMedia = new File(parentDir, NO_MEDIA);
		try {
			LOG.debug("nomedia path:" + noMedia.getAbsoluteFile());
			if(!noMedia.exists()) {
				noMedia.createNewFile();
			}
		} catch (Exception e) {
			LOG.warn(e);
			if(parentDir.exists()) {
				NeloLog.error(NeloWarning.E1000.code, String.format(NeloWarning.E1000.formatMsg, noMedia.getAbsoluteFile()));
			} else {
				NeloLog.error(NeloWarning.E1001.code, String.format(NeloWarning.E1001.formatMsg, parentDir.getAbsoluteFile()));
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * The archive must hold <id>.json at its top level. For example, id 42 requires
	 * tempZipDir/42.json. If it is absent, the FileNotFoundException makes run report FAILED and
	 * delete the temporary directory.
	 */
	void checkResult() throws FileNotFoundException {
		String myStickerJsonPath = tempZipDir + "/" + target.id + ".json";
		if (!FileUtils.isExist(myStickerJsonPath)) {
			throw new FileNotFoundException(myStickerJsonPath);
		}
	}

	private void rollback() {
		if(AppConfig.isDebug()) {
			LOG.warn("=== rollback  === " + tempZipDir.getAbsolutePath());
		}
		FileUtils.deleteRecursively(tempZipDir);
	}

	/**
	 * If parsingDownloadJson returns false, the files are left untouched. Otherwise target.item is
	 * written to the secure JSON path and the downloaded JSON is deleted. Any exception is logged
	 * and swallowed.
	 */
	private void serializeMyStickerJson() {
		try {
			if (!target.parsingDownloadJson()) {
				LOG.error("parsing error fixed_shape.json : " + target.id);
				return;
			}

			String secureJsonPath = StickerResourceName.getFixedShapeSecureJsonFile(target.id);
			SelfieSecureJson.serialize(target.item, secureJsonPath);
			String downJsonPath = StickerResourceName.getFixedShapeDownloadJsonFile(target.id);
			FileUtils.deleteRecursively(downJsonPath);
		} catch (Exception e) {
			LOG.error(e);
		}
	}

	private void endTransaction() {
		LOG.debug("=== endTransaction ===");
		// This is the last cancellation check: once the rename below succeeds, the new content is
		// committed.
		throwIfCanceled();
		File destDirFile = new File(destDir);
		// The old destination is deleted first so the rename has a free target. If renameTo still
		// fails, "commit failed" leads run to report FAILED and remove the temporary directory.
		FileUtils.deleteRecursively(destDirFile);

		if (tempZipDir.renameTo(destDirFile)) {
			LOG.debug("rename:" + tempZipDir.getAbsolutePath() + " to " + destDir);
		} else {
			throw new RuntimeException("commit failed");
		}
		notifyProgress(MAX_PROGRESS);
	}

	/**
	 * Extracts into tempZipDir itself, so the unpacked files sit where checkResult looks for them.
	 * The zip is deleted afterwards so it is not carried into the destination by the rename.
	 * Progress then jumps to MAX_PROGRESS because extraction reports no intermediate steps.
	 */
	private void unzipWithPassword() throws IOException {
		throwIfCanceled();
		if (!tempZipFile.exists()) {
			throw new FileNotFoundException(tempZipFile.getAbsolutePath());
		}

		String srcPath = tempZipFile.getAbsolutePath();
		String destPath = tempZipDir.getAbsolutePath();

		Zip4JWrapper.unZipWithPassword(srcPath, destPath, password);

		FileUtils.deleteRecursively(tempZipFile);

		throwIfCanceled();
		notifyProgress(MAX_PROGRESS);
	}

	private void unzip() throws IOException {
		throwIfCanceled();
		HandyProfiler profiler = new HandyProfiler(LOG);
		final File unzipFile = tempZipFile;
		int entries = getZipEntrySize(unzipFile);
		entries = Math.max(entries, 1);
		long per = Math.max(entries / MAX_PROGRESS_IN_ZIP, 1);
		int cnt = 0;
		int progress = 0;
		FileInputStream fin = new FileInputStream(unzipFile);
		ZipInputStream zin = new ZipInputStream(fin);
		try {
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					// directory entries are skipped without counting
					continue;
				} else {
					FileOutputStream fout = null;
					try {
						File savedFile = new File(tempZipDir, ze.getName());
						fout = new FileOutputStream(savedFile);
						byte[] b = new byte[BUF_SIZE];
						int len = 0;
						while ((len = zin.read(b, 0, b.length)) != -1) {
							throwIfCanceled();
							fout.write(b, 0, len);
						}
					} finally {
						if (fout != null) {
							try {
								fout.close();
							} catch(Exception e) {
								LOG.warn(e);
							}
						}
						zin.closeEntry();
					}

				}
				if (cnt > (progress + 1) * per) {
					progress = (cnt * MAX_PROGRESS_IN_ZIP / entries);
					progress = Math.min(progress, MAX_PROGRESS_IN_ZIP);
					notifyProgress(progress + START_PROGRESS_IN_ZIP);
				}
				cnt++;
			}
		} finally {
			try {
				zin.close();
			} catch (Exception e) {
				LOG.warn(e);
			}
			if(AppConfig.isDebug()) {
				profiler.tockWithDebug("ZipDownloader.unzip");
			}
			unzipFile.delete();
		}
	}

	private int getZipEntrySize(File unzipFile) throws IOException {
		int cont = 0;
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(unzipFile)));
		try {
			while (zin.getNextEntry() != null) {
				cont++;
			}
		} finally {
			zin.close();
		}
		return cont;
	}

	/**
	 * Only an IOException triggers the single retry. Cancellation is re-checked in the catch block
	 * so that a cancel overrides any error. The retry is a recursive call that builds its own
	 * client, while this call's finally block still closes the first client.
	 */
	private void download() throws Exception {
		throwIfCanceled();
		if(AppConfig.isDebug()) {
			LOG.debug("ZipDownloader.download " + sourceUrl);
		}

		HttpGet getRequest = new HttpGet(sourceUrl);
		// An empty Accept-Encoding asks the server for the identity encoding, so the bytes saved
		// are the zip itself and the content length matches them.
		getRequest.addHeader("Accept-Encoding", "");
		AndroidHttpClient client = AndroidHttpClient.newInstance(HandyHttpClientImpl.userAgent);

		HandyProfiler profiler = new HandyProfiler(LOG);
		try {
			HttpResponse resp = client.execute(getRequest);
			throwIfCanceled();
			int statusCode = resp.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				// Any status other than 200 is an error. It is retried only if the thrown
				// exception is an IOException.
				throw new InvalidStatusCodeException("failed to download", statusCode);
			}
			HttpEntity entity = resp.getEntity();
			downloadToFile(tempZipFile, entity);
		} catch (Exception e) {
			LOG.warn(e);
			getRequest.abort();
			throwIfCanceled();
			if (e instanceof IOException && ableToRetry) {
				// retry once after a pause
				ableToRetry = false;
				LOG.warn("=== retry automatically ===");
				doCancelableSleep(RETRY_CHECK_INTERVAL);
				download();
			} else {
				throw e;
			}
		} finally {
			client.close();
			if(AppConfig.isDebug()) {
				profiler.tockWithDebug("ZipDownloader.download");
			}
		}
	}

	/**
	 * Sleeps in 100 ms slices, checking for cancellation before each one, and returns once the
	 * wall-clock time elapsed exceeds the duration. The total wait is therefore the duration plus
	 * up to one slice.
	 */
	void doCancelableSleep(long dutation) {

		long startTime = System.currentTimeMillis();
		while (true) {
			throwIfCanceled();
			SystemClock.sleep(PEEK_INTERVAL);
			long elapsed = System.currentTimeMillis() - startTime;
			if (elapsed > dutation) {
				break;
			}
		}
	}

	/**
	 * Copies the entity to saveFile in 8 KB chunks, updating progress proportionally to
	 * contentLength and checking for cancellation after each chunk. The finally block releases the
	 * streams and entity even on cancel.
	 */
	private void downloadToFile(File saveFile, HttpEntity entity) throws IOException {
		InputStream is = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		try {
			long contentLength = entity.getContentLength();
			LOG.debug("contentLength : " + contentLength);
			// per is the number of bytes per progress step. Example: a length of 3,590,000 gives
			// per 10,000. After 16,384 bytes, which exceeds 10,000, progress becomes
			// 359*16384/3590000 = 1, and the next update waits until more than 20,000 bytes.
			long per = Math.max(contentLength / MAX_PROGRESS_IN_DOWNLOAD, 1);
			int progress = 0;
			is = entity.getContent();
			bis = new BufferedInputStream(is);
			fos = new FileOutputStream(saveFile);
			byte[] buf = new byte[BUF_SIZE];
			long totalRead = 0;
			while (true) {
				int read = bis.read(buf, 0, buf.length);
				if (read == -1) {
					break;
				}
				totalRead += read;
				fos.write(buf, 0, read);
				if (totalRead > (progress + 1) * per) {
					// With an unknown length of -1, per is 1 and this value comes out negative, so
					// notifyProgress keeps its previous value.
					progress = (int)(MAX_PROGRESS_IN_DOWNLOAD * totalRead / contentLength);
					progress = Math.min(progress, MAX_PROGRESS_IN_DOWNLOAD);
					notifyProgress(progress);
				}
				throwIfCanceled();
			}
		} finally {
			cleanUp(entity, is, bis, fos);
		}
	}

	/**
	 * Close failures on fos and bis are only logged, but a close failure on is propagates.
	 * consumeContent then releases the entity's remaining content.
	 */
	private void cleanUp(HttpEntity entity, InputStream is, BufferedInputStream bis, FileOutputStream fos)
			throws IOException {
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				LOG.warn(e);
			}
		}
		if (bis != null) {
			try {
				bis.close();
			} catch (IOException e) {
				LOG.warn(e);
			}
		}
		if (is != null) {
			is.close();
		}
		entity.consumeContent();
	}

	/**
	 * Reports CANCELLED immediately. The worker thread stops at its next throwIfCanceled, and its
	 * own CANCELLED or FAILED report is then ignored as a duplicate.
	 */
	public void cancel() {
		canceled = true;
		LOG.debug("ZipDownloader.cancel");
		notifyResult(DownloadMonitor.ResultType.CANCELLED, null);
	}

	void throwIfCanceled() {
		if (canceled) {
			throw new CancelledException();
		}
	}

	/**
	 * Clamps to MAX_PROGRESS and never lowers the stored value. Example: with lastProgress 200, an
	 * input of 150 keeps 200 and an input of 400 stores 360. Updates stop once a result is
	 * reported.
	 */
	private void notifyProgress(int latestProgress) {
		if (!resultReported.get()) {
			lastProgress = Math.max(Math.min(MAX_PROGRESS, latestProgress), lastProgress);
		}
	}

	/**
	 * getAndSet ensures only the first caller logs the result, even when cancel() and run race.
	 */
	private void notifyResult(final DownloadMonitor.ResultType resultType, final Exception e) {
		if(e != null) {
			LOG.error(e);
		}
		if (resultReported.getAndSet(true)) {
			LOG.debug("=== result already reported ===");
		} else {
			if(AppConfig.isDebug()) {
				LOG.debug(String.format("ZipDownloader.onResult (%s, %s, %s)", target.id, resultType, e));
			}
		}
	}

	/**
	 * These setters must be called before run, which reads all three values.
	 */
	public void setDestinationDir(String destDir) {
		this.destDir = destDir;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
