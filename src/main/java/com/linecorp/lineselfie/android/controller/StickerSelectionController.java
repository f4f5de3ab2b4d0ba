package com.linecorp.lineselfie.android.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.CameraActivity;
import com.linecorp.lineselfie.android.activity.param.StickerSelectionParam;
import com.linecorp.lineselfie.android.adapter.StickerMultiHorizontalListAdapter;
import com.linecorp.lineselfie.android.adapter.StickerPagerAdapter.OnPageClickListener;
import com.linecorp.lineselfie.android.adapter.StickerSinglePagerAdapter;
import com.linecorp.lineselfie.android.adapter.TextPagerAdapter;
import com.linecorp.lineselfie.android.adapter.TextPagerAdapter.TextPagerItem;
import com.linecorp.lineselfie.android.helper.AppUpdateChecker;
import com.linecorp.lineselfie.android.helper.EndAnimationListener;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;
import com.linecorp.lineselfie.android.helper.ScreenSizeHelper;
import com.linecorp.lineselfie.android.helper.utils.LANHelper;
import com.linecorp.lineselfie.android.model.LaunchMode;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.nstat.NStatHelper;
import com.linecorp.lineselfie.android.preference.BasicPreferenceImpl;
import com.linecorp.lineselfie.android.resource.bo.StickerSetOverviewBo;
import com.linecorp.lineselfie.android.resource.helper.ResourceHelper;
import com.linecorp.lineselfie.android.resource.model.StickerSetContainer;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;
import com.linecorp.lineselfie.android.sound.SoundEffectManager.SoundType;
import com.linecorp.lineselfie.android.widget.AnimationTextButton;
import com.linecorp.lineselfie.android.widget.CircularHorizontalListView;
import com.linecorp.lineselfie.android.widget.CircularHorizontalListView.CircularHorizontalListAdapter;
import com.linecorp.lineselfie.android.widget.CircularViewPager;
import com.linecorp.lineselfie.android.widget.CircularViewPager.CircularPagerAdapter;
import com.linecorp.lineselfie.android.widget.horizontalvariable.widget.AbsHListView;
import com.linecorp.lineselfie.android.widget.horizontalvariable.widget.AbsHListView.OnScrollListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;

public class StickerSelectionController {

    static final LogObject LOG = new LogObject("line-selfie");

    /**
     * Size ratios applied to the screen width; for a 1080 px wide screen the single pager is 810
     * px high, gets 124 px side padding (1080 * 0.23 / 2 = 124.2) and a 13 px page margin (1080 *
     * 0.05 / 4 = 13.5), and the multi list is 1188 px high.
     */
    private static final float STICKER_VIEW_PAGER_HEIGHT_RATIO = 0.75f;
    private static final float STICKER_VIEW_PAGER_PADDING_RATIO = 0.23f;
    private static final float STICKER_VIEW_PAGER_ITEM_GAP_RATIO = 0.05f;
    private static final float STICKER_MULTI_VIEW_PAGER_HEIGHT_RATIO = 1.1f;
    /**
     * Bundle key under which onSaveInstanceState stores the current sticker-set index.
     */
    private static final String RESTORE_PARAM_VIEW_PAGER_POSITION = "viewPagerPosition";

    /**
     * The chosen mode is persisted as a boolean preference, true meaning SINGLE_MODE.
     */
    public static enum ViewPagerType {
        SINGLE_MODE,
        MULTI_MODE
    };

    /**
     * Starts as null so the first setViewPagerType call from initViews never hits the
     * unchanged-type early return.
     */
    private ViewPagerType viewPagerType = null;

    private Activity owner;
    private CircularViewPager stickerSingleViewPager;
    private StickerSinglePagerAdapter stickerSingleViewPagerAdapter;
    private CircularHorizontalListView stickerMultiHorizontalList;
    private StickerMultiHorizontalListAdapter stickerMultiHorizontalListAdapter;
    private StickerSetOverviewBo overviewBo;

    private CircularViewPager textViewPager;
    private TextPagerAdapter textViewPagerAdapter;

    private View topButtonsLayout;

    private StickerSelectionParam param;

    /**
     * Milliseconds between steps of a multi-step pager move; step i is posted at
     * VIEW_PAGER_SCROLL_DELAY * i.
     */
    private static final int VIEW_PAGER_SCROLL_DELAY = 300;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * controller; all deferred pager and list updates run there.
     */
    private Handler handler = new Handler();
    /**
     * Item view last tapped; onResume hides its pressed overlay and clears the reference.
     */
    private View clickedItemView = null;
    /**
     * Cleared when a sticker set is tapped and set back in onResume, so repeated taps before the
     * camera screen opens are ignored.
     */
    private boolean isButtonClickable = true;
    
