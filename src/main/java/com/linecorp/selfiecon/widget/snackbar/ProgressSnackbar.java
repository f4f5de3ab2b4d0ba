/*
 * Shows a single-line snackbar whose progress bar is driven by a count against a total, so
 * setMaxCount must be called before setProgress.
 */
package com.linecorp.selfiecon.widget.snackbar;

import android.content.Context;
import android.widget.ProgressBar;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.widget.snackbar.enums.SnackbarType;

public class ProgressSnackbar extends Snackbar {
    
    private static final int MAX_PROGRESS = 100;

    private int maxCount;

    private ProgressSnackbar(Context context) {
        super(context);
        this.layoutResId = R.layout.sb_progress__template;
        this.mType = SnackbarType.SINGLE_LINE_PROGRESS;
    }

    public static ProgressSnackbar with(Context context) {
        return new ProgressSnackbar(context);
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setProgress(int progress) {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.sb_progressbar);
        // Converts the count to a percentage: for maxCount 8 and progress 2, 2/8 is 0.25, times
        // 100 gives 25. The float casts avoid integer division, which would give 0.
        progressBar.setProgress((int) (((float) progress / (float) maxCount) * MAX_PROGRESS));
    }


}
