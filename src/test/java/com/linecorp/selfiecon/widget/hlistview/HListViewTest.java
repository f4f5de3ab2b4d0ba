/*
 * Tests HListView's layout, drag scrolling and tap reporting. It uses a 20-item adapter of 100-px
 * TextViews in a list measured and laid out at 350 × 80 px without a window. Touches are built as
 * MotionEvents at y 40 with explicit times and dispatched straight to the list.
 */
package com.linecorp.selfiecon.widget.hlistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HListViewTest {

    /**
     * 350 / 100 = 3.5, so four items are at least partly visible at the start.
     */
    private static final int ITEM_WIDTH = 100;
    private static final int LIST_WIDTH = 350;

    /** 20 items, each a TextView 100 px wide showing its position. */
    private static class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 20;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view keeps its layout params, but its text is set on every call because
            // it may have shown another position.
            TextView view = (TextView) convertView;
            if (view == null) {
                view = new TextView(parent.getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(ITEM_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            view.setText(String.valueOf(position));
            return view;
        }
    }

    private HListView list;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        list = new HListView(context);
        list.setAdapter(new ItemAdapter());
        // Measuring and laying out directly fills in the children during setUp, so no activity is
        // needed.
        list.measure(MeasureSpec.makeMeasureSpec(LIST_WIDTH, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        list.layout(0, 0, LIST_WIDTH, 80);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private void touch(int action, float x, long time) {
        // The down time is 0, the event time is given, y is the middle of the 80-px height, and
        // the meta state is 0. The event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, 40, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void laysOutVisibleItemsWhileScrolling() {
        // Items 0..3 cover 350 px; the fourth is cut off.
        assertEquals(4, list.getChildCount());
        assertEquals(0, list.getFirstVisiblePosition());
        assertEquals(3, list.getLastVisiblePosition());
        assertEquals(ITEM_WIDTH, list.getChildAt(1).getLeft());
        assertEquals("1", text(list.getChildAt(1)));
        assertEquals(80, list.getChildAt(1).getHeight());

        // Drag 200 px to the left (the first move only passes the touch slop).
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 300, now);
        touch(MotionEvent.ACTION_MOVE, 250, now + 10);
        touch(MotionEvent.ACTION_MOVE, 50, now + 20);
        touch(MotionEvent.ACTION_UP, 50, now + 1000);

        // A 200-px scroll puts items 0 and 1 off the left edge and item 2 at 0..100. Items 3, 4
        // and 5 then lie at 100, 200 and 300, and item 5 is cut at 350.
        assertEquals(2, list.getFirstVisiblePosition());
        assertEquals(0, list.getChildAt(0).getLeft());
        assertEquals("2", text(list.getChildAt(0)));
        assertEquals(5, list.getLastVisiblePosition());
        assertEquals(4, list.getChildCount());

        // A drag far past the end stops with the last item at the right edge.
        touch(MotionEvent.ACTION_DOWN, 340, now + 2000);
        touch(MotionEvent.ACTION_MOVE, 300, now + 2010);
        // The content is 20 × 100 = 2000 px wide, so scrolling stops at 2000 − 350 = 1650 px. That
        // puts item 19 at 250..350 and item 16 at -50..50, which is still four children.
        touch(MotionEvent.ACTION_MOVE, -5000, now + 2020);
        touch(MotionEvent.ACTION_UP, -5000, now + 3000);

        assertEquals(19, list.getLastVisiblePosition());
        assertEquals(LIST_WIDTH, list.getChildAt(list.getChildCount() - 1).getRight());
        assertEquals("19", text(list.getChildAt(list.getChildCount() - 1)));
    }

    @Test
    public void reportsTheTappedItem() {
        final int[] clicked = {-1};
        final View[] clickedView = {null};
        // AdapterView is not imported here, so this is the one in this package. The arrays let the
        // anonymous listener hand back its arguments.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicked[0] = position;
                clickedView[0] = view;
            }
        });

        long now = SystemClock.uptimeMillis();
        // x 150 lies in item 1 (100..200), and the lift comes 50 ms later with no move, so it
        // counts as a tap. With item 0 first visible, item 1 is also child 1.
        touch(MotionEvent.ACTION_DOWN, 150, now);
        touch(MotionEvent.ACTION_UP, 150, now + 50);

        assertEquals(1, clicked[0]);
        assertSame(list.getChildAt(1), clickedView[0]);
    }
}