    /**
     * Single-pager index saved when switching to multi mode, so switching back can land on the
     * same set instead of the first set of the item; static, so it outlives this instance.
     */
    private static int singleViewPosition = -1;

    /**
     * Set-level index of the last tapped sticker set, consumed and reset to -1 by
     * moveNextViewPagerPosition.
     */
    private static int clickedStickerIndex = -1;
       
    /**
     * Time of the last overview reload that was started; static, so the five-minute throttle in
     * updateOverviewBo is shared by every instance.
     */
    private static Date lastUpdateOverviewDate;

    /**
     * Asks the notice service for unified notices and shows the new-news badge when the board has
     * unread posts or an app update is needed that the user has not yet acknowledged; if the call
     * reports failure, the badge's visibility is left as it was.
     */
    private void updateLineNotices() {
        final View newNewsImage = owner.findViewById(R.id.sticker_selection_new_image);
        LANHelper.getNotice(true, new LineNoticeCallback<UnifiedNotices>() {
            @Override
            public void onResult(boolean result, NoticeCallbackResult<UnifiedNotices> data) {
                if (result) {
                    UnifiedNotices unifiedResult = data.getData();
                    boolean hasNewBoard = false;

                    // A failed board count counts as no new posts but does not stop the app-info
                    // check below.
                    if (unifiedResult.newCountResult) {
                        BoardNewCount newCount = unifiedResult.newCount;
                        int count = newCount.getNewCount();

                        if (count > 0) {
                            hasNewBoard = true;
                        }

                    } else {
                        LOG.warn("LineNoticeCallback-newCountResult is false");

                    }

                    boolean hasNewVersion = false;

                    if (unifiedResult.appInfoResult) {
                        AppInfoData appInfoData = unifiedResult.appInfo;

                        hasNewVersion = AppUpdateChecker.checkUpdateNecessary(owner, appInfoData);

                        if (hasNewVersion) {
                            // An update the user has already seen for this version does not light
                            // the badge.
                            if (AppUpdateChecker.isUserCheckNewVersion(appInfoData.version)) {
                                hasNewVersion = false;

                            }
                        }
                    } else {
                        LOG.warn("LineNoticeCallback-appInfoResult is false");

                    }

                    boolean showNewImage = hasNewBoard || hasNewVersion;
                    newNewsImage.setVisibility(showNewImage?View.VISIBLE:View.GONE);
                }
            }
        });

    }
    /**
     * Returns the index of the set whose id equals defaultStickerSetId; when no set matches,
     * including a null id, it returns the position saved in preferences. For ids [a, b, c] and "c"
     * the result is 2.
     */
    public int getDefaultPosition(String defaultStickerSetId){
        StickerSetContainer stickerSetContainer = (StickerSetContainer) overviewBo.getContainer();
        List<StickerSet> stickerSetList = stickerSetContainer.stickerSetList;

        int defaultPosition = BasicPreferenceImpl.instance().getInitialStickerPosition();
        int i = 0;

        for (StickerSet stickerSet : stickerSetList) {
            if (stickerSet.stickerSetId.equals(defaultStickerSetId)) {
                defaultPosition = i;
                break;
            }
            i++;
        }
        return defaultPosition;
    }
    
    /**
     * overviewBo must be assigned before initViews, because every init step reads its container.
     */
    public StickerSelectionController(Activity owner, StickerSelectionParam param) {
        this.owner = owner;

        overviewBo = BeanContainerImpl.instance().getBean(StickerSetOverviewBo.class);
        this.param = param;

        initViews();
    }

