/*
 * A manual test screen whose click handlers each fire one server API load, sticker zip download,
 * background task or serialization timing run, all with fixed sticker and category ids. Each
 * handler is a public method taking a View, the shape Android's layout onClick attribute calls.
 * onClickMsgPack writes files to external storage that onClickMsgUnPack reads back, so the pack
 * handler has to run first. The only shared state is the static manualId read by getSticker and
 * the class-wide LOG used by the profiler and timing output.
 */
package com.linecorp.selfiecon.activity.test;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.model.headshot.HeadShotItem;
import com.linecorp.selfiecon.core.controller.JsonResourceLoader;
import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.core.model.StickerCoreData;
import com.linecorp.selfiecon.core.model.StickerJsonModel430;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.infra.jobs.StickerDownloadJob;
import com.linecorp.selfiecon.infra.serverapi.CategoryStickerListApi;
import com.linecorp.selfiecon.infra.serverapi.FixedShapeListApi;
import com.linecorp.selfiecon.infra.serverapi.MigrationStickerListApi;
import com.linecorp.selfiecon.infra.serverapi.StickerDetailApi;
import com.linecorp.selfiecon.infra.serverapi.StickerSetDetailApi;
import com.linecorp.selfiecon.infra.serverapi.StickerSetListApi;
import com.linecorp.selfiecon.utils.FileUtils;
import com.linecorp.selfiecon.utils.HandyProfiler;
import com.linecorp.selfiecon.utils.SelfieJsonSerializer;
import com.linecorp.selfiecon.utils.SelfieSecureJson;
import com.linecorp.selfiecon.utils.StopWatch;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

