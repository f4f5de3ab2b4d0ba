/*
 * Supplies the pages of a sticker-editing pager. Each page inflates a layout, loads the sticker's
 * end JPEG into a zoomable image view and wires its touch handling; the image loader is picked by
 * the model's temp mode. Inflated pages stay in viewsHash by position from instantiateItem until
 * destroyItem, so notifyDataSetChanged(int) and onPagerPositionChanged can reach live pages to
 * reload images or reset zoom. Single taps are mapped into sticker-image coordinates and forwarded
 * to the controller, so setController must run before the first tap. Pinches report an event
 * through the owner's stat area code, so the owner must be a StickerEditActivity.
 */
package com.linecorp.lineselfie.android.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.StickerEditActivity;
import com.linecorp.lineselfie.android.edit.controller.InnerPageGestureListener;
import com.linecorp.lineselfie.android.edit.controller.StickerEditController;
import com.linecorp.lineselfie.android.edit.model.StickerEditModel;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.edit.view.StickerEditorView;
import com.linecorp.lineselfie.android.edit.view.StickerViewPager;
import com.linecorp.lineselfie.android.helper.CoordConverter;
import com.linecorp.lineselfie.android.helper.CustomToastHelper;
import com.linecorp.lineselfie.android.helper.MemoryStrategy;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.model.save.SaveInfo;
import com.linecorp.lineselfie.android.nstat.NStatHelper;
import com.linecorp.lineselfie.android.widget.TouchImageViewEx;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

public class StickerEditViewPagerAdapter extends PagerAdapter implements StickerEditModel.ModelPagerListener {
	static final LogObject LOG = new LogObject("line-selfie");
	/** 親にあたる Activity */
	private Activity owner;
	private StickerEditModel model;
	/**
	 * Live page layouts keyed by pager position; an entry exists only between instantiateItem and
	 * destroyItem, or until recycle empties the map.
	 */
	private HashMap<Integer, View> viewsHash = new HashMap<Integer, View>();
	private StickerEditorView view;
	private StickerEditController controller;
	private InnerPageGestureListener gestureListener;
	private LayoutInflater inflater;
	/**
	 * Views are reset before each load, and images are cached in memory only, scaled exactly and
	 * decoded as RGB_565 (2 bytes per pixel). They appear with a 100 ms fade.
	 */
	DisplayImageOptions options;
	
