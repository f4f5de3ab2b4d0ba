/*
 * Exercises the app's progress dialogs: a counting dialog advanced by a background task, a plain
 * progress dialog and a cancelable one that toasts on cancel. The count run shows the dialog at
 * zero, then a worker sleeps 200 ms per step and posts each new count to the UI thread, so ten
 * steps take about two seconds. The stop button sets a flag the worker reads between steps;
 * however the loop ends, the dialog is hidden after a 500 ms delay.
 */
package com.linecorp.lineselfie.android.activity.test;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.utils.CustomCancenableProgressDialog;
import com.linecorp.lineselfie.android.helper.CustomCountProgressDialog;
import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.linecorp.selfiecon.utils.SimpleProgressDialog;

public class TestCustomCountProgressActivity extends Activity {
    private static final int TOTAL_COUNT = 10;
    private CustomCountProgressDialog progressDialgo;
    private HandyAsyncTaskEx task;
    /**
     * Written on the UI thread and read on the worker, hence volatile; checked only after each
     * sleep, so a stop takes effect up to 200 ms later and the last posted count stays on screen.
     */
    private volatile boolean cancelled = false;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_custom_count_progress_layout);
        progressDialgo = new CustomCountProgressDialog(this, TOTAL_COUNT, "test count progress");
    }

    public void onClickCountProgressStart(View v) {        
        progressDialgo.setProgressCount(0);
        progressDialgo.show();
        
        task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            
            @Override
            public boolean executeExceptionSafely() throws Exception {
                for (int progressCount = 0; progressCount < TOTAL_COUNT; progressCount++) {
                    SystemClock.sleep(200);
                    if (cancelled) {
                        // Cleared by the worker itself so the next run starts uncancelled.
                        cancelled = false;
                        break;
                    }
                    // One ahead of the loop index, so the dialog reads 1 through 10.
                    final int count = progressCount + 1;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialgo.setProgressCount(count);
                        };
                    });
                }
                return true;
            }
            
            @Override
            public void onResult(boolean ok, Exception exception) {
                progressDialgo.hideWithDelay(500);
            }
        });

        // Also reset here so a stop pressed while no run was active does not abort this one.
        cancelled = false;
        task.execute();
    }
    
    public void onClickCountProgressStop(View v) {
        cancelled = true;
    }

    public void onClickSimpleProgress(View v) {
        SimpleProgressDialog dlg = new SimpleProgressDialog(this);
        dlg.show();
    }
    
    public void onClickCancelableProgress(View v) {
        CustomCancenableProgressDialog dlg = new CustomCancenableProgressDialog(this);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                CustomToastHelper.showNotifyToast("canceled");
            }
        });
        dlg.show();
    }

}
