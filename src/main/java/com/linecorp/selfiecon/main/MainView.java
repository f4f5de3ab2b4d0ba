/*
 * Connects the main screen's views to a MainModel. It looks up the pager, the sliding tab strip,
 * the top selection bar and the SendToLinePreview from the owning Activity. It turns taps into
 * model calls such as selectSticker, setFavorite, delete and save, and the model reports back
 * through the MainModelListener methods. Those methods enable the selection buttons, slide the tab
 * bar and selection bar in and out, and tell page fragments (MainUIListener) to refresh. The page
 * list lives in the model, and the adapter and tab strip are re-bound whenever it changes. The
 * constructor calls findViewById, so the Activity's layout must already be set.
 */
package com.linecorp.selfiecon.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.CameraActivity;
import com.linecorp.selfiecon.activity.StickerEditActivity;
import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.core.model.LaunchMode;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.line.LANHelper;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.infra.serverapi.FixedShapeListApi;
import com.linecorp.selfiecon.main.MainModel.MainPageType;
import com.linecorp.selfiecon.main.MainModel.MainSelectMode;
import com.linecorp.selfiecon.utils.AppUpdateChecker;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.anim.EndAnimationListener;
import com.linecorp.selfiecon.utils.anim.ScaleAnimationUtils;
import com.linecorp.selfiecon.widget.SlidingTabLayout;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;

public class MainView implements MainModel.MainModelListener {
    private static final LogObject LOG = LogTag.LOG_MAIN;

    /**
     * Duration in milliseconds of the slide used by translateAnimateTopView for the tab bar and
     * the selection bar.
     */
    private static final long TAB_SHOW_ANIMATION_DURATION = 150;
    /**
     * onResume re-binds the pager only when the strip has more tabs than this, so a strip with
     * zero or one tab is left alone.
     */
    private static final int SLIDING_TAB_VIEW_MIN_CHILD_COUNT = 1;
    /**
     * Duration in milliseconds of the top button's fade in or out.
     */
    private static final int FADE_DURATION = 100;

    private Activity owner;
    private final MainModel mainModel;

    private MainViewPager mainViewPager;
    private SlidingTabLayout mainSlidingTabView;
    private MainPagerAdapter mainPagerAdapter;
    private View mainTabLayout;

    private View topButton;

    private View selectLayout;
    private ImageView favoriteButton;
    private ImageView saveButton;
    private ImageView deleteButton;
    private TextView selectCountText;

    private SendToLinePreview sendToLinePreview;
    /**
     * Guards against a second tap starting another activity. It is cleared on tap and set again
     * only after a preview is shown or in onResume, so after launching the camera or editor
     * further taps are ignored until the screen resumes.
     */
    private boolean isStickerClickEnabled = true;

    /**
     * Handles the notice request made in initSlidingTabLayout and updatePagerAndSlidingLayout. On
     * success it shows the SETTINGS tab's new mark if the board has unread items or an app update
     * is needed, and hides it otherwise. On failure the mark is left as it was.
     */
    private LineNoticeCallback<UnifiedNotices> lineNoticeCallback = new LineNoticeCallback<UnifiedNotices>() {

        @Override
        public void onResult(boolean success, NoticeCallbackResult<UnifiedNotices> noticeCallbackResult) {
            if (success) {
                // Requires a tab tagged SETTINGS to exist in the strip; findViewWithTag returning
                // null would throw here.
                View settingNewImage = mainSlidingTabView.findViewWithTag(MainPageType.SETTINGS).findViewById(R.id.main_tab_item_new);
                boolean needNew = false;
                UnifiedNotices unifiedResult = noticeCallbackResult.getData();
                if (unifiedResult.newCountResult) {
                    BoardNewCount newCount = unifiedResult.newCount;
                    int count = newCount.getNewCount();
                    // For example, a new count of 3 sets needNew, while 0 leaves it false unless
                    // the update check below sets it.
                    needNew = count > 0;
                } else {
                    LOG.warn("LineNoticeCallback-newCountResult is false");
                }

                if (unifiedResult.appInfoResult) {
                    // An update need alone is enough to show the mark, even when the board count
                    // was zero or its result failed.
                    boolean needUpdate = AppUpdateChecker.checkUpdateNecessary(owner, unifiedResult.appInfo);
                    if (needUpdate) {
                        needNew = true;
                    }
                } else {
                    LOG.warn("LineNoticeCallback-appInfoResult is false:" + unifiedResult.appInfoError.getLocalizedMessage());
                }

                if (needNew) {
                    settingNewImage.setVisibility(View.VISIBLE);
                } else {
                    settingNewImage.setVisibility(View.GONE);
                }

            }
        }
    };

