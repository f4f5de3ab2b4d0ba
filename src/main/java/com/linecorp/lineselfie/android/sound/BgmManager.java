/*
 * Plays one looping background track as a process-wide singleton and keeps it in step with app
 * visibility, ringer mode, headset, mute, screen lock and the user's BGM preference. A single
 * background thread calls checkAndPlay every second. Once the app is not in the foreground, that
 * thread parks on a queue until setOnResume or a ringer change wakes it. checkAndPlay asks
 * canPlayBgm and then fades in or out, and both fade methods step an integer volume between 0 and
 * 100 on a Timer. The fields isPlaying, fadeSchedulerRunning and iVolume are shared between
 * callers, the polling thread and the timer threads.
 */
package com.linecorp.lineselfie.android.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.utils.device.DeviceUtils;
import com.linecorp.lineselfie.android.preference.BasicPreferenceImpl;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class BgmManager {

    private static final LogObject LOG = new LogObject("bgm");

    /**
     * Created eagerly at class load, but unusable until init supplies a Context, because
     * canPlayBgm dereferences audioManager.
     */
    private static BgmManager instance = new BgmManager();
    /**
     * Single thread that hosts checkRunnable, so at most one polling loop runs at a time.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    private Context context;

    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    private volatile boolean autoPlay = true;
    private OnBgmStateChangedListener stateChangeListener;
    /**
     * What this class believes the player is doing, set on start and pause; the fade methods use
     * it to skip redundant requests.
     */
    private volatile boolean isPlaying = false;
    public static final int FADE_IN_AND_OUT_DURATION = 1000;
    /**
     * True while a fade Timer is ticking; both fade methods return at once while it is set, so a
     * request made during a fade is dropped, not queued.
     */
    private volatile boolean fadeSchedulerRunning = false;
    /**
     * Used only as a wake-up signal for the parked polling thread; the element values are never
     * read.
     */
    LinkedBlockingQueue<Integer> queue = new LinkedBlockingQueue<>();

    static final int CHECK_INTERVAL = 1000;

    Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (AppConfig.isDebug()) {
                    LOG.info("== BgmManager.run start " + Thread.currentThread().getId());
                }
                // Runs until the thread is interrupted or an exception escapes; only another init
                // submits the loop again.
                while (!Thread.currentThread().isInterrupted()) {
                    checkAndPlay();
                    SystemClock.sleep(CHECK_INTERVAL);
                    // In the background, one last check is made, and then the thread sleeps
                    // instead of polling.
                    if (!isForeground()) {
                        // Waits out any running fade, because a fadeOutAndPause call made during a
                        // fade would be ignored and the music could keep playing while the thread
                        // is parked.
                        while (fadeSchedulerRunning) {
                            SystemClock.sleep(CHECK_INTERVAL / 10);
                        }
                        checkAndPlay();
                        // Blocks until wakeUpIfSleep puts a token.
                        queue.take();
                    }
                }
                if (AppConfig.isDebug()) {
                    LOG.info("== BgmManager.run end " + Thread.currentThread().getId());
                }
            } catch (Exception e) {
                LOG.warn("BgmManager terminated", e);
            }
        }
    };



    private BgmManager() {
    }

    public static BgmManager instance() {
        return instance;
    }

    public void init(Context ctx) {
        context = ctx;
        initialize();
    }

    /**
     * Stores the flag and applies it at once, whereas setAutoPlayOnly only stores it for the next
     * check.
     */
    public void setAutoPlay(boolean autoPlay) {
        setAutoPlayOnly(autoPlay);
        checkAndPlay();
    }

    public void setAutoPlayOnly(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void wakeUpIfSleep() {
        try {
            // Clearing before put leaves a single pending token, so several wake-ups in a row
            // cause only one extra loop pass.
            queue.clear();
            queue.put(1);
        } catch (InterruptedException e) {
            LOG.warn(e);
        }
    }

    private void initialize() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mediaPlayer == null) {
            prepareMediaPlayer();
        }

        executor.execute(checkRunnable);
    }

    public void setOnBgmStateChangedListener(OnBgmStateChangedListener listener) {
        stateChangeListener = listener;
    }

    /**
     * Leaves mediaPlayer null if both creation attempts fail; every playback path checks for null
     * and does nothing.
     */
    private void prepareMediaPlayer() {
        mediaPlayer = MediaPlayer.create(context, R.raw.selfie_slow_122);
        if (mediaPlayer == null) {
            LOG.warn("MediaPlayer create failed.");
            // 재시도.
            if (!createMediaPlayWithDirectUri()) {
                return;
            }
        }

        mediaPlayer.setOnErrorListener(onMediaPlayerErrorListener);
        // Looping makes the track repeat without a completion callback.
        mediaPlayer.setLooping(true);
    }

    private boolean createMediaPlayWithDirectUri() {
        Uri uri = Uri.parse("android.resource://com.linecorp.lineselfie.android/raw/selfie_slow_122");

        mediaPlayer = MediaPlayer.create(context, uri);
        return mediaPlayer != null;
    }


    /**
     * Discards the failed player and builds a fresh one. The new player is not started, and
     * isPlaying is false, so the next checkAndPlay or focus gain starts it.
     */
    MediaPlayer.OnErrorListener onMediaPlayerErrorListener = new MediaPlayer.OnErrorListener() {
        // 에러가 나면 재생을 중지하고 새 media player 를 만들 것.
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            LOG.warn("hanburn MediaPlayer.onError  what:" + what + " extra:" + extra);

            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    LOG.warn(e);
                }
                mediaPlayer.release();
                mediaPlayer = null;
                isPlaying = false;
            }

            prepareMediaPlayer();
            return false;
        }
    };

    AudioManager.OnAudioFocusChangeListener audioFocusChangedListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {

                case AudioManager.AUDIOFOCUS_GAIN:
                    /* focus regained, resume playing if allowed */
                    LOG.info("AUDIOFOCUS_GAIN");
                    if (canPlayBgm()) {
                        fadeInAndPlay(FADE_IN_AND_OUT_DURATION, true);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    LOG.info("AUDIOFOCUS_LOSS");
                    /* other media player requests focus, so fade out and pause. */
                    fadeOutAndPause(FADE_IN_AND_OUT_DURATION, true);
                    break;
                // Transient loss pauses immediately with no fade, and transient gain resumes
                // without consulting canPlayBgm.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    LOG.info("AUDIOFOCUS_LOSS_TRANSIENT");
                    /* just losing focus temporarily, pause the music */
                    isPlaying = false;
                    mediaPlayer.pause();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    LOG.info("AUDIOFOCUS_GAIN_TRANSIENT");
                    /* short term gaining focus, continue the music */
                    isPlaying = true;
                    mediaPlayer.start();
                    break;
            }
        }
    };

    public void updateOnRingerModeChange() {
        LOG.info("==receive updateOnRingerModeChange");
        wakeUpIfSleep();
    }

    public void updateHeadsetState() {
        LOG.info("==receive updateHeadsetState");
        // Only acts when no wired headset is reported, which treats the broadcast as an unplug.
        if (audioManager != null && !audioManager.isWiredHeadsetOn()) {
            // headset removed
            LOG.info("isWiredHeadsetOn is false ");
            // fade out and pause right away.
            fadeOutAndPause(0, true);
            // Persisting the preference as off keeps canPlayBgm false until something turns it
            // back on.
            BasicPreferenceImpl.instance().setBgmEnabled(false);

            if (stateChangeListener != null) {
                stateChangeListener.onHeadsetStateChanged(true);
            }
        }
    }


    public interface OnBgmStateChangedListener {
        void onHeadsetStateChanged(boolean isUnplugged);
    }

    public void checkAndPlay() {
        if (canPlayBgm()) {
            fadeInAndPlay(FADE_IN_AND_OUT_DURATION, true);
        } else {
            fadeOutAndPause(FADE_IN_AND_OUT_DURATION, true);
        }
    }

    /**
     * Returns false when the ringer is not normal and no headset is connected, or when the screen
     * is locked, BGM is disabled or mute is set. Otherwise it returns true only if autoPlay is on
     * and isForeground holds.
     */
    private boolean canPlayBgm() {
        boolean canPlay = false;
        if (AudioManager.RINGER_MODE_NORMAL != audioManager.getRingerMode()) {
            LOG.debug("startMediaPlayerSafely: ringer mode is not normal");
            // A connected headset lets music play in silent or vibrate mode.
            if (!headsetConnected) {
                return canPlay;
            }
        }

        if (DeviceUtils.isScreenLock()) {
            LOG.debug("startMediaPlayerSafely: screen is lock");
        } else if (!BasicPreferenceImpl.instance().isBgmEnabled()) {
            LOG.debug("startMediaPlayerSafely: bgm is disabled");
        } else if (mute) {
            LOG.debug("startMediaPlayerSafely: mute is true");
        } else {
            if (AppConfig.isDebug()) {
                LOG.info("autoplay: " + autoPlay + " / refCount:" + refCount + " / isForeground():" + isForeground());
            }

            if (autoPlay && isForeground()) {
                canPlay = true;
            }
        }
        return canPlay;
    }

    /**
     * Does nothing while a fade runs, while already playing, while muted or without a player.
     */
    public synchronized void fadeInAndPlay(int duration, final boolean play) {

        if (fadeSchedulerRunning) {
            return;
        }

        if (isPlaying || mute || mediaPlayer == null) {
            return;
        }

        // A duration of 0 starts at full volume with no timer; any positive duration starts silent
        // and ramps up.
        if (duration > 0) {
            iVolume = INT_VOLUME_MIN;
        } else {
            iVolume = INT_VOLUME_MAX;
        }

        LOG.warn("fadeInAndPlay");

        // Applies the starting volume before start, so playback does not begin at whatever volume
        // the player last had.
        updateVolume(0);
        if (play) {

            startMediaPlayerSafely();
        }

        if (duration > 0) {
            final Timer timer = new Timer(true);
            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {
                    updateVolume(1);
                    // The timer stops itself once updateVolume's clamping holds iVolume at the
                    // maximum.
                    if (iVolume == INT_VOLUME_MAX) {
                        timer.cancel();
                        timer.purge();
                        fadeSchedulerRunning = false;
                    }
                }
            };
            // Each tick moves one step of 100, so a duration of 1000 gives a 10 ms period and
            // about one second in total. A duration of 50 divides to 0 and is raised to 1 ms.
            int period = duration / (INT_VOLUME_MAX - INT_VOLUME_MIN);
            if (period == 0) {
                period = 1;
            }

            timer.schedule(timerTask, period, period);
            fadeSchedulerRunning = true;
        }
    }

    private void startMediaPlayerSafely() {
        if (mediaPlayer != null && audioManager != null) {
            // Does not start while other audio is active on the device.
            if (audioManager.isMusicActive()) {
                LOG.debug("startMediaPlayerSafely: music is active");
            } else {
                int ret = audioManager.requestAudioFocus(audioFocusChangedListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                // Playback starts even when focus is refused; only a warning is logged.
                if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    LOG.warn("could not get audio focus");
                }

                try {
                    mediaPlayer.start();
                    isPlaying = true;
                } catch (Exception e) {
                    isPlaying = false;
                    LOG.warn(e.getMessage());
                }
            }
        } else {
            LOG.debug("startMediaPlayerSafely: media player null");
        }
    }

    /**
     * Does nothing while a fade runs, or when not playing or without a player. With pause false,
     * it only lowers the volume to 0 and leaves isPlaying true.
     */
    public synchronized void fadeOutAndPause(int duration, final boolean pause) {

        if (fadeSchedulerRunning) {
            return;
        }

        if (!isPlaying || mediaPlayer == null) {
            return;
        }

        if (duration > 0) {
            iVolume = INT_VOLUME_MAX;
        } else {
            iVolume = INT_VOLUME_MIN;
        }

        LOG.warn("fadeOutAndPause");
        updateVolume(0);

        if (duration > 0) {
            final Timer timer = new Timer(true);
            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {
                    boolean mediaPlayerPlaying = isMediaPlayerPlaying();
                    // Ends the fade early if the player vanished or was stopped elsewhere, leaving
                    // the volume wherever it reached.
                    if (mediaPlayer == null || !isPlaying || mediaPlayerPlaying == false) {
                        timer.cancel();
                        timer.purge();
                        fadeSchedulerRunning = false;
                    } else {
                        updateVolume(-1);
                        if (iVolume == INT_VOLUME_MIN) {
                            if (pause) {
                                try {
                                    mediaPlayer.pause();
                                    isPlaying = false;
                                } catch (IllegalStateException e) {
                                    LOG.warn(e);
                                }
                            }
                            timer.cancel();
                            timer.purge();
                            fadeSchedulerRunning = false;
                        }
                    }
                }
            };
            int period = duration / (INT_VOLUME_MAX - INT_VOLUME_MIN);
            if (period == 0) {
                period = 1;
            }
            timer.schedule(timerTask, period, period);
            fadeSchedulerRunning = true;
        } else {
            // A zero duration has already set the volume to 0 above, so the pause takes effect
            // immediately.
            if (pause) {
                mediaPlayer.pause();
                isPlaying = false;
            }
        }
    }

    /**
     * Any exception from the player, including a null player, is reported as not playing.
     */
    protected boolean isMediaPlayerPlaying() {
        boolean isMediaPlayerPlaying = false;
        try {
            isMediaPlayerPlaying = mediaPlayer.isPlaying();
        } catch (Exception e) {
        }
        return isMediaPlayerPlaying;
    }

    /**
     * Integer volume step in the range 0 to 100, shared by the fade timers and updateVolume.
     */
    private volatile int iVolume;


    private static final int INT_VOLUME_MAX = 100;
    private static final int INT_VOLUME_MIN = 0;
    private static final float FLOAT_VOLUME_MAX = 1;
    private static final float FLOAT_VOLUME_MIN = 0;

    /**
     * Adds change, clamps to 0..100, then maps the step logarithmically to 0..1. For example, 0
     * gives 1 - ln100/ln100 = 0, 50 gives 1 - ln50/ln100 ≈ 0.15, and 90 gives 1 - ln10/ln100 =
     * 0.5. At 100, ln0 is negative infinity, so the result is positive infinity, which is clamped
     * to 1.
     */
    private void updateVolume(int change) {
        iVolume = iVolume + change;
        if (iVolume < INT_VOLUME_MIN) {
            iVolume = INT_VOLUME_MIN;
        } else if (iVolume > INT_VOLUME_MAX) {
            iVolume = INT_VOLUME_MAX;
        }

        // int 형 최대 볼륨과 최소 볼륨 사이를 log 를 이용해서 float 형 최대 볼륨과 최소 볼륨 사이로 변환
        float volume = 1 - (float) Math.log(INT_VOLUME_MAX - iVolume) / (float) Math.log(INT_VOLUME_MAX);
        if (volume < FLOAT_VOLUME_MIN) {
            volume = FLOAT_VOLUME_MIN;
        } else if (volume > FLOAT_VOLUME_MAX) {
            volume = FLOAT_VOLUME_MAX;
        }

        if (mediaPlayer != null) {
            try {
                mediaPlayer.setVolume(volume, volume);
            } catch (Exception e) {
                LOG.warn(e);
            }
        }
    }

    /**
     * refCount counts increase calls not yet matched by decrease; onResume is set by setOnResume
     * and cleared when the count drops to zero or below.
     */
    private int refCount = 0;
    private boolean onResume = false;

    /**
     * Also re-enables autoPlay, so each increase undoes an earlier setAutoPlay(false).
     */
    public void increase() {
        setAutoPlayOnly(true);
        refCount++;
        if (AppConfig.isDebug()) {
            LOG.info("increase " + refCount);
        }
    }

    public void decrease() {
        refCount--;
        if (refCount <= 0) {
            onResume = false;
        }
        if (AppConfig.isDebug()) {
            LOG.info("decrease " + refCount);
        }
    }

    /**
     * Foreground requires both a positive count and a setOnResume call since the count last fell
     * to zero.
     */
    boolean isForeground() {
        return refCount > 0 && onResume;
    }

    /**
     * Wakes the polling thread so playback can resume without waiting for another event.
     */
    public void setOnResume() {
        onResume = true;
        wakeUpIfSleep();
    }

    public void setHeadsetConnected(boolean headsetConnected) {
        this.headsetConnected = headsetConnected;
    }

    boolean headsetConnected = false;

    boolean mute = false;

    /**
     * Muting fades out at once. Unmuting starts nothing here and waits for the next checkAndPlay,
     * which does not come while the polling thread is parked.
     */
    public void mute(boolean mute) {
        LOG.info("mute:" + mute);
        this.mute = mute;
        // 무음상태처럼
        if (mute) {
            fadeOutAndPause(FADE_IN_AND_OUT_DURATION, true);
        }
    }

}
