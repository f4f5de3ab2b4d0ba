package com.linecorp.selfiecon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.linecorp.selfiecon.activity.MainActivity;
import com.linecorp.selfiecon.main.MainModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: with the stand-in servers up, launches the manifest's launcher
 * activity and goes on as a user would to the main screen's sticker sets, prints what the screen
 * shows and saves target/start.png. Not part of the test run (its name is not a test's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServers.start();
        MainActivity activity = AppDriver.toMainScreen();
        // The main screen opens on a sticker page; the user taps the sticker sets' tab.
        AppDriver.showPage(activity, MainModel.MainPageType.STICKER_SETS);
        View root = activity.getWindow().getDecorView();
        System.out.println("START: " + activity.getClass().getName() + " shows:");
        print(root, new Rect(0, 0, root.getWidth(), root.getHeight()));
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START: screenshot saved to target/start.png");
    }

    private static void print(View view, Rect screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only texts that lie on the screen: the pager's neighbouring pages are laid out beside it.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && Rect.intersects(screen, new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()))) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
