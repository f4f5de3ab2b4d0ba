package com.linecorp.selfiecon.widget.snackbar.enums;

/**
 * Kind of snackbar; it decides how many lines the message may take.
 */
public enum SnackbarType {

    /** A one-line message with an optional action. */
    SINGLE_LINE(1),

    /** A one-line message above a progress bar (ProgressSnackbar). */
    SINGLE_LINE_PROGRESS(1);

    private final int maxLines;

    SnackbarType(int maxLines) {
        this.maxLines = maxLines;
    }

    public int getMaxLines() {
        return maxLines;
    }
}
