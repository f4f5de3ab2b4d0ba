/*
 * A ViewPager whose paging follows the scroll limit of an InnerPageGestureListener and which takes
 * vertical drags for itself. canScroll asks the listener for the inner page's limit and reports
 * the child as scrollable when there is no limit or the drag heads into the limited side, so the
 * pager does not turn the page; otherwise it defers to ViewPager's own check.
 * onInterceptTouchEvent records the down Y and intercepts a single-finger move once it has
 * travelled vertically past the touch slop. Exceptions from ViewPager's touch handling are logged
 * and the event is reported as unhandled.
 */
package com.linecorp.lineselfie.android.edit.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.linecorp.lineselfie.android.edit.controller.InnerPageGestureListener;
import com.linecorp.lineselfie.android.edit.screenscale.ScreenScaleCalculator.ScrollLimitType;

import jp.quatenex.common.android.notice.commons.LogObject;

public class StickerViewPager extends ViewPager {
    
    static final LogObject LOG = new LogObject("line-selfie");

    private InnerPageGestureListener innerPage;
    
    /**
     * Y of the last ACTION_DOWN, the baseline that later ACTION_MOVE events are measured against.
     */
    float               lastY;
    /**
     * Device-scaled distance in pixels that a vertical pan must exceed before this pager
     * intercepts it.
     */
    private float       touchSlop;
    
    public void setInnerPageGestureListener(InnerPageGestureListener innerPage) {
        this.innerPage = innerPage;
    }

    public StickerViewPager(Context context) {
        super(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
    }
    
    public StickerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
    }
    
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Returning true tells ViewPager the child can still scroll by dx, so the drag stays with
        // the inner page instead of paging.
        boolean ret = true;
        ScrollLimitType innerScrollLimit = innerPage.getPageScrollLimit();
        
        if (innerScrollLimit == ScrollLimitType.SCROLL_LIMIT_NONE) {
            // no limit: request the parent to not intercept the touch event
            requestDisallowInterceptTouchEvent(true);
        } else if (
                (innerScrollLimit == ScrollLimitType.SCROLL_LIMIT_LEFT && dx < 0) ||
                (innerScrollLimit == ScrollLimitType.SCROLL_LIMIT_RIGHT &&dx > 0)) {
            // the case drag into limited direction
            // request the parent to not intercept the touch event
            requestDisallowInterceptTouchEvent(true);
        } else {
            // the case drag into non-limited direction
            ret = super.canScroll(v, checkV, dx, x, y);
            // Parents may intercept again only when no child can scroll in this direction.
            requestDisallowInterceptTouchEvent(ret);
        }
        return ret;

    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An exception thrown by ViewPager is logged and leaves this false, so the event counts as
        // not consumed.
        boolean retVal = false;
        try {
            retVal = super.onTouchEvent(event);
        } catch(Exception e) {
            LOG.error(e);
        }
        return retVal;      
    }

    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean retVal = false;

        // Leaving multi-touch gestures uninterrupted lets the children receive every pointer.
        if(ev.getPointerCount() > 1) {
            // multi touch is never intercepted
            return retVal;
        }
        
        int action = ev.getActionMasked();
        
        switch(action){
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                float absolutePanY = Math.abs(y - lastY);
                // For example, with a touch slop of 16, a down at y=100 and a move to y=120 give
                // 20 > 16, so the pager takes the gesture.
                if(absolutePanY > touchSlop){
                    return true;
                }
                break;
            default:
                break;
        }

        // Horizontal paging detection is left to ViewPager, with any exception logged and treated
        // as no interception.
        try {
            retVal = super.onInterceptTouchEvent(ev);
        }catch(Exception e) {
            LOG.error(e);
        }

        return retVal;
    }
}
