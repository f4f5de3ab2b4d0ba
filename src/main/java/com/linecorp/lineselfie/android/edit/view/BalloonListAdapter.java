/*
 * Shows the balloon thumbnails from the StickerSetLoader instance's balloon list and marks one
 * selected position. The selection is an index, with -1 meaning none, and can be set directly or
 * by matching an item with equals. Each change calls notifyDataSetChanged, so getView redraws the
 * indicator and the bottom padding.
 */
package com.linecorp.lineselfie.android.edit.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.model.BalloonItem;
import com.linecorp.lineselfie.android.model.StickerSetLoader;
import com.linecorp.lineselfie.android.resource.helper.ResourceHelper;

import java.util.List;

public class BalloonListAdapter extends BaseAdapter {
    public static final int INVALID_INDEX = -1;

    private List<BalloonItem> balloonSetList;
    private Context context;
    /**
     * -1, the value of INVALID_INDEX, means nothing is selected.
     */
    private int selectedIndex = -1;

    public BalloonListAdapter(Context context) {
        super();
        StickerSetLoader container = StickerSetLoader.getInstance();
        balloonSetList = container.getBalloonSetList();
        this.context = context;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    /**
     * Returns null when nothing is selected or the index is past the end of the list.
     */
    public BalloonItem getSelectedItem() {
        if (selectedIndex >= 0 && balloonSetList.size() > selectedIndex) {
            return balloonSetList.get(selectedIndex);
        }
        return null;
    }

    /**
     * Selects the first item equal to balloonItem; with no match, or with null, the selection is
     * cleared to -1.
     */
    public void setSelectedItem(BalloonItem balloonItem) {
        selectedIndex = -1;
        for (int i = 0, size = balloonSetList.size(); i < size; i++) {
            BalloonItem setItem = balloonSetList.get(i);
            if (setItem.equals(balloonItem)) {
                selectedIndex = i;
                break;
            }
        }
        notifyDataSetChanged();
    }

    public class ViewHolder {
        public ImageView imgView;
        public View indicatorView;
    }

    @Override
    public int getCount() {
        return balloonSetList.size();
    }

    @Override
    public Object getItem(int position) {
        return balloonSetList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated once and reused, and the ViewHolder kept in the tag avoids repeated
        // findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.selfie_sticker_edit_balloon_list_item,
                    null);

            ViewHolder holder = new ViewHolder();
            holder.imgView = (ImageView) convertView.findViewById(R.id.balloon_item_img);
            holder.indicatorView = convertView.findViewById(R.id.ballon_item_indicator);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        BalloonItem balloon = balloonSetList.get(position);
        // The thumbnail is looked up as a drawable resource by name, and the item itself is stored
        // on the image view's tag.
        int id = ResourceHelper.getDrawableResourceIdByName(balloon.getThumbImageName());
        holder.imgView.setImageResource(id);
        holder.imgView.setTag(balloon);

        setViewPropertyBySelectedState(position, holder, convertView);

        return convertView;
    }

    /**
     * Selected rows show the indicator and get bottom padding from resources. Other rows hide the
     * indicator while keeping its space, and get no padding.
     */
    private void setViewPropertyBySelectedState(int position, ViewHolder holder, View convertView) {
        boolean selected = false;
        if (position == selectedIndex) {
            selected = true;
        }

        holder.indicatorView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        holder.imgView.setPadding(0, 0, 0,
                selected ? (int) context.getResources().getDimension(R.dimen.edit_balloon_item_bottom_padding) : 0);
    }
}
