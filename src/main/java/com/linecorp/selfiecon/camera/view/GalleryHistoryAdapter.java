/*
 * Feeds the horizontal history strip, one image tile per model history item, loading each from its
 * file path through the image loader. In edit mode each tile shows a trash icon and a dim layer,
 * faded in or out over 300 ms. A tap calls the shared listener with the HistoryItem as the view
 * tag. The model can be the same instance GalleryAdapter uses, so changes there appear here after
 * notifyDataSetChanged.
 */
package com.linecorp.selfiecon.camera.view;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.model.GalleryModel;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.utils.TouchHelper;
import com.linecorp.selfiecon.utils.anim.AlphaAnimationUtils;
import com.linecorp.selfiecon.utils.graphic.GraphicUtils;
import com.linecorp.selfiecon.utils.imageloader.ImageLoaderType;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;

import java.io.File;
import java.util.ArrayList;

import jp.quatenex.android.commons.lang.LogObject;

public class GalleryHistoryAdapter extends BaseAdapter {
	private static final LogObject LOG = LogTag.LOG_CAMERA;
	private Activity owner;
	private GalleryModel model;
	private View.OnClickListener onGalleryItemClickListener;

	public GalleryHistoryAdapter(Activity owner, GalleryModel model) {
		this.owner = owner;
		this.model = model;
	}

	public GalleryHistoryAdapter(Activity owner) {
		this(owner, new GalleryModel());
	}

	public void setHistoryList(ArrayList<GalleryModel.HistoryItem> historyList) {
		model.setHistoryItems(historyList);
	}

	/**
	 * Stores the flag in the model and rebinds, which starts the fade of the trash icon and dim
	 * layer on each visible tile.
	 */
	public void setEditMode(boolean editMode) {
		model.setHistoryEditMode(editMode);
		notifyDataSetChanged();
	}

	public int getHistoryNum() {
		return model.getHistoryItems().size();
	}

	public void setOnGalleryItemClickListener(View.OnClickListener listener) {
		this.onGalleryItemClickListener = listener;
	}
	@Override
	public int getCount() {
		// Counts all model history items; an empty list gives zero tiles.
		return model.getHistoryItems().size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null) {
			convertView = LayoutInflater.from(owner)
					.inflate(R.layout.selfiecon_camera_gallery_history_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.take_gallery_history_item_image);
			viewHolder.dimView = convertView.findViewById(R.id.take_gallery_history_item_dim_view);
			viewHolder.trash = (ImageView) convertView.findViewById(R.id.take_gallery_history_item_trash);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Runs for new and reused views alike, so margins, edit state and image follow the current
		// position.
		setItemLayoutProperties(viewHolder, position);
		setItemViewProperties(viewHolder, position);
		
		return convertView;
	}
	
	/**
	 * Puts a 1 dip margin between neighbours and none at the outer ends: with 3 items, tile 0 gets
	 * only a right margin, tile 1 gets both, and tile 2 gets only a left margin.
	 */
	private void setItemLayoutProperties(ViewHolder viewHolder, int position) {
		int halfGap = GraphicUtils.dipsToPixels(1);
		ImageView imageView = viewHolder.imageView;
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
		
		int sideGap = halfGap;
		lp.leftMargin = (position == 0 ) ? 0 : sideGap;
		lp.rightMargin = (position == model.getHistoryItems().size() - 1) ? 0 : sideGap;
		imageView.setLayoutParams(lp);	
	}

	private void setItemViewProperties(ViewHolder viewHolder, int position) {
		ArrayList<GalleryModel.HistoryItem> items = model.getHistoryItems();
		// A position at or past the list size leaves the view as it was.
		if(position < items.size()) {
			boolean editEnable =  model.getHistoryEditMode();			
			AlphaAnimationUtils.start(viewHolder.trash, editEnable ? View.VISIBLE : View.GONE, true, 300);
			AlphaAnimationUtils.start(viewHolder.dimView, editEnable ? View.VISIBLE : View.GONE, false, 300);
			
			final GalleryModel.HistoryItem historyItem = items.get(position);
			ImageView imageView = viewHolder.imageView;
			// The click listener reads this tag to find the item to open or delete.
			imageView.setTag(historyItem);
			
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			// Converts the stored file path to a file URI string for the loader.
			Uri uri = Uri.fromFile(new File(historyItem.historyPath));
			SelficonImageLoader.displayImage(ImageLoaderType.GALLERY_RESOURCE, uri.toString(), imageView);

			imageView.setOnTouchListener(TouchHelper.dimTouchListener);
			imageView.setOnClickListener(onGalleryItemClickListener);
			imageView.setClickable(true);
		}
	}
	
	public class ViewHolder {
		public ImageView imageView;
		public int index;
		public View dimView;
		public ImageView trash;
	}

	

}
