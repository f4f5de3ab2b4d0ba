/*
 * Holds the main screen's state: which pages the pager shows, the current select mode, and the
 * stickers picked in it. It is built from the launching Activity's intent or a saved state bundle.
 * It runs save, favorite and delete over the selection and tells the registered MainModelListener
 * when the selection, mode or database changes. Every mode change clears the selection, so each
 * bulk operation ends by returning to NORMAL. setMainModelListener has to be called before
 * selectSticker, setSelectMode or the operations, since they call the listener directly.
 */
package com.linecorp.selfiecon.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.core.controller.StickerRemover;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.infra.listener.OnLoadCompleteListener;
import com.linecorp.selfiecon.line.model.LineUser;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.utils.CustomSnackBarHelper;
import com.linecorp.selfiecon.utils.SaveUtils;
import com.linecorp.selfiecon.widget.snackbar.ProgressSnackbar;
import com.linecorp.selfiecon.widget.snackbar.Snackbar;
import com.linecorp.selfiecon.widget.snackbar.listeners.ActionClickListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

public class MainModel {

	static final LogObject LOG = LogTag.LOG_MAIN;
	private final Activity owner;

	/**
	 * save refuses a selection larger than this and shows the limit in the error message.
	 */
	private static final int STICKER_SAVE_MAX_NUMBER = 40;

	public static class MainConst {
		public static final String ARGUMENT_MAIN_PAGER_FRAGMENT_TYPE = "argumentMainPagerFragmentType";
		public static final String ARGUMENT_MAIN_PAGER_FRAGMENT_POSITION = "argumentMainPagerFragmentPosition";
		public static final String MAIN_PAGER_FRAGMENT_LAST_SCROLL_Y = "mainPagerFragmentLastScrollY";
		public static final String MAIN_PAGER_FRAGMENT_FIRST_VISIBLE_POSITION = "mainPagerFragmentFirstVisiblePosition";
		public static final String MAIN_MODEL_NEED_TO_ANIMATE_FROM_LINE = "mainModelNeedToAnimateFromLine";
	}

	// Fixed Main Page
	public static enum MainPageType {

		HISTORY(MainSelectMode.HISTORY),
		FAVORITE(MainSelectMode.FAVORITE),
		STICKER_SETS(MainSelectMode.NORMAL),
		LOVE(MainSelectMode.NORMAL),
		GOOD(MainSelectMode.NORMAL),
		HAPPY(MainSelectMode.NORMAL),
		ANGRY(MainSelectMode.NORMAL),
		SAD(MainSelectMode.NORMAL),
		AMAZING(MainSelectMode.NORMAL),
		KIDDING(MainSelectMode.NORMAL),
		SETTINGS(MainSelectMode.NORMAL);

		/**
		 * HISTORY and FAVORITE pages open their own select mode; every other page uses NORMAL.
		 */
		public final MainSelectMode selectMode;
		MainPageType(MainSelectMode selectMode){
			this.selectMode = selectMode;
		}

	}

	public static enum MainSelectMode {
		HISTORY(R.drawable.main_dislike_button_selector),
		FAVORITE(R.drawable.main_like_button_selector),
		NORMAL(R.drawable.main_like_button_selector);

		public final int favoriteButtonResId;

		MainSelectMode(int favoriteButtonResId) {
			this.favoriteButtonResId = favoriteButtonResId;
		}

		public boolean isSelectMode(){
			return this != NORMAL;
		}
	}

	public static interface MainModelListener {
		public void onSelectModeChanged(MainSelectMode selectMode);

		public void onSelectListModified();

		public void databaseModified(boolean isRemove);

		public void notifyDataSetChanged();

		public void setMainPagePosition(MainPageType mainPageType);
	}

	public String fromLineStickerId;
	public String fromLineCategoryId;

	/**
	 * Set while save runs and cleared in its completion callback.
	 */
	public boolean isSaving = false;
	public boolean needToAnimateSticker = false;
	private LineUser sendToLineUser;
	private LaunchParam launchParam;
	private MainSelectMode selectMode = MainSelectMode.NORMAL;

