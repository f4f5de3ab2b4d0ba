package com.linecorp.selfiecon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.IntroActivity;
import com.linecorp.selfiecon.activity.MainActivity;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.main.MainModel;
import com.linecorp.selfiecon.main.MainStickerListAdapter;
import com.linecorp.selfiecon.main.MainStickerSetAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user would, for the start command and the tests: the main looper is run (its
 * clock moving on) while the background tasks, the job queue and the stand-in servers do their work
 * on their own threads.
 */
public final class AppDriver {

    private static final long STEP_MILLIS = 100;
    private static final long TIMEOUT_MILLIS = 60 * 1000;
    private static final String STAND_IN_STICKER_SETS = "stubs/standin/data/stickersets";

    private AppDriver() {
    }

    /** Launches the manifest's launcher activity with the launcher's intent. */
    public static Activity launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, main).setup().get();
    }

    /**
     * From the launcher on to the main screen: follows each activity the app starts, taps Intro's
     * start button on a first run, and waits until the sticker set list shows the server's sets.
     */
    public static MainActivity toMainScreen() throws Exception {
        Activity activity = launch();
        while (!(activity instanceof MainActivity)) {
            if (activity instanceof IntroActivity) {
                tap(activity.findViewById(R.id.intro_start_layer));
            }
            activity = next(activity);
        }
        final MainActivity mainActivity = (MainActivity) activity;
        if (!settle(() -> stickerSetList(mainActivity) != null && stickerSetList(mainActivity).getChildCount() > 0)) {
            throw new IllegalStateException("the main screen's sticker sets never loaded");
        }
        return mainActivity;
    }

    /**
     * Taps the main screen's tab of the given page, as a user picks a page, and draws frames until
     * the pager's scroll to it has come to rest (a pager scrolls as the screen draws it).
     */
    public static void showPage(Activity mainActivity, MainModel.MainPageType pageType) {
        mainActivity.findViewById(R.id.proto_main_tab_view).findViewWithTag(pageType).performClick();
        final View root = mainActivity.getWindow().getDecorView();
        final ViewPager pager = (ViewPager) mainActivity.findViewById(R.id.proto_main_viewpager);
        final Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        final int[] lastScrollX = {Integer.MIN_VALUE};
        settle(() -> {
            root.draw(new Canvas(frame));
            boolean atRest = pager.getScrollX() == lastScrollX[0];
            lastScrollX[0] = pager.getScrollX();
            return atRest;
        });
    }

    /** The activity that the given one started, created and resumed. */
    public static Activity next(final Activity from) throws ClassNotFoundException {
        settle(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new IllegalStateException(from.getClass().getName() + " started no activity");
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Presses and releases a view with the finger inside it. */
    public static void tap(View view) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Runs the main looper until done holds or the timeout passes; true when done held. */
    public static boolean settle(BooleanSupplier done) {
        return settle(done, TIMEOUT_MILLIS);
    }

    public static boolean settle(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    /** The main screen's list of sticker sets, or null before its page is made. */
    public static ListView stickerSetList(Activity mainActivity) {
        for (ListView list : findAll(mainActivity.getWindow().getDecorView(), ListView.class)) {
            if (list.getAdapter() instanceof MainStickerSetAdapter) {
                return list;
            }
        }
        return null;
    }

    /** The sticker cells shown under a view (by the sticker lists' adapter), in layout order. */
    public static List<View> stickerCells(View view) {
        List<View> cells = new ArrayList<>();
        for (View cell : findAll(view, View.class)) {
            if (cell.isShown() && cell.getTag() instanceof MainStickerListAdapter.ViewHolder) {
                cells.add(cell);
            }
        }
        return cells;
    }

    public static StickerModel stickerOf(View cell) {
        return ((MainStickerListAdapter.ViewHolder) cell.getTag()).stickerModel;
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView text : findAll(view, TextView.class)) {
            if (text.isShown() && text.getText().length() > 0) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** A sticker set as the stand-in servers serve it (from their data folder). */
    public static JsonObject standInStickerSet(String setId) throws IOException {
        try (Reader reader = new FileReader(new File(STAND_IN_STICKER_SETS, setId + "/stickerset.json"))) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** The display names of every sticker set the stand-in servers list. */
    public static List<String> standInStickerSetNames() throws IOException {
        List<String> names = new ArrayList<>();
        for (String setId : new File(STAND_IN_STICKER_SETS).list()) {
            names.add(standInStickerSet(setId).get("displayName").getAsString());
        }
        return names;
    }

    public static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
