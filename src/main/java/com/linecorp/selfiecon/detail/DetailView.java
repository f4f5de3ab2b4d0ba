/*
 * Drives the sticker detail screen: a ListView backed by DetailListAdapter and fed from the
 * StickerDetailApi container, a top button that fades in once the list is scrolled, and handlers
 * for the camera, edit, favorite, share, SNS and LINE buttons. init builds the list and calls
 * updateAdapter, which starts a background big-bitmap build when none is in memory. The result
 * returns on the UI thread through updateStickerBitmap. onClickEditButton disables the edit button
 * to block repeated launches, and onResume re-enables it along with sticker clicks in the adapter.
 */
package com.linecorp.selfiecon.detail;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.CameraActivity;
import com.linecorp.selfiecon.activity.StickerEditActivity;
import com.linecorp.selfiecon.activity.StickerShareFragment;
import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.core.controller.FilterAdapter;
import com.linecorp.selfiecon.core.controller.StickerMaker;
import com.linecorp.selfiecon.core.model.StickerDetailContainer;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.detail.line.SendToLineFragment;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.infra.serverapi.StickerDetailApi;
import com.linecorp.selfiecon.line.LineSDKApi;
import com.linecorp.selfiecon.line.net.ApiResult;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.utils.CustomSnackBarHelper;
import com.linecorp.selfiecon.utils.RawImageFileCacherExImpl;
import com.linecorp.selfiecon.utils.SaveUtils;
import com.linecorp.selfiecon.utils.SharingUtils;
import com.linecorp.selfiecon.utils.anim.EndAnimationListener;
import com.linecorp.selfiecon.utils.device.NetworkUtils;

import de.greenrobot.event.EventBus;

import java.util.Date;

/**
 * 디테일 뷰
 */
public class DetailView {
    /**
     * In milliseconds. It is used both as the scroll-to-top duration and as the delay before the
     * edit screen opens, so changing it changes both.
     */
    private static final int SCROLL_TOP_DURATION = 100;
    private static final int FADE_DURATION = 100;
    private Activity owner;
    private ListView detailListView;
    private DetailListAdapter detailListAdapter;
    private DetailModel detailModel;
    private View topButton;
    private View rootView;
    /**
     * Cleared by the first edit click and set again only in onResume, so rapid taps start the edit
     * screen once.
     */
    private boolean editButtonEnabled = true;
    /**
     * True while a big bitmap build is running, so repeated updateAdapter calls don't start a
     * second build.
     */
    private boolean isMakingBig = false;

    /**
     * 생성
     */
    public DetailView(View view, Activity owner, DetailModel model) {
        this.owner = owner;
        this.detailModel = model;
        this.rootView = view;
        init();
    }

    /**
     * onResume시 호출
     */
    public void onResume() {
        detailListAdapter.isStickerClickEnabled = true;
        editButtonEnabled = true;
    }

    /**
     * 카메라버튼 클릭시 호출
     */
    public void onClickCameraButton() {
        // Forwards the LaunchParam this Activity was started with, read from the
        // "paramLaunchParam" extra.
        LaunchParam param = owner.getIntent().getParcelableExtra("paramLaunchParam");
        CameraActivity.startActivityFromDetail(param, owner, detailModel.stickerModel.stickerId, null);
        owner.overridePendingTransition(R.anim.enter_from_right, R.anim.hold);
    }

