/*
 * Shows one page of the main pager as a list: either the sticker-set list or a grid of stickers
 * for a category, history or favorites, chosen by the page type in the fragment arguments.
 * onCreateView reads the arguments, wires the views and takes the hosting activity as its
 * listener, then starts loading through loadList and registers on the EventBus. The two
 * onEventMainThread handlers hide the progress wheel and refresh the adapters when the server APIs
 * report that their lists have loaded. A scroll listener slides the activity's shared tab bar in
 * or out as the list scrolls, and reports the idle state so the activity can decide whether to
 * show a top button. The scroll offset and first visible row survive recreation through the
 * instance-state bundle.
 */
package com.linecorp.selfiecon.main;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.MainActivity;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
import com.linecorp.selfiecon.core.model.StickerSetModel;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.infra.serverapi.CategoryStickerListApi;
import com.linecorp.selfiecon.infra.serverapi.StickerSetListApi;
import com.linecorp.selfiecon.main.MainModel.MainPageType;
import com.linecorp.selfiecon.main.MainModel.MainSelectMode;
import com.linecorp.selfiecon.main.MainView.MainUIListener;
import com.linecorp.selfiecon.utils.NewMarkHelper;
import com.linecorp.selfiecon.utils.ResourceUtils;
import com.linecorp.selfiecon.utils.ScreenSizeHelper;
import com.linecorp.selfiecon.utils.anim.ScaleAnimationUtils;
import com.linecorp.selfiecon.widget.ProgressWheel;
import com.linecorp.selfiecon.widget.QuickReturnListView;

import de.greenrobot.event.EventBus;

