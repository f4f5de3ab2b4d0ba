/*
 * Drives the sticker gallery embedded in a host activity: it loads rows from the shared
 * GalleryLoader into a GalleryAdapter shown by GalleryListView, then reveals or hides the gallery
 * layout around the sticker selection pager. Taps are routed by state: normal mode opens
 * StickerEditActivity, a LINE launch opens SendToLinePreview, and select mode toggles entries in
 * selectList. selectList is the single selection shared with the adapter, and the favorite, save
 * and delete actions all read it. Favorite and delete write storage, refresh the loader, rebuild
 * the adapter and return to NORMAL mode. The animating, bottomAnimating, saving and
 * deleteAlertDialogBuilder fields guard against repeated taps while an animation or operation is
 * still running.
 */
package com.linecorp.lineselfie.android.gallery.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.StickerEditActivity;
import com.linecorp.lineselfie.android.activity.StickerSelectionActivity;
import com.linecorp.lineselfie.android.activity.param.StickerSelectionParam;
import com.linecorp.lineselfie.android.common.graphics.Size;
import com.linecorp.lineselfie.android.consts.NeloWarning;
import com.linecorp.lineselfie.android.controller.StickerAnimationController;
import com.linecorp.lineselfie.android.controller.StickerRemover;
import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.gallery.GalleryListView;
import com.linecorp.lineselfie.android.gallery.GalleryTouchInterceptableLayout;
import com.linecorp.lineselfie.android.gallery.GalleryTouchInterceptableLayout.VisibilityType;
import com.linecorp.lineselfie.android.gallery.SendToLinePreview;
import com.linecorp.lineselfie.android.gallery.controller.GalleryAdapter.ViewHolder;
import com.linecorp.lineselfie.android.gallery.model.GalleryListContainer;
import com.linecorp.lineselfie.android.gallery.model.GalleryListContainer.GalleryRow;
import com.linecorp.lineselfie.android.gallery.model.GalleryListContainer.GalleryRowType;
import com.linecorp.lineselfie.android.gallery.model.StickerSelectInfo;
import com.linecorp.lineselfie.android.helper.CustomAlertDialog;
import com.linecorp.lineselfie.android.helper.CustomCountProgressDialog;
import com.linecorp.lineselfie.android.helper.CustomToastHelper;
import com.linecorp.lineselfie.android.helper.EndAnimationListener;
import com.linecorp.lineselfie.android.helper.FileHelper;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;
import com.linecorp.lineselfie.android.helper.ScreenSizeHelper;
import com.linecorp.lineselfie.android.helper.TouchHelper;
import com.linecorp.lineselfie.android.helper.utils.SaveUtils;
import com.linecorp.lineselfie.android.model.EventBusModel;
import com.linecorp.lineselfie.android.model.JsonInfo;
import com.linecorp.lineselfie.android.model.LaunchMode;
import com.linecorp.lineselfie.android.model.save.SaveInfo;
import com.linecorp.lineselfie.android.nstat.NStatHelper;
import com.linecorp.lineselfie.android.preference.BasicPreferenceImpl;
import com.linecorp.lineselfie.android.resource.bo.StickerSetOverviewBo;
import com.linecorp.lineselfie.android.resource.helper.ResourceHelper;
import com.linecorp.lineselfie.android.resource.helper.ResourcePath;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;
import com.linecorp.lineselfie.android.sound.SoundEffectManager.SoundType;
import com.linecorp.lineselfie.android.widget.AnimationButton;
import com.linecorp.lineselfie.android.widget.AnimationTextButton;
import com.nhncorp.nelo2.android.NeloLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;

public class GalleryController {
    /**
     * Shared logger; it is also used by the delete animation helpers to record exceptions they
     * swallow.
     */
    static final LogObject LOG = new LogObject("line-selfie");

    /**
     * Callback fired once the adapter has been created or refreshed by processResult; isRefresh is
     * true when an existing adapter was updated and false when a new one was created and attached.
     */
    public interface OnAdapterReadyListener {
        public void onAdapterReady(boolean isRefresh);
    }

    /**
     * Bundle key under which onSaveInstanceState stores whether the gallery layout was in
     * full-size mode.
     */
    public static final String RESTORE_PARAM_IS_FULL_SIZE_GALLERY_MODE = "isFullSizeGalleryMode";

    private static final String NCLICK_AREA_CODE_GAL = "gal";
    /**
     * Duration in milliseconds shared by the bottom bar slide/fade and the matching list padding
     * animation.
     */
    private static final long BOTTOM_ANIMATION_DURATION = 150;
    /**
     * Duration of the per-image collapse animation, and also the delay before the actual delete
     * runs, so removal starts after the images have shrunk.
     */
    private static final long DELETE_ANIMATION_DURATION = 200;
    private static final int DIALOG_HIDE_DELAY = 500;
    /**
     * Selections larger than this are refused by onClickSave; the save icon switches to its
     * over-limit image instead, e.g. 41 selected items.
     */
    private static final int MAX_SAVE_NUMBER = 40;
    public static final int FAVORITE_PAGER_ITEM_NUM = 8;
    /**
     * Upper bound on favorites after adding the selection, checked as current favorites plus
     * selected non-favorites, e.g. 35 + 6 = 41 is refused while 34 + 6 = 40 is allowed.
     */
    public static final int MAX_FAVORITE_NUMBER = 40;