    private void initViews() {
        topButtonsLayout = owner.findViewById(R.id.sticker_selection_top_btn_layout);
        stickerSingleViewPager = (CircularViewPager) owner.findViewById(R.id.sticker_selection_view_pager);
        stickerMultiHorizontalList = (CircularHorizontalListView) owner.findViewById(R.id.sticker_selection_multi_view_horizontal_list);
        
        // Motion event splitting is only available from API 11; turning it off keeps a multi-touch
        // from going to two list items at once.
        if (Build.VERSION.SDK_INT >= 11) {
            stickerMultiHorizontalList.setMotionEventSplittingEnabled(false);
        }

        View dummyTopLayout = owner.findViewById(R.id.gallery_dummy_top_layout);
        AnimationTextButton dummyCloseButton = (AnimationTextButton)dummyTopLayout.findViewById(R.id.gallery_close_button);
        // When launched from LINE the dummy close button shows an image and empty text; otherwise
        // it shows the localized close text and no image.
        dummyCloseButton.setSrc((param.launchMode == LaunchMode.FROM_LINE) ? R.drawable.selfie_selector_line_creative : 0);
        dummyCloseButton.setText((param.launchMode == LaunchMode.FROM_LINE) ? "" : ResourceHelper.getStringById(R.string.close));

        // Both views are built before setViewPagerType runs, because that call sets their
        // visibility; withDataUpdate is false, so nothing is repositioned here.
        initSingleViewPager();
        initMultiViewPagers();

        setViewPagerType(BasicPreferenceImpl.instance().getViewPagerType() ? ViewPagerType.SINGLE_MODE : ViewPagerType.MULTI_MODE, false);
    }

    /**
     * Sizes the single pager from the screen width, attaches the click listener and the
     * page-change listener, and schedules the move to the default set.
     */
    private void initSingleViewPager() {
        int screenWidth = ScreenSizeHelper.getScreenSize(owner).width;
        int pagerHeight = (int)(screenWidth * STICKER_VIEW_PAGER_HEIGHT_RATIO);

        LayoutParams params = stickerSingleViewPager.getLayoutParams();
        params.height = pagerHeight;

        StickerSetContainer stickerSetContainer = (StickerSetContainer) overviewBo.getContainer();
        List<StickerSet> stickerSetList = stickerSetContainer.stickerSetList;

        if (stickerSetList.size() == 0 ) {
            LOG.warn("overviewBo stickerSetList size is 0 !!");
        }

        stickerSingleViewPagerAdapter = new StickerSinglePagerAdapter(owner, stickerSetList);
        stickerSingleViewPagerAdapter.setOnItemClickListener(onStickerPageClickListener);
        stickerSingleViewPager.setAdapter(stickerSingleViewPagerAdapter);
        // With clip-to-padding off, the side padding set below leaves room for the neighbouring
        // pages to show beside the current one.
        stickerSingleViewPager.setClipToPadding(false);

        // The listener is attached only after this call, but the deferred runnable in
        // initSingleViewPagerPosition invokes pageChangeListener itself, so the first selection is
        // still handled.
        initSingleViewPagerPosition(getDefaultPosition(param.stickerSetId));

        stickerSingleViewPager.setOnPageChangeListener(pageChangeListener);

        int padding = (int)(screenWidth * STICKER_VIEW_PAGER_PADDING_RATIO / 2);
        int gap = (int)(screenWidth * STICKER_VIEW_PAGER_ITEM_GAP_RATIO / 4);

        stickerSingleViewPager.setPadding(padding, 0, padding, 0);
        stickerSingleViewPager.setPageMargin(gap);
    }

