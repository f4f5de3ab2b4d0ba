/*
 * Animates a sticker between its cell in a list of thumbnails and a full-width square preview
 * area, using scale, translate and alpha animations on the sticker view and on a thumbnail view,
 * and fading the edit root layout when one is present. Start rects come from a position-keyed map
 * in the launching Intent; cells missing from the map get a rect made up just off screen. The
 * editor constructor takes its end rect from StickerEditorView.getCenterRect, and the confirm
 * constructor puts a screen-width square under the top bar. Callers fill the begin and thumb rects
 * with an updateBeginRect overload, then call startStickerAnimation, which builds its animations
 * from those shared fields.
 */
package com.linecorp.lineselfie.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.common.graphics.PointF;
import com.linecorp.lineselfie.android.common.graphics.Size;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.edit.sticker.Sticker;
import com.linecorp.lineselfie.android.edit.sticker.StickerView;
import com.linecorp.lineselfie.android.edit.view.StickerEditorView;
import com.linecorp.lineselfie.android.helper.EndAnimationListener;
import com.linecorp.lineselfie.android.helper.MemoryStrategy;
import com.linecorp.lineselfie.android.helper.ScreenSizeHelper;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.model.FilteredBitmapContainer;
import com.linecorp.lineselfie.android.model.JsonInfo;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;

public class StickerAnimationController {
    public static LogObject LOG = new LogObject("StickerAnimation");
    public static final long MILLIS_DURATION = 300L;
    public static final long MILLIS_EXIT_FADE = 250L;
    private final Activity owner;
    private final StickerEditorView stickerEditorView;
    private final View editView;
    private final View animView;
    private ImageView thumbView;

    /**
     * Set true in startStickerAnimation after both early-return checks and set false only in the
     * sticker set's end callback; while it is true, another start call only logs and returns, and
     * its listener is never called.
     */
    private boolean animating = false;

    /**
     * Maps list position to that cell's on-screen rect. Both constructors replace this map with
     * the Intent extra, and a get on a missing position returns null, which every caller handles.
     */
    private Map<Integer, Rect> rectHashMap = new HashMap<Integer, Rect>();
    /**
     * Left null by the editor constructor, so in that mode an updateBeginRect overload must run
     * before startStickerAnimation reads it in buildStickerAnimation.
     */
    private Rect beginRect = null;
    /**
     * Start and end rects for the thumbnail view, read by buildThumbAnimation and set by the
     * updateBeginRect overloads.
     */
    private Rect thumbBeginRect = new Rect();
    private Rect thumbEndRect = new Rect();
    private Rect endRect = new Rect();
    private boolean confirm = false;
    /**
     * Stays 0 until an updateBeginRect overload finds a stored rect. The offscreen fallback rects
     * use it as their side length, so before that they are empty.
     */
    private int viewSize; // rect width
    /**
     * Position chosen at launch, 0 when the extra is absent. The fallback rects place cells at or
     * before it above the screen and later cells below it.
     */
    private int initPosition;

    /**
     * Editor-mode constructor. It reads the sticker view from the editor and the end square from
     * the editor's center rect, and leaves beginRect to updateBeginRect.
     */
    public StickerAnimationController(Activity owner,
            StickerEditorView stickerEditorView) {
        this.owner = owner;
        this.stickerEditorView = stickerEditorView;

        Intent intent = owner.getIntent();
        this.rectHashMap = (HashMap<Integer, Rect>) intent
                .getSerializableExtra("paramRectHashMap");
        this.endRect = StickerEditorView.getCenterRect();

        this.editView = owner.findViewById(R.id.edit_root_layout);
        this.animView = stickerEditorView.getStickerView();
        this.thumbView = (ImageView) owner
                .findViewById(R.id.edit_animation_thumb);

        this.initPosition = intent.getIntExtra(
                "paramSelectedStickerPosition", 0);
    }