	/**
	 * Keeps insertion order until updateMainPageList rewrites it in page order.
	 */
	private List<StickerModel> selectedStickerList = new ArrayList<>();
	private final List<MainPageType> mainPageList = new ArrayList<>();
	private MainModelListener mainModelListener;

	public boolean isSelectedSticker(StickerModel stickerModel){
		return selectedStickerList.contains(stickerModel);
	}

	public void selectSticker(StickerModel stickerModel){
		// Toggles the sticker: one already selected is removed, otherwise it is appended.
		if (selectedStickerList.contains(stickerModel)){
			selectedStickerList.remove(stickerModel);
		} else {
			selectedStickerList.add(stickerModel);
		}
		mainModelListener.onSelectListModified();
	}

	// activity로 부터 pageType을 얻어 옴.
	public MainPageType pageType;

	private void setFromLineStickerId(){
		// Set on every call, including when no sticker id came with the intent.
		needToAnimateSticker = true;

		fromLineStickerId = owner.getIntent().getStringExtra("paramStickerId");
        fromLineCategoryId = StickerModelContainer.getInstance().getCategoryIdFromStickerId(fromLineStickerId);

		if (fromLineStickerId != null && fromLineCategoryId != null){
			// The page follows the sticker only when its category is known; valueOf requires the
			// category id to match a MainPageType name exactly and throws IllegalArgumentException
			// otherwise.
			pageType = MainPageType.valueOf(fromLineCategoryId);

		} else {
			// Falls back to the page type passed in the intent, which may be null.
			pageType = (MainPageType) owner.getIntent().getSerializableExtra("paramMainPageType");
		}
	}

	private void initLineUser(){
		launchParam = owner
				.getIntent()
				.getParcelableExtra("paramLaunchParam");
		if (launchParam != null){
			sendToLineUser = launchParam.getLineUser();

		} else {
			// Without a launch parameter there is no target user, so sendToLineUser stays null.
			launchParam = LaunchParam.buildFromYcon();
		}
	}

