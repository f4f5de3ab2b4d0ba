/*
 * Runs the camera screen inside an owning activity. It looks up every widget by id at
 * construction, wires their click and touch listeners to a CameraController and a CameraModel, and
 * reshapes the surface, masks and top and bottom bars once a preview size is known. The
 * constructor registers with the HardwareCameraController and builds the views at once, but the
 * controller the listeners call arrives later through setController, so it must be set before any
 * input is handled. A capture goes from the shutter button to controller.takePicture, then back
 * through setPreviewBitmap and onCompleteTakePicture, which cover the live surface with the still
 * image and slide in the confirm bar. backToTakeScreen reverses this, and layout numbers survive
 * recreation through onSaveInstanceState and restoreFromSavedInstanceState.
 */
package com.linecorp.lineselfie.android.camera.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.media.FaceDetector;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.test.TestCameraHelper;
import com.linecorp.lineselfie.android.camera.controller.CameraController;
import com.linecorp.lineselfie.android.camera.controller.HardwareCameraController;
import com.linecorp.lineselfie.android.camera.model.CameraModel;
import com.linecorp.lineselfie.android.camera.model.FlashType;
import com.linecorp.lineselfie.android.camera.model.OrientationType;
import com.linecorp.lineselfie.android.camera.model.PictureSize;
import com.linecorp.lineselfie.android.camera.model.TimerType;
import com.linecorp.lineselfie.android.camera.resource.HeadShotItem;
import com.linecorp.lineselfie.android.common.graphics.Size;
import com.linecorp.lineselfie.android.helper.BitmapRecycler;
import com.linecorp.lineselfie.android.helper.EndAnimationListener;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;
import com.linecorp.lineselfie.android.helper.ImageUtils;
import com.linecorp.lineselfie.android.helper.ScreenSizeHelper;
import com.linecorp.lineselfie.android.helper.SetAlphaHelper;
import com.linecorp.lineselfie.android.helper.TouchHelper;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.nstat.NStatHelper;
import com.linecorp.lineselfie.android.preference.CameraPreferenceAsyncImpl;
import com.linecorp.lineselfie.android.preference.HeadShotPreference;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;
import com.linecorp.lineselfie.android.sound.SoundEffectManager.SoundType;
import com.linecorp.lineselfie.android.widget.AnimationButton;
import com.linecorp.lineselfie.android.widget.HorizontalListView;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import jp.quatenex.common.android.notice.commons.LogObject;

public class CameraView {
    /**
     * Length in milliseconds of the slide that swaps the shutter bar and the confirm bar; the
     * bottom buttons stay disabled for this long.
     */
    private static final long BOTTOM_ANIMATION_DURATION = 500;

	/**
	 * Length in milliseconds of the emotion guide's grow and shrink animation and of the fade on
	 * its background and triangle.
	 */
	private static final long EMOTION_GUIDE_ANIMATION_DURATION = 500;

    /**
     * Length in milliseconds of the head-shot list's vertical slide in
     * startHeadShotLayoutAnimation.
     */
    private static final long HEADSHOT_LAYOUT_ANIMATION_DURATION = 200;
	
	/**
	 * Bundle keys written by onSaveInstanceState and read back by restoreFromSavedInstanceState;
	 * each string must be the same on both sides or the restored value is lost.
	 */
	private static final String KEY_SURFACE_SIZE = "surfaceSize";
	private static final String KEY_SURFACE_PARAM_LEFT_MARGIN = "surfaceParamLeftMargin";
    private static final String KEY_SURFACE_PARAM_TOP_MARGIN = "surfaceParamToptMargin";
    private static final String KEY_TOP_HEIGHT = "topHeight";
    private static final String KEY_BOTTOM_HEIGHT = "bottomHeight";
	/**
	 * Alpha of the three mask pieces in each state: the confirm screen, a detected face, and a
	 * failed or not yet run detection, which is also the starting value.
	 */
	public static final float CONFIRM_ALPHA = 1.0f;
    public static final float DETECT_ALPHA = 0.8f;
    public static final float FAILURE_ALPHA = 0.56f;
	/**
	 * Background painted behind the still preview once a picture has been taken.
	 */
	private static final String PREVIEW_BACKGROUND_COLOR = "#ececec";
	/**
	 * Area codes passed first to NStatHelper.sendEvent: the first is used for events on the
	 * confirm screen, the second for events on the take screen.
	 */
	private static final String NSTAT_TKC = "tkc";
	private static final String NSTAT_TAK = "tak";
	
    /**
     * Fractions of the mask frame kept when shrinking it around its center into a default face
     * rectangle, one for bitmap coordinates and one for screen coordinates.
     */
    private static final float DEFAULT_FACE_SIZE_RATIO_IN_BITMAP = 0.67f;
	private static final float DEFAULT_FACE_SIZE_RATIO_IN_SCREEN = 0.71f;
	
	/**
	 * In milliseconds, as passed to postDelayed in onResume.
	 */
	static final int HEAD_SHOT_INIT_SELECT_DELAY = 500; //the time delay of initial headshot image selection 
	
	private Activity owner;
	private SurfaceView surfaceView;
	/**
	 * Given through setController after construction; every button, gesture and list listener
	 * calls through it, so it must be set before any of them can fire.
	 */
	private CameraController controller;

	private TextView timerTextView;
	private View surfaceHideView;
    private ImageButton shutterButton;
	private ImageButton timerButton;
	private ImageButton switchCameraButton;
	private ImageButton flashButton;
	private AnimationButton galleryButton;

	private ImageButton flashAutoButton;
	private ImageButton flashOnButton;
	private ImageButton flashOffButton;
	private ImageButton flashTorchButton;
	/**
	 * The flash and timer pickers are shown and hidden as whole views; at most one is left open by
	 * the button handlers.
	 */
	private View flashButtonListView;
    private View timerButtonListView;
    
	private CameraTakenPreview previewImageView;
	/**
	 * Still picture shown after capture. In portrait it is the caller's bitmap itself; in
	 * landscape it is a rotated copy that releasePreviewBitmap recycles.
	 */
	private Bitmap previewBitmap;
    private View previewImageAnimationView;

    private View topLayout;
	private View bottomLayout;
	private View centerPreviewLayout;
	private View loadingLayout;
    private View loadingImage;

	/**
	 * Stores the collaborators and the saved bundle, registers with the hardware controller
	 * through setView, then builds the views at once, so the activity's content view must already
	 * hold every id looked up here. The saved bundle is only kept now and is applied later by
	 * onResume.
	 */
	public CameraView(Activity owner, Bundle savedInstanceState, CameraModel model, 
            HardwareCameraController cameraController, StickerSet stickerSet) {
		this.owner = owner;
		this.model = model;
		this.cameraController = cameraController;
		this.stickerSet = stickerSet;
		this.savedInstanceState = savedInstanceState;
        cameraController.setView(this);

		initViews();
	}

    public void setController(CameraController controller) {
        this.controller = controller;
    }

    /**
     * Returns whatever CameraTakenPreview renders at screen size, including any transformation it
     * has applied to the preview bitmap.
     */
    public Bitmap getPreviewTransformedBitmap() {
		return previewImageView.getScreenSizeBitmap();
	}

	/**
	 * Heights are the laid-out sizes, so they read zero before the first layout pass.
	 */
	public int getTopHeight() {
		return topLayout.getHeight();
	}

	public int getBottomHeight() {
		return bottomLayout.getHeight();
	}

    public int getHeadShotListViewHeight() {
        return owner.findViewById(R.id.camera_head_shot_list).getHeight();
    }

