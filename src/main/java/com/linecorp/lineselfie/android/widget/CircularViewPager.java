/*
 * A ViewPager that loops endlessly over a wrapped PagerAdapter and can derive its height from its
 * width. setAdapter wraps the adapter in CircularPagerAdapter, which reports Short.MAX_VALUE pages
 * and maps each to its position modulo the real count, then starts at a multiple of the real count
 * near the middle. getCurrentItem returns the real position, and both setCurrentItem overloads
 * pass through getCloseItemPosition so a target is reached the short way round. Paging can be
 * switched off, as it is for a single page. While paging is on, a vertical drag past the touch
 * slop is intercepted.
 */
package com.linecorp.lineselfie.android.widget;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import jp.quatenex.android.commons.lang.LogObject;

public class CircularViewPager extends ViewPager {
    
	static final LogObject LOG = new LogObject("line-selfie");
	

    private static final String XML_NS = "http://schemas.android.com/apk/res/android";

    private float heightRatio;

    private ViewPager.OnPageChangeListener mOnPageChangeListener;

    public CircularViewPager(Context context) {
        super(context);
        init(context);
    }

    public CircularViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads layout_scale from the Android namespace; the default 0 leaves measuring unchanged.
        heightRatio = attrs.getAttributeFloatValue(XML_NS, "layout_scale", 0.0f);
        init(context);
    } 

    private void init(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only an unspecified height is replaced: width 720 with ratio 0.5 measures the height as
        // exactly 360.
        if (heightRatio > 0.0f && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                    (int) (MeasureSpec.getSize(widthMeasureSpec) * heightRatio), MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
        // The listener is kept so setAdapter can call onPageSelected directly for a single page.
        mOnPageChangeListener = listener;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        
        // Wrapping happens before super.setAdapter so the pager sees only the virtual count.
        if (!(adapter instanceof CircularPagerAdapter)) {
            adapter = new CircularPagerAdapter(adapter);
        } 
        
        super.setAdapter(adapter);

        CircularPagerAdapter circularAdapter = (CircularPagerAdapter) adapter;
        int centerPosition = circularAdapter.getCount() / 2;
        
        int adapterRealCount = circularAdapter.getRealCount();
        if (adapterRealCount == 0) {
            centerPosition = 0;
        } else {
            // Short.MAX_VALUE / 2 = 16383; with 5 pages 16383 / 5 * 5 = 16380, which maps to page
            // 0.
            centerPosition = centerPosition / adapterRealCount * adapterRealCount;
        }
        
        super.setCurrentItem(centerPosition);
        
        // With one page the count is 1 and the start is 0, so paging is turned off and the stored
        // listener is told page 0 is selected; any other count turns paging back on.
        if (adapterRealCount == 1) {
           setPagingEnabled(false);
           if (mOnPageChangeListener != null) {
              mOnPageChangeListener.onPageSelected(centerPosition);
           }
        } else {
           setPagingEnabled(true);
        }
       
    }

    private CircularPagerAdapter getCircularPagerAdapter() {
        return (CircularPagerAdapter) getAdapter();
    }
    
    /**
     * Returns the raw virtual position, unlike getCurrentItem.
     */
    public int getSuperCurrentItem(){
    	return super.getCurrentItem();
    }
    
    @Override
    public int getCurrentItem() {
        CircularPagerAdapter adapter = getCircularPagerAdapter();
        int realCount = adapter.getRealCount();
        // A real count of 0 returns 0 instead of dividing by zero.
        return realCount <=0 ? 0 : super.getCurrentItem() % adapter.getRealCount();
    }

    private int getCloseItemPosition(int position) {
        CircularPagerAdapter adapter = getCircularPagerAdapter();
        int adapterRealCount = adapter.getRealCount();
        if (adapterRealCount == 0) {
            position = 0;
        } else {
            int rscrollPos = super.getCurrentItem();
            // Targets within half the real count of the current raw item are used as given; others
            // move by the shortest wrapped distance. With 5 pages, current 16380 and target 4: 4 -
            // 0 = 4 exceeds 2, becomes -1, so the pager goes to 16379, which is page 4.
            if (Math.abs(position - rscrollPos) > adapterRealCount / 2) {
                int rfirstPos = rscrollPos % adapterRealCount;
                int rtargetPos = position % adapterRealCount;
                int diff = rtargetPos - rfirstPos;
                if (diff < -adapterRealCount / 2) {
                    diff += adapterRealCount;
                }
                else if (diff > adapterRealCount / 2) {
                    diff -= adapterRealCount;
                }
                position = rscrollPos + diff;
            }
        }
        
        return position;
    }
    
    @Override
    public void setCurrentItem(int position, boolean smoothScroll) {
    	LOG.debug("set current item boolean: " + position);
        super.setCurrentItem(getCloseItemPosition(position), smoothScroll);
    }

    @Override
    public void setCurrentItem(int position) {
    	LOG.debug("set current item: " + position);
        super.setCurrentItem(getCloseItemPosition(position));
    }


    public static class CircularPagerAdapter extends PagerAdapter {
        
        private static final boolean DEBUG = true;
        private static final String TAG = "CircularPagerAdapter";
        private PagerAdapter adapter;
        
        public CircularPagerAdapter(PagerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            // A large virtual count lets the pager wrap around endlessly.
            return adapter.getCount() <=1 ? adapter.getCount() : Short.MAX_VALUE;
        }


        public PagerAdapter getInnerAdapter() {
            return adapter;
        }

        public int getRealCount() {
            return adapter.getCount();
        }
        
        private int getVirtualPosition(int realPosition) {
            return realPosition % getRealCount();
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int virtualPosition = getVirtualPosition(position);
            Object obj = adapter.instantiateItem(container, virtualPosition);
            ((View) obj).setTag(position);
            LOG.debug( "instantiateItem: real position: " + position + ", " + virtualPosition + ", children=" + container.getChildCount() + ", obj=" + obj);
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            int virtualPosition = getVirtualPosition(position);
            LOG.debug("destroyItem: real position: " + position + ", " + virtualPosition + ", children=" + container.getChildCount() + ", obj=" + object);
            // Destroys use the same modulo mapping as creation, so the inner adapter always sees
            // the real position.
            adapter.destroyItem(container, virtualPosition, object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            adapter.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return adapter.isViewFromObject(view, object);
        }

        @Override
        public void restoreState(Parcelable bundle, ClassLoader classLoader) {
        	adapter.restoreState(bundle, classLoader);
        }

        @Override
        public Parcelable saveState() {
            return adapter.saveState();
        }

        @Override
        public void startUpdate(ViewGroup container) {
            adapter.startUpdate(container);
        }
        
        @Override
        public int getItemPosition(Object object) {
            return adapter.getItemPosition(object);
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            return adapter.getPageTitle(position);
        }
        
        @Override
        public float getPageWidth(int position) {
            return adapter.getPageWidth(position);
        }
        
        @Override
        public void notifyDataSetChanged() {
            // Notifies the inner adapter first, then this wrapper's own observers.
            adapter.notifyDataSetChanged();
            super.notifyDataSetChanged();
        }
        
        private void debug(String msg) {
            if (DEBUG) {
                Log.d(TAG, msg);
            }
        }
    }

    /* Gesture detection */

    private float touchSlop;
    /**
     * Y of the last ACTION_DOWN, compared with each move in onInterceptTouchEvent.
     */
    float lastY;
    private boolean isPagingEnabled = true;

    public void setPagingEnabled(boolean isPagingEnabled) {
        this.isPagingEnabled = isPagingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, touches are not consumed here, so swipes do nothing.
        if (isPagingEnabled) {
            return super.onTouchEvent(event);
        } else {
            return false; 
        }
    }
    

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = false;
        if (isPagingEnabled) {
            int action = event.getActionMasked();
            // A move more than touchSlop vertically from the down point is intercepted, so the
            // pager gets the rest of the gesture instead of its child; otherwise ViewPager decides
            // as usual.
            if (action == MotionEvent.ACTION_DOWN) {
                lastY = event.getY();
            } else if (action == MotionEvent.ACTION_MOVE) {
                float diff = Math.abs(event.getY() - lastY);
                if (diff > touchSlop) {
                    intercept = true;
                }
            }
            if (!intercept) {
                intercept = super.onInterceptTouchEvent(event);
            }
        } else {
           // Disabled paging never intercepts, leaving every touch to the children.
           intercept = false;
   
        }
        return intercept;
    }
}
