/*
 * Hosts a gallery panel that slides up over its parent by changing its own RelativeLayout top
 * margin: baseTopMargin is the collapsed resting value and minus the parent's height is the fully
 * open one. Touches are intercepted and turned into drags in onTouchEvent, and on release
 * runAnimation picks a target from a VisibilityType and the current margin, then animates the
 * margin toward it. When that slide ends, setGalleyEnabledWithAnimation switches the full-size
 * flag and runs a second animation that reveals or hides galleryTopLayout and updates the
 * GalleryAdapter. The three animation fields act as a shared busy flag: while any is non-null,
 * touches are swallowed and new slides are refused. initViews must run before any touch or
 * animation, since the views it stores are used directly by that code.
 */
package com.linecorp.lineselfie.android.gallery;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.gallery.controller.GalleryAdapter;
import com.linecorp.lineselfie.android.helper.EndAnimationListener;
import com.linecorp.lineselfie.android.helper.ScreenSizeHelper;
import com.linecorp.lineselfie.android.nstat.NStatHelper;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;

import jp.quatenex.android.commons.lang.LogObject;

public class GalleryTouchInterceptableLayout extends RelativeLayout {

    private static final LogObject LOG = new LogObject("GalleryLayout");

    /**
     * Base duration in milliseconds; the slide scales it by distance, while the reveal, fade and
     * list bounce use it as is.
     */
    private static final int ANI_DURATION = 300;

    /**
     * Target for runAnimation: SHOW_FORCE opens, HIDE_FORCE closes to baseTopMargin, GONE_FORCE
     * closes to a top margin of 0 and may pass below baseTopMargin, and AUTO picks open or close
     * from the current margin.
     */
    public enum VisibilityType {
        SHOW_FORCE, HIDE_FORCE, GONE_FORCE, AUTO
    };

    /**
     * Y of the last ACTION_DOWN in this view's coordinates; drag and tap distances are measured
     * from it.
     */
    private float oldY = 0;
    /**
     * Whether the current gesture began inside galleryTopLayout; in full-size mode only such
     * gestures can be taken over as drags.
     */
    private boolean isTopLayoutTouchStart = false;
    /**
     * Collapsed resting top margin, a negative value set in init; the open position is minus the
     * parent's height.
     */
    private int baseTopMargin = 0;
    /**
     * Half the platform's scaled touch slop; movement at or above it counts as a drag rather than
     * a tap.
     */
    private int touchSlop = 0;
    private int galleryTopLayoutHeight = 0;

    /**
     * True while the gallery is open and scrollable; set by setGalleryEnabled and
     * setGalleyEnabledWithAnimation, and cleared when a GONE_FORCE slide ends.
     */
    private boolean isFullSizeGalleryMode = false;
    /**
     * When set, moves and taps in full-size mode are left to children, though ACTION_DOWN is still
     * intercepted while collapsed.
     */
    private boolean ignoreTouchIntercept = false;

    /**
     * Overlay whose tint follows the drag; once initViews has run it consumes every touch
     * delivered to it.
     */
    private View dimView;
    /**
     * Shown in place of galleryTopLayout while the top bar is hidden during a slide or reveal.
     */
    private View galleryDummyTopLayout;
    private View galleryTopLayout;
    private GalleryListView galleryView;
    private GalleryAdapter galleryAdapter;

    /**
     * Sum of absolute vertical steps in the current drag; onTouchUp uses it to tell a tap from a
     * flick and then resets it.
     */
    private float totalDistance = 0;
    /**
     * Marks a gesture that met a running animation, so its remaining moves are ignored and its
     * release only clears the mark.
     */
    private boolean isAnimatingEvent = false;
    /**
     * Each animation field is non-null only while its animation runs and is cleared in its end
     * listener; isAnimating treats any non-null one as busy.
     */
    private Animation galleryAnimation = null;
    private Animation layoutBounceAnimation = null;
    private Animation viewBounceAnimation = null;

