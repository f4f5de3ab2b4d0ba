/*
 * Camera screen for taking stickers from one sticker set chosen by id. onCreate looks the set up
 * in the shared StickerSetOverviewBo and wires CameraParameters, HardwareCameraController,
 * CameraModel, CameraView and CameraController together. The lifecycle methods then open the
 * camera on resume and release it on pause. Back presses step back through overlays and the
 * confirm screen before leaving, and the surface callbacks tell the controller whether the preview
 * surface exists. A gallery pick sets fromGallery so the next resume skips reopening the camera.
 */
package com.linecorp.lineselfie.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.camera.controller.CameraController;
import com.linecorp.lineselfie.android.camera.controller.HardwareCameraController;
import com.linecorp.lineselfie.android.camera.model.CameraModel;
import com.linecorp.lineselfie.android.camera.model.CameraParameters;
import com.linecorp.lineselfie.android.camera.model.OrientationType;
import com.linecorp.lineselfie.android.camera.view.CameraView;
import com.linecorp.lineselfie.android.helper.AnimatingAwareHelper;
import com.linecorp.lineselfie.android.helper.CustomToastHelper;
import com.linecorp.lineselfie.android.model.FilteredBitmapContainer;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.nstat.NStatHelper;
import com.linecorp.lineselfie.android.resource.bo.StickerSetOverviewBo;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;

public class CameraActivity extends BgmBaseActivity implements SurfaceHolder.Callback{
	public static final int REQUEST_CODE_STICKER_CONFIRM = 7000;
	public static final int REQUEST_CODE_GALLERY = 7001;

	private boolean fromGallery = false;
	protected CameraController controller;
	protected CameraView view;
	protected CameraModel model;
	protected HardwareCameraController hardwareController;
	Intent resultIntent = null;
	boolean activityResult = false;
	boolean restored = false;
	
	/**
	 * The id is stored under paramStickerSetId, the key onCreate reads back.
	 */
	public static void startActivity(Context context, String stickerSetId) {
		Intent intent = new Intent(context, CameraActivity.class);
		intent.putExtra("paramStickerSetId", stickerSetId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation is fixed before super.onCreate and also chooses the layout, so both steps
		// must stay ahead of setContentView.
		OrientationType.updateTypeByConfiguration(Resources.getSystem().getConfiguration());
        OrientationType orientationType = OrientationType.getType();

        orientationType.setRequestedOrientation(this);
		super.onCreate(savedInstanceState);
		
		setContentView(orientationType.getLayoutResId());
		
		String stickerSetId = getIntent().getStringExtra("paramStickerSetId");
		
		BeanContainer beanContainer = BeanContainerImpl.instance();
		
		StickerSetOverviewBo overviewBo = beanContainer.getBean(StickerSetOverviewBo.class);
		StickerSet stickerSet = overviewBo.getContainer().getStickerSetById(stickerSetId);
		// An unknown id shows a temporary error toast and finishes without building the camera
		// objects.
		if(stickerSet == null) {
			CustomToastHelper.showNotifyToast(R.string.temporary_error);
			finish();
		}
		else {
			stickerSet.lazyDeserializeStickerList(this);
			
			CameraParameters parameters = new CameraParameters();
			hardwareController = new HardwareCameraController(this, parameters);
			model = new CameraModel(this, hardwareController, parameters);
			view = new CameraView(this, savedInstanceState, model, hardwareController, stickerSet);
			controller = new CameraController(this, stickerSet, model, view, hardwareController, this, orientationType);
			// Parameters are created before the model that takes them, so their link back to the
			// model can only be set once the model exists.
			parameters.setCameraModel(model);		
			
			// Each session starts with no leftover sticker temp data and with the set marked as
			// not temp-saved.
			controller.clearStickerTempData();
			stickerSet.isTempSaved = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// The confirm button is re-enabled on any return from the confirm screen, whatever the
		// result code.
		case REQUEST_CODE_STICKER_CONFIRM:
			controller.enableConfirmBtn();
			break;

		case REQUEST_CODE_GALLERY:
			if (resultCode == RESULT_OK) {
				fromGallery = true;
				controller.onActivityResultGallery(data);
			}
			break;

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skips opening the camera on the confirm screen or right after a gallery pick. Both flags
		// are reset at the end, so only this one resume is affected.
		if(!model.isConfirmScreen() && !fromGallery) {
			controller.open(-1, false);
		}
		model.setClosable(true);		
		
		controller.onResume();
		
		view.onResume();
		
		fromGallery = false;
		restored = false;
	}

	@Override
	protected void onPause() {
		// The camera is released on every pause; onResume decides whether to reopen it.
		controller.onPause();
		controller.release();
		view.onPause();
		activityResult = false;
		super.onPause();
	}

	@Override
	protected void onStop() {
		if(view != null) {
			view.hideAllSelectionViewIfVisible();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

	@Override
	public void onBackPressed() {
		// Ignored while an animation runs or the model is not closable. Otherwise each press
		// undoes one layer: first the emotion guide, then any open selection view, then the
		// confirm screen, which also cancels the filter and clears cached filtered bitmaps. Only
		// after all of these does the activity close.
		if (AnimatingAwareHelper.isAnimating() || !model.isClosable()) {
			return;
		} else {			
			if(view.isEmotionGuideVisible()) {
				view.onClickEmotion();
			} else if (view.hideAllSelectionViewIfVisible()) {
				NStatHelper.sendEvent("tak", "hwbackkey");
			} else if (model.isConfirmScreen()) {
				NStatHelper.sendEvent("tkc", "hwbackkey");
				controller.backToTakeScreen();
				controller.cancelFilter();
				FilteredBitmapContainer container = BeanContainerImpl.instance().getBean(FilteredBitmapContainer.class);
				container.clear();
			} else {
				NStatHelper.sendEvent("tak", "hwbackkey");
				super.onBackPressed();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		controller.setSurfaceReady(true);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		controller.setSurfaceReady(false);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		model.onSaveInstanceState(outState);
		view.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {	
		// Android calls this between onStart and onResume, and onResume clears the flag, so
		// restored is true only during that window.
		restored = true;
		model.onRestoreInstanceState(savedInstanceState);
		view.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
}
