/*
 * Drives the sticker confirmation screen. It builds a two-per-row sticker list from the given
 * StickerSet, sizes the bottom bar from an intent extra, and handles the OK button and taps on
 * single stickers. The OK button either shows a one-time dialog for MustSee sets or saves the set
 * through StickerSaver and moves on to StickerSelectionActivity. A sticker tap copies the
 * adapter's bitmaps into the image loader's memory cache, temp-saves the set if it isn't already,
 * then opens StickerEditActivity in temp mode with the slot index and on-screen rects. The flags
 * animating and isConfirmBtnClicked block repeated taps; onResume is the only place that clears
 * animating, and the dialog callbacks are the only places that clear isConfirmBtnClicked.
 */
package com.linecorp.lineselfie.android.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.CustomWebviewActivity;
import com.linecorp.lineselfie.android.activity.StickerEditActivity;
import com.linecorp.lineselfie.android.activity.StickerSelectionActivity;
import com.linecorp.lineselfie.android.adapter.StickerListAdapter;
import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.db.dao.StickerTempDao;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.edit.view.StickerEditorView;
import com.linecorp.lineselfie.android.gallery.controller.GalleryLoader;
import com.linecorp.lineselfie.android.helper.CustomAlertDialog;
import com.linecorp.lineselfie.android.helper.CustomToastHelper;
import com.linecorp.lineselfie.android.helper.HandyExecutor;
import com.linecorp.lineselfie.android.helper.SetAlphaHelper;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.model.FilteredBitmapContainer;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.nstat.NStatHelper;
import com.linecorp.lineselfie.android.preference.MustSeePreference;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;
import com.linecorp.lineselfie.android.widget.GlowedCircleButton;
import com.linecorp.lineselfie.android.widget.SelfieListView;

import java.util.HashMap;
import java.util.Set;

import jp.quatenex.android.common.container.BeanContainerImpl;

public class StickerConfirmController {

	private SelfieListView listView;
	private final Activity owner;
	private final StickerSet stickerSet;
	private StickerListAdapter adapter;
	private int bottomHeight;
	/**
	 * Set by a sticker tap to block further taps and list scrolling; only onResume clears it.
	 */
	private boolean animating = false;
	/**
	 * Guards the OK button against double taps; only the MustSee dialog's click or dismiss resets
	 * it, so after a save starts it stays set for the life of this controller.
	 */
	private boolean isConfirmBtnClicked = false;
	/**
	 * Bound to the constructing thread's looper; used to delay follow-up work after a failed save
	 * so the failure toast can be read first.
	 */
	Handler handler = new Handler();
	/**
	 * Milliseconds to wait after a failed temp save; the OK-button path uses a literal 2000L of
	 * the same length.
	 */
	final static int TOAST_DELAY = 2000;

	/**
	 * initViews must run first because it assigns listView and adapter, which onResume and the
	 * click handlers dereference.
	 */
	public StickerConfirmController(Activity owner, StickerSet stickerSet) {
		this.owner = owner;
		this.stickerSet = stickerSet;
		initViews();
		StickerEditorView.updateCenterRect(owner);
	}

