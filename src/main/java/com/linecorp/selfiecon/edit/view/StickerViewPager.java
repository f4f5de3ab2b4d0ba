/*
 * A ViewPager whose horizontal paging defers to scroll limits reported by an
 * InnerPageGestureListener, and which takes over single-finger vertical drags. canScroll calls
 * that listener without a null check, so setInnerPageGestureListener must run before paging is
 * checked. Exceptions from the base class's touch handling are logged and treated as not handled.
 */
package com.linecorp.selfiecon.edit.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.linecorp.selfiecon.edit.controller.InnerPageGestureListener;
import com.linecorp.selfiecon.edit.screenscale.ScreenScaleCalculator;

import jp.quatenex.android.commons.lang.LogObject;

public class StickerViewPager extends ViewPager {
    static final LogObject LOG = new LogObject("ycon");
    private InnerPageGestureListener innerPage;

    private float touchSlop;

    float lastY;

    public void setInnerPageGestureListener(InnerPageGestureListener listener) {
        innerPage = listener;
    }

    public StickerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
    }

    public StickerViewPager(Context context) {
        super(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // When the limit is NONE, or the drag goes toward a limited side (LEFT with dx<0, RIGHT
        // with dx>0), the result stays true so the pager treats the child as scrollable and does
        // not page; otherwise the base class decides.
        boolean ret = true;
        ScreenScaleCalculator.ScrollLimitType innerScrollLimit = innerPage.getPageScrollLimit();

        if (innerScrollLimit != ScreenScaleCalculator.ScrollLimitType.SCROLL_LIMIT_NONE
                && (innerScrollLimit != ScreenScaleCalculator.ScrollLimitType.SCROLL_LIMIT_LEFT || dx >= 0)
                && (innerScrollLimit != ScreenScaleCalculator.ScrollLimitType.SCROLL_LIMIT_RIGHT || dx <= 0)) {
            ret = super.canScroll(v, checkV, dx, x, y);
            // Parents are kept from intercepting while the child can scroll and allowed again when
            // it cannot.
            requestDisallowInterceptTouchEvent(ret);

        } else {
            requestDisallowInterceptTouchEvent(true);
        }

        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result;
        try {
            result = super.onTouchEvent(ev);
        } catch (Exception e) {
            LOG.error(e);
            result = false;
        }

        return result;
    }

    /**
     * Ignores multi-touch, and intercepts single-finger vertical moves beyond the touch slop.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Multi-finger gestures are never intercepted, so pinches reach the child views.
        if (event.getPointerCount() > 1) {
            return false;
        }

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // lastY is set on each down; later moves are measured from it, not from the previous
            // move.
            lastY = event.getY();
        } else if (action == MotionEvent.ACTION_MOVE) {
            // With a slop of 24px, a 30px vertical move intercepts, sending the rest of the
            // gesture to this pager's onTouchEvent.
            if (Math.abs(event.getY() - lastY) > touchSlop) {
                return true;
            }
        }

        boolean result = false;

        try {
            result = super.onInterceptTouchEvent(event);
        } catch (Exception e) {
            LOG.error(e);
        }

        return result;
    }
}
