/*
 * Binds a list of StickerSet entries to pre-built item views of a paged selector and animates each
 * view's download button, progress ring, spinner, dim overlay and new mark according to the set's
 * DownloadState. instantiateItemView or updateItemView applies state through setItemViewProperties
 * and setDownloadButtonStatus. Button taps dispatch on the current state to onClickDownload,
 * onClickCancel or onClickRetry, which update downloadState, animate the view and queue work on
 * the StickerSetDownloader fetched from the bean container. The download monitors report progress
 * and results back, switching to the UI thread before touching views. One adapter-wide flag,
 * downloadButtonEnabled, blocks further taps from the moment a button is tapped until an animation
 * end or a dialog dismissal sets it true again; a static click counter and timestamp throttle the
 * download-all prompt.
 */
package com.linecorp.lineselfie.android.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.helper.CustomAlertDialog;
import com.linecorp.lineselfie.android.helper.EndAnimationListener;
import com.linecorp.lineselfie.android.helper.FileHelper;
import com.linecorp.lineselfie.android.helper.TouchHelper;
import com.linecorp.lineselfie.android.helper.utils.NetworkUtils;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader.ImageLoaderType;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.model.StickerSet.DownloadState;
import com.linecorp.lineselfie.android.nstat.NStatHelper;
import com.linecorp.lineselfie.android.resource.bo.OnLoadListener;
import com.linecorp.lineselfie.android.resource.bo.StickerSetOverviewBo;
import com.linecorp.lineselfie.android.resource.downloader.DownloadMonitor;
import com.linecorp.lineselfie.android.resource.downloader.DownloadMonitor.ResultType;
import com.linecorp.lineselfie.android.resource.downloader.MasterImageFileDownloader;
import com.linecorp.lineselfie.android.resource.downloader.StickerSetDownloader;
import com.linecorp.lineselfie.android.resource.helper.ResourcePath;
import com.linecorp.lineselfie.android.resource.model.StickerSetContainer;
import com.linecorp.lineselfie.android.widget.CustomCountProgress;
import com.linecorp.lineselfie.android.widget.ResizeAnimation;
import com.linecorp.lineselfie.android.widget.ResizeAnimation.ResizeParam;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;

/**
 * Subclasses supply three things: the item view currently showing a given index (null is tolerated
 * by every caller shown), which positions may show the pressed highlight, and the hook that
 * attaches download listeners on each bind.
 */
public abstract class StickerPagerAdapter {
    static final long DOWNLOAD_BUTTON_RESIZE_ANIMATION_DURATION = 300;
    static final long DOWNLOAD_BUTTON_FADE_ANIMATION_DURATION = 250;
    /**
     * Delay in milliseconds before the pressed overlay appears, so a touch that quickly becomes a
     * drag is cancelled before any highlight shows.
     */
    static final int PAGE_PRESSED_DELAY = 100;
    static final long NEW_MARK_ANIMATION_DURATION = 300;
    static final long NEW_MARK_ANIMATION_EXIT_DURATION = 200;
    static final LogObject LOG = new LogObject("line-selfie");
    /**
     * Once the static click counter reaches this value, the next onClickDownload may show the
     * download-all prompt.
     */
    static final int DOWNLOAD_BUTTON_CLICK_COUNT_MAX = 5;
    /**
     * 1000 * 60 * 5 = 300000 ms. This is the other trigger for the download-all prompt, measured
     * from lastDownloadAlertShownTime.
     */
    static final long DOWNLOAD_ALERT_EXPIRATION_MILLIS = 1000 * 60 * 5;

    final Activity owner;
    List<StickerSet> list;
    /**
     * Keyed by sticker set index. onClickRetry reads views from it, and a missing key yields null,
     * which the retry path tolerates.
     */
    Map<Integer, View> viewHash;
    /**
     * Stroke width handed to each progress ring when it is bound. Set it before views are
     * instantiated, or the rings get the default 0.
     */
    float progressStrokeWidth;
    OnPageClickListener onPageClickListener;

    /**
     * System touch slop scaled for the device density. touchListener multiplies it by 5 to decide
     * when a press has become a drag.
     */
    int touchSlop;

    /** 다운로드 Alert가 표시된 시간 */
    static long lastDownloadAlertShownTime = System.currentTimeMillis();

    /** 다운로드 버튼 클릭 횟수를 세서 일정 횟수(DOWNLOAD_BUTTON_CLICK_COUNT_MAX) 또는 일정 시간이 지난 후 (DOWNLOAD_ALERT_EXPIRATION_MILLIS)
     * 다운로드 Alert를 표시해준다. */
    static int downloadButtonClickCount = 3;
    /**
     * Single gate for every item's download button. The click handler sets it false before
     * dispatch. It is set true again by the end of a resize or fade animation on the button, or by
     * dismissal of one of the dialogs, so taps are ignored while a transition is in progress.
     */
    boolean downloadButtonEnabled = true;

    boolean isEmptyGallery = true;

    static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisk(false)
            .cacheInMemory(true)
            .displayer(new SimpleBitmapDisplayer())
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Called only when a touch on a downloaded set's page is released inside the view without
     * having moved beyond the drag threshold.
     */
    public interface OnPageClickListener {
        /**
         *
         * @param v
         * @param position 스티커셋의 순서
         */
        void onPageClick(View v, int position);
    }

    /**
     * The list and map references are stored as given, not copied, so later changes made by the
     * caller through those references are visible here.
     */
    public StickerPagerAdapter(Activity owner, List<StickerSet> list, Map<Integer, View> viewHash) {
        this.owner = owner;
        this.list = list;
        this.viewHash = viewHash;

        // The touch slop is read once here. touchListener uses this cached value for every
        // gesture.
        ViewConfiguration config = ViewConfiguration.get(owner);
        touchSlop = config.getScaledTouchSlop();
    }

    /**
     * Starts an asynchronous fetch of each missing master image into the master image directory;
     * sets already marked as downloaded are skipped. On success the flag is set, and if a view for
     * that index currently exists, the image, dim overlay and (for manual sets) the download
     * button are shown. On failure the exception is only logged and the flag stays false, so a
     * later call tries that set again.
     */
    public void downloadMasterImages() {
        MasterImageFileDownloader downloader = new MasterImageFileDownloader();

        final String dstDir = ResourcePath.getMasterImageDir();

        int index = 0;
        for (final StickerSet stickerSet : list) {
            // The index is copied into a final local because the callback runs later, after the
            // loop has moved the counter on.
            final int curIndex = index++;
            if (stickerSet.isMasterImageDownloaded) {
                continue;
            }

            downloader.downloadFileAsync(stickerSet.masterImageUrl, dstDir, new OnLoadListener() {

                @Override
                public void onDataLoaded() {
                    stickerSet.isMasterImageDownloaded = true;
                    // The view is looked up when the callback fires rather than captured earlier,
                    // because the view bound to this index may have changed or may not exist by
                    // then.
                    View itemview = getItemViewFromStickerSetIndex(curIndex);
                    if (itemview != null) {
                        ImageView iv = (ImageView) itemview.findViewById(R.id.sticker_selection_img);
                        SelfieImageLoader.displayImage(ImageLoaderType.PNG_RESOURCE, stickerSet.getMasterImageDownloadedFileUri(), iv, true);
                        itemview.findViewById(R.id.sticker_selection_item_dim_view).setVisibility(View.VISIBLE);

                        if (stickerSet.isManualType()) {
                            fadeDownloadButton(itemview, true, null);
                        }
                    }
                }

                @Override
                public void onException(Exception e) {
                    LOG.warn(e);
                }
            });
        }
    }

