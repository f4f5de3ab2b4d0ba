/*
 * Debug screen that shows runtime values and lets the tester toggle camera silent mode and reset
 * stored squared thumbnails. The values shown are the SNO, API server type, LAN server, SIM
 * country ISO and HTTP user agent. They are read once in onCreate, and onResume does not refresh
 * them. The silent-mode checkbox mirrors CameraPreferenceAsyncImpl both ways: it is seeded from
 * the preference at creation and written back on every change.
 */
package com.linecorp.lineselfie.android.activity.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.SimHelper;
import com.linecorp.lineselfie.android.helper.SimpleProgressAsyncTask;
import com.linecorp.lineselfie.android.helper.utils.LANHelper;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.model.save.SaveInfo;
import com.linecorp.lineselfie.android.preference.CameraPreferenceAsyncImpl;
import com.linecorp.lineselfie.android.push.SNOUtil;
import com.linecorp.lineselfie.android.resource.net.ServerUrlBuilder;

import java.util.List;

import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.lang.LogObject;

public class TestDebugActivity extends Activity  {
	static final LogObject LOG = new LogObject("line-selfie");
	
	private TextView snoText;
	private TextView apiServerText;
	private TextView lanServerText;
	private TextView occText;
	private TextView userAgentText;
	
	private CheckBox silentModeCheckBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_debug_mode_layout);
		
		snoText = (TextView) findViewById(R.id.debug_sno_text);
		snoText.setText(SNOUtil.getSNO());
		
		apiServerText = (TextView) findViewById(R.id.debug_api_server_text);
		apiServerText.setText(ServerUrlBuilder.getServerType().toString());

		lanServerText = (TextView) findViewById(R.id.debug_lan_server_text);
		lanServerText.setText(LANHelper.getServer().toString());
		
		occText = (TextView) findViewById(R.id.debug_occ_text);
		occText.setText(SimHelper.getSimCountryIso(this));
		
		userAgentText = (TextView) findViewById(R.id.debug_user_agent_text);
		userAgentText.setText(HandyHttpClientImpl.userAgent);

		boolean silentMode = CameraPreferenceAsyncImpl.instance().isSilentMode();
		silentModeCheckBox = (CheckBox) findViewById(R.id.debug_silent_mode_checkbox);
		// The checked state is set before the listener is attached, so seeding it from the
		// preference does not trigger a write back.
		silentModeCheckBox.setChecked(silentMode);
		
		silentModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				CameraPreferenceAsyncImpl.instance().setSilentMode(isChecked);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}

	/**
	 * Runs on a SimpleProgressAsyncTask. For every stored sticker it evicts the squared thumbnail
	 * from the PNG disc cache, blanks thumbSquaredPngURI and saves the row back under its own id.
	 */
	public void onClickResetGalleryMigration(View v) {
		new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() throws Exception {
				DBContainer db = new DBContainer();
				// The finally block closes the container even if reading, cache removal or a save
				// throws partway; rows already processed stay blanked.
				try {
					List<StickerInfo> list = db.stickerDao.getList();
					for (StickerInfo item : list) {
						SaveInfo saveInfo = item.getSaveInfo();
						SelfieImageLoader.removeFromDiscCache(SelfieImageLoader.ImageLoaderType.PNG_RESOURCE, saveInfo.thumbSquaredPngURI);
						saveInfo.thumbSquaredPngURI = "";
						db.stickerDao.insertOrUpdate(item.getId(), saveInfo);
					}
				} finally {
					db.close();
				}
				
				// The return value carries no meaning, since onResult ignores both it and any
				// error.
				return false;
			}
			
			@Override
			public void onResult(boolean result, Exception error) {
				//NOP;
			}
		}).execute();
	}
}
