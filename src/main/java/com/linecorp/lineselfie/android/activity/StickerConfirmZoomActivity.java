/*
 * Opens a zoomed view of a selected sticker and hands all behaviour, including back handling, to
 * StickerConfirmZoomController. The launcher passes the sticker set id, the selected position, a
 * map of positions to rectangles and a bottom height as extras. A fade transition is applied on
 * entry before Honeycomb and on every finish.
 */
package com.linecorp.lineselfie.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.controller.StickerConfirmZoomController;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;

import java.util.HashMap;

/**
 * 스티커 확대 기능 Activity
 * <pre>
 *     - {@link StickerConfirmZoomController}
 *     - 애니메이션을 입혀서 간단한 Activity 화면전환 효과를 준다.
 * </pre>
 *
 */
public class StickerConfirmZoomActivity extends BgmBaseActivity {

    public static void startActivity(Activity context,
                                     String stickerSetId,
                                     int selectedStickerPosition,
                                     HashMap<Integer, Rect> rectHashMap,
                                     int takeBottomHeight) {

        Intent intent = new Intent(context, StickerConfirmZoomActivity.class);
        intent.putExtra("paramStickerSetId", stickerSetId);
        intent.putExtra("paramSelectedStickerPosition", selectedStickerPosition);
        // HashMap is Serializable, so the map travels as a serializable extra, and the Rect values
        // must be serializable along with it.
        intent.putExtra("paramRectHashMap", rectHashMap);
        intent.putExtra("paramTakeBottomHeight", takeBottomHeight);
        context.startActivity(intent);
    }

    private StickerConfirmZoomController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.selfie_sticker_confirm_zoom_layout);
        // The fade-in entry transition is applied only below Honeycomb.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            overridePendingTransition(R.anim.fade_in, 0);
        }

        controller = new StickerConfirmZoomController(this);
    }

    @Override
    public void onBackPressed() {
        SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
        // Back never calls super here, so the controller decides whether and how the screen
        // closes. Every back press plays the click sound first.
        controller.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();

        // Called after super.finish so that every close, whatever triggers it, leaves with a
        // fade-out.
        overridePendingTransition(0, R.anim.fade_out);
    }
} // end of StickerConfirmZoomActivity
