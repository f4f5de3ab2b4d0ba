/*
 * A horizontal list that appears endless: setAdapter wraps any adapter in
 * CircularHorizontalListAdapter, which reports a fixed large count and maps each row to its
 * position modulo the real count. The list starts at a multiple of the real count near the middle,
 * and the position getters return real positions by the same modulo. Selection setters go through
 * getCloseItemPosition, which picks the nearest matching row so the list moves the short way
 * round. A single item disables touch scrolling.
 */
package com.linecorp.lineselfie.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.linecorp.lineselfie.android.helper.utils.DeviceUtils;
import com.linecorp.lineselfie.android.widget.horizontalvariable.widget.HListView;

import jp.quatenex.android.commons.lang.LogObject;

public class CircularHorizontalListView extends HListView {
	static final LogObject LOG = new LogObject("line-selfie-horizontal");

	private boolean isPagingEnabled = true;
	public CircularHorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		
		// Any adapter not already wrapped must be a BaseAdapter, or the cast fails.
		if (!(adapter instanceof CircularHorizontalListAdapter)) {
			adapter = new CircularHorizontalListAdapter((BaseAdapter) adapter);
		} 
		super.setAdapter(adapter);
		
		
		CircularHorizontalListAdapter circularHorizontalAdapter = (CircularHorizontalListAdapter) adapter;
		int centerPosition = circularHorizontalAdapter.getCount() / 2;
		
		int adapterRealCount = circularHorizontalAdapter.getRealCount();
		if (adapterRealCount == 0) {
			centerPosition = 0;
		} else {
			// Rounds the middle down to a multiple of the real count so item 0 lands there:
			// 8388607 / 2 = 4194303, and with 5 items 4194303 / 5 * 5 = 4194300.
			centerPosition = centerPosition / adapterRealCount * adapterRealCount;
		}
		
		
		LOG.debug("set adapter: " + centerPosition);
		// offset is a quarter of the screen width, set by its field initializer before any
		// constructor body runs.
		super.setSelectionFromLeft(centerPosition, offset);
		
		if (adapterRealCount == 1) {
			setPagingEnabled(false);
		}
	}

	public void setPagingEnabled(boolean isPagingEnabled) {
		this.isPagingEnabled = isPagingEnabled;
	}
	
	@Override
	public int getSelectedItemPosition() {
		CircularHorizontalListAdapter adapter = getCircularHorizontalListAdapter();
		int realCount = adapter.getRealCount();
		// A real count of zero returns 0 instead of dividing by zero.
		return realCount <=0 ? 0 : super.getSelectedItemPosition() % adapter.getRealCount();
	}
	
	@Override
	public int getFirstVisiblePosition() {
		
		int position = 0;
		
		CircularHorizontalListAdapter adapter = getCircularHorizontalListAdapter();
		if (adapter != null) {
			int realCount = adapter.getRealCount();
			if (realCount > 0) {
				position = super.getFirstVisiblePosition() % adapter.getRealCount();
			}
		}
		
		return position;
	}

	@Override
	public void setSelection(int position) {
		LOG.debug("set selection: " + position);
		super.setSelection(getCloseItemPosition(position));
	}
	
	private int offset = DeviceUtils.getScreenDisplayWidth() / 2 / 2;
	public void setSelectionCenter(int position) {
		LOG.debug("set selection center: " + position + " close item: " + getCloseItemPosition(position));
		Log.d("tester", "set selection center: " + position + " close item: " + getCloseItemPosition(position));
		super.setSelectionFromLeft(getCloseItemPosition(position), offset);
	}

	@Override
	public void setSelectionFromLeft(int position, int x) {
		super.setSelectionFromLeft(getCloseItemPosition(position), x);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isPagingEnabled) {
			return super.onTouchEvent(ev);
		} else {
			return false;
		}
	}

	private CircularHorizontalListAdapter getCircularHorizontalListAdapter() {
		return (CircularHorizontalListAdapter) getAdapter();
	}
	
	
	private int getCloseItemPosition(int position) {
		CircularHorizontalListAdapter adapter = getCircularHorizontalListAdapter();
		int adapterRealCount = adapter.getRealCount();
		if (adapterRealCount == 0) {
			position = 0;
		} else {
			// The reference point is one past the first visible row.
			int rscrollPos = super.getFirstVisiblePosition() + 1;
			// Targets within half the real count of the reference are kept; others move by the
			// shortest wrapped distance. With 5 items, reference 4194300 and target 3: 3 - 0 = 3
			// exceeds 2, becomes -2, giving 4194298, which maps to item 3.
			if (Math.abs(position - rscrollPos) > adapterRealCount / 2) {
				int rfirstPos = rscrollPos % adapterRealCount;
				int rtargetPos = position % adapterRealCount;
				int diff = rtargetPos - rfirstPos;
				if (diff < -adapterRealCount / 2) {
					diff += adapterRealCount;
				}
				else if (diff > adapterRealCount / 2) {
					diff -= adapterRealCount;
				}
				position = rscrollPos + diff;
			}
		}
		
		return position;
	}

	public static class CircularHorizontalListAdapter extends BaseAdapter {
		
		private static final String TAG = "StickerMultiViewPagerAdapter";

		private BaseAdapter adapter;

		public CircularHorizontalListAdapter(BaseAdapter adapter) {
			this.adapter = adapter;
		}
		
		@Override
		public int getCount() {
			// A large virtual count lets the list wrap around endlessly.
			return adapter.getCount() <=1 ? adapter.getCount() : 8388607;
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
			int virtualPosition = getVirtualPosition(position);
			return adapter.getView(virtualPosition, convertView, parent);
		}
		
		public BaseAdapter getInnerAdapter() {
			return adapter;
		}

		public int getRealCount() {
			return adapter.getCount();
		}
		
		private int getVirtualPosition(int realPosition) {
			return realPosition % getRealCount();
		}

		/**
		 * Notifies the wrapped adapter first, then this wrapper's own observers.
		 */
		@Override
		public void notifyDataSetChanged() {
			adapter.notifyDataSetChanged();
			super.notifyDataSetChanged();
		}
	}
}