    /**
     * Returns the view currently bound to the set at this list index, or null. Every shown caller
     * either checks for null or passes the value to a method that returns early on null.
     */
    abstract View getItemViewFromStickerSetIndex(int index);

    /**
     * Queues a download for every auto-type set that is not already DOWNLOAD_DONE, including ones
     * that are waiting, downloading or failed. The index is advanced on both paths so it stays
     * equal to the set's list position.
     */
    public void downloadAutoTypeStickerSet() {
        int index = 0;
        for (StickerSet stickerSet : list) {
            if (stickerSet.downloadState == StickerSet.DownloadState.DOWNLOAD_DONE) {
                // 다운로드 완료된 스티커셋은 어차피 item 클릭이 안됨
                index++;
                continue;
            }

            if (stickerSet.isAutoType()) {
                download(index);
            }
            index++;
        }
    }


    /**
     * Swaps in a new list while keeping per-set runtime state. For each old/new pair with an equal
     * stickerSetId, the download state and both listeners move to the new object, and the old
     * object's listeners are cleared so only the new object receives callbacks. New sets without a
     * match keep whatever state they arrived with. The comparison is a nested loop over both
     * lists. Bound views are not refreshed here; callers must rebind them with updateItemView.
     */
    public void setStickerSetList(List<StickerSet> stickerSetList) {

        // downloadState와 listener는 보조하기
        for (StickerSet oldStickerSet : this.list) {
            for (StickerSet newStickerSet : stickerSetList) {
                if (oldStickerSet.stickerSetId.equals(newStickerSet.stickerSetId)) {
                    newStickerSet.downloadState = oldStickerSet.downloadState;
                    newStickerSet.listener = oldStickerSet.listener;
                    newStickerSet.multiViewListener = oldStickerSet.multiViewListener;

                    oldStickerSet.listener = null;
                    oldStickerSet.multiViewListener = null;
                }
            }
        }

        this.list = stickerSetList;
        // notifyDataSetChanged() 를 부르지 않음.
    }

    public void setOnItemClickListener(OnPageClickListener onPageClickListener) {
        this.onPageClickListener = onPageClickListener;
    }

    public void setProgressStrokeWidth(float progressStrokeWidth) {
        this.progressStrokeWidth = progressStrokeWidth;
    }

    public void setIsEmptyGallery(boolean isEmptyGallery) {
        this.isEmptyGallery = isEmptyGallery;
    }

    public void setDownloadButtonEnabled(boolean enabled) {
        this.downloadButtonEnabled = enabled;
    }

    /**
     * Called when a page becomes selected. The button fades in for a manual set that is not done
     * and whose master image is present (its download or cancel control), or for an auto set that
     * failed (its retry control). For example, an auto set in DOWNLOADING gets no button, while a
     * manual set in DOWNLOAD_READY with its master image gets one.
     */
    void showNewMarkAndDownloadButtonOnPageSelected(View itemView, StickerSet stickerSet) {

        if (stickerSet.isShowNewMark()) {
            startNewMarkAnimation(itemView, stickerSet, true, null);
        }
        if ((stickerSet.isManualType()
                && stickerSet.downloadState != StickerSet.DownloadState.DOWNLOAD_DONE
                && stickerSet.isMasterImageDownloaded)
                || (stickerSet.isAutoType()
                        && stickerSet.downloadState == StickerSet.DownloadState.DOWNLOAD_FAILED)) {
            fadeDownloadButton(itemView, true, null);
        }
    }

    public int getStickerListSize() {
        return list.size();
    }

    /**
     * 스티커셋이 없는 위치의 아이템 뷰를 비운다.
     * @param itemView
     */
    private void instantiateEmptyItem(View itemView) {
        itemView.findViewById(R.id.sticker_selection_img).setVisibility(View.INVISIBLE);
        setDownloadButtonVisibility(itemView, View.GONE);

        itemView.findViewById(R.id.sticker_selection_item_custom_count_progress).clearAnimation();
        itemView.findViewById(R.id.sticker_selection_item_custom_count_progress).setVisibility(View.INVISIBLE);
        itemView.findViewById(R.id.sticker_selection_item_download_progress).setVisibility(View.GONE);

        itemView.findViewById(R.id.sticker_selection_item_dim_view).setVisibility(View.INVISIBLE);
        itemView.findViewById(R.id.sticker_selection_new).setVisibility(View.INVISIBLE);

        itemView.setOnTouchListener(null);
    }

    /**
     * Clears each part's animation before setting visibility, so a running fade or a fill-after
     * transformation cannot keep the old look on screen after the change.
     */
    void setDownloadButtonVisibility(View itemView, int visibility) {
        itemView.findViewById(R.id.sticker_selection_item_download_layout).clearAnimation();
        itemView.findViewById(R.id.sticker_selection_item_download_imageview).clearAnimation();
        itemView.findViewById(R.id.sticker_selection_item_download_text1).clearAnimation();
        itemView.findViewById(R.id.sticker_selection_item_download_text2).clearAnimation();
        itemView.findViewById(R.id.sticker_selection_item_download_button).clearAnimation();

        itemView.findViewById(R.id.sticker_selection_item_download_layout).setVisibility(visibility);
        itemView.findViewById(R.id.sticker_selection_item_download_imageview).setVisibility(visibility);
        itemView.findViewById(R.id.sticker_selection_item_download_text1).setVisibility(visibility);
        itemView.findViewById(R.id.sticker_selection_item_download_text2).setVisibility(visibility);
        itemView.findViewById(R.id.sticker_selection_item_download_button).setVisibility(visibility);
    }

    /**
     * Same visibility change without clearing animations. It is meant for animation callbacks,
     * where clearing would cancel the very animation that is running on the download layout.
     */
    void setDownloadButtonVisibilityInAnimation(View itemView, int visibility) {
        itemView.findViewById(R.id.sticker_selection_item_download_layout).setVisibility(visibility);
        itemView.findViewById(R.id.sticker_selection_item_download_imageview).setVisibility(visibility);
        itemView.findViewById(R.id.sticker_selection_item_download_text1).setVisibility(visibility);
        itemView.findViewById(R.id.sticker_selection_item_download_text2).setVisibility(visibility);
        itemView.findViewById(R.id.sticker_selection_item_download_button).setVisibility(visibility);
    }

