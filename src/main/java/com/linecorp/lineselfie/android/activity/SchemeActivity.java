package com.linecorp.lineselfie.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.linecorp.lineselfie.android.controller.SchemeDispatcher;
import com.linecorp.lineselfie.android.sound.NoPlayBgm;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

/**
 * 스키마로 들어온 실행 요구를 처리한다.
 * <pre>
 *     실제 스키마 실행 처리자는 {@link SchemeDispatcher} 클래스가 한다.
 * </pre>
 *
 * @see {@link SchemeDispatcher}
 */
@NoPlayBgm
public class SchemeActivity extends Activity {

	static final LogObject LOG =
			new LogObject("line-selfie");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		processScheme(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		processScheme(intent);
	} // end of onNewIntent

	private void processScheme(Intent intent) {

		// Null when the intent has no data URI. It is passed to the dispatcher unchanged.
		String url = intent.getDataString();

		if (AppConfig.isDebug()) {
			LOG.info("=== SchemeActivity.processScheme " + url);
		}

		SchemeDispatcher.getInstance().process(this, url, false);

		// Finishes right after dispatch, so this activity never stays on screen. A reused instance
		// handles the next scheme the same way through onNewIntent.
		finish();
	} // end of processScheme

} // end of SchemeActivity
