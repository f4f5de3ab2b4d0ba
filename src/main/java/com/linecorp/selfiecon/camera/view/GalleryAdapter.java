/*
 * Builds the rows of a vertical gallery list. When the model holds history items, it adds a
 * history title row with edit and OK buttons and a row hosting a horizontal list driven by the
 * given history adapter. It then always adds a photo title row and photo rows with a fixed number
 * of square cells. The first cell of the first photo row is a "more" cell and the model's photos
 * fill the cells after it, so cell index n shows photo n-1. Views are reused per row type through
 * ViewHolder tags, and click listeners are read only when a row is first inflated, so they must be
 * set before that.
 */
package com.linecorp.selfiecon.camera.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.model.GalleryModel;
import com.linecorp.selfiecon.camera.model.GalleryPhotoItem;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.utils.ConstantGapCalculator;
import com.linecorp.selfiecon.utils.ResourceUtils;
import com.linecorp.selfiecon.utils.TouchHelper;
import com.linecorp.selfiecon.utils.graphic.GraphicUtils;
import com.linecorp.selfiecon.utils.imageloader.ImageLoaderType;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;
import com.linecorp.selfiecon.widget.hlistview.HListView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

public class GalleryAdapter extends BaseAdapter{
	private static final LogObject LOG = LogTag.LOG_CAMERA;
	/**
	 * Lower bound on cells per photo row; the constructor uses this many whenever the computed
	 * count is smaller.
	 */
	private static final int DEFAULT_SUB_ITEM_COUNT = 4;
	
	/**
	 * Cells in every photo row, fixed at construction; the row count and the cell-to-photo index
	 * math both divide the photo list by it.
	 */
	private final int photoSubItemCount;
	private GalleryHistoryAdapter historyAdapter;
	private Activity owner;
	private GalleryModel model;
	/**
	 * Shared by the "more" cell and every photo image; the receiver tells them apart by the
	 * integer tag, 0 for "more" and n for photo n-1.
	 */
	private View.OnClickListener onGalleryPhotoItemClickListener;
	/**
	 * Captured when the history title row is first inflated and null until then, so callers of the
	 * getters must check for null.
	 */
	private TextView editStart;
	private TextView editStop;
	private View.OnClickListener onClickEditListener;
	private View.OnClickListener onClickOkListener;
	private int photoSubItemSize;
	/**
	 * Half the gap between cells; set in the constructor, then replaced by 1 dip in pixels each
	 * time a photo row is laid out.
	 */
	private int photoSubItemHalfGap;

	public GalleryAdapter(Activity owner, GalleryModel model, GalleryHistoryAdapter adapter) {
		this.owner = owner;
		this.model = model;
		
		// 1. max gap
		// 2. expect item size 
		// 3. actual item count 
		// 4. actual gap 
		final int maxGap = (int)ResourceUtils.getDimension(R.dimen.take_gallery_photo_item_max_gap);  
		final int expectSubItemSize = (int) ResourceUtils.getDimension(R.dimen.take_gallery_photo_item_size);
		// The dimension-derived count is raised to DEFAULT_SUB_ITEM_COUNT if smaller, so a row
		// holds at least four cells.
		this.photoSubItemCount = Math.max(ConstantGapCalculator.getParallelItemCount(expectSubItemSize, maxGap), DEFAULT_SUB_ITEM_COUNT);
		this.photoSubItemHalfGap = ConstantGapCalculator.getGap(expectSubItemSize, this.photoSubItemCount) / 2;
		this.photoSubItemSize = ConstantGapCalculator.getParallelItemSize(this.photoSubItemCount, photoSubItemHalfGap);
		this.historyAdapter = adapter;
	}

	public GalleryAdapter(Activity owner, GalleryHistoryAdapter adapter) {
		this(owner, new GalleryModel(), adapter);
	}

	/**
	 * Copies each item's URI string, path and orientation into a new model list; it does not
	 * notify the adapter, so the caller must call notifyDataSetChanged, and a null list throws in
	 * the loop.
	 */
	public void setGalleryPhotoList(List<GalleryPhotoItem> galleryPhotoList) {
		ArrayList<GalleryModel.PhotoItem> photoList = new ArrayList<GalleryModel.PhotoItem>();
		for (GalleryPhotoItem item : galleryPhotoList) {
			photoList.add(new GalleryModel.PhotoItem(item.uriString, item.path, item.orientation));
		}
		model.setPhotoItems(photoList);
	}

	public void setHistoryList(ArrayList<GalleryModel.HistoryItem> historyList) {
		model.setHistoryItems(historyList);
	}
	
	public void setOnClickHistoryEditStartListener(View.OnClickListener onClickEditStartListner) {
		this.onClickEditListener = onClickEditStartListner;
	}
	
	public void setOnClickHistoryEditStopListener(View.OnClickListener onClickEditStopListner) {
		this.onClickOkListener = onClickEditStopListner;
	}
	
	public View getHistoryEditStartButton() {
		return this.editStart;
	}
	
	public View getHistoryEditStopButton() {
		return this.editStop;
	}
	
