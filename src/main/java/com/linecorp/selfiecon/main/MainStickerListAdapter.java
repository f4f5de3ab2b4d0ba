/*
 * Turns a flat sticker list into list rows that each hold subItemCount cells, for the main sticker
 * pages. The constructor fixes the per-row count and the half gap from dimension resources and the
 * screen width. getCount converts the sticker count into rows, and getView builds or reuses a
 * horizontal row, pads it and binds each cell by the flat index subItemCount * row + column. Cells
 * past the end of the list are blanked and disabled, and each bound cell carries a ViewHolder tag
 * with its sticker and index for the click listeners passed in.
 */
package com.linecorp.selfiecon.main;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.main.MainModel.MainPageType;
import com.linecorp.selfiecon.utils.ConstantGapCalculator;
import com.linecorp.selfiecon.utils.ResourceUtils;
import com.linecorp.selfiecon.utils.ScreenSizeHelper;
import com.linecorp.selfiecon.utils.SetAlphaHelper;
import com.linecorp.selfiecon.utils.TouchHelper;
import com.linecorp.selfiecon.utils.imageloader.ImageLoaderType;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;
import com.linecorp.selfiecon.widget.UnpressableLinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

public class MainStickerListAdapter extends BaseAdapter {
    protected static final LogObject LOG = LogTag.LOG_MAIN;

    private final Activity owner;
    private MainPageType pageType;

    private List<StickerModel> stickerList = new ArrayList<StickerModel>();

    private final MainModel mainModel;
    private OnClickListener onStickerClickListener;
    private OnLongClickListener onStickerLongClickListener;

    /**
     * Holds the number of cells per row, never below DEFAULT_SUB_ITEM_COUNT; it is public so the
     * fragment can convert sticker indexes to rows and estimate row height.
     */
    public final int subItemCount;
    /**
     * Holds half of the gap between cells; rows use it as side padding and cells use it as side
     * margins.
     */
    public final int subItemHalfGap;
    private boolean isSmallScreen;

    private static final int DEFAULT_SUB_ITEM_COUNT = 3;
    private static final int FIRST_ITEM_TOP_PADDING_DP = 10;

    public MainStickerListAdapter(Activity owner, MainPageType pageType, MainModel mainModel, OnClickListener onStickerClickListener, OnLongClickListener onStickerLongClickListener) {
        this.owner = owner;
        this.mainModel = mainModel;
        this.pageType = pageType;
        this.onStickerClickListener = onStickerClickListener;
        this.onStickerLongClickListener = onStickerLongClickListener;

        final int gapMax = (int) ResourceUtils.getDimension(R.dimen.main_sticker_max_gap);
        final int stickerSize = (int) ResourceUtils.getDimension(R.dimen.main_sticker_size);

        // 한 열에 들어갈 스티커 개수를 구한다. (최소 DEFAULT_SUB_ITEM_COUNT개)
        subItemCount = Math.max(ConstantGapCalculator.getParallelItemCount(stickerSize, gapMax), DEFAULT_SUB_ITEM_COUNT);
        // 스티커 간 간격/2 값을 구한다.
        subItemHalfGap = ConstantGapCalculator.getGap(stickerSize, subItemCount) / 2;

        // 아이템 전체 너비가 화면 너비보다 크면 작은 디바이스로 처리한다.
        if (subItemCount * stickerSize + subItemHalfGap * 2 * (subItemCount + 1) > ScreenSizeHelper.getScreenWidth()) {
            // Example: 3 stickers of 300 px with a half gap of 20 need 900 + 20*2*4 = 1060 px, so
            // on a 1000 px wide screen the row overflows, and setSubItemLayoutProperties shrinks
            // the images.
            isSmallScreen = true;
        }
    }

    @Override
    public int getCount() {
        // History pages count from StickerModelContainer.getItemDataCount() rather than from the
        // bound list. The count is rounded up to whole rows, so 7 stickers at 3 per row give 3
        // rows, and the last row has two blank cells.
        int listSize = this.stickerList.size();
        if (pageType == MainPageType.HISTORY) {
            listSize = StickerModelContainer.getInstance().getItemDataCount();
        }

        return (int) Math.ceil((double) listSize / subItemCount);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        final int oneDpPixel = (int) ResourceUtils.getDimension(R.dimen.unit_dp);

        final List<View> subItemList = new ArrayList<View>();

        // A new row gets subItemCount inflated cells whose layout is set once here; a recycled row
        // reuses its existing children, which keep the layout from when they were created.
        if (convertView == null) {
            convertView = new UnpressableLinearLayout(parent.getContext());

            for (int i = 0; i < subItemCount; i++) {
                final View subItem = LayoutInflater.from(owner).inflate(R.layout.main_sticker_list_sub_item, null);
                ((LinearLayout) convertView).addView(subItem);
                setSubItemLayoutProperties(subItem, i);
                subItemList.add(i, subItem);
            }
        } else {
            for (int i = 0; i < ((LinearLayout) convertView).getChildCount(); i++) {
                subItemList.add(i, ((LinearLayout) convertView).getChildAt(i));
            }
        }

        // The first row's top padding is the top tab list height plus 10 dp, and the last row's
        // bottom padding is last_item_padding_bottom. Every other row has a full gap below it, and
        // all rows have half-gap sides.
        convertView.setPadding(
                subItemHalfGap
                , (position == 0 ? (int) (ResourceUtils.getDimension(R.dimen.main_top_tab_list_height) + oneDpPixel * FIRST_ITEM_TOP_PADDING_DP) : 0)
                , subItemHalfGap
                , (position == this.getCount() - 1 ? (int) ResourceUtils.getDimension(R.dimen.last_item_padding_bottom) : subItemHalfGap * 2));

        int j = 0;
        for (View subItem : subItemList) {
            // With 3 per row, cell j of row 2 binds sticker 6 + j.
            setSubItemViewProperties(subItem, subItemCount * position + j);
            j++;
        }

        return convertView;
    }

