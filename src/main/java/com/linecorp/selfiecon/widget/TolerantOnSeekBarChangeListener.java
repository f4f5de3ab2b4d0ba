/*
 * Wraps another seek bar listener and forwards the start and stop of tracking to it. It adds three
 * behaviours: progress snaps to a set value inside a range, user changes can be delivered after a
 * delay that restarts on each change, and on release a move no larger than a fraction of the
 * maximum reverts to the last delivered value. onStartTrackingTouch records the tracked bar that
 * delayed delivery reads, and onStopTrackingTouch clears it.
 */
package com.linecorp.selfiecon.widget;

import android.widget.SeekBar;

public class TolerantOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
	private static final int SNAPPING_NONE = 0;
	private static final int SNAPPING_FIRST = 1;
	private static final int SNAPPING_CONTINUE = 2;
	
	private final SeekBar.OnSeekBarChangeListener listener;
	private int progressChangeDelayMs;
	private float stopTrackingTolerant;
	private int lastNotifiedProgress = -1;
	private SeekBar currentTrackingSeekBar;
	private int snappingProgress;
	private int snappingRange;
	private int snappingState = SNAPPING_NONE;

	public TolerantOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
		this.listener = listener;
	}
	
	public void setSnapping(int progress, int range) {
		snappingProgress = progress;
		snappingRange = range;
	}

	public void setProgressChangeDelay(int delayMs) {
		progressChangeDelayMs = delayMs;
	}

	public void setStopTrackingTolerant(float stopTrackingTolerant) {
		this.stopTrackingTolerant = stopTrackingTolerant;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		lastNotifiedProgress = seekBar.getProgress();
		
		listener.onStartTrackingTouch(seekBar);
		
		currentTrackingSeekBar = seekBar;
		snappingState = SNAPPING_NONE;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Example with snap value 50 and range 5: a drag to 47 sets FIRST and forces 50, and that
		// nested non-user callback is passed on as a user change of 50 and sets CONTINUE. Later
		// drags to 52 force 50 again, and their nested callbacks are dropped. A drag to 56 resets
		// the state and passes 56 on.
		if (snappingRange > 0) {
			if (snappingState == SNAPPING_FIRST) {
				fromUser = true;
				snappingState = SNAPPING_CONTINUE;
			} else if (Math.abs(progress - snappingProgress) < snappingRange) {
				if (fromUser) {
					if (snappingState == SNAPPING_NONE) {
						snappingState = SNAPPING_FIRST;
					}
					
					if (progress != snappingProgress) {
						seekBar.setProgress(snappingProgress);
						return;
					}
					
					snappingState = SNAPPING_CONTINUE;
				} else if(snappingState == SNAPPING_CONTINUE) {
					return;
				}
			} else {
				snappingState = SNAPPING_NONE;
			}
		}
		
		handleOnProgressChanged(seekBar, progress, fromUser);
	}
	
	private void handleOnProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Each user change restarts the timer, so only the last value of a burst is delivered.
		// This needs onStartTrackingTouch to have set currentTrackingSeekBar; otherwise the change
		// is delivered at once.
		if (fromUser && progressChangeDelayMs > 0 && currentTrackingSeekBar != null) {
			currentTrackingSeekBar.removeCallbacks(onProgressChangedRunnable);
			currentTrackingSeekBar.postDelayed(onProgressChangedRunnable, progressChangeDelayMs);
		} else {
			listener.onProgressChanged(seekBar, progress, fromUser);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		snappingState = SNAPPING_NONE;
		
		if (progressChangeDelayMs > 0) {
			currentTrackingSeekBar.removeCallbacks(onProgressChangedRunnable);
			// The threshold is the maximum times the tolerance, truncated to an int: with max 100
			// and 0.05, a release at 44 after 40 was delivered reverts to 40, while a release at
			// 46 delivers 46.
			if (Math.abs(lastNotifiedProgress - seekBar.getProgress()) > (int)(seekBar.getMax() * stopTrackingTolerant)) {
				onProgressChangedRunnable.run();
			} else {
				seekBar.setProgress(lastNotifiedProgress);
			}
		}
		// Cleared only after the runnable has read the tracked bar.
		currentTrackingSeekBar = null;
		listener.onStopTrackingTouch(seekBar);
	}
	
	private Runnable onProgressChangedRunnable = new Runnable() {
		@Override
		public void run() {
			int currentProgress = currentTrackingSeekBar.getProgress();
			listener.onProgressChanged(currentTrackingSeekBar, currentProgress, true);
			lastNotifiedProgress = currentProgress;
		}
	};
}
