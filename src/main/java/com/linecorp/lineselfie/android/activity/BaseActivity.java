/*
 * Ties each screen's lifecycle to shared audio and toast state. onStart and onStop make paired
 * increase/decrease calls on BgmManager, and onCreate and onDestroy register and unregister a
 * headset-plug receiver that notifies BgmManager on unplug. Volume keys are sent to the music
 * stream, and pausing or pressing back hides any custom toast.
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

import com.linecorp.lineselfie.android.helper.CustomToastHelper;
import com.linecorp.lineselfie.android.sound.BgmManager;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;

public class BaseActivity extends Activity {

    HeadsetStateReceiver headSetReceiver;
    
    public BaseActivity() {
        super();
        // Created once in the constructor so the instance registered in onCreate is the same one
        // unregistered in onDestroy.
        headSetReceiver = new HeadsetStateReceiver();
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerReceiver(headSetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Matched by decrease() in onStop, so subclasses overriding either method must call super
        // to keep the pair balanced.
        BgmManager.instance().increase();
    }

    @Override
    protected void onResume() {
        super.onResume();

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

        unregisterReceiver(headSetReceiver);
    }
    
    @Override
    public void onBackPressed() {
        
        super.onBackPressed();
        
        CustomToastHelper.hideOnUi();
        
        SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Stays true for the two volume keys so they are consumed; every other key defers to the
        // platform's handling.
        boolean handled = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                // Always adjusts the music stream, whatever stream the device would otherwise
                // pick, and shows the system volume UI.
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            }
            default:
                handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }


    public class HeadsetStateReceiver extends BroadcastReceiver {
        private boolean headsetConnected = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                // Only a connected-to-unplugged change (state 0) notifies BgmManager; a plug-in
                // (state 1) just records the state. Because the flag starts false, a first
                // broadcast with state 0 is ignored.
                if (headsetConnected && intent.getIntExtra("state", 0) == 0) {
                    headsetConnected = false;
                    BgmManager.instance().updateHeadsetState();
                } else if (!headsetConnected && intent.getIntExtra("state", 0) == 1) {
                    headsetConnected = true;
                }
            }
        }
    }
    
}