    public MainView(final Activity owner, final MainModel mainModel) {
        this.owner = owner;
        this.mainModel = mainModel;
        init();
        // Fills the fixed shape list from the local cache at startup; onResume later asks the
        // server for a fresh copy.
        FixedShapeListApi.getInstance().loadFromCache();
    }

    private void init() {
        mainViewPager = (MainViewPager)owner.findViewById(R.id.proto_main_viewpager);
        mainTabLayout = owner.findViewById(R.id.proto_main_tab_layout);
        mainSlidingTabView = (SlidingTabLayout) owner.findViewById(R.id.proto_main_tab_view);
        topButton = owner.findViewById(R.id.main_top_button);
        selectLayout = owner.findViewById(R.id.main_top_select_layout);
        favoriteButton = (ImageView) owner.findViewById(R.id.main_top_favorite_button);
        saveButton = (ImageView) owner.findViewById(R.id.main_top_save_button);
        deleteButton = (ImageView) owner.findViewById(R.id.main_top_delete_button);
        selectCountText = (TextView) owner.findViewById(R.id.main_top_select_count_text);
        sendToLinePreview = (SendToLinePreview)owner.findViewById(R.id.main_send_to_line_preview_layout);
        // The preview needs the owner Activity before it can show anything, so it is set up during
        // init.
        sendToLinePreview.initView(owner);

        // Button state and listeners are set before the pager and tabs are bound, so page
        // callbacks never see unconfigured buttons.
        initProperties();
        initSlidingTabLayout();
    }

