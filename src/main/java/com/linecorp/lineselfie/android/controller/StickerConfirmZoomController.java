/*
 * Runs the zoomed sticker preview. It reads the selected position and set id from the intent,
 * builds one Sticker and StickerInfo per JsonInfo in the set, and shows them in a ViewPager with
 * an "n / total" index. On Honeycomb and later, StickerAnimationController animates the sticker
 * in, then the StickerView hides while the pager appears; back or a single tap reverses this
 * before finishing the activity. doAlphaAnimation fades the background, index text and bottom bar
 * to or from 0.92 alpha and recycles the pager adapter on fade-out. Before Honeycomb the pager and
 * backgrounds are shown at once with a fixed alpha.
 */
package com.linecorp.lineselfie.android.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.adapter.StickerConfirmPagerAdapter;
import com.linecorp.lineselfie.android.camera.controller.HeadShotHelper;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.edit.sticker.Sticker;
import com.linecorp.lineselfie.android.edit.sticker.StickerView;
import com.linecorp.lineselfie.android.helper.EndAnimationListener;
import com.linecorp.lineselfie.android.helper.SetAlphaHelper;
import com.linecorp.lineselfie.android.model.FilteredBitmapContainer;
import com.linecorp.lineselfie.android.model.JsonInfo;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.model.save.SaveInfo;
import com.linecorp.lineselfie.android.resource.bo.StickerSetOverviewBo;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.notice.commons.LogObject;

public class StickerConfirmZoomController {

	private static final LogObject LOG = new LogObject("line-selfie");
	private Activity owner;
	/**
	 * Index i here, in infoList and in stickerSet.stickerList all refer to the same sticker.
	 */
	private List<Sticker> stickerList = new ArrayList<Sticker>();
	private StickerView stickerView;
	private ViewPager viewPager;
	private GestureDetectorCompat gestureDetector;
	/**
	 * Set while a fade runs; doAlphaAnimation drops calls made during that time.
	 */
	private boolean animating;
	/**
	 * Total sticker count, used as the denominator of the index text.
	 */
	private int pagerSize;
	/**
	 * Final alpha of the dimmed views: the fade endpoint on Honeycomb and later, and the static
	 * value before it.
	 */
	private static final float BACKGROUND_ALPHA = 0.92f;
	private StickerAnimationController animController;

	public StickerConfirmZoomController(Activity owner) {
		this.owner = owner;
		init();
	}

	private void init() {
		View bottomLayout = owner.findViewById(R.id.sticker_confirm_zoom_bottom_layout);
		RelativeLayout.LayoutParams bottomLayoutParams = (RelativeLayout.LayoutParams) bottomLayout
				.getLayoutParams();
		bottomLayoutParams.height = owner.getIntent().getIntExtra(
				"paramTakeBottomHeight",
				(int) owner.getResources().getDimension(
						R.dimen.sticker_confirm_listview_bottom_height));

		stickerView = (StickerView) owner.findViewById(R.id.sticker_confirm_zoom_sticker_view);
		viewPager = (ViewPager) owner.findViewById(R.id.sticker_confirm_zoom_viewpager);
		animController = new StickerAnimationController(owner, stickerView,
				owner.findViewById(R.id.sticker_confirm_zoom_animation_thumb));
		gestureDetector = new GestureDetectorCompat(owner, gestureListener);
		// Defaults to the first sticker when the intent has no position.
		int position = owner.getIntent().getIntExtra(
				"paramSelectedStickerPosition", 0);
		String stickerSetId = owner.getIntent().getStringExtra(
				"paramStickerSetId");
		StickerSetOverviewBo bo = BeanContainerImpl.instance().getBean(StickerSetOverviewBo.class);
		StickerSet stickerSet = bo.getContainer().getStickerSetById(stickerSetId);

		// This code is for only pre-HC.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			// No zoom animation runs on these versions, so the pager is shown at once and the
			// backgrounds take their final alpha without fading.
			viewPager.setVisibility(View.VISIBLE);
			SetAlphaHelper.setAlpha(owner.findViewById(R.id.sticker_confirm_zoom_bg),
					BACKGROUND_ALPHA);
			SetAlphaHelper.setAlpha(owner.findViewById(R.id.sticker_confirm_zoom_index_text),
					BACKGROUND_ALPHA);
			SetAlphaHelper.setAlpha(owner.findViewById(R.id.sticker_confirm_zoom_bottom_bg),
					BACKGROUND_ALPHA);
		}

		// generate sticker list.
		List<JsonInfo> jsonList = stickerSet.stickerList;
		pagerSize = stickerSet.stickerList.size();