	public MainModel(Activity owner, Bundle savedInstanceState) {
		this.owner = owner;
		initLineUser();

		if (savedInstanceState != null) {

			// On restore only the page type and the animation flag come back; the sticker and
			// category ids stay null.
			pageType = (MainPageType) savedInstanceState.getSerializable("paramMainPageType");
			needToAnimateSticker = savedInstanceState.getBoolean(MainConst.MAIN_MODEL_NEED_TO_ANIMATE_FROM_LINE);

		} else {
			setFromLineStickerId();
			// A sticker id whose category is not yet known means the sticker map has not been
			// loaded; once it loads, the lookup is retried and the pager is moved to the resolved
			// page.
			if (fromLineStickerId != null && fromLineCategoryId == null) {
				StickerModelContainer.getInstance().loadStickerValidMapAsync(
						new OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(boolean isSuccess) {

						if (isSuccess) {
							setFromLineStickerId();

							if (pageType != null) {
								mainModelListener.setMainPagePosition(pageType);
							}
						}
					}
				});

			}
		}

	}

	// Listener

	public void setMainModelListener(MainModelListener mainModelListener) {
		this.mainModelListener = mainModelListener;
	}


	// Getter, Setter

	public MainSelectMode getSelectMode() {
		return selectMode;
	}

	public void setSelectMode(MainSelectMode selectMode) {
		// Only a real change clears the selection and notifies, so setting the same mode twice
		// keeps the selected stickers.
		if (this.selectMode != selectMode){
			this.selectMode = selectMode;
			selectedStickerList.clear();
			mainModelListener.onSelectModeChanged(selectMode);
		}
	}

	public boolean isSelectListEmpty(){
		return selectedStickerList.isEmpty();
	}

	public int getSelectedCount(){
		return selectedStickerList.size();
	}

	// Sticker 들에 대한 Operation


	public void save() {
		// With 41 stickers selected this branch shows the error and nothing is saved; 40 passes.
		if (selectedStickerList.size() > STICKER_SAVE_MAX_NUMBER) {
			CustomSnackBarHelper.showError(owner, owner.getResources().getString(R.string.gallery_available_maximimun_save_photo_count, STICKER_SAVE_MAX_NUMBER));
		} else {
			String stickerIds = "";
			String actionLabel = "";
			// Joins the sticker ids with commas: ids a, b and c give "a,b,c".
			for (int i = 0; i < selectedStickerList.size(); i++) {
				StickerModel stickerModel = selectedStickerList.get(i);
				if (i == 0) {
					stickerIds = stickerIds.concat(stickerModel.stickerId);
				} else {
					stickerIds = stickerIds.concat("," + stickerModel.stickerId);
				}
			}
			// Any mode other than HISTORY, NORMAL included, is logged as fav.
			actionLabel = getSelectMode() == MainSelectMode.HISTORY ? "his" : "fav";
			NStatHelper.sendEvent(actionLabel, "savebutton", stickerIds);

			isSaving = true;
			final SaveUtils utils = new SaveUtils(owner);
			final View dimView = owner.findViewById(R.id.main_dim_view);
			final ProgressSnackbar progressSnackbar = CustomSnackBarHelper.showProgress(owner,
					R.string.saving,
					selectedStickerList.size(),
					dimView,
					new ActionClickListener() {
						@Override
						public void onActionClicked(Snackbar snackbar) {
							// The progress snackbar's action cancels the running save through the
							// same SaveUtils instance.
							utils.cancelSaveToExternal();
						}
					});

			utils.saveToExternal(selectedStickerList, new SaveUtils.SaveListener() {
				@Override
				public void onSaveCompleted(boolean result) {

					// Returning to NORMAL clears the selection and tells the listener, whether or
					// not the save succeeded.
					setSelectMode(MainSelectMode.NORMAL);
					isSaving = false;

					if (result) {
						CustomSnackBarHelper.show(owner, R.string.alert_saved_to_camera_roll, false);
					} else {
						CustomSnackBarHelper.showError(owner, R.string.resource_bitmap_save_failed, false);
					}
				}

				@Override
				public void onProgress(int i) {
					progressSnackbar.setProgress(i);
				}
			});
		}
	}

	public void setFavorite(boolean isFavorite) {

		List<StickerItemData> removedStickers = new ArrayList<>();
		DBContainer dbContainer = new DBContainer();
		for (StickerModel selectedStickerModel : selectedStickerList) {
			StickerItemData itemData = selectedStickerModel.getItemData();
			// Every selected item gets the flag and the current time as its favorite date, even
			// when removing a favorite, and is written back by its id.
			itemData.isFavorite = isFavorite;
			Date date = new Date(System.currentTimeMillis());
			itemData.favoriteDate = date;
			removedStickers.add(itemData);
			dbContainer.hyStickerDao.insertOrUpdate(itemData.id, itemData);
		}
		dbContainer.close();

		// databaseModified(false) tells the listener that rows changed but none were removed.
		setSelectMode(MainSelectMode.NORMAL);
		mainModelListener.databaseModified(false);

		CustomSnackBarHelper.show(owner,
				isFavorite ? R.string.gallery_complete_favorite_added : R.string.gallery_complete_favorite_remove
		);
	}

	public void delete() {

		final List<Long> deleteKeyList = new ArrayList<>();
		final List<StickerItemData> itemDataList = new ArrayList<>();

		// Ids and item data are gathered in the same order, so both lists describe the same
		// stickers.
		for (StickerModel stickerModel : selectedStickerList) {
			StickerItemData itemData = stickerModel.getItemData();
			deleteKeyList.add(itemData.id);
			itemDataList.add(itemData);
		}


		StickerRemover.remove(owner, deleteKeyList, itemDataList, new StickerRemover.OnRemoveCompleteListener() {
			@Override
			public void onRemoveComplete() {
				// The in-memory list is pruned only after removal completes; syncItemDataIndex
				// then runs over the shortened list.
				StickerModelContainer.getInstance().itemDataList.removeAll(itemDataList);
				StickerModelContainer.getInstance().syncItemDataIndex();
				setSelectMode(MainSelectMode.NORMAL);
				mainModelListener.databaseModified(true);

				CustomSnackBarHelper.show(owner,
						R.string.gallery_complete_delete_photo);
			}
		});

	}


	// MainPageType 결정.
	// DB 의 Changing 을 감지
	public boolean isNewPageType(MainPageType pageType){

		// 새로운 PageType 이 생김...
		return !(mainPageList.contains(pageType))

				&& !StickerModelContainer.getInstance().getCategoryStickerModelList(pageType.name()).isEmpty();

	}

	/**
	 * Rebuilds the page list from current data and keeps only the selected stickers still shown on
	 * some page. It returns true and replaces both lists if anything differs, false otherwise.
	 */
	public boolean updateMainPageList(){

		List<MainPageType> scannedMainPageList = new ArrayList<>();
		List<StickerModel> scannedSelectList = new ArrayList<>();
		StickerModelContainer stickerModelContainer = StickerModelContainer.getInstance();
		DBContainer dbContainer = new DBContainer();
		

		try {
			for (MainPageType pageType : MainPageType.values()) {

				List<StickerModel> stickerModels = stickerModelContainer.getCategoryStickerModelList(pageType.name());

				// HISTORY needs at least one stored item and FAVORITE at least one favorite; every
				// other type is added even if its category list is empty.
				if (pageType == MainPageType.HISTORY && dbContainer.hyStickerDao.getItemCount() == 0) continue;
				if (pageType == MainPageType.FAVORITE && dbContainer.hyStickerDao.getFavoriteItemCount() == 0)
					continue;

				// 현재 List...
				for (StickerModel stickerModel : selectedStickerList) {
					// A sticker listed on several pages is kept once, in the order the pages are
					// scanned.
					if (-1 != stickerModels.indexOf(stickerModel)){
						if ( -1 == scannedSelectList.indexOf(stickerModel)) {
							scannedSelectList.add(stickerModel);
						}
					}
				}

				scannedMainPageList.add(pageType);
			}
		} catch (Exception e){
			// After a failure, the pages scanned so far are used as the new list.
			LOG.error(e);
		} finally {
			dbContainer.close();
		}

		// Pages compare as sets, but the selection compares in order: if two stickers were picked
		// in reverse page order, the rescan reorders them and this returns true even though none
		// was dropped.
		if (scannedMainPageList.containsAll(mainPageList)
				&& mainPageList.containsAll(scannedMainPageList)
				&& scannedSelectList.equals(selectedStickerList)
				){
			LOG.debug("main page list upate: false");
			return false;
		} else {
			// The lock guards the clear and refill, since getMainPageList hands out this same
			// list.
			synchronized (mainPageList) {
				mainPageList.clear();
				mainPageList.addAll(scannedMainPageList);
			}
			selectedStickerList.clear();
			selectedStickerList.addAll(scannedSelectList);


			if (mainModelListener != null) {
				mainModelListener.onSelectListModified();
			}
			LOG.debug("main page list upate: true");
			return true;
		}
	}

	// Getter

	public List<MainPageType> getMainPageList(){
		return mainPageList;
	}

	public int getPageCount(){
		return mainPageList.size();
	}

	public MainPageType getPageType(int pagePosition){
		// Throws IndexOutOfBoundsException for a position outside the current list.
		return mainPageList.get(pagePosition);
	}

	public int getPageIndex(MainPageType pageType){
		// Returns -1 for a page not in the list, such as HISTORY when there are no stored items.
		return mainPageList.indexOf(pageType);
	}

	public LaunchParam getLaunchParam() {
		return launchParam;
	}

	public LineUser getSendToLineUser() {
		return sendToLineUser;
	}

	public MainPageType getPageType() {
		return pageType;
	}
}
