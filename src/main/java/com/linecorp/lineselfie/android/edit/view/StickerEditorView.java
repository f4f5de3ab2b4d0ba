/*
 * Binds the sticker editing screen's views from the owning activity and switches them between
 * browsing and edit mode. The constructor looks up the views, wires the sticker view pager, makes
 * the center area square and attaches the button and balloon-list listeners. setController must
 * run before any listener fires or onLoadComplete is called, since those dereference the
 * controller. Page swipes, button taps and balloon choices are forwarded to the controller, which
 * calls back here to show or hide the trash area, toggle edit-mode views and enable buttons. The
 * animating flag, trashAreaShown and the static centerRect are the state shared between these
 * paths.
 */
package com.linecorp.lineselfie.android.edit.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.StickerEditActivity;
import com.linecorp.lineselfie.android.adapter.StickerEditViewPagerAdapter;
import com.linecorp.lineselfie.android.common.graphics.PointF;
import com.linecorp.lineselfie.android.common.graphics.Size;
import com.linecorp.lineselfie.android.edit.controller.StickerEditController;
import com.linecorp.lineselfie.android.edit.model.StickerEditModel;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.edit.stamp.StampController;
import com.linecorp.lineselfie.android.edit.sticker.StickerView;
import com.linecorp.lineselfie.android.gallery.controller.GalleryLoader;
import com.linecorp.lineselfie.android.helper.BitmapRecycler;
import com.linecorp.lineselfie.android.helper.BlurHelper;
import com.linecorp.lineselfie.android.helper.CustomToastHelper;
import com.linecorp.lineselfie.android.helper.EndAnimationListener;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;
import com.linecorp.lineselfie.android.helper.ScreenSizeHelper;
import com.linecorp.lineselfie.android.helper.utils.SharingUtils;
import com.linecorp.lineselfie.android.model.BalloonItem;
import com.linecorp.lineselfie.android.nstat.NStatHelper;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;
import com.linecorp.lineselfie.android.widget.AnimationButton;
import com.linecorp.lineselfie.android.widget.AnimationTextButton;
import com.linecorp.lineselfie.android.widget.FaceFocusView;
import com.linecorp.lineselfie.android.widget.HorizontalListView;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class StickerEditorView {

	/**
	 * Area code sent with statistics events from the done button and the balloon list; the other
	 * events use the activity's own area code.
	 */
	public static final String NCLICK_AREA_CODE_STE = "ste";

	/**
	 * Slide duration in milliseconds, also reused as the start offset of entering animations so
	 * that they begin only after the leaving view has slid away.
	 */
	private static final long BOTTOM_ANIMATION_DURATION = 300;
	/**
	 * Delay in milliseconds before the sticker view's visibility is applied once the pager has
	 * been shown.
	 */
	private static final long STICKER_VIEW_VANISH_DELAY = 100;

	private static final int DELETE_ANIM_DURATION = 300;

	public static enum ToggleEditModeType {
		INTO_EDITMODE, OUT_FROM_EDITMODE
	};

	private StickerEditController controller;

	private Activity owner;

	private StickerEditModel model;

	private HorizontalListView listView;

	private BalloonListAdapter adapter;

	private TextView titleIndexView;

	private ImageView favoriteButton;

	private View topLayoutBgView;

	private View centerLayout;

	private View trashBgView;

	private ImageView trashBlurView;

	private TextView trashTextView;

	private ImageView trashButton;

	private View trashButtonLayout;

	private View bottomButtonLayout;

	private View balloonSelectionLayout;

	private StickerView stickerView;

	private AnimationTextButton editButton;

	private AnimationTextButton doneButton;

	private ViewPager stickerEditViewPager;

	private StickerEditViewPagerAdapter stickerEditViewPagerAdapter;

	/**
	 * Set true by toggleEditModeViews and cleared when an entering bottom animation ends, or at
	 * once below API 11; the done button ignores taps while it is true.
	 */
	public boolean animating = false;

	/**
	 * Static, so every instance and static caller shares one square screen area under the top bar;
	 * updateCenterRect rewrites it and getCenterRect hands out this same object.
	 */
	private static Rect centerRect = new Rect();

	/**
	 * Lazily computed in isInTrashArea; zero means it has not been computed yet.
	 */
	private int trashBtnTop;

	/**
	 * Guards showTrashArea and hideTrashArea against repeats and lets the blur task notice that
	 * the area was hidden while it was working.
	 */
	private AtomicBoolean trashAreaShown = new AtomicBoolean(false);

	private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			// A swipe logs an event, makes the new page the controller's current sticker, updates
			// the "n / total" title and plays a sound.
			NStatHelper.sendEvent(((StickerEditActivity) owner).getNStatAreaCode(), "stickerswipe");
			controller.setCurrentSticker(position, model.getStickerInfoByPosition(position));
			updateTitleIndex(position);
			SoundEffectManager.playSound(SoundEffectManager.SoundType.MOVE);
		}
	};

	private int editScreenCount;

	/**
	 * initViews must run first because initViewPagers updates titleIndexView. No controller exists
	 * yet, so setController has to follow before user input or onLoadComplete.
	 */
	public StickerEditorView(Activity owner, StickerEditModel model, int cursorPosition, int editScreenCount) {
		this.owner = owner;
		this.model = model;
		this.editScreenCount = editScreenCount;
		initViews();
		initViewPagers(cursorPosition);
		initCenterViewSize();
		initButtons();
		initBalloonListView();
		initAnimationButtons();
	}

	/**
	 * Makes each of the five bottom sharing buttons invalidate fully while animating.
	 */
	private void initAnimationButtons() {
		((AnimationButton) owner.findViewById(R.id.edit_bottom_save_imagebutton)).setInvalidateAll(true);
		((AnimationButton) owner.findViewById(R.id.edit_bottom_send_to_line_imagebutton)).setInvalidateAll(true);
		((AnimationButton) owner.findViewById(R.id.edit_bottom_share_imagebutton)).setInvalidateAll(true);
		((AnimationButton) owner.findViewById(R.id.edit_bottom_facebook_imagebutton)).setInvalidateAll(true);
		((AnimationButton) owner.findViewById(R.id.edit_bottom_instagram_imagebutton)).setInvalidateAll(true);
	}

	public boolean isStickerViewPagerAndStickerViewShown() {
		return stickerView.isShown() && stickerEditViewPager.isShown();
	}

	/**
	 * The pager starts GONE and gets its adapter only in onLoadComplete; the model receives the
	 * adapter as its pager listener so that model changes reach the pages.
	 */
	private void initViewPagers(int cursorPosition) {
		stickerEditViewPager = (ViewPager) owner.findViewById(R.id.edit_sticker_view_pager);
		stickerEditViewPager.setVisibility(View.GONE);

		stickerEditViewPagerAdapter = new StickerEditViewPagerAdapter(owner, model,
				(StickerViewPager) (stickerEditViewPager), this);
		model.setPagerListener(stickerEditViewPagerAdapter);
		stickerEditViewPager.setOnPageChangeListener(pageChangeListener);

		updateTitleIndex(cursorPosition);
	}

	/**
	 * True only when the edit screen count is exactly 3, 7 or 10.
	 */
	public boolean needToShowFaceRectOnPager() {
		return editScreenCount == 3
				|| editScreenCount == 7
				|| editScreenCount == 10;
	}

	/**
	 * Hands the sticker view to the face focus view and redraws it, without changing its
	 * visibility; hideFaceRectOnPager is what sets it GONE.
	 */
	public void showFaceRectOnPager() {
		if (needToShowFaceRectOnPager()) {
			FaceFocusView faceFocusView = ((FaceFocusView) owner.findViewById(R.id.face_focus_view));
			faceFocusView.setStickerView(stickerView);
			faceFocusView.invalidate();
		}
	}

	public void hideFaceRectOnPager() {
		((FaceFocusView) owner.findViewById(R.id.face_focus_view)).setVisibility(View.GONE);
	}

	/**
	 * Converts the zero-based position to one-based text, so position 0 of 5 stickers shows "1 /
	 * 5".
	 */
	private void updateTitleIndex(int location) {
		int size = model.getCount();
		titleIndexView.setText((location + 1) + " / " + size);
	}

	/**
	 * Stores the controller and passes it to the pager adapter.
	 */
	public void setController(StickerEditController controller, int cursorPosition) {
		this.controller = controller;
		stickerEditViewPagerAdapter.setController(controller);
	}

	public static Rect getCenterRect() {
		return centerRect;
	}

	/**
	 * The trash and done buttons start disabled, and the trash label starts as the drag prompt.
	 */
	private void initViews() {
		topLayoutBgView = owner.findViewById(R.id.edit_top_layout_guideline);
		centerLayout = owner.findViewById(R.id.edit_center_layout);

		trashBgView = owner.findViewById(R.id.edit_delete_layout);
		trashBlurView = (ImageView) owner.findViewById(R.id.edit_delete_bg);
		trashTextView = (TextView) owner.findViewById(R.id.edit_delete_text);
		trashButtonLayout = owner.findViewById(R.id.edit_delete_button_layout);

		bottomButtonLayout = owner.findViewById(R.id.edit_bottom_button_layout);
		balloonSelectionLayout = owner.findViewById(R.id.edit_balloon_selection_layout);

		editButton = (AnimationTextButton) owner.findViewById(R.id.edit_start_button);
		doneButton = (AnimationTextButton) owner.findViewById(R.id.edit_done_button);

		trashButton = (ImageView) owner.findViewById(R.id.edit_delete_button);

		titleIndexView = (TextView) owner.findViewById(R.id.edit_index_text);

		favoriteButton = (ImageView) owner.findViewById(R.id.edit_favorite_button);

		stickerView = (StickerView) owner.findViewById(R.id.edit_sticker_layout);

		// trash/edit end button setting.
		setTrashButtonEnabled(false);
		setTrashText(false);
		setEditDoneButtonEnabled(false);
	}

	public void setEditStartButtonEnabled(boolean enabled) {
		editButton.setEnabled(enabled);
	}

	public void setEditDoneButtonEnabled(boolean enabled) {
		doneButton.setEnabled(enabled);
	}

	/**
	 * The done button is enabled only when the controller reports a modification.
	 */
	public void setEditEndButtonsEnabled() {
		setEditDoneButtonEnabled(controller.isModified());
	}

	public void setEditEndButtonsEnabled(boolean enabled) {
		setEditDoneButtonEnabled(enabled);
	}

	public StickerView getStickerView() {
		return stickerView;
	}

	/**
	 * The pager uses INVISIBLE rather than GONE so that it keeps its layout. When the pager is
	 * shown, the sticker view change and re-enabling touch wait 100 ms on a Handler for the
	 * calling thread's looper. Otherwise the change is immediate and the touch-ignore flag is left
	 * as it is.
	 */
	public void setStickerEditViewVisibility(final boolean showStickerView, boolean showViewPager) {
		stickerEditViewPager.setVisibility(showViewPager ? View.VISIBLE : View.INVISIBLE);

		if (showViewPager) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setStickerViewVisibility(showStickerView ? View.VISIBLE : View.INVISIBLE);
					controller.setIgnoreTouchEvent(false);
				}
			}, STICKER_VIEW_VANISH_DELAY);
		} else {
			setStickerViewVisibility(showStickerView ? View.VISIBLE : View.INVISIBLE);
		}

	}

	/**
	 * Sets the center layout's height to the screen width to make it square; on a 1080-pixel-wide
	 * screen it becomes 1080 high.
	 */
	private void initCenterViewSize() {
		Size screenSize = ScreenSizeHelper.getScreenSize(owner);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) centerLayout.getLayoutParams();
		params.height = screenSize.width;
		centerLayout.setLayoutParams(params);
		updateCenterRect(owner);
	}

	/**
	 * The rect spans the screen width and starts under the top bar. For example, width 1080 and
	 * bar height 150 give (0, 150, 1080, 1230).
	 */
	public static void updateCenterRect(Activity owner) {
		Size screenSize = ScreenSizeHelper.getScreenSize(owner);
		int topLayoutHeight = owner.getResources().getDimensionPixelSize(R.dimen.edit_top_layout_height);
		centerRect.set(0, topLayoutHeight, screenSize.width, screenSize.width + topLayoutHeight);
	}

	private void initButtons() {

		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The null check only protects the stickerId lookup; onEditStart below still needs
				// a controller.
				String stickerId = null;
				if (controller != null) {
					stickerId = controller.getStickerId();
				}
				NStatHelper
						.sendEvent(((StickerEditActivity) owner).getNStatAreaCode(), "editbutton",
								stickerId);
				controller.onEditStart();

				SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps are ignored while the button is disabled, while a mode toggle is animating,
				// or while text input is active.
				if (!doneButton.isEnabled()) {
					return;
				}

				if (animating) {
					return;
				}

				if (model.getCurrentTextInputMode() != StickerEditModel.TextInputMode.DEACTIVATED) {
					return;
				}

				BalloonItem balloonItem = adapter.getSelectedItem();
				NStatHelper.sendEvent(NCLICK_AREA_CODE_STE, "donebutton",
						balloonItem != null ? balloonItem.balloonId : null);
				controller.saveStickerInfo();
				SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
			}
		});

		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onFavoriteButtonClick();
			}
		});

		// Hides the Facebook and Instagram buttons when their apps are not installed.
		updateBottomButtonsVisibility();

	}

	public void updateBottomButtonsVisibility() {
		owner.findViewById(R.id.edit_bottom_facebook_imagebutton).setVisibility(
				SharingUtils.ShareAppType.FACEBOOK.isInstalledApp(owner) ? View.VISIBLE : View.GONE);

		owner.findViewById(R.id.edit_bottom_instagram_imagebutton).setVisibility(
				SharingUtils.ShareAppType.INSTAGRAM.isInstalledApp(owner) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Entering edit mode hides the browsing views and shows the sticker view, the done button and
	 * the top guide. The balloon list slides in while the bottom buttons slide out, and leaving
	 * edit mode does the reverse. animating stays true until the entering slide ends.
	 */
	public void toggleEditModeViews(final ToggleEditModeType type) {
		final boolean editMode = type == ToggleEditModeType.INTO_EDITMODE ? true : false;
		final int stickerViewVisibility = type == ToggleEditModeType.INTO_EDITMODE ? View.VISIBLE : View.GONE;
		final int otherViewVisibility = type == ToggleEditModeType.INTO_EDITMODE ? View.GONE : View.VISIBLE;

		editButton.setVisibility(otherViewVisibility);
		favoriteButton.setVisibility(otherViewVisibility);
		stickerEditViewPager.setVisibility(otherViewVisibility);
		titleIndexView.setVisibility(otherViewVisibility);
		setStickerViewVisibility(stickerViewVisibility);

		doneButton.setVisibility(stickerViewVisibility);
		topLayoutBgView.setVisibility(stickerViewVisibility);

		if (stickerViewVisibility == View.VISIBLE) {
			centerLayout.setBackgroundResource(R.drawable.edit_img_sticker_guideline_btm);
			// Highlights the balloon the controller currently has selected.
			adapter.setSelectedItem(controller.getSelectedBalloon());
		} else {
			centerLayout.setBackgroundColor(Color.WHITE);
		}

		animating = true;
		startBottomAnimation(balloonSelectionLayout, editMode, new EndAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The background is switched only after the slide ends: white in edit mode,
				// transparent otherwise.
				balloonSelectionLayout.setBackgroundColor(editMode ? Color.WHITE : Color.TRANSPARENT);
			}
		});
		startBottomAnimation(bottomButtonLayout, !editMode, null);
	}

	/**
	 * Slides vertically by the parent's height. Entering moves from 1.0 (below) to 0, and leaving
	 * moves from 0 to 1.0. The target is made visible at the start and becomes GONE at the end if
	 * leaving; offset delays the start.
	 */
	public void startBottomAnimation(final View target, final boolean enter, final EndAnimationListener listener,
			long offset) {
		final Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, enter ? 1.0f : 0.0f,
				Animation.RELATIVE_TO_PARENT, enter ? 0.0f : 1.0f);

		animation.setDuration(BOTTOM_ANIMATION_DURATION);
		animation.setInterpolator(new OvershootInterpolator());
		// Applies the starting position during the start offset, so an entering view stays below
		// the screen while it waits.
		animation.setFillBefore(true);
		animation.setStartOffset(offset);

		animation.setAnimationListener(new EndAnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				target.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (enter) {
					// Only entering slides clear the flag, so a toggle counts as finished once the
					// incoming layout has arrived.
					StickerEditorView.this.animating = false;
				}
				if (listener != null) {
					listener.onAnimationEnd(animation);
				}
				target.setVisibility(enter ? View.VISIBLE : View.GONE);
			}
		});
		// Started through the view's message queue rather than directly from this call.
		target.post(new Runnable() {
			@Override
			public void run() {
				target.startAnimation(animation);
			}
		});
	}

	/**
	 * Below API 11 nothing animates: the flag is cleared, the listener gets a null animation and
	 * the final visibility is set at once. Otherwise entering views wait 300 ms for the leaving
	 * slide, and leaving views start immediately.
	 */
	public void startBottomAnimation(final View target, final boolean enter, final EndAnimationListener listener) {
		if (Build.VERSION.SDK_INT < 11) {
			animating = false;
			if (listener != null) {
				listener.onAnimationEnd(null);
			}
			target.setVisibility(enter ? View.VISIBLE : View.GONE);
			return;
		}

		startBottomAnimation(target, enter, listener, (enter ? BOTTOM_ANIMATION_DURATION : 0));
	}

	private void initBalloonListView() {
		listView = (HorizontalListView) owner.findViewById(R.id.edit_balloon_list);

		adapter = new BalloonListAdapter(owner);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!listView.isShown()) {
					return;
				}
				if (model.getCurrentTextInputMode() != StickerEditModel.TextInputMode.DEACTIVATED) {
					return;
				}

				BalloonListAdapter.ViewHolder vh = (BalloonListAdapter.ViewHolder) view.getTag();
				BalloonItem balloonItem = (BalloonItem) vh.imgView.getTag();
				NStatHelper.sendEvent(NCLICK_AREA_CODE_STE, "textballoonbutton",
						balloonItem.balloonId);
				SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
				adapter.setSelectedIndex(position);
				controller.onSelectBalloon(balloonItem);
			}
		});
	}

	/**
	 * get center coordinate with keyboard height.
	 * 
	 * @param keyboardHeight
	 *            if you don't want keyboard height, use keyboard Height as '0'
	 * @return coordinate value after apply keyboard height.
	 */
	public PointF getCenter(int keyboardHeight) {
		// The keyboard height is removed before halving; width 720, height 1000 and keyboard 400
		// give (360, 300).
		float xPos = stickerView.getWidth();
		float yPos = stickerView.getHeight() - keyboardHeight;

		return new PointF(xPos / 2, yPos / 2);
	}

	/**
	 * Acts only on the first call while the area is hidden: both trash views slide up from their
	 * own height and a blurred backdrop is started.
	 */
	public void showTrashArea() {
		if (!trashAreaShown.get()) {
			trashAreaShown.set(true);
			trashBgView.setVisibility(View.VISIBLE);
			trashButtonLayout.setVisibility(View.VISIBLE);
			blurTrashArea();
			Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
			anim.setDuration(DELETE_ANIM_DURATION);
			trashBgView.startAnimation(anim);
			trashButtonLayout.startAnimation(anim);
		}
	}

	/**
	 * Draws the balloon layout into a half-size RGB_565 bitmap, scaling the canvas by 0.5 so the
	 * whole layout fits, for example 1080x300 into 540x150, and then blurs it. trashAreaShown is
	 * rechecked before drawing, after blurring and in onResult. If the area was hidden meanwhile,
	 * the blurred bitmap is recycled instead of shown.
	 */
	private void blurTrashArea() {
		new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			Bitmap blurredBitmap;

			@Override
			public boolean executeExceptionSafely() throws Exception {
				if (trashAreaShown.get()) {
					int width = balloonSelectionLayout.getWidth();
					int height = balloonSelectionLayout.getHeight();
					if (width > 0 && height > 0) {
						Bitmap orgBitmap = Bitmap.createBitmap(width / 2, height / 2, Bitmap.Config.RGB_565);
						Canvas canvas = new Canvas(orgBitmap);
						canvas.scale(0.5f, 0.5f);
						balloonSelectionLayout.draw(canvas);
						blurredBitmap = BlurHelper.blur(orgBitmap);
						BitmapRecycler.recycleSafely(orgBitmap);
						if (!trashAreaShown.get()) {
							BitmapRecycler.recycleSafely(blurredBitmap);
						} else {
							return true;
						}
					}
				}
				return false;
			}

			@Override
			public void onResult(boolean result, Exception e) {
				if (result && trashAreaShown.get()) {
					trashBlurView.setImageBitmap(blurredBitmap);
					AlphaAnimation anim = new AlphaAnimation(0f, 1f);
					anim.setDuration(DELETE_ANIM_DURATION);
					trashBlurView.startAnimation(anim);
				} else {
					BitmapRecycler.recycleSafely(blurredBitmap);
				}
			}
		}).execute();
	}

	/**
	 * Acts only while shown. The flag is cleared first so that a pending blur discards its result.
	 * The views go GONE right after their slide starts, and the label returns to the drag prompt
	 * when it ends.
	 */
	public void hideTrashArea() {
		if (trashAreaShown.get()) {
			trashAreaShown.set(false);
			Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
			anim.setDuration(DELETE_ANIM_DURATION);
			anim.setAnimationListener(new EndAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					setTrashText(false);
				}
			});
			trashBgView.startAnimation(anim);
			trashBgView.setVisibility(View.GONE);
			trashButtonLayout.startAnimation(anim);
			trashButtonLayout.setVisibility(View.GONE);
			trashBlurView.setImageDrawable(null);
			BitmapRecycler.recycleSafely(trashBlurView.getDrawable());
		}
	}

	/**
	 * True when the touch lies below the center layout's bottom edge.
	 */
	public boolean isInBottomArea(PointF touchPos) {
		return touchPos.yPos > centerLayout.getBottom();
	}

	/**
	 * The threshold is the screen height minus the delete-button dimension minus the status bar,
	 * cached on first use; for example 1920 - 300 - 60 = 1560.
	 */
	public boolean isInTrashArea(PointF touchPos) {
		if (trashBtnTop == 0) {
			int height = ScreenSizeHelper.getScreenSize(owner).height;
			trashBtnTop = height - owner.getResources().getDimensionPixelSize(R.dimen.edit_delete_btn_top)
					- ScreenSizeHelper.getStatusBarHeight(owner);
		}
		return touchPos.yPos > trashBtnTop;
	}

	public void setTrashButtonEnabled(boolean enabled) {
		trashButton.setEnabled(enabled);
	}

	public void setTrashText(boolean enabled) {
		trashTextView.setText(enabled ? R.string.delete : R.string.edit_drag_here_to_delete);
	}

	public boolean isTrashButtonEnabled() {
		return trashButton.isEnabled();
	}

	/**
	 * The global rect is shifted up by the status bar height to match coordinates that exclude the
	 * status bar.
	 */
	public Rect getTrashButtonRect() {
		Rect rect = new Rect();
		trashButton.getGlobalVisibleRect(rect);
		rect.offset(0, -StampController.statusbarHeight);
		return rect;
	}

	public int getTrashAreaTop() {
		return centerLayout.getBottom();
	}

	/**
	 * Plays the delete frame animation and sums its frame durations, for example 10 frames of 50
	 * ms give 500 ms. After that delay it disables the trash button, restores the normal trash
	 * image, hides the trash area and clears the balloon selection.
	 */
	public void animateTrashButton() {
		trashButton.setImageResource(R.drawable.selfie_edit_stamp_delete_animation);
		AnimationDrawable frameAnimation = (AnimationDrawable) trashButton.getDrawable();
		frameAnimation.start();
		long duration = 0;
		for (int i = 0; i < frameAnimation.getNumberOfFrames(); i++) {
			duration += frameAnimation.getDuration(i);
		}
		trashButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				setTrashButtonEnabled(false);
				trashButton.setImageResource(R.drawable.selfie_selector_edit_trash_btn);
				hideTrashArea();
				adapter.setSelectedIndex(-1);
			}
		}, duration);
	}

	public void onDestory() {
		stickerEditViewPagerAdapter.recycle();
	}

	/**
	 * Needs setController first. It makes the cursor sticker current, attaches the pager adapter
	 * only now and moves the pager to the cursor.
	 */
	public void onLoadComplete(int cursorPosition) {
		StickerInfo stickerInfo = model.getStickerInfoByPosition(cursorPosition);
		controller.setCurrentSticker(cursorPosition, stickerInfo);
		stickerEditViewPager.setAdapter(stickerEditViewPagerAdapter);
		stickerEditViewPager.setCurrentItem(cursorPosition);
		updateTitleIndex(cursorPosition);
	}

	public void setStickerViewVisibility(int visibility) {
		stickerView.setVisibility(visibility);
	}

	/**
	 * Asks the adapter to refresh relative to the page currently shown.
	 */
	public void refreshViewPager() {
		int location = stickerEditViewPager.getCurrentItem();
		stickerEditViewPagerAdapter.notifyDataSetChanged(location);
	}

	/**
	 * Built from the button's left, top, right and bottom, which are relative to its parent rather
	 * than the screen.
	 */
	public Rect getDoneBtnRect() {
		return new Rect(doneButton.getLeft(), doneButton.getTop(), doneButton.getRight(), doneButton.getBottom());
	}

	/**
	 * Favorites are capped at 40. Turning one on when 40 already exist shows a toast and changes
	 * nothing, while turning one off is always allowed. Otherwise the flag flips, the current time
	 * is stamped and the model saves the change along with the button.
	 */
	private void onFavoriteButtonClick() {
		StickerInfo stickerInfo = controller.getStickerInfo();
		boolean isFavorite = stickerInfo.getSaveInfo().isFavorite;

		NStatHelper.sendEvent(((StickerEditActivity) owner).getNStatAreaCode(), isFavorite ? "favoriteoff"
				: "favoriteon", stickerInfo.getSaveInfo().stickerId);

		if (!isFavorite && GalleryLoader.instance().getGalleryListContainer().getFavoriteItemCount() >= 40) {
			CustomToastHelper.showNotifyToast(owner.getResources().getString(
					R.string.gallery_available_maximum_favorite_photo_count, 40));
		} else {
			stickerInfo.getSaveInfo().isFavorite = !isFavorite;
			stickerInfo.getSaveInfo().favoriteDate = new Date(System.currentTimeMillis());
			model.saveFavoriteInfo(stickerInfo, favoriteButton);
		}
	}

	/**
	 * In temp mode the button is hidden, and nothing here makes it visible again; otherwise the
	 * icon follows the favorite flag.
	 */
	public void updateFavoriteButton(StickerInfo stickerInfo) {
		if (model.isTempMode()) {
			favoriteButton.setVisibility(View.GONE);
		} else {
			favoriteButton.setImageResource(stickerInfo.getSaveInfo().isFavorite ? R.drawable.detailview_edit_favorite_01
					: R.drawable.detailview_edit_favorite_03);
		}
	}
}