	/**
	 * Reports the surface in portrait axes: in forced landscape width and height are swapped, so a
	 * view 1280 wide and 720 tall gives Size(720, 1280). setSurfaceSize and the saved state use
	 * the same frame.
	 */
	public Size getSurfaceSize() {
		return (isLandscapeSurface() == false) 
				? new Size(surfaceView.getWidth(), surfaceView.getHeight())
				: new Size(surfaceView.getHeight(), surfaceView.getWidth());
	}

	/**
	 * Mirror of getSurfaceSize: swaps the axes back in forced landscape. It only edits the current
	 * layout params in place, so the change shows once those params are applied, as
	 * restoreFromSavedInstanceState does by copying their width and height into new params.
	 */
	public void setSurfaceSize(Size size) {
		if (isLandscapeSurface() == false) {
			surfaceView.getLayoutParams().width = size.width;
			surfaceView.getLayoutParams().height = size.height;			
		} else {
			surfaceView.getLayoutParams().width = size.height;
			surfaceView.getLayoutParams().height = size.width;
		}
	}

	/**
	 * Maps the mask frame from surface coordinates into the bitmap by separate x and y scales,
	 * then shrinks it to 67% around its center. Example: bitmap 960x1280, surface 720x960, so both
	 * scales are 1.333; a frame (0,100,720,820) becomes (0,133.3,960,1093.3), and insetting 158.4
	 * on each side leaves a 643.2 square.
	 */
	public RectF getDefaultFaceRectInBitmap(Bitmap bitmap) {
		Size surfaceSize = getSurfaceSize();
		float scaleWidth = (float) bitmap.getWidth() / (float) surfaceSize.width;
		float scaleHeight = (float) bitmap.getHeight() / (float) surfaceSize.height;

		Rect faceRectInSurface = getFaceRectInSurface();

		RectF rect = new RectF(faceRectInSurface.left * scaleWidth,
                faceRectInSurface.top * scaleHeight,
                faceRectInSurface.right * scaleWidth,
                faceRectInSurface.bottom * scaleHeight);
		
		// Positive insets shrink both sides by the same amount, so the rectangle keeps its center;
		// the total taken off is the width times one minus the ratio.
		float insetWidth = (rect.width() - rect.width() * DEFAULT_FACE_SIZE_RATIO_IN_BITMAP) / 2;
		float insetHeight = (rect.height() - rect.height() * DEFAULT_FACE_SIZE_RATIO_IN_BITMAP) / 2;
		rect.inset(insetWidth, insetHeight);
		return rect;			
	}

	/**
	 * Uses the whole preview view as the frame and keeps 71% of it, centered. Example: a 720x960
	 * view gives insets of 104.4 and 139.2 and a 511.2x681.6 rectangle.
	 */
	public RectF getDefaultFaceRectInScreen() {
		RectF rect = new RectF(0, 0, previewImageView.getWidth(), previewImageView.getHeight());

		float insetWidth = (rect.width() - rect.width() * DEFAULT_FACE_SIZE_RATIO_IN_SCREEN) / 2;
		float insetHeight = (rect.height() - rect.height() * DEFAULT_FACE_SIZE_RATIO_IN_SCREEN) / 2;
		rect.inset(insetWidth, insetHeight);
		return rect;			
	}

	public SurfaceHolder getSurfaceHolder() {
		return surfaceView.getHolder();
	}

	/**
	 * Does nothing when the preview is already ready and no switch is under way, so a shutter call
	 * alone on a ready preview shows no wheel. When it runs, the shutter wheel takes priority over
	 * the switch wheel, which takes priority over the default, and the wheel turns once per second
	 * until stopLoadingAnimation.
	 */
	public void startLoadingAnimation(boolean isSwitching, boolean isShuttering) {
        if (!model.isReadyToPreview() || isSwitching) {
			ImageView wheelView = (ImageView) owner.findViewById(R.id.camera_loading_progress);

            int indicatorImage = R.drawable.take_loading_wheel;
            if (isShuttering) {
                indicatorImage = R.drawable.spinning_wheel;
            } else if (isSwitching) {
                indicatorImage = R.drawable.take_view_indicator_wheel;
            }
            wheelView.setImageResource(indicatorImage);

			loadingLayout.setVisibility(View.VISIBLE);
			// The center preview is hidden while the wheel shows, and stopLoadingAnimation makes
			// it visible again.
			centerPreviewLayout.setVisibility(View.INVISIBLE);
			
			RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(1000);
			rotate.setRepeatCount(Animation.INFINITE);
			rotate.setInterpolator(new LinearInterpolator());

            loadingImage.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(rotate);
		}
	}

	/**
	 * Reverses startLoadingAnimation: hides the loading layout, shows the preview area again and
	 * detaches the spin from the same wheel view.
	 */
	public void stopLoadingAnimation() {
		loadingLayout.setVisibility(View.GONE);
		centerPreviewLayout.setVisibility(View.VISIBLE);
		View wheelView = owner.findViewById(R.id.camera_loading_progress);
		wheelView.setAnimation(null);
	}

