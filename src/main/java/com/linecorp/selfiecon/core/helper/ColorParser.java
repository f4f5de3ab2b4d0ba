/*
 * Parses a "#rrggbb" string into an opaque ARGB colour, returning the given default (white in the
 * one-argument form) when the string is empty or cannot be parsed.
 */
package com.linecorp.selfiecon.core.helper;

import android.graphics.Color;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

public class ColorParser {
	private static final LogObject	LOG	= new LogObject("ColorParser");
	
	/**
	 * 기본 컬러는 -1(white)
	 */
	public static int getColor(String colorStr) {
		return getColor(colorStr, Color.WHITE);
	}
	
	public static int getColor(String colorStr, final int defaultColor) {
		int result = defaultColor;
		if(StringUtils.isEmpty(colorStr) == false) {
			try {
				final String rbg = colorStr.substring(1); // # 제거
				// The first character is dropped as the '#', and alpha is forced to 0xff, so
				// "#ff0000" gives 0xffff0000; a parse failure is logged and the default is kept.
				result = 0xff000000 | Integer.parseInt(rbg, 16); // 무조건 0xff(완전 불투명)를 추가한다.
			} catch (Exception e) {
				LOG.warn(e);
			}
		}
		return result;
	}
	
}
