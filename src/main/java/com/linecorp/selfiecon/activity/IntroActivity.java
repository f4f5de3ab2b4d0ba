/*
 * Shows an intro screen with underlined terms and privacy links and an animated start area.
 * Pressing the start area plays a pressed animation; releasing plays a release animation and, only
 * if the touch ended inside the area, proceeds. Proceeding, also reachable by tapping the top
 * image, clears the first-launch preference flag and opens MainActivity with the launch param and
 * push flag that startActivity put into the intent.
 */
package com.linecorp.selfiecon.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.infra.line.LANHelper;
import com.linecorp.selfiecon.storage.preference.BasicPreference;
import com.linecorp.selfiecon.utils.TouchHelper;
import com.linecorp.selfiecon.utils.anim.EndAnimationListener;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;

import jp.quatenex.android.commons.lang.LogObject;

public class IntroActivity extends Activity {
	static final LogObject LOG = new LogObject("ycon");

	private View startLayer;
	private Animation pressedAnimation = null;
	private Animation releasedAnimation = null;

	public static void startActivity(LaunchParam param, Activity activity, boolean isPushStart) {
		Intent intent = new Intent(activity, IntroActivity.class);
		intent.putExtra("paramLaunchParam", param);
		// Both extras are read back in startNextActivity and forwarded unchanged to MainActivity.
		intent.putExtra("paramPushStart", isPushStart);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selfie_intro);

		SelficonImageLoader.displayResourceImage("ycon_intro_img", findViewById(R.id.intro_image_view), null);

		initTextViewUnderLine();
		initStartButtonAnimation();

	}

	private void initTextViewUnderLine() {
		TextView textTerms = (TextView)findViewById(R.id.intro_terms_text_view);
		// OR adds the underline flag while keeping the view's existing paint flags.
		textTerms.setPaintFlags(textTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		TextView textPrivacy = (TextView)findViewById(R.id.intro_privacy_text_view);
		textPrivacy.setPaintFlags(textPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

	private void initStartButtonAnimation() {
		startLayer = findViewById(R.id.intro_start_layer);
		startLayer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getActionMasked();

				switch (action) {
				case MotionEvent.ACTION_DOWN:
					runPressedAnimation(startLayer);
					// Returning true on DOWN claims the gesture, so the matching UP or CANCEL is
					// delivered here.
					return true;
				// UP falls through to CANCEL: both run the release animation, and the next screen
				// opens only if the event point lies inside startLayer.
				case MotionEvent.ACTION_UP:

				case MotionEvent.ACTION_CANCEL:
					boolean containsViewArea = TouchHelper.containsViewArea(startLayer, event);
					runReleasedAnimation(startLayer, containsViewArea);
					return true;
				}
				return false;
			}
		});

	}

	private void runPressedAnimation(View v) {
		v.clearAnimation();
		// Fill-after holds the pressed transform once the animation ends, until the release
		// animation replaces it.
		pressedAnimation = AnimationUtils.loadAnimation(this, R.anim.intro_start_button_pressed);
		pressedAnimation.setFillEnabled(true);
		pressedAnimation.setFillAfter(true);
		v.startAnimation(pressedAnimation);
	}

	private void runReleasedAnimation(final View v, final boolean shouldStartNext) {

		releasedAnimation = AnimationUtils.loadAnimation(this, R.anim.intro_start_button_released);
		releasedAnimation.setFillEnabled(true);
		// Fill-before applies the release animation's starting transform from the moment it is
		// started.
		releasedAnimation.setFillBefore(true);
		releasedAnimation.setAnimationListener(new EndAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Clearing drops the held transform; the next screen opens only after the
				// animation has fully played.
				v.clearAnimation();
				if (shouldStartNext) {
					startNextActivity();
					finish();
				}
			}
		});

		v.startAnimation(releasedAnimation);
		((View) v.getParent()).invalidate();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onClickTermsOfUse(View view) {
		LANHelper.showTermsBoard();
	}

	public void onClickPrivacyPolicy(View view) {
		LANHelper.showPrivacyBoard();
	}

	public void onClickTopImage(View view) {
		startNextActivity();
	}

	public void onClickStartBtn (View view) {
	}

	private void startNextActivity() {
		BasicPreference sharedPreference = BasicPreference.instance();
		// Stores false for the first-instance flag before leaving the intro.
		sharedPreference.setSelfieInstancedFirst(false);

		LaunchParam param = getIntent().getParcelableExtra("paramLaunchParam");
		// A missing extra counts as not started from a push.
		boolean isPushStart = getIntent().getBooleanExtra("paramPushStart", false);

		// The intro finishes right after, so it is not left on the back stack.
		MainActivity.startActivity(param, this, isPushStart);
		finish();
	}


}
