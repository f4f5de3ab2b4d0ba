/*
 * Shows stickers as a two-column list. The constructor pairs the JsonInfo list into rows and
 * attaches any temp-saved SaveInfo from the database whose sticker id matches, ignoring case.
 * getView binds both cells of a row and builds missing rounded thumbnails asynchronously through
 * StickerMaker, caching them in bitmapHash by sticker id. A finished bitmap is cached from the
 * callback and applied on the UI thread only if the row's holder still shows the requested
 * position. releaseBitmap clears image views and recycles cached bitmaps; getViewCount and
 * checkImageLoaded drive the extra refreshes that bind rows skipped on a first pass.
 */
package com.linecorp.lineselfie.android.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.controller.StickerMaker;
import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.db.dao.StickerTempDao;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.helper.BitmapRecycler;
import com.linecorp.lineselfie.android.helper.ScreenSizeHelper;
import com.linecorp.lineselfie.android.model.JsonInfo;
import com.linecorp.lineselfie.android.model.save.SaveInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.commons.lang.LogObject;

public class StickerListAdapter extends BaseAdapter {
	private static final LogObject LOG = new LogObject("StickerListAdapter");
	
	/**
	 * Cells per row; the pairing loop and the holder arrays are sized by it.
	 */
	private static final int COLUMNS_NUM = 2;
	private static final int ALPHA_ANIMATION_DURATION = 300;
	
	private final Activity owner;
	private final List<StickerAdapterItem> itemList;
	private View.OnClickListener onItemClickListener;
	
	/**
	 * Written from make-completed callbacks and read in getView; releaseBitmap recycles every
	 * value and empties the map.
	 */
	public volatile Map<String, Bitmap> bitmapHash = new HashMap<String, Bitmap>();
	/**
	 * Image views that have shown a thumbnail, so releaseBitmap can clear their drawables before
	 * the bitmaps are recycled.
	 */
	public HashSet<ImageView> imgViewSet = new HashSet<ImageView>();
	
	StickerMaker stickerMaker = new StickerMaker();
	
	/**
	 * Counts getView calls for the last row plus checkImageLoaded calls; below API 11 a value of 0
	 * makes getView return rows unbound.
	 */
	private int getViewCount = 0;
	/**
	 * Once true, completed bitmaps are recycled instead of cached or shown.
	 */
	private volatile boolean isDestroyed  = false;
	
	/**
	 * One list row; rightItem is null when the last row holds an odd sticker out.
	 */
	public static class StickerAdapterItem {
		public StickerInfo leftItem;
		public StickerInfo rightItem;
		
		public StickerAdapterItem(StickerInfo leftItem, StickerInfo rightItem) {
			this.leftItem = leftItem;
			this.rightItem = rightItem;
		}
	}
	
	//2列になるように表示するデータを加工
	public StickerListAdapter(final Activity owner, final List<JsonInfo> stickerList) {
		this.owner = owner;
		this.itemList = new ArrayList<StickerAdapterItem>();
		
		// The database is opened only to read the temp-saved list and is closed before pairing
		// starts.
		DBContainer dbContainer = new DBContainer();
		StickerTempDao stickerTempDao = dbContainer.stickerTempDao;
		List<StickerInfo> galleryItemList = stickerTempDao.getList();
		dbContainer.close();
		
		// Row count is the ceiling of size/2. With 5 stickers, (5+1)/2 = 3 rows; rows 0 and 1 pass
		// 5 > 1 and 5 > 3 and get two cells, and row 2 fails 5 > 5 and gets only index 4. An empty
		// list yields no rows.
		for (int i = 0; i < (stickerList.size() + COLUMNS_NUM -1)/COLUMNS_NUM; i++) {
			if (stickerList.size() > COLUMNS_NUM*i + 1) {
				final JsonInfo leftItem =  stickerList.get(i * COLUMNS_NUM);
				final JsonInfo rightItem =  stickerList.get(i * COLUMNS_NUM + 1);
				
				StickerInfo leftGalleryItem = findGalleryItemInTempSavedList(leftItem.stickerId, galleryItemList);
				StickerInfo rightGalleryItem = findGalleryItemInTempSavedList(rightItem.stickerId, galleryItemList);
				
				SaveInfo leftSaveInfo = leftGalleryItem == null ? null : leftGalleryItem.getSaveInfo();
				SaveInfo rightSaveInfo = rightGalleryItem == null ? null : rightGalleryItem.getSaveInfo();
				
				StickerInfo leftStickerInfo = new StickerInfo(leftItem, leftSaveInfo);
				StickerInfo rightStickerInfo = new StickerInfo(rightItem, rightSaveInfo);
				
				itemList.add(new StickerAdapterItem(leftStickerInfo, rightStickerInfo));

			} else {
				final JsonInfo item = stickerList.get(i * COLUMNS_NUM);

				StickerInfo galleryItem = findGalleryItemInTempSavedList(item.stickerId, galleryItemList);
				
				SaveInfo saveInfo = galleryItem == null ? null : galleryItem.getSaveInfo();
				
				StickerInfo stickerInfo = new StickerInfo(item, saveInfo);
				
				itemList.add(new StickerAdapterItem(stickerInfo, null));
			}
		}
	}
	
