/*
 * Sizes and places the two camera screen containers: a sticker pager area pinned to the top, and a
 * camera or gallery area below it whose height is 4/3 of the screen width. It can also slide the
 * top area up to uncover the overlap between them. layoutFragment must run first, because it
 * computes the overlap, the layout type and availableHeight that canSlideUpDown and
 * animateSlideUpDown later read. animateAfterInit schedules a first slide up only when the overlap
 * exceeds 30dp. That delayed run is what sets isInitAnimated, and without it animateSlideUpDown
 * does nothing.
 */
package com.linecorp.selfiecon.camera.controller;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.model.StickerPagerLayoutType;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.utils.ScreenSizeHelper;
import com.linecorp.selfiecon.utils.anim.AlphaAnimationUtils;
import com.linecorp.selfiecon.utils.anim.AnimatingAware;
import com.linecorp.selfiecon.utils.anim.EndAnimationListener;
import com.linecorp.selfiecon.utils.anim.TranslateAnimationUtils;
import com.linecorp.selfiecon.utils.graphic.GraphicUtils;

import jp.quatenex.android.commons.lang.LogObject;

public class CameraFragmentLayoutController {

    protected static final LogObject LOG = LogTag.LOG_CAMERA;

    public static final int MAX_OVERLAP_HEIGHT_IN_DIP = 30;

    private static final int AUTO_SLIDE_UP_DELAY_IN_MS = 1500;

    private int topLayoutTopMargin = 0;

    private int availableHeight = 0;

    private int overlapHeight = 0;

    private View topLayout;

    private View bottomLayout;

    private StickerPagerLayoutType stickerPagerLayoutType;

    /**
     * Stays false until the delayed run from animateAfterInit fires, and until then every
     * animateSlideUpDown call returns early.
     */
    private boolean isInitAnimated = false;

    private Activity owner;

    public enum SlideStatus {
        SLIDE_DOWN, SLIDE_UP
    }

    /**
     * Starts at SLIDE_DOWN, matching the zero top margin that layoutFragment gives the top area.
     */
    SlideStatus currentSlideStatus = SlideStatus.SLIDE_DOWN;

    public CameraFragmentLayoutController(Activity owner) {
        this.owner = owner;
        topLayout = owner.findViewById(R.id.camera_sticker_pager_fragment_container);
        bottomLayout = owner.findViewById(R.id.camera_take_fragment_container);
    }

    /**
     * 카메라 레이아웃을 검증하고 변경한다.
     */
    public int layoutFragment(StickerPagerLayoutType forceTypeForDebug) {
        int screenWidth = ScreenSizeHelper.getScreenWidth();
        int screenHeight = ScreenSizeHelper.getScreenHeight();

        // 상단 스티커 팩 영역의 height를 정의
        int topLayoutHeight = GraphicUtils.dipsToPixels(190);

        // 기본 surface view의 width/height를 결정
        int surfaceLayoutHeight = screenWidth*4/3;
        // Example: a 1080x1920 screen gives a surface 1080*4/3 = 1440 px tall, starting 480 px
        // down.
        int surfaceLayoutTopMargine = screenHeight - surfaceLayoutHeight;
        // 스티커팩 영역이 surface view 위쪽 여백보다 작지 않도록 한다.
        if (topLayoutHeight < surfaceLayoutTopMargine) {
            topLayoutHeight = surfaceLayoutTopMargine;
        }

        // 상단 스티커 영역과 하단 카메라 또는 겔러리 영역의 overlap 크기를 알아본다
        // topLayout에 있는 sticker pager의 layout 배치에 사용한다.
        overlapHeight = topLayoutHeight + surfaceLayoutHeight - screenHeight;
        // Continuing the example at density 3, the 190dp top area is 570 px and overlaps the
        // surface by 570+1440-1920 = 90 px. That equals the 30dp limit of 90 px, so the type is
        // TYPE_A and sliding is disabled.
        stickerPagerLayoutType = StickerPagerLayoutType.detect(overlapHeight);
        LOG.debug("detect StickerPagerLayoutType : " + stickerPagerLayoutType);
        
        // debug mode일때 fragment가 어떻게 layout 되는지 확인하기 위한 code
        if(forceTypeForDebug != null) {
            stickerPagerLayoutType = forceTypeForDebug;
        }

        topLayoutTopMargin = 0;
        // This is the height above the surface, and the slide offset later subtracts it from the
        // top area height.
        availableHeight = screenHeight - surfaceLayoutHeight;

        /*
         * Surface view 레이아웃의 크기를 정의한다.
         * (정해지는 값에 따라 stikcer pager overlap 여부가 결정된다.)
         */
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bottomLayout.getLayoutParams();
        params.width = screenWidth;
        params.height = surfaceLayoutHeight;
        params.topMargin = surfaceLayoutTopMargine;
        params.gravity = Gravity.TOP;
        bottomLayout.setLayoutParams(params);

        {
            /*
             * Sticker pager의 플레이스 홀더 레이아웃의 크기, top margin을 정의한다.
             * (초기 top margin은 0이다.)
             */
            params = (FrameLayout.LayoutParams) topLayout.getLayoutParams();
            params.width = screenWidth;
            params.height = topLayoutHeight;
            params.topMargin = topLayoutTopMargin;
            params.gravity = Gravity.TOP;
            topLayout.setLayoutParams(params);

            topLayout.setBackgroundColor(Color.WHITE);

            // 상단 검은 영역 가리는 용도이므로, topLayout을 하단 레이아웃 위에 올린다.
            topLayout.bringToFront();
            AlphaAnimationUtils.start(topLayout, View.VISIBLE, true);
        }

        // galleryHeight를 return
        return surfaceLayoutHeight - overlapHeight;
    }