	public StickerEditViewPagerAdapter(Activity context, StickerEditModel model, StickerViewPager viewPager, StickerEditorView view) {
		this.owner = context;
		this.model = model;
		this.view = view;
		// The gesture listener is built without a controller; setController hands it one later.
		this.gestureListener = new InnerPageGestureListener(context,viewPager);
		this.inflater = context.getLayoutInflater();
		this.options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheOnDisk(false)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(100))
				.build();
	}
	
	@Override
	public int getCount() {
		return model.getCount();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// instantiateItem returns the page layout itself as the key object, so identity comparison
		// is enough.
		return view == (View) obj;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		StickerInfo info = model.getStickerInfoByPosition(position);
		
		View pageLayout = inflater.inflate(R.layout.selfie_sticker_edit_page_item_layout, container, false);
		// A second instantiation at the same position replaces the earlier entry.
		viewsHash.put(position, pageLayout);
		loadImage(pageLayout, info, position);
		
		container.addView(pageLayout,0);
		
		return pageLayout;
	}

	private void loadImage(View pageLayout, StickerInfo info, int position) {
		final TouchImageViewEx iv = (TouchImageViewEx) pageLayout.findViewById(R.id.image);
		iv.setTag(position);
		setFaceTouchListener(iv, info.getSaveInfo());
		final ProgressBar spinner = (ProgressBar) pageLayout.findViewById(R.id.loading);
		ImageLoader loader = SelfieImageLoader.ImageLoaderType.JPG_RESOURCE.getLoader();
		// Both loaders display the same endJpgURI; temp mode only switches which loader resolves
		// it.
		if(model.isTempMode()) {
			loader = SelfieImageLoader.ImageLoaderType.TEMP_RESOURCE.getLoader();
		}
		loader.displayImage(info.getSaveInfo().endJpgURI, iv, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				spinner.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				LOG.warn("onLoadingFailed " + failReason);
				spinner.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// An empty URI or null bitmap is only logged; the spinner is hidden in every
				// outcome.
				if (StringUtils.isEmpty(imageUri) || loadedImage == null) {
					LOG.warn("loadImage failed");
				}
				spinner.setVisibility(View.GONE);
			}
		});
	}

	private void setFaceTouchListener(final TouchImageViewEx iv, SaveInfo saveInfo) {
		iv.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				float cords[] = new float[]{e.getX(),e.getY()};
				Matrix m = new Matrix();
				//逆マトリクスを作成しキャンバスのX,Yを画面上の座標に変換する。
				if(iv.getScaleMatrix().invert(m)){
					float defaultScale = CoordConverter.screenWidth/MemoryStrategy.getStickerImageSize();
					m.postScale(defaultScale, defaultScale);
					m.mapPoints(cords);
				}
				
				//変換後のMotionEventを作成する
				MotionEvent e2 = MotionEvent.obtain(e.getDownTime(), e.getEventTime(), e.getAction(), cords[0], cords[1], e.getMetaState());
				controller.onSingleTapConfirmedByPager(e2);
				return true;
			}
			
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				
				// Returning false from both double-tap callbacks leaves double taps to the view's
				// own handling.
				return false;
				
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return false;
			}
		});
		
		iv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// Each new touch hides the face rectangle first; every action, including DOWN,
					// still goes to the view's own onTouchEvent so zoom and pan keep working.
					view.hideFaceRectOnPager();
					return v.onTouchEvent(event);
				default:	
					return v.onTouchEvent(event);
				}
			}
		});
		
		iv.setOnTouchImageViewListener(new TouchImageViewEx.OnTouchImageViewListener() {

			@Override
			public void onMove() {
			}

			@Override
			public void onScale() {
				// The cast throws ClassCastException if the owner is any other Activity.
				StickerEditActivity activity = (StickerEditActivity) owner;
				String areaCode = activity.getNStatAreaCode();
				
				NStatHelper.sendEvent(areaCode, "stickerpinch");
			}
			
		});
		
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View v = (View) object;
		((ViewPager) container).removeView(v);
		// Dropping the entry keeps later per-position updates from touching a detached page.
		viewsHash.remove(position);
	}
	
	/**
	 * Only an instantiated page is reloaded; pages not in the map get the new info when
	 * instantiateItem runs again. The zoom reset makes the replaced image start unzoomed.
	 */
	public void notifyDataSetChanged(int position) {
		StickerInfo info = model.getStickerInfoByPosition(position);
		View pageLayout = viewsHash.get(position);
		if(pageLayout != null) {
			loadImage(pageLayout, info, position);
			final TouchImageViewEx iv = (TouchImageViewEx) pageLayout.findViewById(R.id.image);
			iv.resetZoom();
		}
	}
	
	public void recycle() {
		// Only references are dropped; pages already in the pager are not removed.
		viewsHash.clear();
	}

	public void setController(StickerEditController controller) {
		this.controller =controller;
		// The same controller also goes to the gesture listener built in the constructor.
		this.gestureListener.setController(controller);
	}

	@Override
	public void onPagerPositionChanged(int preview, int newPosition) {
		// Leaving a page hides any toast and resets that page's zoom, so coming back shows it
		// unzoomed; nothing happens if the page is already destroyed.
		CustomToastHelper.hideOnUi();
		View previewView = viewsHash.get(preview);
		if(previewView != null) {
			TouchImageViewEx iv = (TouchImageViewEx) previewView.findViewById(R.id.image);
			iv.resetZoom();
		}
	}
}