    /**
     * Resets an item view to the look of a state. The downloadState argument decides the
     * downloaded look (ring, dim, touch listener), while the spinner and waiting animation follow
     * stickerSet.downloadState. This lets callers render DOWNLOAD_DONE at the end of an animation
     * whatever the field currently holds. A null view is ignored, which makes it safe to pass
     * off-screen lookups.
     */
    void setItemViewProperties(View itemView, int position, StickerSet.DownloadState downloadState) {
        if (itemView == null) {
            return;
        }

        // Keeps the icon and label drawn above their sibling views within the button layout.
        itemView.findViewById(R.id.sticker_selection_item_download_imageview).bringToFront();
        itemView.findViewById(R.id.sticker_selection_item_download_text1).bringToFront();

        // download progress
        StickerSet stickerSet = list.get(position);

        // The auto-download spinner shows only while the master image exists and the download is
        // still pending. For example, an auto set in DOWNLOAD_READY with its master image gets a
        // spinner, but the same set in DOWNLOAD_FAILED does not.
        if (stickerSet.isAutoType() && stickerSet.isMasterImageDownloaded
                && stickerSet.downloadState != StickerSet.DownloadState.DOWNLOAD_DONE
                && stickerSet.downloadState != StickerSet.DownloadState.DOWNLOAD_FAILED) {

            itemView.findViewById(R.id.sticker_selection_item_download_progress).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.sticker_selection_item_download_progress).setVisibility(View.GONE);
        }

        CustomCountProgress progressView = (CustomCountProgress) itemView.findViewById(R.id.sticker_selection_item_custom_count_progress);

        // A manual set waiting in the queue gets the rotating waiting animation; its start
        // callback makes the ring visible again. Any other state resets the ring to zero and stops
        // its rotation.
        if (stickerSet.downloadState == StickerSet.DownloadState.DOWNLOAD_WAITING && stickerSet.isManualType()) {
            progressView.setVisibility(View.INVISIBLE);
            startDownloadWaitingAnimation(itemView, position);
        } else {
            progressView.setProgressCount(0);
            progressView.clearAnimation();
        }

        boolean isDownloaded = (downloadState == StickerSet.DownloadState.DOWNLOAD_DONE);
        // 필름이미지의 쉐도우가 다운로드/미다운로드의 UI에 맞게 처리
        boolean showFilmOrDim = !isDownloaded && stickerSet.isMasterImageDownloaded;

        // The ring stays visible for every state except done, including READY, where it shows zero
        // progress.
        progressView.setVisibility(isDownloaded ? View.INVISIBLE : View.VISIBLE);
        // The button is always hidden here. Callers reveal it afterwards with fadeDownloadButton
        // or animateDownloadButton.
        setDownloadButtonVisibility(itemView, View.INVISIBLE);
        itemView.findViewById(R.id.sticker_selection_new).setVisibility(View.INVISIBLE);
        itemView.findViewById(R.id.sticker_selection_new).clearAnimation();
        itemView.findViewById(R.id.sticker_selection_item_dim_view).setVisibility(showFilmOrDim ? View.VISIBLE : View.GONE);
        // Starts or stops the looping dim pulse to match whether the dim overlay is shown.
        startDimAnimation(itemView, showFilmOrDim);

