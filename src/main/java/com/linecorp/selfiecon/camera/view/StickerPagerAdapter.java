/*
 * Builds one page per sticker for the camera pager. The current page shows the live preview
 * bitmap, or the catalogue thumbnail plus a StickerThumbMakeJob when photos exist but no preview
 * does; every other page shows its catalogue thumbnail. Live pages are kept by position in
 * viewHash and registered with AnimateViewPager, so a preview update can rewrite every one of them
 * in place. Stickers with two or more faces get tappable face-guide images laid over the current
 * page.
 */
package com.linecorp.selfiecon.camera.view;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.core.controller.FilterAdapter;
import com.linecorp.selfiecon.core.model.FaceJsonModel;
import com.linecorp.selfiecon.core.model.FilteredBitmapContainer;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.jobs.StickerThumbMakeJob;
import com.linecorp.selfiecon.utils.ResourceUtils;
import com.linecorp.selfiecon.utils.anim.ScaleAnimationUtils;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;
import com.linecorp.selfiecon.widget.animateviewpager.AnimateViewPager;
import com.linecorp.selfiecon.widget.animateviewpager.OutlineContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.commons.lang.LogObject;

public class StickerPagerAdapter extends PagerAdapter {

    protected static final LogObject LOG = LogTag.LOG_CAMERA;

    private FragmentActivity owner;

    /**
     * Starts empty so getCount works when the constructor gets a null list.
     */
    private List<StickerModel> list = new ArrayList<StickerModel>();

    /**
     * Live pages by position: filled in instantiateItem, cleared in destroyItem and walked by
     * updatePreviewSticker.
     */
    private Map<Integer, View> viewHash = new HashMap<Integer, View>();

    private AnimateViewPager viewPager;

    private int prevPosition;

    private int currentPosition;

    /**
     * The current sticker rendered with the taken photos; null means the current page shows the
     * catalogue thumbnail.
     */
    private Bitmap previewThumbBitmap;

    View.OnClickListener onItemClickListener;
    View.OnClickListener onGuideClickListener;

    private final CameraModel model;

    public StickerPagerAdapter(FragmentActivity owner, AnimateViewPager viewPager, List<StickerModel> stickerList, CameraModel cameraModel) {
        this.owner = owner;
        this.viewPager = viewPager;
        if (stickerList != null) {
            list = stickerList;
        }

        this.model = cameraModel;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(owner).inflate(R.layout.selfiecon_camera_sticker_pager_item, null, false);
        setItemProperties(view, position);

        viewHash.put(position, view);
        container.addView(view);

        // Registers the page with the pager under its position; destroyItem unregisters it.
        this.viewPager.addObjectForPosition(position, view);

        return view;
    }

    /**
     * Any exception thrown while filling the page is caught and dropped, so the page is still
     * added.
     */
    private void setItemProperties(View itemView, int position) {
        try {
            setItemProperties(itemView, position, null, false);
        } catch (Exception e) {
        }
    }

    /**
     * The sticker-id tag on the page is what the fragment uses to find it, and the position tag on
     * the thumbnail is what its click listener reads.
     */
    private void setItemProperties(View itemView, int position, CameraModel.SwipingState state, boolean forceToFilter) {
        StickerModel stickerModel = list.get(position);

        itemView.setTag(stickerModel.stickerId);

        ImageView imageView = (ImageView) itemView.findViewById(R.id.camera_sticker_thumb);
        imageView.setTag(R.id.camera_pager_thumb_tag, position);

        if (position == currentPosition) {
            if (previewThumbBitmap == null) {
                // preview thumb 를 얻지 못한 상태.(왼쪽, 오른쪽 sticker) 일단 썸네일을 표시.
                SelficonImageLoader.displayImage(stickerModel.getThumbnailImageLoaderType(), stickerModel.getCoreData().getThumbnailImageUrl(),
                        imageView);

                // Thumbnails are only made once something has been taken. forceToFilter, a changed
                // filtered-bitmap container or a null state (the initial fill) all use the false
                // fourth argument and mark the container changed. Otherwise the call passes true
                // and clears the flag.
                if (model.takenCount > 0) {
                    if (forceToFilter) {
                        StickerThumbMakeJob.makeThumbSticker(model,
                                new FilterAdapter(owner), false, false, -1);
                        FilteredBitmapContainer.getInstance().setChanged(true);
                    } else {
                        if (FilteredBitmapContainer.getInstance().isChanged() || state == null) {
                            StickerThumbMakeJob.makeThumbSticker(model,
                                    new FilterAdapter(owner), false, false, -1);
                            FilteredBitmapContainer.getInstance().setChanged(true);
                        } else {
                            StickerThumbMakeJob.makeThumbSticker(model,
                                    new FilterAdapter(owner), false, true, -1);
                            FilteredBitmapContainer.getInstance().setChanged(false);
                        }
                    }
                }
            } else {
                imageView.setImageBitmap(previewThumbBitmap);
            }
        } else {
            SelficonImageLoader.displayImage(stickerModel.getThumbnailImageLoaderType(), stickerModel.getThumbnailImageUrl(), imageView);
        }

        imageView.setOnClickListener(onItemClickListener);

        // Face guides exist only on the current page and are removed from every other page.
        if (position == currentPosition) {
            ViewGroup layout = (ViewGroup) itemView;
            addFaceGuide(layout, stickerModel);
        } else {
            ViewGroup layout = (ViewGroup) itemView;
            removeFaceGuide(layout, stickerModel);
        }
    }

