package com.linecorp.selfiecon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.linecorp.selfiecon.widget.hlistview.HListView;

/**
 * A horizontal list that is an android.widget.AdapterView, for callers that use the platform's
 * listener types. The layout, scrolling and recycling are an HListView's, held as the only child
 * and filling this view inside its padding; its item taps are reported as this view's.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private final HListView list;
    private ListAdapter adapter;

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new HListView(context);
        list.setOnItemClickListener(new HListView.OnItemClickListener() {
            @Override
            public void onItemClick(com.linecorp.selfiecon.widget.hlistview.AdapterView<?> parent, View view, int position, long id) {
                performItemClick(view, position, id);
            }
        });
        addViewInLayout(list, 0, generateDefaultLayoutParams(), true);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        list.setAdapter(adapter);
    }

    /**
     * No item is ever selected in this list.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls the item at position to the left edge.
     */
    @Override
    public void setSelection(int position) {
        list.smoothScrollToPositionFromLeft(position, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        list.measure(getChildMeasureSpec(widthMeasureSpec, horizontalPadding, LayoutParams.MATCH_PARENT),
                getChildMeasureSpec(heightMeasureSpec, verticalPadding, LayoutParams.MATCH_PARENT));
        setMeasuredDimension(resolveSize(list.getMeasuredWidth() + horizontalPadding, widthMeasureSpec),
                resolveSize(list.getMeasuredHeight() + verticalPadding, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        list.layout(getPaddingLeft(), getPaddingTop(), right - left - getPaddingRight(), bottom - top - getPaddingBottom());
    }
}
