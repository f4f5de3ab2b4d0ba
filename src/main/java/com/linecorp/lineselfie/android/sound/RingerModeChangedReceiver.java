/*
 * Forwards every ringer-mode broadcast to the BGM singleton, which wakes its polling thread to
 * re-check playback.
 */
package com.linecorp.lineselfie.android.sound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RingerModeChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BgmManager.instance().updateOnRingerModeChange();
    }
}
