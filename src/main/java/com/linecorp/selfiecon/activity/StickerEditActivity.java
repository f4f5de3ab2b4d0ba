/*
 * Hosts the sticker editor. `onCreate` builds a `StickerEditModel`, possibly restoring it from
 * saved state, then a `StickerEditorView` and a `StickerEditController`, links the view and the
 * `FromLineModel` back to the controller, and loads. Lifecycle calls are forwarded to the
 * controller and the model. As a `ShareModelProvider`, the activity hands the model's bitmap, file
 * paths and sticker model to the share screens. Back presses go first to an open share or
 * send-to-LINE fragment. Results from the contact-profile change and the timeline post that those
 * screens start come back to this activity.
 */
package com.linecorp.selfiecon.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.linecorp.selfiecon.SelfieconConst;
import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.core.model.FilteredBitmapContainer;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.detail.ShareModelProvider;
import com.linecorp.selfiecon.detail.line.SendToLineFragment;
import com.linecorp.selfiecon.edit.controller.StickerEditController;
import com.linecorp.selfiecon.edit.model.StickerEditCameraModel;
import com.linecorp.selfiecon.edit.model.StickerEditModel;
import com.linecorp.selfiecon.edit.view.StickerEditorView;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.line.FromLineModel;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.SharingUtils;

public class StickerEditActivity extends BaseActivity implements ShareModelProvider {

    private StickerEditModel model;
    private StickerEditController controller;

    /**
     * Identifies the sticker by its database index, unlike the overloads below, which pass a
     * `StickerModel`; every overload uses the same request code, so the caller gets one result
     * type.
     */
    public static void startActivity(LaunchParam param, Activity owner, String stickerId, int dbIndex, boolean isFromCamera) {
        Intent intent = new Intent(owner, StickerEditActivity.class);

        intent.putExtra("paramLaunchParam", param);
        intent.putExtra("paramStickerId", stickerId);
        intent.putExtra("paramStickerDbIndex", dbIndex);
        intent.putExtra("paramFromCamera", isFromCamera);

        owner.startActivityForResult(intent, SelfieconConst.REQUEST_CODE_STICKER_EDIT_ACTIVITY);
    }

    @Deprecated
    public static void startActivity(LaunchParam param, Activity owner, String stickerId, StickerModel stickerModel, boolean isFromCamera) {
        Intent intent = new Intent(owner, StickerEditActivity.class);

        intent.putExtra("paramLaunchParam", param);
        intent.putExtra("paramStickerId", stickerId);
        intent.putExtra("paramStickerModel", stickerModel);
        intent.putExtra("paramFromCamera", isFromCamera);

        owner.startActivityForResult(intent, SelfieconConst.REQUEST_CODE_STICKER_EDIT_ACTIVITY);
    }

