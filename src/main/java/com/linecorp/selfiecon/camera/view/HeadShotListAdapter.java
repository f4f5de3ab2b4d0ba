/*
 * Supplies head-shot shape thumbnails from a shape container to a list, showing each item's
 * drawable looked up by its thumbnail name. The item at the container's selected index gets the
 * selected state. Spacer views appear only to the left of the first item and to the right of the
 * last. Each image view is tagged with its HeadShotItem so click handlers can read the shape.
 */
package com.linecorp.selfiecon.camera.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.model.CameraHeadShotShapeModel;
import com.linecorp.selfiecon.camera.model.headshot.HeadShotItem;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.utils.ResourceUtils;

import jp.quatenex.android.commons.lang.LogObject;

public class HeadShotListAdapter extends BaseAdapter {
    protected static final LogObject LOG = LogTag.LOG_CAMERA;
    protected static final int INVALID_INDEX = -1;

    private Context context;
    private final CameraHeadShotShapeModel.ShapeItemsContainer mShapeItemsContainer;

    public HeadShotListAdapter(Context context,
            final CameraHeadShotShapeModel.ShapeItemsContainer shapeItems) {
        this.context = context;
        mShapeItemsContainer = shapeItems;
    }

    @Override
    public int getCount() {
        // Reads the container's list on each call, so changes to it appear after the adapter is
        // notified.
        return mShapeItemsContainer.getShapeList().size();
    }

    @Override
    public Object getItem(int position) {
        return mShapeItemsContainer.getShapeList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.selfiecon_camera_headshot_list_item, null);
            holder = new ViewHolder();
            holder.imgView = (ImageView) convertView.findViewById(R.id.headshot_item_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HeadShotItem headShot = mShapeItemsContainer.getShapeList().get(position);
        String resName = headShot.getThumbImageName();
        // Resolves the thumbnail name to a drawable id each time a view is bound.
        int resId = ResourceUtils.getDrawableResourceIdByName(resName);
        holder.imgView.setImageResource(resId);
        holder.imgView.setTag(headShot);

        // Both run for reused views too, so selection and edge spacers follow the current position
        // rather than the one the view was created for.
        setViewPropertyBySelectedState(position, holder);
        setViewPropertyByPosition(position, convertView);

        return convertView;
    }

    private void setViewPropertyByPosition(int position, View convertView) {
        boolean isFirst = (position == 0);
        // With 5 items, position 0 shows the left spacer and position 4 the right one; a single
        // item shows both.
        boolean isLast = (position == getCount() - 1);

        View leftView = convertView.findViewById(R.id.headshot_left_view);
        leftView.setVisibility((isFirst) ? View.VISIBLE : View.GONE);

        View rightView = convertView.findViewById(R.id.headshot_right_view);
        rightView.setVisibility((isLast) ? View.VISIBLE : View.GONE);
    }

    private void setViewPropertyBySelectedState(int position, ViewHolder holder) {
        // Compared on each bind; a selected index that matches no position, such as -1, leaves
        // every item unselected.
        boolean selected = position == mShapeItemsContainer.getSelectedIndex();
        holder.imgView.setSelected(selected);
    }

    public class ViewHolder {
        public ImageView imgView;
    }
}