public class TestProtocolActivity extends Activity {
	protected static final LogObject LOG = new LogObject("protocol");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_proto_protocol_layout);
	}

	public void onClickStickerDownload(View v) {
		
	}

	/**
	 * Static, so every instance shares it; nothing here changes it, so getSticker builds
	 * magicshow_test_1 while it stays 1.
	 */
	static Integer manualId = 1;

	/**
	 * Core data is attached with setCoreData before the zip fields are written through
	 * getCoreData.
	 */
	private StickerModel getSticker() {
		StickerModel sticker = new StickerModel();

		sticker.stickerId = "magicshow_test_"+manualId.toString();
		sticker.setCoreData(new StickerCoreData());
		sticker.getCoreData().zip = "2141705662441517222/file/80f8df39a2c4c1d88e00603d21c46151";
		sticker.getCoreData().zipKey = "ZIP_KEY_PLACEHOLDER";
		return sticker;
	}

	public void onClickStickerDownloadCancel(View v) {
		
	}

	/**
	 * Each API handler calls load on the API's singleton with a fixed id or list; what happens
	 * with the reply is up to that API class.
	 */
	public void onClickApiCategoryStickerList(View v) {
		final String categoryId = "GOOD";
		CategoryStickerListApi.getInstance().load(categoryId);
	}

	public void onClickApiStickerDetail(View v) {
		String stickerId = "littlewitch_005";
		StickerDetailApi.getInstance().load(stickerId);
	}

	public void onClickApiStickerSeriesList(View v) {
		StickerSetListApi.getInstance().load();
	}

	public void onClickApiStickerSeriesDetail(View v) {
		String seriesId = "littlewitch_005";

		StickerSetDetailApi.getInstance().load(seriesId);
	}

	public void onClickApiMigrationStickerList(View v) {
		List<String> stickerIds = new ArrayList<String>();
		stickerIds.add("littlewitch_005");
		stickerIds.add("littlewitch_006");
		MigrationStickerListApi.getInstance().load(stickerIds);
	}

	public void onClickFixedShapeList(View v) {
		FixedShapeListApi.getInstance().loadFromServer();
	}

	/**
	 * Deletes the sticker's resource directory before downloading, so the small zip unpacks into
	 * an empty directory and no files from an earlier run remain.
	 */
	public void onClickDownloadSmallZip(View v) {
		StickerModel sticker = new StickerModel();
		sticker.getCoreData();
		StickerCoreData core = new StickerCoreData();
		core.stickerId = "brown_002";
		core.zip = "brown_002_1418953238500";
		core.zipKey = "ZIP_KEY_PLACEHOLDER"; 

		String stickerId = core.stickerId;
		// The flag is true here, next to downloadSmallZip; the big-zip handler passes false next
		// to downloadBigZip.
		String resourceDir = StickerResourceName.getStickerResourceDir(stickerId, true);
		FileUtils.deleteRecursively(resourceDir);
		StickerDownloadJob.downloadSmallZip(core);
	}

	public void onClickDownloadBigZip(View v) {
		StickerModel sticker = new StickerModel();
		sticker.setCoreData(new StickerCoreData());
		sticker.getCoreData().stickerId = "alohahawaii_012";
		sticker.getCoreData().zip = "alohahawaii_012_1432127543579";  
		sticker.getCoreData().zipKey = "ZIP_KEY_PLACEHOLDER";
		
		String stickerId = sticker.getCoreData().stickerId;
		String resourceDir = StickerResourceName.getStickerResourceDir(stickerId, false);
		FileUtils.deleteRecursively(resourceDir);
		
		StickerDownloadJob.downloadBigZip(sticker.getCoreData());
	}

	/**
	 * The profiler is created on the UI thread before the task starts and tocked in onResult, so
	 * the logged time covers the whole background run.
	 */
	public void onClickDownloadSmallThumb(View v) {
		final HandyProfiler profiler = new HandyProfiler(LOG);
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() throws Exception {
				// The background step only resolves the resource directory for latomatina_0 and
				// reports success.
				String resourceDir = StickerResourceName.getStickerResourceDir("latomatina_0", true);
				return true;
			}

			@Override
			public void onResult(boolean result, Exception exception) {
				// A false result can arrive with a null exception, and the warning is logged in
				// that case too.
				if (!result || exception != null) {
					LOG.warn(exception); 
				}
				profiler.tockWithInfo("download thumb only");
			}
		});
		task.execute();
	}

	public void onClickStickerMaker(View view) {
	}
	
	/**
	 * Times two serializations of the first face mask item, one per format, each bracketed by
	 * start/stop on the same StopWatch; get(0) throws IndexOutOfBoundsException if the face mask
	 * list is empty.
	 */
	public void onClickMsgPack(View v)
	{			
		StopWatch m = new StopWatch();
		
		HeadShotItem item = JsonResourceLoader.getInstance().getFaceMaskList().get(0);

		String name1 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/take_mask_default_ver2.hsc";
		String name2 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/take_mask_default_ver2.sec";
		String name3 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/take_mask_default_ver2.pac";

		m.start();
		SelfieJsonSerializer.serialize(item, name1);
		m.stop();
		LOG.info("java serialize : " + m.getElapsedTimeMillis());

		m.start();
		SelfieSecureJson.serialize(item, name2);
		m.stop();
		LOG.info("secure json : " + m.getElapsedTimeMillis());

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(name3);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}


	}
	
	/**
	 * Reads back the .hsc and .sec files written by onClickMsgPack with the matching deserializers
	 * and logs how long each takes.
	 */
	public void onClickMsgUnPack(View v)
	{
		StopWatch m = new StopWatch();
		
		HeadShotItem item = JsonResourceLoader.getInstance().getFaceMaskList().get(0);

		String name1 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/take_mask_default_ver2.hsc";
		String name2 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/take_mask_default_ver2.sec";
		String name3 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/take_mask_default_ver2.pac";

		m.start();
		// The cast is needed because this deserializer's static return type is not HeadShotItem,
		// while the secure one below takes a class token.
		HeadShotItem item1 = (HeadShotItem)SelfieJsonSerializer.deserialize(name1);
		m.stop();
		LOG.info("java deserialize : " + m.getElapsedTimeMillis());

		m.start();
		HeadShotItem item2 = SelfieSecureJson.deserialize(name2, HeadShotItem.class);
		m.stop();
		LOG.info("secure json : " + m.getElapsedTimeMillis());

		FileInputStream i = null;
		try {
			i = new FileInputStream(name3);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}


	}
	/**
	 * Uses the same sticker id and false flag as onClickDownloadBigZip to locate the sticker's
	 * secure JSON file.
	 */
	public void onClickSecureJsonSerialized(View v) {
		String stickerId = "alohahawaii_012";
		String secureJsonPath = StickerResourceName.getMyStickerSecureJsonFile(stickerId, false);
		StickerJsonModel430 sticker = SelfieSecureJson.deserialize(secureJsonPath, StickerJsonModel430.class);
		LOG.debug(sticker.toString());
	}

	public void onClickSecureJsonDeserialized(View v) {
		String stickerId = "alohahawaii_012";
		String secureJsonPath = StickerResourceName.getMyStickerSecureJsonFile(stickerId, false);
		StickerJsonModel430 sticker = SelfieSecureJson.deserialize(secureJsonPath, StickerJsonModel430.class);
		LOG.debug(sticker.toString());
	}
}
