/*
 * Checks that the tab layout selects the tab of the pager's current page. An activity holds the
 * tabs above a three-page ViewPager, and a MainModel lists LOVE, GOOD and HAPPY. Once wired, the
 * tabs are found by their page-type tag. LOVE must be selected at the start and HAPPY after the
 * pager moves to page 2. A page-change listener given to the tabs must still be told the new page.
 */
package com.linecorp.selfiecon.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.main.MainModel;
import com.linecorp.selfiecon.main.MainModel.MainPageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SlidingTabLayoutTest {

    /** Three empty pages. */
    private static class PlainPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Three pages, one for each page type the test adds to the model.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's view is also its key object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = new View(container.getContext());
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Test
    public void selectedTabFollowsThePager() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainModel model = new MainModel(activity, new Bundle());
        // The three page types match the adapter's three pages; the test later finds each tab by
        // its type as a view tag.
        model.getMainPageList().addAll(Arrays.asList(MainPageType.LOVE, MainPageType.GOOD, MainPageType.HAPPY));

        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PlainPagerAdapter());
        SlidingTabLayout tabs = new SlidingTabLayout(activity, null);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Fixed heights give both views a size once the activity lays out.
        root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        activity.setContentView(root);

        final int[] forwarded = {-1};
        tabs.setCustomTabView(R.layout.main_tab_horizontal_list_item);
        tabs.setModel(model);
        tabs.setViewPager(pager);
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                forwarded[0] = position;
            }
        });
        // Idling runs the layout and posted work before the first assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, tabs.getTabCount());
        assertTrue(tabs.findViewWithTag(MainPageType.LOVE).isSelected());
        assertFalse(tabs.findViewWithTag(MainPageType.HAPPY).isSelected());

        // false moves without a scroll animation, so the selection changes before the assertions
        // run.
        pager.setCurrentItem(2, false);

        assertTrue(tabs.findViewWithTag(MainPageType.HAPPY).isSelected());
        assertFalse(tabs.findViewWithTag(MainPageType.LOVE).isSelected());
        // The caller's listener still hears the page change.
        assertEquals(2, forwarded[0]);
    }
}
