/*
 * A dialog with a fixed progress layout and its own style, where exceptions from show and dismiss
 * are logged instead of thrown. FLAG_ALT_FOCUSABLE_IM is set on a focusable window, so the dialog
 * does not interact with the input method and can sit above the soft keyboard.
 */
package com.linecorp.lineselfie.android.helper;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.linecorp.lineselfie.android.R;

import jp.quatenex.android.commons.lang.LogObject;

public class SimpleProgressDialog extends Dialog {

    final static LogObject LOG = new LogObject("line-selfie");
    
    View layout;

    public SimpleProgressDialog(Context context) {
        super(context, R.style.changeableMessageDialog);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so layout parameters on the XML root are not applied.
        layout = inflater.inflate(R.layout.simple_progress_dialog, null);
        setContentView(layout);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    static public SimpleProgressDialog show(Context context) {
        SimpleProgressDialog dialog = new SimpleProgressDialog(context);
        dialog.show();
        return dialog;
    }

    @Override
    public void show() {
        try {
            // Showing fails, for example, when the owning activity's window is already gone; the
            // error is only logged.
            super.show();
        }
        catch (Exception e) {
            LOG.warn(e);
        }
    }
    
    public void showWithProgressVisibility(boolean progressVisible) {
        try {
            // INVISIBLE hides the content but keeps its space, so the dialog still opens at full
            // size and still blocks input when the progress is hidden.
            layout.setVisibility((progressVisible) ? 
                    View.VISIBLE : View.INVISIBLE);
            super.show();
        }
        catch (Exception e) {
            LOG.warn(e);
        }
    }
    
    
    @Override
    public void dismiss() {
        // Returns early when not showing, so a second dismiss, such as onPostExecute after
        // onCancelled, does nothing.
        if (!isShowing()) {
            return;
        }

        try {
            super.dismiss();
        }
        catch (Exception e) {
            LOG.warn(e);
        }
    }
}
