/*
 * Shows the LINE notification settings with a controller and listens on the default EventBus
 * between onCreate and onDestroy. When a "settingLineAuthCompleted" string event arrives, it asks
 * the controller to refresh its checkbox.
 */
package com.linecorp.lineselfie.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.controller.SettingsNotiLineController;

import de.greenrobot.event.EventBus;

public class SettingsNotiLineActivity extends BgmBaseActivity {

	public static void startAcitivy(Context context) {
		Intent intent = new Intent(context, SettingsNotiLineActivity.class);
		context.startActivity(intent);
	}

	private SettingsNotiLineController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EventBus.getDefault().register(this);

		setContentView(R.layout.selfie_settings_noti_line);
		controller = new SettingsNotiLineController(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		controller.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unregisters in onDestroy, pairing with the register in onCreate, so the bus stops
		// holding this activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * EventBus delivers this on the main thread, and it receives every String posted to the
	 * default bus. Only the auth-completed id causes an update.
	 */
	public void onEventMainThread(String eventId) {
		if (eventId.equals("settingLineAuthCompleted")) {
			controller.updateUICheckBox();
		}
	}
}
