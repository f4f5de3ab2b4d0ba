/*
 * Adapts a GalleryListContainer of rows (an optional favorites pager row, date headers and
 * four-column sticker rows) to list views for the gallery list, and keeps that list's selection
 * state in step with the favorites pager. getView maps each list position to a container row,
 * skipping container row 0 while favorites exist but are hidden, then builds or recycles a row
 * view through a ViewHolder stored under R.id.gallery_item_view_tag. The selectList is shared with
 * the caller and with GalleryFavoriteAdapter, so selecting, counting and header labels all read
 * the same list. Visibility flags set by the setters take effect only on the next getView, where
 * one-shot animations may run.
 */
package com.linecorp.lineselfie.android.gallery.controller;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.gallery.GalleryFavoriteViewPager;
import com.linecorp.lineselfie.android.gallery.GalleryListView;
import com.linecorp.lineselfie.android.gallery.model.GalleryListContainer;
import com.linecorp.lineselfie.android.gallery.model.GalleryListContainer.GalleryRow;
import com.linecorp.lineselfie.android.gallery.model.GalleryListContainer.GalleryRowType;
import com.linecorp.lineselfie.android.gallery.model.StickerSelectInfo;
import com.linecorp.lineselfie.android.helper.ScreenSizeHelper;
import com.linecorp.lineselfie.android.helper.TouchHelper;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.model.save.SaveInfo;
import com.linecorp.lineselfie.android.resource.helper.ResourceHelper;
import com.linecorp.lineselfie.android.widget.AnimationButton;
import com.linecorp.lineselfie.android.widget.CircularViewPager;
import com.linecorp.lineselfie.android.widget.ResizeAnimation;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.commons.lang.LogObject;

public class GalleryAdapter extends BaseAdapter {

    /**
     * Constants
     */
    public final static int COLUMN_NUM = 4;

    // Tags
    public final static String STICKER_LIST_VIEW = "stickerListView";
    /**
     * Tag prefixes for the same sticker in the two views. A list cell is tagged STICKER_LIST_VIEW
     * plus the sticker id, so swapping the prefix finds the matching view in the other container.
     */
    public final static String FAVORITE_VIEW_PAGER = "favoriteViewPager";

    /**
     * Duration in milliseconds of the height animation that opens the favorites row.
     */
    private final static long VIEW_PAGER_RESIZE_DURATION = 350;

    private static final LogObject LOG = new LogObject("g-migrator");

    /**
     * Supplies resources, the layout inflater and the UI thread that the migration callback posts
     * to.
     */
    private Activity owner;
    private GalleryListContainer listContainer;
    /**
     * Starts in NORMAL mode. Leaving any select mode clears selectList, and the mode also decides
     * checkbox and button visibility.
     */
    private GalleryController.GallerySelectMode selectMode =
            GalleryController.GallerySelectMode.NORMAL;
    /**
     * Width in pixels of one square sticker cell, fixed at construction. The favorites pager
     * height is derived from it as well.
     */
    private final int itemWidth;
    private View.OnClickListener stickerClicklistener;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener dateClickListener;
    /**
     * Selected stickers, shared by reference with the caller and with favoriteAdapter. Membership
     * is tested by building a new StickerSelectInfo and calling contains, so matching depends on
     * that class's equality.
     */
    private final ArrayList<StickerSelectInfo> selectList;
    private LayoutInflater inflater;

    /**
     * The single favorites pager, created the first time the favorites row is inflated. It stays
     * null until then, so methods that use it either check for null or need that row to exist.
     */
    private GalleryFavoriteViewPager favoriteViewPager;
    private GalleryFavoriteAdapter favoriteAdapter;

    /**
     * Visibility flags read during getView/getCount. Changing them has no effect until the list is
     * redrawn.
     */
    private boolean showFirstHeader = false;
    private boolean showFavorite = false;
    private boolean isEmptyItemShow = false;

    /**
     * Root view of the favorites row as last bound. It is null until getFavoriteLayout runs, which
     * is why updatePageIndicator is only called after it is set.
     */
    private View favoriteLayout;
    /**
     * Header row views keyed by container position, so updateHeadersOnSelect can relabel headers
     * without a full data refresh.
     */
    private Map<Integer, View> headerViewHash = new HashMap<Integer, View>();

    /**
     * One-shot flags: each animation runs once when its flag is true, then clears it.
     */
    private boolean isFirstHeaderAnimatable = false;
    private boolean isFavoriteAnimatable = false;

