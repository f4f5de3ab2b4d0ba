package com.linecorp.selfiecon.utils;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class ViewPagerHelper {
	/**
	 * Reacts only to down and move events; other actions, such as up or cancel, leave the
	 * ancestors untouched.
	 */
	public static void disableViewPager(View v, final MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN
				|| ev.getAction() == MotionEvent.ACTION_MOVE) {
			disableViewPager(v.getParent());
		}
	}

	/**
	 * The recursion climbs to the nearest ViewPager, or to the root if there is none, then asks
	 * each ancestor on the way back down to stop intercepting touches.
	 */
	private static void disableViewPager(ViewParent parent) {
		if (parent == null) {
			return;
		}

		if (!(parent instanceof ViewPager)) {
			disableViewPager(parent.getParent());
		}

		parent.requestDisallowInterceptTouchEvent(true);
	}
}
