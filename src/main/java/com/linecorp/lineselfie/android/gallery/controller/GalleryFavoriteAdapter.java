/*
 * Pager adapter for the favorites strip of the gallery: each page shows two favorite rows of four
 * square thumbnails, drawn from a GalleryListContainer. Pages are inflated from a layout, and each
 * row gets a GalleryAdapter.ViewHolder, stored as the row's tag, that records which stickers fill
 * it. Click, long-click and touch listeners are attached only to filled cells. In select mode the
 * touch listener forwards events to the cell's checkbox and reports the release as a click, while
 * the selection marks come from the shared selectList.
 */
package com.linecorp.lineselfie.android.gallery.controller;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.gallery.controller.GalleryAdapter.ViewHolder;
import com.linecorp.lineselfie.android.gallery.controller.GalleryController.GallerySelectMode;
import com.linecorp.lineselfie.android.gallery.model.GalleryListContainer;
import com.linecorp.lineselfie.android.gallery.model.GalleryListContainer.GalleryRow;
import com.linecorp.lineselfie.android.gallery.model.GalleryListContainer.GalleryRowType;
import com.linecorp.lineselfie.android.gallery.model.StickerSelectInfo;
import com.linecorp.lineselfie.android.helper.TouchHelper;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader.ImageLoaderType;
import com.linecorp.lineselfie.android.widget.AnimationButton;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GalleryFavoriteAdapter extends PagerAdapter {

	private Activity owner;
	private GalleryListContainer listContainer;
	private OnClickListener listener;
	private OnLongClickListener longClickListener;
	private GallerySelectMode selectMode = GallerySelectMode.NORMAL;
	/**
	 * Side length in pixels applied to every cell so each cell stays square.
	 */
	private final int itemWidth;
	/**
	 * Shared with the caller; consulted during binding to decide which cells show the selected
	 * mark.
	 */
	private ArrayList<StickerSelectInfo> selectList;
	/**
	 * Initialised false and not changed in this class, so empty cells keep their image view
	 * invisible.
	 */
	private boolean isEmptyItemShow = false;

	public GalleryFavoriteAdapter(Activity owner, GalleryListContainer listContainer, int itemWidth,
			ArrayList<StickerSelectInfo> selectList) {
		this.owner = owner;
		this.listContainer = listContainer;
		this.itemWidth = itemWidth;
		this.selectList = selectList;
	}

	public void setGalleryListContainer(GalleryListContainer listContainer) {
		this.listContainer = listContainer;
	}

	public void setOnClickListeners(OnClickListener listener, OnLongClickListener longClickListener) {
		this.listener = listener;
		this.longClickListener = longClickListener;
	}

	public void setSelectMode(GallerySelectMode selectMode) {
		this.selectMode = selectMode;
	}

	@Override
	public int getCount() {
		// Two rows per page, rounded up: 5 favorite rows give (5 + 1) / 2 = 3 pages, the last
		// holding row 4 and an empty row 5.
		return (listContainer.getFavoriteCount() + 1) / 2;
	}

	@Override
	public boolean isViewFromObject(View view, Object item) {
		return view == (View) item;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		View view = LayoutInflater.from(owner).inflate(R.layout.selfie_gallery_favorite_item, null);
		Log.d("jdoe", "intantiate item " + position);
		inflateItem(view, position);

		((ViewPager) container).addView(view);

		return view;
	}

	public void inflateItem(View view, int position) {
		if (view != null) {
			// Out-of-range positions wrap: one past the end shows page 0, and -1 shows the last
			// page.
			if (position >= getCount()) {
				position = 0;
			} else if (position < 0) {
				position = getCount() - 1;
			}
			View topRow = view.findViewById(R.id.gallery_favorite_first_row);
			View bottomRow = view.findViewById(R.id.gallery_favorite_second_row);
			// Page p covers rows 2p and 2p + 1.
			inflateGalleryFavoriteItemRow(topRow, position * 2);
			inflateGalleryFavoriteItemRow(bottomRow, position * 2 + 1);
		}
	}

	private void inflateGalleryFavoriteItemRow(View view, int position) {
		ViewHolder holder = new ViewHolder();
		// Expects each row view to be a ViewGroup whose first four children are RelativeLayouts
		// inside a LinearLayout; otherwise the casts here fail.
		for (int i = 0; i < 4; i++) {
			RelativeLayout itemLayout = (RelativeLayout) ((ViewGroup) view).getChildAt(i);
			LinearLayout.LayoutParams itemLayoutParams = (LinearLayout.LayoutParams) itemLayout.getLayoutParams();
			itemLayoutParams.width = itemLayoutParams.height = itemWidth;
			itemLayout.setLayoutParams(itemLayoutParams);

			ImageView imageView = (ImageView) itemLayout.findViewById(R.id.gallery_thumb_image);
			ProgressBar progressBar = (ProgressBar) itemLayout.findViewById(R.id.gallery_migration_loading);
			AnimationButton favoriteImage = (AnimationButton) itemLayout.findViewById(R.id.gallery_item_checkbox);
			favoriteImage.setDirectTouch(false);

			holder.itemLayoutList.add(itemLayout);
			holder.imageViewList.add(imageView);
			holder.checkBoxList.add(favoriteImage);
			holder.migrationProgressList.add(progressBar);
		}
		// The holder is stored as the row's tag so code holding the row view can reach the bound
		// stickers; destroyItem clears it.
		view.setTag(R.id.gallery_item_view_tag, holder);
		setViewHolder(holder, position);
	}

	private void setViewHolder(ViewHolder holder, int rowPosition) {
		// Cleared first because the holder's sticker list is rebuilt by cell index below.
		holder.stickerInfoList.clear();

		GalleryRow row = listContainer.getFavorite(rowPosition);
		List<StickerInfo> list = null;
		if (row != null) {
			list = row.itemList;
		}

		holder.position = rowPosition;
		holder.rowType = GalleryRowType.STICKERS;
		holder.isFavorite = true;

		for (int i = 0; i < 4; i++) {
			RelativeLayout itemLayout = holder.itemLayoutList.get(i);

			ImageView thumbImage = holder.imageViewList.get(i);
			StickerInfo stickerInfo = null;
			boolean empty;
			AnimationButton favoriteImage = holder.checkBoxList.get(i);

			// A cell is empty when its row is missing, has fewer than i + 1 stickers, or lies past
			// the last favorite row, so filled cells always form a prefix of the row; this keeps
			// the add(i, ...) call below in step with the cell index.
			if (list == null || list.isEmpty() || list.size() < i + 1
					|| rowPosition >= listContainer.getFavoriteCount()) {
				empty = true;
			} else {
				empty = false;
			}

			// Empty cells get no listeners, so tapping them does nothing.
			itemLayout.setOnClickListener(empty ? null : listener);
			itemLayout.setOnLongClickListener(empty ? null : longClickListener);
			itemLayout.setOnTouchListener(empty ? null : onCheckBoxTouchListener);

			// The checkbox shows only in select mode, and then only on filled cells.
			favoriteImage.setVisibility(selectMode.isSelectMode() ? (empty ? View.GONE : View.VISIBLE) : View.GONE);

			if (empty) {
				ImageLoader imageLoader = SelfieImageLoader.getInstance(ImageLoaderType.PNG_RESOURCE);
				// Cancels any pending load into this view so an earlier sticker's image can't
				// replace the placeholder.
				imageLoader.cancelDisplayTask(thumbImage);
				thumbImage.setVisibility(isEmptyItemShow ? View.VISIBLE : View.INVISIBLE);
				thumbImage.setImageResource(R.drawable.gallery_list_emptydata);
			} else {
				stickerInfo = list.get(i);
				holder.stickerInfoList.add(i, stickerInfo);

				// The tag is built from the sticker id, giving each filled cell a name unique to
				// its sticker.
				itemLayout.setTag(empty ? null : "favoriteViewPager" + stickerInfo.getId());

				StickerSelectInfo stickerSelectInfo = new StickerSelectInfo(stickerInfo, true);
				// Selection is found by equality with a fresh StickerSelectInfo flagged true, so
				// it depends on how that class defines equals.
				boolean isSelected = selectList.contains(stickerSelectInfo);

				favoriteImage.setImageResource(isSelected ? R.drawable.gallery_select_01 : R.drawable.gallery_select_03);
				thumbImage.setVisibility(View.VISIBLE);
				ProgressBar progressBar = holder.migrationProgressList.get(i);
				// While the squared thumbnail still needs migration, a spinner replaces the image.
				if (GalleryThumbSquaredMigrator.needToMigration(stickerInfo)) {
					progressBar.setVisibility(View.VISIBLE);
					thumbImage.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.GONE);
					thumbImage.setVisibility(View.VISIBLE);
					SelfieImageLoader.displayImage(ImageLoaderType.PNG_RESOURCE,
							stickerInfo.getSaveInfo().thumbSquaredPngURI, thumbImage, true);
				}
			}
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Log.d("jdoe", "destroy item " + position);
		View view = (View) object;
		View topRow = view.findViewById(R.id.gallery_favorite_first_row);
		View bottomRow = view.findViewById(R.id.gallery_favorite_second_row);
		// Drops the ViewHolder tags that were set when the rows were bound, before the page leaves
		// the pager.
		topRow.setTag(null);
		bottomRow.setTag(null);
		((ViewPager) container).removeView(view);
	}

	/**
	 * Scans every favorite row and converts the matching sticker's row index to a page index with
	 * i / 2, so a sticker in row 3 gives page 1. Returns 0 when the id is not found; the break
	 * leaves only the inner loop, so a later match would win.
	 */
	public int getItemPositionById(long id) {
		int position = 0;
		for (int i = 0; i < listContainer.getFavoriteCount(); i++) {
			GalleryRow row = listContainer.getFavorite(i);
			for (StickerInfo item : row.itemList) {
				if (item.getId() == id) {
					position = i / 2;
					break;
				}
			}
		}
		return position;
	}

	/**
	 * Public so other code can attach it; outside select mode it returns false so normal click
	 * handling runs.
	 */
	public OnTouchListener onCheckBoxTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!selectMode.isSelectMode()) {
				return false;
			}

			MotionEvent ev = null;
			int action = event.getActionMasked();
			// Copies the event for the checkbox so the original event passed to this listener
			// stays untouched.
			ev = MotionEvent.obtain(event);

			boolean ret = false;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Claiming the down event is what makes the rest of the gesture arrive here.
				ret = true;
				break;
			case MotionEvent.ACTION_MOVE:
				boolean contain = TouchHelper.containsViewArea(v, event);
				if (contain) {
					ev = null;
				}
				break;
			case MotionEvent.ACTION_UP:
				// In select mode a release counts as a click on the cell and calls the same
				// listener as a normal tap.
				listener.onClick(v);
				break;
			}

			// Feeds the event to the cell's checkbox so it reacts as if touched directly.
			v.findViewById(R.id.gallery_item_checkbox).onTouchEvent(ev);
			return ret;
		}
	};

}
