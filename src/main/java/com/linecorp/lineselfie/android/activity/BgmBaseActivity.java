/*
 * Base activity that keeps background music in step with the activity lifecycle and the headset
 * state. onStart and onStop call BgmManager increase and decrease as a pair, and a headset
 * receiver registered in onCreate and unregistered in onDestroy reports plug changes. It also
 * hides custom toasts on pause and on back, plays a click sound on back, and routes the volume
 * keys to the music stream.
 */
package com.linecorp.lineselfie.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.linecorp.lineselfie.android.sound.BgmManager;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;

public class BgmBaseActivity extends Activity {
    /**
     * Created with the activity so the same instance that is registered can be unregistered in
     * onDestroy.
     */
    HeadsetStateReceiver headSetReceiver = new HeadsetStateReceiver();


    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        registerReceiver(headSetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		
		BgmManager.instance().increase();
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        
        BgmManager.instance().setOnResume();
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		
		CustomToastHelper.hideOnUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		BgmManager.instance().decrease();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		this.unregisterReceiver(headSetReceiver);
	}
	
	@Override
	public void onBackPressed() {
		CustomToastHelper.hideOnUi();
		SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
		super.onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the two volume keys are consumed here. They always change STREAM_MUSIC and show the
		// system volume UI, and every other key goes to the superclass.
		boolean keyHandled = true;

		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				break;

			default:
				keyHandled = super.onKeyDown(keyCode, event);
				break;
		}

		return keyHandled;

	}

	public class HeadsetStateReceiver extends BroadcastReceiver {
		/**
		 * Last state seen by this receiver. Updates are forwarded only on a change, so an unplug
		 * broadcast with state 0 while this is already false is ignored.
		 */
		private boolean headsetConnected = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("state")) {
				if (headsetConnected && intent.getIntExtra("state", 0) == 0) {
					headsetConnected = false;
					
					// headSetReceiver is this same receiver, so this passes along the value just
					// set.
					BgmManager.instance().setHeadsetConnected(headSetReceiver.headsetConnected);
					// 헤드셋이 없는 상태에서 헤드셋이 없을때는 상태 변화가 일어나지 않지만
					// 이 경우는 반드시 재생을 해야 한다.
					BgmManager.instance().updateHeadsetState();
				}
				else if (!headsetConnected && intent.getIntExtra("state", 0) == 1) {
					headsetConnected = true;

					BgmManager.instance().setHeadsetConnected(headSetReceiver.headsetConnected);
				}
			}
		}
	}
	

}
