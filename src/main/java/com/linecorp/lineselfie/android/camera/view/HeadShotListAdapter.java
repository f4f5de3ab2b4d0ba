/*
 * List adapter over the head-shot shapes provided by StickerSetLoader. Each row shows a shape's
 * thumbnail, and one position can be marked as selected. Selection is a single index,
 * INVALID_INDEX when nothing is selected. The setters change the index and call
 * notifyDataSetChanged, so getView rebinds the rows: the selected row is aligned to the top with a
 * margin and shows its indicator. The list reference is taken once in the constructor, so the
 * adapter only ever reads that one list object.
 */
package com.linecorp.lineselfie.android.camera.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.camera.resource.HeadShotItem;
import com.linecorp.lineselfie.android.model.StickerSetLoader;
import com.linecorp.lineselfie.android.resource.helper.ResourceHelper;

import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

public class HeadShotListAdapter extends BaseAdapter {
    public static final LogObject LOG = new LogObject("HeadShotListAdapter");
    public static final int INVALID_INDEX = -1;
    private List<HeadShotItem> headShotList;

    private Context context;

    private int selectedIndex = INVALID_INDEX;

    public HeadShotListAdapter(Context context) {
        this.context = context;
        StickerSetLoader container = StickerSetLoader.getInstance();
        this.headShotList = container.getHeadShotList();
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    public HeadShotItem getSelectedItem() {
        // Bounds-checked: a negative or too-large index returns null rather than throwing.
        return (selectedIndex >= 0 && headShotList.size() > selectedIndex) ? headShotList.get(selectedIndex) : null;
    }

    public void setSelectedItem(HeadShotItem newItem) {
        // Cleared first, so an item that is not in the list leaves nothing selected.
        selectedIndex = INVALID_INDEX;
        int size = headShotList.size();
        for (int i = 0; i < size; i++) {
            HeadShotItem item = headShotList.get(i);
            // Compares with HeadShotItem's equals; if several entries match, the first position
            // wins.
            if (item.equals(newItem)) {
                selectedIndex = i;
                break;
            }
        }

        notifyDataSetChanged();
    }

    public HeadShotItem getHeadShotItem(int position) throws Exception {
        if (headShotList == null) {
            return null;
        }
        if ((headShotList.size() < 0) || (headShotList.size() < position)) {
            throw new IllegalArgumentException("Invalid position");
        }
        return headShotList.get(position);
    }

    @Override
    public int getCount() {
        return headShotList.size();
    }

    @Override
    public Object getItem(int position) {
        return headShotList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public class ViewHolder {
        public ImageView imgView;
        public View indicatorView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Inflating with a null parent means the inflater does not apply the row root's layout
            // params from XML.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.selfie_camera_head_shot_list_item,
                    null);
            holder = new ViewHolder();
            holder.imgView = (ImageView) convertView.findViewById(R.id.head_shot_item_img);
            holder.indicatorView = convertView.findViewById(R.id.head_shot_item_indicator);

            // The holder is stored in the tag, so recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HeadShotItem item = headShotList.get(position);

        // The drawable is resolved by thumbnail name, for example "a_t" for a shape named "a".
        int drawableResourceId = ResourceHelper.getDrawableResourceIdByName(item.getThumbImageName());
        holder.imgView.setImageResource(drawableResourceId);
        holder.imgView.setTag(item);

        // Runs on every bind, because a recycled view still carries the previous row's selection
        // layout.
        setViewPropertyBySelectedState(position, holder, convertView);

        return convertView;
    }

    private void setViewPropertyBySelectedState(int position, ViewHolder holder, View convertView) {
        boolean isSelected = position == selectedIndex;

        // Unselected rows get a top margin of zero.
        int topMargin = isSelected ? (int) context.getResources().getDimension(R.dimen.headshot_item_top_margin) : 0;
        boolean isFirstItem = position == 0;
        boolean isLastItem = position == getCount() - 1;

        // Spacer views are shown only before the first item and after the last; a one-item list
        // shows both.
        convertView.findViewById(R.id.head_shot_left_view).setVisibility(isFirstItem ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.head_shot_right_view).setVisibility(isLastItem ? View.VISIBLE : View.GONE);

        // set margin to head shot imageView according to it's selected state
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imgView.getLayoutParams();
        // addRule with 0 clears a rule, so these two calls switch between top-aligned when
        // selected and vertically centered otherwise. Both rules are set every time because a
        // recycled view may still carry the opposite one.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, isSelected ? 1 : 0);
        params.addRule(RelativeLayout.CENTER_VERTICAL, isSelected ? 0 : 1);

        params.setMargins(0, topMargin, 0, 0);

        // draw indicator according to selected state
        holder.indicatorView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
    }

}
