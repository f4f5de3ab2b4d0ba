/*
 * An instrumentation test case for StickerEditActivity that launches the activity in setUp and
 * holds one trivial assertion.
 */
package com.linecorp.selfiecon.activity.test;

import android.test.ActivityInstrumentationTestCase2;

import com.linecorp.selfiecon.activity.StickerEditActivity;

public class TestStickerEditActivity extends ActivityInstrumentationTestCase2<StickerEditActivity> {

	private StickerEditActivity testActivity;

	public TestStickerEditActivity() {
		super(StickerEditActivity.class);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// getActivity starts the activity if it is not already running, so every test begins with
		// a live instance.
		testActivity = getActivity();
		
	}
	
	public void testSimple() {
		assertEquals(true, true);
	}


}
