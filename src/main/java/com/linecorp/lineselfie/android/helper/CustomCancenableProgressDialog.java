/*
 * Shows a progress dialog with its own cancel button, styled by changeableMessageDialog. Pressing
 * that button calls the cancel listener directly and then dismisses. The back key cancels through
 * the usual Dialog path, which calls the same listener because setOnCancelListener also keeps a
 * copy. show and dismiss log and swallow exceptions, and dismiss does nothing when the dialog is
 * not showing.
 */
package com.linecorp.lineselfie.android.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.linecorp.lineselfie.android.R;

import jp.quatenex.android.commons.lang.LogObject;

public class CustomCancenableProgressDialog extends Dialog {
    static final LogObject LOG = new LogObject("line-selfie");
    private View cancelBtn;
    private DialogInterface.OnCancelListener cancelListener;

	public CustomCancenableProgressDialog(Context ctx) {
        super(ctx, R.style.changeableMessageDialog);
		setContentView(R.layout.selfie_cancelable_progress_dialog);
		
		Window w = getWindow();
		// Sets FLAG_ALT_FOCUSABLE_IM, which changes how this window interacts with the soft
		// keyboard.
		w.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, 
							WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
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
	
	public static CustomCancenableProgressDialog show(Context ctx, DialogInterface.OnCancelListener cancelListener) {
        CustomCancenableProgressDialog dialog = new CustomCancenableProgressDialog(ctx);
        dialog.setOnCancelListener(cancelListener);
        dialog.setCancelable(true);
        dialog.show();
        return dialog;		
	}

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
        // Kept because Dialog has no getter for its cancel listener, and notifyCancelEvent needs
        // it.
        this.cancelListener = listener;
    }
    
	@Override
	public void show() {
		try {
			super.show();
		} catch(Exception e) { 
			LOG.warn(e);
       	}
	}

	@Override
	public void dismiss() {
		if(!CustomCancenableProgressDialog.this.isShowing()) {
			return;
		}

		try {
			super.dismiss();
		} catch(Exception e) { 
			LOG.warn(e);
       	}
	}

	private void notifyCancelEvent() {
		if(cancelListener != null) {
			cancelListener.onCancel(this);
		}
	}
}
