/*
 * Shows balloon thumbnails for the non-hidden balloons, which are taken once from
 * JsonResourceLoader at construction. One selected position drives whether each row's check icon
 * is shown, and changing it redraws the list through notifyDataSetChanged. Each row's image width
 * is scaled so the drawable keeps its aspect ratio at the row's layout height.
 */
package com.linecorp.selfiecon.edit.view;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.SelfieApplication;
import com.linecorp.selfiecon.core.controller.JsonResourceLoader;
import com.linecorp.selfiecon.core.model.BalloonItem;
import com.linecorp.selfiecon.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class BalloonListAdapter extends BaseAdapter {

	public static final int INVALID_INDEX = -1;
	
	private List<BalloonItem> balloonSetList;
	/**
	 * -1 means nothing is selected; getSelectedItem also treats any index past the list end as no
	 * selection.
	 */
	private int selectedPosition = -1;

	public BalloonListAdapter() {
		JsonResourceLoader container = JsonResourceLoader.getInstance();
		List<BalloonItem> list = container.getBalloonSetList();
		ArrayList<BalloonItem> visibleList = new ArrayList<BalloonItem>();
		for(BalloonItem item : list) {
			if(false == item.hidden) {
				visibleList.add(item);
			}
		}
		
		// This is a separate copy, so later changes to the loader's list do not reach the adapter.
		balloonSetList = visibleList;
	}
	
	public void setSelectedItemPosition(int position){
		selectedPosition = position;
		notifyDataSetChanged();
	}

	public BalloonItem getSelectedItem(){
		return (selectedPosition < 0 || balloonSetList.size() <= selectedPosition) ? null : balloonSetList.get(selectedPosition);
	}
	
	public void setSelectedItem(BalloonItem item){
		// Resetting first means an unmatched balloonId leaves no row selected; a null item clears
		// the position without notifying the list.
		selectedPosition = -1;
		
		if (item != null) {
			final int MAX_COUNT = balloonSetList.size();
			for(int i = 0; i < MAX_COUNT; i++){
				BalloonItem balloonItem = balloonSetList.get(i);
				// Matches by balloonId rather than object identity, and the first entry with an
				// equal id wins.
				if (balloonItem.balloonId == item.balloonId) {
					selectedPosition = i;
					break;
				}
			}
			
			notifyDataSetChanged();
		}
	}
	
	
	
	@Override
	public int getCount() {
		return balloonSetList.size();
	}

	@Override
	public Object getItem(int position) {
		return balloonSetList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row returns 0, so item ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.selfie_sticker_edit_balloon_list_item, parent, false);
			
			holder = new ViewHolder();
			
			holder.imgView = (ImageView) convertView.findViewById(R.id.balloon_item_img);
			holder.selectedIconView = (ImageView) convertView.findViewById(R.id.balloon_item_img_selected_icon);
			
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		BalloonItem balloon = balloonSetList.get(position);
		int drawableResId = ResourceUtils.getDrawableResourceIdByName(balloon.getThumbImageName());
		
		holder.imgView.setImageResource(drawableResId);
		holder.imgView.setTag(balloon);

		updateImageViewSize(holder.imgView, drawableResId);
		setViewPropertyBySelectedState(position, holder);

		return convertView;
	}
	
	private void updateImageViewSize(ImageView view, int drawableResId) {
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		// inJustDecodeBounds makes decodeResource fill only outWidth and outHeight without
		// allocating a bitmap.
		BitmapFactory.decodeResource(SelfieApplication.getContext().getResources(), drawableResId, option);
		
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		
		if (option.outHeight > 0) {
			
			// Integer arithmetic at the current height: a height of 100 with a 160x80 drawable
			// gives a width of 100*160/80 = 200.
			lp.width = lp.height * option.outWidth / option.outHeight;
			
		} else {
			// Zero height means the bounds could not be read, so width falls back to wrapping
			// content and no division by zero happens.
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		view.setLayoutParams(lp);
	}
	
	private void setViewPropertyBySelectedState(int position, ViewHolder holder) {
		
		
		boolean bIsSelected;
		
		
		bIsSelected = (selectedPosition >= 0 && position == selectedPosition);
		
		
		holder.selectedIconView.setVisibility(bIsSelected ? View.VISIBLE : View.GONE);
		
		
	}

	
	public class ViewHolder {
		public ImageView imgView;
		public ImageView selectedIconView;
	}
}
