/*
 * Animates one dimension of a view's layout params, either width or height, from a start value to
 * an end value. Each frame it writes the interpolated size and asks for layout again. The view's
 * other transforms are not touched.
 */
package com.linecorp.lineselfie.android.widget;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {

    /**
     * The duration is in milliseconds.
     */
    public static final int DEFAULT_DURATION = 300;
    public enum ResizeParam { WIDTH, HEIGHT }
    private View mView;
    private float mToValue, mFromValue;
    private ResizeParam mParam;

    public ResizeAnimation(View v, float fromValue, float toValue, ResizeParam resizeParam) {
        init(v, fromValue, toValue, resizeParam, DEFAULT_DURATION);
    }

    public ResizeAnimation(View v, float fromValue, float toValue, ResizeParam resizeParam, long duration) {
        init(v, fromValue, toValue, resizeParam, duration);
    }

    private void init(View v, float fromValue, float toValue, ResizeParam resizeParam, long duration) {
        this.mView = v;
        this.mToValue = toValue;
        this.mFromValue = fromValue;
        this.mParam = resizeParam;
        this.setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // This is linear interpolation of the eased time: from 100 to 300 at time 0.25 gives 150.
        float value = mFromValue + (mToValue - mFromValue) * interpolatedTime;
        // The view must already have layout params when the animation runs, because they are
        // changed in place.
        ViewGroup.LayoutParams p = mView.getLayoutParams();
        if (mParam == ResizeParam.WIDTH) {
            // The cast truncates, so 150.9 becomes 150 pixels.
            p.width = (int) value;
        } else if (mParam == ResizeParam.HEIGHT) {
            p.height = (int) value;
        }

        // Without this request the new size would not be applied until something else triggered
        // layout.
        mView.requestLayout();
    }
}
