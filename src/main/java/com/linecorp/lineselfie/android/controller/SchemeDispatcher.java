/*
 * Turns app links into activity launches. A known prefix is stripped from the URL, and the
 * remainder is matched against the SchemeType prefixes. The chosen type builds an Intent whose
 * parameter is the text after its own prefix. The activity is then started at once, or, when a new
 * task is requested, after 500 ms on a Handler with FLAG_ACTIVITY_NEW_TASK. A single shared
 * instance is reached through getInstance.
 */
package com.linecorp.lineselfie.android.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.linecorp.lineselfie.android.activity.SplashActivity;
import com.linecorp.lineselfie.android.activity.StickerSelectionActivity;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

public class SchemeDispatcher {

	static final LogObject LOG = new LogObject("line-selfie");

	/**
	 * Built during class initialization, so the Handler below is bound to the Looper of the thread
	 * that first loads this class.
	 */
	private static SchemeDispatcher instance = new SchemeDispatcher();

	static final String[] schemePrefixArray = new String[] { 
		"lineselfie://",
		"http://beta.app.example/go", 
		"http://app.example/go", 
	};

	public static SchemeDispatcher getInstance() {
		return instance;
	}

	public static enum SchemeType {
		/**
		 * Order matters: findSchemeTypeBySubPath returns the first prefix match. home/withsplash
		 * must therefore precede home/, and DEFAULT, whose empty prefix matches everything, must
		 * stay last.
		 */
		HOME_WITH_SPLASH ("lineselfie://", "home/withsplash") {
			@Override
			Intent buildIntentByParam(Context context, String param) {
				return SplashActivity.buidIntentFromPush(context, param);
			}
		},
		HOME ("lineselfie://", "home/") {
			@Override
			Intent buildIntentByParam(Context context, String param) {
				return StickerSelectionActivity.buildIntentForSelect(context, param);
			}
		},
		GALLERY_FROM_LINE ("lineselfie://", "gallery/fromline") {
			@Override
			Intent buildIntentByParam(Context context, String param) {
				return StickerSelectionActivity.buildIntentForGallery(context);
			}
		},
		DEFAULT ("lineselfie://", "") {
			@Override
			Intent buildIntentByParam(Context context, String param) {
				Intent intent = new Intent(context, SplashActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				return intent;
			}
		};

		final String scheme;
		final String subPathPrefix;
		
		SchemeType(String scheme, String subPathPrefix) {
			this.scheme = scheme;
			this.subPathPrefix = subPathPrefix;
		}
		
		public String getSubPath() {
			return subPathPrefix;
		}
		
		Intent buildIntent(Context context, String subPath) {
			String param = getParam(subPath);
			
			if (AppConfig.isDebug()) {
				LOG.info(String.format("SchemeType.buildIntent (%s, %s)", this, param));
			}
			
			return buildIntentByParam(context, param);
		}

		abstract Intent buildIntentByParam(Context context, String param);
		
		String getParam(String subPath) {
			// Strips this type's prefix and trims, so HOME with subPath "home/ abc " gives "abc".
			// A null or empty subPath gives null, and DEFAULT passes the whole trimmed subPath
			// through.
			return StringUtils.isEmpty(subPath) ? null : subPath.substring(subPathPrefix.length()).trim();
		}

		public static SchemeType findSchemeTypeBySubPath(String subPath) {
			for (SchemeType type : SchemeType.values()) {
				if (subPath.startsWith(type.subPathPrefix)) {
					return type;
				}
			}
			return DEFAULT;
		}
	}

	Handler handler = new Handler();

	private SchemeDispatcher() {
	}
	
	public boolean isLineSelfieScheme(String url) {
		for (String schemePrefix : schemePrefixArray) {
			if (url.startsWith(schemePrefix)) {
				return true;
			}
		}
		return false;
	}

	static final int DELAY_FOR_NEW_TASK = 500;

	public void process(final Context context, String url, final boolean isNewTask) {
		int flagsForIntent = 0;
		if (isNewTask) {
			flagsForIntent = Intent.FLAG_ACTIVITY_NEW_TASK;
		}

		try {
			if (AppConfig.isDebug()) {
				LOG.info(String.format("SchemeDispatcher.process (%s, %s)", url, isNewTask));
			}

			final String subPath = getSubPath(url);
			final SchemeType type = SchemeType.findSchemeTypeBySubPath(subPath);
			
			// The delayed run happens on the handler's Looper after process has returned, so the
			// catch below does not cover it. The flags are copied into a final local so the
			// Runnable can use them.
			if (isNewTask) {
				final int i = flagsForIntent;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						runScheme(context, subPath, type, i);
					}
				}, DELAY_FOR_NEW_TASK);
			} else {
				runScheme(context, subPath, type);
			}

		} catch (Exception e) {
			if (AppConfig.isDebug()) {
				LOG.warn("SchemeDispatcher.process error - ", e);
			}
			return;
		}
	}

	private void runScheme(Context context, String subPath, SchemeType type, int flagsForIntent) {
		if (AppConfig.isDebug()) {
			LOG.info(String.format("SchemeDispatcher.runScheme (%s, %s)", subPath, type));
		}
		Intent intent = type.buildIntent(context, subPath);
		// Both overloads add FLAG_ACTIVITY_FORWARD_RESULT, and this one also applies the NEW_TASK
		// flag passed from process.
		intent.addFlags(flagsForIntent);
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

		context.startActivity(intent);
	}

	private String getSubPath(String url) {
		String subPath = url;
		for (String schemePrefix : schemePrefixArray) {
			if (url.startsWith(schemePrefix)) {
				subPath = url.substring(schemePrefix.length());
			}
		}
		return subPath;
	}

	private void runScheme(Context context, String subPath, SchemeType type) {
		if (AppConfig.isDebug()) {
			LOG.info(String.format("SchemeDispatcher.runScheme (%s, %s)", subPath, type));
		}
		
		Intent intent = type.buildIntent(context, subPath);
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

		context.startActivity(intent);
	}
}
