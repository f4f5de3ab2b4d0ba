/*
 * Test screen that only shows the animation button layout and has no behaviour of its own.
 */
package com.linecorp.lineselfie.android.activity.test;

import android.app.Activity;
import android.os.Bundle;

import com.linecorp.lineselfie.android.R;

public class TestAnimationButtonActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_animation_button_layout);
    }

}