    private void initProperties() {
        // The action buttons start disabled and are enabled by onSelectListModified only once the
        // selection is non-empty.
        favoriteButton.setEnabled(false);
        saveButton.setEnabled(false);
        deleteButton.setEnabled(false);

        // A clickable bar consumes touches, so taps on its empty area do not reach the views
        // underneath.
        selectLayout.setClickable(true);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSave();
            }
        });
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the HISTORY page the button adds the selection to favorites; on any other
                // page it removes it. The event label below follows the select mode instead.
                final boolean toFavorite = mainModel.getPageType(mainViewPager.getCurrentItem()) == MainPageType.HISTORY;
                NStatHelper.sendEvent(mainModel.getSelectMode() == MainSelectMode.HISTORY ? "his" : "fav",
                        toFavorite ? "addfavoritebutton" : "removefavoritebutton");
                mainModel.setFavorite(toFavorite);
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent("his", "deletebutton");
                onClickDelete();
            }
        });
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTop();
            }
        });

        //intercept click event
        owner.findViewById(R.id.main_dim_view).setOnClickListener(new View.OnClickListener() {
            // A click listener makes the dim view consume taps while it is shown, without any
            // action.
            @Override
            public void onClick(View v) {

            }
        });
    }

    private void initSlidingTabLayout() {

        // The adapter gets the model's page list before it is attached to the pager, so the first
        // layout already has every page.
        mainPagerAdapter = new MainPagerAdapter(owner.getFragmentManager(), mainModel);
        mainPagerAdapter.setMainPageList(mainModel.getMainPageList());
        mainViewPager.setAdapter(mainPagerAdapter);

        mainSlidingTabView.setCustomTabView(R.layout.main_tab_horizontal_list_item);
        mainSlidingTabView.setModel(mainModel);
        // The tab view layout and model are given to the strip before the pager is bound to it.
        mainSlidingTabView.setViewPager(mainViewPager);
        mainSlidingTabView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any horizontal drag slides the tab bar back into view. The call returns at once
                // if the bar is already visible or still animating.
                if (positionOffset != 0 || positionOffsetPixels != 0) {
                    translateAnimateTopView(mainTabLayout, true);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Also runs for swipes, so the tab strip highlight is refreshed however the page
                // changed.
                setMainPagePosition(position);

                MainPageType pageType = mainModel.getPageType(position);
                // A page whose type only supports NORMAL mode forces the model out of any
                // selection mode.
                if (pageType.selectMode == MainSelectMode.NORMAL && mainModel.getSelectMode() != MainSelectMode.NORMAL) {
                    mainModel.setSelectMode(MainSelectMode.NORMAL);
                }

                updateStickerSetBackground(pageType);

                // Visiting FAVORITE or HISTORY clears that tab's new mark.
                if (pageType == MainPageType.FAVORITE || pageType == MainPageType.HISTORY) {
                    setTabNewmark(pageType, false);
                }

                MainUIListener fragmentListener = mainPagerAdapter.getFragmentAsListener(position);
                // Each fragment decides whether its scroll position warrants the scroll-to-top
                // button.
                setTopButtonVisibility(fragmentListener.needToShowTopButton());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // First notice request; lineNoticeCallback later sets the SETTINGS tab's new mark.
        LANHelper.getNotice(true, lineNoticeCallback);
    }

    /**
     * Refreshes the page next to the newly selected one. For LOVE at index 3, fragment 2 is
     * refreshed. For HISTORY or FAVORITE, fragment 1 or 2 is refreshed only when STICKER_SETS is
     * at exactly that index.
     */
    private void updateStickerSetBackground(MainPageType pageType) {
        if (pageType == MainPageType.LOVE ) {
            mainPagerAdapter.getFragmentAsListener(mainModel.getPageIndex(MainPageType.LOVE) - 1).notifyDataSetChanged();
        }
        if (pageType == MainPageType.HISTORY && mainModel.getPageIndex(MainPageType.STICKER_SETS) == 1) {
            mainPagerAdapter.getFragmentAsListener(1).notifyDataSetChanged();
        }
        if (pageType == MainPageType.FAVORITE && mainModel.getPageIndex(MainPageType.STICKER_SETS) == 2) {
            mainPagerAdapter.getFragmentAsListener(2).notifyDataSetChanged();
        }
    }

    @Override
    public void setMainPagePosition(MainPageType pageType) {
        // Resolves the page type to its index through the model, then delegates to the index
        // overload.
        setMainPagePosition(mainModel.getPageIndex(pageType));
    }

    public void setMainPagePosition(int position) {
        // Scrolls smoothly to the page, then asks the strip to redraw its indicator for the new
        // position.
        mainViewPager.setCurrentItem(position, true);
        mainSlidingTabView.updateTabStrip();
    }

    /**
     * Rebuilds the page list in the model, pushes it to the adapter and re-binds the strip so the
     * tabs match. Only then does it look up the HISTORY and FAVORITE fragments by their new
     * indexes and reload their lists.
     */
    private void updateHistoryAndFavorite() {
        mainModel.updateMainPageList();
        mainPagerAdapter.setMainPageList(mainModel.getMainPageList());
        mainPagerAdapter.notifyDataSetChanged();
        mainSlidingTabView.setViewPager(mainViewPager);

        mainPagerAdapter.getFragmentAsListener(mainModel.getPageIndex(MainPageType.HISTORY)).onUpdateList();
        mainPagerAdapter.getFragmentAsListener(mainModel.getPageIndex(MainPageType.FAVORITE)).onUpdateList();
    }

    public void setTabNewmark(MainPageType pageType, boolean needNew) {
            // Missing tabs are ignored. Hiding uses INVISIBLE, so the tab keeps its layout space,
            // unlike the SETTINGS mark, which uses GONE.
            View tabItem = mainSlidingTabView.findViewWithTag(pageType);
            if (tabItem != null) {
                View setsNewImage = tabItem.findViewById(R.id.main_tab_item_new);
                setsNewImage.setVisibility(needNew ? View.VISIBLE : View.INVISIBLE);
            }
    }

    public void updateStickerSetTabNewMark() {

    }

    /**
     * FLAG_FULLSCREEN hides the status bar. It is hidden before the camera opens and shown again
     * in onResume.
     */
    public void setStatusBar(boolean visible) {
        if (visible) {
            owner.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            owner.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void onClickSave() {
        mainModel.save();
    }

    private void onClickDelete() {
        // Shows the pressed image while the dialog is open; the dismiss listener restores the
        // selector whichever button closed it.
        deleteButton.setImageResource(R.drawable.longtap_btn_delete_tap);

        CustomAlertDialog.Builder deleteAlertDialogBuilder = new CustomAlertDialog.Builder(owner);
        // The confirmation text depends on the select mode and is formatted with the number of
        // selected stickers.
        deleteAlertDialogBuilder.setMessage(owner.getResources().getString(mainModel.getSelectMode() == MainSelectMode.FAVORITE ? R.string.gallery_confirm_delete_include_favorite_photo : R.string.gallery_confirm_delete_photo, mainModel.getSelectedCount()))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete runs through runOnUiThread, so the model's deletion and its
                        // callbacks happen on the UI thread.
                        owner.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mainModel.delete();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.no, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        deleteButton.setImageResource(R.drawable.main_delete_button_selector);
                    }
                })
                .show();
    }

    private void onClickTop() {
        // The current fragment does the scrolling and receives the top button.
        mainPagerAdapter.getFragmentAsListener(mainViewPager.getCurrentItem()).smoothScrollToTop(topButton);
    }

    /**
     * In a selection mode a tap toggles the sticker and updates its check box. Otherwise a HISTORY
     * or FAVORITE sticker that the container rejects shows an alert. Any other tap, if the guard
     * allows, either opens the preview when started with LaunchMode.FROM_LINE and a face is saved,
     * the editor when a face is saved in any other launch mode, or the camera when no face is
     * saved.
     */
    public void onStickerClick(View view, StickerModel stickerModel, int position, MainPageType pageType) {
        if (mainModel.getSelectMode().isSelectMode()) {
            mainModel.selectSticker(stickerModel);
            // The check box is set from the model after the toggle, so it shows the model's state
            // and not an assumed flip.
            view.findViewById(R.id.main_fragment_list_sub_item_check_box).setSelected(mainModel.isSelectedSticker(stickerModel));
        } else {
            if ((pageType == MainPageType.HISTORY || pageType == MainPageType.FAVORITE) && !StickerModelContainer.getInstance().isValidStickerModel(stickerModel)) {
                new CustomAlertDialog.Builder(owner)
                        .setMessage(R.string.alert_unusualble_sticker)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            } else {
                if (isStickerClickEnabled) {
                    isStickerClickEnabled = false;
                    if (mainModel.getLaunchParam().launchMode == LaunchMode.FROM_LINE) {

                        if (stickerModel.isUserFaceSaved()) {
                            // When LINE auth is needed, nothing is shown here and the click guard
                            // stays false until onResume.
                            boolean needLineAuth = sendToLinePreview.needLineAuth();
                            if (!needLineAuth) {
                                Rect rect = new Rect();
                                // The tapped item's on-screen bounds are passed so the preview can
                                // start from where the sticker was.
                                view.getGlobalVisibleRect(rect);
                                sendToLinePreview.showPreview(mainModel.getSendToLineUser(), stickerModel, rect);
                                // Showing the preview does not leave this screen, so taps are
                                // allowed again at once.
                                isStickerClickEnabled = true;
                            }
                        } else {
                            // Hides the status bar before the camera starts. onResume restores it
                            // when the user comes back.
                            setStatusBar(false);
                            // The launch parameters this Activity was started with are passed on
                            // to the next screen.
                            LaunchParam launchParam = owner.getIntent().getParcelableExtra("paramLaunchParam");
                            CameraActivity.startActivityFromMain(launchParam, owner, stickerModel.stickerId);
                            owner.overridePendingTransition(R.anim.enter_from_bottom, R.anim.hold);
                        }

                    } else {
                        if (stickerModel.isUserFaceSaved()) {
                            LaunchParam launchParam = owner.getIntent().getParcelableExtra("paramLaunchParam");
                            // Passes the sticker's item index along with its id so the editor
                            // opens that item.
                            StickerEditActivity.startActivity(launchParam, owner, stickerModel.stickerId, stickerModel.getItemData().index, false);
                            owner.overridePendingTransition(R.anim.enter_from_bottom, R.anim.hold);
                        } else {
                            setStatusBar(false);
                            LaunchParam launchParam = owner.getIntent().getParcelableExtra("paramLaunchParam");
                            CameraActivity.startActivityFromMain(launchParam, owner, stickerModel.stickerId);
                            owner.overridePendingTransition(R.anim.enter_from_bottom, R.anim.hold);
                        }
                    }
                }
            }
        }
    }

    public void onStickerLongClick(MainSelectMode selectMode, StickerModel stickerModel) {
        // A long press enters selection mode only on pages whose type allows selection, and
        // selects the pressed sticker right away.
        if (mainModel.getPageType(mainViewPager.getCurrentItem()).selectMode != MainSelectMode.NORMAL) {
            mainModel.setSelectMode(selectMode);
            mainModel.selectSticker(stickerModel);
        }
    }

    @Override
    public void onSelectModeChanged(MainSelectMode selectMode) {
        // In FAVORITE mode the delete button is hidden and the favorite button is pinned to the
        // right edge in its place. HISTORY shows delete and removes that rule, since 0 clears it.
        // NORMAL leaves the rules as they were.
        if (selectMode == MainSelectMode.FAVORITE) {
            deleteButton.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) favoriteButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (selectMode == MainSelectMode.HISTORY) {
            deleteButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) favoriteButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        }
        favoriteButton.setImageResource(selectMode.favoriteButtonResId);

        // The selection bar slides in as the tab bar slides out, or the reverse. Each end listener
        // re-reads the model's mode, because it may have changed again during the 150 ms slide.
        translateAnimateTopView(selectLayout, selectMode.isSelectMode(), new EndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (mainModel.getSelectMode() == MainSelectMode.NORMAL) {
                    selectLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        translateAnimateTopView(mainTabLayout, !selectMode.isSelectMode(), new EndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (mainModel.getSelectMode() == MainSelectMode.NORMAL) {
                    mainTabLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Paging is locked while selecting, so the selection cannot span pages.
        mainViewPager.setHorizontalScrollEnabled(!selectMode.isSelectMode());
        // Both list pages are refreshed so their check boxes appear or disappear for the new mode.
        mainPagerAdapter.getFragmentAsListener(mainModel.getPageIndex(MainPageType.HISTORY)).notifyDataSetChanged();
        mainPagerAdapter.getFragmentAsListener(mainModel.getPageIndex(MainPageType.FAVORITE)).notifyDataSetChanged();

        // Resets the buttons and count for the new mode, then refreshes the current page.
        onSelectListModified();
        notifyDataSetChanged();
    }

    @Override
    public void onSelectListModified() {
        // All three buttons follow one rule: enabled only when at least one sticker is selected.
        saveButton.setEnabled(!mainModel.isSelectListEmpty());
        favoriteButton.setEnabled(!mainModel.isSelectListEmpty());
        deleteButton.setEnabled(!mainModel.isSelectListEmpty());
        selectCountText.setText("" + mainModel.getSelectedCount());
    }

    @Override
    public void notifyDataSetChanged() {
        // Only the visible page is refreshed; getCurrentFragmentAsListener returns null before the
        // adapter and pager exist.
        getCurrentFragmentAsListener().notifyDataSetChanged();
    }

    @Override
    public void databaseModified(boolean favoriteOrHistoryInvisible) {

        StickerModelContainer stickerModelContainer = StickerModelContainer.getInstance();
        // Leaves selection mode when no items remain, or when favorites are shown and the FAVORITE
        // category has become empty.
        if (stickerModelContainer.itemDataList.isEmpty()
                || (!favoriteOrHistoryInvisible && stickerModelContainer.getCategoryStickerModelList(MainPageType.FAVORITE.name()).isEmpty())) {
            mainModel.setSelectMode(MainSelectMode.NORMAL);
        }
        updateHistoryAndFavorite();
        // Passes true so that pages which became new show their new marks.
        updatePagerAndSlidingLayout(true);
    }

    public void updatePagerAndSlidingLayout(boolean needToShowNewmark) {
        // Both new-mark flags are read before the page list is rebuilt and are forced off when
        // needToShowNewmark is false.
        boolean needNewFavorite = mainModel.isNewPageType(MainPageType.FAVORITE) && (needToShowNewmark);
        boolean needNewHistory = mainModel.isNewPageType(MainPageType.HISTORY) && (needToShowNewmark);

        // Only when updateMainPageList returns true are the adapter and strip re-bound. The new
        // marks are then applied to the re-bound tabs, and the notice is fetched again to restore
        // the SETTINGS mark.
        if (mainModel.updateMainPageList()) {
            mainViewPager.setAdapter(mainPagerAdapter);
            mainSlidingTabView.setViewPager(mainViewPager);
            setTabNewmark(MainPageType.FAVORITE, needNewFavorite);
            setTabNewmark(MainPageType.HISTORY, needNewHistory);
            updateStickerSetTabNewMark();

            LANHelper.getNotice(true, lineNoticeCallback);
        }
    }

    public void onResume(boolean databaseModified, MainPageType launchPageType, final boolean animated) {
        // Coming back to this screen re-enables sticker taps blocked by the guard in
        // onStickerClick.
        isStickerClickEnabled = true;
        FixedShapeListApi.getInstance().loadFromServer();
        mainModel.updateMainPageList();
        mainPagerAdapter.notifyDataSetChanged();

        // Re-binds only when the strip has more than one tab and disagrees with the model. For
        // example, 4 tabs against 5 pages re-binds, while 1 tab is skipped.
        if (mainSlidingTabView.getTabCount() > SLIDING_TAB_VIEW_MIN_CHILD_COUNT && mainModel.getPageCount() != mainSlidingTabView.getTabCount()) {
            mainViewPager.setAdapter(mainPagerAdapter);
            mainSlidingTabView.setViewPager(mainViewPager);
            LOG.info(String.format("pageCount:%d, childCount:%d", mainModel.getPageCount(), mainSlidingTabView.getChildCount()));
        }

        setStatusBar(true);
        updateStickerSetTabNewMark();
        // databaseModified also decides whether new marks are shown and whether the history and
        // favorite lists are rebuilt.
        updatePagerAndSlidingLayout(databaseModified);
        if (databaseModified) {
            updateHistoryAndFavorite();
        }
        getCurrentFragmentAsListener().onUpdateList();

        if (launchPageType != null) {
            // Outside LaunchMode.FROM_LINE, any requested page except STICKER_SETS opens HISTORY
            // when it exists. For example, FAVORITE requested with HISTORY present opens HISTORY.
            // A HISTORY request with no HISTORY page falls back to LOVE, and anything else opens
            // the requested page.
            if (mainModel.getLaunchParam().launchMode != LaunchMode.FROM_LINE && launchPageType != MainPageType.STICKER_SETS && mainModel.getPageIndex(MainPageType.HISTORY) != -1) {
                setMainPagePosition(mainModel.getPageIndex(MainPageType.HISTORY));
            } else if (launchPageType == MainPageType.HISTORY && mainModel.getPageIndex(MainPageType.HISTORY) == -1){
                setMainPagePosition(MainPageType.LOVE);
            } else {
                setMainPagePosition(mainModel.getPageIndex(launchPageType));
            }

            //need to delay
            if (MainPageType.HISTORY == launchPageType) {
                // After 1200 ms the first sticker of the current page is scaled to 1.2 times and
                // back over 500 ms, only if animated is true and the view exists.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final View newStickerView = getCurrentFragmentAsListener().getFirstStickerView();
                        if (animated && newStickerView != null) {
                            ScaleAnimationUtils.startScaleAndRevert(newStickerView, 1.2f, null, 500);
                        }
                    }
                }, 1200);
            }
        }
    }

    public MainUIListener getCurrentFragmentAsListener() {
        // Returns null until both the adapter and pager are set; callers such as
        // notifyDataSetChanged call it directly.
        if (mainPagerAdapter == null || mainViewPager == null) {
            return null;
        } else {
            return mainPagerAdapter.getFragmentAsListener(mainViewPager.getCurrentItem());
        }
    }

    public void hideSendToLinePreview() {
        if (sendToLinePreview != null) {
            sendToLinePreview.hidePreview();
        }
    }

    public boolean onBackPressed() {
        // Back first leaves selection mode and consumes the press. Otherwise the preview decides,
        // and its return value tells the caller whether the press was handled.
        if (mainModel.getSelectMode().isSelectMode()) {
            mainModel.setSelectMode(MainSelectMode.NORMAL);
            return true;
        } else {
            return sendToLinePreview.onBackPressed();
        }
    }

    public void setTopButtonVisibility(final boolean visible) {
        // Does nothing when the button is already in the requested state, so repeated calls do not
        // restart the fade.
        if (visible && topButton.getVisibility() == View.VISIBLE) return;
        if (!visible && topButton.getVisibility() != View.VISIBLE) return;
        final AlphaAnimation alphaAnimation = new AlphaAnimation(visible ? 0.0f : 1.0f, visible ? 1.0f : 0.0f);
        alphaAnimation.setDuration(FADE_DURATION);
        alphaAnimation.setAnimationListener(new EndAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The button is made visible at the start so a fade-out can be seen. At the end it
                // stays visible or becomes GONE.
                topButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                topButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
        topButton.startAnimation(alphaAnimation);
    }

    public static void translateAnimateTopView(final View topView, final boolean visible) {
        translateAnimateTopView(topView, visible, null);
    }

    /**
     * Slides a bar vertically by its own height over 150 ms: showing moves it from one height
     * above into place, hiding moves it up out of view. A per-view tag records an animation in
     * progress, and calls made during one are dropped. A view already VISIBLE is not shown again
     * and one already INVISIBLE is not hidden again, but a GONE view still animates. Only
     * onAnimationEnd is forwarded to the listener.
     */
    public static void translateAnimateTopView(final View topView, final boolean visible, final Animation.AnimationListener listener) {
        if (topView.getTag(R.id.view_is_animating_tag) == null) {
            // The tag starts unset, so it is set to false on first use before the Boolean cast
            // below.
            topView.setTag(R.id.view_is_animating_tag, false);
        }
        boolean isAnimating = (Boolean)topView.getTag(R.id.view_is_animating_tag);

        if (isAnimating) return;
        if (visible && topView.getVisibility() == View.VISIBLE) return;
        if (!visible && topView.getVisibility() == View.INVISIBLE) return;

        topView.setTag(R.id.view_is_animating_tag, true);

        Animation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, visible ? -1.0f : 0.0f, Animation.RELATIVE_TO_SELF, visible ? 0.0f : -1.0f);
        translateAnimation.setDuration(TAB_SHOW_ANIMATION_DURATION);
        translateAnimation.setAnimationListener(new EndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the flag before the listener runs lets the listener start another slide
                // on the same view.
                topView.setTag(R.id.view_is_animating_tag, false);
                topView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
        topView.startAnimation(translateAnimation);
    }

    /**
     * Contract each page fragment implements, so the view can drive the page returned by the
     * adapter for a given index.
     */
    public interface MainUIListener {
        public void onUpdateList();
        public void smoothScrollToTop(View topButton);
        public boolean needToShowTopButton();
        public void notifyDataSetChanged();
        public View getFirstStickerView();
    }
}