	/**
	 * Slides both bars over the confirm bar's width. With takePicture true the confirm bar moves
	 * in from +width to 0 while the shutter bar leaves from 0 to -width; with false the shutter
	 * bar comes in from -width and the confirm bar leaves toward +width. Both are visible during
	 * the slide, and the leaving one turns invisible at the end.
	 */
	public void startBottomAnimation(final boolean takePicture) {
		int width = confirmButtonsView.getWidth();
		int fromXDelta = (takePicture) ? width : -width;
		int toXDelta = (takePicture) ? width : -width;
		final View hideView = (takePicture) ? owner.findViewById(R.id.camera_bottom_button_layout) : confirmButtonsView;
		final View showView = (takePicture) ? confirmButtonsView : owner.findViewById(R.id.camera_bottom_button_layout);

		// The confirm flag changes at the start of the slide, so head-shot taps during the slide
		// already report the new screen's area code.
		model.setIsConfirmScreen(takePicture);
		showView.setVisibility(View.VISIBLE);
		
        // Re-enabled by the end listener that setTranslateAnimation puts on each of the two
        // slides.
        setBottomBtnEnabled(false);
		setTranslateAnimation(showView, fromXDelta, 0, null);
		// When the leaving bar finishes, the emotion button's blinking is resumed, which
		// setEmotionButtonAnimation only allows while the guide is unseen.
		setTranslateAnimation(hideView, 0, -toXDelta, new EndAnimationListener() {
			@Override
            public void onAnimationEnd(Animation animation) {
                setEmotionButtonAnimation(true);
				hideView.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Wraps the optional listener: every slide re-enables the bottom buttons when it ends, and
	 * only then forwards to the caller's listener when one is given.
	 */
	private void setTranslateAnimation(View view, int fromXDelta, int toXDelta, final EndAnimationListener l) {
		TranslateAnimation translateAnimation 
			= new TranslateAnimation(fromXDelta, toXDelta, 0, 0);
		translateAnimation.setDuration(BOTTOM_ANIMATION_DURATION);
		translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		translateAnimation.setAnimationListener(new EndAnimationListener() {
			@Override
            public void onAnimationEnd(Animation animation) {
                setBottomBtnEnabled(true);
				if (l != null) {
					l.onAnimationEnd(animation);
				}
			}
		});
		view.startAnimation(translateAnimation);
	}

	/**
	 * True covers the surface with a black background; false makes the cover transparent so the
	 * live surface shows through.
	 */
	public void hideSurface(boolean isVisible) {

		int color = (isVisible) ? Color.BLACK : Color.TRANSPARENT;
		surfaceHideView.setBackgroundColor(color);
	}

	/**
	 * Only the shutter and the confirm OK button; the slide in startBottomAnimation uses it to
	 * block taps until the bars settle.
	 */
	public void setBottomBtnEnabled(boolean enabled) {
		shutterButton.setEnabled(enabled);
		confirmOkButton.setEnabled(enabled);
	}

	/**
	 * Top-bar buttons plus the shutter, driven by model readiness in updateModelDependentUI and
	 * forced on in onCompleteTakePicture.
	 */
	public void setBtnEnabled(boolean enabled) {
		flashButton.setEnabled(enabled);
		timerButton.setEnabled(enabled);
		switchCameraButton.setEnabled(enabled);
		shutterButton.setEnabled(enabled);
	}

	public void hideTimerUI() {
        timerTextView.setText("");
		timerTextView.setVisibility(View.GONE);
	}

	/**
	 * Called once per countdown tick. Each call loads a fresh countdown animation, shows the
	 * number right away and hides the text again when the animation ends.
	 */
	public void showTimerUIByRemainedTime(int remainedTime) {
		Animation ani = AnimationUtils.loadAnimation(owner, R.anim.camera_count_down);
		
		ani.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				timerTextView.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				timerTextView.setVisibility(View.GONE);
			}
		});
		
		timerTextView.startAnimation(ani);
		timerTextView.setVisibility(View.VISIBLE);
		timerTextView.setText(Integer.toString(remainedTime));		
	}

	public void updateTimerBtn() {
		timerButton.setVisibility(View.VISIBLE);
		// The icon comes from the drawable stored on the model's current timer type.
		timerButton.setImageResource(model.getTimerType().btnDrawable);
	}

	/**
	 * Order matters: the views used by the helpers are looked up first, the mask setup reads the
	 * sticker set and saved bundle stored by the constructor, and the focus gesture needs
	 * centerPreviewLayout to be already assigned.
	 */
	private void initViews() {
		loadingLayout = owner.findViewById(R.id.camera_loading_layout);
        loadingImage = owner.findViewById(R.id.camera_loading_progress);
		centerPreviewLayout = owner.findViewById(R.id.camera_center_preview_layout);
		timerTextView = (TextView) owner.findViewById(R.id.camera_timer_text);
		surfaceView = (SurfaceView) owner.findViewById(R.id.camera_surface);
		surfaceHideView = owner.findViewById(R.id.camera_surface_hide_layout);		

		flashButtonListView = owner.findViewById(R.id.camera_flash_button_list);
		timerButtonListView = owner.findViewById(R.id.camera_timer_button_list);		
		previewImageView = (CameraTakenPreview) owner.findViewById(R.id.camera_preview_image_view);
        // A press on the still preview first cancels the filter through the controller, then hands
        // the event to the preview's own touch handling, whose return value decides whether the
        // event is consumed.
        previewImageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN ) {
                    controller.cancelFilter();
                }

                return previewImageView.onTouch(v, event);
            }
        });
        previewImageAnimationView = owner.findViewById(R.id.camera_preview_image_animation_view);
        previewImageView.setAnimationView(previewImageAnimationView);
		confirmButtonsView = owner.findViewById(R.id.camera_bottom_confirm_layout);
		topLayout = owner.findViewById(R.id.camera_top_button_layout);
		bottomLayout = owner.findViewById(R.id.camera_bottom_layout);
        initEmotionGuide();
        initMaskView();
        initButtons();
        setFocusGestureListenerEnabled(true);
    }

	/**
	 * Runs from onResume and does nothing without a saved bundle; while the bundle is kept, each
	 * resume reapplies the same values. The surface size is set first because the new FrameLayout
	 * params copy the width and height it just wrote before adding the saved margins, and the mask
	 * gets the margin of the axis that is vertical in surface terms.
	 */
	private void restoreFromSavedInstanceState() {
		if (savedInstanceState != null) {
			Size surfaceSize = savedInstanceState.getParcelable(KEY_SURFACE_SIZE);
			int surfaceParamLeftMargin = savedInstanceState.getInt(KEY_SURFACE_PARAM_LEFT_MARGIN);
			int surfaceParamToptMargin = savedInstanceState.getInt(KEY_SURFACE_PARAM_TOP_MARGIN);

			setSurfaceSize(surfaceSize);
            model.restorePreviewSize(savedInstanceState);

            // The bar heights are changed in place; setLayoutParams is not called on these two
            // bars.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
            lp.height = savedInstanceState.getInt(KEY_TOP_HEIGHT);

            lp = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
            lp.height = savedInstanceState.getInt(KEY_BOTTOM_HEIGHT);

            FrameLayout.LayoutParams params
                = new FrameLayout.LayoutParams(surfaceView.getLayoutParams().width, surfaceView.getLayoutParams().height);
            params.setMargins(surfaceParamLeftMargin, surfaceParamToptMargin, 0, 0);
			updateSurfaceLayoutParameters(params);
            updateMaskView(isLandscapeSurface() ?
                params.leftMargin : params.topMargin);
            updateEmotionGuide();
		}
	}
	
	/**
	 * A tap counts only while the list is shown. The item's name is the event's shape id and stays
	 * empty when the lookup throws; the tap then logs, plays a click and selects the item as a
	 * picture-time selection.
	 */
	private void initHeadShotListView() {
	    headShotListAdapter = new HeadShotListAdapter(this.owner);
	    headShotListView.setAdapter(headShotListAdapter);
        headShotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (headShotListView.isShown() == true) {
                    String areaCode = (model.isConfirmScreen() == true) ?
                        NSTAT_TKC :
                        NSTAT_TAK;
                    String shapeId = "";
                    try {
                        shapeId = headShotListAdapter.getHeadShotItem(position).name;
                    } catch (Exception e) {
                        LOG.error(e);
                    }
                    NStatHelper.sendEvent(areaCode, "shapeselect", shapeId);
                    SoundEffectManager.playSound(SoundType.CLICK_GLOBAL_1);
                    selectHeadShotItem(position, true);
                }
            }
        });
    }

	public void setVisibleOfHeadShotListView(int visibleValue) {
	    headShotListView.setVisibility(visibleValue);
	}
	
	/**
	 * Proceeds even when the adapter lookup fails, passing a null item to the controller. The
	 * position is stored in the field and in the preference so onResume can restore it, the
	 * adapter marks it, and any temporary sticker data is dropped because the head shot changed.
	 * The flag is true for user taps and false for the restore in onResume.
	 */
	private void selectHeadShotItem(int position, boolean isTakePictureSelection) {
        HeadShotItem selectedItem = null;
        try {
            selectedItem = headShotListAdapter.getHeadShotItem(position);
        } catch (Exception e) {
            LOG.warn(e);
        }

        this.lastSelectedHeadShotPosition = position;
        HeadShotPreference.instance().setLastSelectedPosition(lastSelectedHeadShotPosition);
        headShotListAdapter.setSelectedIndex(position);
		controller.selectHeadShotItem(selectedItem, isTakePictureSelection);
		stickerSet.isTempSaved = false;		
		controller.clearStickerTempData();
	}

	/**
	 * The user mask is sized to be as tall as the screen is wide, for example 720 tall on a
	 * 720-wide screen, and starts at the failure alpha until detection reports.
	 */
	private void initMaskView() {
		userMaskLayout = owner.findViewById(R.id.camera_user_mask_layout);
		headShotMaskView = (HeadShotMaskView) owner.findViewById(R.id.camera_head_shot_mask_view);
        Size screenSize = ScreenSizeHelper.getScreenSize(owner);
        View userMaskView = owner.findViewById(R.id.camera_user_mask);
        SelfieImageLoader.displayResourceImage("take_user_mask", userMaskView, null, false);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) userMaskView.getLayoutParams();
        params.height = screenSize.width;
        userMaskView.setLayoutParams(params);
        setMaskLayoutAlpha(FAILURE_ALPHA);
		initMaskViewByStickerSet();
	}
	
	/**
	 * Head-shot sticker sets use the list and the path mask and hide the user mask; other sets do
	 * the opposite. The list is made visible here only when restoring from a saved bundle;
	 * otherwise startHeadShotLayoutAnimation shows it.
	 */
	private void initMaskViewByStickerSet() {
		headShotListView = (HorizontalListView) owner.findViewById(R.id.camera_head_shot_list);
		if (stickerSet.isHeadShotType()) {
            initHeadShotListView();
			if (savedInstanceState != null) {
				headShotListView.setVisibility(View.VISIBLE);	
			}
			userMaskLayout.setVisibility(View.INVISIBLE);
			headShotMaskView.setVisibility(View.VISIBLE);
		} else {
			headShotListView.setVisibility(View.GONE);
			userMaskLayout.setVisibility(View.VISIBLE);
			headShotMaskView.setVisibility(View.GONE);
		}
	}

    /**
     * Reapplies saved layout, then reads the last head-shot position from the preference and, for
     * head-shot sets, selects it after the delay through the preview view's message queue, also
     * scrolling the list to it.
     */
    public void onResume() {
        restoreFromSavedInstanceState();
		lastSelectedHeadShotPosition = HeadShotPreference.instance().getLastSelectedPosition();
		if (stickerSet.isHeadShotType() == true) {
		    previewImageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectHeadShotItem(lastSelectedHeadShotPosition, false);
                    headShotListView.setSelection(lastSelectedHeadShotPosition);                
                }
            }, HEAD_SHOT_INIT_SELECT_DELAY);
		}
	}

    public void onPause() {

    }

	/**
	 * Returns the user mask's frame in surface coordinates: its top in the screen layout is the
	 * center area's top plus the mask's top, minus the surface's offset along the vertical axis.
	 * Example: center top 100, mask top 40, surface top margin 60 give a frame starting at y=80
	 * and running the mask's height, from x=0 across the mask's width.
	 */
	private Rect getFaceRectInSurface() {
		View userMask = owner.findViewById(R.id.camera_user_mask);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
		int margin = (isLandscapeSurface() == false) ? params.topMargin : params.leftMargin;
		return new Rect(0, centerPreviewLayout.getTop() + userMask.getTop()
		    - margin, userMask.getWidth(), centerPreviewLayout.getTop() + userMask.getTop()
		    - margin + userMask.getHeight());
	}

	/**
	 * The full mask and its upper and lower bands always change alpha together.
	 */
	public void setMaskLayoutAlpha(float alpha) {
		SetAlphaHelper.setAlpha(owner.findViewById(R.id.camera_user_mask), alpha);
		SetAlphaHelper.setAlpha(owner.findViewById(R.id.camera_user_mask_upper), alpha);
		SetAlphaHelper.setAlpha(owner.findViewById(R.id.camera_user_mask_lower), alpha);
	}

    /**
     * Builds a new detector on each call. onDown must return true or the view stops receiving the
     * rest of the gesture and no single tap is reported. A tap focuses at the touch point in
     * center-area coordinates and closes any open picker; passing false removes the listener.
     */
    public void setFocusGestureListenerEnabled(boolean enabled) {
        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                controller.runAutoFocus(true, new Point((int) e.getX(), (int) e.getY()));
                hideAllSelectionViewIfVisible();
                return super.onSingleTapUp(e);
            }
        };

        final GestureDetector gestureDetector = new GestureDetector(owner, gestureListener);
        OnTouchListener l = null;
        if (enabled == true) {
            l = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            };
        }
        centerPreviewLayout.setOnTouchListener(l);
    }

    private void initButtons() {
		flashButton = (ImageButton) owner.findViewById(R.id.camera_flash_button);
		timerButton = (ImageButton) owner.findViewById(R.id.camera_timer_button);
		switchCameraButton = (ImageButton) owner.findViewById(R.id.camera_change_button);
		shutterButton = (ImageButton) owner.findViewById(R.id.camera_take_button);
		
		flashButton.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View v) {
                NStatHelper.sendEvent(NSTAT_TAK, "flashbutton");
                SoundEffectManager.playSound(SoundType.CLICK_GLOBAL_1);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) flashButtonListView.getLayoutParams();
				// Centers the picker under its button: leftMargin = button left - (list width -
				// button width) / 2. Example: button at 200 and 60 wide with a 180-wide list gives
				// 140, so both centers sit at 230. This needs the list's layout width to be an
				// explicit pixel size.
				params.leftMargin = flashButton.getLeft() - (params.width - flashButton.getWidth()) / 2;
				flashButtonListView.setLayoutParams(params);
				
				// Refreshes which flash choices are listed before the picker opens, then closes
				// the other picker so only one stays open.
				updateFlashBtn();
				hideSelectionViewIfVisible(timerButtonListView);

				if (flashButtonListView.getVisibility() == View.VISIBLE) {
                    flashButtonListView.setVisibility(View.GONE);
				} else {
                    flashButtonListView
                        .setVisibility(View.VISIBLE);
				}
			}
		});
		
		timerButton.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View v) {
                NStatHelper.sendEvent(NSTAT_TAK, "timerbutton");
                SoundEffectManager.playSound(SoundType.CLICK_GLOBAL_1);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timerButtonListView.getLayoutParams();
				params.leftMargin = timerButton.getLeft() - (params.width - timerButton.getWidth()) / 2;
                timerButtonListView.setLayoutParams(params);

				hideSelectionViewIfVisible(flashButtonListView);
				if (timerButtonListView.getVisibility() == View.VISIBLE) {
                    timerButtonListView.setVisibility(View.GONE);
				} else {
                    timerButtonListView
                        .setVisibility(View.VISIBLE);
				}
			}
		});
		
		switchCameraButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                NStatHelper.sendEvent(NSTAT_TAK, "frontreartogglebutton");
                SoundEffectManager.playSound(SoundType.CLICK_GLOBAL_1);
                hideAllSelectionViewIfVisible();
				controller.switchCamera();
			}
		});
		
		shutterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(NSTAT_TAK, "shutterbutton");
                onClickShutter();
			}
		});

		// The OK button only acts once a listener has been given through
		// setOnConfirmBtnClickListener; until then a tap sends no event and plays no sound.
		confirmOkButton = owner.findViewById(R.id.camera_confirm_ok_button);
		confirmOkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (confirmBtnClickListener != null) {
					NStatHelper.sendEvent(NSTAT_TKC, "okbutton");
                    SoundEffectManager.playSound(SoundType.CLICK_GLOBAL_1);
                    confirmBtnClickListener.onClick(v);
				}
			}
		});
		// Lets the button run its own touch handling first so its pressed state is current, then
		// dims the separate OK label to half alpha while pressed and restores it on release.
		// Returning the button's own result keeps the click working.
		confirmOkButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = v.onTouchEvent(event);
				float alpha = v.isPressed() ? 0.5f : 1.0f;
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					alpha = 1.0f;
				}
				View confirmText = owner.findViewById(R.id.camera_confirm_ok_text);
                SetAlphaHelper.setAlpha(confirmText, alpha);
				return ret;
			}
		});
		
		initGalleryButton();
		initFlashButtons();
		initTimerButtons();
	}
	
	/**
	 * Shows the new mark while the preference says so; a tap clears the mark and the preference
	 * and opens the system image picker with request code 7001, whose result returns to the owner
	 * activity. A background task then replaces the button image with a round thumbnail of the
	 * newest image.
	 */
	private void initGalleryButton() {
		final View galleryNewMark = owner.findViewById(R.id.camera_gallery_button_newmark);
		if (CameraPreferenceAsyncImpl.instance().getGalleryNewMark()) {
            galleryNewMark.setVisibility(View.VISIBLE);
        }
		
		galleryButton = (AnimationButton) owner.findViewById(R.id.camera_gallery_button);
		galleryButton.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View v) {
                NStatHelper.sendEvent(NSTAT_TAK, "photopickbutton");
                galleryNewMark.setVisibility(View.GONE);
				CameraPreferenceAsyncImpl.instance().setGalleryNewMark(false);
				Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				owner.startActivityForResult(intent, 7001);
			}
		});		

		new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			Bitmap thumbnail;
			int thumbSize = (int) owner.getResources().getDimension(R.dimen.take_gallery_thumbnail);
			
			// Fetches only the newest image by sorting on the date-taken column in descending
			// order and appending a row limit of one to the sort clause.
			private Cursor getCursor() {
				int limit = 1;
				final String[] proj = new String[] {
				    MediaStore.Images.ImageColumns.DATA,
				    MediaStore.Images.ImageColumns.ORIENTATION };
				final String order = MediaStore.Images.ImageColumns.DATE_TAKEN + " desc limit " + limit;
				Cursor cursor = owner.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
						proj, null, null, order);
				
				return cursor;
			}
			
			@Override
			public boolean executeExceptionSafely() throws Exception {
				Cursor cursor = getCursor();
				
				try {
					if (cursor.moveToFirst() == false) {
						return false;
					}
					
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
					int orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
					
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// Two-pass decode: the first pass reads only the dimensions so the sample size
					// can be chosen for a thumbSize square before the real, smaller decode.
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, opts);
					opts.inSampleSize = 
							TestCameraHelper.calculateInSampleSize(opts, thumbSize, thumbSize);
					opts.inJustDecodeBounds = false;
					thumbnail = BitmapFactory.decodeFile(path, opts);
					Matrix m = new Matrix();
					m.postRotate(orientation);
					Bitmap rotatedOriginal = Bitmap.createBitmap(thumbnail, 0, 0, 
							thumbnail.getWidth(), thumbnail.getHeight(), m, true);
					thumbnail = ImageUtils.getRoundBitmap(rotatedOriginal);
					
				} catch (Exception e) {
					LOG.warn(e);
					return false;
				} finally {
					cursor.close();
				}
				return true;
			}
			
			@Override
			public void onResult(boolean success, Exception e) {
				if (!success) return;
				galleryButton.setImageBitmap(thumbnail);
			}
		}).execute();
	}

    /**
     * The blinking background runs only while the guide has never been opened and visibility is
     * requested; once onClickEmotion marks the guide as seen, every later call stops it.
     */
    private void setEmotionButtonAnimation(boolean visible) {
        AnimationDrawable anim = (AnimationDrawable) emotionButton.getBackground();
        if (model.getSeenEmotionGuide() || visible == false) {
            anim.stop();
        } else {
            anim.start();
        }
    }

    /**
     * The button's blinking pauses while a finger is down on it and resumes on release, on cancel
     * or when the finger moves outside the button, and the event is still passed to the button so
     * its click fires. A tap on the dim background closes the guide only while it is open.
     */
    private void initEmotionGuide() {
        emotionButton = (AnimationButton) owner.findViewById(R.id.camera_emotion_guide_button);
        setEmotionButtonAnimation(true);
        emotionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent(NSTAT_TAK, "guidebutton");
                onClickEmotion();
            }
        });
		emotionButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getActionMasked();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					setEmotionButtonAnimation(false);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					setEmotionButtonAnimation(true);
					break;
				case MotionEvent.ACTION_MOVE:
					if (TouchHelper.containsViewArea(v, event) == false) {
						setEmotionButtonAnimation(true);
					}
					break;
				default:
					//do nothing
				}				
				return emotionButton.onTouchEvent(event);
			}
		});
        owner.findViewById(R.id.camera_emotion_background).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emotionGuide) {
                    onClickEmotion();
                }
            }
        });
    }
	
	public boolean isEmotionGuideVisible() {
		return (emotionLayout != null && emotionLayout.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Ignored while an enter or exit animation runs and until updateEmotionGuide has looked up
	 * emotionLayout, which happens only during preview sizing or restore. The direction is chosen
	 * from the current visibility, the guide views are raised above their siblings, and the guide
	 * counts as seen from now on. The geometry is measured after the guide image loads and a
	 * layout pass has run.
	 */
	public void onClickEmotion() {
        if (animating || emotionLayout == null) {
            return;
        }

        final boolean isEntering = !isEmotionGuideVisible();
        final View emotionBackground = owner.findViewById(R.id.camera_emotion_background);
        emotionBackground.bringToFront();
        emotionLayout.bringToFront();
        emotionTriangle.bringToFront();
        SoundEffectManager.playSound(SoundType.CLICK_GLOBAL_1);
        model.setSeenEmotionGuide(true);
        setEmotionButtonAnimation(false);
        SelfieImageLoader.displayResourceImage("take_emotion_img", 
                owner.findViewById(R.id.camera_emotion_image), 
                new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // The begin rectangle is the full guide on screen. The end rectangle is a
                        // small box at the screen's right edge, ending at the triangle's top, with
                        // the guide's aspect ratio. Example: a 600x400 guide and a 120 small width
                        // give a 120x80 box and scale 0.2, and a 20-pixel shade shifts that box
                        // down by 4.
                        emotionLayout.getGlobalVisibleRect(beginRect);
                        float ratio = (float) beginRect.height() / (float) beginRect.width();
                        int bottomShade = (int) owner.getResources().getDimension(R.dimen.take_emotion_bg_shade); 

                        owner.findViewById(R.id.camera_emotion_guide_button).getGlobalVisibleRect(endRect);
                        int screenWidth = ScreenSizeHelper.getScreenSize(owner).width;
                        int endRectWidth = (int) owner.getResources().getDimension(R.dimen.take_emotion_small_width);
                        endRect.right = screenWidth;
                        endRect.bottom = emotionTriangle.getTop();
                        endRect.left = screenWidth - endRectWidth;
                        endRect.top = endRect.bottom - (int) (endRectWidth * ratio);

                        float scale = (float) endRect.width() / (float) beginRect.width();
                        endRect.bottom += bottomShade * scale;
                        endRect.top += bottomShade * scale;

                        float fromXScale = isEntering ? scale : 1.0f;
                        float toXScale = isEntering ? 1.0f : scale;
                        float xDelta = endRect.left - beginRect.left;
                        float yDelta = endRect.top - beginRect.top;
                        float alphaFrom = isEntering ? 0 : 1f;
                        float alphaTo = isEntering ? 1f : 0;

                        // Scaling pivots on the view's top-left corner with the same factor on
                        // both axes, so the translation by the two corners' offset carries the
                        // small box exactly onto the end rectangle. Entering runs from small at
                        // the button to full size; exiting runs the other way.
                        ScaleAnimation scaleAnimation = new ScaleAnimation(fromXScale, toXScale, fromXScale, toXScale,
                                ScaleAnimation.RELATIVE_TO_SELF, 0, ScaleAnimation.RELATIVE_TO_SELF, 0);
                        TranslateAnimation transAnimation = new TranslateAnimation(
                                isEntering ? xDelta : 0, isEntering ? 0 : xDelta,
                                isEntering ? yDelta : 0, isEntering ? 0 : yDelta);
                        AlphaAnimation alphaAnimation = new AlphaAnimation(alphaFrom, alphaTo);
                        // One fade instance is started on both the triangle and the background,
                        // and its listener manages the background's visibility.
                        AlphaAnimation alphaAnimationBg = new AlphaAnimation(alphaFrom, alphaTo);
                        alphaAnimationBg.setDuration(EMOTION_GUIDE_ANIMATION_DURATION);
                        alphaAnimationBg.setFillAfter(true);
                        alphaAnimationBg.setAnimationListener(getEndAnimationListenerForEmotionGuide(emotionBackground, isEntering));

                        AnimationSet animationSet = new AnimationSet(true);
                        animationSet.addAnimation(scaleAnimation);
                        animationSet.addAnimation(transAnimation);
                        animationSet.addAnimation(alphaAnimation);
                        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
                        animationSet.setFillAfter(true);
                        animationSet.setDuration(EMOTION_GUIDE_ANIMATION_DURATION);
                        animationSet.setAnimationListener(getEndAnimationListenerForEmotionGuide(emotionLayout, isEntering));

                        emotionTriangle.startAnimation(alphaAnimationBg);
                        emotionBackground.startAnimation(alphaAnimationBg);
                        emotionLayout.startAnimation(animationSet);
                    }
                });
            }
        }, true);
    }

    /**
     * At the start it flags the animation and shows the view and the triangle so they are visible
     * while fading; at the end it sets their final visibility, drops the filled-after animation
     * and records whether the guide is now open. Both the background and the guide carry one of
     * these, so each clears the flag when it finishes.
     */
    private EndAnimationListener getEndAnimationListenerForEmotionGuide(final View v, final boolean isEnterAnimation) {
        return new EndAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
                v.setVisibility(View.VISIBLE);
                emotionTriangle.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(isEnterAnimation ? View.VISIBLE : View.GONE);
                emotionTriangle.setVisibility(isEnterAnimation ? View.VISIBLE : View.GONE);
                v.clearAnimation();
                animating = false;
                emotionGuide = isEnterAnimation;
            }
        };
    }

    /**
     * Looks up the guide views, so onClickEmotion can work only after this has run. Both are
     * lifted above the bottom bar by the margin dimension plus the bar's height minus the guide
     * button's top; for example a 200-tall bar with the button at 40 adds 160. The triangle keeps
     * its right margin, and both params are edited in place.
     */
    private void updateEmotionGuide() {
        emotionLayout = owner.findViewById(R.id.camera_emotion_layout);
        emotionTriangle = owner.findViewById(R.id.camera_emotion_triangle);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) emotionLayout.getLayoutParams();
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) emotionTriangle.getLayoutParams();
        int emotionLayoutBottom = owner.findViewById(R.id.camera_bottom_layout).getHeight() -
            owner.findViewById(R.id.camera_emotion_guide_button).getTop();
        lp.setMargins(0, 0, 0, (int) owner.getResources().getDimension(R.dimen.take_emotion_guide_bottom_margin) + emotionLayoutBottom);
        lp1.setMargins(0, 0, lp1.rightMargin, (int) owner.getResources().getDimension(R.dimen.take_emotion_guide_bottom_margin) + emotionLayoutBottom);
    }

	/**
	 * Portrait keeps the given bitmap; otherwise the previous preview is released first and a copy
	 * rotated -90 degrees about its center takes its place, after which the input is recycled
	 * because a copy now exists. The image is set on the UI thread, so this may be called from
	 * another thread.
	 */
	public void setPreviewBitmap(Bitmap pictureBitmap) {
		if (OrientationType.getType() == OrientationType.PORTRAIT) {
			previewBitmap = pictureBitmap;
		} else {
			releasePreviewBitmap();
			Matrix m = new Matrix();
			m.postRotate(-90, pictureBitmap.getWidth() / 2, pictureBitmap.getHeight() / 2);
			previewBitmap = Bitmap.createBitmap(pictureBitmap, 0, 0, 
					pictureBitmap.getWidth(), pictureBitmap.getHeight(), m, true);
		}

		if (previewBitmap != pictureBitmap) {
			BitmapRecycler.recycleSafely(pictureBitmap);
		}
		owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                previewImageView.setImageBitmap(previewBitmap);
            }
        });
	}

	/**
	 * Only landscape previews are owned copies, so portrait does nothing here. The current bitmap
	 * is captured before setPreviewBitmap replaces the field, and the view is cleared before the
	 * bitmap is recycled so it never draws a recycled bitmap.
	 */
	private void releasePreviewBitmap() {
		if (OrientationType.getType() != OrientationType.PORTRAIT) {
			final Bitmap releasedBitmap = previewBitmap;
			owner.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					previewImageView.setImageBitmap(null);
					BitmapRecycler.recycleSafely(releasedBitmap);
				}
			});
		}
	}

	/**
	 * Copies the live surface's size and position into the preview's params so the still image
	 * covers exactly where the live picture was, then shows previewBitmap, which must already be
	 * set.
	 */
	private void replacePreview() {
		FrameLayout.LayoutParams lp = 
				(FrameLayout.LayoutParams) previewImageView.getLayoutParams();
		lp.width = surfaceView.getWidth();
		lp.height = surfaceView.getHeight();
		lp.topMargin = surfaceView.getTop();
		lp.leftMargin = surfaceView.getLeft();
		previewImageView.setVisibility(View.VISIBLE);
		previewImageView.setImageBitmap(previewBitmap);
	}

	private void initFlashButtons() {
		flashAutoButton = (ImageButton) owner.findViewById(R.id.camera_flash_auto_button);
		flashOnButton = (ImageButton) owner.findViewById(R.id.camera_flash_on_button);
		flashOffButton = (ImageButton) owner.findViewById(R.id.camera_flash_off_button);
		flashTorchButton = (ImageButton) owner.findViewById(R.id.camera_flash_torch_button);
		
		setOnFlashClickListener(flashAutoButton, FlashType.AUTO);
		setOnFlashClickListener(flashOnButton, FlashType.ON);
		setOnFlashClickListener(flashOffButton, FlashType.OFF);
		setOnFlashClickListener(flashTorchButton, FlashType.TORCH);
	}

	/**
	 * A choice reports its code, applies the flash type through the controller, closes its picker
	 * by hiding the button's parent and refreshes the flash button icon.
	 */
	private void setOnFlashClickListener(View v, final FlashType flashType) {
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    NStatHelper.sendEvent(NSTAT_TAK, flashType.nstatCode);
				controller.setFlashType(flashType);
				((View) v.getParent()).setVisibility(View.GONE);
				updateFlashBtn();
			}
		});
	}
	
	private void initTimerButtons() {
		View timerOffButton = owner.findViewById(R.id.camera_timer_off_button);
		View timer2Button = owner.findViewById(R.id.camera_timer_2_button);
		View timer5Button = owner.findViewById(R.id.camera_timer_5_button);
		View timer10Button = owner.findViewById(R.id.camera_timer_10_button);
		View timer30Button = owner.findViewById(R.id.camera_timer_30_button);
		
		setOnTimerClickListener(timerOffButton, TimerType.SEC_OFF);
		setOnTimerClickListener(timer2Button, TimerType.SEC_2);
		setOnTimerClickListener(timer5Button, TimerType.SEC_5);
		setOnTimerClickListener(timer10Button, TimerType.SEC_10);
		setOnTimerClickListener(timer30Button, TimerType.SEC_30);
	}

	/**
	 * A timer choice is applied and its picker closed only while the preview is ready; otherwise
	 * the picker stays open, though the event is still sent.
	 */
	private void setOnTimerClickListener(View v, final TimerType timerType) {
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                NStatHelper.sendEvent(NSTAT_TAK, timerType.nstatCode);
				if (model.isReadyToPreview()) {
					controller.setTimerType(timerType);
					((View) v.getParent()).setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Shutter taps before the preview is ready do nothing.
	 */
	private void onClickShutter() {
		if (model.isReadyToPreview()) {
			controller.takePicture();
		}
	}

	private CameraModel model;
	private HardwareCameraController cameraController;
	private StickerSet stickerSet;
	private Bundle savedInstanceState;

    private View emotionLayout;
    private View emotionTriangle;
    private AnimationButton emotionButton;

    private View confirmButtonsView;
	private View confirmOkButton;
	
	private HorizontalListView headShotListView;
	private HeadShotListAdapter headShotListAdapter;	
	private View userMaskLayout; 
	private HeadShotMaskView headShotMaskView;

    /**
     * Sizes the surface so the preview's shorter side fills the view's shorter side, then places
     * it. Example: a 720-wide view and a 640x480 preview give zoom 1.5 and a new height of 960. If
     * that fits the center area, half the slack goes to each bar; if it fits below the top bar it
     * starts under that bar; otherwise the current margin stays. Zero or null sizes are ignored.
     */
    public void updatePreviewSize(PictureSize size) {
        if (size == null || size.width == 0 || size.height == 0) {
            return;
        }

        int topHeight;
        int bottomHeight;
        float topMargin;

        int surfaceNewHeight = 0;
        int minViewSize = Math.min(surfaceView.getWidth(), surfaceView.getHeight());
        int minPreviewSize = Math.min(size.width, size.height);
        int maxPreviewSize = Math.max(size.width, size.height);
        float zoomRatio = (float) minViewSize / (float) minPreviewSize; 
        surfaceNewHeight = (int) (maxPreviewSize * zoomRatio);

        topHeight = topLayout.getHeight();
        bottomHeight = bottomLayout.getHeight();

        int centerPreviewHeight = centerPreviewLayout.getHeight();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // Example: a center of 1000 and a surface of 960 give 20 extra pixels to each bar, and the
        // surface starts below the enlarged top bar.
        if (surfaceNewHeight <= centerPreviewHeight) {
            int topAndBottomHeight = (centerPreviewHeight - surfaceNewHeight) / 2;
            RelativeLayout.LayoutParams topLp = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
            topLp.height = (int) (topHeight + topAndBottomHeight);

            topLayout.setLayoutParams(topLp);
            RelativeLayout.LayoutParams bottomLp = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
            bottomLp.height = (int) (bottomHeight + topAndBottomHeight);
            bottomLayout.setLayoutParams(bottomLp);
            topMargin = topHeight + topAndBottomHeight;
        } else if (surfaceNewHeight < topHeight + centerPreviewHeight) {
            topMargin = topHeight;
        } else {
            // Too tall for either placement, so the current offset along the vertical axis is
            // kept.
            topMargin = isLandscapeSurface() ? params.leftMargin : params.topMargin;
        }

        surfaceNewHeight = adjustSurfaceHeight(owner, surfaceNewHeight, isLandscapeSurface());
        // In forced landscape the surface's height in portrait terms is the view's width and its
        // top offset is the left margin.
        if (isLandscapeSurface() == false) {
            params.height = surfaceNewHeight;
            params.setMargins(0, (int) topMargin, 0, 0);
        } else {
            params.width = surfaceNewHeight;
            params.setMargins((int) topMargin, 0, 0, 0);
        }

        updateSurfaceLayoutParameters(params);
        updateMaskView(topMargin);
        updateEmotionGuide();
    }

	/**
	 * The surface and the still preview share one params object, so later in-place edits keep both
	 * aligned.
	 */
	private void updateSurfaceLayoutParameters(FrameLayout.LayoutParams lp) {
		surfaceView.setLayoutParams(lp);
		previewImageView.setLayoutParams(lp);
	}

    /**
     * Only forced landscape needs the upper and lower bands. The space between the bars, screen
     * width minus both bar heights, is split so each band gets half of what exceeds the screen
     * height. Example: width 1920 with bars 200 and 300 gives 1420, a height of 1080 gives bands
     * of 170, and the lower band starts at 1250. Passing 0 to addRule drops the anchor rule so
     * height and margin decide placement.
     */
    private void updateMaskView(float topMargin) {
        if (isLandscapeSurface() == false) {
            return;
        }

        Size screenSize = ScreenSizeHelper.getScreenSize(owner);
        int landscapeMaskHeight = screenSize.width - getTopHeight() - getBottomHeight();
        int userMaskLandscapeHeight = (int) ((landscapeMaskHeight - screenSize.height) / 2.0f);

        View upperMaskView = owner.findViewById(R.id.camera_user_mask_upper);
        View lowerMaskView = owner.findViewById(R.id.camera_user_mask_lower);
        RelativeLayout.LayoutParams params =
            (RelativeLayout.LayoutParams) upperMaskView.getLayoutParams();
        params.height = userMaskLandscapeHeight;
        params.addRule(RelativeLayout.ABOVE, 0);
        upperMaskView.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) lowerMaskView.getLayoutParams();
        params.height = userMaskLandscapeHeight;
        params.topMargin = landscapeMaskHeight - userMaskLandscapeHeight;
        params.addRule(RelativeLayout.BELOW, 0);
        lowerMaskView.setLayoutParams(params);
    }
	
    /**
     * Below API 13 the result is the smaller of the requested size and the screen height, or the
     * screen width for landscape; for example 1400 against a 1280 screen becomes 1280. Later
     * versions return it unchanged.
     */
    private static int adjustSurfaceHeight(Activity activity, int surfaceNewHeight, boolean isLandScapePreview) {
	    if (Build.VERSION.SDK_INT < 13) {
            // on older platforms the surface must not be taller than the screen
	        int surfaceSize = surfaceNewHeight;
	        int rawHeight = !isLandScapePreview ?
	                ScreenSizeHelper.getScreenSize(activity).height :
	                ScreenSizeHelper.getScreenSize(activity).width;
	        surfaceNewHeight = rawHeight < surfaceSize ? rawHeight : surfaceSize;
	    }
	    return surfaceNewHeight;
    }

	/**
	 * Only the forced landscape type flips the surface axes; every other orientation type is
	 * handled as portrait by this method's callers.
	 */
	private boolean isLandscapeSurface() {
		return OrientationType.getType() == OrientationType.FORCE_LANDSCAPE;
	}

	/**
	 * Refreshes the flash, timer and switch buttons from the model and enables the top buttons and
	 * shutter only while the preview is ready.
	 */
	public void updateModelDependentUI() {
		updateFlashBtn();
		updateTimerBtn();
		updateSwitchCameraBtn();
		setBtnEnabled(model.isReadyToPreview());
	}

	/**
	 * Hides the switch button and the view just before it in the same parent, which needs the
	 * switch button not to be the first child. Without switching, the timer button gets the end
	 * margin from resources instead.
	 */
	private void updateSwitchCameraBtn() {
		int visibility = (model.canSwitchCamera()) ? View.VISIBLE : View.GONE;
		if (model.canSwitchCamera() == false) {
			LinearLayout.LayoutParams params 
				= (LinearLayout.LayoutParams) timerButton.getLayoutParams();
			params.rightMargin = (int) owner.getResources().getDimension(R.dimen.take_top_Layout_button_right_margin);
        }

		ViewGroup parent = (ViewGroup) switchCameraButton.getParent();
		int index = parent.indexOfChild(switchCameraButton);
		parent.getChildAt(index - 1).setVisibility(visibility);
		switchCameraButton.setVisibility(visibility);
	}

	/**
	 * The flash button and the view just after it are shown or hidden together, which needs the
	 * flash button not to be the last child. When flash is supported, the picker lists only
	 * supported types and the icon follows the last valid choice, staying unchanged when there is
	 * none.
	 */
	private void updateFlashBtn() {		
		ViewGroup parent = (ViewGroup) flashButton.getParent();
		int index = parent.indexOfChild(flashButton);
		
		if (model.isFlashSupported() == false) {
			parent.getChildAt(index + 1).setVisibility(View.GONE);
			flashButton.setVisibility(View.GONE);			
		} else {
			parent.getChildAt(index + 1).setVisibility(View.VISIBLE);
			flashButton.setVisibility(View.VISIBLE);

			ArrayList<FlashType> orderedSupportedFlashList = model.getOrderedSupportedFlashTypes();
			updateFlashListUI(orderedSupportedFlashList);
			
			FlashType lastSelected = model.getVaildLastSelectedFlashType();
			if (lastSelected != null) {
				flashButton.setImageResource(lastSelected.btnDrawable);
			}
		}
	}

	private void updateFlashListUI(ArrayList<FlashType> orderedSupportedFlashList) {
		// Every flash type's list entry is visible exactly when the model's supported list
		// contains it.
		for (FlashType type : FlashType.values()) {
			if (orderedSupportedFlashList.contains(type)) {
				owner.findViewById(type.listBtnId).setVisibility(View.VISIBLE);	
			} else {
				owner.findViewById(type.listBtnId).setVisibility(View.GONE);	
			}
		}
	}

	private boolean hideSelectionViewIfVisible(View selectionView) {
		if (selectionView.getVisibility() == View.VISIBLE) {
			selectionView.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	/**
	 * Non-short-circuit OR so both pickers are always closed; the result is true when either one
	 * was open.
	 */
	public boolean hideAllSelectionViewIfVisible() {
		boolean result = hideSelectionViewIfVisible(flashButtonListView);
		result |= hideSelectionViewIfVisible(timerButtonListView);
		return result;
	}

	private void setButtonsVisibility(int visibility) {
		flashButton.setVisibility(visibility);
		timerButton.setVisibility(visibility);
		switchCameraButton.setVisibility(visibility);
	}
	
	private OnClickListener confirmBtnClickListener;

    /**
     * The confirm mask appears at full alpha once its image loads. Pickers and the detection label
     * are cleared, the still image replaces the surface, the top buttons are hidden yet enabled,
     * and the confirm bar slides in.
     */
    public void onCompleteTakePicture() {
        previewImageView.setBackgroundColor(Color.parseColor(PREVIEW_BACKGROUND_COLOR));
        SelfieImageLoader.displayResourceImage("take_user_mask",
                owner.findViewById(R.id.camera_user_mask),
                new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setMaskLayoutAlpha(CONFIRM_ALPHA);
            }
        }, false);
        hideAllSelectionViewIfVisible();
        setFaceDetectionTextVisibility(false);
        replacePreview();
        setButtonsVisibility(View.GONE);
        setBtnEnabled(true);
        startBottomAnimation(true);
    }
	
	/**
	 * Slides the shutter bar back, hides the still image, returns the mask to the failure alpha,
	 * reopens the camera through the controller, resets the timer to off and releases any owned
	 * preview copy.
	 */
	public void backToTakeScreen() {
		startBottomAnimation(false);
		setButtonsVisibility(View.VISIBLE);
		previewImageView.setVisibility(View.GONE);
		setMaskLayoutAlpha(FAILURE_ALPHA);
		controller.open(-1, false);
		controller.setTimerType(TimerType.SEC_OFF);
		releasePreviewBitmap();
	}

	/**
	 * Hides the label on any false call but only sets it visible when it isn't already, so a
	 * repeated true does nothing.
	 */
	public void setFaceDetectionTextVisibility(boolean isVisible) {
        View view = owner.findViewById(R.id.camera_face_detection_text);
		if (isVisible == false || view.getVisibility() != View.VISIBLE) {
            view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
	}
	
	/**
	 * Swaps the mask image for the success or failure one, and only once it has loaded updates the
	 * label's text, icon and color and the mask alpha, so the label and mask change together.
	 */
	public void setCameraFaceDetectionState(final boolean success) {
		final TextView tv = (TextView) owner.findViewById(R.id.camera_face_detection_text);
        final Resources resources = owner.getResources();
		final int icon = success ? R.drawable.take_icon_success : R.drawable.take_icon_failure;
		final String text = success ? resources.getString(R.string.camera_detect_success) : resources.getString(R.string.camera_detect_fail);
		final int color = success ? 0xff3faa45 : 0xffdf2d04;
		final String maskName = success ? "take_user_mask" : "take_user_fail_mask"; 
		SelfieImageLoader.displayResourceImage(maskName, 
                owner.findViewById(R.id.camera_user_mask), 
                new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                tv.setTextColor(color);
                tv.setText(text);
                tv.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
                setMaskLayoutAlpha(success ? DETECT_ALPHA : FAILURE_ALPHA);
            }
        }, false);		
	}
	
    /**
     * Spins the view about its center and, when done, swaps in the fail circle drawable; the view
     * must be an ImageView for the cast at the end.
     */
    private void startRotateAnimation(final View view, float from, float to, long duration) {
        Animation animation = new RotateAnimation(
                from, to,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(duration);
        animation.setAnimationListener(new EndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                ((ImageView) view).setImageResource(R.drawable.take_confirm_fail_circle);
            }
        });
        view.startAnimation(animation);
    }
    
    /**
     * Face matching is done by the preview view; the listener is told when that animation ends.
     */
    public void moveTakenPreview(FaceDetector.Face face, float faceDetectScale,
            RectF sourceRect, RectF targetRect,
            EndAnimationListener animationListener) {
        previewImageView.animateFaceMatching(face, faceDetectScale, sourceRect, targetRect, animationListener);
    }

	public CameraTakenPreview getPreviewImageView() {
        return previewImageView;
    }
	
	public void setHeadShotPath(Path path, RectF rectInScreen) {
        headShotMaskView.setHeadShotPath(path, rectInScreen);
    } 
	
	public HeadShotMaskView getHeadShotMaskView() {
        return headShotMaskView;
    }
	
	/**
	 * Skipped only when entering while the list is already visible. The list slides by its own
	 * height: entering from one height below to its place, leaving the other way, and the bottom
	 * bar is raised above its siblings first. Fills hold the start and end positions, and a
	 * leaving list ends invisible so it keeps its space.
	 */
	public void startHeadShotLayoutAnimation(final boolean enter) {
        if (!(headShotListView.getVisibility() == View.VISIBLE && enter)) {
            bottomLayout.bringToFront();
            float from = enter ? 1.f : 0.f;
            float to = enter ? 0.f : 1.f;
            Animation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, 0.f,
                    Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to);
            animation.setDuration(HEADSHOT_LAYOUT_ANIMATION_DURATION);
            animation.setFillBefore(true);
            animation.setFillAfter(true);
            animation.setAnimationListener(new EndAnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    headShotListView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    headShotListView.setVisibility(enter ? View.VISIBLE : View.INVISIBLE);
                }
            });
            headShotListView.startAnimation(animation);
        }
    }

	/**
	 * Saves the surface size in the frame of getSurfaceSize, both surface margins and the two bar
	 * heights, which are the values restoreFromSavedInstanceState reads back.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(KEY_SURFACE_SIZE, getSurfaceSize());

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
		outState.putInt(KEY_SURFACE_PARAM_LEFT_MARGIN, lp.leftMargin);
		outState.putInt(KEY_SURFACE_PARAM_TOP_MARGIN, lp.topMargin);
        outState.putInt(KEY_TOP_HEIGHT, getTopHeight());
        outState.putInt(KEY_BOTTOM_HEIGHT, getBottomHeight());
	}
	
	public void onRestoreInstanceState(Bundle outState) {
	    
	}

	public void setOnConfirmBtnClickListener(OnClickListener confirmBtnClickListener) {
		this.confirmBtnClickListener = confirmBtnClickListener;
	}
	
	/**
	 * Package-visible; stays 0 until onResume reads the stored position and is updated on every
	 * selection.
	 */
	int lastSelectedHeadShotPosition = 0;

	private LogObject LOG = new LogObject("CameraController");
	
	/**
	 * Reused by each emotion animation; filled by getGlobalVisibleRect and then reshaped into the
	 * small end box.
	 */
	private Rect beginRect = new Rect();
	private Rect endRect = new Rect();
	/**
	 * animating blocks onClickEmotion during an enter or exit; emotionGuide is true while the
	 * guide is open and gates the background tap.
	 */
	private boolean animating = false;
	private boolean emotionGuide = false;
}