import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class MainStickerFragment extends Fragment implements MainUIListener {
    /**
     * Callbacks the hosting activity implements; onCreateView casts the activity to MainActivity
     * and stores it as this listener, so every click and scroll report from this page goes there.
     */
    public interface MainStickerFragmentListener {
        void onScrollDone(boolean showTopButton);

        void onStickerClick(View bgView, StickerModel stickerModel, int stickerIndex, MainPageType pageType);

        void onStickerLongClick(View bgView, MainSelectMode selectMode, StickerModel stickerModel);

        void onStickerSetClick(StickerSetModel stickerSetModel);

        MainView getMainView();

        MainModel getMainModel();
    }

    private final LogObject LOG = new LogObject("ycon");

    /**
     * This is a row index, not a sticker index: with 3, needToShowTopButton returns true once row
     * 4 (the fifth row) or a later row is first on screen.
     */
    private static final int STICKER_LIST_TOP_BUTTON_SHOW_POSITION = 3;

    private QuickReturnListView listView;
    private View tabLayout;

    /**
     * This is the index of this fragment in the activity's ViewPager; scroll handling only acts
     * while the pager's current item equals it.
     */
    private int pagePosition;
    /**
     * Holds the computed scroll offset at the last scroll event that passed both filters; deltas
     * are measured from it, and it is saved and restored across recreation.
     */
    private int lastScrollY;
    /**
     * Holds the platform touch slop in pixels; scroll deltas smaller than this are ignored.
     */
    private float touchSlop;
    private MainPageType pageType;

    private ProgressWheel progressWheel;

    MainStickerListAdapter stickerEmotionAdapter;
    MainStickerSetAdapter stickerSetAdapter;

    private MainStickerFragmentListener mainStickerFragmentListener;

    private MainModel mainModel;
    /**
     * Holds the first visible row restored from saved state, or -1 when there is none;
     * needToShowTopButton consumes it once, and the set list uses it to reposition after loading.
     */
    private int tempFirstVisiblePosition = -1;

    /**
     * The clicked view's tag must be its StickerSetModel. The click logs a stat event, hides the
     * item's new mark at once, hands the set to the activity and then records the mark as seen in
     * NewMarkHelper.
     */
    private OnClickListener onStickerSetClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final StickerSetModel stickerSetModel = (StickerSetModel) v.getTag();
            NStatHelper.sendEvent("sts", "stickersetselect", stickerSetModel.stickersetId);

            View stickerSetSubItemNew = v.findViewById(R.id.main_sticker_set_sub_item_new);
            stickerSetSubItemNew.setVisibility(View.INVISIBLE);

            mainStickerFragmentListener.onStickerSetClick(stickerSetModel);

            NewMarkHelper.instance().updateNewmark(stickerSetModel.stickersetId, true);
        }
    };

    /**
     * The cell's tag is the adapter's ViewHolder, so the sticker and its flat index come from the
     * cell's most recent bind.
     */
    private OnClickListener onStickerClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            final MainStickerListAdapter.ViewHolder viewHolder = (MainStickerListAdapter.ViewHolder) v.getTag();
            mainStickerFragmentListener.onStickerClick(v,
                    viewHolder.stickerModel,
                    viewHolder.index,
                    pageType);
        }
    };

    private OnLongClickListener onStickerLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            // A long press only starts selection on the history and favorite pages, and only when
            // select mode is not already on; elsewhere it returns false and leaves the long press
            // unconsumed.
            if ((pageType == MainPageType.HISTORY || pageType == MainPageType.FAVORITE)
                    && !mainModel.getSelectMode().isSelectMode()) {
                final String category = (pageType == MainPageType.HISTORY
                        ? "his"
                        : "fav");
                NStatHelper.sendEvent(category, "stickerlongtap");

                final MainStickerListAdapter.ViewHolder viewHolder = (MainStickerListAdapter.ViewHolder) v.getTag();
                mainStickerFragmentListener.onStickerLongClick(v,
                        pageType.selectMode,
                        viewHolder.stickerModel);
                return true;
            } else {
                return false;
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.main_sticker_fragment, container, false);

        // Both argument keys must be present; getArguments() is used without a null check.
        pagePosition = getArguments().getInt("argumentMainPagerFragmentPosition");
        pageType = (MainPageType) getArguments().getSerializable("argumentMainPagerFragmentType");

        ViewConfiguration vc = ViewConfiguration.get(getActivity());
        touchSlop = vc.getScaledTouchSlop();

        // This only runs on recreation; otherwise lastScrollY starts at 0 and
        // tempFirstVisiblePosition stays -1.
        if (savedInstanceState != null) {
            lastScrollY = savedInstanceState.getInt("mainPagerFragmentLastScrollY");
            tempFirstVisiblePosition = savedInstanceState.getInt("mainPagerFragmentFirstVisiblePosition");
        }

        listView = (QuickReturnListView) rootView.findViewById(R.id.proto_main_fragment_list);
        // The tab layout belongs to the activity, not to this fragment, and the scroll listener
        // and onResume change its visibility and position.
        tabLayout = getActivity().findViewById(R.id.proto_main_tab_layout);
        progressWheel = (ProgressWheel) rootView.findViewById(R.id.main_sticker_fragment_progress);

        // The activity must be a MainActivity, or this cast fails; the model is taken from it
        // rather than created here.
        mainStickerFragmentListener = (MainActivity) getActivity();
        mainModel = mainStickerFragmentListener.getMainModel();

        // The retry button hides the error layout and runs loadList again, which recreates the
        // adapter and restarts any server load.
        rootView.findViewById(R.id.network_retry_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getView().findViewById(R.id.main_network_error_layout).setVisibility(View.GONE);
                loadList();
            }
        });

        loadList();
        setListViewListenersForQuickReturnUI();
        // This registration is paired with the unregister in onDestroyView.
        EventBus.getDefault().register(this);

        return rootView;
    }

    /**
     * Builds the adapter for the page type and starts any server load; the results arrive later
     * through the onEventMainThread handlers.
     */
    private void loadList() {
        // History and favorite pages only bind local data here, so only the other pages show the
        // progress wheel.
        if (pageType != MainPageType.HISTORY && pageType != MainPageType.FAVORITE) {
            progressWheel.setVisibility(View.VISIBLE);
        }

        switch (pageType) {
            // Requests the set list and installs a set adapter with fresh random backgrounds; its
            // data is refreshed when StickerSetListLoadedEvent arrives.
            case STICKER_SETS: {
                StickerSetListApi.getInstance().load();

                stickerSetAdapter = new MainStickerSetAdapter(getActivity(), onStickerSetClickListener);
                stickerSetAdapter.makeRandomBg();

                listView.setAdapter(stickerSetAdapter);
            }
            break;

            // HISTORY has no body and falls through to FAVORITE, so both bind the container's list
            // for their type name without a server request.
            case HISTORY: {
            }
            case FAVORITE: {
                stickerEmotionAdapter = new MainStickerListAdapter(getActivity(),
                        pageType,
                        mainModel,
                        onStickerClickListener,
                        onStickerLongClickListener);
                stickerEmotionAdapter.setStickerList(StickerModelContainer.getInstance().getCategoryStickerModelList(pageType.name()));
                listView.setAdapter(stickerEmotionAdapter);
            }
            break;

            // Any other category page requests its list by type name and binds whatever the
            // container already holds; that list may be empty until the load event.
            default: {
                CategoryStickerListApi.getInstance().load(pageType.name());

                stickerEmotionAdapter = new MainStickerListAdapter(getActivity(),
                        pageType,
                        mainModel,
                        onStickerClickListener,
                        onStickerLongClickListener);
                stickerEmotionAdapter.setStickerList(StickerModelContainer.getInstance().getCategoryStickerModelList(pageType.name()));
                listView.setAdapter(stickerEmotionAdapter);
            }
            break;
        }
    }

    /**
     * Every sticker page receives each category event, so the handler returns unless this page has
     * a sticker adapter and the event's categoryId equals its type name. The wheel is hidden
     * before that check, whichever page the event is for.
     */
    public void onEventMainThread(EventBusType.CategoryStickerListLoadedEvent event) {
        progressWheel.setVisibility(View.GONE);

        if (stickerEmotionAdapter == null || !event.categoryId.equals(pageType.name())) {
            return;
        }

        final List<StickerModel> stickerModelList = StickerModelContainer.getInstance().getCategoryStickerModelList(event.categoryId);
        // An empty list with a failed result shows the retry layout. A failed load that still has
        // stored stickers keeps them on screen.
        if (stickerModelList.isEmpty() && !event.result) {
            onNetworkError();
            return;
        }

        // Ids are compared in order against what the adapter shows, so the list is rebinds only
        // when the size or any position differs; for example, the same three ids in a new order
        // count as a change.
        final List<String> stickerIdList = stickerEmotionAdapter.getStickerIdList();
        boolean changed = false;

        if (stickerModelList.size() != stickerIdList.size()) {
            changed = true;
        } else {
            for (int i = 0; i < stickerModelList.size(); i++) {
                if (!stickerModelList.get(i).stickerId.equals(stickerIdList.get(i))) {
                    changed = true;
                }
            }
        }

        if (changed) {
            stickerEmotionAdapter.setStickerList(stickerModelList);
            stickerEmotionAdapter.notifyDataSetChanged();

            // The list scrolls to a sticker and pulses it only when the event came from cache,
            // mainModel holds a target sticker id, this page matches mainModel's category id, and
            // needToAnimateSticker is still set.
            if (event.fromCache
                    && mainModel.fromLineStickerId != null
                    && pageType.name().equals(mainModel.fromLineCategoryId)
                    && mainModel.needToAnimateSticker) {
                int position = stickerEmotionAdapter.getStickerIdList().indexOf(mainModel.fromLineStickerId);
                // Converts the flat sticker index to a row: with 3 per row, index 7 becomes row 2.
                // An absent id gives -1 from indexOf, which integer division turns into row 0.
                position = (position / stickerEmotionAdapter.subItemCount);
                int childCount = listView.getChildCount();
                final int stickerSize = (int) ResourceUtils.getDimension(R.dimen.main_sticker_size);
                // Before layout the list has no children, so the visible row count is estimated as
                // screen height over one row, that is sticker size plus two half gaps; for
                // example, 1920 / (2*20 + 300) = 5 rows.
                if (childCount == 0) {
                    childCount = ScreenSizeHelper.getScreenHeight() / (stickerEmotionAdapter.subItemHalfGap * 2 + stickerSize);
                }
                // Aims to centre the target row: for row 10 with 5 visible rows it selects row 10
                // - 2 = 8.
                listView.setSelection(position - childCount / 2);

                // Waits 500 ms so the list can lay out at the new position, then scans the visible
                // rows and their cells for the target sticker's image and scales it to 1.2 and
                // back over 500 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View view = null;
                        boolean searchComplete = false;

                        for (int i = 0; i < listView.getChildCount(); i++) {
                            if (searchComplete) {
                                break;
                            }
                            for (int j = 0; j < stickerEmotionAdapter.subItemCount; j++) {
                                ViewGroup stickerContainerView = (ViewGroup) listView.getChildAt(i);
                                View subItemView = stickerContainerView.getChildAt(j);
                                MainStickerListAdapter.ViewHolder holder = (MainStickerListAdapter.ViewHolder) subItemView.getTag();
                                final StickerModel stickerModel = holder.stickerModel;
                                if (mainModel.fromLineStickerId.equals(stickerModel.stickerId)) {
                                    view = subItemView.findViewById(R.id.proto_main_fragment_list_sub_item_image_view);
                                    searchComplete = true;
                                    break;
                                }
                            }
                        }

                        if (view != null) {
                            ScaleAnimationUtils.startScaleAndRevert(view, 1.2f, null, 500);
                        }
                    }
                }, 500);

                // The flag is cleared here at once, not inside the delayed runnable, so a later
                // cache event does not scroll and pulse again.
                mainModel.needToAnimateSticker = false;
            }
        }
    }

    /**
     * On sticker-set load, the wheel is hidden and the event is ignored on non-set pages. An empty
     * failed load shows the retry layout; otherwise the saved first row is restored before the
     * adapter refreshes.
     */
    public void onEventMainThread(EventBusType.StickerSetListLoadedEvent event) {
        progressWheel.setVisibility(View.GONE);

        if (stickerSetAdapter == null) {
            return;
        }

        List<StickerSetModel> stickerSetList = StickerSetListApi.getInstance().getContainer().stickersetList;
        if ((stickerSetList == null || stickerSetList.isEmpty()) && !event.result) {
            onNetworkError();
            return;
        }

        listView.setSelection(tempFirstVisiblePosition);
        stickerSetAdapter.notifyDataSetChanged();
    }

    private void onNetworkError() {
        getView().findViewById(R.id.main_network_error_layout).setVisibility(View.VISIBLE);
    }

    /**
     * On each resume, any list animation is cleared, the shared tab bar is made visible again, and
     * false is passed to MainStickerSetAdapter.lockRandomBg.
     */
    @Override
    public void onResume() {
        super.onResume();

        listView.clearAnimation();
        tabLayout.setVisibility(View.VISIBLE);

        MainStickerSetAdapter.lockRandomBg(false);
    }

    private void setListViewListenersForQuickReturnUI() {
        // This listener runs only once: after the first layout, the list computes its scroll
        // offset, then the listener removes itself with the removal method the running API level
        // offers, since the renamed method exists only from Jelly Bean.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 초기 스크롤 위치값 셋팅 및 저장을 위해 computeScrollY 호출만 함.
                listView.computeScrollY();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // getActivity() is null once the fragment is detached, and the pager lookup must
                // succeed before the cast below.
                final Activity activity = getActivity();
                if (activity == null || activity.findViewById(R.id.proto_main_viewpager) == null) {
                    return;
                }
                if (view == null) {
                    return;
                }

                final QuickReturnListView quickReturnListView = (QuickReturnListView) view;
                final ViewPager viewPager = (ViewPager) activity.findViewById(R.id.proto_main_viewpager);

                // 현재 리스너가 장착된 fragment 가 visible 하고 quickReturn 상태를 사용할 수 있을 때.
                if (viewPager.getCurrentItem() != pagePosition
                        || !quickReturnListView.scrollYIsComputed()) {
                    return;
                }

                // Example: with lastScrollY 400, a current offset of 430 and a slop of 24, delta
                // is 30, so the move is downward and past the slop. If 430 is also at least the
                // tab height, lastScrollY becomes 430 and translateAnimateTopView receives false.
                final int currentScrollY = quickReturnListView.getComputedScrollY();
                final int delta = currentScrollY - lastScrollY;
                final boolean goingDown = (delta > 0);

                if (AppConfig.isDebug()) {
                }

                // 작은 움직임은 무시.
                if (Math.abs(delta) < touchSlop) {
                    return;
                }

                // 탭 높이보다 위쪽에서 아래로 스크롤할 때는 무시.
                if (goingDown && currentScrollY < tabLayout.getHeight()) {
                    return;
                }

                // lastScrollY only advances when a move passes both filters, so slow scrolling
                // adds up across events until it exceeds the slop.
                lastScrollY = currentScrollY;

                // In select mode the tab bar is left where it is.
                if (!mainModel.getSelectMode().isSelectMode()) {
                    MainView.translateAnimateTopView(tabLayout, !goingDown);
                }
            }

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                // When scrolling stops, only the currently shown non-settings page reports whether
                // the top button should show.
                if (pageType != MainPageType.SETTINGS) {
                    final ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.proto_main_viewpager);
                    if (viewPager.getCurrentItem() == pagePosition) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            mainStickerFragmentListener.onScrollDone(needToShowTopButton());
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean needToShowTopButton() {
        int firstVisibleItem = listView.getFirstVisiblePosition();
        if (tempFirstVisiblePosition >= 0) {
            firstVisibleItem = tempFirstVisiblePosition;
            tempFirstVisiblePosition = -1;
        }

        return firstVisibleItem > STICKER_LIST_TOP_BUTTON_SHOW_POSITION;
    }

    @Override
    public void smoothScrollToTop(View stickerTopBtn) {
        // From beyond row 10, the list first jumps to row 10 and posts the smooth scroll to run
        // after that layout, so the 300 ms animation covers at most about ten rows; nearer
        // positions scroll smoothly from where they are.
        if (listView.getFirstVisiblePosition() > 10) {
            listView.setSelection(10);
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.smoothScrollToPositionFromTop(0, 0, 300);
                }
            });
        } else {
            listView.smoothScrollToPositionFromTop(0, 0, 300);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (stickerSetAdapter != null) {
            stickerSetAdapter.makeRandomBg();
        }

        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onUpdateList() {
        if (stickerEmotionAdapter != null) {
            stickerEmotionAdapter.setStickerList(StickerModelContainer.getInstance().getCategoryStickerModelList(pageType.name()));
            stickerEmotionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View getFirstStickerView() {
        View stickerView = null;

        ViewGroup lineLayout = (ViewGroup) listView.getChildAt(0);
        if (lineLayout != null) {
            stickerView = lineLayout.getChildAt(0);
        }

        return stickerView;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("mainPagerFragmentLastScrollY", lastScrollY);
        outState.putInt("mainPagerFragmentFirstVisiblePosition", listView.getFirstVisiblePosition());
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view is torn down, so load events stop reaching the handlers that
        // use these views.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
}
