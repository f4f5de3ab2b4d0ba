package com.linecorp.selfiecon.widget.hlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.linecorp.selfiecon.widget.hlistview.util.ViewHelperFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal list: lays its adapter's item views out left to right, each as tall as the list, and
 * keeps only the visible ones as children. Views scrolled off either edge go to a recycler and
 * come back to the adapter as convertView. It scrolls by dragging and flinging, stops at both
 * ends, and reports taps on items through OnItemClickListener.
 *
 * When its height is not fixed (wrap_content, or a row of a vertical list) it takes the height of
 * its first item.
 */
public class HListView extends AdapterView<ListAdapter> {

    private static final int SMOOTH_SCROLL_DURATION = 300;
    private static final int INVALID_POSITION = -1;

    private ListAdapter mAdapter;
    private boolean mDataChanged;
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            requestLayout();
        }
    };

    /**
     * Left edge of the item at mFirstPosition, in this view's coordinates. The children, if any,
     * are the items from mFirstPosition on, side by side.
     */
    private int mFirstLeft;

    private final RecycleBin mRecycler = new RecycleBin();

    private final OverScroller mScroller;
    private final ViewHelperFactory.ViewHelperDefault mViewHelper;
    private int mLastScrollerX;
    private int mTargetPosition = INVALID_POSITION;
    private int mTargetOffset;
    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            stepScroller();
        }
    };

    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mLastMotionX;
    private boolean mIsBeingDragged;

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        mViewHelper = ViewHelperFactory.create(this);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mFirstLeft = getPaddingLeft();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        // Views of the old adapter are not handed to the new one.
        removeAllViewsInLayout();
        mRecycler.clear();
        mScroller.forceFinished(true);
        mTargetPosition = INVALID_POSITION;
        mFirstPosition = 0;
        mFirstLeft = getPaddingLeft();
        mDataChanged = true;
        requestLayout();
    }

    /**
     * Scrolls smoothly until the item at position (clamped to the adapter) has its left edge offset
     * pixels right of the list's left padding, or until an end of the list stops it.
     */
    public void smoothScrollToPositionFromLeft(int position, int offset) {
        // Needs laid-out items to measure the distance with.
        if (getChildCount() == 0) {
            return;
        }
        mTargetPosition = Math.max(0, Math.min(position, mAdapter.getCount() - 1));
        mTargetOffset = offset;
        startScroll(distanceToTarget());
    }

    // Measuring and layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (heightMode != MeasureSpec.EXACTLY) {
            int itemHeight = 0;
            if (mAdapter != null && mAdapter.getCount() > 0) {
                View first = obtainView(0);
                measureItem(first, heightMeasureSpec);
                itemHeight = first.getMeasuredHeight();
                mRecycler.addScrap(first);
            }
            int wanted = itemHeight + getPaddingTop() + getPaddingBottom();
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mAdapter == null) {
            removeAllViewsInLayout();
            return;
        }
        if (mDataChanged) {
            // Every item is bound again from the adapter, reusing the views it had.
            mDataChanged = false;
            while (getChildCount() > 0) {
                recycleChildAt(0);
            }
            int count = mAdapter.getCount();
            if (mFirstPosition >= count) {
                mFirstPosition = Math.max(0, count - 1);
            }
        } else {
            // The same items again, measured anew in case their sizes changed.
            int left = mFirstLeft;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                measureItem(child, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                layoutItem(child, left);
                left = child.getRight();
            }
        }
        fillAndCorrect();
        invalidate();
    }

    private void fillAndCorrect() {
        removeInvisibleChildren();
        fillRight();
        fillLeft();
        correctEdges();
        removeInvisibleChildren();
    }

    private void fillRight() {
        int right = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : mFirstLeft;
        int position = mFirstPosition + getChildCount();
        int count = mAdapter.getCount();
        while (right < getWidth() - getPaddingRight() && position < count) {
            View child = addItemView(position, -1);
            layoutItem(child, right);
            right = child.getRight();
            position++;
        }
    }

    private void fillLeft() {
        while (mFirstLeft > getPaddingLeft() && mFirstPosition > 0) {
            mFirstPosition--;
            View child = addItemView(mFirstPosition, 0);
            layoutItem(child, mFirstLeft - child.getMeasuredWidth());
            mFirstLeft = child.getLeft();
        }
    }

    /**
     * Pulls the items back when the last one ends short of the right edge, or the first one starts
     * past the left edge (which also keeps a list narrower than the view at its left).
     */
    private void correctEdges() {
        int childCount = getChildCount();
        if (childCount > 0 && mFirstPosition + childCount == mAdapter.getCount()) {
            int gap = (getWidth() - getPaddingRight()) - getChildAt(childCount - 1).getRight();
            if (gap > 0) {
                offsetItems(gap);
                fillLeft();
            }
        }
        if (mFirstPosition == 0 && mFirstLeft > getPaddingLeft()) {
            offsetItems(getPaddingLeft() - mFirstLeft);
            fillRight();
        }
    }

    private void removeInvisibleChildren() {
        while (getChildCount() > 0 && getChildAt(0).getRight() <= getPaddingLeft()) {
            mFirstLeft = getChildAt(0).getRight();
            mFirstPosition++;
            recycleChildAt(0);
        }
        while (getChildCount() > 0 && getChildAt(getChildCount() - 1).getLeft() >= getWidth() - getPaddingRight()) {
            recycleChildAt(getChildCount() - 1);
        }
    }

    private void offsetItems(int dx) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetLeftAndRight(dx);
        }
        mFirstLeft += dx;
    }

    /**
     * Gets the item view from the adapter (with a recycled view when one of its type is free),
     * adds it at index and measures it to the list's height.
     */
    private View addItemView(int position, int index) {
        View child = obtainView(position);
        addViewInLayout(child, index, child.getLayoutParams(), true);
        measureItem(child, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        return child;
    }

    private View obtainView(int position) {
        int viewType = mAdapter.getItemViewType(position);
        View scrap = mRecycler.getScrap(viewType);
        View child = mAdapter.getView(position, scrap, this);
        if (scrap != null && child != scrap) {
            mRecycler.addScrap(scrap);
        }
        ViewGroup.LayoutParams params = child.getLayoutParams();
        LayoutParams lp;
        if (params == null) {
            lp = generateDefaultLayoutParams();
        } else if (!checkLayoutParams(params)) {
            lp = generateLayoutParams(params);
        } else {
            lp = (LayoutParams) params;
        }
        lp.viewType = viewType;
        child.setLayoutParams(lp);
        return child;
    }

    /**
     * Height from the list's height spec and the item's layout_height; width from a fixed
     * layout_width, otherwise the item's own.
     */
    private void measureItem(View child, int heightMeasureSpec) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height);
        int childWidthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(childWidthSpec, childHeightSpec);
    }

    private void layoutItem(View child, int left) {
        int top = getPaddingTop();
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    private void recycleChildAt(int index) {
        View child = getChildAt(index);
        removeViewInLayout(child);
        mRecycler.addScrap(child);
    }

    // Scrolling

    /**
     * Moves the items left by dx pixels (right for a negative dx), as far as the ends allow.
     *
     * @return whether anything moved
     */
    private boolean scrollItemsBy(int dx) {
        if (getChildCount() == 0 || dx == 0) {
            return false;
        }
        int oldPosition = mFirstPosition;
        int oldLeft = mFirstLeft;
        offsetItems(-dx);
        fillAndCorrect();
        invalidate();
        return oldPosition != mFirstPosition || oldLeft != mFirstLeft;
    }

    private int distanceToTarget() {
        int index = mTargetPosition - mFirstPosition;
        int wantedLeft = getPaddingLeft() + mTargetOffset;
        if (index >= 0 && index < getChildCount()) {
            return getChildAt(index).getLeft() - wantedLeft;
        }
        // Not laid out: estimated from the average width of the items that are.
        int averageWidth = (getChildAt(getChildCount() - 1).getRight() - getChildAt(0).getLeft()) / getChildCount();
        return mFirstLeft + index * averageWidth - wantedLeft;
    }

    private void startScroll(int dx) {
        mScroller.startScroll(0, 0, dx, 0, SMOOTH_SCROLL_DURATION);
        mLastScrollerX = 0;
        mViewHelper.postOnAnimation(mScrollRunnable);
    }

    private void fling(int velocityX) {
        mTargetPosition = INVALID_POSITION;
        mScroller.fling(0, 0, -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
        mLastScrollerX = 0;
        mViewHelper.postOnAnimation(mScrollRunnable);
    }

    private void stepScroller() {
        if (!mScroller.computeScrollOffset()) {
            return;
        }
        int x = mScroller.getCurrX();
        int dx = x - mLastScrollerX;
        mLastScrollerX = x;
        boolean moved = scrollItemsBy(dx);
        if (dx != 0 && !moved) {
            // Stopped by an end of the list.
            mScroller.forceFinished(true);
            mTargetPosition = INVALID_POSITION;
            return;
        }
        if (!mScroller.isFinished()) {
            mViewHelper.postOnAnimation(mScrollRunnable);
        } else if (mTargetPosition != INVALID_POSITION) {
            // The first pass may have been an estimate; once the target is laid out the rest is exact.
            int remaining = distanceToTarget();
            if (remaining != 0) {
                startScroll(remaining);
            } else {
                mTargetPosition = INVALID_POSITION;
            }
        }
    }

    // Touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastMotionX = ev.getX();
                // A touch during a fling stops it and belongs to the list, not to an item.
                mIsBeingDragged = !mScroller.isFinished();
                mScroller.forceFinished(true);
                mTargetPosition = INVALID_POSITION;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDragging(ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
            default:
                break;
        }
        if (mIsBeingDragged) {
            trackVelocity(ev);
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null) {
            return false;
        }
        trackVelocity(ev);
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastMotionX = x;
                mScroller.forceFinished(true);
                mTargetPosition = INVALID_POSITION;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged && Math.abs(x - mDownX) > mTouchSlop) {
                    startDragging(x);
                }
                if (mIsBeingDragged) {
                    int dx = (int) (mLastMotionX - x);
                    // Only the whole pixels moved are used up, so slow drags still add up.
                    mLastMotionX -= dx;
                    scrollItemsBy(dx);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocity = (int) mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mMinimumVelocity) {
                        fling(velocity);
                    }
                } else {
                    performClickAt(x, ev.getY());
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
            default:
                break;
        }
        return true;
    }

    private void startDragging(float x) {
        mIsBeingDragged = true;
        mLastMotionX = x;
        // A vertical list around this one must not take the drag away.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void endTouch() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void performClickAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                int position = mFirstPosition + i;
                performItemClick(child, position, mAdapter.getItemId(position));
                return;
            }
        }
    }

    // Layout params carrying the view type, so a view goes back to the right recycler list.

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {

        int viewType;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Views that left the screen, kept per view type until the adapter is asked for an item of
     * that type again.
     */
    private class RecycleBin {

        private final List<List<View>> scrapByType = new ArrayList<List<View>>();

        View getScrap(int viewType) {
            if (viewType < 0 || viewType >= scrapByType.size()) {
                return null;
            }
            List<View> scrap = scrapByType.get(viewType);
            return scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
        }

        void addScrap(View view) {
            int viewType = ((LayoutParams) view.getLayoutParams()).viewType;
            // IGNORE_ITEM_VIEW_TYPE (negative) views are not reused.
            if (viewType < 0) {
                return;
            }
            while (scrapByType.size() <= viewType) {
                scrapByType.add(new ArrayList<View>());
            }
            scrapByType.get(viewType).add(view);
        }

        void clear() {
            scrapByType.clear();
        }
    }
}
