/*
 * Test version of the camera screen that opens for one sticker set, looks that set up by id and
 * installs a TestCameraController wired to a TestCameraHelper. The helper and the controller hold
 * references to each other. Results from the confirm screen and from gallery picking are routed
 * back to the controller.
 */
package com.linecorp.lineselfie.android.activity.test;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.linecorp.lineselfie.android.activity.CameraActivity;
import com.linecorp.lineselfie.android.camera.model.OrientationType;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.resource.bo.StickerSetOverviewBo;

import jp.quatenex.android.common.container.BeanContainerImpl;

public class TestCameraActivity extends CameraActivity {

    public TestCameraHelper helper;

    /**
     * Stores the set id under the same extra key that onCreate reads back.
     */
    public static void startActivity(Context context, String stickerSetId) {
        Intent intent = new Intent(context, TestCameraActivity.class);
        intent.putExtra("paramStickerSetId", stickerSetId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String stickerSetId = getIntent().getStringExtra("paramStickerSetId");
        // The orientation is refreshed from the system configuration before getType, so the
        // requested orientation matches the current device.
        OrientationType.updateTypeByConfiguration(Resources.getSystem().getConfiguration());
        OrientationType orientationType = OrientationType.getType();
        orientationType.setRequestedOrientation(this);
        StickerSetOverviewBo stickerSetOverviewBo = BeanContainerImpl.instance().getBean(StickerSetOverviewBo.class);
        StickerSet stickerSet = stickerSetOverviewBo.getContainer().getStickerSetById(stickerSetId);
        // The helper is created first because the controller takes it, and then the helper
        // receives the controller back.
        helper = new TestCameraHelper(this, this.view);
        controller = new TestCameraController(this, stickerSet, this.model, this.view, this.hardwareController, this, orientationType, helper);
        helper.setController((TestCameraController) controller);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // 7000 is the request code the controller uses to open the confirm screen. On return the
        // confirm button is re-enabled whatever the result code is.
        case 7000:
            controller.enableConfirmBtn();
            return;
        case 7001:
            if (resultCode == RESULT_OK) {
                this.controller.onActivityResultGallery(data);
            }
            return;
        }
    }

    @Override
    protected void onDestroy() {
        helper.onDestroy();
        super.onDestroy();
    }

}