    public GalleryAdapter(Activity owner,
            GalleryListContainer listContainer,
            ArrayList<StickerSelectInfo> selectList) {
        super();

        this.owner = owner;
        this.listContainer = listContainer;

        // Item width
        int screenWidth = ScreenSizeHelper.getScreenSize(owner).width;
        Resources r = owner.getResources();
        float margin = r.getDimension(R.dimen.gallery_margin);
        // Splits the screen width, minus a margin on each side, into COLUMN_NUM equal cells. For
        // example, 1080 px with a 12 px margin gives (1080 - 24) / 4 = 264 px per cell, truncated
        // to an int.
        this.itemWidth = (int) ((screenWidth - margin * 2.0f) / COLUMN_NUM);

        this.selectList = selectList;
        // The favorites pager adapter gets the same container, cell width and selection list, so
        // both views show one shared selection state.
        this.favoriteAdapter = new GalleryFavoriteAdapter(
                owner, listContainer, itemWidth, selectList);
        this.inflater = LayoutInflater.from(owner);
    }

    /**
     * Swaps the data source for both adapters. Views are not refreshed here.
     */
    public void setGalleryListContainer(GalleryListContainer listContainer) {
        this.listContainer = listContainer;
        this.favoriteAdapter.setGalleryListContainer(listContainer);
    }

    /**
     * The same click and long-click listeners are passed to the favorites adapter, so cells in
     * both views report to the same handlers. dateClickListener is used for the header select-all
     * buttons.
     */
    public void setOnClickListeners(
            View.OnClickListener stickerClicklistener,
            View.OnLongClickListener longClickListener,
            View.OnClickListener dateClickListener) {
        this.stickerClicklistener = stickerClicklistener;
        this.longClickListener = longClickListener;
        this.dateClickListener = dateClickListener;
        this.favoriteAdapter.setOnClickListeners(
                stickerClicklistener, longClickListener);
    }

    public void setSelectMode(
            GalleryController.GallerySelectMode selectMode) {

        // Selections only survive while a select mode is active. Switching back to a normal mode
        // empties the shared list, and the favorite adapter sees this too.
        if (!selectMode.isSelectMode()) {
            selectList.clear();
        }

        this.selectMode = selectMode;
        this.favoriteAdapter.setSelectMode(selectMode);
    }

    public GalleryListContainer getListContainer() {
        return listContainer;
    }

    /**
     * Controls whether empty trailing cells show the empty-data image or stay invisible, then
     * redraws.
     */
    public void showEmptyItem(boolean isEmptyItemShow) {
        this.isEmptyItemShow = isEmptyItemShow;
        notifyDataSetChanged();
    }

    public int getFavoriteItemCount() {
        return listContainer.getFavoriteItemCount();
    }

    /**
     * Counts selected stickers whose saved data is not marked favorite, whichever view they were
     * selected from.
     */
    public int getSelectedNotFavoriteCount() {
        int result = 0;

        for (StickerSelectInfo item : selectList) {
            if (!item.getStickerInfo().getSaveInfo().isFavorite) {
                result++;
            }
        }

        return result;
    }

    /**
     * Checks the sticker's saved favorite flag. This differs from isNotFromFavoriteSelected, which
     * checks the view the selection came from.
     */
    public boolean isFavoriteSelected() {
        for (StickerSelectInfo item : selectList) {
            if (item.getStickerInfo().getSaveInfo().isFavorite) {
                return true;
            }
        }
        return false;
    }

