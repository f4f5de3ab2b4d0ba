/*
 * An EditText that tells an optional listener when the back key is released, using onKeyPreIme,
 * which sees keys before the input method does.
 */
package com.linecorp.lineselfie.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class BackKeyDetectableEditText extends EditText {

	public BackKeyDetectableEditText(Context context) {
		super(context);
	}

	public BackKeyDetectableEditText(Context context,AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnEditTextBackKeyListener {
		void onPressedBackKey();
	}

	OnEditTextBackKeyListener onBackKeyListener;

	public void setOnEditTextBackKeyListener(OnEditTextBackKeyListener onBackKeyListener) {
		this.onBackKeyListener = onBackKeyListener;
	}

	/**
	 * The listener runs after the default handling, and that handling's return value is passed
	 * through unchanged.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean ret = super.onKeyPreIme(keyCode, event);
		if( event.getAction()==KeyEvent.ACTION_UP && keyCode==KeyEvent.KEYCODE_BACK && onBackKeyListener!=null )
			onBackKeyListener.onPressedBackKey();

		return ret;
	}
}
