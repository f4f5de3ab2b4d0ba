/*
 * Wires up the gallery screen. It attaches GalleryAdapter to the list view, sharing one
 * GalleryModel with an inner GalleryHistoryAdapter, and routes taps to the gallery controller or
 * the camera event controller. It registers with the controller for model change callbacks and
 * refreshes the adapters. When edit mode turns on or off, it swaps the edit and OK buttons and
 * fades a touch-blocking dim view over the photo area.
 */
package com.linecorp.selfiecon.camera.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.controller.CameraEventController;
import com.linecorp.selfiecon.camera.controller.GalleryController;
import com.linecorp.selfiecon.camera.controller.GalleryModelChangedListener;
import com.linecorp.selfiecon.camera.model.GalleryModel;
import com.linecorp.selfiecon.utils.anim.AlphaAnimationUtils;

public class GalleryUILayer {
	private Activity owner;
	private GalleryModel model;
	private GalleryController controller;
	private GalleryAdapter galleryAdapter;
	private final CameraEventController eventController;
	private ListView galleryListView;
	private GalleryHistoryAdapter historyAdapter;
	private View photoArearDimView;
	/**
	 * Set on the first tap that opens a photo or history item and not cleared in this class, so
	 * later opening taps are ignored for the rest of its lifetime; the "more" button and deletes
	 * are not affected.
	 */
	private boolean clicked;
	
	public GalleryUILayer(Activity owner, View rootView, 
			GalleryModel model, GalleryController controller, CameraEventController eventController) {
		this.owner = owner;
		this.model = model;
		this.controller = controller;
		this.eventController = eventController;
		initViews(rootView);
		// The listener field is initialised before the constructor body runs, so it is non-null
		// here.
		controller.registerModelChangedListener(listener);
	}
	
	private void initViews(View rootView) {
		galleryListView = (ListView) rootView.findViewById(R.id.take_gallery_listview);
		
		historyAdapter = new GalleryHistoryAdapter(owner, model);
		historyAdapter.setOnGalleryItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the HistoryItem set when the tile was bound; in edit mode a tap
				// deletes it, otherwise it opens it once.
				GalleryModel.HistoryItem historyItem = (GalleryModel.HistoryItem) v.getTag();
				if(historyItem != null) {
					if(model.getHistoryEditMode()) {
						controller.onClickDeleteHistoryItem(v, historyItem);
					} else {
						if(!clicked){
							clicked = true;
							eventController.onClickGalleryHistoryItem(historyItem);
						}
					}
				}
			}
			
		});
		galleryAdapter = new GalleryAdapter(owner, model, historyAdapter);
		galleryAdapter.setOnGalleryPhotoItemClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the flat cell index from GalleryAdapter: 0 is the "more" cell and any
				// other n is photo n-1, so tag 6 opens photo 5.
				int index = (Integer)v.getTag();
				if(index == 0) {
					controller.onClickMoreButton();
				} else {
					if(!clicked) {
						clicked = true;
						GalleryModel.PhotoItem item = model.getPhotoItems().get(index - 1);
						eventController.onClickGalleryItem(item);
					}
				}
			}
			
		});
		galleryListView.setAdapter(galleryAdapter);
		

		// These listeners are stored in the adapter and read only when the history title row is
		// inflated.
		galleryAdapter.setOnClickHistoryEditStartListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.onClickGalleryEditBtn(v);
			}
		});
		galleryAdapter.setOnClickHistoryEditStopListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.onClickGalleryOkBtn(v);
			}
		});
		
		photoArearDimView = rootView.findViewById(R.id.take_gallery_dim_photo);
		// swallows touches so the photo area is blocked while dimmed
		photoArearDimView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	public void scrollToTop(){
		galleryListView.setSelection(0);
	}
	
	private final GalleryModelChangedListener listener = new GalleryModelChangedListener() {
		@Override
		public void notifyPhotoItemsUpdated() {
			updatePhotoItems();	
		}
		
		@Override
		public void notifyHistoryItemsUpdated() {
			updateHistoryItems();
		}
		
		@Override
		public void notifyEditModeChanged() {
			updateEditMode();
		}
		
	};
	
	private void updateEditMode() {
		historyAdapter.notifyDataSetChanged();
		
		// Both are null until the history title row has been inflated, hence the check before
		// animating.
		View editBtn = galleryAdapter.getHistoryEditStartButton();
		View okBtn = galleryAdapter.getHistoryEditStopButton();
		
		if(editBtn != null && okBtn != null) {
			if(model.getHistoryEditMode()) {
				AlphaAnimationUtils.start(editBtn, View.GONE, true, 300);
				AlphaAnimationUtils.start(okBtn, View.VISIBLE, true, 300);
				
				AlphaAnimationUtils.start(photoArearDimView, View.VISIBLE, true, 300);
			} else {
				AlphaAnimationUtils.start(editBtn, View.VISIBLE, true, 300);
				AlphaAnimationUtils.start(okBtn, View.GONE, true, 300);

				AlphaAnimationUtils.start(photoArearDimView, View.GONE, true, 300);
			}
		}
	}
	
	/**
	 * Always rebinds the history strip, but refreshes the outer list only when history is empty,
	 * because then its two history rows drop out. The dim view is hidden at the same time so the
	 * photo area takes touches again.
	 */
	private void updateHistoryItems() {
		historyAdapter.notifyDataSetChanged();
		
		int historyNum = model.getHistoryItems().size();
		if(historyNum == 0) {
			photoArearDimView.setVisibility(View.GONE);
			galleryAdapter.notifyDataSetChanged();
		}
	}	
	
	/**
	 * Photo changes can alter the row count, so the outer adapter is refreshed.
	 */
	private void updatePhotoItems() {
		galleryAdapter.notifyDataSetChanged();
	}		
}