    /**
     * Does nothing for overlaps of 30dp or less, so isInitAnimated stays false and no slide ever
     * runs in that case.
     */
    public void animateAfterInit() {
        if (overlapHeight > getMaxOverlapHeight()) {//오버랩 된 영역이 30dp 보다 크면 Animation 수행
            // Posted on the top view with a 1.5 s delay. The flag is set inside the runnable, so
            // animateSlideUpDown's guard passes only from this point on.
            topLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isInitAnimated = true;
                    animateSlideUpDown(SlideStatus.SLIDE_UP);
                }
            }, AUTO_SLIDE_UP_DELAY_IN_MS);
        }
    }

    private int getMaxOverlapHeight() {
        return GraphicUtils.dipsToPixels(MAX_OVERLAP_HEIGHT_IN_DIP);
    }

    /**
     * 스티커팩과 카메라 화면사이의 overlap이 최소값 (30dp) 이하일 경우 다른 프리뷰 설정이 필요 없도록 스티커 팩 이동 기능을 막는다. 
     */
    public boolean canSlideUpDown() {
        // TYPE_A means an overlap of at most 30dp, unless a type was forced for debugging.
        return stickerPagerLayoutType != StickerPagerLayoutType.TYPE_A;
    }

    /**
     * Only y is tested: any point at or above the top area's bottom edge counts, and x is ignored.
     */
    public boolean isContainTopLayout(int x, int y) {
        return topLayout.getBottom() >= y;
    }

    public void animateSlideUpDown(SlideStatus slideStatus) {

        if (!canSlideUpDown()) {
            return;
        }

        // Skips while any animation tracked by AnimatingAware is running, and when the requested
        // state is already current, so repeated requests never restart the slide.
        if(AnimatingAware.isAnimating() || currentSlideStatus == slideStatus) {
            return;
        }

        // A zero height means the view has not been laid out yet.
        if (topLayout.getHeight() == 0 || !isInitAnimated || owner.isFinishing()) {
            return;
        }

        currentSlideStatus = slideStatus;

        LOG.debug("animateSlideUpDown:" + slideStatus);

        // Example for TYPE_B: with a 700 px top area, 480 px available and a 90 px limit, the
        // offset is 700-480-90 = 130 px. Sliding up sets the margin to -130, so 220 px of overlap
        // shrinks to 90.
        int offset = topLayout.getHeight() - availableHeight - getMaxOverlapHeight();
        if (slideStatus == SlideStatus.SLIDE_UP) {
            offset = -offset;
        }

        final int animationOffset = offset;
        // The margin is moved to the final position first, and then a translate from -offset back
        // to 0 starts the view where it was drawn before, so it glides into place.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) topLayout.getLayoutParams();
        if (currentSlideStatus == SlideStatus.SLIDE_DOWN) {
            layoutParams.topMargin = 0;
        } else {
            layoutParams.topMargin = animationOffset;
        }
        topLayout.setLayoutParams(layoutParams);

        TranslateAnimationUtils.startVerticalOffset(topLayout, -animationOffset, 0, new EndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the finished animation leaves the new layout params as the view's real
                // position.
                topLayout.clearAnimation();
            }
        });
    }

}