	private static StickerInfo findGalleryItemInTempSavedList(String stickerId, List<StickerInfo> galleryItemList) {
		for(StickerInfo item : galleryItemList) {
			// The first match wins. stickerId and each saved item's SaveInfo must be non-null; a
			// null saved stickerId simply never matches.
			if(stickerId.equalsIgnoreCase(item.getSaveInfo().stickerId)) {
				return item;
			}
		}
		return null;
	}

	public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public List<StickerAdapterItem> getItemList() {
		return itemList;
	}
	
	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.selfie_sticker_list_item, null);

			holder = new ViewHolder();
			
			holder.parentLayout[0] = convertView.findViewById(R.id.sticker_left_item_layout);
			holder.imageView[0] = (ImageView)convertView.findViewById(R.id.sticker_left_item);
			
			holder.parentLayout[1] = convertView.findViewById(R.id.sticker_right_item_layout);
			holder.imageView[1] = (ImageView)convertView.findViewById(R.id.sticker_right_item);
			
			holder.topView = convertView.findViewById(R.id.list_view_top_view);
			holder.bottomView = convertView.findViewById(R.id.list_view_bottom_view);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		final StickerAdapterItem item = itemList.get(position);
		
		// Below API 11, rows on the first pass come back unbound and are only filled after a later
		// notifyDataSetChanged, such as the one from checkImageLoaded.
		if(getViewCount == 0 && Build.VERSION.SDK_INT < 11) {
			// Below API 11 the first pass only counts the call for the last row
			if(position == getCount() - 1) {
				getViewCount++;
			}
			return convertView;
		}
		
		// Recorded before binding so async thumbnail callbacks can tell if the row was reused
		// meanwhile.
		holder.position = position;
		
		setItemViewProperties(holder, item.leftItem, holder.parentLayout[0], holder.imageView[0], true);
		setItemViewProperties(holder, item.rightItem, holder.parentLayout[1], holder.imageView[1], false);
		
		this.setHolderLayoutParams(holder);
		
		holder.parentLayout[0].setOnClickListener(onItemClickListener);
		holder.parentLayout[1].setOnClickListener(onItemClickListener);
		
		setTopBottomMargin(holder, position);
		
		// Reaching the last row bumps the counter that ends the pre-API-11 skip.
		if(position == getCount() - 1) {
			getViewCount++;
		}
		return convertView;
	}

	private void setHolderLayoutParams(ViewHolder holder) {
		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) holder.parentLayout[0].getLayoutParams();
		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) holder.parentLayout[1].getLayoutParams();
		int width = ScreenSizeHelper.getScreenSize(this.owner).width;
		
		// Both cells are 40% of the screen width tall, e.g. a 1080 px width gives 432 px.
		params1.height = (int) (width * 0.4);
		params2.height = (int) (width * 0.4);
	}

	private void setTopBottomMargin(ViewHolder holder, int position) {
		// Only the first row shows the top spacer and only the last shows the bottom one; in a
		// one-row list the first branch wins, so only the top spacer shows.
		if(position == 0) {
			setTopBottomVisibility(holder, View.VISIBLE, View.GONE);
		}
		else if(position == itemList.size() - 1) {
			setTopBottomVisibility(holder, View.GONE, View.VISIBLE);
		}
		else {
			setTopBottomVisibility(holder, View.GONE, View.GONE);
		}
		
	}

	private void setTopBottomVisibility(ViewHolder holder, int topVisibilty,
			int botVisibility) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.bottomView.getLayoutParams();
		// The bottom spacer height is the intent extra "paramTakeBottomHeight" or, if absent, the
		// bottom-height dimension, plus the list margin dimension. It is recomputed on every bind
		// whatever the visibility.
		int topHeight = owner.getIntent().getIntExtra("paramTakeBottomHeight", (int)owner.getResources().getDimension(R.dimen.sticker_confirm_listview_bottom_height));
		params.height = topHeight + (int)owner.getResources().getDimension(R.dimen.sticker_confirm_listview_margin);
		holder.topView.setVisibility(topVisibilty);
		holder.bottomView.setVisibility(botVisibility);
	}

	private void setItemViewProperties(final ViewHolder holder, StickerInfo stickerInfo, View parentLayout, final ImageView imgView, final boolean leftItem) {
		final JsonInfo item = stickerInfo == null ? null : stickerInfo.getJsonInfo();
		// An empty cell, such as the right half of an odd last row, is cleared and made INVISIBLE
		// so the left cell keeps its half width.
		if(item == null) {
			imgView.setImageBitmap(null);
			parentLayout.setVisibility(View.INVISIBLE);
		}
		else {
			parentLayout.setVisibility(View.VISIBLE);
			
			imgViewSet.add(imgView);
			int width = ScreenSizeHelper.getScreenSize(this.owner).width;
			
			// A cached thumbnail is shown at once, without the fade-in.
			if(bitmapHash.containsKey(item.stickerId)) {
				LOG.debug("exist bitmap in hash!! : " + item.stickerId);
				imgView.setImageBitmap(bitmapHash.get(item.stickerId));
			}
			else {
				LOG.debug("not exist bitmap in hash!! : " + item.stickerId);
				final int requestPosition = holder.position;
				stickerMaker.makeEditedRoundedBitmapForList(owner, stickerInfo, width, new StickerMaker.OnMakeCompletedListener() {
					@Override
					public void onMakeCompleted(final Bitmap bitmap) {
						if(isDestroyed) {
							BitmapRecycler.recycleSafely(bitmap);
						}
						else {
							LOG.debug("put bitmap in hash!! : " + item.stickerId);
							// The bitmap is cached even if the row was reused, so the next bind of
							// this sticker hits the cache.
							bitmapHash.put(item.stickerId, bitmap);
							owner.runOnUiThread(new Runnable() {
								public void run() {
									// The row may have been reused for another position meanwhile.
									if(holder.position != requestPosition) {
										return;
									}
									imgView.setImageBitmap(bitmap);
									// Each side fades in at most once per holder, because the
									// flags are never reset.
									if(leftItem) {
										if(!holder.leftRunAnimation) {
											holder.leftRunAnimation = true;
											startAlphaAnimation(imgView, 0, 1, null);
										}
									}
									else {
										if(!holder.rightRunAnimation) {
											holder.rightRunAnimation = true;
											startAlphaAnimation(imgView, 0, 1, null);
										}
									}
								}
							});
						}
					}
				});
			}
		}
	}
	
	private void startAlphaAnimation(View v, float fromAlpha, float toAlpha, Animation.AnimationListener listener) {
		Animation animation = new AlphaAnimation(fromAlpha, toAlpha);
		animation.setDuration(ALPHA_ANIMATION_DURATION);
		// Keeps the final alpha after the animation ends instead of snapping back.
		animation.setFillAfter(true);
		animation.setAnimationListener(listener);
		v.startAnimation(animation);
	}
	
	public class ViewHolder {
		public int position = -1;
		public View []parentLayout = new View[COLUMNS_NUM];
		public ImageView []imageView = new ImageView[COLUMNS_NUM];
		/**
		 * Placeholders created from the owner; getView replaces them with the inflated layout's
		 * views before use.
		 */
		public View topView = new View(owner);
		public View bottomView = new View(owner);
		
		boolean leftRunAnimation = false;
		boolean rightRunAnimation = false;
		
	}
	
	/**
	 * Drawables are cleared first so no view keeps drawing a recycled bitmap. Passing false still
	 * recycles and clears the cache but lets later callbacks cache again.
	 */
	public void releaseBitmap(boolean isDestroyed) {
		this.isDestroyed = isDestroyed;
		Iterator<ImageView> iterator1 = imgViewSet.iterator();
		while (iterator1.hasNext()) {
			ImageView imgView = iterator1.next();
			if(imgView != null) {
				imgView.setImageDrawable(null);
			}
		}
		imgViewSet.clear();
		
		Iterator<Bitmap> iterator2 = bitmapHash.values().iterator();
		while (iterator2.hasNext()) {
			Bitmap bitmap = iterator2.next();
			BitmapRecycler.recycleSafely(bitmap);
		}
		bitmapHash.clear();
	}
	
	// Refreshes the list while getView has reached the last row at most once
	public void checkImageLoaded() {
		// From 0, two calls each bump the count and refresh, then further calls do nothing;
		// getView reaching the last row can use up that allowance sooner.
		if(getViewCount <= 1) {
			getViewCount++;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Rebuilds one sticker's thumbnail off the current info, replaces its cache entry, and
	 * refreshes the whole list on the UI thread so getView picks it up.
	 */
	public void updateRoundedBitmapForList(final String stickerId, StickerInfo info) {
		int width = ScreenSizeHelper.getScreenSize(this.owner).width;
		stickerMaker.makeEditedRoundedBitmapForList(owner, info, width, new StickerMaker.OnMakeCompletedListener() {
			@Override
			public void onMakeCompleted(final Bitmap bitmap) {
				if(isDestroyed) {
					BitmapRecycler.recycleSafely(bitmap);
				}
				else {
					LOG.debug("remove bitmap in hash!! onMakeCompleted: " + stickerId);
					bitmapHash.remove(stickerId);

					LOG.debug("put bitmap in hash!! onMakeCompleted: " + stickerId);
					bitmapHash.put(stickerId, bitmap);

					owner.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			}
		});
	}
}
