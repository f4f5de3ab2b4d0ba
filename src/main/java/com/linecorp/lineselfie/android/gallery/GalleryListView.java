/*
 * A ListView with a light grey divider whose interception of touches depends on where the finger
 * is and how steeply it moves. Touches below the adapter's favorite layout height, or any touch
 * while no adapter is set, get ordinary ListView interception. Above that height the down point is
 * remembered, and a move is intercepted only once it is farther than the touch slop and steeper
 * than 45 degrees, leaving flatter drags to the child views. setScrollable turns interception off
 * and also disables the view.
 */
package com.linecorp.lineselfie.android.gallery;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.gallery.controller.GalleryAdapter;

public class GalleryListView extends ListView {
    
    private boolean scrollable = true;
    
    /**
     * Down coordinates in the favorite area, used as the origin for distance and angle on later
     * moves.
     */
    float tempX;
    float tempY;
    private float touchSlop;
    
    /**
     * Degrees from horizontal that a move must exceed for the list to take it.
     */
    private static final long PAGER_SWIPE_ANGLE = 45;

    public GalleryListView(Context context) {
        super(context);
        init(context);
    }
    
    public GalleryListView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }
    
    public GalleryListView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context) {
        setDivider(new ColorDrawable(Color.argb(255, 249, 249, 249)));
        setDividerHeight((int) this.getContext().getResources().getDimension(R.dimen.gallery_divider_height));
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
    }
    
    private double distance(float oldX, float oldY, float x, float y) {
        // Straight-line distance between the two points, e.g. a move of (3, 4) gives 5.
        return Math.sqrt(Math.pow((x-oldX),2) + (Math.pow((y-oldY),2)));
    }
    
    private long angleInDegree(float oldX, float oldY, float x, float y) {
        double diffX = Math.abs(x-oldX);
        double diffY = Math.abs(y-oldY);
        
        // Absolute differences keep the result in 0 to 90 degrees, e.g. dx=10, dy=20 gives atan2
        // of about 63.4, rounded to 63.
        return Math.round(Math.atan2(diffY, diffX) / Math.PI * 180);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        
        if(!scrollable) {
            return false;
        }

        // The adapter must be a GalleryAdapter here, since it is cast to read the favorite layout
        // height.
        if ((getAdapter() == null) || (ev.getY() > ((GalleryAdapter) getAdapter()).getFavoriteLayoutHeight())) {
            return super.onInterceptTouchEvent(ev);
        }
        
        // Intercept will return and call on the listView only when the move is steeper than 45 degrees,
        // otherwise the intercept will give up, and listView not scrolled.
        int action = ev.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                tempX = ev.getX();
                tempY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:

                // A move of dx=10, dy=20 (63 degrees) is intercepted, while dx=20, dy=10 (27
                // degrees) returns false and stays with the child.
                if (distance(tempX, tempY, ev.getX(), ev.getY()) > touchSlop
                        && angleInDegree(tempX, tempY, ev.getX(), ev.getY()) > PAGER_SWIPE_ANGLE) {
                    return super.onInterceptTouchEvent(ev);
                }
                
                return false;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);

    }
    
    public void setScrollable(boolean possible) {
        this.scrollable = possible;
        // Disabling the view as well keeps it from reacting to touches while scrolling is off.
        this.setEnabled(possible);
    }
}