	/**
	 * Re-enables the sticker taps and list scrolling that the item click listener disabled before
	 * launching the editor.
	 */
	public void onResume() {
		animating = false;
		listView.setScrollable(true);
		// On pre-Honeycomb devices the adapter is asked half a second later to check image
		// loading; the local handler shadows the field.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			// This code is for only pre-HC.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					adapter.checkImageLoaded();
				}
			}, 500);
		}
	}

	private void initViews() {
		Intent intent = owner.getIntent();
		// Height comes from the launching intent's paramTakeBottomHeight, else from the dimension
		// resource, whose pixel float is truncated to an int.
		bottomHeight = intent.getIntExtra(
				"paramTakeBottomHeight",
				(int) owner.getResources().getDimension(
						R.dimen.sticker_confirm_listview_bottom_height));
		View bottomLayout = owner
				.findViewById(R.id.sticker_confirm_bottom_layout);
		// A clickable view consumes the touches it receives, so taps on the bar don't reach the
		// views beneath it.
		bottomLayout.setClickable(true);
		RelativeLayout.LayoutParams bottomLayoutParams = (RelativeLayout.LayoutParams) bottomLayout
				.getLayoutParams();
		bottomLayoutParams.height = bottomHeight;

		listView = (SelfieListView) owner
				.findViewById(R.id.sticker_confirm_list_view);
		// onItemClickListener is assigned by a field initializer, so it is already non-null when
		// the constructor calls initViews.
		adapter = new StickerListAdapter(owner, stickerSet.stickerList);
		adapter.setOnItemClickListener(onItemClickListener);
		listView.setAdapter(adapter);

		GlowedCircleButton circleBtn = (GlowedCircleButton) owner
				.findViewById(R.id.sticker_confirm_ok_button);
		circleBtn.setEnableAnimation(true);
		// The event goes to the button's own handling first so press state and the click still
		// happen. The OK label is then dimmed to 50% while pressed, and ACTION_UP forces full
		// opacity because the view may still report pressed at that point.
		circleBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean bool = v.onTouchEvent(event);
				float alpha = v.isPressed() ? 0.5f : 1f;
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					alpha = 1f;
				}
				SetAlphaHelper.setAlpha(
						StickerConfirmController.this.owner
								.findViewById(R.id.sticker_confirm_ok_text),
						alpha);
				return bool;
			}
		});
		circleBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isConfirmBtnClicked) {
					return;
				}
				isConfirmBtnClicked = true;
				NStatHelper.sendEvent("stc", "okbutton");
				SoundEffectManager
						.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
				// When the dialog is shown, saving is skipped for this tap. If the user closes it
				// without choosing Show, the id isn't recorded, so the next OK tap shows it again.
				boolean isDialogShown = showMustSeeDialogIfNeeded(stickerSet);
				if (!isDialogShown) {
					// Saves the whole set at the list's width. The listener moves on to the
					// selection screen whether or not the save succeeded, pausing 2 s on failure
					// so the toast stays readable.
					StickerSaver
							.saveNewStickers(
									stickerSet,
									listView.getWidth(),
									owner,
									new StickerSaver.OnStickerSaveCompleteListener() {

										@Override
										public void onStickerSaveCompleted(
												boolean isSuccess) {
											if (!isSuccess) {
												CustomToastHelper
														.showNotifyToast(R.string.resource_bitmap_save_failed);
												handler.postDelayed(
														new Runnable() {

															@Override
															public void run() {
																onCompleted();
															}
														}, 2000L);
											} else {
												onCompleted();
											}
										}

										// overridePendingTransition has to follow startActivity
										// for the animations to apply to that launch; the filtered
										// bitmaps are cleared only after the next screen has been
										// started.
										private void onCompleted() {
											boolean hasGallery = !GalleryLoader
													.instance()
													.getGalleryListContainer()
													.isEmpty();
											StickerSelectionActivity
													.startActivity(owner,
															hasGallery);
											owner.overridePendingTransition(
													R.anim.gallery_slide_enter,
													R.anim.confirm_fade_exit);
											FilteredBitmapContainer container = BeanContainerImpl
													.instance()
													.getBean(FilteredBitmapContainer.class);
											container.clear();
										}
									});
				}
			}
		});
	}

	// =============================================================================
	// MustSee mode.
	// =============================================================================

	private boolean showMustSeeDialogIfNeeded(final StickerSet stickerSet) {
		// True only when the set is MustSee and MustSeePreference doesn't yet hold its id. The id
		// is stored only on the positive button, just before the web view opens.
		boolean isShow = false;
		if (stickerSet.isMustSeeType()
				&& !MustSeePreference.instance().isContains(
						stickerSet.stickerSetId)) {
			CustomAlertDialog.show(owner, R.string.alert_movieshow_description,
					R.string.show, R.string.close,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								NStatHelper.sendEvent("mst", "closewatchbutton");
								MustSeePreference.instance().putStickerSetId(
										stickerSet.stickerSetId);
								String url = stickerSet.mustSeeUrl;
								CustomWebviewActivity.loadUrl(owner, url, true);
							} else if (which == DialogInterface.BUTTON_NEGATIVE) {
								NStatHelper.sendEvent("mst", "closebutton");
							}
							// Both click and dismiss clear the guard, so the OK button works again
							// however the dialog closes.
							isConfirmBtnClicked = false;
						}
					}, new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							isConfirmBtnClicked = false;
						}
					});
			isShow = true;
		}
		return isShow;
	}

	/**
	 * Maps each visible sticker slot to its on-screen rect. The key is adapterRow * 2 + slot. For
	 * example, the right slot of adapter row 1 gets key 3. Keys count adapter rows, not visible
	 * children.
	 */
	private HashMap<Integer, Rect> getRectHashMap() {
		HashMap<Integer, Rect> rectList = new HashMap<Integer, Rect>();
		for (int i = 0; i < listView.getChildCount(); i++) {
			StickerListAdapter.ViewHolder viewHolder = (StickerListAdapter.ViewHolder) listView
					.getChildAt(i).getTag();
			for (int j = 0; j < 2; j++) {
				Rect rect = new Rect();
				viewHolder.imageView[j].getGlobalVisibleRect(rect);
				// getGlobalVisibleRect covers only the on-screen part, so a row clipped at the
				// list edge yields a shorter rect; the view's full height is passed along with it.
				rect = StickerAnimationController.adjustGlobalVisibleRect(owner,
						rect, viewHolder.imageView[j].getHeight());
				rectList.put(viewHolder.position * 2 + j, rect);
			}
		}
		return rectList;
	}

	/**
	 * Handles a tap on either slot's parent layout. It locks the list, snapshots the visible
	 * rects, works out the sticker index and opens the editor once temp data exists.
	 */
	private final View.OnClickListener onItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (animating) {
				return;
			}
			animating = true;
			listView.setScrollable(false);

			// v is a slot's parent layout, so its grandparent is the row view whose tag holds the
			// ViewHolder.
			View rowView = (View) v.getParent().getParent();
			StickerListAdapter.ViewHolder holder = (StickerListAdapter.ViewHolder) rowView
					.getTag();
			// Rects are captured before any save so they match the list as laid out at tap time.
			final HashMap<Integer, Rect> rectHash = getRectHashMap();
			int pos = -1;
			// Index is row * 2 + slot. Tapping the right slot of adapter row 2 gives 5, which is
			// both the key in rectHash and the index into stickerSet.stickerList.
			if (holder.parentLayout[0] == v) {
				pos = holder.position * 2;
			} else {
				pos = holder.position * 2 + 1;
			}

			NStatHelper.sendEvent("stc", "stickertap",
					stickerSet.stickerList.get(pos).stickerId);

			SoundEffectManager
					.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_2);
			// Every bitmap the adapter holds goes into the NETWORK_CACHE memory cache under its
			// own key before the editor opens.
			Set<String> keys = adapter.bitmapHash.keySet();
			for (String key : keys) {
				SelfieImageLoader
						.saveToMemoryCache(
								SelfieImageLoader.ImageLoaderType.NETWORK_CACHE,
								key, adapter.bitmapHash.get(key));
			}
			// Temp stickers are saved at most once while isTempSaved stays true; onBackPressed
			// clears it.
			if (stickerSet.isTempSaved) {
				onTempSaveCompleted(pos, rectHash, false);
			} else {
				// pos is reassigned above, so a final copy is made for the anonymous listener.
				final int finalPos = pos;
				StickerSaver
						.saveTempStickers(
								stickerSet,
								listView.getWidth(),
								owner,
								new StickerSaver.OnStickerSaveCompleteListener() {

									@Override
									public void onStickerSaveCompleted(
											boolean isSuccess) {
										// On failure isTempSaved stays false, so the next tap
										// retries the temp save, yet the editor still opens after
										// TOAST_DELAY.
										if (!isSuccess) {
											CustomToastHelper
													.showNotifyToast(R.string.resource_bitmap_save_failed);
											handler.postDelayed(new Runnable() {

												@Override
												public void run() {
													onTempSaveCompleted(
															finalPos,
															rectHash, false);
												}

											}, TOAST_DELAY);
										} else {
											stickerSet.isTempSaved = true;
											onTempSaveCompleted(finalPos,
													rectHash, false);
										}
									}
								});
			}
		}
	};

	public void releaseListBitmap(boolean isDestroyed) {
		adapter.releaseBitmap(isDestroyed);
	}

	private void onTempSaveCompleted(int pos,
			HashMap<Integer, Rect> rectList, boolean recycle) {
		// The editor receives the set id, the tapped index and the rect map from getRectHashMap.
		StickerEditActivity.startActivityForTempMode(owner,
				stickerSet.stickerSetId, pos, rectList);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with a non-null Intent is handled.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case 1104:
			// Skipped while the activity is finishing, so no bitmaps are rebuilt for a screen that
			// is closing.
			if (adapter == null || owner.isFinishing()) {
				break;
			}

			@SuppressWarnings("unchecked")
			HashMap<String, StickerInfo> stickerHashMap = (HashMap<String, StickerInfo>) data
					.getSerializableExtra("paramEditedStickerInfo");

			// paramEditedStickerInfo maps a key to its edited StickerInfo; each entry refreshes
			// that rounded list bitmap, the same as updateStickerList.
			if (stickerHashMap != null && !stickerHashMap.isEmpty()) {
				for (String key : stickerHashMap.keySet()) {
					StickerInfo sticker = stickerHashMap.get(key);
					adapter.updateRoundedBitmapForList(key, sticker);
				}
			}
			break;
		default:
			break;
		}
	}

	public void onBackPressed() {
		// Clearing the flag forces a new temp save the next time a sticker is tapped, since the
		// temp rows are deleted below.
		stickerSet.isTempSaved = false;
		clearStickerTempData();
	}

	public void clearStickerTempData() {
		// Each run opens its own DBContainer, deletes every temp sticker row, then closes it.
		HandyExecutor.execute(new Runnable() {
			@Override
			public void run() {
				DBContainer dbContainer = new DBContainer();
				StickerTempDao stickerTempDao = dbContainer.stickerTempDao;
				stickerTempDao.deleteAll();
				dbContainer.close();
			}
		});
	}

	public void updateStickerList(HashMap<String, StickerInfo> stickerHashMap) {
		// A null or empty map is a no-op.
		if (stickerHashMap != null && !stickerHashMap.isEmpty()) {
			for (String key : stickerHashMap.keySet()) {
				StickerInfo sticker = stickerHashMap.get(key);
				adapter.updateRoundedBitmapForList(key, sticker);
			}
		}
	}
}