    public GalleryTouchInterceptableLayout(Context context) {
        super(context);
        init();
    }

    public GalleryTouchInterceptableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GalleryTouchInterceptableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor and reads only the display width and resources, so no child
     * views are needed yet.
     */
    private void init() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        final int SCREEN_WIDTH = ScreenSizeHelper.getScreenSize(display).width;

        // collapsed position: a quarter of the screen width above the parent's top
        baseTopMargin = -(SCREEN_WIDTH / 4);
        // Halving lets shorter movements count as drags than the platform default would.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() / 2;

        galleryTopLayoutHeight = getContext().getResources().getDimensionPixelSize(
                R.dimen.gallery_top_layout_height);
    }

    /**
     * Must run once the children exist and before touch handling or animations, since
     * galleryTopLayout, galleryView and dimView are first stored here.
     */
    public void initViews(View galleryDummyTopLayout, View dimView, boolean isFullScreenGalleryMode) {
        galleryTopLayout = findViewById(R.id.gallery_top_layout);
        galleryTopLayout.setClickable(true);
        this.galleryDummyTopLayout = galleryDummyTopLayout;
        this.dimView = dimView;
        // Returning true keeps input from reaching the views behind the dim overlay.
        this.dimView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        galleryView = (GalleryListView) findViewById(R.id.gallery_view);
        // The cast assumes the list's adapter is a GalleryAdapter; it may be null, and the adapter
        // calls below check for that.
        galleryAdapter = (GalleryAdapter) galleryView.getAdapter();

        // Applies the starting mode without animation; when collapsed, the dim overlay is hidden
        // too.
        setGalleryEnabled(isFullScreenGalleryMode);

        if (!isFullScreenGalleryMode) {
            setDimViewBgColor(false);
        }
    }

    /**
     * Returns true when the press is consumed: while any animation runs nothing else happens, and
     * in full-size mode the gallery slides closed. Only an idle, collapsed gallery returns false.
     */
    public boolean onBackPressed() {
        boolean result = true;
        if (this.isAnimating() == false) {
            if (isFullSizeGalleryMode == true) {
                runAnimation(GalleryTouchInterceptableLayout.VisibilityType.HIDE_FORCE);
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Acts only when the requested state differs from the current mode. The posted runnable runs
     * on a later pass of the current thread's looper, after the ongoing changes, and moves the
     * list to its first item.
     */
    private void setGalleryViewSelectionTopIfNeeded(boolean showGallery) {
        if (showGallery != isFullSizeGalleryMode) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    galleryView.smoothScrollBy(0, 0);
                    galleryView.setSelection(0);
                }
            });
        }
    }

    public void setIgnoreTouchIntercept(boolean ignore) {
        ignoreTouchIntercept = ignore;
    }

    public boolean isFullSizeGalleryMode() {
        return isFullSizeGalleryMode;
    }

    /**
     * The parent must be a View; its current height is the panel's full travel distance.
     */
    private int getParentHeight() {
        return ((View) getParent()).getHeight();
    }

    /**
     * While animating, every gesture is taken over and flagged so onTouchEvent ignores it. When
     * collapsed, ACTION_DOWN is intercepted at once, so the whole panel acts as a drag handle;
     * when open, children keep the touch unless checkInterceptable approves a move.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isAnimating()) {
            isAnimatingEvent = true;
            return true;
        }

        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            oldY = ev.getY();
            isTopLayoutTouchStart = isInsideTopLayout(ev);
            if (!isFullSizeGalleryMode) {
                return true;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (checkInterceptable(ev)) {
                return true;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // A release after a drag gets the default handling; only a near-stationary release can
            // be a tap on the top bar.
            float distance = Math.abs(oldY - ev.getY());
            if (distance >= touchSlop) {
                return super.onInterceptTouchEvent(ev);
            }

            // In full-size mode, tapping the top bar outside its two buttons scrolls the list back
            // to its first item and consumes the release.
            if (checkTopScrollable(ev)) {
                galleryView.smoothScrollToPosition(0);
                return true;
            }

            isAnimatingEvent = false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    private boolean checkTopScrollable(MotionEvent ev) {
        return !ignoreTouchIntercept
                && isFullSizeGalleryMode
                && isInsideTopLayout(ev)
                && !isInsideTopButtons(ev);
    }

    /**
     * Collapsed, every move is intercepted. Open, a move is taken only if the gesture began on the
     * top bar and has travelled at least touchSlop, so list scrolling elsewhere stays with the
     * list. ignoreTouchIntercept overrides both cases to false.
     */
    private boolean checkInterceptable(MotionEvent ev) {
        boolean interceptable = true;

        if (ignoreTouchIntercept) {
            interceptable = false;
        } else {
            float distance = Math.abs(oldY - ev.getY());
            if (isFullSizeGalleryMode && isTopLayoutTouchStart && distance >= touchSlop) {
                interceptable = true;
            } else if (isFullSizeGalleryMode) {
                interceptable = false;
            }
        }

        return interceptable;
    }

    /**
     * Compares raw screen coordinates with each button's global visible rect, so both sides of the
     * test are in screen space.
     */
    private boolean isInsideTopButtons(MotionEvent ev) {
        int touchX = (int) ev.getRawX();
        int touchY = (int) ev.getRawY();

        View doneBtn = findViewById(R.id.gallery_close_button);
        View selectButton = findViewById(R.id.gallery_select_button);

        Rect doneBtnRect = new Rect();
        doneBtn.getGlobalVisibleRect(doneBtnRect);

        Rect selectButtonREct = new Rect();
        selectButton.getGlobalVisibleRect(selectButtonREct);

        return doneBtnRect.contains(touchX, touchY) || selectButtonREct.contains(touchX, touchY);
    }

    /**
     * Uses screen space as isInsideTopButtons does, so the result holds wherever the panel's
     * margin has moved it.
     */
    private boolean isInsideTopLayout(MotionEvent ev) {
        Rect layoutRect = new Rect();
        galleryTopLayout.getGlobalVisibleRect(layoutRect);
        return layoutRect.contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    /**
     * Always consumes the event so the rest of the gesture keeps arriving here. Gestures flagged
     * in isAnimatingEvent move nothing, and their release only clears the flag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isAnimating()) {
            isAnimatingEvent = true;
            return true;
        }

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            oldY = event.getY();
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (!isAnimatingEvent) {
                onTouchMove(event);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (isAnimatingEvent) {
                isAnimatingEvent = false;
            } else {
                onTouchUp();
            }
        }

        return true;
    }

    /**
     * Moves the panel by the vertical step from oldY. Example: a finger 30 px above oldY gives
     * distance 30, and a margin of -270 becomes -300. The margin is clamped at minus the parent's
     * height, but not in the downward direction.
     */
    private void onTouchMove(MotionEvent event) {
        float distance = oldY - event.getY();
        totalDistance = totalDistance + Math.abs(distance);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();

        int topMargin = lp.topMargin - (int) distance;
        int parentHeight = getParentHeight();
        if (topMargin <= -parentHeight) {
            topMargin = -parentHeight;
        }

        // Called before the new margin is stored, so the tint matches the position from the
        // previous step.
        setDimViewBgColor(true);

        lp.topMargin = topMargin;

        requestLayout();
    }

    /**
     * In full-size mode any release lets AUTO decide. When collapsed, movement of at least
     * touchSlop also lets AUTO decide, and anything smaller is a tap that opens the gallery. The
     * string pairs go to the statistics helper unchanged.
     */
    private void onTouchUp() {
        if (isFullSizeGalleryMode || totalDistance >= touchSlop) {
            if (isFullSizeGalleryMode) {
                NStatHelper.sendEvent("gal", "gallerycloseflick");
            } else {
                NStatHelper.sendEvent("hom", "galleryflick");
            }
            runAnimation(VisibilityType.AUTO);
        } else {
            NStatHelper.sendEvent("hom", "gallerytap");
            runAnimation(VisibilityType.SHOW_FORCE);
        }

        totalDistance = 0;
        isAnimatingEvent = false;
    }

    /**
     * Sets the overlay to an explicit color, bypassing the drag-based alpha.
     */
    public void showDimView(int bgColor) {
        dimView.setBackgroundColor(bgColor);
        dimView.setVisibility(View.VISIBLE);
    }

    /**
     * false hides the overlay. true keeps it visible: transparent when the margin is at or below
     * the collapsed position, otherwise tinted white with an alpha that rises from 0 at
     * baseTopMargin to 200 at minus the parent's height.
     */
    private void setDimViewBgColor(boolean visible) {
        if (visible == false) {
            dimView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            dimView.setVisibility(View.GONE);
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();

            int topMargin = lp.topMargin;
            if (topMargin >= baseTopMargin) {
                dimView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                dimView.setVisibility(View.VISIBLE);
            } else {
                int parentHeight = getParentHeight();

                // dim grows with how far the layout has been pulled up
                int alpha = (int) (200 * ((float) (Math.abs(topMargin) + baseTopMargin))
                        / (float) (Math.abs(parentHeight) + baseTopMargin));
                // Example: a screen width of 1080 gives baseTopMargin -270; with a parent height
                // of 1920 and a margin of -1000, alpha = 200 × (1000 − 270) / (1920 − 270) ≈ 88,
                // about a third opaque.
                int color = android.graphics.Color.argb(alpha, 255, 255, 255);
                dimView.setBackgroundColor(color);
                dimView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Snaps straight to the collapsed margin with no animation and leaves the mode flags
     * unchanged.
     */
    public void resetTopMargin() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        lp.topMargin = baseTopMargin;
        requestLayout();
    }

    private boolean isAnimating() {
        return galleryAnimation != null
                || layoutBounceAnimation != null
                || viewBounceAnimation != null;
    }

    /**
     * Returns the margin change that reaches the target: opening ends at minus the parent's
     * height, GONE_FORCE ends at 0, and any other close ends at baseTopMargin. Example: with a
     * parent of 1920, base -270 and margin -800, opening gives -1120 and closing gives 530.
     */
    private int calcAnimTargetDeltaY(boolean showGallery, VisibilityType visibilityType, int topMargin) {
        int parentHeight = getParentHeight();
        int targetDy = 0;

        if (showGallery) {
            targetDy = -(topMargin + parentHeight);
        } else if (visibilityType == VisibilityType.GONE_FORCE) {
            targetDy = -(topMargin);
        } else {
            targetDy = baseTopMargin - topMargin;
        }

        return targetDy;
    }

    /**
     * Starts a slide with no completion listener.
     */
    public void runAnimation(VisibilityType visibilityType) {
        runAnimation(visibilityType, null);
    }

    /**
     * Ignored while a slide is already running. An AUTO request with the panel dragged below its
     * collapsed position snaps back to baseTopMargin without a slide and runs only the closing
     * bounce; every other case goes through startGalleryAnimation.
     */
    public void runAnimation(VisibilityType visibilityType, final EndAnimationListener listener) {
        if (galleryAnimation != null) { return; }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        final int topMargin = lp.topMargin;

        boolean imageButtonHide = (visibilityType == VisibilityType.AUTO && topMargin > baseTopMargin);
        if (imageButtonHide) {
            setGalleryViewSelectionTopIfNeeded(false);
            lp.topMargin = baseTopMargin;
            requestLayout();
            setGalleyEnabledWithAnimation(false, listener);
            setDimViewBgColor(false);
        } else {
            startGalleryAnimation(visibilityType, topMargin, listener);
        }
    }

    /**
     * Forced types decide directly. AUTO closes when the margin is greater than criterionY,
     * meaning the panel sits lower on screen than that line, and opens otherwise.
     */
    private boolean getShowGalleryFlag(VisibilityType visibilityType, int topMargin, int criterionY) {
        boolean showGallery = true;

        if (visibilityType == VisibilityType.SHOW_FORCE) {
            showGallery = true;
        } else if (visibilityType == VisibilityType.HIDE_FORCE
                || visibilityType == VisibilityType.GONE_FORCE) {
            showGallery = false;
        } else {
            if (topMargin > criterionY) {
                showGallery = false;
            } else {
                showGallery = true;
            }
        }

        return showGallery;
    }

    /**
     * Only closing plays a sound here; opening's sound comes from
     * startGalleryLayoutBounceAnimation.
     */
    private void playSound(boolean showGallery) {
        if (showGallery == false) {
            SoundEffectManager.playSound(SoundEffectManager.SoundType.BACKWARD_MAIN);
        }
    }

    /**
     * Slides the margin from topMargin to the chosen end, then hands off to the mode switch and
     * bounce, or, for GONE_FORCE, only clears full-size mode and notifies.
     */
    private void startGalleryAnimation(final VisibilityType visibilityType, final int topMargin,
            final EndAnimationListener listener) {
        final int parentHeight = getParentHeight();
        // The AUTO threshold sits an eighth of the screen width inside the current end: when open,
        // that far below the open margin; when collapsed, that far above baseTopMargin. Example:
        // base -270 and parent 1920 give -1785 when open and -405 when collapsed.
        final int criterionY = (isFullSizeGalleryMode)
                ? -parentHeight - baseTopMargin / 2
                : baseTopMargin + baseTopMargin / 2;
        final boolean showGallery = getShowGalleryFlag(visibilityType, topMargin, criterionY);

        final int targetDy = calcAnimTargetDeltaY(showGallery, visibilityType, topMargin);
        // Already at the target, so the slide is skipped and the mode switch and bounce run
        // directly.
        if (targetDy == 0) {
            setGalleyEnabledWithAnimation(showGallery, listener);
            return;
        }

        setGalleryViewSelectionTopIfNeeded(showGallery);
        playSound(showGallery);

        // Opening with the top bar hidden shows the dummy bar and hides the adapter's empty item
        // for the slide; closing hides the dim overlay at once.
        if (showGallery && galleryTopLayout.getVisibility() != View.VISIBLE) {
            galleryDummyTopLayout.setVisibility(View.VISIBLE);
            setEmptyItemShowFlag(false);
        } else if (!showGallery) {
            setDimViewBgColor(false);
        }

        galleryAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);

                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) getLayoutParams();

                // Linear in interpolatedTime from topMargin, then clamped so the margin stays
                // between the open end and, unless GONE_FORCE, baseTopMargin.
                int calcTopMargin = (int) (targetDy * interpolatedTime) + topMargin;
                if (calcTopMargin <= -parentHeight) {
                    calcTopMargin = -parentHeight;
                } else if (visibilityType != VisibilityType.GONE_FORCE
                        && calcTopMargin > baseTopMargin) {
                    calcTopMargin = baseTopMargin;
                }

                lp.topMargin = calcTopMargin;
                requestLayout();
            }
        };

        galleryAnimation.setAnimationListener(new EndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Cleared first, so isAnimating and runAnimation treat the slide as finished
                // before the next step starts.
                galleryAnimation = null;

                if (visibilityType == VisibilityType.GONE_FORCE) {
                    isFullSizeGalleryMode = false;
                    notifyEndAnimation(listener);
                } else {
                    setGalleyEnabledWithAnimation(showGallery, listener);
                }
            }
        });

        // Scales ANI_DURATION by the slide's share of a reference distance, the parent height less
        // three eighths of the screen width. Example: a parent of 1920 and base -270 give a
        // reference of 1515, so a 1515 px slide takes 300 ms and a 505 px slide takes 100 ms.
        long duration = (long) ((float) Math.abs(targetDy)
                / (float) (parentHeight + baseTopMargin + baseTopMargin / 2) * ANI_DURATION);
        LOG.debug("targetDy = " + targetDy + ", parentHeight = " + parentHeight
                + ", criterionY = " + criterionY
                + ", duration = " + duration
                + ", galleryTopLayoutHeight = " + galleryTopLayoutHeight);

        galleryAnimation.setDuration(duration);
        startAnimation(galleryAnimation);
    }

    /**
     * Switches mode at once with no animation: scrolling, the empty item, header visibility and
     * the top bar all follow enabled, and the dummy bar is hidden.
     */
    private void setGalleryEnabled(boolean enabled) {
        isFullSizeGalleryMode = enabled;

        galleryView.setScrollable(enabled);
        setEmptyItemShowFlag(!enabled);
        if (galleryAdapter != null) {
            galleryAdapter.setFirstHeaderVisibility(enabled, false);
            galleryAdapter.notifyDataSetChanged();
        }

        galleryTopLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
        galleryDummyTopLayout.setVisibility(View.GONE);
    }

    /**
     * Sets the mode and scrolling immediately, then runs the top-bar reveal when enabling or the
     * list bounce when disabling; listener is notified when that step ends or is skipped.
     */
    public void setGalleyEnabledWithAnimation(boolean enabled, final EndAnimationListener listener) {
        isFullSizeGalleryMode = enabled;

        galleryView.setScrollable(enabled);
        setEmptyItemShowFlag(!enabled);

        if (enabled == true) {
            startGalleryLayoutBounceAnimation(listener);
        } else {
            startGalleryViewBounceAnimation(listener);
        }
    }

    private void setEmptyItemShowFlag(boolean showEmptyItem) {
        if (galleryAdapter != null) {
            galleryAdapter.showEmptyItem(showEmptyItem);
        }
    }

    /**
     * Reveals the top bar after opening, and finishes at once when the bar is already visible or
     * layoutBounceAnimation is set.
     */
    private void startGalleryLayoutBounceAnimation(final EndAnimationListener listener) {
        if (galleryTopLayout.getVisibility() == View.VISIBLE
                || layoutBounceAnimation != null) {
            layoutBounceAnimation = null;
            notifyEndAnimation(listener);
            return;
        }

        // With no favorite items, the margin grows by the top bar's height over ANI_DURATION and
        // then returns to its start, with the dummy bar shown during the motion. With favorites,
        // the bar and headers are shown on the next looper pass, and the listener is notified
        // before that runs.
        if (galleryAdapter == null || galleryAdapter.getFavoriteItemCount() <= 0) {
            galleryTopLayout.setVisibility(View.GONE);
            galleryDummyTopLayout.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
            final int topMargin = lp.topMargin;

            layoutBounceAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();

                    // Example: starting at -1920 with a 150 px bar, the margin reaches -1770 at
                    // the end, moving the panel down by the bar's height.
                    int calcTopMargin = (int) (galleryTopLayoutHeight * interpolatedTime) + topMargin;
                    lp.topMargin = calcTopMargin;
                    requestLayout();
                }
            };

            layoutBounceAnimation.setAnimationListener(new EndAnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layoutBounceAnimation = null;
                    SoundEffectManager.playSound(SoundEffectManager.SoundType.GALLARY_SLIDE);
                    // Posted, so the margin reset and adapter changes run after this animation
                    // callback has returned.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                            lp.topMargin = topMargin;
                            requestLayout();

                            galleryTopLayout.setVisibility(View.VISIBLE);
                            if (galleryAdapter != null) {
                                galleryAdapter.setFirstHeaderVisibility(true, true);
                                galleryAdapter.setFavoriteVisibility(true, true);
                                galleryAdapter.notifyDataSetChanged();
                            }
                            galleryDummyTopLayout.setVisibility(View.GONE);
                            setDimViewBgColor(false);
                            notifyEndAnimation(listener);
                        }
                    });
                }

            });
            layoutBounceAnimation.setDuration(ANI_DURATION);
            layoutBounceAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            startAnimation(layoutBounceAnimation);
        } else {
            // The listener fires here, before the posted visibility and adapter updates run.
            notifyEndAnimation(listener);
            SoundEffectManager.playSound(SoundEffectManager.SoundType.GALLARY_SLIDE);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
            final int topMargin = lp.topMargin;

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                    lp.topMargin = topMargin;
                    requestLayout();

                    galleryTopLayout.setVisibility(View.VISIBLE);
                    if (galleryAdapter != null) {
                        galleryAdapter.setFirstHeaderVisibility(true, true);
                        galleryAdapter.setFavoriteVisibility(true, true);
                        galleryAdapter.notifyDataSetChanged();
                    }
                    galleryDummyTopLayout.setVisibility(View.GONE);
                    setDimViewBgColor(false);
                }
            });
        }
    }

    /**
     * Hides the top bar after closing by fading it out while shifting the list up by the bar's
     * height; it animates galleryView, not this layout. Finishes at once when the bar is already
     * gone or viewBounceAnimation is set.
     */
    private void startGalleryViewBounceAnimation(final EndAnimationListener listener) {
        if (galleryTopLayout.getVisibility() == View.GONE
                || viewBounceAnimation != null) {
            viewBounceAnimation = null;
            notifyEndAnimation(listener);
            return;
        }

        AlphaAnimation alphaAni = new AlphaAnimation(1, 0);
        alphaAni.setDuration(ANI_DURATION);
        galleryTopLayout.startAnimation(alphaAni);

        viewBounceAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) galleryView.getLayoutParams();

                // Example: with a 150 px bar, the list's margin goes from 0 to -150; the end
                // listener puts it back to 0 once the bar is gone.
                int calcTopMargin = (int) (-galleryTopLayoutHeight * interpolatedTime);
                lp.topMargin = calcTopMargin;
                galleryView.requestLayout();
            }
        };

        viewBounceAnimation.setAnimationListener(new EndAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Header and favorites are hidden as soon as the bounce starts, not at its end.
                if (galleryAdapter != null) {
                    galleryAdapter.setFirstHeaderVisibility(false, true);
                    galleryAdapter.setFavoriteVisibility(false, false);
                    galleryAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewBounceAnimation = null;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) galleryView.getLayoutParams();
                        lp.topMargin = 0;
                        requestLayout();

                        galleryTopLayout.setVisibility(View.GONE);
                        galleryDummyTopLayout.setVisibility(View.GONE);
                        notifyEndAnimation(listener);
                    }
                });
            }
        });

        viewBounceAnimation.setDuration(ANI_DURATION);
        galleryView.startAnimation(viewBounceAnimation);
    }

    /**
     * Calls onAnimationEnd with a null Animation, so listeners passed through here must not rely
     * on that argument.
     */
    private void notifyEndAnimation(EndAnimationListener listener) {
        if (listener != null) {
            listener.onAnimationEnd(null);
        }
    }

    /**
     * Jumps straight to the open position using the parent's current height and enables full-size
     * mode without animation, so the parent should already have been laid out.
     */
    public void setFullScreenGalleryMode() {
        setVisibility(View.VISIBLE);

        View parent = (View) getParent();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        lp.topMargin = -parent.getHeight();
        requestLayout();

        setGalleryEnabled(true);
    }

    /**
     * Puts the margin back at baseTopMargin, sets full-size mode and runs the top-bar reveal,
     * forwarding its end and whatever Animation it receives to listener. The dim overlay is hidden
     * right after the reveal starts.
     */
    public void showFullScreenGalleryMode(final EndAnimationListener listener) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        setGalleryViewSelectionTopIfNeeded(false);
        lp.topMargin = baseTopMargin;
        requestLayout();

        setGalleyEnabledWithAnimation(true, new EndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
        setDimViewBgColor(false);
    }
}
