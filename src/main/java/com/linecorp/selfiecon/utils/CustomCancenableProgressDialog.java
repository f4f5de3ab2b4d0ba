/*
 * Progress dialog, styled with changeableMessageDialog, that has a cancel button. Pressing the
 * button calls the registered OnCancelListener directly and then dismisses the dialog; a back-key
 * cancel reaches the same listener through the platform's own cancel path. show and dismiss are
 * overridden to log exceptions instead of throwing, and dismiss does nothing when the dialog is
 * not showing.
 */
package com.linecorp.selfiecon.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

import com.linecorp.lineselfie.android.R;

import jp.quatenex.android.commons.lang.LogObject;

public class CustomCancenableProgressDialog extends Dialog {
	
    final static LogObject LOG = new LogObject("ycon");
    
	private View cancelBtn;
	private DialogInterface.OnCancelListener cancelListener;
	
	public CustomCancenableProgressDialog(Context context) {
		super(context, R.style.changeableMessageDialog);
		setContentView(R.layout.selfie_cancelable_progress_dialog);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		setCancelable(true);
		
		cancelBtn = findViewById(R.id.cancelable_progress_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyCancelEvent();
				dismiss();
			}
		});
	}
	
	public static CustomCancenableProgressDialog show(Context context, DialogInterface.OnCancelListener l) {
		CustomCancenableProgressDialog dialog = new CustomCancenableProgressDialog(context);
		dialog.setOnCancelListener(l);
		dialog.setCancelable(true);
		dialog.show();
		return dialog;
	}
	
	/**
	 * A copy of the listener is kept because the cancel button calls it directly instead of going
	 * through cancel().
	 */
	@Override
	public void setOnCancelListener(OnCancelListener listener) {
		super.setOnCancelListener(listener);
		this.cancelListener = listener;
	}

    @Override
    public void show(){
        try {
            super.show();
        } catch(Exception e) {
            LOG.warn(e);
        }
    }

    @Override
    public void dismiss() {
        // The isShowing check lets dismiss be called repeatedly, for example after the cancel
        // button has already closed the dialog.
        if(isShowing()) {
            try {
                super.dismiss();
            } catch (Exception e) {
                LOG.warn(e);
            }
        }
    }
	
	private void notifyCancelEvent() {
		if(cancelListener != null) {
			cancelListener.onCancel(this);	
		}
	}
}
