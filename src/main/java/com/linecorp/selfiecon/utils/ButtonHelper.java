/*
 * Keeps a list of view ids and enables or disables every matching descendant of a given root view
 * in one call; ids with no match under that root are skipped.
 */
package com.linecorp.selfiecon.utils;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 복수개의 버튼이나 클릭가능 뷰 항목의 enable/disable 상태를 한번에 변경
 *
 */
public class ButtonHelper {
	/**
	 * Ids may repeat; a duplicate just sets the same view twice.
	 */
	private List<Integer> resIds = new ArrayList<Integer>();
	
	public void add(int resId) {
		resIds.add(resId);
	}
	
	public void disableAll(View v) {
		if(v == null) {
			return;
		}
		setEnabled(v, false);
	}
	
	public void enableAll(View v) {
		if(v == null) {
			return;
		}
		setEnabled(v, true);
	}
	
	private void setEnabled(View v, boolean enabled) {
		for(int resId : resIds) {
			View child = v.findViewById(resId);
			if(child != null) {
				child.setEnabled(enabled);	
			}
		}
	}
}
