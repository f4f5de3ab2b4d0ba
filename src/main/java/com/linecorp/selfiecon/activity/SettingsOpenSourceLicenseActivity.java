/*
 * Shows the bundled open-source license text on a settings screen. `startActivity` opens it with a
 * slide animation, and `onCreate` inflates the layout and starts reading the license asset. The
 * asset is read in a `SimpleProgressAsyncTask` that stores the text in `licenseText`; its result
 * callback then copies that field into `licenseTextView`. The back button in the title bar and the
 * hardware back key both finish the screen with the reverse animation.
 */
package com.linecorp.selfiecon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.SimpleProgressAsyncTask;

import java.io.IOException;
import java.io.InputStream;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

/**
 * 오픈소스 라이센스를 표시하는 액티비티
 */
public class SettingsOpenSourceLicenseActivity extends BaseActivity {
    public static final LogObject LOG = LogTag.LOG_MAIN;

    private TextView licenseTextView;
    private String licenseText;
    private SimpleProgressAsyncTask readLicenseTextFileTask;

    /**
     * Starts the screen from any `Context`, but the enter animation is applied only when that
     * context is an `Activity`, since only an activity can override its transition.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, SettingsOpenSourceLicenseActivity.class);
        context.startActivity(intent);

        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.sticker_set_depth_enter, R.anim.main_sticker_set_exit);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_settings_open_source_license_layout);
        initView();
    }

    @Override
    public void onBackPressed() {
        finish();
        // Plays the mirror of the enter animation pair used in `startActivity`, so leaving slides
        // back the way the screen came in.
        overridePendingTransition(R.anim.main_sticker_set_enter, R.anim.sticker_set_depth_exit);
    }

    private void initView() {
        findViewById(R.id.main_settings_title_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        licenseTextView = (TextView) findViewById(R.id.open_source_license_text);
        readLicenseFile();
    }

    private void readLicenseFile() {
        // The command runs as a progress task, and `onResult` reads `licenseText`, which
        // `executeExceptionSafely` fills in; the task's success flag decides whether the view is
        // updated.
        readLicenseTextFileTask = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {

                InputStream is = null;

                try {
                    is = getAssets().open("License_LINE_YCON_Android.txt");
                    // The buffer is sized from `available()`, and the whole asset is expected to
                    // arrive in the single `read` call below.
                    int size = is.available();

                    // Read the entire asset into a local byte buffer.
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();

                    // Convert the buffer into a string.
                    licenseText = new String(buffer);
                } catch (IOException e) {
                    LOG.warn("IOException readLicenseFile : license_ycon_android.txt");
                    // A missing or unreadable asset reports failure, so `onResult` leaves the text
                    // view as the layout defined it.
                    return false;
                } finally {
                    // Closing in `finally` also covers the path where reading throws before the
                    // explicit close; a failing close also reports failure.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            return false;
                        }
                    }
                }

                // Success needs some non-whitespace text, so an empty asset counts as a failure
                // just like an I/O error.
                return StringUtils.isNotBlank(licenseText);
            }

            @Override
            public void onResult(boolean isSuccess, Exception exception) {
                // On failure nothing is shown, and no error message is displayed.
                if (isSuccess) {
                    licenseTextView.setText(licenseText);
                }
            }
        });
        readLicenseTextFileTask.execute();
    }
}
