/*
 * Drives a ViewPager that shows one sticker set per page, handing per-page binding, download
 * monitoring and new-badge work to a StickerPagerAdapter subclass. Page views come from a pool
 * that the constructor fills with nine inflated views. instantiateItem takes a view from the pool,
 * inflating one only when the pool is empty, binds it and records it in viewHash by position;
 * destroyItem returns it to the pool and unregisters the set's listener. onPageSelected tracks the
 * selected index, which decides the one clickable page.
 */
package com.linecorp.lineselfie.android.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.helper.HandyProfiler;
import com.linecorp.lineselfie.android.model.StickerSet;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.commons.lang.LogObject;

public class StickerSinglePagerAdapter extends PagerAdapter {

    static final LogObject LOG = new LogObject("line-selfie");

    private Activity owner;
    private StickerPagerAdapter controller;

    private List<StickerSet> list;

    /**
     * Maps a position to its attached page view; controller looks pages up through it.
     */
    private Map<Integer, View> viewHash = new HashMap<Integer, View>();
    /**
     * Last index passed to onPageSelected; only that page is clickable.
     */
    private int selectedItemIndex = 0;

    /**
     * Pool of detached page views; destroyItem adds each removed view back, so the pool grows with
     * no limit.
     */
    private LinkedList<ViewHolder> recycledViewList;

    public StickerSinglePagerAdapter(Activity owner, final List<StickerSet> stickerSetList) {
        this.owner = owner;
        list = stickerSetList;
        initController();
        recycledViewList = new LinkedList<ViewHolder>();
        // pre-inflate item views so paging does not have to inflate them
        for (int i = 0; i < 9; ++i) {
            ViewHolder holder = inflateViewHolder();
            recycledViewList.add(holder);
        }
    }

    private void initController() {
        controller = new StickerPagerAdapter(owner, list,viewHash) {
            // Only the currently selected page responds to clicks.
            @Override
            boolean isClickablePosition(int position) {
                return position == StickerSinglePagerAdapter.this.selectedItemIndex;
            }

            @Override
            View getItemViewFromStickerSetIndex(int i) {
                return viewHash.get(i);
            }


            // Uses the single listener slot, which destroyItem clears; the monitors are inner
            // classes of the controller, hence controller.new.
            @Override
            void setDownloadListener(int position,StickerSet stickerSet,View itemView) {
                if(stickerSet.isAutoType()) {
                    stickerSet.registerListener(StickerSinglePagerAdapter.this.controller.new AutoDownloadMonitor(stickerSet, itemView ,position));
                }
                else if(stickerSet.isManualType()) {
                    stickerSet.registerListener(StickerSinglePagerAdapter.this.controller.new ManualDownloadMonitor(itemView ,position));
                }
            }
        };
        controller.setProgressStrokeWidth(owner.getResources().getDimension(R.dimen.custom_progress_home_stroke_width));
    }

    private ViewHolder inflateViewHolder() {
        ViewHolder holder = new ViewHolder();
        holder.itemView =
                LayoutInflater.from(owner).inflate(R.layout.selfie_sticker_selection_view_pager_item, null, false);
        return holder;
    }

    /**
     * Returns null when the pool is empty, which instantiateItem handles by inflating a new view.
     */
    private ViewHolder getNotUsedViewHolder() {
        return recycledViewList.poll();
    }

    /**
     * Stores the index before the range check, so clickability follows the pager even for an
     * out-of-range position.
     */
    public void onPageSelected(int position) {
        selectedItemIndex = position;

        if (position >= list.size()) {
            LOG.warn("StickerSinglePagerAdapter.onPageSelected: position >= list.size()");
            return;
        }
        StickerSet stickerSet = list.get(position);
        controller.showNewMarkAndDownloadButtonOnPageSelected(viewHash.get(position), stickerSet);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * instantiateItem returns the page view itself as its key, so an identity comparison is
     * enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    /**
     * Returns the view to the pool, unregisters the set's listener so download updates stop
     * reaching a recycled view, clears the image background, then detaches the view and its
     * viewHash entry.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        HandyProfiler profiler = new HandyProfiler(LOG);
        profiler.tick();
        View v = (View) object;
        recycleView(v);
        list.get(position).registerListener(null);
        ImageView iv = (ImageView) v.findViewById(R.id.sticker_selection_img);
        iv.setBackgroundDrawable(null);

        ((ViewPager) container).removeView(v);
        viewHash.remove(position);

        profiler.tockWithInfo("stickerPagerAdapter destroyItem:" + position);
    }

    private void recycleView(View v) {
        ViewHolder holder = new ViewHolder();
        holder.itemView = v;
        recycledViewList.add(holder);
    }

    /**
     * Binds the view before adding it to the pager, and records it so onPageSelected,
     * startNewMarkAnimation and notifyDataSetChanged can reach it.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        HandyProfiler profile = new HandyProfiler(LOG);
        profile.tick();
        ViewHolder holder = getNotUsedViewHolder();
        if (holder == null) {
            holder = inflateViewHolder();
            profile.tockWithInfo("SinglePagerAdapter instantiateItem inflate view position:" + position);
        }
        profile.tockWithInfo("SinglePagerAdapter instantiateItem init view : " + position);

        controller.instantiateItemView(holder.itemView, position);
        viewHash.put(position, holder.itemView);
        ((ViewPager) container).addView(holder.itemView);
        profile.tockWithInfo("SinglePagerAdapter instantiateItem end");
        return holder.itemView;
    }

    /**
     * getItemPosition is not overridden, so PagerAdapter's default keeps existing pages; attached
     * pages are therefore rebound in place here rather than recreated.
     */
    @Override
    public void notifyDataSetChanged() {
        for (int i = 0; i < list.size(); i++) {
            View view = viewHash.get(i);
            if (view != null) {
                controller.updateItemView(view, i);
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * Returns false for an index past the end without calling the controller; otherwise returns
     * the controller's result.
     */
    public boolean startNewMarkAnimation(int index, boolean startAnim, Animation.AnimationListener l) {
        if (list.size() <= index) {
            return false;
        }
        return controller.startNewMarkAnimation(viewHash.get(index), list.get(index), startAnim, l);
    }

    public void setOnItemClickListener(StickerPagerAdapter.OnPageClickListener onStickerPageClickListener) {
        controller.setOnItemClickListener(onStickerPageClickListener);
    }


    public void downloadAutoTypeStickerSet() {
        controller.downloadAutoTypeStickerSet();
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

    public int getStickerListSize() {
        return list.size();
    }

    /**
     * Wraps a page view for the pool.
     */
    class ViewHolder {
        View itemView;
    }

    public int getSelectedItemIndex() {
        return selectedItemIndex;
    }

    public void setDownloadButtonEnabled(boolean enabled) {
        controller.setDownloadButtonEnabled(enabled);
    }
}