    private final Activity owner;
    private Resources resources;
    /**
     * Current multi-selection; the same list instance is passed to GalleryAdapter, so adding or
     * removing here changes what the adapter sees without copying.
     */
    private ArrayList<StickerSelectInfo> selectList = new ArrayList<StickerSelectInfo>();
    private GallerySelectMode selectMode = GallerySelectMode.NORMAL;
    private LaunchMode launchMode = LaunchMode.SELFIE_APP;
    private StickerSelectionParam param;
    /**
     * Single click handler for every thumbnail; the branch is chosen at click time, so select mode
     * takes priority over a LINE launch, which takes priority over normal editing.
     */
    private View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectMode.isSelectMode()) {
                onItemClickSelectMode(v);
            } else if (launchMode == LaunchMode.FROM_LINE) {
                onItemClickLauchFromLine(v);
            } else {
                onItemClickNormalMode(v);
            }
        }
    };

    private GalleryListView galleryListView;
    private GalleryAdapter galleryAdapter;
    private StickerSelectionActivity.OnStickerSelectionListener stickerSelectionListener;

    private View bottomLayout;
    private ImageButton favoriteButton;
    private ImageButton saveButton;
    private ImageButton deleteButton;

    private GalleryTouchInterceptableLayout galleryLayout;
    private SendToLinePreview sendToLinePreview;

    private View stickerSelectionLayout;
    private View stickerViewPagerLayout;

    /**
     * Set when a normal-mode tap starts launching the editor and cleared in onResume or on an
     * early exit, blocking further taps and the close button meanwhile.
     */
    private boolean animating = false;
    /**
     * True while the bottom bar animation runs; setSelectMode ignores requests during that window,
     * and the animation's end listener clears it.
     */
    private boolean bottomAnimating = false;
    /**
     * Prevents a second save from starting until SaveUtils reports completion.
     */
    private boolean saving = false;
    /**
     * Non-null only while the delete confirmation dialog is open or its delete is pending, so a
     * second tap on delete cannot open another dialog.
     */
    CustomAlertDialog.Builder deleteAlertDialogBuilder = null;

    /**
     * Takes the launch mode from param before building views, because initViews reads launchMode
     * to configure the close button.
     */
    public GalleryController(Activity owner, StickerSelectionParam param,
            StickerSelectionActivity.OnStickerSelectionListener listener) {
        this.owner = owner;
        this.param = param;
        this.resources = owner.getResources();
        this.launchMode = this.param.launchMode;
        this.stickerSelectionListener = listener;

        initViews(param.isFullScreenGalleryMode, param.moveNextSticker);
    }

    /**
     * When the edit came from the favorites pager, the pager is first moved to the edited
     * sticker's id so the refresh shows it; a null event just refreshes.
     */
    public void updateGallery(EventBusModel.StickerEditedEvent stickerEditedEvent) {
        if (stickerEditedEvent != null && stickerEditedEvent.isFromFavorite()) {
            galleryAdapter.setPagerPositionById(stickerEditedEvent.getId());
        }

        galleryAdapter.updateViewPager();
        galleryAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the tap guard set before launching the editor; list scrolling is only enabled when
     * there is no gallery layout or it is in full-size mode, otherwise the layout's own touch
     * handling drives it.
     */
    public void onResume() {
        animating = false;

        boolean scrollable = false;
        if (galleryLayout == null || galleryLayout.isFullSizeGalleryMode()) {
            scrollable = true;
        }
        galleryListView.setScrollable(scrollable);
    }

    public void onPause() {
        // Drops the adapter reference given to GalleryThumbSquaredMigrator in
        // migrationOnBackground so background migrations stop updating this adapter while paused.
        GalleryThumbSquaredMigrator.setGalleryAdater(null);
    }

    public void onDestory() {
        // Detach the adapter so the list view no longer holds on to it
        galleryListView.setAdapter(null);
        // Later callers must tolerate galleryAdapter being null after this point.
        galleryAdapter = null;
    }

    /**
     * Returns true when the back press was consumed here; checks run in priority order: LINE
     * launch finishes the activity, select mode falls back to NORMAL, then the send preview and
     * finally the gallery layout get a chance, and false lets the activity handle it.
     */
    public boolean onBackPressed() {
        boolean result = true;
        if (this.param.launchMode == LaunchMode.FROM_LINE) {
            owner.finish();
        } else if (this.selectMode.isSelectMode()) {
            NStatHelper.sendEvent(NCLICK_AREA_CODE_GAL, "selecthwbackkey");
            SoundEffectManager.playSound(SoundType.CLICK_GLOBAL_1);
            setSelectMode(GallerySelectMode.NORMAL);
        } else if (!sendToLinePreview.onBackPressed()) {
            NStatHelper.sendEvent(NCLICK_AREA_CODE_GAL, "hwbackkey");
            if (galleryLayout == null || !galleryLayout.onBackPressed()) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Collapses the gallery, leaving select mode first so the bottom bar and selection state do
     * not remain after the layout is hidden.
     */
    public void hideGalleryLayoutOnPush() {
        if (galleryLayout != null) {
            if (selectMode.isSelectMode()) {
                setSelectMode(GallerySelectMode.NORMAL);
            }

            galleryLayout.onBackPressed();
        }
    }

    /**
     * Only asks the listener to advance the sticker pager when the caller requested it, so layout
     * setup can share one call site for both cases.
     */
    private void setStickerPosition(boolean moveNextPosition) {
        if (stickerSelectionListener != null && moveNextPosition) {
            stickerSelectionListener.onMoveNextSticker();
        }
    }

    /**
     * When the loader already has data the adapter is updated at once; otherwise the loader is
     * refreshed inside an async task and processResult runs from its result callback, so the
     * listener may fire synchronously or later.
     */
    private void initOrRefreshAdapter(final OnAdapterReadyListener listener) {
        if (!GalleryLoader.instance().isEmpty()) {
            processResult(listener);
        } else {
            new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
                @Override
                public boolean executeExceptionSafely() throws Exception {
                    GalleryLoader.instance().refresh();
                    return true;
                }

                @Override
                public void onResult(boolean result, Exception e) {
                    processResult(listener);
                }
            }).execute();
        }
    }

    /**
     * The listener is told whether this was a refresh (adapter existed) or a first creation, which
     * delete uses to decide whether to hide an emptied gallery.
     */
    private void processResult(OnAdapterReadyListener listener) {
        GalleryListContainer galleryListContainer = GalleryLoader.instance().getGalleryListContainer();
        if (galleryAdapter != null) {
            galleryAdapter.setGalleryListContainer(galleryListContainer);
            galleryAdapter.notifyDataSetChanged();
            if (listener != null) {
                listener.onAdapterReady(true);
            }
        } else {
            galleryAdapter = new GalleryAdapter(owner, galleryListContainer, selectList);
            galleryListView.setAdapter(galleryAdapter);
            if (listener != null) {
                listener.onAdapterReady(false);
            }
        }
    }

    /**
     * Ignored until the adapter exists, since the adapter is created asynchronously.
     */
    public void setFirstHeaderVisibility(boolean isVisible, boolean isAnimationEnable) {
        if (galleryAdapter != null) {
            galleryAdapter.setFirstHeaderVisibility(isVisible, isAnimationEnable);
            galleryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reserves space below the sticker pager equal to a quarter of the screen width, e.g. 270 px
     * on a 1080 px wide screen, matching the negative top margin given to the gallery in
     * initGalleryLayout, and anchors the pager below the top button bar.
     */
    private void updateStickerSelectionLayout(boolean isGalleryEmpty) {
        if (stickerSelectionListener != null) {
            stickerSelectionListener.updateMultiViewPagerGap(isGalleryEmpty);
        }

        if (stickerSelectionLayout != null) {
            Size screenSize = ScreenSizeHelper.getScreenSize(owner);
            int padding = screenSize.width / 4;
            stickerSelectionLayout.setPadding(0, 0, 0, padding);

            LayoutParams lp = (LayoutParams) stickerViewPagerLayout.getLayoutParams();
            lp.addRule(RelativeLayout.BELOW, R.id.sticker_selection_top_btn_layout);
        }
    }

    /**
     * Reverses updateStickerSelectionLayout after the last sticker is deleted: padding goes back
     * to zero and the BELOW rule is replaced with -1 so the pager is no longer anchored under the
     * top bar.
     */
    private void updateStickerSelectionLayoutOnDelete(boolean isGalleryEmpty) {
        if (stickerSelectionListener != null) {
            stickerSelectionListener.updateMultiViewPagerGap(isGalleryEmpty);
        }

        if (stickerSelectionLayout != null) {
            stickerSelectionLayout.setPadding(0, 0, 0, 0);

            LayoutParams lp = (LayoutParams) stickerViewPagerLayout.getLayoutParams();
            lp.addRule(RelativeLayout.BELOW, -1);
        }
    }

    /**
     * Enables the gallery layout, which initViews had disabled, then chooses one of three paths:
     * an empty gallery is hidden with its dim view, a compact gallery is pulled up by a quarter
     * screen width, and a full-screen gallery is animated in with SHOW_FORCE.
     */
    public void initGalleryLayout(boolean isFullScreenGalleryMode, boolean isGalleryEmpty, final boolean moveNextPosition) {
        if (galleryLayout != null) {
            galleryLayout.setEnabled(true);
            galleryLayout.setIgnoreTouchIntercept(false);
            View galleryDummyTopLayout = owner.findViewById(R.id.gallery_dummy_top_layout);
            View dimView = owner.findViewById(R.id.sticker_selection_dim_view);

            galleryLayout.initViews(galleryDummyTopLayout, dimView, isFullScreenGalleryMode);

            // Hidden entirely when there are no stickers, so nothing else in the empty branch
            // depends on its size.
            galleryLayout.setVisibility(isGalleryEmpty ? View.GONE : View.VISIBLE);
            if (isGalleryEmpty) {
                dimView.setVisibility(View.GONE);
                setStickerPosition(moveNextPosition);
            } else {
                updateStickerSelectionLayout(isGalleryEmpty);

                if (!isFullScreenGalleryMode) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) galleryLayout.getLayoutParams();
                    Size screenSize = ScreenSizeHelper.getScreenSize(owner);
                    // Negative margin of a quarter screen width, e.g. -270 px at 1080 px, lets the
                    // compact gallery overlap the padding added below the sticker pager.
                    lp.topMargin = -(screenSize.width / 4);
                    galleryLayout.requestLayout();

                    dimView.setVisibility(View.GONE);
                    setStickerPosition(moveNextPosition);
                } else {
                    int viewHegiht = galleryLayout.getHeight();

                    // hight 초기진입일 때만 0 이고, 다시 노출될 때는 height 값을 가지고 있음
                    if (viewHegiht <= 0) {
                        // The animation needs a measured height, so it waits for the first global
                        // layout; the listener removes itself so it runs only once.
                        ViewTreeObserver vto = galleryLayout.getViewTreeObserver();
                        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                galleryLayout.runAnimation(VisibilityType.SHOW_FORCE, new EndAnimationListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // On first entry the sticker pager advance waits until the
                                        // reveal animation ends.
                                        setStickerPosition(moveNextPosition);
                                        showSelectionTopBtnLayout();
                                    }
                                });

                                galleryLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        });
                    } else {
                        // The view is already measured, so the animation starts now and the pager
                        // advances immediately instead of after the animation.
                        galleryLayout.runAnimation(VisibilityType.SHOW_FORCE, new EndAnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                showSelectionTopBtnLayout();
                            }
                        });
                        setStickerPosition(moveNextPosition);
                    }
                }
            }
        }
    }

    /**
     * Posts a plain string event on the default EventBus; subscribers of that bus react to the
     * gallery entering full-screen mode.
     */
    private void showSelectionTopBtnLayout() {
        EventBus.getDefault().post("changedGalleryFullScreenMode");
    }

    /**
     * Full-screen mode shows a white overlay with alpha 230 of 255 behind the gallery; otherwise
     * the overlay is made transparent and hidden.
     */
    private void updateDimView(boolean isFullScreenGalleryMode) {
        View dimView = owner.findViewById(R.id.sticker_selection_dim_view);
        if (dimView != null) {
            dimView.setBackgroundColor(isFullScreenGalleryMode ? Color.argb(230, 255, 255, 255) : 0x00000000);
            dimView.setVisibility(isFullScreenGalleryMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Binds every view and listener; the adapter-dependent setup runs in the
     * OnAdapterReadyListener, because the adapter may only exist after the loader's asynchronous
     * refresh.
     */
    public void initViews(boolean isFullScreenGalleryMode, final boolean moveNextPosition) {
        stickerSelectionLayout = owner.findViewById(R.id.sticker_selection_layout);
        stickerViewPagerLayout = owner.findViewById(R.id.sticker_selection_view_pager_layout);

        bottomLayout = owner.findViewById(R.id.gallery_bottom_layout);

        galleryLayout = (GalleryTouchInterceptableLayout) owner.findViewById(R.id.sticker_selection_gallery_layout);
        sendToLinePreview = (SendToLinePreview) owner.findViewById(R.id.gallery_send_to_line_layout);
        // The preview receives this controller, so it must be initialized before any LINE-mode tap
        // can reach showPreview.
        sendToLinePreview.initView(owner, this);

        if (galleryLayout != null) {
            // Kept disabled until initGalleryLayout runs after the adapter is ready.
            galleryLayout.setEnabled(false);
            galleryLayout.setIgnoreTouchIntercept(false);
        }

        galleryListView = (GalleryListView) owner.findViewById(R.id.gallery_view);
        initOrRefreshAdapter(new OnAdapterReadyListener() {
            @Override
            public void onAdapterReady(boolean isRefresh) {
                // Listeners are attached on every ready callback because processResult may have
                // just created a new adapter.
                galleryAdapter.setOnClickListeners(onItemClickListener, onLongClickListener, onDateClickListener);
                galleryAdapter.setFavoriteVisibility(isFullScreenGalleryMode, false);
                galleryAdapter.notifyDataSetChanged();

                initGalleryLayout(isFullScreenGalleryMode, galleryAdapter.isEmpty(), moveNextPosition);

                // Migration is started only after the adapter exists so migrated thumbnails can be
                // pushed to it.
                migrationOnBackground();
            }
        });

        updateDimView(isFullScreenGalleryMode);

        Button selectButton = (Button) owner.findViewById(R.id.gallery_select_button);
        selectButton.setOnClickListener(onSelectClickListener);
        selectButton.setOnTouchListener(TouchHelper.dimTouchListener);

        AnimationTextButton closeButton = (AnimationTextButton) owner.findViewById(R.id.gallery_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickClose(v);
            }
        });
        // A LINE launch shows an image without text on the close button; otherwise no image and
        // the localized close text.
        closeButton.setSrc(launchMode == LaunchMode.FROM_LINE ? R.drawable.selfie_selector_line_creative : 0);
        closeButton.setText(launchMode == LaunchMode.FROM_LINE ? "" : ResourceHelper.getStringById(R.string.close));
        closeButton.setButtonAnimation(false);

        favoriteButton = (ImageButton) owner.findViewById(R.id.gallery_favorite_button);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFavorite();
            }
        });

        saveButton = (ImageButton) owner.findViewById(R.id.gallery_save_button);
        // The save button is driven by raw touches instead of a click listener so it can show a
        // pressed image and cancel the action when the finger leaves the button; touches are
        // ignored unless select mode is on and something is selected.
        saveButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean onTouchEvent = false;
                if (!selectList.isEmpty() && selectMode.isSelectMode()) {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        // The pressed image is shown only within the save limit, leaving the
                        // over-limit image in place otherwise.
                        if (selectList.size() <= MAX_SAVE_NUMBER) {
                            saveButton.setImageResource(R.drawable.gallery_save_02);
                        }
                        // outside is shared with the delete button listener and is reset on every
                        // ACTION_DOWN.
                        outside = false;
                    } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                        if (!outside) {
                            // Both ACTION_UP and ACTION_CANCEL trigger the save as long as the
                            // finger never left the button.
                            onClickSave(v);
                        }
                    } else if (!outside && action == MotionEvent.ACTION_MOVE) {
                        if (!TouchHelper.containsViewArea(v, event)) {
                            outside = true;
                            // Leaving the button area restores the normal image and stops the
                            // release from triggering a save.
                            setSaveButtonResource();
                        }
                    }

                    // Forwarding to the view keeps its normal pressed and enabled handling.
                    onTouchEvent = v.onTouchEvent(event);
                }
                return onTouchEvent;
            }
        });

        deleteButton = (ImageButton) owner.findViewById(R.id.gallery_delete_button);
        // Same touch scheme as the save button, without a count limit on the pressed image.
        deleteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean onTouchEvent = false;
                if (!selectList.isEmpty() && selectMode.isSelectMode()) {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        deleteButton.setImageResource(R.drawable.gallery_delete_02);
                        outside = false;
                    } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                        if (!outside) {
                            onClickDelete(v);
                        }
                    } else if (!outside && action == MotionEvent.ACTION_MOVE) {
                        if (!TouchHelper.containsViewArea(v, event)) {
                            outside = true;
                            setDeleteButtonResource();
                        }
                    }

                    onTouchEvent = v.onTouchEvent(event);
                }
                return onTouchEvent;
            }
        });
    }

    /**
     * The clicked view is a checkbox container inside a row; the row's ViewHolder is read from the
     * parent's tag and the clicked slot is found by matching each checkbox's parent against the
     * view.
     */
    private void onItemClickSelectMode(View option) {
        ViewHolder viewHolder = (ViewHolder) ((View) option.getParent()).getTag(R.id.gallery_item_view_tag);

        int clickIndex = 0;
        for (clickIndex = 0; clickIndex < viewHolder.checkBoxList.size(); ++clickIndex) {
            if (viewHolder.checkBoxList.get(clickIndex).getParent() == option) {
                break;
            }
        }

        // A slot index beyond the row's stickers, including no match at all, is ignored.
        if (clickIndex < viewHolder.stickerInfoList.size()) {
            AnimationButton checkBox = viewHolder.checkBoxList.get(clickIndex);

            StickerInfo stickerInfo = viewHolder.stickerInfoList.get(clickIndex);

            // Membership relies on StickerSelectInfo equality of sticker plus favorite flag, so
            // the same sticker shown in the favorites area and in a date row can be selected
            // separately.
            StickerSelectInfo selectInfo = new StickerSelectInfo(stickerInfo, viewHolder.isFavorite);
            if (selectList.contains(selectInfo)) {
                selectList.remove(selectInfo);
                checkBox.setImageResource(R.drawable.gallery_select_03);
            } else {
                selectList.add(selectInfo);
                checkBox.setImageResource(R.drawable.gallery_select_01);
            }

            SoundEffectManager.playSound(SoundType.CLICK_GLOBAL_1);

            // Refreshes the counter and all three action buttons before the adapter updates its
            // headers to match the new selection.
            updateBottomLayoutAndTitle(selectMode);

            galleryAdapter.updateHeadersOnSelect();

            galleryAdapter.updateFavoriteHeader();
        }
    }

    private View.OnClickListener onDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onDateClick(v);
        }
    };
    /**
     * In select mode the long press is not consumed; otherwise it enters SELECT mode and toggles
     * the pressed item in one gesture.
     */
    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            boolean result = true;

            if (selectMode.isSelectMode()) {
                result = false;
            } else {
                setSelectMode(GallerySelectMode.SELECT);
                onItemClickSelectMode(v);
            }

            return result;
        }
    };

    /**
     * Date headers act only in select mode; the holder is two levels up from the clicked view.
     */
    protected void onDateClick(View v) {
        if (selectMode.isSelectMode()) {
            ViewHolder viewHolder = (ViewHolder) ((View) v.getParent().getParent()).getTag(R.id.gallery_item_view_tag);
            NStatHelper.sendEvent(NCLICK_AREA_CODE_GAL, "dateselectbutton");
            SoundEffectManager.playSound(SoundType.CLICK_GLOBAL_1);
            if (!viewHolder.isFavorite) {
                // All-or-nothing toggle: if every sticker of the date row is already selected they
                // are all removed, otherwise only the missing ones are added, e.g. with 2 of 3
                // selected the third is added and nothing is removed.
                boolean isDateSelected = true;
                for (StickerInfo stickerInfo : viewHolder.stickerInfoList) {
                    if (!selectList.contains(new StickerSelectInfo(stickerInfo, viewHolder.isFavorite))) {
                        isDateSelected = false;
                        break;
                    }
                }

                for (StickerInfo stickerInfo : viewHolder.stickerInfoList) {
                    StickerSelectInfo selectInfo = new StickerSelectInfo(stickerInfo, viewHolder.isFavorite);

                    if (isDateSelected) {
                        selectList.remove(selectInfo);
                    } else {
                        if (!selectList.contains(selectInfo)) {
                            selectList.add(new StickerSelectInfo(stickerInfo, viewHolder.isFavorite));
                        }
                    }
                }
            } else {
                // Favorite rows delegate the header click to the adapter, which owns the favorites
                // pager.
                galleryAdapter.onFavoriteDateClick();
            }

            updateBottomLayoutAndTitle(selectMode);
            galleryAdapter.updateViewPager();
            galleryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests arriving while the bottom bar is still animating are dropped, so callers such as
     * the save or delete completion cannot switch modes mid-animation.
     */
    private void setSelectMode(GallerySelectMode selectMode) {
        if (!bottomAnimating) {
            bottomAnimating = true;
            this.selectMode = selectMode;

            if (galleryLayout != null) {
                // In select mode the gallery layout stops intercepting touches, so list items
                // receive taps and long presses directly.
                galleryLayout.setIgnoreTouchIntercept(selectMode.isSelectMode());
            }

            galleryAdapter.setSelectMode(selectMode);
            galleryAdapter.updateViewPager();
            galleryAdapter.notifyDataSetChanged();

            updateSelectModeView(selectMode);
        }
    }

    /**
     * Hides the close and select buttons in select mode and re-enables them in normal mode, then
     * slides the bottom bar in or out.
     */
    private void updateSelectModeView(GallerySelectMode selectMode) {
        owner.findViewById(R.id.gallery_close_button).setVisibility(selectMode.isSelectMode() ? View.GONE : View.VISIBLE);

        Button selectButton = (Button) owner.findViewById(R.id.gallery_select_button);
        selectButton.setVisibility(selectMode.isSelectMode() ? View.GONE : View.VISIBLE);
        selectButton.setText(selectMode.isSelectMode() ? null : ResourceHelper.getStringById(R.string.select));
        selectButton.setClickable(!selectMode.isSelectMode());

        saveButton.clearAnimation();
        saveButton.setEnabled(selectMode.isSelectMode());

        updateBottomLayoutAndTitle(selectMode);

        startBottomAnimation(selectMode.isSelectMode());
    }

    /**
     * Outside select mode the counter is cleared and hidden; in select mode it shows the selection
     * size as text, e.g. "3", and the action button images are refreshed from selectList.
     */
    private void updateBottomLayoutAndTitle(GallerySelectMode selectMode) {
        String title = owner.getResources().getString(selectMode.isSelectMode() ? R.string.select : R.string.gallery_title);
        ((TextView) owner.findViewById(R.id.gallery_title_textview)).setText(title);

        TextView counterView = (TextView) owner.findViewById(R.id.gallery_counter_textview);
        boolean existSelected = !selectList.isEmpty();
        if (!selectMode.isSelectMode()) {
            counterView.setText(null);
            counterView.setVisibility(View.GONE);
        } else {
            setFavoriteButtonResource();
            setSaveButtonResource();
            setDeleteButtonResource();
            counterView.setText(existSelected ? "" + selectList.size() : null);
            counterView.setVisibility(existSelected ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Four states: no selection gives the disabled image, a selection for which
     * isNotFromFavoriteSelected() returns false gives the "on" image used for removal, and
     * otherwise the limit check picks the over-limit image or the "off" image used for adding.
     */
    private void setFavoriteButtonResource() {
        final boolean existSeletedItem = !selectList.isEmpty();
        int bgResourceId = R.drawable.gallery_favorite_03;

        if (!existSeletedItem) {
            bgResourceId = R.drawable.gallery_favorite_03;
        } else {
            if (!galleryAdapter.isNotFromFavoriteSelected()) {
                bgResourceId = R.drawable.selfie_selector_favorite_button_on;
            } else {
                // Favorites would exceed the cap after adding, e.g. 38 existing plus 3 selected is
                // 41 > 40.
                if (galleryAdapter.getFavoriteItemCount() + galleryAdapter.getSelectedNotFavoriteCount() > MAX_FAVORITE_NUMBER) {
                    bgResourceId = R.drawable.gallery_favorite_04;
                } else {
                    bgResourceId = R.drawable.selfie_selector_favorite_button_off;
                }
            }
        }

        favoriteButton.setImageResource(bgResourceId);
        // Enabled for any non-empty selection, including the over-limit case, so a tap can still
        // show the limit toast.
        favoriteButton.setEnabled(existSeletedItem);
    }

    /**
     * No selection gives the disabled image; 1 to 40 selected give the normal image; more than 40
     * give the over-limit image but the button stays enabled so tapping explains the limit.
     */
    private void setSaveButtonResource() {
        boolean enabled = !selectList.isEmpty();

        int res = R.drawable.gallery_save_03;

        if (enabled) {
            if (selectList.size() > MAX_SAVE_NUMBER) {
                res = R.drawable.gallery_save_04;
            } else {
                res = R.drawable.gallery_save_01;
            }
        }

        saveButton.setImageResource(res);
        saveButton.setEnabled(enabled);
    }

    private void setDeleteButtonResource() {
        boolean enabled = !selectList.isEmpty();

        int res = enabled ? R.drawable.gallery_delete_01 : R.drawable.gallery_delete_03;
        deleteButton.setImageResource(res);
        deleteButton.setEnabled(enabled);
    }

    /**
     * Runs the bottom bar animation and, in parallel, a custom animation that grows or shrinks the
     * list's bottom padding so items are not hidden behind the bar.
     */
    private void startBottomAnimation(boolean enter) {
        final float bottomLayoutHeight = owner.getResources().getDimension(R.dimen.gallery_bottom_layout_height);
        Animation animation = buildBottomAnimation(enter);
        Animation animListView = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                // selectMode is already updated by setSelectMode, so entering ramps padding from 0
                // to the bar height and leaving ramps it back, e.g. a 120 px bar has 60 px padding
                // halfway through.
                galleryListView.setPadding(
                        0,
                        0,
                        0,
                        selectMode.isSelectMode() ? (int) (bottomLayoutHeight * interpolatedTime)
                                : (int) (bottomLayoutHeight * (1 - interpolatedTime)));
            }
        };
        animListView.setDuration(BOTTOM_ANIMATION_DURATION);

        // Made visible first so the exit animation is visible too; the end listener hides it
        // afterwards when leaving.
        bottomLayout.setVisibility(View.VISIBLE);
        bottomLayout.startAnimation(animation);
        galleryListView.startAnimation(animListView);
    }

    /**
     * Translate values are fractions of the bar's own height: entering moves from one full height
     * below to its place while fading in, and leaving does the reverse.
     */
    private AnimationSet buildBottomAnimation(final boolean enter) {
        float fromYDelta = enter ? 1 : 0;
        float toYDelta = enter ? 0 : 1;
        float fromAlpha = enter ? 0 : 1;
        float toAlpha = enter ? 1 : 0;

        TranslateAnimation translateAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF,
                0,
                TranslateAnimation.RELATIVE_TO_SELF,
                0,
                TranslateAnimation.RELATIVE_TO_SELF,
                fromYDelta,
                TranslateAnimation.RELATIVE_TO_SELF,
                toYDelta);

        AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(BOTTOM_ANIMATION_DURATION);
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // Fill-after keeps the final position and alpha until the end listener sets the real
        // visibility.
        animationSet.setFillAfter(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);

        animationSet.setAnimationListener(new EndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                bottomLayout.setVisibility(enter ? View.VISIBLE : View.GONE);
                bottomLayout.setClickable(enter);
                // Clearing the flag here re-enables setSelectMode only after the animation
                // finishes.
                bottomAnimating = false;
            }
        });

        return animationSet;
    }

    /**
     * Opens the editor for the tapped sticker; animating and disabled scrolling block further taps
     * until onResume or an early exit below restores them.
     */
    private void onItemClickNormalMode(View button) {
        if (!animating && !owner.isFinishing()) {
            animating = true;
            galleryListView.setScrollable(false);
            View view = (View) button.getParent();
            ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.gallery_item_view_tag);

            int clickIndex = 0;
            for (clickIndex = 0; clickIndex < viewHolder.stickerInfoList.size(); ++clickIndex) {
                // Matches the tapped view against each image's parent to find the slot; no match
                // leaves clickIndex equal to the list size.
                if (viewHolder.imageViewList.get(clickIndex).getParent() == button) {
                    break;
                }
            }

            if (clickIndex >= viewHolder.stickerInfoList.size()) {
                galleryListView.setScrollable(true);
                animating = false;
            } else {
                StickerInfo stickerInfo = viewHolder.stickerInfoList.get(clickIndex);
                String stickerSetId = stickerInfo.getSaveInfo().stickerSetId;
                NStatHelper.sendEvent(NCLICK_AREA_CODE_GAL, "stickertap", stickerInfo.getSaveInfo().stickerId);
                SoundEffectManager.playSound(SoundType.CLICK_GLOBAL_2);

                String serializedFile = ResourcePath.getSerializeFile(stickerSetId);
                // The sticker set must exist either as a raw resource named after the set id or as
                // its serialized file; when neither is found, the guards are released and a
                // warning is logged instead of launching.
                int id = owner.getResources().getIdentifier(stickerSetId, "raw", owner.getPackageName());
                if (id == 0 && !FileHelper.isExist(serializedFile)) {
                    galleryListView.setScrollable(true);
                    animating = false;
                    NeloLog.warn(NeloWarning.W1000.code, String.format(NeloWarning.W1000.formatMsg, serializedFile));
                } else {
                    BasicPreferenceImpl.instance().incrementEditScreenCount();
                    HashMap<Integer, Rect> stickerRectMap = null;
                    // Favorite rows collect rectangles from the two favorite pager rows under the
                    // row's parent, other rows from every visible list row, so the editor can
                    // animate from the thumbnails' on-screen positions.
                    if (viewHolder.isFavorite) {
                        stickerRectMap = getFavoriteRectHashMap((View) view.getParent());
                    } else {
                        stickerRectMap = getRectHashMap();
                    }

                    StickerEditActivity
                            .startActivity(
                                    owner,
                                    stickerInfo.getSaveInfo().stickerSetId,
                                    viewHolder.isFavorite ? stickerInfo.getPagerPosition() : stickerInfo.getPosition(),
                                    stickerRectMap,
                                    BasicPreferenceImpl.instance().getEditScreenCount(),
                                    viewHolder.isFavorite,
                                    stickerInfo.getId());
                    owner.overridePendingTransition(R.anim.stamp_sample_image_enter_fade_in,
                            R.anim.stamp_sample_image_enter_fade_out);
                }
            }
        }
    }

    /**
     * In a LINE launch a tap opens the send preview from the tapped thumbnail's on-screen
     * rectangle instead of the editor; it checks animating but does not set it.
     */
    protected void onItemClickLauchFromLine(View button) {
        if (!animating && !owner.isFinishing()) {
            View view = (View) button.getParent();
            ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.gallery_item_view_tag);

            int clickIndex = 0;
            for (clickIndex = 0; clickIndex < viewHolder.stickerInfoList.size(); ++clickIndex) {
                if (viewHolder.imageViewList.get(clickIndex).getParent() == button) {
                    break;
                }
            }

            if (clickIndex < viewHolder.stickerInfoList.size()) {
                StickerInfo stickerInfo = viewHolder.stickerInfoList.get(clickIndex);

                Rect globalVisibleRect = new Rect();
                button.getGlobalVisibleRect(globalVisibleRect);

                sendToLinePreview.showPreview(stickerInfo, globalVisibleRect);
            }
        }
    }

    /**
     * Rectangles are collected only when both favorite rows are present and hold stickers;
     * otherwise an empty map is returned.
     */
    private HashMap<Integer, Rect> getFavoriteRectHashMap(View upperHolderLayout) {
        HashMap<Integer, Rect> result = new HashMap<Integer, Rect>();
        ViewHolder holder = null;
        ViewHolder underholder = null;
        holder = (ViewHolder) upperHolderLayout.findViewById(R.id.gallery_favorite_first_row).getTag(R.id.gallery_item_view_tag);
        underholder = (ViewHolder) upperHolderLayout.findViewById(R.id.gallery_favorite_second_row).getTag(R.id.gallery_item_view_tag);

        if (holder != null && holder.rowType == GalleryRowType.STICKERS &&
                underholder != null && underholder.rowType == GalleryRowType.STICKERS) {
            setRectFromViewHolder(holder, result, true);
            setRectFromViewHolder(underholder, result, true);
        }

        return result;
    }

    private HashMap<Integer, Rect> getRectHashMap() {
        HashMap<Integer, Rect> result = new HashMap<Integer, Rect>();
        ViewHolder holder = null;
        View view;

        // Only rows currently attached to the list have on-screen rectangles, so stickers scrolled
        // off screen get no entry.
        for (int i = 0; i < galleryListView.getChildCount(); ++i) {
            view = galleryListView.getChildAt(i);
            holder = (ViewHolder) view.getTag(R.id.gallery_item_view_tag);
            if (holder == null || holder.rowType != GalleryRowType.STICKERS) {
                continue;
            }

            setRectFromViewHolder(holder, result, false);
        }

        return result;
    }

    /**
     * Converts each thumbnail's global rectangle into a centred square: the difference between
     * height and width is split evenly off the longer side, e.g. width 100 and height 120 trim 10
     * from top and bottom, leaving a 100 px square.
     */
    private void setRectFromViewHolder(ViewHolder holder, HashMap<Integer, Rect> result, boolean isFromFavorite) {
        Rect rect;
        for (int j = 0; j < holder.stickerInfoList.size(); ++j) {
            rect = new Rect();
            holder.imageViewList.get(j).getGlobalVisibleRect(rect);

            // The size of the first image in the row is applied to every slot, so all images of a
            // row are treated as equal in size.
            int imageWidth = holder.imageViewList.get(0).getWidth();
            int imageHeight = holder.imageViewList.get(0).getHeight();
            int widthHeightDiffDivTwo = Math.abs(imageHeight - imageWidth);

            if (imageHeight > imageWidth) {
                rect.top += widthHeightDiffDivTwo / 2;
                rect.bottom -= widthHeightDiffDivTwo / 2;
            } else {
                rect.left += widthHeightDiffDivTwo / 2;
                rect.right -= widthHeightDiffDivTwo / 2;
            }

            int imageModifiedViewSize = Math.min(imageWidth, imageHeight);

            rect = StickerAnimationController.adjustGlobalVisibleRect(owner, rect, imageModifiedViewSize);

            // Favorite keys wrap per pager page of 8, e.g. pager position 19 becomes 3, while
            // ordinary stickers use their list position.
            result.put(isFromFavorite ? (holder.stickerInfoList.get(j).getPagerPosition() % FAVORITE_PAGER_ITEM_NUM)
                    : holder.stickerInfoList.get(j).getPosition(), rect);
        }

    }

    /**
     * Ignored while the editor is launching or in select mode; when the gallery layout does not
     * consume it as a back press, the activity is finished.
     */
    private void onClickClose(View button) {
        if (!animating && !selectMode.isSelectMode()) {
            if (galleryLayout == null || !galleryLayout.onBackPressed()) {
                owner.finish();
            } else {
                NStatHelper.sendEvent(NCLICK_AREA_CODE_GAL, "closebutton");
            }
        }
    }

    /**
     * Adds or removes favorites for the whole selection; going over the cap only shows a toast and
     * resets the button image.
     */
    private void onClickFavorite() {
        if (!selectList.isEmpty()) {
            if (galleryAdapter.getFavoriteItemCount() + galleryAdapter.getSelectedNotFavoriteCount() > MAX_FAVORITE_NUMBER) {
                CustomToastHelper.showNotifyToast(resources
                        .getString(R.string.gallery_available_maximum_favorite_photo_count, MAX_FAVORITE_NUMBER));

                setFavoriteButtonResource();
            } else {
                // When isNotFromFavoriteSelected() returns false the selection is treated as
                // removal and needs confirmation in a dialog; otherwise favorites are added right
                // away.
                final boolean favorite = galleryAdapter.isNotFromFavoriteSelected();
                if (!favorite) {
                    new CustomAlertDialog.Builder(owner).setMessage(R.string.alert_favorite_remove)
                            .setPositiveButton(R.string.btn_remove, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            setStickerFavorite(favorite);
                                        }
                                    }).setPositiveButtonTextColor(Color.parseColor("#ff3e34")).setNegativeButton(R.string.no, null)
                            .show();
                } else {
                    setStickerFavorite(favorite);
                }
            }
        }
    }

    /**
     * Writes each selected sticker's favorite flag and timestamp through the sticker DAO and
     * refreshes the loader in the task body; the result callback closes the DB container, shows a
     * toast and rebuilds the adapter.
     */
    private void setStickerFavorite(final boolean favorite) {
        NStatHelper.sendEvent(NCLICK_AREA_CODE_GAL, favorite ? "favoritebuttonon" : "favoritebuttonoff");
        HandyAsyncTaskEx favoriteTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            DBContainer dbContainer;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                dbContainer = new DBContainer();
                for (StickerSelectInfo selectInfo : selectList) {
                    StickerInfo stickerInfo = selectInfo.getStickerInfo();
                    SaveInfo saveInfo = stickerInfo.getSaveInfo();
                    // Every sticker in the batch gets the same current time, whether it is being
                    // added or removed.
                    saveInfo.favoriteDate = new Date(System.currentTimeMillis());
                    saveInfo.isFavorite = favorite;
                    dbContainer.stickerDao.insertOrUpdate(stickerInfo.getId(), saveInfo);
                }
                GalleryLoader.instance().refresh();
                return true;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                dbContainer.close();
                CustomToastHelper.showCheckToast(favorite ? R.string.gallery_complete_favorite_added
                        : R.string.gallery_complete_favorite_remove);
                initOrRefreshAdapter(new OnAdapterReadyListener() {
                    @Override
                    public void onAdapterReady(boolean isRefresh) {
                        // Pager reset and the return to NORMAL mode happen only after the adapter
                        // reflects the refreshed loader data.
                        galleryAdapter.resetFavoritePagerAdapter();
                        setSelectMode(GallerySelectMode.NORMAL);
                    }
                });
            }
        });
        favoriteTask.execute();
    }

    /**
     * Reloads the gallery data asynchronously and pushes it into the adapter without a ready
     * callback.
     */
    public void refreshGallery() {
        HandyAsyncTaskEx favoriteTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                GalleryLoader.instance().refresh();
                return true;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                processResult(null);
            }
        });
        favoriteTask.execute();
    }

    /**
     * Swaps in the loader's current container without reloading it, then rebuilds the favorites
     * pager.
     */
    public void resetFavoritePagerAdapter() {
        galleryAdapter.setGalleryListContainer(GalleryLoader.instance().getGalleryListContainer());
        galleryAdapter.resetFavoritePagerAdapter();
    }

    /**
     * Saves the selection to external storage with a progress dialog; the saving flag blocks
     * re-entry until SaveUtils reports completion.
     */
    private void onClickSave(View button) {
        if (!selectList.isEmpty() && !saving) {
            if (selectList.size() > MAX_SAVE_NUMBER) {
                CustomToastHelper.showNotifyToast(resources.getString(R.string.gallery_available_maximimun_save_photo_count,
                        MAX_SAVE_NUMBER));
                setSaveButtonResource();
            } else {
                // Builds a comma-separated id list for the statistics event, e.g. ids a, b and c
                // give "a, b, c".
                boolean isFirst = true;
                String stickerIds = "";
                for (StickerSelectInfo selectInfo : selectList) {
                    StickerInfo stickerInfo = selectInfo.getStickerInfo();
                    if (isFirst) {
                        isFirst = false;
                        stickerIds = stickerIds.concat(stickerInfo.getSaveInfo().stickerId);
                    } else {
                        stickerIds = stickerIds.concat(", " + stickerInfo.getSaveInfo().stickerId);
                    }
                }
                NStatHelper.sendEvent(NCLICK_AREA_CODE_GAL, "savebutton", stickerIds);
                SoundEffectManager.playSound(SoundType.CLICK_GLOBAL_1);
                saving = true;
                CustomToastHelper.hide();

                StickerSetOverviewBo bo = BeanContainerImpl.instance().getBean(StickerSetOverviewBo.class);
                List<StickerInfo> stickerInfoList = new ArrayList<StickerInfo>();
                // Each selected sticker is rebuilt from the overview container's JSON data looked
                // up by set id and sticker id plus its saved info, because the save needs both.
                for (StickerSelectInfo selectInfo : selectList) {
                    StickerInfo stickerInfo = selectInfo.getStickerInfo();
                    SaveInfo saveInfo = stickerInfo.getSaveInfo();
                    JsonInfo jsonInfo = bo.getContainer().getStickerJsonInfoById(saveInfo.stickerSetId, saveInfo.stickerId);
                    stickerInfoList.add(new StickerInfo(jsonInfo, saveInfo));
                }

                final CustomCountProgressDialog countDialog = new CustomCountProgressDialog(owner, stickerInfoList.size(),
                        R.string.saving);
                countDialog.show();

                final SaveUtils saveUtils = new SaveUtils(owner);
                saveUtils.saveToExternal(stickerInfoList, new SaveUtils.SaveListener() {
                    @Override
                    public void onSaveCompleted(boolean result) {
                        // Returns to NORMAL mode before reporting the result; on success the
                        // dialog shows the saved message and closes after 500 ms, on failure it
                        // closes at once with an error toast.
                        setSelectMode(GallerySelectMode.NORMAL);
                        saving = false;

                        if (result) {
                            countDialog.setText(R.string.alert_saved_to_camera_roll);
                            countDialog.hideWithDelay(DIALOG_HIDE_DELAY);
                        } else {
                            countDialog.hide();
                            CustomToastHelper.show(R.string.resource_bitmap_save_failed, R.drawable.tooltip_notify);
                        }
                    }

                    @Override
                    public void onProgress(int count) {
                        countDialog.setProgressCount(count);
                    }
                });

                // Back while the dialog is showing cancels the save instead of dismissing the
                // dialog; the key is consumed.
                countDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean result = false;
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            saveUtils.cancelSaveToExternal();
                            result = true;
                        }

                        return result;
                    }
                });
            }
        }
    }

    /**
     * Shared by the save and delete touch listeners: set when the finger leaves a button so the
     * release does not trigger the action.
     */
    boolean outside = false;

    /**
     * Asks for confirmation before deleting the selection; the message names the selected count
     * and uses a different text when the adapter reports a favorite in the selection.
     */
    private void onClickDelete(View button) {
        final int deleteNum = selectList.size();
        if (deleteNum == 0 || deleteAlertDialogBuilder != null) {
            return;
        }

        NStatHelper.sendEvent(NCLICK_AREA_CODE_GAL, "deletebutton");
        deleteButton.setImageResource(R.drawable.gallery_delete_02);

        deleteAlertDialogBuilder = new CustomAlertDialog.Builder(owner);
        deleteAlertDialogBuilder
                .setMessage(resources.getString(galleryAdapter.isFavoriteSelected() ?
                        R.string.gallery_confirm_delete_include_favorite_photo :
                        R.string.gallery_confirm_delete_photo, deleteNum))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SoundEffectManager.playSound(SoundType.TRASH_DELETE_2);
                        // Images collapse first; the delete itself is scheduled 200 ms later so it
                        // begins when the animation ends.
                        setDeleteAnimation();

                        final Handler handler = new Handler();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed runnable hops to the UI thread before touching the
                                // adapter and views.
                                owner.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        delete(deleteNum);
                                        setDeleteButtonResource();
                                        // Releasing the builder re-allows the delete dialog once
                                        // the delete has been started.
                                        deleteAlertDialogBuilder = null;
                                    }
                                });
                            }
                        }, DELETE_ANIMATION_DURATION);
                    }
                })
                .setPositiveButtonTextColor(0xFFFF3E34)
                .setNegativeButton(R.string.no, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Dismissal, whether by cancel or after confirming, restores the delete image
                    // and releases the dialog guard.
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        setDeleteButtonResource();
                        deleteAlertDialogBuilder = null;
                    }
                });

        deleteAlertDialogBuilder.show();

        SoundEffectManager.playSound(SoundType.TRASH_POPUP);
    }

    /**
     * Collapses only the visible thumbnails that are selected; any exception while walking the
     * rows is logged and the remaining rows are skipped.
     */
    private void setDeleteAnimation() {
        ViewHolder holder = null;
        try {
            int firstVisiblePosition = galleryListView.getFirstVisiblePosition();
            for (int i = firstVisiblePosition; i <= galleryListView.getLastVisiblePosition(); ++i) {
                // Child views are indexed relative to the first visible row
                holder = (ViewHolder) galleryListView.getChildAt(i - firstVisiblePosition).getTag(R.id.gallery_item_view_tag);

                for (int j = 0; j < holder.stickerInfoList.size(); ++j) {
                    if (holder.rowType == GalleryRowType.STICKERS &&
                            selectList.contains(new StickerSelectInfo(holder.stickerInfoList.get(j), holder.isFavorite))) {
                        startDeleteAnimation(holder.imageViewList.get(j));
                    }
                }
            }
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    /**
     * Scales the image's height to zero around its centre while keeping its width; fill-after
     * keeps it collapsed until clearDeleteAnimation runs after the refresh.
     */
    private void startDeleteAnimation(View image) {
        Animation animation = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(DELETE_ANIMATION_DURATION);
        animation.setFillAfter(true);
        animation.setAnimationListener(new EndAnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {

            }

        });
        image.startAnimation(animation);
    }

    /**
     * Undoes the collapse on every visible image so recycled row views show normally once the
     * adapter has the new data.
     */
    private void clearDeleteAnimation() {
        try {
            int firstVisiblePosition = galleryListView.getFirstVisiblePosition();
            for (int i = firstVisiblePosition; i <= galleryListView.getLastVisiblePosition(); ++i) {
                ViewHolder holder = (ViewHolder) galleryListView.getChildAt(i - firstVisiblePosition).getTag(R.id.gallery_item_view_tag);
                for (View imageView : holder.imageViewList) {
                    imageView.clearAnimation();
                }
            }
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    /**
     * Collects ids and saved infos for the whole selection and hands them to StickerRemover
     * together with the adapter's container; all follow-up work waits for its completion callback.
     */
    private void delete(int deleteNum) {
        List<Long> deleteKeyList = new ArrayList<Long>();
        List<SaveInfo> deleteSaveInfoList = new ArrayList<SaveInfo>();

        for (StickerSelectInfo selectInfo : selectList) {
            StickerInfo stickerInfo = selectInfo.getStickerInfo();
            deleteKeyList.add(stickerInfo.getId());

            SaveInfo saveInfo = stickerInfo.getSaveInfo();
            deleteSaveInfoList.add(saveInfo);
        }

        StickerRemover.remove(owner, galleryAdapter.getListContainer(), deleteKeyList, deleteSaveInfoList, new StickerRemover.OnRemoveCompleteListener() {
            @Override
            public void onRemoveComplete() {
                initOrRefreshAdapter(new OnAdapterReadyListener() {

                    @Override
                    public void onAdapterReady(boolean isRefresh) {
                        clearDeleteAnimation();

                        CustomToastHelper.showNotifyToast(R.string.gallery_complete_delete_photo);

                        // When a refresh leaves the gallery empty, the pager layout is restored
                        // and the gallery layout animates out, then is hidden by
                        // galleryEndAnimListener.
                        if (isRefresh && galleryAdapter.isEmpty()) {
                            updateStickerSelectionLayoutOnDelete(galleryAdapter.isEmpty());
                            galleryLayout.runAnimation(VisibilityType.GONE_FORCE, galleryEndAnimListener);
                        }

                        galleryAdapter.resetFavoritePagerAdapter();
                        // Returning to NORMAL mode also hides the bottom bar, since setSelectMode
                        // runs the exit animation.
                        setSelectMode(GallerySelectMode.NORMAL);
                    }
                });
            }
        });
    }

    /**
     * Hides the gallery layout after its forced-hide animation, used when the last sticker was
     * deleted.
     */
    private EndAnimationListener galleryEndAnimListener = new EndAnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            galleryLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Only acts on RESULT_OK with data while the adapter exists; request 1104 refreshes the list
     * if edited sticker infos came back, and request 1105 refreshes the send preview's image.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null && galleryAdapter != null) {
            if (requestCode == 1104) {
                @SuppressWarnings("unchecked")
                HashMap<String, StickerInfo> paramEditedStickerInfo = (HashMap<String, StickerInfo>) data
                        .getSerializableExtra("paramEditedStickerInfo");
                if (paramEditedStickerInfo != null && !paramEditedStickerInfo.isEmpty()) {
                    galleryAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == 1105) {
                sendToLinePreview.updateStickerImageView();
            }
        }
    }

    /**
     * Stores the layout's full-size mode so a recreated screen can restore it under
     * RESTORE_PARAM_IS_FULL_SIZE_GALLERY_MODE.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (galleryLayout != null) {
            outState.putBoolean(RESTORE_PARAM_IS_FULL_SIZE_GALLERY_MODE, galleryLayout.isFullSizeGalleryMode());
        }
    }

    /**
     * Switches the gallery to full-screen mode only when the loader has rows, returning false and
     * changing nothing when it is empty.
     */
    public boolean processFullScreenGalleryMode() {
        boolean result = false;

        GalleryListContainer galleryListContainer = GalleryLoader.instance().getGalleryListContainer();
        if (!galleryListContainer.isEmpty()) {
            if (galleryLayout != null) {
                galleryLayout.setFullScreenGalleryMode();
            }

            updateDimView(true);
            setStickerPosition(true);
            updateStickerSelectionLayout(false);

            galleryAdapter.setGalleryListContainer(galleryListContainer);
            galleryAdapter.setFavoriteVisibility(true, false);
            galleryAdapter.notifyDataSetChanged();

            result = true;
        }

        return result;
    }

    /**
     * Walks every sticker row of the loaded container in an async task and starts thumbnail
     * migration for each sticker that needs it, giving the migrator this adapter so results can
     * reach the list.
     */
    public void migrationOnBackground() {
        final GalleryListContainer container = GalleryLoader.instance().getGalleryListContainer();

        // Skips the task entirely when the container is empty or reports that no migration is
        // needed.
        if (!container.isEmpty() && container.isNeedToGalleryThumbMigration()) {
            new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

                @Override
                public void onResult(boolean result, Exception e) {
                }

                @Override
                public boolean executeExceptionSafely() throws Exception {
                    int size = container.getCount();
                    GalleryRow galleryRow = null;
                    for (int i = 0; i < size; i++) {
                        galleryRow = container.get(i);

                        if (galleryRow.rowType == GalleryRowType.STICKERS) {
                            for (StickerInfo stickerInfo : galleryRow.itemList) {
                                if (GalleryThumbSquaredMigrator.needToMigration(stickerInfo)) {
                                    GalleryThumbSquaredMigrator.setGalleryAdater(galleryAdapter);
                                    GalleryThumbSquaredMigrator.migrationAsync(stickerInfo, true);
                                }
                            }
                        }
                    }

                    return false;
                }
            }).execute();
        }
    }

    /**
     * The Select button enters SELECT mode with a statistics event and click sound.
     */
    private OnClickListener onSelectClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            NStatHelper.sendEvent(NCLICK_AREA_CODE_GAL, "selectbutton");
            SoundEffectManager.playSound(SoundType.CLICK_GLOBAL_1);
            setSelectMode(GallerySelectMode.SELECT);
        }
    };

    /**
     * Two-state mode for the gallery; only SELECT counts as select mode, and every mode check goes
     * through isSelectMode.
     */
    public enum GallerySelectMode {
        NORMAL, SELECT;

        public boolean isSelectMode() {
            return this == SELECT;
        }
    }
}