    public boolean isNotFromFavoriteSelected() {
        for (StickerSelectInfo item : selectList) {
            if (!item.isFromFavorite()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 before the favorites row has been built.
     */
    public int getFavoriteLayoutHeight() {
        return favoriteLayout == null ? 0 : favoriteLayout.getHeight();
    }

    @Override
    public int getCount() {
        // One row is hidden when favorites exist but showFavorite is false. For example, 10
        // container rows with hidden favorites give a count of 9.
        if (listContainer.isFavoriteEmpty() || showFavorite) {
            return listContainer.getCount();
        }
        return listContainer.getCount() - 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per row type enum value. getItemViewType returns the ordinal, so recycled
        // views are only reused for rows of the same type.
        return GalleryListContainer.GalleryRowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Applies the same one-row shift as getView, so the type reported matches the row that is
        // actually drawn.
        if (!listContainer.isFavoriteEmpty() && !showFavorite) {
            ++position;
        }
        GalleryRow galleryRow = listContainer.get(position);
        return galleryRow.rowType.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Adapter positions are converted to container positions here. The sub-builders therefore
        // receive container positions, and updateGalleryRowView converts back when it needs
        // adapter positions.
        if (!listContainer.isFavoriteEmpty() && !showFavorite) {
            ++position;
        }
        GalleryRow galleryRow = listContainer.get(position);

        View view;
        if (galleryRow.rowType == GalleryRowType.STICKERS) {
            view = getStickerView(position, galleryRow, convertView, parent);
        } else if (galleryRow.rowType == GalleryRowType.FAVORITE_LAYOUT) {
            view = getFavoriteLayout(
                    position, galleryRow, convertView, parent);
        } else {
            view = getHeaderView(position, galleryRow, convertView, parent);
        }

        return view;
    }

    /**
     * Builds the favorites row. The pager, its page-change listener and its height are set up only
     * when the row is inflated, and later binds just refresh the button, indicator dots and header
     * text.
     */
    private View getFavoriteLayout(
            int position, GalleryRow galleryRow,
            View convertView, ViewGroup parent) {

        ViewHolder holder =
                null;

        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.selfie_gallery_favorite_layout, parent, false);

            holder = new ViewHolder();
            convertView.setTag(R.id.gallery_item_view_tag, holder);

            favoriteViewPager = (GalleryFavoriteViewPager) convertView
                    .findViewById(R.id.gallery_favorite_viewpager);
            favoriteViewPager.setAdapter(favoriteAdapter);

            // Redraws the dot indicator each time a page is selected. It reads the pager's current
            // item instead of the callback argument.
            favoriteViewPager.setOnPageChangeListener(
                    new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageSelected(int position) {
                            int position2 = favoriteViewPager.getCurrentItem();
                            updatePageIndicator(position2);
                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset,
                                int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });

            // Update layout
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) favoriteViewPager.getLayoutParams();
            // Sizes the pager to two cell rows plus its top margin. For example, with 264 px cells
            // and a 20 px margin the height is 548 px.
            lp.height = (int) (itemWidth * 2 +
                    owner.getResources().getDimension(
                    R.dimen.gallery_favorite_pager_top_margin));

            // Find Favorite header layout
            holder.dateButton = (Button) convertView
                    .findViewById(R.id.favorite_select_all_button);
            holder.countText = (TextView) convertView
                    .findViewById(R.id.favorite_count_text);
            holder.headerTextView = (TextView) convertView
                    .findViewById(R.id.favorite_text);

        } else {
            holder = (ViewHolder) convertView.getTag(R.id.gallery_item_view_tag);
        }

        // Stored for getFavoriteLayoutHeight, updatePageIndicator, updateFavoriteHeader() and the
        // open animation.
        favoriteLayout = convertView;

        // The select-all button for favorites is shown only in select mode. onFavoriteDateClick is
        // the matching toggle logic.
        holder.dateButton.setOnClickListener(dateClickListener);
        holder.dateButton.setVisibility(
                selectMode.isSelectMode() ? View.VISIBLE : View.GONE);
        holder.isFavorite = true;
        updatePageIndicator(favoriteViewPager.getCurrentItem());
        updateFavoriteHeader(holder);

        // The open animation runs only when favorites are shown and the one-shot flag is set.
        if (showFavorite) {
            runFavoriteLayoutAnimation(favoriteLayout);
        }

        return convertView;
    }

    /**
     * Rebuilds the dot row from scratch, one dot per favorites page, highlighting the dot whose
     * index equals position.
     */
    private void updatePageIndicator(int position) {
        LinearLayout indicatorLayout = (LinearLayout) favoriteLayout
                .findViewById(R.id.gallery_favorite_page_indicator);
        int max = favoriteAdapter.getCount();

        indicatorLayout.removeAllViews();
        for (int i = 0; i < max; i++) {
            indicatorLayout.addView(makePageIndicatorDot(position == i));
        }
    }

    private ImageView makePageIndicatorDot(boolean isSelected) {
        ImageView dot = new ImageView(owner);
        dot.setImageResource(isSelected ?
                R.drawable.line_page_icon_01 : R.drawable.line_page_icon_03);

        // Padding
        float density = owner.getResources().getDisplayMetrics().density;
        // Pads each dot by 4.5 dp left and right and 1.5 dp on top, converted to pixels. At
        // density 2.0 this gives 9, 3, 9 and 0 px.
        dot.setPadding((int) (4.5f * density), (int) (1.5f * density),
                (int) (4.5f * density), 0);

        return dot;
    }

    public View getHeaderView(
            int position, GalleryRow galleryRow,
            View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // When favorites exist, container row 0 is the favorites row, so the first date header
        // sits at row 1 instead of row 0.
        boolean isFirstHeader = listContainer.isFavoriteEmpty() ?
                position == 0 : position == 1;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.selfie_gallery_date_layout, null);

            holder.dateLayout = convertView.findViewById(R.id.date_layout);

            holder.countText = (TextView) convertView.findViewById(R.id.date_count_text);
            holder.headerTextView = (TextView) convertView.findViewById(R.id.date_text);
            holder.dateButton = (Button) convertView.findViewById(R.id.date_button);
            holder.dateArrow = convertView.findViewById(R.id.date_arrow);
            // The holder's header kind is fixed when the view is inflated. Later binds of a
            // recycled view keep that value.
            holder.rowType = isFirstHeader ?
                    GalleryRowType.FIRST_HEADER : GalleryRowType.HEADER;

