/*
 * Feeds a vertical list in which each row shows two sticker sets, one on top and one at the
 * bottom, each with a text label. getView binds a recycled row to sticker indices 2p and 2p+1 and
 * hands both cells to a StickerPagerAdapter subclass, which does the per-cell binding and download
 * tracking. Each bound row is recorded in viewHash, so notifyDataSetChanged, updateGap and the
 * controller's download monitors can reach visible cells without redrawing the list. The new badge
 * on each cell is placed by margin math that puts it on the circle inscribed in the cell's square
 * area.
 */
package com.linecorp.lineselfie.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.helper.EndAnimationListener;
import com.linecorp.lineselfie.android.helper.utils.DeviceUtils;
import com.linecorp.lineselfie.android.helper.utils.GraphicUtils;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.commons.lang.LogObject;

public class StickerMultiHorizontalListAdapter extends BaseAdapter {

    static final LogObject LOG = new LogObject("line-selfie");

    private Activity owner;
    /**
     * Does all per-cell binding and download handling; the anonymous subclass built in
     * initController adapts it to the two-per-row layout.
     */
    private StickerPagerAdapter controller;
    private List<StickerSet> list = new ArrayList<StickerSet>();
    private List<TextPagerAdapter.TextPagerItem> textList = new ArrayList<TextPagerAdapter.TextPagerItem>();
    /**
     * Maps a row index to the row view currently bound for it; getView fills it, clearView drops
     * stale entries, and it is shared with controller so cells can be found by sticker index.
     */
    private Map<Integer, View> viewHash = new HashMap<Integer, View>();

    /**
     * Badge margin in pixels, shared by all instances; -1 means it has not been read yet. getView
     * loads it once from a dimension, and updateNewMark overwrites it with a value from measured
     * sizes, which later getView calls then reuse.
     */
    private static int newMarkMargin = -1;

    public StickerMultiHorizontalListAdapter(Activity owner,final List<StickerSet> stickerSetList) {
        this.owner = owner;
        list = stickerSetList;
        initController();
    }

    private void initController() {
        controller = new StickerPagerAdapter(owner,list,viewHash) {

            // Every cell in this list accepts clicks.
            @Override
            boolean isClickablePosition(int position) {
                return true;
            }

            @Override
            View getItemViewFromStickerSetIndex (int i) {
                // each list row holds two sticker sets: even index on top, odd index at the bottom
                View pagerItem =  viewHash.get(i / 2);
                // Example: sticker index 5 maps to row 2 and its bottom cell; the result is null
                // when that row is not currently bound.
                return pagerItem == null ? null : pagerItem.findViewById(i % 2 == 0 ? R.id.sticker_selection_multi_item_top : R.id.sticker_selection_multi_item_bottom);
            }

            // Dimming is turned off for this layout; cells are left unchanged.
            @Override
            void startDimAnimation(View itemView, boolean isStartDown) {
                return;
            }

            // After the base binding, shows the download button only while the set is not fully
            // downloaded and its master image is already present, and shows the new badge when the
            // set asks for it; position is a sticker index into list.
            @Override
            void setItemViewProperties(View itemView,int position,StickerSet.DownloadState downloadState) {
                super.setItemViewProperties(itemView, position, downloadState);
                if(itemView != null) {
                    boolean isDownloadDone = (downloadState == StickerSet.DownloadState.DOWNLOAD_DONE);
                    boolean isEnableDownloadButton = !isDownloadDone && list.get(position).isMasterImageDownloaded;
                    setDownloadButtonVisibility(itemView, isEnableDownloadButton ? View.VISIBLE : View.GONE);
                    itemView.findViewById(R.id.sticker_selection_new).setVisibility(!list.get(position).isShowNewMark() ? View.GONE : View.VISIBLE);
                }
            }

            // Uses the multi-view listener slot, which clearView resets to null when a row is
            // rebound, so a recycled row stops getting progress for its old sets; sets that are
            // neither auto nor manual get no monitor.
            @Override
            void setDownloadListener(int position,StickerSet stickerSet,View itemView) {
                if(stickerSet.isAutoType()) {
                    stickerSet.registerMultiViewListener(new AutoDownloadMonitor(stickerSet, itemView ,position));
                }
                else if(stickerSet.isManualType()) {
                    stickerSet.registerMultiViewListener(new ManualDownloadMonitor(itemView ,position));
                }
            }


        };
        controller.setProgressStrokeWidth(owner.getResources().getDimension(R.dimen.custom_progress_home_multi_stroke_width));
    }

    /**
     * Labels are matched to sticker indices; cells beyond the label list stay blank (see
     * instantiateTextItem).
     */
    public void setTextList(List<TextPagerAdapter.TextPagerItem> list) {
        this.textList = list;

    }


