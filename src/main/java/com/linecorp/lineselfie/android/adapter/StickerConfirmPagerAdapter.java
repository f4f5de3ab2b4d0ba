/*
 * Pages through eight sticker previews, one StickerView per StickerInfo at the same index. Each
 * page loads its sticker drawable when created and frees it in destroyItem. viewsHash keeps the
 * live pages by position so recycle() can free the drawables of those still attached. getCount
 * ignores the list size, so infoList needs at least eight entries.
 */
package com.linecorp.lineselfie.android.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.edit.sticker.Sticker;
import com.linecorp.lineselfie.android.edit.sticker.StickerView;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class StickerConfirmPagerAdapter extends PagerAdapter {
    private static final int STICKER_COUNT = 8;

    private HashMap<Integer, StickerView> viewsHash = new HashMap<Integer, StickerView>();

    private final Context context;
    private List<StickerInfo> infoList;

    public StickerConfirmPagerAdapter(Context context, ViewPager viewPager, List<StickerInfo> infoList) {
        this.context = context;
        this.infoList = infoList;
    }

    @Override
    public int getCount() {
        return STICKER_COUNT;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's StickerView serves as its own key object.
        return view == (View) object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int id) {
        StickerView stickerView = new StickerView(context, false);
        StickerInfo stickerInfo = infoList.get(id);

        stickerView.setTag(id);

        Sticker sticker = new Sticker(context, stickerInfo);
        sticker.loadDrawable();

        stickerView.setSticker(sticker);

        ((ViewPager) container).addView(stickerView);

        viewsHash.put(id, stickerView);

        return stickerView;
    }

    @Override
    public void destroyItem(ViewGroup container, int id, Object view) {
        StickerView stickerView = (StickerView) view;

        stickerView.getSticker().recycleDrawable();
        stickerView.recycle();

        ((ViewPager) container).removeView(stickerView);
        // Dropping the page here keeps recycle() from touching a drawable already freed above.
        viewsHash.remove(id);
    }

    /**
     * Frees drawables of pages still live and forgets them; the views stay attached to the pager.
     */
    public void recycle() {
        Set<Integer> keys = viewsHash.keySet();
        for (Integer key : keys) {
            viewsHash.get(key).getSticker().recycleDrawable();
        }

        viewsHash.clear();
    }
}