    public StickerAnimationController(Activity owner, View dummyAnimationView,
            View bottomLeftButtonView) {
        this.owner = owner;
        this.animView = dummyAnimationView;
        this.stickerEditorView = null;
        this.editView = null;
        this.thumbView = (ImageView) bottomLeftButtonView;
        this.confirm = true;

        Intent intent = owner.getIntent();
        this.rectHashMap = (HashMap<Integer, Rect>) intent
                .getSerializableExtra("paramRectHashMap");
        initPosition = intent.getIntExtra(
                "paramSelectedStickerPosition", 0);

        // begin : selected view rect
        beginRect = rectHashMap.get(initPosition);
        if (beginRect == null) {
            beginRect = new Rect();
        }
        // end : preview rect
        Size screenSize = ScreenSizeHelper.getScreenSize(owner);
        int dimen = owner.getResources().getDimensionPixelSize(
                R.dimen.edit_top_layout_height);
        // Square as wide as the screen, with its top just below the top layout; for a 1080-wide
        // screen and a 150 px top bar this is (0, 150, 1080, 1230).
        endRect.set(0, dimen, screenSize.width, screenSize.width + dimen);
        // With a begin width of 270 and a begin top of 500, the shift is 150 * 270 / 1080 = 37.5,
        // and the compound assignment truncates 462.5 to 462.
        setRects(beginRect, endRect);
    }

    /**
     * Mutates and returns the same rect. It moves the rect up by 25 dp, rounded up, and if the
     * rect is shorter than size it grows it back to size on one side. For example, at density 3
     * the margin is 75, so a rect with top 100, bottom 300 and size 300 becomes top 25, bottom
     * 225; it is then too short and lies above mid-screen, so top becomes 225 - 300 = -75. A top
     * exactly at half the screen height is left unchanged.
     */
    public static Rect adjustGlobalVisibleRect(Activity context, Rect rect,
            float size) {
        int marginPixel25 = (int) Math.ceil(25
                * context.getResources().getDisplayMetrics().density);
        rect.top -= marginPixel25;
        rect.bottom -= marginPixel25;
        float rectSquareLength = size;
        int half = ScreenSizeHelper.getScreenSize(context).height / 2;
        if (rect.height() < rectSquareLength) {
            if (rect.top < half) {
                rect.top = (int) (rect.bottom - rectSquareLength);
            } else {
                if (rect.top > half) {
                    rect.bottom = (int) (rect.top + rectSquareLength);
                }
            }
        }
        return rect;
    }

    /**
     * Treats the zoom circle (center and radius in sticker-image pixels) as what fills the visible
     * rect. It enlarges a copy so that it covers the whole image, then shifts it so the circle
     * stays in place. With an image size of 400, radius 100, center (150, 120) and rect
     * (0,0,200,200): the ratio is 2, giving (0,0,400,400); then disX = -50 * 400/400 and disY =
     * -20, giving (-50,-20,350,380).
     */
    public static Rect calculateRectWithJsonInfo(Rect globalVisibleRect,
            JsonInfo jsonInfo) {
        Rect rect = new Rect(globalVisibleRect);
        int defaultImageWidth = MemoryStrategy.getStickerImageSize();
        PointF center = jsonInfo.getZoomCenter();
        float radius = jsonInfo.getZoomRadius();
        float resizedRatio = (defaultImageWidth / (radius * 2));
        rect.right = (int) (rect.left + (rect.width() * resizedRatio));
        rect.bottom = (int) (rect.top + (rect.height() * resizedRatio));
        float disX = (radius - center.xPos);
        disX *= (rect.width() / (float) defaultImageWidth);
        // Compound assignment of a float to an int field truncates the fractional part of each
        // offset.
        rect.left += disX;
        rect.right += disX;
        float disY = (radius - center.yPos);
        disY *= (rect.height() / (float) defaultImageWidth);
        rect.top += disY;
        rect.bottom += disY;

        return rect;
    }

    // shifts the begin rect up by the end rect's top offset, scaled to the begin rect's width
    public void setRects(Rect begin, Rect end) {
        beginRect = new Rect(begin);
        endRect = new Rect(end);

        beginRect.top -= (float) (end.top * begin.width()) / end.width();
        beginRect.bottom -= (float) (end.top * begin.width()) / end.width();

    }

    /**
     * Does nothing for a null sticker. From favorites, the lookup key is the pager position modulo
     * 8; otherwise it is the sticker's own position. A stored rect also records viewSize, whereas
     * a missing one is made up from the viewSize left by an earlier call.
     */
    public void updateBeginRect(StickerInfo stickerInfo) {
        if (stickerInfo != null) {
            boolean fromFavorite = owner.getIntent().getBooleanExtra(
                    "paramFromFavorite", false);
            updateAnimationThumbnail(stickerInfo);
            Rect rect;
            int position = 0;
            if (fromFavorite) {
                position = stickerInfo.getPagerPosition() % 8;
            } else {
                position = stickerInfo.getPosition();
            }
            rect = rectHashMap.get(position);
            if (rect == null) {
                rect = findBeginRectInGallery(position);

                thumbBeginRect = new Rect(rect);
            } else {
                thumbBeginRect = new Rect(rect);

                viewSize = rect.width();
            }
            // This takes the endRect object itself. setRects on the next line replaces endRect
            // with a copy, so the two fields stop sharing an object.
            thumbEndRect = endRect;
            setRects(rect, endRect);
        }

    }