        // Only downloaded sets receive the page touch listener, so only they can be pressed or
        // clicked open.
        itemView.setOnTouchListener(isDownloaded ? touchListener : null);
    }

    /**
     * Fully binds a view to the set at position, or blanks it when position is past the end of the
     * list. It stores the set as a view tag, stores the position on the pressed layout for
     * touchListener to read back, configures the progress ring, applies state, wires the download
     * button and loads the master image. The image comes from a local resource for bundle sets, or
     * from the downloaded file, which is fetched first if it is absent.
     */
    void instantiateItemView(final View itemView, final int position) {
        View pressedLayout;
        if (position >= list.size()) {
            instantiateEmptyItem(itemView);
        } else {
            final StickerSet stickerSet = list.get(position);
            itemView.setTag(R.id.home_sticker_set_tag, stickerSet);

            pressedLayout = itemView.findViewById(R.id.sticker_selection_pressed_layout);
            pressedLayout.setVisibility(View.GONE);
            // touchListener casts this tag back to Integer to learn which position was touched, so
            // the tag must always be an Integer position.
            pressedLayout.setTag(position);

            final ImageView iv = (ImageView) itemView.findViewById(R.id.sticker_selection_img);
            iv.setVisibility(View.VISIBLE);

            final ProgressBar spinner = (ProgressBar) itemView.findViewById(R.id.loading);
            spinner.setVisibility(View.GONE);

            final CustomCountProgress progressView = (CustomCountProgress) itemView.findViewById(R.id.sticker_selection_item_custom_count_progress);
            progressView.setHomeDownloadProgress(true, progressStrokeWidth);
            progressView.setTotalCount(360);

            // Subclass hook, run before state is applied. updateItemView follows the same order.
            setDownloadListener(position, stickerSet, itemView);

            setItemViewProperties(itemView, position, stickerSet.downloadState);
            setDownloadButtonStatus(itemView, position, stickerSet.downloadState);

            final Button downloadButton = (Button) itemView.findViewById(R.id.sticker_selection_item_download_button);
            // The set is re-read from the list at tap time because setStickerSetList may have
            // replaced the list since the view was bound. Taps are dropped while the adapter-wide
            // flag is false or the button layout is not visible. The flag is set false before
            // dispatch so that repeated taps are ignored until an animation end or a dialog
            // dismissal re-enables it.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!downloadButtonEnabled
                            || itemView.findViewById(R.id.sticker_selection_item_download_layout).getVisibility() != View.VISIBLE) {
                        return;
                    }

                    StickerSet stickerSet = list.get(position);
                    downloadButtonEnabled = false;

                    switch (stickerSet.downloadState) {
                        case DOWNLOAD_READY:
                            onClickDownload(stickerSet, itemView, position);
                            break;
                        case DOWNLOADING:
                        // A waiting set is cancelled the same way as a running one.
                        case DOWNLOAD_WAITING:
                            onClickCancel(stickerSet, itemView, position);
                            break;
                        case DOWNLOAD_FAILED:
                            onClickRetry(stickerSet, itemView, position);
                            break;
                        default:
                            break;
                    }
                }
            });

            downloadButton.setOnTouchListener(this.downloadTouchListener);

            // Bundle sets load their master image from an app resource by name. The spinner covers
            // the load and is hidden on both failure and completion.
            if (stickerSet.isBundleType()) {
                // 번들은 로컬의 resource파일을 사용한다.

                SelfieImageLoader.displayResourceImage(stickerSet.getMasterImageResourceName(), iv,
                        new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        spinner.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                            FailReason failReason) {
                        spinner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        spinner.setVisibility(View.GONE);
                    }
                }, true);
            } else {
                // A file already on disk is shown directly even when the in-memory flag is false.
                // Otherwise the file is downloaded now; on success the flag is set and the button
                // is shown at once, without a fade.
                final String masterImageLocalUrl = stickerSet.getMasterImageDownloadedFileUri();

                // 다운로드 완료된 스티커셋은 즉시 표시
                if (stickerSet.isMasterImageDownloaded || FileHelper.isExist(masterImageLocalUrl)) {
                    SelfieImageLoader.displayImage(ImageLoaderType.PNG_RESOURCE, masterImageLocalUrl, iv, true);
                }
                // 원래 다운로드 되어있어야 하는데..
                else {
                    spinner.setVisibility(View.VISIBLE);
                    final String dstDir = ResourcePath.getMasterImageDir();

                    final MasterImageFileDownloader downloader = new MasterImageFileDownloader();
                    downloader.downloadFileAsync(stickerSet.masterImageUrl, dstDir, new OnLoadListener() {

                        @Override
                        public void onDataLoaded() {
                            stickerSet.isMasterImageDownloaded = true;
                            spinner.setVisibility(View.GONE);
                            SelfieImageLoader.displayImage(ImageLoaderType.PNG_RESOURCE, masterImageLocalUrl, iv, true);

                            setDownloadButtonVisibility(itemView, View.VISIBLE);
                        }

                        @Override
                        public void onException(Exception e) {
                            // Cancels any pending display into this ImageView so the loader does
                            // not later place an image into it after the fetch failed.
                            SelfieImageLoader.getInstance(ImageLoaderType.PNG_RESOURCE).cancelDisplayTask(iv);
                            spinner.setVisibility(View.GONE);
                        }
                    }
                    );
                }
            }
        }
    }

    /**
     * 이미 만들어진 아이템 뷰의 상태만 다시 반영한다.
     *
     * @param itemView
     * @param position
     */
    void updateItemView(final View itemView, final int position) {
        if (position >= list.size()) {
            instantiateEmptyItem(itemView);
        } else {

            final StickerSet stickerSet = list.get(position);
            setDownloadListener(position, stickerSet, itemView);

            setItemViewProperties(itemView, position, stickerSet.downloadState);
            setDownloadButtonStatus(itemView, position, stickerSet.downloadState);
        }
    }

    /**
     * One instance is shared by every item's download button, so isOutsideAnimRun is shared as
     * well. Press feedback scales the button to 0.9 and fades its parent to 0.5 alpha. The event
     * is then passed to the button's own onTouchEvent so the click listener still fires. Touches
     * are ignored while the adapter-wide flag is false or the parent layout is hidden.
     */
    private OnTouchListener downloadTouchListener = new OnTouchListener() {

        private boolean isOutsideAnimRun = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            boolean result = false;

            if (!downloadButtonEnabled
                    || ((View) v.getParent()).getVisibility() != View.VISIBLE) {
                return result;
            }

            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                runAnimation(v, true);
                // Reset on each press so the release animation runs unless the finger has already
                // left the button.
                isOutsideAnimRun = false;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // If the finger already left and the release animation ran on MOVE, running it
                // again on UP would restart the scale from 0.9 and make the button flicker.
                if (!isOutsideAnimRun) {
                    runAnimation(v, false);
                }
                isOutsideAnimRun = false;
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (!TouchHelper.containsViewArea(v, event) && !isOutsideAnimRun) {
                    isOutsideAnimRun = true;
                    runAnimation(v, false);
                }
            }

            result = v.onTouchEvent(event);

            return result;
        }

        // enter scales 1 to 0.9 and alpha 1 to 0.5 over 100 ms; exit does the reverse. Fill-after
        // holds the pressed look for as long as the finger stays down.
        private void runAnimation(View v, boolean enter) {
            Animation animation = new ScaleAnimation(
                    enter ? 1f : 0.9f, enter ? 0.9f : 1f, enter ? 1f
                            : 0.9f, enter ? 0.9f : 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);

            animation.setDuration(100);
            animation.setFillAfter(true);
            animation.setFillBefore(true);
            v.startAnimation(animation);

            animation = new AlphaAnimation(enter ? 1f : 0.5f, enter ? 0.5f : 1f);

            animation.setDuration(100);
            animation.setFillAfter(true);
            animation.setFillBefore(true);

            ((View) v.getParent()).startAnimation(animation);
        }
    };

    /**
     * Detects a press and a click on a downloaded set's page. A press posts a delayed runnable
     * that reveals the pressed overlay. Leaving the view, moving past the drag threshold or a
     * cancel removes the runnable and hides the overlay. An UP inside the view with no such
     * interruption reports a page click.
     */
    OnTouchListener touchListener = new OnTouchListener() {

        private float tempX;
        private float tempY;
        private boolean isOutsideEvent = false;


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = true;

            int action = event.getActionMasked();

            View pressedLayout = v.findViewById(R.id.sticker_selection_pressed_layout);
            int position = (Integer) pressedLayout.getTag();
            // Drag threshold in pixels. For example, a touch slop of 8 gives 8 * 5 = 40, so moving
            // more than 40 px on either axis from the DOWN point counts as a drag.
            int drag = touchSlop * 5;
            boolean isTouchMove = ((Math.abs(event.getX() - tempX) > drag) || (Math.abs(event.getY() - tempY) > drag));

            if (action == MotionEvent.ACTION_DOWN) {

                // Only the delayed highlight is gated by the subclass; the click on UP is reported
                // whether or not the position is clickable.
                if (isClickablePosition(position)) {
                    runnable = new TouchRunnable(pressedLayout);
                    handler.postDelayed(runnable, PAGE_PRESSED_DELAY);
                }

                isOutsideEvent = false;
                tempX = event.getX();
                tempY = event.getY();
            } else if (action == MotionEvent.ACTION_MOVE){
                if (!TouchHelper.containsViewArea(v, event) || isTouchMove) {
                    isOutsideEvent = true;
                    removeCallback(pressedLayout);
                }

                // 많이 움직였으면 이벤트를 소비하지 않는다
                if (isTouchMove) {
                    result = false;
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                removeCallback(pressedLayout);
                isOutsideEvent = false;
            } else if (action == MotionEvent.ACTION_UP) {
                // isOutsideEvent stays true after any earlier excursion or drag, so returning
                // inside before lifting still does not count as a click.
                if (!TouchHelper.containsViewArea(v, event) || isOutsideEvent) {
                    removeCallback(pressedLayout);
                } else {
                    notifyPageClickEvent(v, position);
                }

                isOutsideEvent = false;
            }

            return result;
        }

        private void notifyPageClickEvent(View v, int position) {
            if (onPageClickListener != null) {
                onPageClickListener.onPageClick(v, position);
            }
        }

        // Cancels the pending highlight if it has not run yet, and always hides the overlay.
        private void removeCallback(View pressedLayout) {
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                runnable = null;
            }
            pressedLayout.setVisibility(View.GONE);
        };
    };


    /**
     * Created by the constructor, so it posts to the Looper of the thread that constructs the
     * adapter. The highlight runnable runs on that thread.
     */
    Handler handler = new Handler();
    /**
     * The adapter keeps at most one reference to a pending highlight runnable; each press replaces
     * it.
     */
    TouchRunnable runnable = null;

    /**
     * 누른 상태 표시(pressed layout)를 보여준다.
     */
    class TouchRunnable implements Runnable {
        private View pressedView;

        public TouchRunnable(View pressedView) {
            this.pressedView = pressedView;
        }

        @Override
        public void run() {
            pressedView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 자동 다운로드
     */
    class AutoDownloadMonitor implements DownloadMonitor<StickerSet> {

        StickerSet stickerSet;
        View itemView;
        int position;

        public AutoDownloadMonitor(StickerSet stickerSet, View itemView, int position) {
            this.stickerSet = stickerSet;
            this.itemView = itemView;
            this.position = position;
        }

        @Override
        public void onWaiting() {
        }

        @Override
        public void onProgress(StickerSet stickerSet, int progress) {
            // State only; the spinner shown by setItemViewProperties serves as the progress
            // indicator for auto sets.
            stickerSet.downloadState = DownloadState.DOWNLOADING;
        }

        @Override
        public void onResult(final StickerSet stickerSet, final ResultType resultType, Exception e) {
            owner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (resultType == ResultType.SUCCESS) {
                        // The fades use fill-before without fill-after, so the views would spring
                        // back to full alpha. The end listener therefore re-renders the view as
                        // DOWNLOAD_DONE and hides the spinner and the dim overlay.
                        itemView.findViewById(R.id.sticker_selection_item_dim_view).startAnimation(
                                buildAlphaAnimation(1f, 0f, DOWNLOAD_BUTTON_FADE_ANIMATION_DURATION, null));
                        itemView.findViewById(R.id.sticker_selection_item_download_progress).startAnimation(
                                buildAlphaAnimation(1f, 0f, DOWNLOAD_BUTTON_FADE_ANIMATION_DURATION, new EndAnimationListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        setItemViewProperties(itemView, position, StickerSet.DownloadState.DOWNLOAD_DONE);
                                        itemView.findViewById(R.id.sticker_selection_item_download_progress).setVisibility(View.GONE);
                                        itemView.findViewById(R.id.sticker_selection_item_dim_view).setVisibility(View.GONE);
                                    }
                                }));

                        if (AutoDownloadMonitor.this.stickerSet.isShowNewMark()) {
                        }
                    } else if (resultType == ResultType.FAILED) {
                        // progress animation을 바꾸고
                        final ProgressBar progress = (ProgressBar) itemView.findViewById(R.id.sticker_selection_item_download_progress);
                        // The spinner first switches to the failure drawable. Bounds are set from
                        // the bar's current size so the new drawable draws at once instead of with
                        // empty bounds.
                        Drawable d = (RotateDrawable)owner.getResources().getDrawable(R.drawable.selfie_auto_download_progress_fail);
                        d.setBounds(0, 0, progress.getWidth(), progress.getHeight());
                        progress.setIndeterminateDrawable(d);

                        // 페이드 아웃하고
                        Animation alpha = buildAlphaAnimation(1f, 0f, NEW_MARK_ANIMATION_DURATION, new EndAnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                progress.setVisibility(View.GONE);

                                Drawable d = (RotateDrawable)owner.getResources().getDrawable(R.drawable.selfie_auto_download_progress);
                                d.setBounds(0, 0, progress.getWidth(), progress.getHeight());
                                progress.setIndeterminateDrawable(d);

                                setDownloadButtonStatus(itemView, position, DownloadState.DOWNLOAD_FAILED);
                                fadeDownloadButton(itemView, true, null);
                            }
                        });
                        alpha.setStartOffset(500);

                        // 다시 애니메이션 돌리고
                        progress.startAnimation(alpha);
                    } else if (resultType == ResultType.CANCELLED) {
                        // 오토 다운로드에는 매뉴얼처럼 cancel button이 없음
                    }
                }
            });

        }

    }

    /**
     * 수동 다운로드
     */
    class ManualDownloadMonitor implements DownloadMonitor<StickerSet> {

        View itemView;
        int position;
        CustomCountProgress progressView;

        public ManualDownloadMonitor(View itemView, int position) {
            this.itemView = itemView;
            this.position = position;
            this.progressView = (CustomCountProgress) itemView.findViewById(
                    R.id.sticker_selection_item_custom_count_progress);
        }

        @Override
        public void onWaiting() {
            progressView.setVisibility(View.INVISIBLE);
            startDownloadWaitingAnimation(itemView, position);
        }

        @Override
        public void onProgress(StickerSet t, final int progress) {
            t.downloadState = StickerSet.DownloadState.DOWNLOADING;

            // Posted to the ring's message queue so the view update runs on the UI thread,
            // whichever thread reports progress. clearAnimation stops the waiting rotation once
            // real progress arrives.
            progressView.post(new Runnable() {
                @Override
                public void run() {
                    progressView.setVisibility(View.VISIBLE);
                    progressView.setProgressCount(progress);
                    progressView.clearAnimation();
                }
            });
        }

        @Override
        public void onResult(final StickerSet t, final ResultType resultType, final Exception e) {

            // UI 스레드에서 처리한다.
            owner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (resultType == ResultType.SUCCESS) {
                        t.downloadState = StickerSet.DownloadState.DOWNLOAD_DONE;

                        // The button stops being clickable first, so the completed set cannot be
                        // tapped again while it fades out.
                        setDownloadButtonEnabled(itemView, false);
                        itemView.findViewById(R.id.sticker_selection_item_dim_view).startAnimation(
                                buildAlphaAnimation(1f, 0f, DOWNLOAD_BUTTON_FADE_ANIMATION_DURATION, null)
                                );
                        itemView.findViewById(R.id.sticker_selection_item_custom_count_progress).startAnimation(
                                buildAlphaAnimation(1f, 0f, DOWNLOAD_BUTTON_FADE_ANIMATION_DURATION, null)
                                );
                        // The view is re-rendered as done only after the button fade ends, so the
                        // fade is not cut off by setItemViewProperties hiding the button.
                        fadeDownloadButton(itemView, false, new EndAnimationListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        setItemViewProperties(itemView, position, StickerSet.DownloadState.DOWNLOAD_DONE);
                                        setDownloadButtonStatus(itemView, position, StickerSet.DownloadState.DOWNLOAD_DONE);
                                    }
                                });
                        if (t.isShowNewMark()) {
                            startNewMarkAnimation(itemView, t, true, null);
                        }
                    } else if (resultType == ResultType.FAILED) {
                        t.downloadState = StickerSet.DownloadState.DOWNLOAD_FAILED;
                        // Switches the label and icon to the failed look; the end of the resize
                        // re-enables the adapter-wide flag.
                        animateDownloadButton(itemView, StickerSet.DownloadState.DOWNLOAD_FAILED);
                        progressView.onFailed();

                        LOG.warn(e);
                    } else if (resultType == ResultType.CANCELLED) {
                        // After 100 ms the ring is cleared back to zero and hidden.
                        progressView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressView.resetProgressCount();
                                progressView.setVisibility(View.INVISIBLE);
                            }
                        }, 100);
                    }
                }
            });
        }
    }

    /**
     * Pulses the dim overlay in a loop. Inside the set the two alphas multiply: the first goes 1
     * to 0.3 between 500 and 1200 ms, the second goes 1 to 10/3 between 1000 and 2500 ms. The set
     * therefore ends at 0.3 * 10/3 = 1.0, and the end listener restarts it, giving a seamless
     * cycle every 2.5 s. Passing false clears the animation, which ends the loop.
     */
    void startDimAnimation(View itemView, boolean toShow) {
        final View dimView = itemView.findViewById(R.id.sticker_selection_item_dim_view);
        if (!toShow) {
            dimView.clearAnimation();
        }  else {
            Animation fadeAnimation0 = buildAlphaAnimation(1, 0.3f, 700, null);
            Animation fadeAnimation1 = buildAlphaAnimation(1, 10f/3, 1500, null);
            fadeAnimation0.setStartOffset(500);
            fadeAnimation1.setStartOffset(1000);

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(fadeAnimation0);
            animationSet.addAnimation(fadeAnimation1);
            animationSet.setAnimationListener(new EndAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    dimView.clearAnimation();
                    dimView.startAnimation(animation);
                }
            });

            dimView.startAnimation(animationSet);
        }
    }

    /**
     * Spins the count ring around its centre once every 3000 ms with a linear interpolator,
     * repeating without end. The start callback makes the ring visible and puts it in waiting
     * mode, which is why callers hide the ring before calling this. The end callback hides the
     * ring again.
     */
    private void startDownloadWaitingAnimation(View itemView, final int position) {
        final CustomCountProgress view = (CustomCountProgress) itemView.findViewById(
                R.id.sticker_selection_item_custom_count_progress);
        Animation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        rotateAnimation.setDuration(3000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setAnimationListener(new EndAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
                view.onWaiting();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });

        view.startAnimation(rotateAnimation);
    }

    /**
     * Sets the icon and label for the state and makes the button clickable for every state but
     * done. The hidden second text view gets the same label, and its layout width is set to the
     * measured pixel width of that text at the label's size. This keeps the button sized to fit
     * the label.
     */
    private void setDownloadButtonStatus(View itemView, int position, StickerSet.DownloadState downloadState) {
        setDownloadButtonEnabled(itemView, downloadState != DownloadState.DOWNLOAD_DONE);

        ((ImageView) itemView.findViewById(R.id.sticker_selection_item_download_imageview)).setImageResource(downloadState.resId);
        ((TextView) itemView.findViewById(R.id.sticker_selection_item_download_text1)).setText(downloadState.getText());

        // 텍스트 폭에 맞춰 더미 텍스트뷰의 width를 정한다
        TextView downloadDummyText = (TextView) itemView.findViewById(R.id.sticker_selection_item_download_text2);
        downloadDummyText.setText(downloadState.getText());

        Paint paint = new Paint();
        paint.setTextSize(downloadDummyText.getTextSize());
        Rect bounds = new Rect();
        paint.getTextBounds(downloadState.getText(), 0, downloadState.getText().length(), bounds);

        ViewGroup.LayoutParams p = downloadDummyText.getLayoutParams();
        p.width = bounds.width();
    }

    /**
     * Per-item control, distinct from the adapter-wide flag of the one-argument overload.
     * Disabling also removes the press-feedback listener, so a done set shows no press animation.
     */
    private void setDownloadButtonEnabled(View itemView, boolean enabled) {
        itemView.findViewById(R.id.sticker_selection_item_download_button).setClickable(enabled);
        itemView.findViewById(R.id.sticker_selection_item_download_button).setOnTouchListener(
                enabled ? downloadTouchListener : null);
    }

    /**
     * Animated version of setDownloadButtonStatus. The icon switches at once. The width-holding
     * text view resizes from its current width to the new label's measured width, and the end of
     * the resize sets the adapter-wide flag true. Meanwhile the label fades out over 150 ms, takes
     * the new text and fades back in over 150 ms. A null view is ignored.
     */
    void animateDownloadButton(final View itemView, final DownloadState downloadState) {
        if (itemView == null) {
            return;
        }
        ((ImageView) itemView.findViewById(R.id.sticker_selection_item_download_imageview)).setImageResource(downloadState.resId);

        final TextView downloadText = (TextView) itemView.findViewById(R.id.sticker_selection_item_download_text1);
        final TextView downloadDummyText = (TextView) itemView.findViewById(R.id.sticker_selection_item_download_text2);


        Paint paint = new Paint();
        // The width is measured with the visible label's text size, so the new width matches the
        // text that will be drawn.
        paint.setTextSize(downloadText.getTextSize());
        Rect bounds = new Rect();
        paint.getTextBounds(downloadState.getText(), 0, downloadState.getText().length(), bounds);
        int nextWidth = bounds.width();

        Animation resizeAnimation = new ResizeAnimation(
                downloadDummyText, downloadDummyText.getWidth(), nextWidth, ResizeParam.WIDTH);
        // scale animation 아니고, resize animation이므로, 애니메이션 종료 후 원상 복구(oldvalue)됨.
        resizeAnimation.setFillBefore(true);

        resizeAnimation.setAnimationListener(new EndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                setDownloadButtonEnabled(true);
            }
        });


        downloadDummyText.startAnimation(resizeAnimation);


        Animation fadeAnimation0 = buildAlphaAnimation(1, 0, 150, new EndAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The layout is made visible when the fade starts, so this also reveals a button
                // that was hidden.
                itemView.findViewById(R.id.sticker_selection_item_download_layout).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                downloadText.setText(downloadState.getText());
                downloadText.startAnimation(buildAlphaAnimation(0, 1, 150, null));
            }
        });

        downloadText.startAnimation(fadeAnimation0);

    }


    /**
     * Fades and scales the download layout in or out around its centre over 250 ms, going from 0.5
     * to 1 when showing and the reverse when hiding. The caller's listener is notified before the
     * internal handling on start and end. A hidden button is set GONE at the end, and the
     * adapter-wide flag is then set true. A null view is ignored.
     */
    void fadeDownloadButton(final View itemView, final boolean show, final AnimationListener listener) {

        if (itemView == null) {
            return;
        }

        View downloadLayout = itemView.findViewById(R.id.sticker_selection_item_download_layout);
        // 이미 원하는 표시 상태이면 애니메이션하지 않는다
        if ((downloadLayout.getVisibility() != View.VISIBLE || !show)
                && (downloadLayout.getVisibility() == View.VISIBLE || show)) {

            AnimationSet animationSet = new AnimationSet(true);
            Animation fadeAnimation = buildAlphaAnimation(show ? 0 : 1, show ? 1 : 0, DOWNLOAD_BUTTON_FADE_ANIMATION_DURATION, null);
            Animation scaleAnimation = new ScaleAnimation(
                    show ? 0.5f : 1f, show ? 1f : 0.5f, show ? 0.5f : 1f, show ? 1f : 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animationSet.addAnimation(fadeAnimation);
            animationSet.addAnimation(scaleAnimation);
            animationSet.setDuration(DOWNLOAD_BUTTON_FADE_ANIMATION_DURATION);
            animationSet.setFillBefore(true);
            animationSet.setFillAfter(true);
            animationSet.setAnimationListener(new EndAnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                    // All parts are made visible at the start in both directions, because a
                    // fade-in needs them drawn from the first frame.
                    setDownloadButtonVisibilityInAnimation(itemView, View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                    if (!show) {
                        setDownloadButtonVisibilityInAnimation(itemView, View.GONE);
                    }
                    setDownloadButtonEnabled(true);
                }
            });

            itemView.findViewById(R.id.sticker_selection_item_download_layout).startAnimation(animationSet);
        }
    }
    /**
     *
     * @param item
     * @param stickerSet
     * @param isToShowNewEffect
     *          - true: new 마크를 표시하는 애니메이션 진행
     *          - false : new 마크를 숨기는 애니메이션 진행
     * @param listener 되도록이면, 이 콜백을 부를 때, itemView에 접근하지 말자! 뷰사이클러 재활용 땜에 itemView 객체가 변할 수 있다.
     * @return 애니메이션을 시작했으면 true
     */
    public boolean startNewMarkAnimation(View item, final StickerSet stickerSet, final boolean isToShowNewEffect, final AnimationListener listener) {
        if (item == null) {
            return false;
        } else if (!isToShowNewEffect){
            stickerSet.setShowNewMark(false);
        }

        boolean result = true;
        final View v = item.findViewById(R.id.sticker_selection_new);
        if ((v.getVisibility() == View.VISIBLE && isToShowNewEffect)
                || (v.getVisibility() != View.VISIBLE && !isToShowNewEffect)) {
            result = false;
        } else {

            float fromScale = isToShowNewEffect ? 0 : 1f;
            float toScale = isToShowNewEffect ? 1f : 0;
            Animation animation = new ScaleAnimation(fromScale, toScale, fromScale, toScale,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(isToShowNewEffect ? NEW_MARK_ANIMATION_DURATION : NEW_MARK_ANIMATION_EXIT_DURATION);
            animation.setFillAfter(true);
            animation.setAnimationListener(new EndAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation2) {
                    if (listener != null) {
                        listener.onAnimationEnd(null);
                    }
                    v.setVisibility(isToShowNewEffect ? View.VISIBLE : View.INVISIBLE);
                }
            });

            // Made visible before starting so that the hide animation is drawn too. The end
            // callback then sets the final visibility.
            v.setVisibility(View.VISIBLE);
            v.startAnimation(animation);
        }

        return result;
    }


    /**
     * Fill-before only, with no fill-after, so the view returns to its own alpha when the
     * animation ends. That is why callers that fade a view out hide it in an end listener.
     */
    Animation buildAlphaAnimation(float fromAlpha, float toAlpha, long duration, AnimationListener listener) {
        Animation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setFillBefore(true);
        animation.setDuration(duration);
        animation.setAnimationListener(listener);

        return animation;
    }

    /**
     * The downloader is looked up in the bean container on every call. All download, cancel, count
     * and lock calls in this adapter go through this lookup.
     */
    StickerSetDownloader getDownloader() {
        BeanContainer beanFactory = BeanContainerImpl.instance();
        StickerSetDownloader downloader = beanFactory.getBean(StickerSetDownloader.class);

        return downloader;
    }

    /**
     * Position indexes the current list, so it must be a valid index into whatever list is
     * installed at call time.
     */
    void download(int position) {
        StickerSet stickerSet = list.get(position);
        getDownloader().download(stickerSet);
    }

    void cancelDownload(int position) {
        StickerSet stickerSet = list.get(position);
        getDownloader().cancel(stickerSet);
    }

    /**
     * Handles a tap on a READY button. Without a network connection it only shows an error dialog,
     * whose dismissal re-enables the button, and the state is left unchanged. Otherwise it records
     * an event and counts the tap. It then either prompts to download every manual set or queues
     * just this one. Each download path first sets the set to DOWNLOADING and animates the button.
     */
    private void onClickDownload(final StickerSet stickerSet, final View itemView, final int position) {
        if (!NetworkUtils.isNetworkConnected()) {
            new CustomAlertDialog.Builder(owner)
                    .setMessage(R.string.alert_error_network_not_connected)
                    .setPositiveButton(R.string.confirm, null)
                    .setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            downloadButtonEnabled = true;
                        }
                    })
                    .show();
        } else {
            StickerSetOverviewBo bo = BeanContainerImpl.instance().getBean(StickerSetOverviewBo.class);
            // Holds how many manual sets can still be downloaded and their total size, as used in
            // the prompt text.
            StickerSetContainer.AllDownloadInfo allDownloadInfo = bo.getContainer().getManaualDownloadableCount();

            NStatHelper.sendEvent("hom", "downloadbutton", stickerSet.stickerSetId);

            ++downloadButtonClickCount;
            // 다운로드 버튼을 DOWNLOAD_BUTTON_CLICK_COUNT_MAX 회 클릭하거나 DOWNLOAD_ALERT_EXPIRATION_MILLIS 시간이 지난 후 다운로드 Alert를 표시해준다.
            if (allDownloadInfo.count > 1 && (downloadButtonClickCount >= DOWNLOAD_BUTTON_CLICK_COUNT_MAX
                    || (System.currentTimeMillis() - lastDownloadAlertShownTime) > DOWNLOAD_ALERT_EXPIRATION_MILLIS)) {

                downloadButtonClickCount = 0;
                lastDownloadAlertShownTime = System.currentTimeMillis();

                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(owner);
                String formatString = owner.getString(R.string.alert_alldown_description);
                // The format string receives the count first and then the size.
                String allDownloadAlertString =
                        String.format(formatString, allDownloadInfo.count, allDownloadInfo.mb);

                builder.setMessage(allDownloadAlertString)
                    .setPositiveButton(R.string.btn_down_all, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NStatHelper.sendEvent("hom_dwn", "alldownbutton");

                            stickerSet.downloadState = StickerSet.DownloadState.DOWNLOADING;
                            animateDownloadButton(itemView, DownloadState.DOWNLOADING);
                            download(position);

                            // 나머지 모두 download
                            downloadAllManualStickerSets(position);
                        }
                    })
                    .setNegativeButton(R.string.btn_down_one, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NStatHelper.sendEvent("hom_dwn", "nobutton");

                            stickerSet.downloadState = StickerSet.DownloadState.DOWNLOADING;
                            animateDownloadButton(itemView, DownloadState.DOWNLOADING);
                            download(position);
                        }
                    })
                    .setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissal runs whichever button was chosen, so the button is always
                            // re-enabled after the dialog closes.
                            downloadButtonEnabled = true;
                        }
                    }).show();

            } else {
                // In this path the button is re-enabled when animateDownloadButton's resize ends.
                stickerSet.downloadState = StickerSet.DownloadState.DOWNLOADING;
                animateDownloadButton(itemView, DownloadState.DOWNLOADING);
                download(position);
            }
        }
    }

    /**
     * Marks and queues every manual set that is not done, in two passes: from position to the end,
     * then from 0 up to position. For example, with 5 sets and position 3 the order is 3, 4, 0, 1,
     * 2. Sets without a bound view still get the state change and the download, because the
     * rendering helpers ignore a null view.
     */
    void downloadAllManualStickerSets(int position) {
        for (int i = position; i < list.size(); i++) {
            StickerSet stickerSet = list.get(i);
            if (stickerSet.isManualType() && stickerSet.downloadState != DownloadState.DOWNLOAD_DONE) {
                View itemView = getItemViewFromStickerSetIndex(i);
                setDownloadStateAndApplyToItemView(DownloadState.DOWNLOADING, stickerSet, itemView, i);
                download(i);
            }
        }

        for (int i = 0; i < position; i++) {
            StickerSet stickerSet = list.get(i);
            if (stickerSet.isManualType() && stickerSet.downloadState != DownloadState.DOWNLOAD_DONE) {
                View itemView = getItemViewFromStickerSetIndex(i);
                setDownloadStateAndApplyToItemView(DownloadState.DOWNLOADING, stickerSet, itemView, i);
                download(i);
            }
        }
    }
    /**
     * Decides only whether a press shows the delayed highlight; the page click on release is not
     * gated by it.
     */
    abstract boolean isClickablePosition(int position);

    /**
     * Cancels the tapped set and returns it to READY at once. The remaining count is read before
     * cancelling, so it still includes this set, and a value above 1 means other downloads are
     * pending. In that case the downloader is locked and a dialog asks whether to stop all. The
     * lock is released and the button re-enabled on dismissal, whichever choice was made. Without
     * the dialog, the resize animation's end re-enables the button.
     */
    private void onClickCancel(StickerSet stickerSet, View itemView, int position) {
        NStatHelper.sendEvent("hom", "cancelbutton", stickerSet.stickerSetId);

        int remainDownlodCount = getDownloader().getRemainingCount();

        cancelDownload(position);

        stickerSet.downloadState = StickerSet.DownloadState.DOWNLOAD_READY;
        setItemViewProperties(itemView, position, StickerSet.DownloadState.DOWNLOAD_READY);
        animateDownloadButton(itemView, DownloadState.DOWNLOAD_READY);

        if (remainDownlodCount > 1) {
            getDownloader().lock();
            // 남은 다운로드가 있으면 모두 중지할지 묻는다
            new CustomAlertDialog.Builder(owner)
                    .setMessage(R.string.alert_alldown_stop)
                    .setPositiveButton(R.string.btn_stop_all, new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NStatHelper.sendEvent("hom_stp", "allstopbutton");
                            cancelAllManualStickerSets();
                        }
                    })
                    .setNegativeButton(R.string.btn_stop_one, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NStatHelper.sendEvent("hom_stp", "onestopbutton");
                            // 그냥 다운로드 취소
                        }
                    })
                    .setPositiveButtonTextColor(Color.RED)
                    .setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            downloadButtonEnabled = true;
                            getDownloader().unlock();
                        }
                    }).show();

        }
    }

    /**
     * Cancels each manual set that is waiting or downloading and resets it to READY. The set
     * cancelled by the tap is already READY, so it is skipped. The index advances on every entry
     * so it matches list positions for cancelDownload and the view lookup.
     */
    private void cancelAllManualStickerSets() {
        int index = 0;
        for (StickerSet stickerSet : list) {
            if (stickerSet.isManualType() && (stickerSet.downloadState == DownloadState.DOWNLOAD_WAITING
                    || stickerSet.downloadState == DownloadState.DOWNLOADING)) {
                cancelDownload(index);

                View itemView = getItemViewFromStickerSetIndex(index);
                setDownloadStateAndApplyToItemView(DownloadState.DOWNLOAD_READY, stickerSet, itemView, index);
            }
            index++;
        }
    }

    /**
     * Retries every set in DOWNLOAD_FAILED, of any type, not only the tapped one. Views come from
     * viewHash by index and may be null for sets without a view. The tapped set's id is used for
     * the recorded event.
     */
    private void onClickRetry(StickerSet stickerSet, View itemView, int position) {
        NStatHelper.sendEvent("hom", "retrybutton", stickerSet.stickerSetId);

        // retry all failed
        int index = 0;
        for (StickerSet ss : list) {
            if (ss.downloadState == DownloadState.DOWNLOAD_FAILED) {
                retryStickerSetDownload(ss, viewHash.get(index), index);
            }
            index++;
        }
    }

    /**
     * Writes the state into the set before rendering, because setItemViewProperties reads some of
     * its state from the set itself.
     */
    private void setDownloadStateAndApplyToItemView(DownloadState downloadState, StickerSet stickerSet, View itemView, int position) {
        stickerSet.downloadState = downloadState;
        setItemViewProperties(itemView, position, downloadState);
        animateDownloadButton(itemView, downloadState);
    }

    /**
     * Puts the set back in WAITING and queues it again. A manual set animates its button to the
     * waiting look. An auto set hides the button and shows the spinner again, provided it has a
     * view. With a null view the rendering calls return early, but the download is still queued.
     */
    private void retryStickerSetDownload(StickerSet stickerSet, View itemView, int position) {
        stickerSet.downloadState = StickerSet.DownloadState.DOWNLOAD_WAITING;
        setItemViewProperties(itemView, position, StickerSet.DownloadState.DOWNLOAD_WAITING);
        if (stickerSet.isManualType()) {
            animateDownloadButton(itemView, DownloadState.DOWNLOAD_WAITING);
        } else if (stickerSet.isAutoType() && itemView != null) {
            fadeDownloadButton(itemView, false, null);
            itemView.findViewById(R.id.sticker_selection_item_download_progress).setVisibility(View.VISIBLE);
        }

        download(position);
    }

    /**
     * Called on every bind and update, before the view's state is applied, with the position, the
     * set and its current view.
     */
    abstract void setDownloadListener(final int position, final StickerSet stickerSet, final View itemView);
}
