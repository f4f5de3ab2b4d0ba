/*
 * Hosts the main settings screen, which shows over background music from BgmBaseActivity, and
 * hands layout behaviour to a SettingsController built in onCreate. The entrance animation runs
 * only on a fresh start, not on restore. Back either plays a sound and starts the reverse
 * animation, or logs a stat event and takes the default back path, depending on whether the
 * controller is animating. The debug entry is shown and opened only in debug builds.
 */
package com.linecorp.lineselfie.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.test.TestDebugActivity;
import com.linecorp.lineselfie.android.controller.SettingsController;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;

import jp.quatenex.android.commons.AppConfig;

public class SettingsMainActivity  extends BgmBaseActivity {

	public static void startActivity(Context context) {
		Intent intent = new Intent(context, SettingsMainActivity.class);
		context.startActivity(intent);
	}

	private SettingsController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.selfie_settings_main_layout);

		controller = new SettingsController(this);

		// A null bundle means a fresh launch. After a recreation, such as a rotation, the entrance
		// animation is not replayed.
		if (savedInstanceState == null) {
			controller.startSettingsAnimation();
		}
	}

	@Override
	protected void onResume() {
		// The controller resumes before super.onResume.
		controller.onResume();

		super.onResume();

		if (AppConfig.isDebug()) {
			findViewById(R.id.launch_debug_mode_btn).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// While the controller is idle, back plays the backward sound and starts the reverse
		// animation. While an animation is running, a stat event is sent and the default back
		// handling runs.
		if (!controller.isAnimating()) {
			SoundEffectManager.playSound(SoundEffectManager.SoundType.BACKWARD_MAIN);
			controller.startReverseSettingsAnimation();
		} else {
			NStatHelper.sendEvent("set", "hwbackkey");
			super.onBackPressed();
		}
	}

	public void onClickDebugMode(View v) {
		// Checks the debug flag again, so the debug activity can open only in debug builds even if
		// this handler is reached.
		if (AppConfig.isDebug()) {
			startActivity(new Intent(this, TestDebugActivity.class));
		}
	}
}
