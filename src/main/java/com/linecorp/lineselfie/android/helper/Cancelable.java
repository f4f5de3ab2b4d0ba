/*
 * A single method contract for stopping ongoing work.
 */
package com.linecorp.lineselfie.android.helper;

public interface Cancelable {
    void cancel();
}
