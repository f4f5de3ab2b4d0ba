/*
 * Runs the camera flow for one sticker. The sticker id comes from the launch intent or from saved
 * state, its StickerModel is wrapped in a CameraModel, and a CameraController and a
 * CameraTakeFragment are built around that model. The activity listens on the default EventBus
 * from onCreate to onDestroy and reacts there to a missing small sticker package, cancel requests
 * and deleted history items. Hardware back, the top back button and CancelTakeEvent all go through
 * onBackPressedInternal, which closes the gallery, ignores the press while rendering, steps back
 * one shot, or finishes; volume keys act as the shutter.
 */
package com.linecorp.selfiecon.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.linecorp.selfiecon.SelfieconConst;
import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.camera.controller.CameraController;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.camera.model.CameraTakeUIType;
import com.linecorp.selfiecon.camera.view.CameraGalleryFragment;
import com.linecorp.selfiecon.camera.view.CameraStickerPagerFragment;
import com.linecorp.selfiecon.camera.view.CameraTakeFragment;
import com.linecorp.selfiecon.core.model.FilteredBitmapContainer;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.jobs.CameraDataSaveJob;
import com.linecorp.selfiecon.infra.jobs.StickerDownloadJob;
import com.linecorp.selfiecon.infra.jobs.StickerThumbMakeJob;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.RunnableSafely;
import com.linecorp.selfiecon.utils.ScreenSizeHelper;
import com.linecorp.selfiecon.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class CameraActivity extends BaseFragmentActivity implements CameraModel.CameraModelAccessible,
        CameraStickerPagerFragment.StickerPagerFragmentListner {

    protected static final LogObject LOG = LogTag.LOG_CAMERA;

    /**
     * Kept in onSaveInstanceState so that a recreated activity can rebuild the same CameraModel.
     */
    private String stickerId;

    /**
     * Decides whether finish keeps the FilteredBitmapContainer cache and which exit animation is
     * played.
     */
    private boolean fromEdit;

    private CameraModel model;

    private CameraController controller;

    private CameraTakeFragment cameraTakeFragment;

    /**
     * startActivityForList and startActivityFromDetail build the same intent; the id list travels
     * under "paramStickerModelList".
     */
    public static void startActivityForList(LaunchParam param, Context fromContext, String stickerId,
                                            ArrayList<String> stickerIdList) {
        Intent intent = new Intent(fromContext, CameraActivity.class);
        intent.putExtra("paramLaunchParam", param);
        intent.putExtra("paramStickerId", stickerId);
        intent.putStringArrayListExtra("paramStickerModelList", stickerIdList);
        fromContext.startActivity(intent);
    }

    public static void startActivityFromDetail(LaunchParam param, Context fromContext, String stickerId,
                                               ArrayList<String> stickerIdList) {
        Intent intent = new Intent(fromContext, CameraActivity.class);
        intent.putExtra("paramLaunchParam", param);
        intent.putExtra("paramStickerId", stickerId);
        intent.putStringArrayListExtra("paramStickerModelList", stickerIdList);
        fromContext.startActivity(intent);
    }

    /**
     * Unlike the list and detail launchers, no sticker id list extra is added here.
     */
    public static void startActivityFromMain(LaunchParam param, Context fromContext, String stickerId) {
        Intent intent = new Intent(fromContext, CameraActivity.class);
        intent.putExtra("paramLaunchParam", param);
        intent.putExtra("paramStickerId", stickerId);
        fromContext.startActivity(intent);
    }

    /**
     * The only launcher that sets "paramFromEdit", which keeps the filtered bitmap cache on finish
     * and makes the exit slide to the right.
     */
    public static void startActivityFromEdit(LaunchParam param, Context fromContext, String stickerId) {
        Intent intent = new Intent(fromContext, CameraActivity.class);
        intent.putExtra("paramLaunchParam", param);
        intent.putExtra("paramStickerId", stickerId);
        intent.putStringArrayListExtra("paramStickerModelList", null);
        intent.putExtra("paramFromEdit", true);
        fromContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selfiecon_camera_activity);

        // Registration must be in place before any event is posted; because the handlers are named
        // onEventMainThread, EventBus delivers them on the main thread.
        EventBus.getDefault().register(this);

        // initData must run first, because the controller is built from the model it creates.
        initData(savedInstanceState);

        initController();
        initFragment();

        // If the small package is not yet on the device, its download starts as soon as the camera
        // appears; otherwise the sticker JSON is deserialized right away. Taking a shot without
        // the package raises NoSmallZipTakeShotEvent.
        if (!this.model.stickerModel.isSmallZipDownloaded()) {
            StickerDownloadJob.downloadSmallZip(this.model.stickerModel.getCoreData()); // start download CoreData smallPackage when camera is showed up.
        } else {
            this.model.stickerModel.deserializeStickerJsonIfNeccesary(true);
        }
    }

    private void initData(Bundle savedInstanceState) {
        // On a fresh launch the values come from the intent; after recreation they come from the
        // bundle written in onSaveInstanceState under the same keys.
        if (savedInstanceState == null) {
            this.stickerId = getIntent().getStringExtra("paramStickerId");
            this.fromEdit  = getIntent().getBooleanExtra("paramFromEdit", false);
        } else {
            this.stickerId = savedInstanceState.getString("paramStickerId");
            this.fromEdit  = savedInstanceState.getBoolean("paramFromEdit", false);
        }
        StickerModel stickerModel = StickerModelContainer.getInstance().getSticker(this.stickerId);

        this.model = new CameraModel(stickerModel);

        // Debug builds can override the detected layout type through the "cameraTakeUIType" intent
        // extra; release builds always use the detected type.
        CameraTakeUIType uiType = CameraTakeUIType.detect();
        if (AppConfig.isDebug()) {
            if (getIntent().getSerializableExtra("cameraTakeUIType") != null) {
                uiType = (CameraTakeUIType)getIntent().getSerializableExtra("cameraTakeUIType");
                if (uiType == CameraTakeUIType.SHORT_HEIGHT) {
                    // 단말 기본 사이즈가 4:3이나 16:9가 아니라 좀더 넓고 짧을 경우를 디버깅중에만 테스트하기 위한 것임
                    View takeFragmentContainer = findViewById(R.id.camera_take_fragment_container);
                    // The container is forced to a 4:3 area: a screen 1080 pixels wide gives a
                    // height of 1080 * 4 / 3 = 1440. Multiplying before dividing keeps integer
                    // truncation to the last step.
                    int takeFragmentContainerHeight = ScreenSizeHelper.getScreenWidth() * 4 / 3;
                    takeFragmentContainer.getLayoutParams().height = takeFragmentContainerHeight;
                }
            }
        }
        // Set after any debug override, so the model holds the type that is really in use.
        this.model.takeUIType = uiType;

    }

    private void initController() {
        this.controller = new CameraController(this, this.model);
    }

    private void initFragment() {
        this.cameraTakeFragment = new CameraTakeFragment();

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace drops any fragment already in the container. commitAllowingStateLoss lets the
        // commit go through even after the state has been saved.
        ft.replace(R.id.camera_take_fragment_container, cameraTakeFragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * An OK result is only handled for the gallery request code. Any other result code, whatever
     * the request, resets the whole session: both taken slots get the default filter, the filtered
     * bitmap cache is emptied and listeners are told to initialise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SelfieconConst.REQUEST_CODE_GALLERY) {
                controller.onActivityGallery(data);
            }
        } else {
            model.clear();
            // Slots 0 and 1 are the two taken pictures the model tracks.
            model.getTakenData(0).filterId = model.getDefaultFilterId();
            model.getTakenData(1).filterId = model.getDefaultFilterId();
            FilteredBitmapContainer.getInstance().clear();
            controller.getEventController().notifyInitialize();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("paramStickerId", stickerId);
        outState.putBoolean("paramFromEdit", fromEdit);
    }

    @Override
    protected void onDestroy() {
        // The controller is released before the activity leaves the EventBus.
        super.onDestroy();
        this.controller.release();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Hardware back passes false. The top back button and CancelTakeEvent pass true, which
        // changes only the statistics labels and the flag handed to the take fragment.
        onBackPressedInternal(false);
    }

    @Override
    public void finish() {
        // When launched from edit, the cached filtered bitmaps are left in place.
        if (!fromEdit) {
            FilteredBitmapContainer.getInstance().clear();
        }
        super.finish();
    }

    /**
     * Returning true consumes the volume key, so the volume does not change while it is acting as
     * the shutter. With the gallery fragment open or on the confirm screen, the key falls through
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // gallery fragment 열려져 있을 경우에는 volume으로 조작 불가능하게
        // volume 버튼으로 takePicture 하도록 함
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                && getFragmentManager().findFragmentByTag("galleryFragment") == null
                && model.isConfirmScreen() == false) {
            controller.getEventController().onClickShutter();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a retry/confirm dialog after a shot was taken without the small package. Retry
     * refreshes the download status and, if the package is now present, finishes the shot with the
     * held image and ISO value. Otherwise it restarts the download and checks again after 1000 ms,
     * reposting the same event, and so reopening the dialog, until the package arrives or the user
     * confirms. Confirm resets the take fragment's view and model, discarding the shot.
     */
    public void onEventMainThread(EventBusType.NoSmallZipTakeShotEvent event) {
        LOG.debug("NoSmallZipTakeShotEvent");

        CustomAlertDialog.show(this,
                               R.string.alert_no_have_sticker_info,
                               R.string.retry,
                               R.string.confirm,
                               new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int whichButton) {
                                       // 다시 CoreData 다운로드 시도 해본다.
                                       if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                           // The status is refreshed first, because the download
                                           // may have finished since the shot was taken.
                                           model.stickerModel.getCoreData().updateSmallZipDownloadStatus();
                                           if (model.stickerModel.isSmallZipDownloaded()) {
                                               // 패키지를 새로 받아줬으니 IO큐에 job을 쌓아주자.
                                               cameraTakeFragment.getController().onCompleteTakePicture(event.targetImage, event.isoValue);
                                           } else { // 그래도 패키지 다운로드가 실패했으면, 지역변수에 올라가있는  targetImage 를 다시 IO큐에 쌓아준다.(최대한 찍은것을 살려보는 전략)
                                               StickerDownloadJob.downloadSmallZip(model.stickerModel.getCoreData());
                                               new Handler(Looper.getMainLooper()).postDelayed(new RunnableSafely() {
                                                   @Override
                                                   public void runSafely() throws Exception {
                                                       model.stickerModel.getCoreData().updateSmallZipDownloadStatus();
                                                       if (!model.stickerModel.isSmallZipDownloaded()) {
                                                           // The reposted event carries the same image, ISO
                                                           // value and picture index, so the shot survives
                                                           // every retry.
                                                           EventBus.getDefault().post(new EventBusType.NoSmallZipTakeShotEvent(model.stickerModel.getCoreData().stickerId,
                                                                                                                  event.targetImage,
                                                                                                                  event.isoValue,
                                                                                                                  event.pictureIndex));
                                                       } else {
                                                           cameraTakeFragment.getController().onCompleteTakePicture(event.targetImage, event.isoValue);
                                                       }
                                                   }
                                               }, 1000);
                                           }
                                       } else {
                                           // 찍은사진을 날려준다
                                           cameraTakeFragment.getController().resetViewAndModel();
                                       }
                                   }
                               },
                               null);


    }

    /**
     * Handled like the top back button, with isCancel true.
     */
    public void onEventMainThread(EventBusType.CancelTakeEvent event) {
        onBackPressedInternal(true);
    }

    /**
     * Ignored for single-face stickers. Only when the deleted path is the first taken file are the
     * counters, the preview and the listeners reset and the take screen shown again; deleting any
     * other path changes nothing here.
     */
    public void onEventMainThread(EventBusType.DeleteHistoryItemEvent event) {
        if (this.model.getStickerFaceCount() == 1) {
            return;
        }
        if (StringUtils.equals(model.getTakenData(0).takenFileName, event.historyPath)) {
            model.takenCount = 0;
            model.handlingIndex = 0;
            this.model.setTopStickerPreviewBitmap(null);

            this.controller.getEventController().notifyHairShapeSelected();
            this.controller.getEventController().notifyFaceShapeSelected();
            this.controller.getEventController().notifyThumbStickerCreated();
            this.controller.showGallery(false);
            this.controller.resetToTakeScreen();
        }
    }


    /**
     * Returns the same instance as getCameraModel.
     */
    public CameraModel getModel() {
        return model;
    }

    @Override
    public CameraModel getCameraModel() {
        return model;
    }

    @Override
    public void onClickTopOk(View v) {
        controller.getEventController().onClickOk();
    }

    @Override
    public void onClickTopBackButton(View v) {
        onBackPressedInternal(true);
    }

    public CameraController getController() {
        return controller;
    }

    /**
     * Cases are checked in this order: an open gallery fragment takes the press, a render in
     * progress swallows it, and otherwise the take fragment decides whether to step back one shot
     * or close the activity.
     */
    private void onBackPressedInternal(boolean isCancel) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.findFragmentByTag("galleryFragment") != null) {
            CameraGalleryFragment fragment = (CameraGalleryFragment) fragmentManager.findFragmentByTag("galleryFragment");
            fragment.onBackPressed();
            // galleryfragment에서 취소버튼 눌렀을때와
            // 하드웨어 back key 눌렀을때 로그 달라야함
            NStatHelper.sendEvent("tak", isCancel ? "photoselectbackbutton" : "photoselecthwbackkey");
        } else if (model.isGettingBitmpFromRender) {
            // 렌더링 중에는 뒤로가기를 무시한다.
            return;
        } else {
            // A true result means a taken picture is being undone. Both background jobs get their
            // cancel flag set before the counters change.
            boolean toTakeMode = cameraTakeFragment.onBackPressed(isCancel);
            if (toTakeMode) {
                CameraDataSaveJob.setCanceled(true);
                StickerThumbMakeJob.setCanceled(true);

                LOG.debug(String.format("%s.onBackPressedInternal(): isConfirm=%s, takenCount=%d, handlingIndex=%d",
                                        CameraActivity.class.getSimpleName(),
                                        model.isConfirmScreen(),
                                        model.takenCount,
                                        model.handlingIndex));

                // On the confirm screen the shot being confirmed is dropped: the count goes down
                // and the filter of the handled slot returns to the default.
                if (model.isConfirmScreen()) {
                    NStatHelper.sendEvent("tkc", isCancel ? "hwbackkey" : "hwbackkey");
                    model.takenCount--;
                    model.getTakenData(model.handlingIndex).filterId = model.getDefaultFilterId();
                    // 전체 사진 촬영 초기화시 필터도 초기화해줌
                    controller.resetToTakeScreen();
                } else {
                    // handlingIndex points at the last shot before it is removed. For example,
                    // takenCount 2 gives index 1 and then count 1; takenCount 1 gives index 0 and
                    // count 0; at takenCount 0 the index is left as is.
                    if (model.takenCount > 1) {
                        model.handlingIndex = 1;
                    } else if (model.takenCount > 0) {
                        model.handlingIndex = 0;
                    }
                    model.takenCount--;
                    model.getTakenData(model.handlingIndex).filterId = model.getDefaultFilterId();
                    controller.resetToTakeScreen();
                    getController().stopLoadingAnimation();
                }

                // 전체 사진을 다 찍었다가 취소버튼 눌러서 한장의 사진이 남아있는 경우엔 두번째 캐싱 thumb도 지워준다.
                if (model.takenCount > 0) {
                    FilteredBitmapContainer.getInstance().clearSecondThumb();
                    model.getTakenData(1).clearPreviewCachedData();
                    cameraTakeFragment.getController().makeThumbSticker(false, true, 0, 0);
                } else {
                    this.controller.getEventController().notifyHairShapeSelected();
                    this.controller.getEventController().notifyFaceShapeSelected();
                    this.model.setTopStickerPreviewBitmap(null);
                    this.controller.getEventController().notifyThumbStickerCreated();
                }
            } else {
                // 처음 찍는 상태, 즉 찍지 않은 상태에서의 back 이므로
                // activity 자체를 종료시켜준다.
                NStatHelper.sendEvent("tak", isCancel ? "backbutton" : "hwbackkey");
                // finish also empties the filtered bitmap cache unless the activity was launched
                // from edit. The exit animation slides right when launched from edit and down
                // otherwise.
                finish();
                if (fromEdit) {
                    overridePendingTransition(R.anim.hold, R.anim.exit_to_right);
                } else {
                    overridePendingTransition(R.anim.hold, R.anim.exit_to_bottom);
                }
            }
        }
    }

}