	public void setOnGalleryPhotoItemClickListener(View.OnClickListener listener) {
		this.onGalleryPhotoItemClickListener = listener;
	}
	@Override
	public int getCount() {
		int count = 0;
		
		// history
		if(historyDataExist()) {
			// One history title row plus one row holding the horizontal history list.
			count += 2;
		}
		
		// photo gallery
		count += (int) Math.floor((double) model.getPhotoItems().size() / photoSubItemCount + 1.0);
		
		// The added 1 is the photo title row; the photo rows above are floor(n/k)+1, which equals
		// ceil((n+1)/k) because the "more" cell takes one slot: with 4 cells, 3 photos need 1 row
		// and 4 photos need 2.
		count += 1;
		
		return count;
	}
	
	private boolean historyDataExist() {
		return model.getHistoryItems().size() > 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return ItemType.values().length;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The type's ordinal is the view type, which stays below getViewTypeCount as the list
		// requires for reuse.
		return getItemType(position).ordinal();
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Returns the row type's ordinal, so all rows of one type share an id.
		return getItemType(position).ordinal();
	}

	/**
	 * With history, positions 0, 1 and 2 are the history title, the history list and the photo
	 * title, and photo rows start at 3; without history, 0 is the photo title and every later
	 * position is a photo row. Positions past getCount are not checked and map to PHOTO_LIST.
	 */
	public ItemType getItemType(int position) {
		ItemType itemType;
		if(historyDataExist()) {
			if(position == 0) {
				itemType = ItemType.HISTORY_TITLE;
			} else if(position == 1) { 
				itemType = ItemType.HISTORY_LIST;
			} else {
				if(position == 2) {
					itemType = ItemType.PHOTO_TITLE;
				} else {
					itemType = ItemType.PHOTO_LIST;
				}
			}
		} else {
			if(position == 0) {
				itemType = ItemType.PHOTO_TITLE;
			} else {
				itemType = ItemType.PHOTO_LIST;
			}
			
		}
		return itemType;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Dispatches on row type; the list hands back only views of the same type, since
		// getItemViewType returns the ordinal, so the holder casts below match.
		ItemType itemType = getItemType(position);
		if(itemType == ItemType.HISTORY_TITLE) {
			convertView = getHistoryTitleView(position, convertView, parent);
		} else if(itemType == ItemType.HISTORY_LIST) {
			convertView = getHistoryListView(position, convertView, parent);
		} else if(itemType == ItemType.PHOTO_TITLE) {
			convertView = getPhotoTitleView(position, convertView, parent);
		} else if(itemType == ItemType.PHOTO_LIST) {
			convertView = getPhotoListView(position, convertView, parent);
		}
		return convertView;
	}
	
	private View getHistoryTitleView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			viewHolder.position = position;
			viewHolder.itemType = ItemType.HISTORY_TITLE;
			
			convertView = LayoutInflater.from(owner).inflate(
					R.layout.selfiecon_camera_gallery_history_title_item, parent, false);
			
