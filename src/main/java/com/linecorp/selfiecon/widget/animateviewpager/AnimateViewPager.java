package com.linecorp.selfiecon.widget.animateviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * ViewPager that transforms its pages while they scroll. The adapter registers each page object
 * with addObjectForPosition (and drops it with removeObjectForPosition), so the pager can find the
 * page views around the scroll position.
 */
public class AnimateViewPager extends ViewPager {

    public enum TransitionEffect {
        /** Pages slide without any change. */
        Standard,
        /** The centred page is full size; the others shrink towards ZOOM_MIN as they move away. */
        ZoomIn
    }

    /**
     * Scale of a page one whole page away from the centre.
     */
    private static final float ZOOM_MIN = 0.5f;

    private TransitionEffect transitionEffect = TransitionEffect.Standard;
    private final Map<Integer, Object> objects = new HashMap<Integer, Object>();

    public AnimateViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        transitionEffect = effect;
    }

    public void addObjectForPosition(int position, Object object) {
        objects.put(position, object);
    }

    public void removeObjectForPosition(int position) {
        objects.remove(position);
    }

    /**
     * Puts every registered page in its resting state for a pager settled on position, e.g. after
     * the adapter is set or the page is changed from code.
     */
    public void updateAnimateViewPager(int position) {
        if (transitionEffect != TransitionEffect.ZoomIn) {
            return;
        }
        for (Integer each : objects.keySet()) {
            View view = findViewFromObject(each);
            if (view != null) {
                setZoom(view, each == position ? 1f : ZOOM_MIN);
            }
        }
    }

    @Override
    protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        if (transitionEffect == TransitionEffect.ZoomIn) {
            // position is the page on the left, positionOffset how far the right one has come in.
            View left = findViewFromObject(position);
            View right = findViewFromObject(position + 1);
            if (left != null) {
                setZoom(left, ZOOM_MIN + (1 - ZOOM_MIN) * (1 - positionOffset));
            }
            if (right != null) {
                setZoom(right, ZOOM_MIN + (1 - ZOOM_MIN) * positionOffset);
            }
        }
    }

    private void setZoom(View view, float scale) {
        view.setPivotX(view.getWidth() * 0.5f);
        view.setPivotY(view.getHeight() * 0.5f);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /**
     * The child view the adapter made for the page at position, or null if it is not there.
     */
    private View findViewFromObject(int position) {
        Object object = objects.get(position);
        PagerAdapter adapter = getAdapter();
        if (object == null || adapter == null) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (adapter.isViewFromObject(child, object)) {
                return child;
            }
        }
        return null;
    }
}
