/*
 * Estimates the list's total content height and its vertical scroll offset from a table of item
 * start positions built from the adapter. computeScrollY fills the table, and getComputedScrollY
 * rebuilds it when the adapter count changes, then reads the first visible item's offset.
 */
package com.linecorp.selfiecon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class QuickReturnListView extends ListView {

    private boolean scrollIsComputed = false;
    private int mHeight;
    private int mItemCount;
    private int[] mItemOffsetY;
    private int mItemHeight = -1;

    public QuickReturnListView(Context context) {
        super(context);
    }

    public QuickReturnListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getListHeight() {
        return mHeight;
    }

    public void computeScrollY() {
        mHeight = 0;

        if (getAdapter() != null) {
            mItemCount = getAdapter().getCount();
            mItemOffsetY = new int[mItemCount];
            for (int i = 0; i < mItemCount; ++i) {
                // Example: in a five-item list where items 0 and 1 measure 100 and 80 and the last
                // measures 120, the middle two count as 80, so the offsets are 0, 100, 180, 260,
                // 340 and the height is 460.
                if (i < 2 || i == mItemCount-1) {
                    // only a few items are measured; the others reuse the last measured height
                    View view = getAdapter().getView(i, null, this);
                    view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    mItemHeight = view.getMeasuredHeight();
                }
                mItemOffsetY[i] = mHeight;
                mHeight += mItemHeight;
            }

            scrollIsComputed = true;
        }
    }

    public boolean scrollYIsComputed() {
        return scrollIsComputed;
    }

    public int getComputedScrollY() {
        int pos, nScrollY, nItemY;

        if (getAdapter().getCount() == 0) {
            return 0;
        }

        // mItemCount starts at 0, so the first call made while the adapter has items builds the
        // table here.
        if (getAdapter().getCount() != mItemCount) {
            computeScrollY();
        }

        pos = getFirstVisiblePosition();
        View view = getChildAt(0);
        if(view == null){
            return 0;
        }
        nItemY = view.getTop();

        // The scroll is the first visible item's offset minus its top, and the top is negative
        // when the item is partly scrolled off: an offset of 260 and a top of -30 give 290.
        nScrollY = mItemOffsetY[pos] - nItemY;

        return nScrollY;
    }



}
