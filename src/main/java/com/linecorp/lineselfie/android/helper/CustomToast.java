/*
 * Shows a short, centered toast with a text and an icon, building its view on the first show call
 * and reusing it on every later call. The layout is inflated once from one of two layouts, chosen
 * by the landscaped flag. If inflation throws, the code falls back to a plain text toast and
 * leaves the text and icon views null. show() then sets the text on the toast itself and skips the
 * icon. hide() only cancels a toast that has already been built.
 */
package com.linecorp.lineselfie.android.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.linecorp.lineselfie.android.R;

import jp.quatenex.android.commons.lang.LogObject;

public class CustomToast {

    private Context context;
    private Toast toast;
    private TextView tv;
    private ImageView iv;
    /**
     * Fixed at construction and read only on the first build, so changing orientation later needs
     * a new instance.
     */
    private boolean landscaped;

    private static final LogObject LOG = new LogObject("CustomToast");

    public CustomToast(Context context, boolean landscaped) {
        this.context = context;
        this.landscaped = landscaped;
    }

    public CustomToast(Context context) {
        this(context, false);
    }

    @SuppressLint("ShowToast")
    private void initOnce() {
        // Builds the toast once; later calls keep the same view and just update its contents.
        if (toast == null) {
            toast = new Toast(context);
            LayoutInflater inflate = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            try {
                View v = inflate.inflate(landscaped ? R.layout.custom_toast_landscaped
                        : R.layout.custom_toast, null);

                tv = (TextView) v.findViewById(R.id.toast_text_view);
                iv = (ImageView) v.findViewById(R.id.toast_icon);
                toast.setView(v);
            } catch (Exception e) {
                LOG.warn(e);
                // fall back to a plain text toast
                toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            }

            // Applied after either branch, so the fallback toast is centered and short as well.
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
    }

    public void show(int strId, int imgId) {
        show(context.getText(strId), imgId);
    }

    public void show(CharSequence string, int imgId) {
        initOnce();
        // iv and tv stay null after the fallback, so the icon is dropped and the text goes through
        // Toast.setText.
        if (iv != null) {
            iv.setImageResource(imgId);
        }
        if (tv != null) {
            tv.setText(string);
        } else {
            toast.setText(string);
        }

        toast.show();
    }

    public void hide() {
        if (toast != null) {
            toast.cancel();
        }
    }
}