    /**
     * Builds the two-sets-per-item list in a circular wrapper, plays the move sound on
     * scroll-state changes, and centres the item holding the default set.
     */
    private void initMultiViewPagers() {
        int screenWidth = ScreenSizeHelper.getScreenSize(owner).width;
        int pagerHeight = (int)(screenWidth * STICKER_MULTI_VIEW_PAGER_HEIGHT_RATIO);

        LayoutParams params = stickerMultiHorizontalList.getLayoutParams();
        params.height = pagerHeight;

        StickerSetContainer stickerSetContainer = (StickerSetContainer) overviewBo.getContainer();
        List<StickerSet> stickerSetList = stickerSetContainer.stickerSetList;

        if (stickerSetList.size() == 0 ) {
            LOG.warn("overviewBo stickerSetList size is 0 !!");
        }

        stickerMultiHorizontalListAdapter = new StickerMultiHorizontalListAdapter(owner, stickerSetList);
        stickerMultiHorizontalListAdapter.setOnPageClickListener(onStickerMultiPageClickListener);

        stickerMultiHorizontalList.setAdapter(new CircularHorizontalListAdapter(stickerMultiHorizontalListAdapter));
        stickerMultiHorizontalList.setOnScrollListener(new OnScrollListener() {
           
            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollOldState, int scrollNewState) {
                // The sound plays only when the new scroll state is 2, not on every scroll
                // callback.
                if (scrollNewState == 2) {
                    SoundEffectManager.playSound(SoundType.MOVE);
                }
            }
           
            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
               
            }
        });
        // Set index divided by two gives the list item; the default set 5 centres item 2.
        initMultiHorizontalListPosition(getDefaultPosition(param.stickerSetId) / 2);

        stickerMultiHorizontalListAdapter.setTextList(getTextList(stickerSetList));
    }

    /**
     * Takes a set-level index and moves whichever view is active, halving it for the multi list.
     */
    public void initViewItemPosition(int position) {
       if (viewPagerType == ViewPagerType.SINGLE_MODE) {
          initSingleViewPagerPosition(position);
       } else {
          initMultiHorizontalListPosition(position / 2);
       }
    }

    /**
     * setCurrentItem is deferred to the first global layout and then posted again, so it runs
     * after the pager has measured its pages; the listener removes itself so it fires only once.
     */
    private void initSingleViewPagerPosition(final int position) {
        stickerSingleViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
           
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stickerSingleViewPager.setCurrentItem(position, false);
                        // Called directly so the adapter, the saved preference and the text pager
                        // are updated whether or not the pager reports a page change for this
                        // jump.
                        pageChangeListener.onPageSelected(position);
                    }
                });
               
                stickerSingleViewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        StickerSetContainer stickerSetContainer = (StickerSetContainer) overviewBo.getContainer();
        List<StickerSet> stickerSetList = stickerSetContainer.stickerSetList;
        // The text pager is rebuilt with a new adapter and jumped at once, without waiting for
        // layout.
        initTextViewPager(stickerSetList, position);
    }

    /**
     * Centres the given list item after the next layout pass, using the same one-shot listener and
     * post as the single pager.
     */
    private void initMultiHorizontalListPosition(final int position) {
        stickerMultiHorizontalList.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
           
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stickerMultiHorizontalList.setSelectionCenter(position);
                    }
                });
               
                stickerMultiHorizontalList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        // Hiding and then showing the list requests a new layout, so the listener above gets a
        // layout pass to run on; the later setViewPagerType call in initViews then sets the real
        // visibility.
        stickerMultiHorizontalList.setVisibility(View.GONE);
        stickerMultiHorizontalList.setVisibility(View.VISIBLE);
    }

    /**
     * The text pager cannot be swiped; it only follows the single pager through
     * setViewPagerPosition.
     */
    private void initTextViewPager(List<StickerSet> stickerSetList, int initPosition) {
        textViewPager = (CircularViewPager) owner.findViewById(R.id.text_selection_view_pager);
        textViewPagerAdapter = new TextPagerAdapter(owner, getTextList(stickerSetList));
        textViewPager.setAdapter(textViewPagerAdapter);
        textViewPager.setPagingEnabled(false);
        textViewPager.setCurrentItem(initPosition, false);
    }

    /**
     * Each set name comes from a string resource called "stickerset_" plus the set id when one
     * exists (id 0 means none) and otherwise from the name in the overview data; updateOverviewBo
     * repeats this lookup.
     */
    private List<TextPagerItem> getTextList(List<StickerSet> stickerSetList) {
        List<TextPagerItem> textList = new ArrayList<TextPagerItem>();
        int stringIdx;

        for (StickerSet stickerSet : stickerSetList) {
            String stickerSetName = "";

            stringIdx = ResourceHelper.getStringResourceIdByName("stickerset_" + stickerSet.stickerSetId);

            if (stringIdx == 0) {
                stickerSetName = stickerSet.stickerSetName;
            } else {
                stickerSetName = owner.getResources().getString(stringIdx);
            }

            textList.add(new TextPagerItem(stickerSetName, stickerSet.stickerSetCopyright));
        }

        return textList;
    }

    /**
     * Moves the pager to index one page at a time, every VIEW_PAGER_SCROLL_DELAY ms, taking the
     * shorter way round the circle. With 10 sets, current 8 and target 1: minPlusMove is 1 - 8 +
     * 10 = 3 and minMinusMove is -7, so it steps forward to 9, 10 and 11. From 1 to 8 it steps
     * back to 0, -1 and -2.
     */
    private void setViewPagerInitPositionWithScrollAction(final CircularViewPager viewPager, int index) {
        int totalCount = ((CircularPagerAdapter) viewPager.getAdapter()).getInnerAdapter().getCount();
        int orgIndex = -1;

        // Only one wrap is applied, so index is expected to lie between -totalCount and 2 *
        // totalCount - 1.
        if (index < 0) {
            index += totalCount;
        } else if (index > totalCount - 1) {
            index -= totalCount;
        }

        orgIndex = viewPager.getCurrentItem();

        // Every step is relative to the page at call time, so a swipe during the animation does
        // not change where the remaining steps go.
        final int startIndex = orgIndex;
        int minPlusMove = index - orgIndex;

        if (minPlusMove == 0) {
            return;
        }
        
        int minMinusMove = index - orgIndex - totalCount;

        if (minPlusMove < 0) {
            minPlusMove = index - orgIndex + totalCount;
            minMinusMove = index - orgIndex;
        }

        boolean isMinMove = false;

        // On a tie, such as 5 steps either way with 10 sets, the forward direction is used.
        if (Math.abs(minMinusMove) < minPlusMove) {
            isMinMove = true;
        }

        final boolean isMinus = isMinMove;
        final int moveCount;
        if (isMinMove) {
            moveCount = Math.abs(minMinusMove);
        } else {
            moveCount = Math.abs(minPlusMove);
        }

        for (int i = 1; i <= moveCount; i++) {
            final int tmpIdx = isMinus ? -i : i;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(startIndex + tmpIdx);
                }
            }, VIEW_PAGER_SCROLL_DELAY * i);
        }
    }

    /**
     * Advances to the set after the last tapped one and wraps past the end. In multi mode tapping
     * set 7 centres item 7 / 2 + 1 = 4, which wraps to 0 when there are 4 items. In single mode
     * tapping set 9 of 10 scrolls to set 0.
     */
    public void moveNextViewPagerPosition() {
        if (viewPagerType == ViewPagerType.MULTI_MODE) {
            int totalCount = stickerMultiHorizontalListAdapter.getCount();
            int nextPosition = clickedStickerIndex / 2 + 1;
            // Reset so a later call without a new tap starts from -1: the single pager then goes
            // to set 0, and the multi list to item 1, because -1 / 2 is 0 in Java.
            clickedStickerIndex = -1;
            
            if (nextPosition >= totalCount) {
               nextPosition = nextPosition % totalCount;
            }
            
            stickerMultiHorizontalList.setSelectionCenter(nextPosition);
        } else {
            int nextPosition = clickedStickerIndex + 1;
            clickedStickerIndex = -1;
            int totalCount = stickerSingleViewPagerAdapter.getCount();
            
            if (nextPosition >= totalCount) {
               nextPosition = nextPosition % totalCount;
            }
            
            setViewPagerInitPositionWithScrollAction(stickerSingleViewPager, nextPosition);
        }
    }

    /**
     * Skips setCurrentItem when the pager is already on that page.
     */
    private void setViewPagerPosition(CircularViewPager viewPager, int position) {
        int currentPos = viewPager.getCurrentItem();

        if (currentPos != position) {
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * Handles a tap on a set in the multi list: it blocks further taps, records the view and set
     * index, sends the selection event, plays the click sound, then opens the camera for that set.
     * The camera starts when the adapter's new-mark animation ends, or at once when the adapter
     * starts no animation.
     */
    private OnPageClickListener onStickerMultiPageClickListener = new OnPageClickListener() {
        @Override
        public void onPageClick(View view, final int position) {
            if (!isButtonClickable || owner.isFinishing()) {
                return;
            }

            // Only views tagged with a StickerSet react; an untagged tap changes nothing.
            StickerSet stickerSet = (StickerSet) view.getTag(R.id.home_sticker_set_tag);

            if (stickerSet != null) {
                setButtonsClickable(false);
                clickedItemView = view;
                clickedStickerIndex = position;

                final String stickerSetId = stickerSet.stickerSetId;

                NStatHelper.sendEvent("hom", "stickerselect", stickerSetId);
                SoundEffectManager.playSound(SoundType.CLICK_GLOBAL_1);

                if (!stickerMultiHorizontalListAdapter.startNewMarkAnimation(view, position, false, new EndAnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        CameraActivity.startActivity(owner, stickerSetId);
                    }
                })) {
                    CameraActivity.startActivity(owner, stickerSetId);
                }
            }
        }
    };

    /**
     * Same flow as the multi-list handler, except that only a tap on the page currently selected
     * counts; a tap on a neighbouring page shown beside it is ignored.
     */
    private OnPageClickListener onStickerPageClickListener = new OnPageClickListener() {
        @Override
        public void onPageClick(View view, final int position) {
            if (!isButtonClickable || owner.isFinishing()) {
                return;
            }

            if (position != stickerSingleViewPager.getCurrentItem()) {
                return;
            }

            StickerSet stickerSet = (StickerSet) view.getTag(R.id.home_sticker_set_tag);

            if (stickerSet != null) {
                setButtonsClickable(false);
                clickedItemView = view;
                clickedStickerIndex = position;

                final String stickerSetId = stickerSet.stickerSetId;

                NStatHelper.sendEvent("hom", "stickerselect", stickerSetId);
                SoundEffectManager.playSound(SoundType.CLICK_GLOBAL_1);

                if (!stickerSingleViewPagerAdapter.startNewMarkAnimation(position, false, new EndAnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        CameraActivity.startActivity(owner, stickerSetId);
                    }
                })) {
                    CameraActivity.startActivity(owner, stickerSetId);
                }
            }
        }
    };

    private SimpleOnPageChangeListener pageChangeListener = new SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        // Reads the pager's current item rather than the argument, saves it as the initial
        // position for the next launch, keeps the text pager on the same set and plays the move
        // sound.
        @Override
        public void onPageSelected(int position) {
            int curPos = stickerSingleViewPager.getCurrentItem();
            stickerSingleViewPagerAdapter.onPageSelected(curPos);

            BasicPreferenceImpl.instance().setInitialStickerPosition(curPos);

            setViewPagerPosition(textViewPager, curPos);

            SoundEffectManager.playSound(SoundType.MOVE);
        }
    };

    /**
     * Switches the visible layout and returns false when the type is already active. When
     * withDataUpdate is true the newly shown view is moved to the set the old one was on. The mode
     * is stored in preferences.
     */
    public boolean setViewPagerType(ViewPagerType type, boolean withDataUpdate) {
        if (viewPagerType == type) {
            return false;
        }

        viewPagerType = type;

        // The hidden view is made INVISIBLE rather than GONE, so it keeps its place in the layout.
        int singleViewPagerVisibility = (type == ViewPagerType.SINGLE_MODE) ? View.VISIBLE : View.INVISIBLE;
        int multiViewPagerVisibility = (type == ViewPagerType.MULTI_MODE) ? View.VISIBLE : View.INVISIBLE;

        View singleViewPagerLayout = owner.findViewById(R.id.sticker_selection_single_view_pager_layout);
        singleViewPagerLayout.setVisibility(singleViewPagerVisibility);

        stickerMultiHorizontalList.setVisibility(multiViewPagerVisibility);

        if (withDataUpdate) {
            if (type == ViewPagerType.SINGLE_MODE) {
                // Scrolling is stopped first so the first visible list position read below holds
                // still.
                stickerMultiHorizontalList.forceStopScrolling();
                
                // This local shadows the static field, which is therefore named through the class
                // below.
                int singleViewPosition = getMultiViewStickerIndex();
                
                // keep the last single view position if it belongs to the same multi view item
                if (StickerSelectionController.singleViewPosition > 0 && StickerSelectionController.singleViewPosition / 2 == singleViewPosition / 2) {
                    // For example, a saved index 5 and a current item giving index 4 share item 2,
                    // so set 5 is restored instead of 4.
                    singleViewPosition = StickerSelectionController.singleViewPosition;
                }
                
                stickerSingleViewPager.setCurrentItem(singleViewPosition, false);

                stickerSingleViewPagerAdapter.setDownloadButtonEnabled(true);
                stickerSingleViewPagerAdapter.notifyDataSetChanged();

                stickerSingleViewPagerAdapter.onPageSelected(singleViewPosition);

                stickerSingleViewPager.invalidate();
            } else {
                // Saved before moving to the list; current set 7 centres item 3.
                StickerSelectionController.singleViewPosition = stickerSingleViewPager.getCurrentItem();
                final int position = stickerSingleViewPager.getCurrentItem() / 2;

                stickerMultiHorizontalList.setSelectionCenter(position);
                stickerMultiHorizontalListAdapter.setDownloadButtonEnabled(true);
                stickerMultiHorizontalListAdapter.notifyDataSetChanged();

                stickerMultiHorizontalList.invalidate();
            }
        }

        int singleViewButtonSrc = (type == ViewPagerType.SINGLE_MODE) ? R.drawable.home_icon_single_01 : R.drawable.home_icon_single_03;
        int multiViewButtonSrc = (type == ViewPagerType.MULTI_MODE) ? R.drawable.home_icon_multi_01 : R.drawable.home_icon_multi_03;

        ImageView singleViewButton = (ImageView) owner.findViewById(R.id.sticker_selection_single_view_button);
        ImageView multiViewButton = (ImageView) owner.findViewById(R.id.sticker_selection_multi_view_button);

        singleViewButton.setImageResource(singleViewButtonSrc);
        multiViewButton.setImageResource(multiViewButtonSrc);

        BasicPreferenceImpl.instance().setViewPagerType((type == ViewPagerType.SINGLE_MODE) ? true : false);

        return true;
    }

    public void setButtonsClickable(boolean isClickable) {
        isButtonClickable = isClickable;
    }

    public boolean isButtonsClickable() {
        return isButtonClickable;
    }

	/**
	 * Must run each time the screen returns: it refreshes the badge, re-enables taps blocked by a
	 * sticker click, clears the pressed overlay and reloads the overview subject to the
	 * five-minute throttle.
	 */
	public void onResume(boolean isFullScreenGalleryMode) {
        updateLineNotices();
        setButtonsClickable(true);

        if (clickedItemView != null) {
            View view = clickedItemView.findViewById(R.id.sticker_selection_pressed_layout);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            clickedItemView = null;
        }

        updateOverviewBo();
    }

    public void setTopButtonLayoutVisibility(int visibility) {
        topButtonsLayout.setVisibility(visibility);
    }

	/**
	 * Only multi mode saves here; in single mode the position is already saved on every page
	 * selection.
	 */
	public void onPause() {
       if (viewPagerType == ViewPagerType.MULTI_MODE) {
         BasicPreferenceImpl.instance().setInitialStickerPosition(getMultiViewStickerIndex());
       }
    }
    
    /**
     * Gives the set index of the list item after the first visible one, wrapped by the item count
     * and doubled: first visible 3 with 5 items gives 4 % 5 * 2 = 8. An empty adapter gives 0.
     */
    private int getMultiViewStickerIndex() {
        
       if (stickerMultiHorizontalListAdapter.getCount() == 0) {
          return 0;
       } else {
          return (stickerMultiHorizontalList.getFirstVisiblePosition() + 1) % (stickerMultiHorizontalListAdapter.getCount()) * 2;
       }
   }
    
    /**
     * Reloads the sticker overview in the background unless a reload was started less than five
     * minutes (300000 ms) ago; in that case it only asks the single pager adapter to download
     * auto-type sets.
     */
    private void updateOverviewBo() {
        long fiveMinutes = 60 * 5 * 1000;

        Date fiveMinuteBefore = new Date(System.currentTimeMillis() - fiveMinutes);
        if (lastUpdateOverviewDate != null && fiveMinuteBefore.before(lastUpdateOverviewDate)) {
            LOG.debug("reject updateOverviewBo(called in five minute)");
            stickerSingleViewPagerAdapter.downloadAutoTypeStickerSet();
            return;
         } else {
            LOG.debug("pass updateOverviewBo(called in five minute)");
            // The time is recorded before the load runs, so a failed load still blocks reloads for
            // five minutes.
            lastUpdateOverviewDate = new Date();
         }
        
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                // Runs off the UI thread; onResult below receives its outcome or exception.
                overviewBo.load();

                return true;
            }

            @Override
            public void onResult(boolean success, Exception exception) {
                // refresh Overview
                if (exception != null) {
                    LOG.warn(exception);

                    // After a failed load the already loaded sets are still used to start
                    // auto-type downloads.
                    stickerSingleViewPagerAdapter.downloadAutoTypeStickerSet();
                    return;
                }

                // An empty container leaves every adapter as it was.
                if (!overviewBo.isContainerEmpty()) {
                    StickerSetContainer stickerSetContainer = (StickerSetContainer) overviewBo.getContainer();
                    List<StickerSet> stickerSetList = stickerSetContainer.stickerSetList;

                    List<TextPagerItem> newTextList = new ArrayList<TextPagerItem>();
                    int stringIdx;

                    for (StickerSet stickerSet : stickerSetList) {
                        String stickerSetName = "";

                        stringIdx = ResourceHelper.getStringResourceIdByName("stickerset_" + stickerSet.stickerSetId);

                        if (stringIdx == 0) {
                            stickerSetName = stickerSet.stickerSetName;
                        } else {
                            stickerSetName = owner.getResources().getString(stringIdx);
                        }

                        newTextList.add(new TextPagerItem(stickerSetName, stickerSet.stickerSetCopyright));
                    }

                    // A different set count needs a new adapter; with the same count the texts are
                    // swapped in place and the adapter is given the single pager's selected index.
                    if (textViewPagerAdapter.getCount() != newTextList.size()) {
                        textViewPagerAdapter = new TextPagerAdapter(owner, newTextList);
                        textViewPager.setAdapter(textViewPagerAdapter);
                    } else {
                        textViewPagerAdapter.setTextList(newTextList, stickerSingleViewPagerAdapter.getSelectedItemIndex());
                    }

                    textViewPagerAdapter.notifyDataSetChanged();
                    textViewPager.invalidate();

                    stickerMultiHorizontalListAdapter.setTextList(newTextList);

                    // The text list is updated before the sticker views, so both layouts show the
                    // new names when they redraw.
                    updateStickerViewPager(stickerSingleViewPager, stickerSingleViewPagerAdapter, stickerSetList, onStickerPageClickListener,
                            newTextList);
                    updateStickerHorizontalList(stickerSetList, newTextList);
                }
            }
        });
        task.execute();
    }

    /**
     * Keeps the existing adapter when the set count is unchanged and only swaps its list;
     * otherwise it builds a new one with the click listener. The field is updated only when the
     * given pager is the single pager. Image and auto-type downloads then start for the adapter in
     * use.
     */
    private void updateStickerViewPager(CircularViewPager viewPager, StickerSinglePagerAdapter adapter, List<StickerSet> stickerSetList,
            OnPageClickListener listener, List<TextPagerItem> newTextList) {
        StickerSinglePagerAdapter curAdapter = adapter;
        if (curAdapter.getStickerListSize() != stickerSetList.size()) {
            curAdapter = new StickerSinglePagerAdapter(owner, stickerSetList);
            curAdapter.setOnItemClickListener(listener);
            viewPager.setAdapter(curAdapter);
            if (viewPager == stickerSingleViewPager) {
                stickerSingleViewPagerAdapter = curAdapter;
            }
        } else {
            curAdapter.setStickerSetList(stickerSetList);
        }

        curAdapter.downloadMasterImages();
        curAdapter.downloadAutoTypeStickerSet();

        curAdapter.notifyDataSetChanged();

        viewPager.invalidate();
    }

    /**
     * Replaces the list adapter when the set count changed, giving the new one the click listener
     * and text list it would otherwise lack; otherwise it swaps the set list in place. It then
     * starts the same downloads as the single pager.
     */
    private void updateStickerHorizontalList(List<StickerSet> stickerSetList, List<TextPagerItem> newTextList) {
        if (stickerMultiHorizontalListAdapter.getStickerListSize() != stickerSetList.size()) {
            stickerMultiHorizontalListAdapter = new StickerMultiHorizontalListAdapter(owner, stickerSetList);
            stickerMultiHorizontalListAdapter.setOnPageClickListener(onStickerMultiPageClickListener);
            stickerMultiHorizontalListAdapter.setTextList(newTextList);
            stickerMultiHorizontalList.setAdapter(stickerMultiHorizontalListAdapter);
        } else {
            stickerMultiHorizontalListAdapter.setStickerSetList(stickerSetList);
        }

        stickerMultiHorizontalListAdapter.downloadMasterImages();
        stickerMultiHorizontalListAdapter.downloadAutoTypeStickerSet();

        stickerMultiHorizontalListAdapter.notifyDataSetChanged();

        stickerMultiHorizontalList.invalidate();
    }

    /**
     * Stores a set-level index in both modes: the pager item in single mode, the centred item
     * times two in multi mode.
     */
    public void onSaveInstanceState(Bundle bundle) {
        int position = -1;

        if (viewPagerType == ViewPagerType.SINGLE_MODE) {
            position = stickerSingleViewPager.getCurrentItem();
        } else {
            position = getMultiViewStickerIndex();
        }

        bundle.putInt(RESTORE_PARAM_VIEW_PAGER_POSITION, position);
    }

    /**
     * Returns the single pager whatever mode is active.
     */
    public CircularViewPager getCurrentViewPager() {
        return stickerSingleViewPager;
    }
    
    public void onMoveNextSticker() {
       moveNextViewPagerPosition();
    }

    /**
     * An empty gallery gives the multi list a top margin from resources and removes the single
     * layout's bottom padding; a non-empty gallery does the opposite, and the list adapter updates
     * its own gap.
     */
    public void updateMultiViewPagerGap(boolean isEmptyGallery) {
        stickerMultiHorizontalListAdapter.updateGap(isEmptyGallery);

        RelativeLayout.LayoutParams horizontalListParams = (RelativeLayout.LayoutParams)stickerMultiHorizontalList.getLayoutParams();
        horizontalListParams.topMargin = isEmptyGallery ? (int) ResourceHelper.getDimension(R.dimen.sticker_selection_multi_view_pager_margin_top) : 0;

        View singleViewPagerLayout = owner.findViewById(R.id.sticker_selection_single_view_pager_layout);
        singleViewPagerLayout.setPadding(0, 0,
            0, isEmptyGallery ? 0 : (int) ResourceHelper.getDimension(R.dimen.sticker_selection_view_pager_padding_bottom));
    }

}