		final List<StickerInfo> infoList = new ArrayList<StickerInfo>();
		String itemNameForAnalysis = HeadShotHelper.getCurrentHeadShotItemName();
		Date now = new Date();
		FilteredBitmapContainer container = BeanContainerImpl.instance().getBean(
				FilteredBitmapContainer.class);
		for (int i = 0; i < jsonList.size(); i++) {
			JsonInfo jsonInfo = jsonList.get(i);
			// Every sticker needs its face bitmap for its type; if one is null or recycled, the
			// activity finishes and init returns before the pager gets an adapter.
			Bitmap bitmap = container.getFaceBitmap(jsonInfo.stickerType);
			if (bitmap == null || bitmap.isRecycled()) {
				owner.finish();
				return;
			}
			// All SaveInfos share one timestamp and the current head-shot item name.
			SaveInfo saveInfo = StickerSaver.makeSaveInfo(stickerSet, jsonInfo, now,
					itemNameForAnalysis);
			StickerInfo stickerInfo = new StickerInfo(jsonInfo, saveInfo);
			Sticker sticker = new Sticker(owner, stickerInfo);
			// add(i, ...) appends, since i equals the list size on each pass.
			infoList.add(i, stickerInfo);
			stickerList.add(i, sticker);
		}
		StickerConfirmPagerAdapter adapter = new StickerConfirmPagerAdapter(owner, viewPager,
				infoList);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(position);
		// Returning the detector's result lets the pager keep handling swipes; only a single tap
		// is consumed. Exceptions from the detector are logged and treated as unconsumed.
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean bool = false;
				try {
					bool = gestureDetector.onTouchEvent(event);
				} catch (Exception e) {
					LOG.warn(e);
				}
				return bool;
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				SoundEffectManager.playSound(SoundEffectManager.SoundType.MOVE);
				setCurrentSticker(infoList, position);
			}
		});
		// Called directly because the page listener is attached after setCurrentItem, so the
		// initial page never reaches it.
		setCurrentSticker(infoList, position);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			animController.startStickerAnimation(true, new EndAnimationListener() {
				@Override
				public void onAnimationEnd(Animation arg0) {
					stickerView.setVisibility(View.INVISIBLE);
					viewPager.setVisibility(View.VISIBLE);
				}
			}, true);
			doAlphaAnimation(true);
		}
	}

	/**
	 * Loads the selected sticker's drawable, shows it in the overlay StickerView and updates the
	 * animation's begin rect for that position, so the overlay tracks the page being viewed.
	 */
	private void setCurrentSticker(List<StickerInfo> infoList, int position) {
		stickerList.get(position).loadDrawable();
		stickerView.setSticker(stickerList.get(position));
		animController.updateBeginRect(position, infoList.get(position));
		updateTitleIndex(position);
	}

	/**
	 * Position is 0-based: page index 2 of 8 shows "3 / 8".
	 */
	private void updateTitleIndex(int pos) {
		((TextView) owner.findViewById(R.id.sticker_confirm_zoom_index_text)).setText((pos + 1)
				+ " / " + pagerSize);
	}

	/**
	 * for back key is pressed.
	 */
	public void onBackPressed() {
		// The pager is hidden as the zoom-out starts, and the activity finishes with a fade
		// transition once it ends; the background fade runs alongside.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			animController.startStickerAnimation(false, new EndAnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					viewPager.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					owner.finish();
					owner.overridePendingTransition(R.anim.stamp_sample_image_exit_fade_in,
							R.anim.stamp_sample_image_exit_fade_out);
				}
			}, true);
			doAlphaAnimation(false);
		} else {
			// Without the animation the activity finishes straight away.
			viewPager.setVisibility(View.VISIBLE);
			owner.finish();
		}
	}

	/**
	 * A single tap anywhere on the pager behaves like the back key.
	 */
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
			onBackPressed();
			return true;
		}
	};

	private void doAlphaAnimation(boolean isItemZoomIn) {
		if (animating == false) {
			animating = true;
			View bg = owner.findViewById(R.id.sticker_confirm_zoom_bg);
			if (isItemZoomIn) {
				bg.setVisibility(View.VISIBLE);
			}
			// Zooming in fades from 0 to 0.92 and zooming out from 0.92 to 0, over 300 ms;
			// fillAfter keeps the end alpha once it finishes.
			AlphaAnimation alpha = new AlphaAnimation(isItemZoomIn ? 0.0f : BACKGROUND_ALPHA,
					isItemZoomIn ? BACKGROUND_ALPHA : 0.0f);
			alpha.setDuration(300);
			alpha.setFillAfter(true);
			final boolean flag = isItemZoomIn;
			alpha.setAnimationListener(new EndAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					if (flag == false) {
						// On zoom-out the pager adapter's bitmaps are recycled once the fade ends.
						StickerConfirmPagerAdapter adapter = (StickerConfirmPagerAdapter) viewPager
								.getAdapter();
						adapter.recycle();
						// This code is for only pre-HC.
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
							owner.finish();
						}
					} else {
						// On zoom-in the pager is raised above the faded views so it is drawn and
						// touched on top.
						viewPager.bringToFront();
					}
					animating = false;
				}
			});
			// One animation object is started on all three views so they fade together.
			bg.startAnimation(alpha);
			owner.findViewById(R.id.sticker_confirm_zoom_index_text).startAnimation(alpha);
			owner.findViewById(R.id.sticker_confirm_zoom_bottom_bg).startAnimation(alpha);
		}
	}
}
