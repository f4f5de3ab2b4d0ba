/*
 * Wraps a plain Dialog that cannot be cancelled, holding a count progress view and a line of text.
 * Show and hide are forwarded to the AlertDialogHelper of the selfiecon utils package. init must
 * run before setText, because init creates the views that both constructors then fill.
 */
package com.linecorp.lineselfie.android.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.widget.CustomCountProgress;
import com.linecorp.selfiecon.utils.AlertDialogHelper;

public class CustomCountProgressDialog {

	private Dialog dialog;
	
	private CustomCountProgress progress;
	private TextView textView;
	
	public CustomCountProgressDialog(Context context, int totalCount, String text) {
		init(context, totalCount);
		setText(text);
	}

    public CustomCountProgressDialog(Context context, int totalCount, int textId) {
        init(context, totalCount);
        setText(textId);
    }

	private void init(Context context, int totalCount) {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.selfie_custom_count_progress_dialog_layout);
		dialog.setCancelable(false);
		
		progress = (CustomCountProgress)dialog.findViewById(R.id.custom_count_progress);
        progress.setTotalCount(totalCount);
		textView = (TextView)dialog.findViewById(R.id.custom_count_prgoress_text);
	}

	public void setProgressCount(final int count) {

        // Posted to the progress view's queue so the update runs on the UI thread, which lets a
        // worker thread report progress; the updates run in the order they were posted.
        progress.post(
                new Runnable() {
                    @Override
                    public void run() {
                        progress.setProgressCount(count);
                    }
                }
        );
	}

	public void setText(String text) {
	    textView.setText(text);
	}

	public void setText(int textId) {
	    textView.setText(textId);
	}

	public void show() {
		AlertDialogHelper.showDialogSafely(dialog);
	}
	
	public void hide() {
		AlertDialogHelper.dismissDialogSafely(dialog);
	}
	
	/**
	 * Since the dialog cannot be cancelled, a key listener is how callers can react to keys such
	 * as back.
	 */
	public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
		dialog.setOnKeyListener(listener);
	}
	
	public void hideWithDelay(int delayMills) {
		// The delay is in milliseconds, and hide then runs from the progress view's queue on the
		// UI thread.
		progress.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				hide();
			}
		}, delayMills);
	}

    public void setProgressInPercent(boolean percnet) {
        progress.setProgressInPercent(percnet);
    }
}
