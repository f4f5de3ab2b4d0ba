/*
 * Slides a gallery panel up and down inside its parent by rewriting its own RelativeLayout top
 * margin, which rests at baseTopMargin when collapsed and at minus the parent height in
 * full-screen mode. onInterceptTouchEvent decides which gestures this layout takes over;
 * onTouchEvent then drags the margin with the finger and, on release, picks a tap or flick outcome
 * through runAnimation. startGalleryAnimation slides the margin to its target and then hands off
 * to a short bounce step (layout bounce when showing, gallery-view bounce when hiding) that
 * finally calls the caller's listener. The three animation fields are shared state: while any is
 * non-null, touches are swallowed via isAnimatingEvent. initViews must run after the children are
 * inflated and before any touch or animation, because most methods use the views it stores.
 */
package com.linecorp.lineselfie.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.gallery.GalleryView;
import com.linecorp.lineselfie.android.gallery.controller.GalleryAdapter;
import com.linecorp.lineselfie.android.helper.EndAnimationListener;
import com.linecorp.lineselfie.android.helper.ScreenSizeHelper;
import com.linecorp.lineselfie.android.nstat.NStatHelper;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;

import jp.quatenex.android.commons.lang.LogObject;

public class GalleryTouchInterceptableLayout extends RelativeLayout {
	
	/**
	 * Final outcome of an animation: SHOW_FORCE always ends shown, HIDE_FORCE and GONE_FORCE
	 * always end hidden, and AUTO is decided by comparing the current margin with criterionY;
	 * GONE_FORCE slides to margin 0 instead of baseTopMargin and skips the bounce step.
	 */
	public enum VisibilityType {
		SHOW_FORCE,
		HIDE_FORCE,
		GONE_FORCE,
		AUTO;
	}
	
	private static final LogObject LOG = new LogObject("GalleryLayout");
	
	/**
	 * Milliseconds for both bounce animations, and the base that the slide animation's duration is
	 * scaled from.
	 */
	private static final int ANI_DURATION = 300;
	
	private View galleryTopLayout;
	private View galleryDummyTopLayout;
	private View dimView;
	private GalleryView galleryView;

	/**
	 * Y of the last ACTION_DOWN in this view's coordinates; because this view moves with the drag,
	 * a later event's local Y differs from it only by movement not yet reflected in the layout.
	 */
	private float oldY = 0;
	/**
	 * Whether the current gesture began inside galleryTopLayout's visible rectangle; only
	 * full-screen mode uses it to allow a drag from the top bar.
	 */
	private boolean isTopLayoutTouchStart = false;
	/**
	 * Collapsed resting margin, always negative: a 1080 px wide screen with a 60 px date row gives
	 * -(270) - 60 = -330.
	 */
	private int baseTopMargin = 0;
	/**
	 * Half the platform's scaled touch slop; total movement below it is treated as a tap rather
	 * than a drag.
	 */
	private int touchSlop = 0;
	/**
	 * Distance both bounce animations travel, taken from a dimension resource.
	 */
	private int galleryTopLayoutHeight = 0;
	
	/**
	 * 현재 갤러리 전체화면 모드이면 true
	 */
	private boolean isFullSizeGalleryMode = false;
	
	// 조건에 관계없이 인터셉트 이벤트 사용을 무조건 안함
	private boolean ignoreTouchIntercept = false;

	// 축소모드에서 상단레이아웃 위로 swipe 해서 전체화면모드로 전환할때 합친 거리
	private float totalDistance = 0;
	
	// 애니메이션 진행중 터치를 했는지 여부
	private boolean isAnimatingEvent = false;
	
	// 애니메이션
	private Animation animation = null;
	/**
	 * Together with animation and viewBounceAnimation, a non-null value means isAnimating() is
	 * true; each is reset to null in its own end listener.
	 */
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
	
	private void init() {
	    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	    
        Display display = wm.getDefaultDisplay();
        int screenWidth  = ScreenSizeHelper.getScreenSize(display).width;
        int addSize = getResources().getDimensionPixelSize(R.dimen.gallery_date_layout_height);
        
		// Uses the full screen width rather than this view's width, so it is valid before the
		// first layout pass.
		this.baseTopMargin = -(screenWidth / 4) - addSize;
		this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() / 2;
		this.galleryTopLayoutHeight = getContext().getResources().getDimensionPixelSize(R.dimen.gallery_top_layout_height);
	}
	