    /**
     * Same as the deprecated overload, plus a camera model extra.
     */
    public static void startActivity(LaunchParam param, Activity owner, String stickerId, StickerModel stickerModel, boolean isFromCamera,
                                     StickerEditCameraModel cameraModel) {
        Intent intent = new Intent(owner, StickerEditActivity.class);

        intent.putExtra("paramLaunchParam", param);
        intent.putExtra("paramStickerId", stickerId);
        intent.putExtra("paramStickerModel", stickerModel);
        intent.putExtra("paramFromCamera", isFromCamera);
        intent.putExtra("paramStickerCameraModel", cameraModel);

        owner.startActivityForResult(intent, SelfieconConst.REQUEST_CODE_STICKER_EDIT_ACTIVITY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selfiecon_sticker_edit_layout);

        FromLineModel fromLineModel = new FromLineModel(this);
        // The model gets the saved state here; `onSaveInstanceState` writes that state back
        // through the model.
        model = new StickerEditModel(this, savedInstanceState);
        StickerEditorView view = new StickerEditorView(this, model);
        controller = new StickerEditController(this, model, view, fromLineModel);
        // The view and `FromLineModel` are linked to the controller before `load`, so anything
        // they trigger during loading reaches it.
        view.setController(controller);
        fromLineModel.setController(controller);
        controller.load();

        // When launched from LINE, the ordinary LINE button is hidden and the direct-send button
        // is shown instead.
        if (fromLineModel.isLaunchFromLine()) {
            findViewById(R.id.send_to_line_btn).setVisibility(View.GONE);
            findViewById(R.id.send_to_line_direct_btn).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.onResume();
    }

    @Override
    protected void onPause() {
        // The controller pauses before the superclass, mirroring `onResume`, where it resumes
        // after it.
        controller.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        model.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The controller is flagged as destroyed before the model closes, and the shared
        // filtered-bitmap singleton is cleared as the editor goes away.
        controller.setDestroyed(true);
        model.close();
        FilteredBitmapContainer.getInstance().clear();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share page's contact pick and timeline post come back here, handled as on the
        // detail screen, for the sticker the share page shares.
        if (requestCode == SharingUtils.REQUEST_CODE_CHANGE_CONTACT_PROFILE && resultCode == RESULT_OK) {
            SharingUtils.changeContactProfile(this, getFilePath(false), data);
        } else if (requestCode == SharingUtils.REQUEST_CODE_SHARE_TO_TIMELINE && resultCode == RESULT_CANCELED) {
            // `data` may be null on a cancelled result, and a missing flag counts as false.
            boolean isLoginFailed = data != null && data.getBooleanExtra(ShareToTimelineActivity.PARAM_LOGIN_FAILED, false);
            // A failed login shows the auth-failure message; a cancelled login shows the
            // "disallowed" message.
            CustomAlertDialog.show(this, isLoginFailed ? R.string.share_line_auth_fail : R.string.share_line_disallowed, R.string.confirm, null);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        // An open share fragment takes the back key first, then the send-to-LINE fragment; only
        // when neither is present is the press logged and passed to the controller.
        if (fm.findFragmentByTag("detailShareFragment") != null) {
            StickerShareFragment shareFragment =
                    (StickerShareFragment) fm.findFragmentByTag("detailShareFragment");
            shareFragment.onBackPressed();
        } else if (fm.findFragmentByTag("sendToLineFragment") != null) {
            SendToLineFragment sendToLineFragment =
                    (SendToLineFragment)fm.findFragmentByTag("sendToLineFragment");
            sendToLineFragment.onBackPressed();
        } else {
            // Events are logged under "tke" when the edit came from the camera, and "ste"
            // otherwise.
            String category = model.isFromCamera() ? "tke" : "ste";
            NStatHelper.sendEvent(category, "hwbackkey");
            controller.onBackPressed();
        }
    }

    public void finishEditActivity() {
        Intent intent = new Intent();
        // Finishing through this method always reports `RESULT_CANCELED` with an empty intent.
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    public void onClickLine(View view) {
        // Both LINE handlers pass true as the first flag; `onClickSendToLine` differs only by
        // passing true as the second flag.
        controller.onClickLineButton(true, false);
    }

    public void onClickSendToLine(View v) {
        controller.onClickLineButton(true, true);
    }

    public void onClickMore(View view) {
        controller.onClickMoreButton();
    }

    public void onClickShare(View view) {
        controller.onClickShareButton();
    }

    @Override
    public Bitmap getBitmap() {
        return model.getStickerBitmap();
    }

    @Override
    public String getFilePath(boolean isWithWatermark) {
        // Chooses the watermarked JPG or the plain JPG path; `onActivityResult` uses the plain one
        // for contact profiles.
        return isWithWatermark ? model.getStickerJpgWithWatermarkPath() : model.getStickerJpgFilePath();
    }

    @Override
    public StickerModel getStickerModel() {
        return model.getStickerModel();
    }

    public StickerEditModel getStickerEditModel() {
        return this.model;
    }

    public StickerEditController getEditController() {
        return this.controller;
    }
}