    private void setSubItemLayoutProperties(View subItem, int childPosition) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) subItem.getLayoutParams();
        lp.weight = 1;
        lp.leftMargin = subItemHalfGap;
        lp.rightMargin = subItemHalfGap;

        if (isSmallScreen) {
            View stickerImage = subItem.findViewById(R.id.proto_main_fragment_list_sub_item_image_view);
            RelativeLayout.LayoutParams ilp = (RelativeLayout.LayoutParams) stickerImage.getLayoutParams();
            // Each image side splits the width left after all margins: (1000 - 20*2*4) / 3 = 280
            // px.
            int smallSize = (ScreenSizeHelper.getScreenWidth() - subItemHalfGap * 2 * (subItemCount + 1)) / subItemCount;
            ilp.width = smallSize;
            ilp.height = smallSize;
        }
    }

    private void setSubItemViewProperties(View subItem, int index) {
        // Cells beyond the end of the list are hidden, disabled and stripped of listeners. Any
        // pending image load is cancelled and the image cleared, so a recycled cell shows nothing
        // stale.
        if (index >= stickerList.size()) {
            subItem.setVisibility(View.INVISIBLE);
            subItem.setEnabled(false);
            SetAlphaHelper.setAlpha(subItem, 1f);
            subItem.setOnTouchListener(null);
            subItem.setOnClickListener(null);
            subItem.setOnLongClickListener(null);

            final ImageView imageView = (ImageView) subItem.findViewById(R.id.proto_main_fragment_list_sub_item_image_view);
            SelficonImageLoader.cancelDisplayImage(ImageLoaderType.THUMB_CACHE, imageView);
            SelficonImageLoader.cancelDisplayImage(ImageLoaderType.PNG_RESOURCE, imageView);
            imageView.setImageDrawable(null);

            final View checkBox = subItem.findViewById(R.id.main_fragment_list_sub_item_check_box);
            checkBox.setVisibility(View.INVISIBLE);
        } else {
            subItem.setVisibility(View.VISIBLE);
            subItem.setEnabled(true);

            // The tag is created once per cell view and overwritten on every bind, so the click
            // listeners always see the sticker currently shown.
            ViewHolder viewHolder = (ViewHolder) subItem.getTag();
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                subItem.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) subItem.getTag();
            }

            final ImageView imageView = (ImageView) subItem.findViewById(R.id.proto_main_fragment_list_sub_item_image_view);

            StickerModel sticker = stickerList.get(index);
            viewHolder.index = index;
            viewHolder.stickerModel = sticker;

            SelficonImageLoader.displayImage(sticker.getThumbnailImageLoaderType(),
                    sticker.getThumbnailImageUrl(),
                    imageView);

            subItem.findViewById(R.id.main_sticker_list_sub_item_point).setVisibility(View.INVISIBLE);

            subItem.setOnTouchListener(TouchHelper.dimTouchListener);
            subItem.setOnClickListener(onStickerClickListener);
            subItem.setOnLongClickListener(onStickerLongClickListener);

            // The check box shows only in select mode and is marked when the model reports this
            // sticker as selected.
            if (mainModel != null) {
                final View checkBox = subItem.findViewById(R.id.main_fragment_list_sub_item_check_box);
                checkBox.setVisibility(mainModel.getSelectMode().isSelectMode() ? View.VISIBLE : View.INVISIBLE);
                checkBox.setSelected(mainModel.isSelectedSticker(sticker));
            }

            subItem.setClickable(true);
        }
    }


    /**
     * 어댑터의 stickerList 를 주어진 모델 목록으로 교체한다.
     */
    public void setStickerList(List<StickerModel> stickerModelList) {
        // A null list is ignored and the old contents kept. Otherwise the elements are copied into
        // the adapter's own list, so later changes to the caller's list do not reach it. Callers
        // call notifyDataSetChanged afterwards.
        if (stickerModelList != null) {
            this.stickerList.clear();
            this.stickerList.addAll(stickerModelList);

            LOG.debug(String.format("MainStickerListAdapter.onUpdateList: pageType=%s, count=%d",
                    pageType,
                    stickerList.size()));
        }
    }

    /**
     * Builds a new list of ids in display order; the fragment uses it to detect changes and to
     * find a sticker's position.
     */
    public ArrayList<String> getStickerIdList() {
        ArrayList<String> stickerIdList = new ArrayList<String>();

        for (StickerModel stickerModel : stickerList) {
            stickerIdList.add(stickerModel.stickerId);
        }

        return stickerIdList;
    }

    /**
     * 스티커 리스트 아이템 (아이콘) 을 가리키는 ViewHolder
     */
    public class ViewHolder {
        /**
         * Holds the flat index into the sticker list at the last bind, not the row position.
         */
        public int index;
        public StickerModel stickerModel;
    }
}