	public void initViews(View galleryDummyTopLayout, View dimView, boolean isFullScreenGalleryMode) {
		this.galleryTopLayout = this.findViewById(R.id.gallery_top_layout);
		this.galleryTopLayout.setClickable(true);
		
		this.galleryDummyTopLayout = galleryDummyTopLayout;
		
		this.dimView = dimView;
		// Consumes every touch on the dim view, so nothing behind it receives touches while it is
		// visible.
		this.dimView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		this.galleryView = (GalleryView)this.findViewById(R.id.gallery_view);
		
	    // Applies the initial mode without animation; the collapsed case also hides the dim view
	    // below.
	    setGalleryEnabled(isFullScreenGalleryMode);
	    
	    if (!isFullScreenGalleryMode) {
	    	setDimViewBgColor(false);
	    }
	}
	
	/**
	 * Returns true while any animation runs (doing nothing) or when full-screen mode starts a
	 * HIDE_FORCE slide; false tells the caller the back press was not handled.
	 */
	public boolean onBackPressed() {
		boolean isProcessed = true;
		if (isAnimating()) {
		} else if (isFullSizeGalleryMode) {
			this.runAnimation(VisibilityType.HIDE_FORCE);
		} else {
			isProcessed = false;
		}
		return isProcessed;
	}
	