    /**
     * The thumbnail is only loaded on Honeycomb and later, which matches startStickerAnimation
     * only showing and animating the thumb view on those versions.
     */
    public void updateAnimationThumbnail(StickerInfo stickerInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SelfieImageLoader.displayImage(
                    SelfieImageLoader.ImageLoaderType.PNG_RESOURCE,
                    stickerInfo.getSaveInfo().thumbSquaredPngURI, thumbView,
                    false);
        }
    }

    /**
     * Confirm-flow variant: loadImageSync blocks the calling thread until the bitmap arrives. A
     * stored rect keeps its raw copy for the thumbnail but is enlarged by
     * calculateRectWithJsonInfo for the sticker, and viewSize takes the enlarged width.
     * updateThumbRects needs endRect, which both constructors set.
     */
    public void updateBeginRect(int position, StickerInfo stickerInfo) {
        Rect rect = rectHashMap.get(position);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Bitmap bitmap = SelfieImageLoader.loadImageSync(
                    SelfieImageLoader.ImageLoaderType.NETWORK_CACHE,
                    stickerInfo.getJsonInfo().stickerId);
            thumbView.setImageBitmap(bitmap);

        }
        if (rect == null) {
            rect = findBeginRectInConfirm(position);
            thumbBeginRect = new Rect(rect);
        } else {
            thumbBeginRect = new Rect(rect);
            rect = calculateRectWithJsonInfo(rect, stickerInfo.getJsonInfo());
            viewSize = rect.width();
        }
        updateThumbRects(stickerInfo);
        setRects(rect, endRect);
    }

    /**
     * Writes into thumbEndRect in place. With endRect (0,150,1080,1230), an image size of 400,
     * center (150,120) and radius 100, the factor is 2.7, so top = 150 + 54 = 204, left = 135,
     * bottom = 204 + 540 = 744 and right = 675.
     */
    private void updateThumbRects(StickerInfo stickerInfo) {
        PointF center = stickerInfo.getJsonInfo().getZoomCenter();
        float radius = stickerInfo.getJsonInfo().zoomRadius;
        float scale = stickerInfo.getJsonInfo().zoomScale;
        float stickerLocalImageSize = MemoryStrategy.getStickerImageSize();
        // maps the sticker's zoom circle into endRect coordinates
        thumbEndRect.top = (int) (endRect.top + ((center.yPos - radius)
                * endRect.height() / stickerLocalImageSize));
        thumbEndRect.left = (int) (endRect.left + ((center.xPos - radius)
                * endRect.width() / stickerLocalImageSize));
        thumbEndRect.bottom = (int) (thumbEndRect.top
                + (radius * 2 * endRect.height() / stickerLocalImageSize));
        thumbEndRect.right = (int) (thumbEndRect.left
                + (radius * 2 * endRect.width() / stickerLocalImageSize));

    }

    /**
     * Column is key % 4 and left is column * (screenWidth / 4), using integer division first; for
     * a 1080-wide screen, key 6 gives 540. A negative key gives a negative remainder, hits default
     * and keeps left at 0.
     */
    private Rect findBeginRectInGallery(int key) {
        Rect rect = new Rect();
        int screenWidth = ScreenSizeHelper.getScreenSize(owner).width;
        int screenHeight = ScreenSizeHelper.getScreenSize(owner).height;

        switch (key % 4) {
        case 0:
            rect.left = 0;
            break;
        case 1:
            rect.left = screenWidth / 4;
            break;
        case 2:
            rect.left = screenWidth / 4 * 2;
            break;
        case 3:
            rect.left = screenWidth / 4 * 3;
            break;
        default:
            break;
        }
        rect.top = (key <= initPosition) ? -viewSize : screenHeight;

        rect.right = rect.left + viewSize;
        rect.bottom = rect.top + viewSize;
        return rect;
    }

    /**
     * Two columns chosen by key % 2; even keys start at 8% of the screen width, which is 86 on a
     * 1080-wide screen. Vertical placement follows the same above-or-below rule as the gallery
     * variant.
     */
    private Rect findBeginRectInConfirm(int key) {
        Rect rect = new Rect();
        int screenWidth = ScreenSizeHelper.getScreenSize(owner).width;
        int screenHeight = ScreenSizeHelper.getScreenSize(owner).height;
        switch (key % 2) {
        case 0:
            rect.left = (int) (screenWidth * 0.08);
            break;

        case 1:
            rect.left = (int) (screenWidth * 5.02);
            break;

        default:
            break;
        }

        rect.top = (key <= initPosition) ? -viewSize : screenHeight;

        rect.right = rect.left + viewSize;
        rect.bottom = rect.top + viewSize;
        return rect;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * A null sticker still reports onAnimationEnd(null) to the listener, so the caller can
     * continue. The animations start in onPrepareCompleted even when loading fails, which is only
     * logged. animView is cast to StickerView, so the dummy view given in confirm mode must be
     * one.
     */
    public void startStickerAnimation(final boolean enter,
            final Animation.AnimationListener listener, final boolean cleanContainer) {
        if (animating) {
            LOG.warn("now animating");
            return;
        }

        final StickerView stickerView = (StickerView) animView;
        final Sticker currentSticker = stickerView.getSticker();
        if (currentSticker == null) {
            LOG.warn("current sticker null");
            if (listener != null) {
                listener.onAnimationEnd(null);
            }
            return;
        }

        animating = true;

        StickerMaker stickerMaker = new StickerMaker();
        stickerMaker.prepareBitmapInContainerAsync(
                currentSticker.getStickerInfo(),
                new StickerMaker.OnPrepareCompletedListener() {
                    @Override
                    public boolean doInBackground() {
                        LOG.warn("load current sticker");
                        // The drawable is reloaded on each run because the sticker set's end
                        // callback recycles it.
                        return currentSticker.loadDrawable();
                    }

                    @Override
                    public void onPrepareCompleted(boolean ok) {
                        if (!ok) {
                            LOG.error("startStickerAnimation: face bitmap load failed!!");
                        }
                        LOG.warn(thumbBeginRect.toString());
                        LOG.warn(thumbEndRect.toString());
                        // enter doubles as the fade flag, so entering fades the sticker in and
                        // leaving fades it out.
                        animView.startAnimation(buildStickerAnimation(enter,
                                enter, listener, cleanContainer));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            thumbView.setVisibility(View.VISIBLE);
                            thumbView.startAnimation(buildThumbAnimation(enter,
                                    !enter));
                        }

                        // Only the editor constructor sets editView. Its visibility is set after
                        // the fade so that it stays hidden after an exit and stays shown after an
                        // enter.
                        if (editView != null) {
                            editView.startAnimation(buildAlphaAnimation(enter,
                                    MILLIS_DURATION,
                                    new EndAnimationListener() {
                                        @Override
                                        public void onAnimationEnd(
                                                Animation animation) {
                                            editView.setVisibility(enter ? View.VISIBLE
                                                    : View.INVISIBLE);
                                        }
                                    }));
                        }
                    }
                }, owner);
    }

    /**
     * Entering goes from beginRect's scale and offset to identity at endRect, and leaving reverses
     * this. The width ratio is applied on both axes, for example 270 / 1080 = 0.25. Because the
     * scale pivots at the view's origin, translating by beginRect.left and top places the scaled
     * top-left corner there.
     */
    private Animation buildStickerAnimation(final boolean enter,
            final boolean isFadeIn, final Animation.AnimationListener listener,
            final boolean cleanContainer) {
        final float scaleBegin = enter ? (float) beginRect.width()
                / endRect.width() : 1;
        final float scaleEnd = enter ? 1 : (float) beginRect.width()
                / endRect.width();
        final float xDelta = enter ? beginRect.left : 0;
        final float yDelta = enter ? beginRect.top : 0;
        final float toX = enter ? 0 : beginRect.left;
        final float toY = enter ? 0 : beginRect.top;

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(buildScaleAnimation(scaleBegin, scaleEnd,
                scaleBegin, scaleEnd, MILLIS_DURATION));
        animationSet.addAnimation(buildTranslateAnimation(xDelta, toX, yDelta,
                toY, MILLIS_DURATION));
        animationSet.addAnimation(buildAlphaAnimation(isFadeIn, MILLIS_DURATION,
                null));
        animationSet.setDuration(MILLIS_DURATION);
        animationSet.setFillBefore(true);
        animationSet.setFillAfter(true);
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet.setAnimationListener(new EndAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
                // Made visible when the set starts, because fill-before has already applied the
                // start transform, so the view never shows at full size first.
                animView.setVisibility(View.VISIBLE);

                if (stickerEditorView != null) {
                    stickerEditorView.setStickerEditViewVisibility(true, false);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the animation drops the fill-after transform before visibility is set,
                // so the view does not stay frozen at its last frame.
                animView.clearAnimation();

                if (stickerEditorView != null) {
                    stickerEditorView.setStickerEditViewVisibility(false, enter);
                } else {
                    animView.setVisibility(View.INVISIBLE);
                }

                thumbView.clearAnimation();
                thumbView.setVisibility(View.INVISIBLE);

                // Cleared before the listener runs, so the listener can start another animation at
                // once.
                animating = false;

                if (stickerEditorView != null && cleanContainer) {
                    // clean container
                    FilteredBitmapContainer bitmapContainer = BeanContainerImpl
                            .instance().getBean(FilteredBitmapContainer.class);
                    // Only when cleanContainer is set in editor mode, the shared filtered-bitmap
                    // container bean is emptied.
                    bitmapContainer.clear();
                }

                // recycle sticker
                StickerView stickerView = (StickerView) animView;
                // Both the view and the sticker's drawable are recycled here, so a later start
                // must load the drawable again.
                stickerView.recycle();
                Sticker sticker = stickerView.getSticker();
                if (sticker != null) {
                    sticker.recycleDrawable();
                }

                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });

        return animationSet;
    }

    /**
     * Both translation and scale are taken straight from the thumb rects, with scale given as rect
     * width over screen width; for example, a 270-wide begin rect on a 1080-wide screen starts at
     * 0.25. There is no listener, so the sticker set's end callback clears and hides the thumb
     * view.
     */
    private Animation buildThumbAnimation(boolean enter, boolean isFadeIn) {
        int screenWidth = ScreenSizeHelper.getScreenSize(owner).width;
        final float xDelta = enter ? thumbBeginRect.left : thumbEndRect.left;
        final float yDelta = enter ? thumbBeginRect.top : thumbEndRect.top;
        final float toX = enter ? thumbEndRect.left : thumbBeginRect.left;
        final float toY = enter ? thumbEndRect.top : thumbBeginRect.top;
        final float scaleBegin = enter ? (float) thumbBeginRect.width()
                / screenWidth : (float) thumbEndRect.width() / screenWidth;
        final float scaleEnd = enter ? (float) thumbEndRect.width()
                / screenWidth : (float) thumbBeginRect.width() / screenWidth;

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(buildScaleAnimation(scaleBegin, scaleEnd,
                scaleBegin, scaleEnd, MILLIS_DURATION));
        animationSet.addAnimation(buildTranslateAnimation(xDelta, toX, yDelta,
                toY, MILLIS_DURATION));
        animationSet.setDuration(MILLIS_DURATION);
        animationSet.setFillBefore(true);
        animationSet.setFillAfter(true);
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        return animationSet;
    }

    private Animation buildTranslateAnimation(float xDelta, float toX,
            float yDelta, float toY, long duration) {
        Animation animation = new TranslateAnimation(xDelta, toX, yDelta, toY);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setDuration(duration);
        return animation;
    }

    /**
     * The four-argument ScaleAnimation pivots at the view's top-left corner, which is what the
     * paired translate rests on.
     */
    private Animation buildScaleAnimation(final float scaleStart,
            final float scaleEnd, float scaleBegin2, float scaleEnd2,
            long duration) {
        Animation animation = new ScaleAnimation(scaleStart, scaleEnd,
                scaleBegin2, scaleEnd2);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setDuration(duration);
        return animation;
    }

    /**
     * The supplied listener is wrapped, so callers may pass null; only its onAnimationEnd is
     * forwarded.
     */
    private Animation buildAlphaAnimation(final boolean isFadeIn,
            long duration, final EndAnimationListener listener) {
        float alphaBegin = isFadeIn ? 0 : 1;
        float alphaEnd = isFadeIn ? 1 : 0;
        Animation animation = new AlphaAnimation(alphaBegin, alphaEnd);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setDuration(duration);

        animation.setAnimationListener(new EndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
        return animation;
    }
}