    /**
     * 에디트버튼 클릭시 호출
     */
    public void onClickEditButton() {
        if (editButtonEnabled) {
            editButtonEnabled = false;
            onClickTopButton(topButton);
            // Waits SCROLL_TOP_DURATION, so the scroll to the top runs before
            // the edit screen starts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LaunchParam param = owner.getIntent().getParcelableExtra("paramLaunchParam");
                    StickerEditActivity.startActivity(param, owner, detailModel.stickerModel.stickerId, detailModel.stickerModel.getItemData().index, false);
                }
            }, SCROLL_TOP_DURATION);
        }
    }

    /**
     * favorite 클릭시 호출
     */
    public void onClickFavorite() {
        DBContainer db = new DBContainer();
        StickerItemData stickerItemData = detailModel.stickerModel.getItemData();
        // The new state is the opposite of the stored flag; the "on" event carries the sticker id
        // and the "off" event doesn't.
        boolean isFavorite = !stickerItemData.isFavorite;
        if (isFavorite) {
            NStatHelper.sendEvent("std", "favoritebuttonon", stickerItemData.stickerId);
        } else {
            NStatHelper.sendEvent("std", "favoritebuttonoff");
        }
        stickerItemData.isFavorite = isFavorite;
        // favoriteDate is updated when favoriting and also when unfavoriting.
        stickerItemData.favoriteDate = new Date(System.currentTimeMillis());
        // The row is written under the item's id before the DBContainer is closed.
        db.hyStickerDao.insertOrUpdate(stickerItemData.id, stickerItemData);
        db.close();
        ImageView favoriteButton = (ImageView) rootView.findViewById(R.id.detail_main_favorite_button);
        favoriteButton.setImageResource(isFavorite ? R.drawable.detail_like_selector : R.drawable.detail_dislike_selector);
        // Listeners on the default EventBus are told that the database changed.
        EventBus.getDefault().post(EventBusType.EVENT_DATABASE_UPDATED);
    }

    /**
     * sns버튼 클릭시 호출
     */
    public void onClickSns(final SharingUtils.ShareAppType appType) {
        // Sharing starts only after the watermarked save reports success; if the save fails,
        // nothing happens.
        detailModel.saveStickerToFile(true, new SaveUtils.OnSaveCompletedListener() {
            @Override
            public void onSaveCompleted(boolean result) {
                if (result) {
                    SharingUtils.shareWithAppType(owner, detailModel.stickerJpgWithWatermarkPath, appType, detailModel.stickerModel, "std");
                }
            }
        });
    }

    /**
     * 메인 공유버튼 클릭시 호출
     */
    public void onClickShareButton() {
        NStatHelper.sendEvent(detailModel.isLaunchFromLine() ? "std_lin" : "std", "sharebutton", detailModel.stickerId);

        FragmentManager fragmentManager = owner.getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // replace, not add, so a second tap swaps the fragment instead of stacking another. The
        // watermarked save below starts at the same time, and its result is ignored.
        ft.replace(R.id.detail_share_fragment_container, new StickerShareFragment(), "detailShareFragment");
        ft.commit();
        detailModel.saveStickerToFile(true, new SaveUtils.OnSaveCompletedListener() {
            @Override
            public void onSaveCompleted(boolean result) {
            }
        });
    }

    /**
     * 라인버튼 클릭시 호출
     */
    public void onClickLineButton(boolean byClick) {
        if (byClick) {
            NStatHelper.sendEvent("std", "linebutton", detailModel.stickerId);
        }

        // Without the LINE app, the store detail page for its package opens instead.
        if (!SharingUtils.ShareAppType.LINE_TIMELINE.isInstalledApp(owner)) {
            SharingUtils.startMarketDetailActivity(owner, SharingUtils.ShareAppType.LINE_TIMELINE.packageName);
        } else {
            final LineSDKApi lineSdkApi = new LineSDKApi(owner);
            if (!lineSdkApi.isLogin()) {
                if (!NetworkUtils.isNetworkConnected()) {
                    CustomSnackBarHelper.showError(owner, R.string.alert_error_network_default);
                } else {
                    // After a successful login, the method re-enters with byClick false, so the
                    // stat event isn't sent twice and the logged-in branch runs. A failed login
                    // shows an error and logs out.
                    lineSdkApi.login(new LineSDKApi.LineSdkApiListener() {
                        @Override
                        public void onCompleted(ApiResult result) {
                            if (result.resultType == ApiResult.ResultType.SUCCEED) {
                                onClickLineButton(false);
                            } else {
                                CustomSnackBarHelper.showError(owner, R.string.share_line_disallowed);
                                lineSdkApi.logout();
                            }
                        }
                    });
                }
            } else {
                // The send fragment opens only when a usable bitmap is in memory; otherwise the
                // click does nothing.
                if (detailModel.stickerBitmap != null && !detailModel.stickerBitmap.isRecycled()) {
                    FragmentManager fragmentManager = owner.getFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.detail_share_fragment_container, new SendToLineFragment(), "sendToLineFragment");
                    // commitAllowingStateLoss, unlike commit, does not throw if the Activity has
                    // already saved its state, which can happen when this runs from the login
                    // callback.
                    ft.commitAllowingStateLoss();
                    // LINE gets the file saved without a watermark, unlike the share button path.
                    detailModel.saveStickerToFile(false, new SaveUtils.OnSaveCompletedListener() {
                        @Override
                        public void onSaveCompleted(boolean result) {
                        }
                    });
                }
            }


        }
    }

    /**
     * 탑 버튼 클릭시 호출
     */
    public void onClickTopButton(View v) {
        // Sticker clicks are turned back on along with the scroll to item 0 at offset 0.
        detailListAdapter.isStickerClickEnabled = true;
        detailListView.smoothScrollToPositionFromTop(0, 0, SCROLL_TOP_DURATION);
    }

    /**
     * 루트 뷰 반환
     */
    public View getRootView() {
        return rootView;
    }

    /**
     * 초기화
     */
    private void init() {
        detailListView = (ListView) rootView.findViewById(R.id.detail_list_view);
        // The top button is looked up in the Activity, not in rootView.
        topButton = owner.findViewById(R.id.detail_top_button);

        //스크롤 리스너 등록
        detailListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // Visibility is checked only when scrolling stops: the button shows when
                        // the first visible item is past position 0.
                        setTopButtonVisibility(view.getFirstVisiblePosition() > 0);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

        });

        // The listener passed to the adapter reloads the detail API when it is clicked.
        detailListAdapter = new DetailListAdapter(owner, detailModel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailModel.loadApi();
            }
        });
        detailListView.setAdapter(detailListAdapter);
        // The first fill passes false, which lets updateAdapter start the big bitmap build if none
        // exists.
        updateAdapter(false);
    }

    /**
     * 스티커 정보 변경시 호출
     */
    public void stickerDetailLoaded() {
        // Passing true refreshes the list after an API load without starting a bitmap build.
        updateAdapter(true);
    }

    /**
     * 비트맵 생성 완료시 호출
     */
    public void updateStickerBitmap(Bitmap bitmap) {
        detailModel.setStickerBitmap(bitmap);
        detailListAdapter.notifyDataSetChanged();
    }

    /**
     * 리스트 아답터 갱신 및 메모리에 비트맵 없으면 새로 생성
     */
    private void updateAdapter(boolean isApiLoaded) {
        StickerDetailContainer stickerDetailContainer = StickerDetailApi.getInstance().getContainer();

        detailListAdapter.setStickerList(stickerDetailContainer.seriesList, isApiLoaded);

        // The sticker JSON must be deserialized before StickerMaker builds from the model.
        detailModel.stickerModel.deserializeStickerJsonIfNeccesary(false);
        //Api에 의해 요청된거 아닌데&& 메모리가 없으면
        if (!isApiLoaded && !isMakingBig && (detailModel.stickerBitmap == null || detailModel.stickerBitmap.isRecycled())) {
            //큰그림 새롭게 생성
            isMakingBig = true;
            StickerMaker maker = new StickerMaker();
            maker.makeBigAsync(detailModel.stickerModel, new StickerMaker.OnMakeCompletedListener() {
                @Override
                public void onMakeCompleted(final Bitmap bitmap) {
                    // The flag is reset in the completion callback, before the UI update is
                    // posted.
                    isMakingBig = false;
                    owner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RawImageFileCacherExImpl fileCacher = FilterAdapter.getFileCacher();
                            // The shared filter file cache is cleared before the new bitmap is
                            // shown.
                            fileCacher.clearCache();
                            updateStickerBitmap(bitmap);
                        }
                    });
                }
            });
        }

    }

    /**
     * 탑 버튼 뷰 변경
     */
    private void setTopButtonVisibility(final boolean isShow) {
        // Returns early when the button is already in the requested state, so an idle scroll at
        // the same position restarts no animation.
        if (isShow && topButton.getVisibility() == View.VISIBLE || !isShow && topButton.getVisibility() != View.VISIBLE) {
            return;
        }
        // The button is disabled as soon as hiding starts, so a fading button ignores taps.
        topButton.setEnabled(isShow);
        Animation anim = new AlphaAnimation(isShow ? 0 : 1, isShow ? 1 : 0);
        anim.setDuration(FADE_DURATION);
        anim.setAnimationListener(new EndAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Visible at the start so that a fade-in can be seen.
                topButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Ends as INVISIBLE, not GONE, so the button keeps its layout space.
                topButton.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
            }
        });
        topButton.startAnimation(anim);
    }

}