	private void setGalleryViewSelectionTopIfNeeded(boolean showGallery) {
		// Resets the list to its first item only when the mode is about to change; posting defers
		// the call until the current call stack has returned.
		if (showGallery != this.isFullSizeGalleryMode) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					galleryView.setSelection(0);
				}
			});
		}
	}
	
	public void setIgnoreTouchIntercept(boolean ignore) {
		this.ignoreTouchIntercept = ignore;
	}

	/**
	 * 전체화면 갤러리 사용중인지 리턴
	 * 
	 * @return
	 */
	public boolean isFullSizeGalleryMode() {
		return this.isFullSizeGalleryMode;
	}
	
	private int getParentHeight() {
		// Assumes the parent is a View whose height is already measured; before layout this is 0.
		View parent = (View)getParent();
		return parent.getHeight();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// During an animation every event is intercepted and flagged, so onTouchEvent ignores the
		// rest of that gesture until its UP.
		boolean isIntercept;
		
		if (isAnimating()) {
			this.isAnimatingEvent = true;
			isIntercept = true;
		} else {
	        int action = ev.getActionMasked();
	        if (action == MotionEvent.ACTION_DOWN) {
	        	this.oldY = ev.getY();
	        	this.isTopLayoutTouchStart = isInsideTopLayout(ev);
	        	
	        	// In collapsed mode the whole gesture is taken from DOWN onward, so children never
	        	// see it and onTouchEvent handles the drag or tap.
	        	if (!this.isFullSizeGalleryMode) {
	        		isIntercept = true;
	        	} else {
	        		isIntercept = super.onInterceptTouchEvent(ev);
	        	}
	        } else if (action == MotionEvent.ACTION_MOVE) {
	        	// When interception starts on a MOVE, children get a cancel and later events go to
	        	// onTouchEvent without a DOWN, so oldY from the DOWN recorded here stays the
	        	// reference.
	        	if (checkInterceptable(ev)) {
	        		isIntercept = true;
	        	} else {
	        		isIntercept = super.onInterceptTouchEvent(ev);
	        	}
	        } else if (action == MotionEvent.ACTION_UP) {
	        	float distance = Math.abs(this.oldY - ev.getY());
	        	if (distance >= this.touchSlop) {
	        		// 스크롤일 경우
	        		isIntercept = super.onInterceptTouchEvent(ev);
	        	} else {
	        		// A short tap on the full-screen top bar, outside its two buttons, scrolls the
	        		// list back to the top and consumes the event.
	        		if (checkTopScrollable(ev)) {
	        			this.galleryView.smoothScrollToPosition(0);
	        			return true;
	        		}
	        		
	        		this.isAnimatingEvent = false;
	        		isIntercept = super.onInterceptTouchEvent(ev);
	        	}
	        } else {
	        	isIntercept = super.onInterceptTouchEvent(ev);
			}
		}
        
        return isIntercept;
	}
	
	/**
	 * 리스트 상단으로 스크롤 하기
	 * 
	 * @param ev
	 * @return
	 */
	private boolean checkTopScrollable(MotionEvent ev) {
		// True only in full-screen mode, with interception not disabled, for a touch inside the
		// top layout but outside the close and select buttons.
		return (!this.ignoreTouchIntercept && this.isFullSizeGalleryMode && isInsideTopLayout(ev) && !isInsideTopButtons(ev) ? true : false);
	}
	
	/**
	 * 전체화면 갤러리 진입입
	 * 
	 * @param ev
	 * @return
	 */
	private boolean checkInterceptable(MotionEvent ev) {
		// Collapsed mode always allows interception unless it is disabled; full-screen mode allows
		// it only for a drag that began on the top bar and moved at least touchSlop.
		boolean isInterceptable = true;
		if (this.ignoreTouchIntercept) {
			isInterceptable = false;
		} else {
			float distance = Math.abs(this.oldY - ev.getY());
			if (this.isFullSizeGalleryMode) {
				if (this.isTopLayoutTouchStart
						&& distance >= this.touchSlop) {
					// 시작시 갤러리 위 레이아웃안을 터치했고 스크롤 한경우 터치 이벤트 가로채기
					isInterceptable = true;
				} else {
					isInterceptable = false;
				}
			}
		}
		
		return isInterceptable;
	}
	
	private boolean isInsideTopButtons(MotionEvent ev) {
		// Compares raw event coordinates with each button's global visible rectangle rather than
		// with local coordinates.
		int touchX = (int)ev.getRawX();
		int touchY = (int)ev.getRawY();
		
		// 닫기 버튼
		View view = findViewById(R.id.gallery_close_button);
		Rect closeRect = new Rect();
		view.getGlobalVisibleRect(closeRect);
		
		view = findViewById(R.id.gallery_select_button);
		Rect playRect = new Rect();
		view.getGlobalVisibleRect(playRect);
		
		if (closeRect.contains(touchX, touchY) || playRect.contains(touchX, touchY)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Same coordinate approach as isInsideTopButtons, applied to the whole top layout.
	 */
	private boolean isInsideTopLayout(MotionEvent ev) {
		Rect layoutRect = new Rect();
		this.galleryTopLayout.getGlobalVisibleRect(layoutRect);
		int touchX = (int)ev.getRawX();
		int touchY = (int)ev.getRawY();
		return layoutRect.contains(touchX, touchY);
	}
	
	/**
	 * Always returns true so this view keeps receiving the rest of any gesture it was given.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isAnimating()) {
			this.isAnimatingEvent = true;
		} else {
			int action = event.getActionMasked();
	        if (action == MotionEvent.ACTION_DOWN) {
	        	this.oldY = event.getY();
	        } else if (action == MotionEvent.ACTION_MOVE) {
	        	// Drag moves are ignored for a gesture that began while an animation was running.
	        	if (!this.isAnimatingEvent) {
	        		onTouchMove(event);
	        	}
	        } else if (action == MotionEvent.ACTION_UP) {
	        	// The UP of such a gesture only clears the flag, so the next gesture is handled
	        	// normally.
	        	if (this.isAnimatingEvent) {
	        		this.isAnimatingEvent = false;
	        	} else {
	        		onTouchUp();
	        	}
	        }
		}
		
		return true;
	}
	
	private void onTouchMove(MotionEvent event) {
		// Positive when the finger moved up; subtracting it raises the panel, e.g. margin -330
		// with oldY 500 and Y 480 gives -350.
		float distance = (this.oldY - event.getY());
		this.totalDistance += Math.abs(distance);
		LayoutParams lp = (LayoutParams)this.getLayoutParams();
		int topMargin = lp.topMargin - (int)distance;
		int parentHeight = getParentHeight();
		// Clamps so the panel never goes higher than the full-screen position of minus the parent
		// height.
		if (topMargin <= -parentHeight) {
			topMargin = -parentHeight;
		}
		
		// Runs before the new margin is stored, so the dim color reflects the previous move's
		// position.
		setDimViewBgColor(true);
		
		lp.topMargin = topMargin;
		this.requestLayout();
	}
	
	private void onTouchUp() {
		// A gesture whose summed movement stays under touchSlop in collapsed mode is a tap and
		// opens the gallery outright; any other release lets AUTO choose by position.
		if (this.totalDistance < this.touchSlop &&
				!this.isFullSizeGalleryMode) { // touchSlop 거리는 스와이프가 아닌 탭으로 인식
			NStatHelper.sendEvent("hom", "gallerytap");
			runAnimation(VisibilityType.SHOW_FORCE);
		} else {
			if (this.isFullSizeGalleryMode) {
				NStatHelper.sendEvent("gal", "gallerycloseflick");
			} else {
				NStatHelper.sendEvent("hom", "galleryflick");
			}
			runAnimation(VisibilityType.AUTO);
		}
		
		// Clears per-gesture state so the next drag starts counting from zero.
		this.totalDistance = 0;
		this.isAnimatingEvent = false;
	}
	
	public void showDimView(int bgColor) {
		this.dimView.setBackgroundColor(bgColor);
		this.dimView.setVisibility(View.VISIBLE);
	}
	
    /**
     * Hides the dim view when false; when true, leaves it transparent at or below the resting
     * margin and otherwise fades white in proportionally to how far the panel has risen.
     */
    private void setDimViewBgColor(boolean visible) {
    	if (!visible) {
    		this.dimView.setBackgroundColor(Color.TRANSPARENT);
    		this.dimView.setVisibility(View.GONE);
    	} else {    		
	    	LayoutParams lp = (LayoutParams)getLayoutParams();
	    	int topMargin = lp.topMargin;
	    	
	    	if (topMargin >= this.baseTopMargin) {
	    		this.dimView.setBackgroundColor(Color.TRANSPARENT);
	    		this.dimView.setVisibility(View.VISIBLE);
	    	} else {
	        	int parentHeight = getParentHeight();
	        	// baseTopMargin is negative, so this maps the margin from base (0) to minus parent
	        	// height (1); with parent 1800, base -330 and margin -1065 the ratio is 735 / 1470
	        	// = 0.5, giving alpha 100.
	        	float ratio = (float)(Math.abs(topMargin) + this.baseTopMargin) / (float)(Math.abs(parentHeight) + this.baseTopMargin);
	        	int alpha = (int)(200 * ratio);
	        	int color = Color.argb(alpha, 255, 255, 255);
	    		this.dimView.setBackgroundColor(color);
	    		this.dimView.setVisibility(View.VISIBLE);
	    	}
    	}
    	
    }
    
	public void resetTopMargin() {
		LayoutParams lp = (LayoutParams)this.getLayoutParams();
		lp.topMargin = this.baseTopMargin;
		this.requestLayout();
	}
	
	/**
	 * 애니메이션 진행중에는 true가 된다.
	 * 
	 * @return
	 */
	private boolean isAnimating() {
		// Any of the three animations counts; runAnimation itself only checks the slide animation.
		return this.animation != null 
				|| this.layoutBounceAnimation != null
				|| this.viewBounceAnimation != null;
	}
	
	/**
	 * Returns the change to add to the current margin: showing lands on minus the parent height,
	 * GONE_FORCE on 0, and any other case on baseTopMargin; e.g. margin -330 and parent 1800 give
	 * -1470 to show.
	 */
	private int calcAnimTargetDeltaY(boolean showGallery, VisibilityType visibilityType, int topMargin) {
		int parentHeight = getParentHeight();
    	int targetDeltaY;
    	if (showGallery) {
    		// 상단이동
    		targetDeltaY = -(topMargin + parentHeight);
    	} else if (visibilityType == VisibilityType.GONE_FORCE) {
    		targetDeltaY = -topMargin;
    	} else {
    		// 하단이동
    		targetDeltaY = -topMargin + this.baseTopMargin;
    	}
    	
    	return targetDeltaY;
	}
	
	/**
	 * 애니메이션 시작
	 * 
	 * @param visibilityType
	 */
	public void runAnimation(VisibilityType visibilityType) {
		runAnimation(visibilityType, null);
	}
	
	public void runAnimation(VisibilityType visibilityType, final EndAnimationListener listener) {
		// 애니메이션 진행중일때는 무시
		if (this.animation != null) {
			return;
		}
		
		LayoutParams lp = (LayoutParams)this.getLayoutParams();
		int topMargin = lp.topMargin;

		if (visibilityType == VisibilityType.AUTO) {
			// A panel dragged below its resting margin (a larger value) snaps straight back to
			// base without a slide and goes directly to the hide bounce.
			if (topMargin > this.baseTopMargin) {
				setGalleryViewSelectionTopIfNeeded(false);
				
				lp.topMargin = this.baseTopMargin;
				this.requestLayout();
				setGalleyEnabledWithAnimation(false, listener);
				setDimViewBgColor(false);
				return;
			}
		}
		
		startGalleryAnimation(visibilityType, topMargin, listener);
	}

	/**
	 * 애니메이션 끝나고 리스너 호출할때 이용한 boolean.
	 * 
	 * @param visibilityType
	 * @param topMargin
	 * @param criterionY
	 * @return
	 */
	private boolean getShowGalleryFlag(VisibilityType visibilityType, int topMargin, int criterionY) {
		// 애니메이션 끝났을때 최종 showGallery 설정
		boolean showGallery = true;
		if (visibilityType == VisibilityType.SHOW_FORCE) {
			showGallery = true;
		} else if (visibilityType == VisibilityType.HIDE_FORCE || 
				visibilityType == VisibilityType.GONE_FORCE) {
			showGallery = false;
		} else {
			if (topMargin > criterionY) {
				showGallery = false;
			}
		}
		
		return showGallery;
	}
	
	/**
	 * 트랜지션 사운드 이용
	 * 
	 * @param showGallery
	 */
	private void playSound(boolean showGallery) {
		// Only the hiding direction plays a transition sound here; the showing sound plays at the
		// end of the layout bounce.
		if (!showGallery) {
			SoundEffectManager.playSound(SoundEffectManager.SoundType.BACKWARD_MAIN);
		}
	}
	
	/**
	 * 위와 아래쪽의 gallery 의 animation 기준점.
	 * 그리고 화면 이동이고 animation은 n배속이기 때문에 이를 통해서 time의 위치를 알아야된다.
	 * 
	 * @param visibilityType
	 * @param topMargin
	 * @param listener
	 */
    private void startGalleryAnimation(final VisibilityType visibilityType, final int topMargin, final EndAnimationListener listener) {
    	final int parentHeight = getParentHeight();
    	
    	int criterionY;
    	if (this.isFullSizeGalleryMode) {
    		// 전체화면 -> 축소화 모드일때
    		criterionY = -parentHeight - this.baseTopMargin / 2;
    	} else {
    		// 축소화 -> 전체화면 모드일때
    		criterionY = this.baseTopMargin + this.baseTopMargin / 2;
    	}
    	
		final boolean showGallery = getShowGalleryFlag(visibilityType, topMargin, criterionY);
    	int targetDeltaY = calcAnimTargetDeltaY(showGallery, visibilityType, topMargin);
    	
    	// targetDeltaY가 0일때는 returen해버리면 EndAnimation이 불리지 않음
    	if (targetDeltaY == 0) {
    		setGalleyEnabledWithAnimation(showGallery, listener);
    		return;
    	}
    	
    	setGalleryViewSelectionTopIfNeeded(showGallery);
    	
    	playSound(showGallery);

    	
    	if (showGallery) {
        	// 전체 화면일때
        	
    		// top fixed layer 가 visible로 변하기전
    		if (this.galleryTopLayout.getVisibility() != View.VISIBLE) {
	    		this.galleryDummyTopLayout.setVisibility(View.VISIBLE);
	            this.setEmptyItemShowFlag(false);    		

    		}

    	} else {
    		setDimViewBgColor(false);
    	}

    	final int tempTargetDeltaY = targetDeltaY;
		this.animation = new Animation() {
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				super.applyTransformation(interpolatedTime, t);

				LayoutParams lp = (LayoutParams)GalleryTouchInterceptableLayout.this.getLayoutParams();
				
	    		// 이동
	    		int calcTopMargin = (int)(tempTargetDeltaY * interpolatedTime) + topMargin;
	    		if (calcTopMargin <= -parentHeight) {
	    			calcTopMargin = -parentHeight;
	    		} else if (visibilityType != VisibilityType.GONE_FORCE &&
	    				calcTopMargin > GalleryTouchInterceptableLayout.this.baseTopMargin) {
	    			calcTopMargin = GalleryTouchInterceptableLayout.this.baseTopMargin;
	    		}
	    		lp.topMargin = calcTopMargin;
	    		
	    		GalleryTouchInterceptableLayout.this.requestLayout();
				
			}
		};
		
		this.animation.setAnimationListener(new EndAnimationListener() {
			@Override
			public void onAnimationEnd(Animation ani) {
				// Cleared first so isAnimating() no longer counts the slide once the bounce step
				// begins.
				GalleryTouchInterceptableLayout.this.animation = null;
				
				// GONE_FORCE only marks the mode as collapsed and notifies; it leaves scrolling,
				// the empty item and the top views as they were.
				if (visibilityType == VisibilityType.GONE_FORCE) {
					// 지울때
					GalleryTouchInterceptableLayout.this.isFullSizeGalleryMode = false;
					notifyEndAnimation(listener);
					
				} else {
					setGalleyEnabledWithAnimation(showGallery, listener);
				}

				
			}
		});

    	// Scales the duration by distance against parentHeight plus 1.5 base margins: with 1800
    	// and -330 the span is 1305, so a 1470 px move lasts 300 * 1470 / 1305, about 337 ms.
    	long duration = (long)(ANI_DURATION * ((float)Math.abs(targetDeltaY) / (parentHeight + this.baseTopMargin + this.baseTopMargin / 2)));

    	LOG.debug("targetDy = " + targetDeltaY + ", parentHeight = " + parentHeight + ", criterionY = " + criterionY
    			+ ", duration = " + duration + ", galleryTopLayoutHeight = " + this.galleryTopLayoutHeight);
		this.animation.setDuration(duration);
		startAnimation(this.animation);
    }
	
	/**
	 * 풀화면 여부에 따라 갤러리 상태 설정하기
	 * (애니메이션 효과 없음)
	 * 
	 * @param enabled
	 */
	private void setGalleryEnabled(boolean enabled) {
		this.isFullSizeGalleryMode = enabled;
		this.galleryView.setScrollable(enabled);
		this.setEmptyItemShowFlag(!enabled);
	    this.galleryView.setFirstHeaderVisibility(enabled, false);
		this.galleryTopLayout.setVisibility(enabled ? VISIBLE : GONE);
	    this.galleryDummyTopLayout.setVisibility(GONE);
	}
	
	/**
	 * 풀화면 여부에 따라 갤러리 상태 설정하기
	 * (이때 return animation으로 애니메이션 효과)
	 * 
	 * @param value
	 * @param listener
	 */
	public void setGalleyEnabledWithAnimation(boolean value, EndAnimationListener listener) {
		this.isFullSizeGalleryMode = value;
		this.galleryView.setScrollable(value);
		setEmptyItemShowFlag(!value);
		
		if (value) {
			startGalleryLayoutBounceAnimation(listener);
		} else {
			startGalleryViewBounceAnimation(listener);
		}
	}
	
	/**
	 * 빈값 결과 show하는 flag 설정하기
	 * 
	 * @param showEmptyItem
	 */
	private void setEmptyItemShowFlag(boolean showEmptyItem) {
		GalleryAdapter adapter = this.galleryView.getAdapter();
		if (adapter != null) {
			adapter.showEmptyItem(showEmptyItem);
		}
	}
	
	/**
	 * 갤러리 small screen -> fullscreen animation
	 * 
	 * @param listener 
	 */
	private void startGalleryLayoutBounceAnimation(EndAnimationListener listener) {
		if (this.galleryTopLayout.getVisibility() != VISIBLE && this.layoutBounceAnimation == null) {
			this.galleryTopLayout.setVisibility(View.GONE);
			this.galleryDummyTopLayout.setVisibility(View.VISIBLE);
			final LayoutParams lp = (LayoutParams)this.getLayoutParams();
			final int topMargin = lp.topMargin;
			this.layoutBounceAnimation = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					LayoutParams lp = (LayoutParams)GalleryTouchInterceptableLayout.this.getLayoutParams();
					int calcTopMargin = (int)(GalleryTouchInterceptableLayout.this.galleryTopLayoutHeight * interpolatedTime) + topMargin;
					lp.topMargin = calcTopMargin;
					GalleryTouchInterceptableLayout.this.requestLayout();
				}
			};
			
			this.layoutBounceAnimation.setAnimationListener(new EndAnimationListener() {
				@Override
				public void onAnimationEnd(Animation arg0) {
					SoundEffectManager.playSound(SoundEffectManager.SoundType.GALLARY_SLIDE);
					
					GalleryTouchInterceptableLayout.this.layoutBounceAnimation = null;
					
					// 정해진 타임 이후에 호출되어서 딜레이없이 바로 처리
					new Handler().post(new Runnable() {
						public void run() {
							LayoutParams lp = (LayoutParams)GalleryTouchInterceptableLayout.this.getLayoutParams();
							lp.topMargin = topMargin;
							GalleryTouchInterceptableLayout.this.requestLayout();
							
							GalleryTouchInterceptableLayout.this.galleryTopLayout.setVisibility(View.VISIBLE);
							
						    galleryView.setFirstHeaderVisibility(true, true);
							
							GalleryTouchInterceptableLayout.this.galleryDummyTopLayout.setVisibility(View.GONE);
							
							setDimViewBgColor(false);
							
							notifyEndAnimation(listener);
						}
					});
				}
			});
			this.layoutBounceAnimation.setDuration(ANI_DURATION);
			startAnimation(this.layoutBounceAnimation);
		} else {
			this.layoutBounceAnimation = null;
			notifyEndAnimation(listener);
		}
	}
	
	/**
	 * Runs only when the top bar is not GONE and no view bounce is active; it fades the bar out
	 * while pulling the gallery view's own margin from 0 up by the bar height.
	 */
	private void startGalleryViewBounceAnimation(final EndAnimationListener listener) {
		if (this.galleryTopLayout.getVisibility() != GONE && this.viewBounceAnimation == null) {
			AlphaAnimation alphaAni = new AlphaAnimation(1, 0);
			alphaAni.setDuration(ANI_DURATION);
			this.galleryTopLayout.startAnimation(alphaAni);
			
			this.viewBounceAnimation = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					LayoutParams lp = (LayoutParams)GalleryTouchInterceptableLayout.this.galleryView.getLayoutParams();
					int calcTopMargin = (int)(-GalleryTouchInterceptableLayout.this.galleryTopLayoutHeight * interpolatedTime);
					lp.topMargin = calcTopMargin;
					GalleryTouchInterceptableLayout.this.galleryView.requestLayout();
				}
			};
			
			this.viewBounceAnimation.setAnimationListener(new EndAnimationListener() {
				@Override
				public void onAnimationEnd(Animation arg0) {
					GalleryTouchInterceptableLayout.this.viewBounceAnimation = null;
					
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							LayoutParams lp = (LayoutParams)GalleryTouchInterceptableLayout.this.galleryView.getLayoutParams();
							// Restores the gallery view's margin to 0 and hides both top layouts
							// before the listener is told the hide finished.
							lp.topMargin = 0;
							GalleryTouchInterceptableLayout.this.requestLayout();
							
							GalleryTouchInterceptableLayout.this.galleryTopLayout.setVisibility(GONE);
							GalleryTouchInterceptableLayout.this.galleryDummyTopLayout.setVisibility(GONE);

							GalleryTouchInterceptableLayout.this.galleryView.setFirstHeaderVisibility(false, true);
							
							notifyEndAnimation(listener);
						}
					});
				}
			});
			
			this.viewBounceAnimation.setDuration(ANI_DURATION);
			this.galleryView.startAnimation(this.viewBounceAnimation);
		} else {
			this.viewBounceAnimation = null;
			notifyEndAnimation(listener);
		}
	}
	
	/**
	 * 애니메이션 종료 이벤트 등록.
	 * 
	 * @param listener
	 */
	private void notifyEndAnimation(EndAnimationListener listener) {
		if (listener != null) {
			listener.onAnimationEnd(null);
		}
	}
	
	/**
	 * 전체 화면 갤러리로 설정하기
	 */
	public void setFullScreenGalleryMode() {
		this.setVisibility(View.VISIBLE);
		View parent = (View)getParent();
		LayoutParams lp = (LayoutParams)getLayoutParams();
		lp.topMargin = -parent.getHeight();
		this.requestLayout();
		
		setGalleryEnabled(true);
	}
}
