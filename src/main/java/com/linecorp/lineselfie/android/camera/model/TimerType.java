/*
 * Self-timer choices, each holding its countdown in seconds, the button drawable to show and a
 * code string; SEC_OFF carries zero seconds.
 */
package com.linecorp.lineselfie.android.camera.model;

import com.linecorp.lineselfie.android.R;

public enum TimerType {
	SEC_OFF(0, R.drawable.selfie_selector_take_icon_timer_off, "tak.timeroffbutton"), SEC_2(2,
			R.drawable.selfie_selector_take_icon_timer_2, "tak.timer2sbutton"), SEC_5(5,
			R.drawable.selfie_selector_take_icon_timer_5, "tak.timer5sbutton"), SEC_10(10,
			R.drawable.selfie_selector_take_icon_timer_10, "tak.timer10sbutton"), SEC_30(30,
			R.drawable.selfie_selector_take_icon_timer_30, "tak.timer30sbutton");
	public final int btnDrawable;

	/**
	 * Countdown length in seconds: 0, 2, 5, 10 or 30.
	 */
	public final int second;

	public final String nstatCode;

	private TimerType(int second, int btnDrawable, String nstatCode) {
		this.second = second;
		this.btnDrawable = btnDrawable;
		this.nstatCode = nstatCode;
	}

}
