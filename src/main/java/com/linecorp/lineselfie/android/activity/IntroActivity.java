/*
 * Shows the first-launch intro screen, with an intro image, underlined terms and privacy texts,
 * and a start layer that has its own touch handling. A touch down plays a pressed animation.
 * Lifting or cancelling the touch plays a release animation. When that animation ends and the
 * touch was released inside the layer, the activity opens sticker selection and closes. Leaving
 * through startNextActivity first clears the first-launch preference. The terms and privacy
 * handlers open their URLs from string resources in a browser, and tapping the top image goes
 * straight to sticker selection.
 */
package com.linecorp.lineselfie.android.activity;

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
import com.linecorp.lineselfie.android.helper.EndAnimationListener;
import com.linecorp.lineselfie.android.helper.TouchHelper;
import com.linecorp.lineselfie.android.helper.utils.SharingUtils;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.preference.BasicPreferenceImpl;
import com.linecorp.lineselfie.android.sound.NoPlayBgm;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * 최초 실행 인트로 Activity
 * <pre>
 *     1. 동작
 *       - 시작하기 버튼을 누르면, 스티커 선택 화면으로 이동한다.
 *       - 다른 페이지로 이동하면 다시는 IntroActivity 로 이동하지 않게 세팅한다.
 *     2. View
 *         - 이용약관과 개인정보 처리방침의 텍스트가 링크임을 표시해준다.
 *         - 시작하기 버튼
 *         - 인트로 이미지
 * </pre>
 *
 */
@NoPlayBgm
public class IntroActivity extends Activity {

    static final LogObject LOG =
            new LogObject("line-selfie");

    /**
     * Launches the intro with a plain explicit intent and no extras, so every screen state comes
     * from onCreate.
     */
    public static void startActivity(Activity context) {
        Intent intent = new Intent(context, IntroActivity.class);
        context.startActivity(intent);
    }

    private View startLayer;
    /**
     * The two animations are loaded again on every touch and stored here, so each field holds only
     * the most recent one.
     */
    private Animation pressedAnimation = null;
    private Animation releasedAnimation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.selfie_intro);

        // Loads the image resource named "intro_img" into the intro image view through the app's
        // image loader instead of setting it in the layout.
        SelfieImageLoader.displayResourceImage(
                "intro_img", findViewById(R.id.intro_image_view), null, true);

        initTextViewUnderLine();

        initStartButtonAnimation();
    }

    private void initTextViewUnderLine() {

        TextView v = null;

        v = (TextView) findViewById(R.id.intro_terms_text_view);
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the view's existing paint flags, such as
        // antialiasing, and only adds the underline. The same is done for both link texts.
        v.setPaintFlags(v.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        v = (TextView) findViewById(R.id.intro_privacy_text_view);
        v.setPaintFlags(v.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private void initStartButtonAnimation() {

        startLayer = findViewById(R.id.intro_start_layer);
        startLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning true for ACTION_DOWN consumes the gesture, so this listener goes on to
                // receive the matching UP or CANCEL. Any other action returns false.
                boolean handled = true;

                int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        runPressedAnimation(startLayer);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Only a release whose coordinates fall inside the start layer's area
                        // leads to navigation. Sliding off the layer and lifting, or a cancel
                        // outside it, just plays the release animation.
                        boolean isStartLayerRect = TouchHelper.containsViewArea(startLayer, event);
                        runReleasedAnimation(startLayer, isStartLayerRect);
                        break;
                    default:
                        handled = false;
                        break;
                }

                return handled;
            }
        }); // end of startLayer OnTouchListener
    } // end of initStartButtonAnimation

    private void runPressedAnimation(View view) {

        // Stops any release animation still running from an earlier tap, so the pressed animation
        // starts from a clean state.
        view.clearAnimation();

        pressedAnimation = AnimationUtils.loadAnimation(this, R.anim.intro_start_button_pressed);
        // Fill-after keeps the pressed end state on screen after the animation finishes, so the
        // layer stays pressed until the finger lifts.
        pressedAnimation.setFillEnabled(true);
        pressedAnimation.setFillAfter(true);

        view.startAnimation(pressedAnimation);
    } // end of runPressedAnimation

    private void runReleasedAnimation(final View view, final boolean isStartLayerRect) {

        releasedAnimation = AnimationUtils.loadAnimation(this, R.anim.intro_start_button_released);
        releasedAnimation.setFillEnabled(true);
        // Fill-before applies the release animation's first frame right away, taking over from the
        // pressed state without a jump.
        releasedAnimation.setFillBefore(true);
        releasedAnimation.setAnimationListener(new EndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The layer is reset only once the release animation has finished. Navigation is
                // deferred to this point, so the user sees the full animation before the screen
                // changes.
                view.clearAnimation();

                if (isStartLayerRect) {
                    startNextActivity();
                    finish();
                }
            }
        }); // end releasedAnimation.setAnimationListener

        view.startAnimation(releasedAnimation);

        ((View)view.getParent()).invalidate();
    } // end of runReleasedAnimation

    @Override
    protected void onDestroy() {
        super.onDestroy();
    } // end of onDestroy

    public void onClickTermsOfUse(View v) {
        SharingUtils.startBrowserWithUrl(this, getResources().getString(R.string.terms_of_use_url));
    }

    public void onClickPrivacyPolicy(View v) {
        SharingUtils.startBrowserWithUrl(this, getResources().getString(R.string.privacy_policy_url));
    }

    public void onClickTopImage(View v) {
        startNextActivity();
    }

    public void onClickStartBtn(View v) {
        // 여기서 처리하지 않음.
    }

    private void startNextActivity() {
        // Records that the intro has been passed, before StickerSelectionActivity is started.
        BasicPreferenceImpl.instance().setSelfieInstancedFirst(false);

        Intent intent = new Intent(this, StickerSelectionActivity.class);
        // CLEAR_TOP removes any activities above an existing sticker selection instance in the
        // task. The finish that follows takes the intro off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
