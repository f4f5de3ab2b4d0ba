/*
 * List view that shows the gallery held by the shared GalleryLoader, with one GalleryAdapter
 * created on the first load and reused afterwards. init sets the divider and screen width and then
 * loads; refresh repeats the load. If the loader already holds items the list is bound at once;
 * otherwise the loader refreshes in an async task and the list is bound in its result callback.
 * The listener learns whether an existing adapter was updated or a new one was set, and onDestroy
 * detaches the adapter so the next load builds a fresh one.
 */
package com.linecorp.lineselfie.android.gallery;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.gallery.controller.GalleryAdapter;
import com.linecorp.lineselfie.android.gallery.controller.GalleryLoader;
import com.linecorp.lineselfie.android.gallery.model.GalleryListContainer;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;

public class GalleryView extends ListView {

	public interface OnAdapterReadyListener {
		void onAdapterReady(boolean hasExistingAdapter);
	}

	public static final int COLUMN_NUM = 4;

	private GalleryAdapter adapter;
	private int screenWidth;
	private boolean scrollable = true;

	public GalleryView(Context context) {
		super(context);
	}

	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(int screenWidth, final OnAdapterReadyListener listener) {

		// divider 세팅
		setDivider(new ColorDrawable(Color.argb(0xff, 0xf9, 0xf9, 0xf9)));
		setDividerHeight((int)getContext().getResources().getDimension(R.dimen.gallery_divider_height));
		// Must be set before initAdapter, because a new GalleryAdapter is built with this width.
		this.screenWidth = screenWidth;
		initAdapter(listener);
	}

	private void initAdapter(final OnAdapterReadyListener listener) {
		// A non-empty loader is not reloaded, so refresh then only rebinds the data the loader
		// already holds.
		if (!GalleryLoader.instance().isEmpty()) {
			processResult(listener);
		}
		else {
			new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

				@Override
				public void onResult(boolean result, Exception exception) {
					// The result and exception are ignored, so the list is bound after any outcome
					// reported here.
					processResult(listener);
				}

				@Override
				public boolean executeExceptionSafely() throws Exception {
					GalleryLoader.instance().refresh();
					return true;
				}
			}).execute();
		}
	}

	private void processResult(final OnAdapterReadyListener listener) {
		// 리스트 구성
		GalleryListContainer container = GalleryLoader.instance().getGalleryListContainer();
		// An existing adapter receives the new container and a change notification and is not
		// replaced; the listener then gets true.
		if (null != adapter) {
			adapter.setGalleryListContainer(container);
			adapter.notifyDataSetChanged();
			if (null != listener) {
				listener.onAdapterReady(true);
			}
		}
		else {
			adapter = new GalleryAdapter(getContext(), container, screenWidth);
			setAdapter(adapter);
			if (null != listener) {
				listener.onAdapterReady(false);
			}
		}
	}

	public void refresh(final OnAdapterReadyListener listener) {
		initAdapter(listener);
	}

	@Override
	public GalleryAdapter getAdapter() {
		return adapter;
	}

	public void onDestroy() {
		setAdapter(null);
		adapter = null;
	}

	public void setFirstHeaderVisibility(boolean show, boolean animatable) {
		if (null != adapter) {
			adapter.setFirstHeaderVisibility(show, animatable);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When scrolling is off the list never intercepts touches and leaves them to its children;
		// setScrollable also disables the view.
		return scrollable ? super.onInterceptTouchEvent(ev) : false;
	}

	public void setScrollable(boolean enabled) {
		scrollable = enabled;
		setEnabled(enabled);
	}
}
