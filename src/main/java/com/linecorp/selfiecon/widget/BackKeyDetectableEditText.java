/*
 * An EditText that tells a registered listener about the back key before the input method consumes
 * it, so a screen can react when back dismisses the keyboard.
 */
package com.linecorp.selfiecon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class BackKeyDetectableEditText extends EditText {

	public interface OnEditTextBackKeyListener {
		public void onPressedBackKey();
	}

	OnEditTextBackKeyListener onBackKeyListener;

	public BackKeyDetectableEditText(Context context) {
		super(context);
	}

	public BackKeyDetectableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnEditTextBackKeyListener(
			OnEditTextBackKeyListener listener) {
		onBackKeyListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// The default pre-IME result is returned unchanged, so the listener only observes the key
		// and never consumes it, and it fires once per press, on release.
		boolean ret = super.onKeyPreIme(keyCode, event);
		if (event.getAction() == KeyEvent.ACTION_UP
				&& keyCode == KeyEvent.KEYCODE_BACK && onBackKeyListener != null) {
			onBackKeyListener.onPressedBackKey();
		}
		return ret;
	}

}
