/*
 * Shows the settings screen and hands its behaviour to a SettingsController built in onCreate,
 * which onResume and the back key then call. The entry animation runs only on a fresh start, not
 * when the activity is recreated from saved state.
 */
package com.linecorp.lineselfie.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.controller.SettingsController;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;

/**
 * 옵션 선택 페이지
 */
public class SettingsActivity extends BgmBaseActivity {

	private SettingsController controller;

	public static void startActivity(Context context) {
		Intent intent = new Intent(context, SettingsActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selfie_settings_layout);

		controller = new SettingsController(this);
		// savedInstanceState is null only on first creation, so recreation after a rotation does
		// not replay the entry animation.
		if (null == savedInstanceState) {
			controller.startSettingsAnimation();
		}
	}

	@Override
	protected void onResume() {
		controller.onResume();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// When no animation is running, the back key plays a sound and starts the reverse
		// animation instead of closing; during an animation it logs an event and closes through
		// the default handling.
		if (!controller.isAnimating()) {
			SoundEffectManager.playSound(SoundEffectManager.SoundType.BACKWARD_MAIN);
			controller.startReverseSettingsAnimation();
		}
		else {
			NStatHelper.sendEvent("set", "hwbackkey");
			super.onBackPressed();
		}
	}

}