            convertView.setTag(R.id.gallery_item_view_tag, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.gallery_item_view_tag);
        }

        // The first header may animate between its full date bar and a collapsed arrow. Other
        // headers only get their visibility set.
        if (isFirstHeader) {
            runFirstHeaderAnimation(holder);
        } else {
            setHeaderVisibility(holder);
        }

        // UpdateView
        holder.dateButton.setOnClickListener(dateClickListener);
        // The position is stored so updateSingleHeader can look up this header's row again later
        // from updateHeadersOnSelect.
        holder.stickerInfoList = galleryRow.itemList;
        holder.position = position;
        updateSingleHeader(holder);

        /**
         * Header views are updated manually by updateHeadersOnSelect().
         * So Views are cached in hash map.
         */
        headerViewHash.remove(position);
        headerViewHash.put(position, convertView);

        return convertView;
    }

    /**
     * Re-inflates the current favorites page and its two neighbours so their checkboxes and images
     * reflect the current data. Page views are found by tags built from getSuperCurrentItem, while
     * data indexes come from getCurrentItem. It does nothing before the pager exists or when there
     * are no favorites.
     */
    public void updateViewPager() {
        if (favoriteViewPager == null || getFavoriteItemCount() == 0) {
            return;
        }

        favoriteAdapter.inflateItem(
                favoriteViewPager.findViewWithTag(
                        favoriteViewPager.getSuperCurrentItem()),
                favoriteViewPager.getCurrentItem());

        favoriteAdapter.inflateItem(
                favoriteViewPager.findViewWithTag(
                        favoriteViewPager.getSuperCurrentItem() + 1),
                favoriteViewPager.getCurrentItem() + 1);

        favoriteAdapter.inflateItem(
                favoriteViewPager.findViewWithTag(
                        favoriteViewPager.getSuperCurrentItem() - 1),
                favoriteViewPager.getCurrentItem() - 1);
    }

    /**
     * Mirrors a checkbox change into the other view. For example, tag "favoriteViewPager42"
     * becomes "stickerListView42", which matches the list cell tagged at bind time. Nothing
     * changes if that cell is not currently on screen.
     */
    public void updateCheckBoxOnSelect(
            GalleryListView galleryListView,
            String tag, boolean isSelect) {

        boolean isFavoriteViewPager = tag.contains(FAVORITE_VIEW_PAGER);

        String targetTag = isFavoriteViewPager ?
                tag.replace(FAVORITE_VIEW_PAGER, STICKER_LIST_VIEW) :
                tag.replace(STICKER_LIST_VIEW, FAVORITE_VIEW_PAGER);

        View targetView = galleryListView.findViewWithTag(targetTag);

        if (targetView != null) {
            ImageView checkBox = (ImageView) targetView
                    .findViewById(R.id.gallery_item_checkbox);
            checkBox.setImageResource(isSelect ?
                    R.drawable.gallery_select_01 :
                    R.drawable.gallery_select_03);
        }
    }

    /**
     * Relabels every cached header from the current selectList. A recycled view may stay in the
     * map under earlier positions too, and each update goes through the holder's current position.
     */
    public void updateHeadersOnSelect() {
        Collection<View> headerViews = headerViewHash.values();

        for (View view : headerViews) {
            ViewHolder holder =
                    (ViewHolder) view.getTag(R.id.gallery_item_view_tag);
            updateSingleHeader(holder);
        }
    }

    /**
     * Toggles selection of all favorite stickers. The first pass decides whether every one is
     * already selected (its break only leaves the inner row loop). The second pass then removes
     * them all or adds the missing ones. Entries are built with the from-favorite flag true, and
     * only selectList changes here.
     */
    public void onFavoriteDateClick() {
        if (!listContainer.isFavoriteEmpty()) {
            boolean isDateSelected = true;

            for (int i = 0; i < listContainer.getFavoriteCount(); i++) {
                GalleryRow galleryRow =
                        listContainer.getFavorite(i);

                if (galleryRow != null) {
                    for (StickerInfo stickerInfo : galleryRow.itemList) {
                        StickerSelectInfo stickerSelectInfo =
                                new StickerSelectInfo(stickerInfo, true);
                        if (!selectList.contains(stickerSelectInfo)) {
                            isDateSelected = false;
                            break;
                        }
                    }
                }
            }

            for (int i = 0; i < listContainer.getFavoriteCount(); i++) {
                GalleryRow galleryRow =
                        listContainer.getFavorite(i);

                if (galleryRow != null) {
                    for (StickerInfo stickerInfo : galleryRow.itemList) {
                        StickerSelectInfo stickerSelectInfo =
                                new StickerSelectInfo(stickerInfo, true);

                        if (isDateSelected) {
                            selectList.remove(stickerSelectInfo);
                        } else {
                            if (!selectList.contains(stickerSelectInfo)) {
                                selectList.add(stickerSelectInfo);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Relabels the favorites header from outside a bind, using the holder stored on the favorites
     * row. It does nothing before that row exists.
     */
    public void updateFavoriteHeader() {
        if (favoriteLayout != null) {
            updateFavoriteHeader(
                    (ViewHolder) favoriteLayout.getTag(
                            R.id.gallery_item_view_tag));
        }
    }

    /**
     * Counts all favorite stickers and how many are selected across every favorite row. It shows
     * the selected count in select mode and the total otherwise, and labels the button deselect
     * only when every favorite is selected. Nothing is updated when there are no favorite rows.
     */
    private void updateFavoriteHeader(ViewHolder holder) {

        int rowCount = listContainer.getFavoriteCount();

        if (rowCount != 0) {
            boolean isDateSelected = true;
            int stickerCount = 0;
            int selectedCount = 0;

            for (int i = 0; i < rowCount; i++) {
                GalleryRow galleryRow = listContainer.getFavorite(i);
                for (StickerInfo stickerInfo : galleryRow.itemList) {
                    stickerCount++;
                    StickerSelectInfo stickerSelectInfo = new StickerSelectInfo(stickerInfo, true);

                    if (!selectList.contains(stickerSelectInfo)) {
                        isDateSelected = false;
                    } else {
                        selectedCount++;
                    }
                }
            }

            // Set holder
            holder.countText.setText(selectMode.isSelectMode() ?
                    (selectedCount + "") : (stickerCount + ""));
            // The count is drawn in a second color only outside select mode and only when the
            // total is exactly 40.
            holder.countText.setTextColor(Color.parseColor(
                        selectMode.isSelectMode() || stickerCount != 40 ?
                        "#999999" : "#ff3e34"));

            holder.headerTextView.setText(R.string.Favorite);

            Resources resources = owner.getResources();
            String selectString = isDateSelected ? resources.getString(R.string.deselect)
                                                 : resources.getString(R.string.select_all);
            holder.dateButton.setText(selectString);
        }
    }

    /**
     * Recomputes one date header from its row's stickers, matching them against list-origin
     * selections (flag false). The range check skips holders whose stored position is past the end
     * of the container, which would otherwise make get fail.
     */
    private void updateSingleHeader(ViewHolder holder) {
        int rowCount = listContainer.getCount();

        if (rowCount != 0 &&
                // Sometimes rowCount is 2, but position is 2
                rowCount > holder.position) {

            GalleryRow galleryRow = listContainer.get(holder.position);

            boolean isDateSelected = true;
            int stickerCount = 0;
            int selectedCount = 0;

            for (StickerInfo stickerInfo : galleryRow.itemList) {
                stickerCount++;
                StickerSelectInfo stickerSelectInfo =
                        new StickerSelectInfo(stickerInfo, false);
                if (!selectList.contains(stickerSelectInfo)) {
                    isDateSelected = false;
                } else {
                    selectedCount++;
                }
            }

            // Set holder
            holder.countText.setText(selectMode.isSelectMode() ?
                    (selectedCount + "") : "");

            String titleText = galleryRow.dateString;
            // In select mode the date title gets the select string appended after a space.
            if (selectMode.isSelectMode()) {
                titleText += " " + ResourceHelper.getStringById(R.string.select);
            }
            holder.headerTextView.setText(titleText);

            Resources resources = owner.getResources();
            String selectString =
                    isDateSelected ? resources.getString(R.string.deselect) :
                                     resources.getString(R.string.select_all);
            holder.dateButton.setText(selectString);
        }
    }

    /**
     * Three cases. While showFirstHeader is set, every header shows its date bar. Otherwise a
     * header inflated as the first header collapses to the arrow with its date bar gone. Any other
     * header shows its date bar. The button is visible only in select mode and otherwise stays
     * INVISIBLE, so it still takes space.
     */
    public void setHeaderVisibility(ViewHolder holder) {
        if (showFirstHeader) {
            holder.dateLayout.setVisibility(View.VISIBLE);
            holder.dateArrow.setVisibility(View.GONE);
            holder.dateButton.setVisibility(
                    selectMode.isSelectMode() ? View.VISIBLE : View.INVISIBLE);

        } else if (holder.rowType == GalleryRowType.FIRST_HEADER) {
            holder.dateLayout.setVisibility(View.GONE);
            holder.dateArrow.setVisibility(View.VISIBLE);
            holder.dateButton.setVisibility(View.INVISIBLE);

        } else {
            holder.dateLayout.setVisibility(View.VISIBLE);
            holder.dateArrow.setVisibility(View.GONE);
            holder.dateButton.setVisibility(
                    selectMode.isSelectMode() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Runs at most once per setFirstHeaderVisibility(true, true) call. When showing, the date bar
     * fades in over 150 ms while the arrow fades out. When hiding, the date bar fade takes 0 ms
     * and the arrow fades in over 150 ms. Final visibility is then set directly.
     */
    private void runFirstHeaderAnimation(final ViewHolder holder) {

        if (!isFirstHeaderAnimatable) {
            setHeaderVisibility(holder);
            return;
        }

        isFirstHeaderAnimatable = false;

        AlphaAnimation disappear = new AlphaAnimation(1.0f, 0.0f);
        disappear.setDuration(showFirstHeader ?
                150 : 0);
        AlphaAnimation appear = new AlphaAnimation(0.0f, 1.0f);
        appear.setDuration(150);

        holder.dateLayout.startAnimation(showFirstHeader ? appear : disappear);
        holder.dateArrow.startAnimation(showFirstHeader ? disappear : appear);

        // Update visibility
        setHeaderVisibility(holder);
    }

    /**
     * A fresh view gets its cells wired into the holder once. Recycled views reuse those cell
     * lists, and every bind restyles all cells.
     */
    public View getStickerView(
            int position, GalleryRow galleryRow,
            View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();

            // Inflate!
            convertView = inflateGalleryItemView(holder);

        } else {
            holder = (ViewHolder) convertView.getTag(R.id.gallery_item_view_tag);
        }

        // Update row views
        updateGalleryRowView(
                convertView, position, galleryRow, holder);

        return convertView;
    }

    /**
     * Expects the row layout's first COLUMN_NUM children to be RelativeLayouts inside a
     * LinearLayout, which the casts require. Each is made a square of itemWidth, and its image,
     * progress bar and checkbox are appended to the holder lists in column order.
     */
    private View inflateGalleryItemView(ViewHolder holder) {

        View convertView =
                inflater.inflate(R.layout.selfie_gallery_item_layout, null);

        // Make holder and set view style
        for (int i = 0; i < COLUMN_NUM; i++) {
            // Locate RelativeLayout
            RelativeLayout relativeLayout =
                    (RelativeLayout) ((ViewGroup) convertView).getChildAt(i);

            // Set size
            LinearLayout.LayoutParams layoutParam =
                    (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
            layoutParam.width = itemWidth;
            layoutParam.height = layoutParam.width;
            relativeLayout.setLayoutParams(layoutParam);

            ImageView imageView = (ImageView) relativeLayout
                    .findViewById(R.id.gallery_thumb_image);
            ProgressBar progressBar = (ProgressBar) relativeLayout
                    .findViewById(R.id.gallery_migration_loading);

            AnimationButton checkBox =
                    (AnimationButton) relativeLayout.findViewById(R.id.gallery_item_checkbox);
            // Direct touch is turned off because touches reach the checkbox through
            // onCheckBoxTouchListener on the cell.
            checkBox.setDirectTouch(false);

            // Add to List
            holder.itemLayoutList.add(relativeLayout);
            holder.imageViewList.add(imageView);
            holder.checkBoxList.add(checkBox);
            holder.migrationProgressList.add(progressBar);
        }

        convertView.setTag(R.id.gallery_item_view_tag, holder);

        return convertView;
    }

    private void updateGalleryRowView(
            View convertView, int position, GalleryRow galleryRow, ViewHolder holder) {

        // position is a container position here. index converts it back to the adapter position
        // for getCount and getItemViewType, which apply the shift again themselves.
        int index = position;
        if (!listContainer.isFavoriteEmpty() && !showFavorite) {
            --index;
        }

        // Set gap
        boolean setBottomGap = index == (getCount() - 1);
        // Top padding is added only when the previous row is a header, and bottom padding only on
        // the last adapter row, so margins appear at section edges.
        boolean setTopGap = getItemViewType(index - 1) ==
                GalleryRowType.HEADER.ordinal() ||
                getItemViewType(index - 1) ==
                GalleryRowType.FIRST_HEADER.ordinal();

        int gap = (int) ResourceHelper.getDimension(R.dimen.gallery_margin);
        convertView.setPadding(
                gap,
                setTopGap ? gap : 0,
                gap,
                setBottomGap ? gap : 0);

        // Clear when invoked by notifyDataSetChanged()
        holder.stickerInfoList.clear();

        // Rows may hold fewer than COLUMN_NUM stickers. For example, with 3 stickers, columns 0–2
        // are filled and column 3 is treated as empty.
        List<StickerInfo> stickerInfoList = galleryRow.itemList;

        holder.position = position;
        holder.rowType = GalleryRowType.STICKERS;
        holder.isFavorite = false;

        // Restyle row layout
        for (int i = 0; i < COLUMN_NUM; i++) {
            RelativeLayout itemLayout = holder.itemLayoutList.get(i);
            ImageView imageView = holder.imageViewList.get(i);
            AnimationButton checkBox = holder.checkBoxList.get(i);

            boolean isEmpty = (stickerInfoList.isEmpty() || stickerInfoList.size() < i + 1);

            // Empty cells lose every listener so they cannot be clicked or selected. Filled cells
            // get the shared click, long-click and touch handlers.
            itemLayout.setOnClickListener(isEmpty ? null : stickerClicklistener);
            itemLayout.setOnLongClickListener(isEmpty ? null : longClickListener);
            itemLayout.setOnTouchListener(isEmpty ? null : onCheckBoxTouchListener);
            checkBox.setVisibility(selectMode.isSelectMode() && !isEmpty ? View.VISIBLE : View.GONE);

            if (isEmpty) {
                // No sticker list
                ImageLoader imageLoader = SelfieImageLoader.getInstance(
                        SelfieImageLoader.ImageLoaderType.PNG_RESOURCE);
                // Any pending image load into the reused ImageView is cancelled so a late result
                // cannot replace the empty-data image.
                imageLoader.cancelDisplayTask(imageView);

                imageView.setVisibility(isEmptyItemShow ? View.VISIBLE : View.INVISIBLE);
                imageView.setImageResource(R.drawable.gallery_list_emptydata);

            } else {

                StickerInfo stickerInfo = stickerInfoList.get(i);
                // The holder's list was cleared above and columns are filled in order, so index i
                // is always the next free slot.
                holder.stickerInfoList.add(i, stickerInfo);

                // Tag used to find the matching item in the favorite pager
                itemLayout.setTag(isEmpty ? null : STICKER_LIST_VIEW + stickerInfo.getId());

                StickerSelectInfo selectInfo =
                        new StickerSelectInfo(stickerInfo, false);
                // The checkbox drawable reflects list-origin selection (flag false), the same kind
                // of entry updateSingleHeader counts.
                checkBox.setImageResource(selectList.contains(selectInfo) ?
                        R.drawable.gallery_select_01 :
                        R.drawable.gallery_select_03);

                // imageView painting
                imageView.setVisibility(View.VISIBLE);

                ProgressBar migrationProgress = holder.migrationProgressList.get(i);
                // Thumbnails that still need migration show a progress bar instead of the image,
                // and migration starts in the background with this adapter registered. Otherwise
                // the existing squared thumbnail URI is loaded.
                if (GalleryThumbSquaredMigrator.needToMigration(stickerInfo)) {
                    migrationProgress.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                    GalleryThumbSquaredMigrator.setGalleryAdater(GalleryAdapter.this);
                    GalleryThumbSquaredMigrator.migrationAsync(stickerInfo, true);
                } else {
                    migrationProgress.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    SelfieImageLoader.displayImage(
                            SelfieImageLoader.ImageLoaderType.PNG_RESOURCE, stickerInfo.getSaveInfo().thumbSquaredPngURI,
                            imageView, false);
                }
            }
        }
    }

    /**
     * Writes a migrated thumbnail URI into the first matching sticker in any sticker row, then
     * posts notifyDataSetChanged to the UI thread so the method can be called from other threads.
     * The method is synchronized, so concurrent calls run one at a time. A warning is logged when
     * no sticker id matches.
     */
    public synchronized void updateMigratedThumbSquaredImage(long stickerId, final SaveInfo saveInfo) {
        int rowCount = listContainer.getCount();
        if (0 == rowCount) {
            LOG.debug(String.format("setStickerThumbSquaredUri rowCount:0"));
            return;
        }

        // Used only in log messages. Matching goes by the numeric stickerId argument.
        String stickerInfoId = saveInfo.stickerId;

        boolean isUpdated = false;
        for (int i = 0; i < rowCount; i++) {
            GalleryRow galleryRow = listContainer.get(i);
            if (galleryRow.rowType != GalleryRowType.STICKERS) {
                continue;
            }
            for (StickerInfo stickerInfo : galleryRow.itemList) {
                if (stickerId == stickerInfo.getId()) {
                    stickerInfo.getSaveInfo().thumbSquaredPngURI = saveInfo.thumbSquaredPngURI;
                    isUpdated = true;

                    owner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });

                    // Ends the inner loop after the first match, and the check below then returns.
                    break;
                }
            }

            if (isUpdated) {
                LOG.info(String.format("%s is updated with %s", stickerInfoId, saveInfo.thumbSquaredPngURI));
                return;
            }
        }

        LOG.warn(String.format("%s is not updated", stickerInfoId));
    }

    /**
     * Re-attaches the same adapter so the pager rebuilds its pages. It does nothing when the pager
     * does not exist or there are no favorites.
     */
    public void resetFavoritePagerAdapter() {
        if ( favoriteViewPager != null && !listContainer.isFavoriteEmpty()) {
            favoriteViewPager.getCurrentItem();
            favoriteViewPager.setAdapter(favoriteAdapter);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Refreshes the favorites pager's data along with the list. Once the pager exists, its
        // current adapter is notified through the circular pager adapter type.
        if (favoriteViewPager == null) {
            favoriteAdapter.notifyDataSetChanged();
        } else {
            ((CircularViewPager.CircularPagerAdapter) favoriteViewPager
                    .getAdapter()).notifyDataSetChanged();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Only records the request. The header changes on the next getView, and the animation runs
     * then only if isAnimatable was true.
     */
    public void setFirstHeaderVisibility(boolean visible, boolean isAnimatable) {
        isFirstHeaderAnimatable = isAnimatable;
        showFirstHeader = visible;
    }

    /**
     * Only records the request. getCount and getView pick up the new value on the next refresh,
     * and the open animation runs on the next bind of the favorites row if isAnimatable was true.
     */
    public void setFavoriteVisibility(boolean visible, boolean isAnimatable) {
        isFavoriteAnimatable = isAnimatable;
        showFavorite = visible;
    }

    /**
     * Opens the favorites row by growing it from height 0. Child heights are zeroed first so they
     * do not overflow during the resize, then restored to their normal sizes when the animation
     * ends.
     */
    private void runFavoriteLayoutAnimation(final View convertView) {
        if (!isFavoriteAnimatable) {
            return;
        }

        isFavoriteAnimatable = false;
        convertView.findViewById(R.id.gallery_favorite_top_layout).getLayoutParams().height = 0;
        convertView.findViewById(R.id.gallery_favorite_viewpager).getLayoutParams().height = 0;
        convertView.findViewById(R.id.gallery_favorite_page_indicator).getLayoutParams().height = 0;
        convertView.getLayoutParams().height = 0;

        int favoriteLayoutHeight = (int) (
                ResourceHelper
                        .getDimension(R.dimen.gallery_favorite_pager_top_margin)
                        + ResourceHelper
                        .getDimension(R.dimen.gallery_favorite_bottom_height)
                        + ResourceHelper
                        .getDimension(R.dimen.gallery_date_layout_height));

        // The target height adds two cell rows to the pager top margin, the bottom indicator
        // height and the date bar height. This is the same total the children get back in
        // onAnimationEnd.
        ResizeAnimation heightAnimation = new ResizeAnimation(
                convertView, 0,
                itemWidth * 2 + favoriteLayoutHeight,
                ResizeAnimation.ResizeParam.HEIGHT, VIEW_PAGER_RESIZE_DURATION);

        heightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int dateLayoutHeight = owner
                        .getResources()
                        .getDimensionPixelSize(
                                R.dimen.gallery_date_layout_height);
                convertView.findViewById(R.id.gallery_favorite_top_layout)
                        .getLayoutParams().height = dateLayoutHeight;

                int pagerViewHeight = (int) (itemWidth * 2 + owner.getResources()
                        .getDimension(R.dimen.gallery_favorite_pager_top_margin));
                convertView.findViewById(R.id.gallery_favorite_viewpager)
                        .getLayoutParams().height = pagerViewHeight;

                int bottomLayoutHeight = owner
                        .getResources()
                        .getDimensionPixelSize(
                                R.dimen.gallery_favorite_bottom_height);
                convertView.findViewById(R.id.gallery_favorite_page_indicator)
                        .getLayoutParams().height = bottomLayoutHeight;
            }
        });
        convertView.startAnimation(heightAnimation);
    }

    /**
     * Holds views for every row kind. Sticker rows fill the per-column lists, and header and
     * favorites rows fill the header fields. It is stored as a view tag and looked up again on
     * recycle.
     */
    public static class ViewHolder {

        /**
         * Container position of the bound row. updateSingleHeader uses it to find a header's data.
         */
        public int position;
        public GalleryRowType rowType;

        public List<ImageView> imageViewList = new ArrayList<ImageView>();
        public List<AnimationButton> checkBoxList = new ArrayList<AnimationButton>();
        public List<StickerInfo> stickerInfoList =
                new ArrayList<StickerInfo>();
        public List<RelativeLayout> itemLayoutList =
                new ArrayList<RelativeLayout>();

        // Header
        public View dateLayout = null;
        public TextView headerTextView = null;
        public Button dateButton = null;
        public TextView countText = null;
        public View dateArrow = null;

        // Migration
        public List<ProgressBar> migrationProgressList = new ArrayList<ProgressBar>();

        public boolean isFavorite = false;
    }

    /**
     * Active only in select mode. Returning true on ACTION_DOWN keeps later events of the gesture
     * coming to this cell. ACTION_UP selects the item through the sticker click listener. A copy
     * of each event is forwarded to the cell's checkbox, except that a MOVE inside the cell passes
     * null instead of the event.
     */
    public View.OnTouchListener onCheckBoxTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!selectMode.isSelectMode()) {
                return false;
            }

            int action = event.getActionMasked();
            MotionEvent motionEvent = MotionEvent.obtain(event);
            boolean consumed = false;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    consumed = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (TouchHelper.containsViewArea(v, event)) {
                        motionEvent = null;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    stickerClicklistener.onClick(v);
                    break;
                default:
                    break;
            }
            // Pass to checkBox
            View img = v.findViewById(R.id.gallery_item_checkbox);
            img.onTouchEvent(motionEvent);

            return consumed;
        }
    };

    /**
     * Jumps the favorites pager to the page holding the given sticker without a scroll animation.
     * It needs the favorites row to have been built, since the pager is used directly.
     */
    public void setPagerPositionById(long stickerInfoId) {
        int pos = favoriteAdapter.getItemPositionById(stickerInfoId);
        favoriteViewPager.setCurrentItem(pos, false);
    }

}
