/*
 * Shows a grid of share targets, one cell per entry of appTypes, with each cell's label and icon
 * taken from its ShareAppType. The parallel thumbEnabled array dims targets whose app is not
 * shareable. updateAvailableIcons runs from the constructor and can be called again: it swaps two
 * slots when the locale or SIM is Indonesian, re-checks slots 4, 5 and 7, and refreshes the grid.
 * All cells share one click listener, attached only when a cell is inflated.
 */
package com.linecorp.lineselfie.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.helper.LocaleHelper;
import com.linecorp.lineselfie.android.helper.SimHelper;
import com.linecorp.lineselfie.android.helper.TouchHelper;
import com.linecorp.lineselfie.android.helper.utils.SharingUtils;
import com.linecorp.lineselfie.android.helper.utils.SharingUtils.ShareAppType;
import com.linecorp.lineselfie.android.helper.utils.SharingUtils.ShareAvailableStatus;
import com.linecorp.lineselfie.android.widget.AnimationButton;

public class ShareGridAdapter extends BaseAdapter {
    /**
     * Array order is cell order; updateAvailableIcons rewrites indexes 5 and 7 and re-checks 4, 5
     * and 7.
     */
    private SharingUtils.ShareAppType[] appTypes = new SharingUtils.ShareAppType[] {
            ShareAppType.MESSAGE, ShareAppType.CONTACTS,
            ShareAppType.LINE_CAMERA, ShareAppType.LINE_TIMELINE,
            ShareAppType.FACEBOOK, ShareAppType.TWITTER, ShareAppType.PICK,
            ShareAppType.INSTAGRAM, ShareAppType.OTHERS };

    /**
     * Indexed like appTypes; entries other than 4, 5 and 7 are never changed, so those targets
     * always show enabled.
     */
    private boolean[] thumbEnabled = { true, true, true, true, true, true, true, true, true };

    private OnClickListener listener;
    private Context owner;

    public ShareGridAdapter(Context owner) {
        this.owner = owner;
        updateAvailableIcons();
    }

    public void setOnItemClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return this.appTypes.length;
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
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.selfie_share_gridview_item, null);
            holder.textView = (TextView) convertView
                    .findViewById(R.id.share_grid_item_textview);
            holder.imageView = (AnimationButton) convertView
                    .findViewById(R.id.share_grid_item_imageview);
            holder.imageView.setDirectTouch(false);
            // Attached only at inflation, so a listener set after cells exist reaches only cells
            // created later.
            convertView.setOnClickListener(this.listener);
            final ViewHolder touchHolder = holder;
            // Forwards a copy of each event to the icon button so it animates its pressed state.
            // MOVE keeps the grid's parent from intercepting the gesture and CANCEL releases that
            // hold. Returning false lets the normal click handling run.
            convertView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getActionMasked();
                    MotionEvent e = MotionEvent.obtain(event);
                    switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        view.getParent().requestDisallowInterceptTouchEvent(
                                true);
                        if (TouchHelper.containsViewArea(view, event)) {
                            e = null;
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        view.getParent()
                                .requestDisallowInterceptTouchEvent(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    }

                    view.invalidate();

                    touchHolder.imageView.onTouchEvent(e);
                    return false;
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.appType = this.appTypes[position];

        String text = this.owner.getResources().getString(holder.appType.stringId);
        holder.textView.setText(text);
        holder.imageView.setImageResource(holder.appType.getThumbId(this.owner));
        holder.imageView.setEnabled(this.thumbEnabled[position]);

        return convertView;
    }

    private boolean isIndonesia() {
        return LocaleHelper.isIndonesia()
                || SimHelper.isIndonesia(this.owner);
    }

    public void updateAvailableIcons() {
        if (isIndonesia()) {
            // In Indonesia, slot 5 changes from TWITTER to INSTAGRAM and slot 7 from INSTAGRAM to
            // PATH. A later call does not undo the swap.
            this.appTypes[5] = ShareAppType.INSTAGRAM;
            this.appTypes[7] = ShareAppType.PATH;
        }

        // For example, with no Facebook app meeting the minimum version, slot 4 is dimmed but
        // still shown.
        this.thumbEnabled[4] = isInstalledApp(this.appTypes[4]);
        this.thumbEnabled[5] = isInstalledApp(this.appTypes[5]);
        this.thumbEnabled[7] = isInstalledApp(this.appTypes[7]);
        notifyDataSetChanged();
    }

    private boolean isInstalledApp(ShareAppType type) {
        // SHAREABLE is the only status treated as installed; the package and minimum major and
        // minor version come from the ShareAppType.
        return ShareAvailableStatus.SHAREABLE == SharingUtils
                .isShareAvaliable(this.owner, type.packageName, type.minMajorVersion,
                        type.minMinorVersion);
    }

    public class ViewHolder {
        public ShareAppType appType;
        public TextView textView = new TextView(owner);
        public AnimationButton imageView = new AnimationButton(owner);
    }
}
