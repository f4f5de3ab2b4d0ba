/*
 * Shows gallery photos as a grid made of list rows, where each row is a LinearLayout holding a
 * fixed number of cells. The constructor fixes the column count and cell size, and setGalleryList
 * puts a placeholder at index 0 of the items before refreshing. getView creates or reuses a row,
 * first sizes and spaces its cells, then binds each cell to the flat index row*columns+column. The
 * "more" cell and every photo report clicks to the one listener given to
 * setOnGalleryItemClickListener. That listener is read while rows are bound, so it must be set
 * before the rows are drawn.
 */
package com.linecorp.selfiecon.camera.view;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.model.GalleryItem;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.utils.ConstantGapCalculator;
import com.linecorp.selfiecon.utils.ResourceUtils;
import com.linecorp.selfiecon.utils.TouchHelper;
import com.linecorp.selfiecon.utils.graphic.GraphicUtils;
import com.linecorp.selfiecon.utils.imageloader.ImageLoaderType;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

public class GalleryPhotoAdapter extends BaseAdapter {
    private static final LogObject LOG = LogTag.LOG_CAMERA;
    /**
     * A flat list of items across all rows; once set, index 0 is the placeholder.
     */
    List<GalleryItem> list = new ArrayList<GalleryItem>();
    FragmentActivity owner;
    private View.OnClickListener onGalleryItemClickListener;
    private int subItemSize;
    private int subItemHalfGap;
    /**
     * The number of columns per row, fixed at construction and never below DEFAULT_SUB_ITEM_COUNT.
     */
    private final int subItemCount;

    private static final int DEFAULT_SUB_ITEM_COUNT = 4;

    public GalleryPhotoAdapter(FragmentActivity owner) {
        this.owner = owner;
        int maxGap = (int) ResourceUtils.getDimension(R.dimen.take_gallery_photo_item_max_gap);
        int expectSubItemSize = (int) ResourceUtils.getDimension(R.dimen.take_gallery_photo_item_size);
        // A calculator result below 4 is raised to 4, so each row has at least four cells.
        subItemCount = Math.max(ConstantGapCalculator.getParallelItemCount(expectSubItemSize, maxGap), DEFAULT_SUB_ITEM_COUNT);
        subItemHalfGap = ConstantGapCalculator.getGap(expectSubItemSize, subItemCount) / 2;
        subItemSize = ConstantGapCalculator.getParallelItemSize(subItemCount, subItemHalfGap);
    }

    public void setGalleryList(List<GalleryItem> list) {
        // The caller's list is kept by reference, so the insert below also changes it, and each
        // call adds another placeholder.
        this.list = list;
        // placeholder entry shown as the "more" cell in the first slot
        this.list.add(0, new GalleryItem("dummyUriPath", "dummyPath", 0));
        notifyDataSetChanged();
    }

    public void setOnGalleryItemClickListener(View.OnClickListener listener) {
        this.onGalleryItemClickListener = listener;
    }

    @Override
    public int getCount() {
        // Rows are the item count divided by columns, rounded up: 9 items over 4 columns gives
        // ceil(2.25) = 3 rows. The count is 0 until a list is set.
        return (int) Math.ceil((double) list.size() / subItemCount);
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
        ViewHolder viewHolder;
        // A new row inflates one cell per column and keeps them in a ViewHolder tag, so a recycled
        // row skips inflating.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = new LinearLayout(parent.getContext());
            viewHolder.subItem = new View[subItemCount];
            for (int i = 0; i < subItemCount; i++) {
                View view = LayoutInflater.from(owner).inflate(R.layout.selfiecon_camera_gallery_photo_list_sub_item, null, false);
                ((LinearLayout) convertView).addView(view);
                viewHolder.subItem[i] = view;
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Layout runs before binding, so both steps must keep their visibility changes on
        // different views.
        setSubItemLayoutProperties(viewHolder, position);
        setSubItemViewProperties(viewHolder, position);
        return convertView;
    }

    private void setSubItemLayoutProperties(ViewHolder viewHolder, int position) {
        subItemHalfGap = GraphicUtils.dipsToPixels(1.0F);

        for (int subIndex = 0; subIndex < subItemCount; subIndex++) {
            View subItem= viewHolder.subItem[subIndex];
            ImageView photoView = (ImageView) subItem.findViewById(R.id.take_gallery_photo_item_image);
            View moreView = subItem.findViewById(R.id.take_gallery_photo_item_more_layout);
            // The cast holds because addView on a LinearLayout gives each inflated cell
            // LinearLayout params.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) subItem.getLayoutParams();
            lp.width = subItemSize;
            lp.height = subItemSize;
            lp.weight = 1;
            // Outer edges get no margin, so gaps appear only between rows and between cells.
            lp.topMargin = (position == 0) ? 0 : subItemHalfGap;
            lp.bottomMargin = (position == getCount() - 1) ? 0 : subItemHalfGap;
            lp.leftMargin = (subIndex == 0) ? 0 : subItemHalfGap;
            lp.rightMargin = (subIndex == (subItemCount - 1)) ? 0 : subItemHalfGap;
            subItem.setLayoutParams(lp);
            // The first cell of the first row shows the "more" layout in place of a photo.
            if (position == 0 && subIndex == 0) {
                photoView.setVisibility(View.GONE);
                moreView.setVisibility(View.VISIBLE);
            } else {
                photoView.setVisibility(View.VISIBLE);
                moreView.setVisibility(View.GONE);
            }
        }
    }

    private void setSubItemViewProperties(ViewHolder viewHolder, int position) {
        for (int subIndex = 0; subIndex < subItemCount; subIndex++) {
            // For example, row 2 with 4 columns and subIndex 1 maps to item 9.
            int childPosition = subItemCount * position + subIndex;
            // The last row may be partial; cells past the end of the list are hidden.
            if (childPosition >= list.size()) {
                viewHolder.subItem[subIndex].setVisibility(View.INVISIBLE);
                continue;
            }
            viewHolder.subItem[subIndex].setVisibility(View.VISIBLE);

            ImageView imageView = (ImageView) viewHolder.subItem[subIndex].findViewById(R.id.take_gallery_photo_item_image);

            // The flat index is stored on both the cell and its image, so the shared click
            // listener can tell which item was tapped.
            viewHolder.subItem[subIndex].setTag(childPosition);
            imageView.setTag(childPosition);

            // This is the placeholder cell. Its photo view is gone, so the listener goes on the
            // cell itself rather than on the image.
            if (position == 0 && childPosition == 0) {
                viewHolder.subItem[subIndex].setBackgroundColor(0xFF657582);
                viewHolder.subItem[subIndex].setOnClickListener(onGalleryItemClickListener);
                viewHolder.subItem[subIndex].setClickable(true);
            } else {
                viewHolder.subItem[subIndex].setBackgroundColor(0xFFfafafa);
                GalleryItem galleryItem =  list.get(childPosition);
                // Photos load through the image loader by URI string, not by path.
                SelficonImageLoader.displayImage(ImageLoaderType.GALLERY_RESOURCE, galleryItem.uriString, imageView);
                imageView.setOnTouchListener(TouchHelper.dimTouchListener);
                imageView.setOnClickListener(onGalleryItemClickListener);
                imageView.setClickable(true);
            }
        }
    }

    /**
     * Holds the cell views of one row for reuse.
     */
    public class ViewHolder {
        public int index;
        public View[] subItem;
    }

}