			// The buttons and their listeners are bound only when the row is created; a reused
			// title row keeps the listeners that were read at that moment.
			editStart = (TextView) convertView.findViewById(R.id.take_gallery_history_btn_edit);
			editStart.setOnClickListener(onClickEditListener);
			editStop = (TextView) convertView.findViewById(R.id.take_gallery_history_btn_ok);
			editStop.setOnClickListener(onClickOkListener);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}
	
	private View getHistoryListView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			viewHolder.position = position;
			viewHolder.itemType = ItemType.HISTORY_LIST;
			
			// One HListView is created for this row and kept; it uses the shared historyAdapter,
			// so history changes appear once that adapter is notified.
			HListView hlistview = new HListView(parent.getContext());
			// Turns off splitting of multi-touch events across the horizontal list's own children,
			// so one gesture goes to a single tile.
			hlistview.setMotionEventSplittingEnabled(false);
			hlistview.setAdapter(historyAdapter);
			convertView = (View)hlistview;
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}
	
	private View getPhotoTitleView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			viewHolder.position = position;
			viewHolder.itemType = ItemType.PHOTO_TITLE;
			
			convertView = LayoutInflater.from(owner).inflate(
					R.layout.selfiecon_camera_gallery_photo_title_item, parent, false);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		return convertView;
	}
	
	private View getPhotoListView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			viewHolder.position = position;
			viewHolder.itemType = ItemType.PHOTO_LIST;

			// A plain LinearLayout, horizontal by default, holds photoSubItemCount inflated cells,
			// which are kept in the holder so later binds need no lookup of the row's children.
			convertView = new LinearLayout(parent.getContext());
			viewHolder.photoSubItem = new View[photoSubItemCount];
			for(int i = 0; i < photoSubItemCount; i ++) {
				View sub = LayoutInflater.from(owner)
						.inflate(R.layout.selfiecon_camera_gallery_photo_list_sub_item, parent, false);
				((LinearLayout)convertView).addView(sub);
				viewHolder.photoSubItem[i] = sub;
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Layout runs before content because layout resets every cell to a blank image and content
		// binding then reloads it.
		if(viewHolder.photoSubItem != null) {
			setSubItemLayoutProperties(viewHolder, position);
			setSubItemViewProperties(viewHolder, position);
		}
		return convertView;
	}
	
	/**
	 * Resets a reused row's cells to a square size with equal weight. Margins drop the outer edge
	 * on the first column, the last column and the first photo row, and the "more" layout is shown
	 * only in cell 0 of the first photo row.
	 */
	private void setSubItemLayoutProperties(ViewHolder viewHolder, int position) {
		// Replaces the constructor's half gap with 1 dip, so the margins below use 1 dip while
		// photoSubItemSize keeps the constructor's value.
		photoSubItemHalfGap = GraphicUtils.dipsToPixels(1);
		// Position of the first photo row: after the history title, history list and photo title,
		// or after the photo title alone.
		int first = historyDataExist() ? 3 : 1;
		for(int i = 0; i < photoSubItemCount; i++) {
			View item = viewHolder.photoSubItem[i]; 
			ImageView img = (ImageView) item.findViewById(R.id.take_gallery_photo_item_image);
			View more = item.findViewById(R.id.take_gallery_photo_item_more_layout);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) item.getLayoutParams();
			lp.width = photoSubItemSize;
			lp.height = photoSubItemSize;

			lp.weight = 1;
			lp.topMargin = (position == first)? 0 : photoSubItemHalfGap;
			lp.bottomMargin = (position == getCount()) ? 0 : photoSubItemHalfGap;
			lp.leftMargin = (i == 0) ? 0 : photoSubItemHalfGap;
			lp.rightMargin = (i == photoSubItemCount - 1) ? 0 : photoSubItemHalfGap;

			item.setLayoutParams(lp);
			item.setBackgroundColor(0xFFFFFFFF);
			
			// the first cell of the first photo row is the "more" button
			if(position == first && i == 0) {
				img.setVisibility(View.GONE);
				more.setVisibility(View.VISIBLE);
			} else {
				img.setVisibility(View.VISIBLE);
				img.setBackgroundColor(0xFFFFFFFF);
				// Clears the drawable and listener left by a reused row so a stale photo or tap
				// does not carry over before content binding.
				img.setImageDrawable(null);
				img.setOnClickListener(null);
				more.setVisibility(View.GONE);
			}
			
			
		}
	}

	/**
	 * Maps each cell to a flat index in which the "more" cell is 0, then binds the matching photo
	 * or hides the cell.
	 */
	private void setSubItemViewProperties(ViewHolder viewHolder, int position) {
		int first = historyDataExist() ? 3 : 1;
		for(int i = 0; i < photoSubItemCount; i++) {
			// Example with history (first is 3) and 4 cells: position 4, cell 2 gives (4-3)*4+2 =
			// 6, which shows photo 5.
			int photoItemIndex = (position - first) * photoSubItemCount + i;
			ImageView img = (ImageView) viewHolder.photoSubItem[i]
					.findViewById(R.id.take_gallery_photo_item_image);
			
			// Both the cell and its image carry the index, because the shared click listener is
			// attached to the cell for "more" and to the image for photos.
			viewHolder.photoSubItem[i].setTag(photoItemIndex);
			img.setTag(photoItemIndex);
 			if(position == first && photoItemIndex == 0) {
 				viewHolder.photoSubItem[i].setBackgroundColor(
 						ResourceUtils.getColor(R.color.take_gallery_more_btn_color));
 				viewHolder.photoSubItem[i].setOnClickListener(onGalleryPhotoItemClickListener);
 				viewHolder.photoSubItem[i].setClickable(true);		
			} else {	
				viewHolder.photoSubItem[i].setBackgroundColor(0xFFFFFFFF);
				// Index minus one is the photo position; cells past the last photo become
				// INVISIBLE rather than GONE, so they still take their place in the row.
				if (photoItemIndex -1 < model.getPhotoItems().size()) {
					viewHolder.photoSubItem[i].setVisibility(View.VISIBLE);
					img.setVisibility(View.VISIBLE);
					GalleryModel.PhotoItem photoItem = model.getPhotoItems().get(photoItemIndex - 1);
					SelficonImageLoader.displayImage(ImageLoaderType.GALLERY_RESOURCE, photoItem.uriString, img);
				} else {
					viewHolder.photoSubItem[i].setVisibility(View.INVISIBLE);
					img.setVisibility(View.INVISIBLE);
				}
				img.setOnTouchListener(TouchHelper.dimTouchListener);
	 			img.setOnClickListener(onGalleryPhotoItemClickListener);
	 			img.setClickable(true);
	 		}
		}
	}
	
	enum ItemType {
		HISTORY_TITLE,
		HISTORY_LIST,
		PHOTO_TITLE,
		PHOTO_LIST
	}
	
	/**
	 * Per-row cache stored as the view's tag; photoSubItem is filled only for photo rows, and
	 * position and itemType hold the values at creation.
	 */
	public class ViewHolder {
		public View[] photoSubItem;
		int position;
		ItemType itemType;
	}
}
