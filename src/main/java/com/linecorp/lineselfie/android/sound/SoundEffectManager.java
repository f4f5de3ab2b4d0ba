/*
 * Plays short interface sound effects from a shared SoundPool through static methods. setContext
 * must run first: it stores the Context and loads every SoundType into the pool, recording each
 * returned sound id on the enum constant. playSound then plays a type only when the ringer mode is
 * normal, the BGM preference is on and the manager is not muted.
 */
package com.linecorp.lineselfie.android.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.preference.BasicPreferenceImpl;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class SoundEffectManager {

    private static Context context;
    static final LogObject LOG = new LogObject("line-selfie");
    private static MediaPlayer mediaPlayer;

    private static SoundPool soundPool;

    private static boolean mute = false;

    /**
     * Each constant carries its raw resource, its left and right volumes and, after loading, the
     * SoundPool id that playSound uses.
     */
    public enum SoundType {
        BACKWARD_MAIN(R.raw.backward_main_1, 1.0f, 1.0f),
        CAMERA_TIMER_1(R.raw.camera_timer1_1, 1.0f, 1.0f),
        CAMERA_TIMER_2(R.raw.camera_timer2_1, 1.0f, 1.0f),
        CLICK_GLOBAL_1(R.raw.click_global_1, 1.0f, 1.0f),
        CLICK_GLOBAL_2(R.raw.click_global_2, 1.0f, 1.0f),
        GALLARY_SLIDE(R.raw.gallary_slide_1, 1.0f, 1.0f),
        MOVE(R.raw.move, 1.0f, 1.0f),
        SETTING(R.raw.setting1, 1.0f, 1.0f),
        TRASH_DELETE_1(R.raw.trash_delete_1, 1.0f, 1.0f),
        TRASH_DELETE_2(R.raw.trash_delete_2, 1.0f, 1.0f),
        TRASH_POPUP(R.raw.trash_popup_1, 1.0f, 1.0f);

        int rawId;
        float leftVolume;
        float rightVolume;
        int soundId;

        private SoundType(int rawId, float leftVolume, float rightVolume) {
            this.rawId = rawId;
            this.leftVolume = leftVolume;
            this.rightVolume = rightVolume;
        }
    }

    public static void setContext(Context ctx) {
        context = ctx;
        loadSound();
    }

    public static void setMute(boolean mute) {
        SoundEffectManager.mute = mute;
    }



    /**
     * The pool is created once, with as many streams as there are sound types, on the music
     * stream. A later setContext loads every sound again into the same pool and overwrites the
     * stored ids.
     */
    private static void loadSound() {
        long startTime = System.currentTimeMillis();

        if (soundPool == null) {
            soundPool = new SoundPool(SoundType.values().length, AudioManager.STREAM_MUSIC, 0);
        }

        for (SoundType soundType : SoundType.values()) {
            // SoundPool returns an id at once and decodes in the background, so a sound played
            // right after loading may stay silent.
            int soundId = soundPool.load(context, soundType.rawId, 1);
            soundType.soundId = soundId;
        }

        long loadTime = System.currentTimeMillis() - startTime;

        if (AppConfig.isDebug()) {
            LOG.info("EffectSound load time: " + loadTime);
        }
    }

    /**
     * 재생 함수
     *
     * @param type 재생할 사운드 타입
     */
    public static void playSound(SoundType type) {
        // 재생 가능한 상태일 때만 사운드 사용
        if (isAudioManagerPlayable(context)) {

            // Effects follow the same preference as background music; when BGM is off, every
            // effect is skipped.
            if (!BasicPreferenceImpl.instance().isBgmEnabled()) {
                if (AppConfig.isDebug()) {
                    LOG.info("EffectSound Bgm enabled is false");
                }
                return;
            }

            if (!mute && type != null) {
                LOG.debug("EffectSound playSound:" + type);
                playSoundWithSoundPool(type);
            }
        }
    }

    /**
     * Creates a separate player per call and resets and releases it once playback completes.
     */
    private void playSoundWithMediaPlayer(SoundType type) {
        try {


            mediaPlayer = MediaPlayer.create(context, type.rawId);
            if (mediaPlayer != null) {
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.reset();
                        mp.release();
                    }
                });
            }
        } catch (Exception e) {
            LOG.warn(e);
        }
    }

    private static void playSoundWithSoundPool(SoundType type) {
        // Priority 0, loop 0 (play once) and rate 1.0 (normal speed).
        soundPool.play(type.soundId, type.leftVolume, type.rightVolume, 0, 0, 1.0f);
    }

    /**
     * 사운드 재생 가능한 상태인지 가져오는 메서드
     *
     * @param context
     * @return 재생 가능하면 true, 아니면 false
     */
    private static boolean isAudioManagerPlayable(final Context context) {
        // Needs the Context from setContext; a null Context would throw here before any sound
        // check.
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return AudioManager.RINGER_MODE_NORMAL == audioManager.getRingerMode();
    }
}
