/*
 * Loads a Typeface from the assets fonts folder, mapping two names to other asset names first.
 * When the name has no suffix it tries .ttf and then .otf, and falls back to Typeface.DEFAULT if
 * loading still fails.
 */
package com.linecorp.selfiecon.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import jp.quatenex.android.commons.lang.LogObject;

public class TypefaceHelper {
	private static final String FONT_FOLDER_NAME = "fonts/";
	private static final String FONT_SUFFIX_TTF = ".ttf";
	private static final String FONT_SUFFIX_OTF = ".otf";

	private final static LogObject LOG = new LogObject("ycon");

	/**
	 * fontName must not be null. Example: "Foo" tries "fonts/Foo.ttf", then "fonts/Foo.otf", then
	 * DEFAULT; "Foo.otf" is tried once as "fonts/Foo.otf", with DEFAULT on failure.
	 */
	public static Typeface createTypefaceSafely(AssetManager assets, String fontName) {
		Typeface fontFamily;

		// map these font names to their renamed assets
		if (fontName.equalsIgnoreCase("LineBrown.ttf")){
			fontName = "LineotfBrown";
		} else if (fontName.equalsIgnoreCase("LineCony.ttf")){
			fontName = "Lineotfcony";
		}

		boolean isAddTTF = false;
		StringBuilder builder = new StringBuilder().append(FONT_FOLDER_NAME).append(fontName);
		// The suffix test is case-sensitive, so "Foo.TTF" becomes "fonts/Foo.TTF.ttf".
		if (!builder.toString().endsWith(FONT_SUFFIX_TTF) && !builder.toString().endsWith(FONT_SUFFIX_OTF)) {
			builder.append(FONT_SUFFIX_TTF);
			isAddTTF = true;
		}

		try {
			fontFamily = getTypeface(assets, builder);
		} catch (Exception e) {
			if (isAddTTF) {
				builder = new StringBuilder().append(FONT_FOLDER_NAME).append(fontName).append(FONT_SUFFIX_OTF);
				try {
					fontFamily = getTypeface(assets, builder);
				} catch (Exception e2) {
					LOG.warn(e2);
					fontFamily = Typeface.DEFAULT;
				}
			} else {
				LOG.warn(e);
				fontFamily = Typeface.DEFAULT;
			}
		}

		return fontFamily;
	}

	private static Typeface getTypeface(AssetManager assets, StringBuilder builder) {
		String path = builder.toString();
		// A null AssetManager yields DEFAULT without throwing, so the .otf retry is skipped; the
		// path is never blank here because the folder prefix is always present.
		return (assets == null || jp.quatenex.android.commons.lang.StringUtils.isBlank(path)) ? Typeface.DEFAULT : Typeface
				.createFromAsset(assets, path);
	}
}
