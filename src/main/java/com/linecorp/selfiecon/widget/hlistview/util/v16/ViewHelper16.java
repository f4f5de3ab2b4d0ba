/*
 * Defers a runnable to the view's next animation frame through the platform call, which this
 * override makes only on Jelly Bean or later; on older releases it does nothing.
 */
package com.linecorp.selfiecon.widget.hlistview.util.v16;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import com.linecorp.selfiecon.widget.hlistview.util.v14.ViewHelper14;

public class ViewHelper16 extends ViewHelper14 {

    public ViewHelper16(View view) {
        super(view);
    }
    
    @Override
    @TargetApi(16)
    public void postOnAnimation(Runnable action) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.postOnAnimation(action);
        }
    }
}
