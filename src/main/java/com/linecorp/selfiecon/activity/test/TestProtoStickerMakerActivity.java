/*
 * A test screen that shows its layout and loads the "GOOD" category sticker list by the enum
 * constant's name. It then looks up three image views, a thumbnail, a normal and a scaled
 * thumbnail, by id. The list is loaded before the views are looked up.
 */
package com.linecorp.selfiecon.activity.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.infra.serverapi.CategoryStickerListApi;
import com.linecorp.selfiecon.main.MainModel;

import jp.quatenex.android.commons.lang.LogObject;

public class TestProtoStickerMakerActivity extends Activity {

    protected static final LogObject LOG = new LogObject("test");
    private ImageView thumbImageView;
    private ImageView normalImageView;
    private ImageView scaledThumbImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_proto_sticker_maker_layout);

        //Activity에서 사용될 derserialize 가 오래걸리는 작업을 먼저 수행한다.
        String categoryId = MainModel.MainPageType.GOOD.name();
        // Uses MainPageType.GOOD.name(), which gives the same "GOOD" key that the test menu passes
        // as a literal.
        CategoryStickerListApi.getInstance().load(categoryId);

        thumbImageView = (ImageView)findViewById(R.id.proto_sticker_image_view_thumb);
        normalImageView = (ImageView)findViewById(R.id.proto_sticker_image_view_normal);
        scaledThumbImageView = (ImageView)findViewById(R.id.proto_sticker_image_view_scaled_thumb);

    }

    public void onClickMakeThumbSticker(View view) {
    }

    public void onClickMakeSticker(View view) {
    }

}