    /**
     * position is a row index, so this row covers sticker indices position*2 and position*2+1; the
     * bottom index is past the end when the list has an odd size.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.selfie_sticker_selection_multi_view_pager_item,null);
            holder = new ViewHolder();
            holder.topItemView = convertView.findViewById(R.id.sticker_selection_multi_item_top);
            holder.bottomItemView = convertView.findViewById(R.id.sticker_selection_multi_item_bottom);
            holder.topTextItem = convertView.findViewById(R.id.sticker_selection_multi_text_item_top);
            holder.bottomTextItem = convertView.findViewById(R.id.sticker_selection_multi_text_item_bottom);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Must run before the holder fields are overwritten, because it uses the previous sets and
        // row to detach listeners and remove the stale viewHash entry.
        clearView(holder);

        holder.topStickerSet = list.get( position * 2 );
        // Example: with 5 sets, row 2 gets set 4 on top and no bottom set.
        if( list.size() > position*2 + 1 ) {
            holder.bottomStickerSet = list.get( position * 2 + 1 );
        } else {
            holder.bottomStickerSet = null;
        }
        holder.position = position;

        setViewWidth(holder,convertView);

        // A non-empty gallery gets the small gap above the bottom cell; otherwise the margin left
        // by the layout or an earlier updateGap remains.
        if( !controller.isEmptyGallery ) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.bottomItemView.getLayoutParams();
            params.topMargin = (int)owner.getResources().getDimension(R.dimen.sticker_selection_multi_view_pager_gap_small);
        }

        if( newMarkMargin < 0 ) {
            newMarkMargin = (int) owner.getResources().getDimension(R.dimen.sticker_selection_item_multi_view_newmark_margin);
        }
        // On a freshly inflated row, width and height are still 0 before layout, so the difference
        // is 0 and both margins equal newMarkMargin until updateNewMark recalculates them.
        setNewMarkMargin(holder.topItemView, newMarkMargin, holder.topItemView.getWidth() - holder.topItemView.getHeight() );
        setNewMarkMargin(holder.bottomItemView, newMarkMargin, holder.bottomItemView.getWidth() - holder.bottomItemView.getHeight() );


        instantiateTextItem(holder.topTextItem, position*2);
        instantiateTextItem(holder.bottomTextItem, position*2+1);
        controller.instantiateItemView(holder.topItemView, position*2);
        controller.instantiateItemView(holder.bottomItemView, position*2+1);
        // Recorded after binding, under the new position, so controller lookups find this row.
        viewHash.put(position, convertView);

        return convertView;
    }


    /**
     * Detaches the row from what it showed before: it unregisters both old sets' listeners, drops
     * the old viewHash entry and cancels pending image loads on both cells, so a late load cannot
     * paint the recycled views.
     */
    private void clearView(ViewHolder holder) {
        if(holder.topStickerSet != null){
            holder.topStickerSet.registerMultiViewListener(null);
        }
        if(holder.bottomStickerSet != null){
            holder.bottomStickerSet.registerMultiViewListener(null);
        }
        // position stays -1 until the holder's first binding, so a new row skips the removal.
        if(holder.position >= 0) {
            viewHash.remove(holder.position);
        }
        ImageLoader loader = SelfieImageLoader.getInstance(SelfieImageLoader.ImageLoaderType.PNG_RESOURCE);
        ImageView topIV = (ImageView)holder.topItemView.findViewById(R.id.sticker_selection_img);
        loader.cancelDisplayTask(topIV);
        ImageView bottomIV = (ImageView)holder.bottomItemView.findViewById(R.id.sticker_selection_img);
        loader.cancelDisplayTask(bottomIV);
    }


    private void setViewWidth(ViewHolder holder,View convertView){

        // Each column gets half of the screen width left after 8dp; for example, a 1080px screen
        // at density 3 gives (1080 - 24) / 2 = 528px.
        int width = (DeviceUtils.getScreenDisplayWidth() - GraphicUtils.dipsToPixels(8))/2;
        holder.topItemView.getLayoutParams().width = width;
        holder.topTextItem.getLayoutParams().width = width;
        holder.bottomItemView.getLayoutParams().width = width;
        holder.bottomTextItem.getLayoutParams().width = width;
    }

    private void instantiateTextItem(View v, int pos) {
        TextView textView = (TextView) v.findViewById(R.id.sticker_selection_main_text);
        // Example: with 5 sets and 5 labels, the bottom cell of row 2 (index 5) gets an empty
        // label.
        String textData = pos >= textList.size() ? "" : textList.get(pos).mainText;
        textView.setText(textData);
    }

    /**
     * Tells controller the new state, so getView applies it to rows bound later, then switches the
     * gap above each visible row's bottom cell between the large (empty) and small dimension and
     * recomputes the badge margins from current sizes.
     */
    public void updateGap(boolean isEmpty) {
        controller.setIsEmptyGallery(isEmpty);
        for (int i = 0; i < list.size(); i++) {
            View view = viewHash.get(i);
            if (view != null) {
                View bottomItemView = view.findViewById(R.id.sticker_selection_multi_item_bottom);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomItemView.getLayoutParams();
                params.topMargin = (int)owner.getResources().getDimension(isEmpty ? R.dimen.sticker_selection_multi_view_pager_gap_large : R.dimen.sticker_selection_multi_view_pager_gap_small);
                updateNewMark(view.findViewById(R.id.sticker_selection_multi_item_top));
                updateNewMark(view.findViewById(R.id.sticker_selection_multi_item_bottom));
            }
        }
    }

