package com.linecorp.selfiecon.activity;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's soft keyboard for the tests that type: Robolectric's input method never reports
 * itself active or shown and never covers the window. With these shadows the input method is
 * active, a show request is answered as shown, and while shown the keyboard takes HEIGHT pixels off
 * the bottom of the visible window frame, as a keyboard does on a device.
 */
public final class SoftKeyboard {

    static final int HEIGHT = 240;

    private static volatile boolean shown;

    private SoftKeyboard() {
    }

    @Implements(InputMethodManager.class)
    public static class Ime extends ShadowInputMethodManager {

        @Implementation
        protected boolean isActive() {
            return true;
        }

        @Implementation
        @Override
        protected boolean showSoftInput(View view, int flags, ResultReceiver resultReceiver) {
            super.showSoftInput(view, flags, resultReceiver);
            shown = true;
            if (resultReceiver != null) {
                resultReceiver.send(InputMethodManager.RESULT_SHOWN, null);
            }
            return true;
        }

        @Implementation
        @Override
        protected boolean hideSoftInputFromWindow(IBinder windowToken, int flags, ResultReceiver resultReceiver) {
            shown = false;
            return super.hideSoftInputFromWindow(windowToken, flags, resultReceiver);
        }
    }

    @Implements(Display.class)
    public static class Screen extends ShadowDisplay {

        @RealObject
        private Display display;

        @Implementation
        protected void getRectSize(Rect outSize) {
            reflector(DisplayReflector.class, display).getRectSize(outSize);
            if (shown) {
                outSize.bottom -= HEIGHT;
            }
        }
    }

    @ForType(Display.class)
    interface DisplayReflector {
        @Direct
        void getRectSize(Rect outSize);
    }
}
