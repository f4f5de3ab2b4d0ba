package com.linecorp.selfiecon.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.main.MainModel;
import com.linecorp.selfiecon.main.MainModel.MainPageType;

/**
 * Row of tabs over the main pager, one per page, which follows the pager: the selected tab shows
 * its pressed icon, an underline slides along under the tabs as the pages scroll, and the row
 * scrolls to keep the selected tab in the middle. Tapping a tab turns the pager to its page.
 *
 * Each tab is inflated from the custom tab layout, tagged with its MainPageType (so callers can
 * find it with findViewWithTag) and shows that page's icon in R.id.proto_main_tab_item_image_view.
 * Call setCustomTabView and setModel before setViewPager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final SlidingTabStrip tabStrip;

    private int tabViewLayoutId;
    private MainModel mainModel;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // A row narrower than this view still fills it.
        setFillViewport(true);

        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabView(int layoutResId) {
        tabViewLayoutId = layoutResId;
    }

    /**
     * Gives the page type of each position, which decides a tab's tag and icon.
     */
    public void setModel(MainModel mainModel) {
        this.mainModel = mainModel;
    }

    /**
     * Page changes are passed on to this listener; the tab layout itself occupies the pager's
     * listener slot.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPagerPageChangeListener = listener;
    }

    /**
     * Binds to the pager and makes one tab per page of its current adapter. Call again after the
     * page list changes.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        viewPager.setOnPageChangeListener(new InternalViewPagerListener());
        populateTabStrip();
    }

    public int getTabCount() {
        return tabStrip.getChildCount();
    }

    /**
     * Shows the pager's current page as the selected tab.
     */
    public void updateTabStrip() {
        selectTab(viewPager.getCurrentItem());
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = inflater.inflate(tabViewLayoutId, tabStrip, false);
            tabView.setTag(mainModel.getPageType(i));
            tabView.setOnClickListener(tabClickListener);
            tabStrip.addView(tabView);
        }
        selectTab(viewPager.getCurrentItem());
    }

    /**
     * Marks the tab selected and moves the underline and the row to it at once.
     */
    private void selectTab(int position) {
        updateTabIcons(position);
        tabStrip.onViewPagerPageChanged(position, 0f);
        scrollToTab(position, 0f);
    }

    private void updateTabIcons(int selectedPosition) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tabView = tabStrip.getChildAt(i);
            boolean selected = i == selectedPosition;
            tabView.setSelected(selected);
            ImageView icon = (ImageView) tabView.findViewById(R.id.proto_main_tab_item_image_view);
            icon.setImageResource(getTabIconResId((MainPageType) tabView.getTag(), selected));
        }
    }

    /**
     * Scrolls the row so that the point between tab position and the next one, positionOffset of
     * the way along, is in the middle of this view. HorizontalScrollView keeps it within the row.
     */
    private void scrollToTab(int position, float positionOffset) {
        // The pager may report a page the row has no tab for until setViewPager is called again.
        if (position >= tabStrip.getChildCount()) {
            return;
        }
        View tab = tabStrip.getChildAt(position);
        float center = tab.getLeft() + tab.getWidth() / 2f;
        if (positionOffset > 0f && position + 1 < tabStrip.getChildCount()) {
            View next = tabStrip.getChildAt(position + 1);
            float nextCenter = next.getLeft() + next.getWidth() / 2f;
            center += (nextCenter - center) * positionOffset;
        }
        scrollTo((int) (center - getWidth() / 2f), 0);
    }

    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    };

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            scrollToTab(position, positionOffset);

            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;

            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                // Changed from code without scrolling: nothing has moved the underline yet.
                selectTab(position);
            } else {
                // While scrolling, onPageScrolled moves the underline; only the icons change here.
                updateTabIcons(position);
            }

            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    private static int getTabIconResId(MainPageType pageType, boolean selected) {
        switch (pageType) {
            case HISTORY:
                return selected ? R.drawable.main_btn_icon_history_tap : R.drawable.main_btn_icon_history_nor;
            case FAVORITE:
                return selected ? R.drawable.main_btn_icon_favorite_tap : R.drawable.main_btn_icon_favorite_nor;
            case STICKER_SETS:
                return selected ? R.drawable.main_btn_icon_sticker_sets_tap : R.drawable.main_btn_icon_sticker_sets_nor;
            case LOVE:
                return selected ? R.drawable.main_btn_icon_love_tap : R.drawable.main_btn_icon_love_nor;
            case GOOD:
                return selected ? R.drawable.main_btn_icon_good_tap : R.drawable.main_btn_icon_good_nor;
            case HAPPY:
                return selected ? R.drawable.main_btn_icon_happy_tap : R.drawable.main_btn_icon_happy_nor;
            case ANGRY:
                return selected ? R.drawable.main_btn_icon_angry_tap : R.drawable.main_btn_icon_angry_nor;
            case SAD:
                return selected ? R.drawable.main_btn_icon_sad_tap : R.drawable.main_btn_icon_sad_nor;
            case AMAZING:
                return selected ? R.drawable.main_btn_icon_amazing_tap : R.drawable.main_btn_icon_amazing_nor;
            case KIDDING:
                return selected ? R.drawable.main_btn_icon_kidding_tap : R.drawable.main_btn_icon_kidding_nor;
            case SETTINGS:
            default:
                return selected ? R.drawable.main_btn_icon_settings_tap : R.drawable.main_btn_icon_settings_nor;
        }
    }

    /**
     * The tabs side by side, with the underline (R.drawable.main_tap_under, at its own height)
     * drawn along their bottom under the selected tab, or between two tabs while the pager moves.
     */
    private static class SlidingTabStrip extends LinearLayout {

        private final Drawable indicator;
        private int selectedPosition;
        private float selectionOffset;

        SlidingTabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setWillNotDraw(false);
            indicator = context.getResources().getDrawable(R.drawable.main_tap_under);
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (selectedPosition >= getChildCount()) {
                return;
            }
            View selectedTab = getChildAt(selectedPosition);
            float left = selectedTab.getLeft();
            float right = selectedTab.getRight();
            if (selectionOffset > 0f && selectedPosition + 1 < getChildCount()) {
                View nextTab = getChildAt(selectedPosition + 1);
                left += (nextTab.getLeft() - left) * selectionOffset;
                right += (nextTab.getRight() - right) * selectionOffset;
            }
            int height = getHeight();
            indicator.setBounds((int) left, height - indicator.getIntrinsicHeight(), (int) right, height);
            indicator.draw(canvas);
        }
    }
}