    /**
     * Places the badge so its center sits where the circle inscribed in the cell's square crosses
     * the diagonal, measured from the top and right edges; the result also replaces the shared
     * newMarkMargin.
     */
    private void updateNewMark(View subItemView) {

        // distance from the bounding square's corner to the inscribed circle, relative to the radius
        final float xRatio = (float) ((2 - Math.sqrt(2))/2);

        int w = subItemView.getWidth();
        int h = subItemView.getHeight();

        float subItemViewSize = (float) Math.min(w, h);
        int diff = w-h;

        View newView = subItemView.findViewById(R.id.sticker_selection_new);
        float newViewSize = newView.getWidth();

        // Skips badges that are hidden or not yet laid out, since a zero width would give a wrong
        // margin.
        if (!newView.isShown() || newView.getWidth() == 0) {
            return;
        }

        // Example: a 200px square cell has radius 100, so the circle's diagonal point lies 100 *
        // 0.293 = 29.3px in from each edge; a 40px badge is pulled back by half its size, giving
        // 9.3, stored as 9.
        float gapWidthFromCircle = (subItemViewSize/2.0f) * xRatio - newViewSize/2.0f;
        newMarkMargin = (int)gapWidthFromCircle;

        setNewMarkMargin(subItemView, newMarkMargin, diff);
    }

    /**
     * diffHW is width minus height; the extra length on the longer side is split evenly, so the
     * badge sits at the corner of the centered square rather than the view's corner.
     */
    private void setNewMarkMargin(View subItemView, int margin, int diffHW) {
        View newView = subItemView.findViewById(R.id.sticker_selection_new);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) newView.getLayoutParams();
        // Example: width 240, height 200 and margin 9 give top 9 and right 29.
        if ( diffHW > 0 ) {
            params.topMargin = margin;
            params.rightMargin = diffHW/2 + margin;
        } else {
            // diffHW is zero or negative here, so subtracting its half adds to the margin: width
            // 200, height 240 and margin 9 give top 29 and right 9.
            params.topMargin = margin - diffHW/2;
            params.rightMargin = margin;
        }

    }

    /**
     * Rebinds the rows in viewHash in place and refreshes their holders' sets, so clearView later
     * detaches listeners from the sets actually shown; the base call then lets the list redraw.
     */
    @Override
    public void notifyDataSetChanged() {
        for (int i = 0; i < (list.size() + 1) / 2; i++) {
            View view = viewHash.get(i);
            if (view != null) {
                controller.updateItemView(view.findViewById(R.id.sticker_selection_multi_item_top), i*2);
                controller.updateItemView(view.findViewById(R.id.sticker_selection_multi_item_bottom), i*2+1);
                ViewHolder holder = (ViewHolder)view.getTag();
                holder.topStickerSet = list.get(i*2);
                if( i*2 + 1 < list.size() ) {
                    holder.bottomStickerSet = list.get(i*2+1);
                } else {
                    holder.bottomStickerSet = null;
                }
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * Rows needed for two sets each, rounded up: 5 sets make 3 rows and 0 sets make 0.
     */
    @Override
    public int getCount() {
        return (list.size() + 1) / 2;
    }

    /**
     * Rows are not backed by single items, so no item or stable id is exposed.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * position is a sticker-set index into list, not a row index.
     */
    public boolean startNewMarkAnimation(View root,int position, boolean value, EndAnimationListener endAnimationListener) {
        StickerSet set = list.get(position);
        return controller.startNewMarkAnimation(root, set, value, endAnimationListener);
    }
    public void setOnPageClickListener(StickerPagerAdapter.OnPageClickListener onPageClickListener) {
        controller.setOnItemClickListener(onPageClickListener);
    }

    public int getStickerListSize() {
        return list.size();
    }

    /**
     * Keeps adapter and controller on the same list; nothing is redrawn by this call.
     */
    public void setStickerSetList(List<StickerSet> stickerSetList) {
        list = stickerSetList;
        controller.setStickerSetList(stickerSetList);
    }

    public void downloadMasterImages() {
        controller.downloadMasterImages();
    }


    public void downloadAutoTypeStickerSet() {
        controller.downloadAutoTypeStickerSet();
    }

    public void setDownloadButtonEnabled(boolean enabled) {
        controller.setDownloadButtonEnabled(enabled);
    }

    public class ViewHolder {
        /**
         * -1 marks a holder that has never been bound to a row.
         */
        public int position = -1;
        public View topItemView;
        public View bottomItemView;
        public View topTextItem;
        public View bottomTextItem;
        public StickerSet topStickerSet;
        public StickerSet bottomStickerSet;
    }

}