    public void addFaceGuide(ViewGroup layout, StickerModel stickerModel) {
        // Guides are added only for stickers with two or more faces and a downloaded small zip,
        // and only when the page has at most one child, so a page that already has guides is not
        // filled twice.
        if (stickerModel.getFaceCount() >= 2 && layout != null && layout.getChildCount() <= 1 && stickerModel.isSmallZipDownloaded()) {
            int focusIndex = 0;
            for (int i = 0; i < stickerModel.getFaceCount(); i++) {
                ImageView img = new ImageView(owner);
                img.setTag(i);
                // The first face starts focused, with the camera icon.
                img.setBackgroundResource(focusIndex == i ? R.drawable.take_selectbox_nor : R.drawable.take_selectbox_dis);
                img.setImageResource(focusIndex == i ? R.drawable.take_selectbox_icon_camera_nor : 0);
                img.setScaleType(ImageView.ScaleType.CENTER);
                layout.addView(img);

                FaceJsonModel faceJson = stickerModel.getCoreData().getStickerJson(true).getFaceJson(i);
                // Face data is in 640-unit sticker space and is scaled to the 190dp page. Example:
                // with 190dp at 570px the scale is 0.890625, so faceScale 0.5 gives a 160px icon,
                // and a centre at (320, 320) maps to 285, giving margins of 205.
                float stickerScale = ResourceUtils.getPixelFromDp(190) / 640f;
                // The parent assigns layout params only in addView, so this must follow it; the
                // cast requires the page root to be a RelativeLayout.
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)img.getLayoutParams();
                int iconSize = (int) ((360 * faceJson.faceScale) * stickerScale);
                int iconCenterX = (int) (faceJson.faceCenter.x * stickerScale);
                int iconCenterY = (int) (faceJson.faceCenter.y * stickerScale);

                params.width = iconSize;
                params.height = iconSize;
                params.topMargin = iconCenterY - (iconSize / 2);
                params.leftMargin = iconCenterX - (iconSize / 2);

                img.setOnClickListener(onGuideClickListener);
            }
        }
    }

    /**
     * Removes the views tagged 0 to faceCount-1.
     */
    public void removeFaceGuide(ViewGroup layout, StickerModel stickerModel) {
        for (int i = 0; i < stickerModel.getFaceCount(); i++) {
            layout.removeView(layout.findViewWithTag(i));
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View v = (View) object;
        container.removeView(v);
        viewHash.remove(position);

        this.viewPager.removeObjectForPosition(position);
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        // The pager may wrap a page in an OutlineContainer; in that case its first child is
        // compared with the stored page.
        return (v instanceof OutlineContainer) ? (((OutlineContainer) v).getChildAt(0) == o) : (v == o);
    }

    /**
     * The previous current position is moved into prevPosition before being replaced.
     */
    public void setCurrentItemPosition(int currentPosition) {
        this.prevPosition = this.currentPosition;
        this.currentPosition = currentPosition;
    }

    public int getCurrentItemPosition() {
        return currentPosition;
    }

    public void updateCurrentPreviewThumb(Bitmap thumbBitmap) {
        updateCurrentPreviewThumb(thumbBitmap, null);
    }

    public void updateCurrentPreviewThumb(Bitmap thumbBitmap, CameraModel.SwipingState state) {
        updateCurrentPreviewThumb(thumbBitmap, false, state);
    }

    /**
     * Stores the bitmap, then redraws all live pages so the current one picks it up.
     */
    public void updateCurrentPreviewThumb(Bitmap thumbBitmap, boolean forceToFilter, CameraModel.SwipingState state) {
        previewThumbBitmap = thumbBitmap;
        updatePreviewSticker(state, forceToFilter);
    }

    public void animateScaleUpDown() {
        // Runs only when a preview exists and has not been recycled: the thumbnail scales to 1.2
        // and back, with a duration argument of 500.
        if (previewThumbBitmap != null && !previewThumbBitmap.isRecycled()) {
            View v = viewHash.get(currentPosition);
            ImageView imageView = (ImageView) v.findViewById(R.id.camera_sticker_thumb);
            ScaleAnimationUtils.startScaleAndRevert(imageView, 1.2f, null, 500);
        }
    }


    public void updatePreviewSticker() {
        updatePreviewSticker(null, false);
    }

    public void updatePreviewSticker(CameraModel.SwipingState state, boolean forceToFilter) {
        // The loop index is an Integer because viewHash is keyed by Integer; positions with no
        // live page are skipped.
        for (Integer i = 0; i < getCount(); i++) {
            View view = viewHash.get(i);
            if (view != null) {
                setItemProperties(view, i, state, forceToFilter);
            }
        }
    }

    /**
     * Replaces the list and redraws the live pages against it.
     */
    public void setStickerList(List<StickerModel> stickerList) {
        this.list = stickerList;
        updatePreviewSticker();
    }

    public void setOnItemClickListener(View.OnClickListener onItemClick) {
        onItemClickListener = onItemClick;
    }

    public void setOnGuideClickListener(View.OnClickListener onGuideClickListener) {
        this.onGuideClickListener = onGuideClickListener;
    }

}
