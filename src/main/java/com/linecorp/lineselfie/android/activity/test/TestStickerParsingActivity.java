/*
 * On a button press, loads sticker sets and prints a two-line summary of the loader's state.
 * onClickRunParse starts the asynchronous load, and its completion callback reports whether the
 * bundled sticker set list and the balloon list are null, empty or of some size. The callback
 * ignores its result flag, so the summary appears even when loading reports failure.
 */
package com.linecorp.lineselfie.android.activity.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.common.listener.OnLoadCompleteListener;
import com.linecorp.lineselfie.android.model.BalloonItem;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.model.StickerSetLoader;

import java.util.List;

public class TestStickerParsingActivity extends Activity {

    private TextView textView;

    /**
     * One shared loader instance is used both to start loading and to read the loaded lists
     * afterwards.
     */
    private StickerSetLoader stickerSetContainer = StickerSetLoader.getInstance();

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, TestStickerParsingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_sticker_parsing_layout);
        textView = (TextView) findViewById(R.id.test_sticker_set_parsing_text);
    }

    public void onClickRunParse(View v) {
        // load sticker set
        loadStickerSet();
    }

    private void loadStickerSet() {

        stickerSetContainer.load(new OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(boolean result) {
                setTextView();
            }
        });

    }

    private void setTextView() {
        // Clears the old text first, so a repeated press shows only the latest summary.
        textView.setText("");
        StringBuilder sb = new StringBuilder();

        List<StickerSet> stickerSetList = stickerSetContainer.getBundleStickerSetList();
        if (stickerSetList == null) {
            sb.append("stickerSetList is null!");
        } else if (stickerSetList.isEmpty()) {
            sb.append("stickerSetList is empty!");
        } else {
            sb.append("stickerSetList size = " + stickerSetList.size());
        }
        // A newline separates the sticker-set line from the balloon line.
        sb.append("\n");

        List<BalloonItem> balloonSetList = stickerSetContainer.getBalloonSetList();
        if (balloonSetList == null) {
            sb.append("balloonSetList is null!");
        } else if (balloonSetList.isEmpty()) {
            sb.append("balloonSetList is empty!");
        } else {
            sb.append("balloonSetList size = " + balloonSetList.size());
        }

        textView.setText(sb.toString());
    }
}
