/*
 * Hosts the photo-taking screen. onCreateView inflates it and builds one layer per screen area,
 * each over its sub-view and the model from the CameraActivity. onActivityCreated hands the take
 * layer to the controller and initializes it. It then gives every layer the controller so each
 * registers its listener, and fires notifyInitialize so they all set up their UI. The camera is
 * opened after a short delay in onResume and released in onPause.
 */
package com.linecorp.selfiecon.camera.view;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.linecorp.selfiecon.SelfieconConst;
import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.CameraActivity;
import com.linecorp.selfiecon.camera.controller.CameraController;
import com.linecorp.selfiecon.camera.controller.camerasub.CameraIdGetter;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.camera.model.CameraTakeUIType;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.utils.RunnableSafely;

import jp.quatenex.android.commons.lang.LogObject;

public class CameraTakeFragment extends Fragment {
    protected static final LogObject LOG = new LogObject("camera");

    public interface PreviewFragmentListener {
        void onChangeToGalleryScreen();
    }

    // 상단의 취소, 다음, 전면/후면 변경 버튼 영역
    private CameraTopButtonsLayer topButtonsLayer;

    // 사진 촬영 영역
    private CameraTakeUILayer takeLayer;

    // 배경 / 필터 리스트 영역
    private CameraTopPreviewLayer topPreviewLayer;

    // 하단 헤어 / 얼굴 모양 리스트 영역
    private CameraHeadshotShapeLayer headShotShapeLayer;

    // 히스토리, 촬영 버튼, 카운트다운 세팅 등 영역
    private CameraBottomButtonsLayer bottomButtonsLayer;

    // 색상 조정 영역
    private CameraColorAdjustLayer colorAdjustLayer;

    // 마지막 취한 필터를 저장하는 공간
    private CameraSharedPreferenceHandler cameraSharedPreferenceHandler;

    private CameraController controller;

    private CameraModel model;

    /**
     * Created with no looper argument, so it is bound to the thread that constructs the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // A message with this what value opens the camera with INVALID_CAMERA_ID. onPause
            // removes pending ones, and the posted open, before releasing the camera.
            if (msg.what == SelfieconConst.MSG_CAMERA_TAKE_FRAGMENT_OPEN_CAMERA) {
                controller.openCamera(CameraIdGetter.INVALID_CAMERA_ID, false);
            } else {
                super.handleMessage(msg);
            }
        };
    };

    private static final String PARAM_SAVED_STATE_BUNDLE = "takeFragmentSavedState";

    public CameraTakeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.selfiecon_camera_take_fragment, container, false);

        Activity activity = getActivity();
        // Model and controller come from the host, which must be a CameraActivity. Every layer
        // below shares this one model.
        model = ((CameraActivity) activity).getModel();
        controller = ((CameraActivity) activity).getController();

        topButtonsLayer = new CameraTopButtonsLayer(activity, root.findViewById(R.id.take_top_buttons_layout), model);

        topPreviewLayer = new CameraTopPreviewLayer(activity, root.findViewById(R.id.take_top_preview_layout), model);

        takeLayer = new CameraTakeUILayer(activity, root, model);

        colorAdjustLayer = new CameraColorAdjustLayer(activity, root.findViewById(R.id.take_color_adjust_layout), model);

        // The take UI type decides which of two head-shot containers is shown. The layer is built
        // over the visible one, and the other is set to GONE.
        if (model.takeUIType == CameraTakeUIType.NORMAL_HEIGHT) {
            root.findViewById(R.id.take_bottom_headshot_shape_layout).setVisibility(View.VISIBLE);
            root.findViewById(R.id.take_bottom_headshot_shape_dynamic_layout).setVisibility(View.GONE);
            headShotShapeLayer = new CameraHeadshotShapeLayer(activity, root.findViewById(R.id.take_bottom_headshot_shape_layout), model);

        } else {
            root.findViewById(R.id.take_bottom_headshot_shape_layout).setVisibility(View.GONE);
            root.findViewById(R.id.take_bottom_headshot_shape_dynamic_layout).setVisibility(View.VISIBLE);
            headShotShapeLayer = new CameraHeadshotShapeLayer(activity, root.findViewById(R.id.take_bottom_headshot_shape_dynamic_layout), model);
        }

        bottomButtonsLayer = new CameraBottomButtonsLayer(activity, root.findViewById(R.id.take_bottom_btn_layout), model);

        // Its constructor already starts loading the saved filter id.
        cameraSharedPreferenceHandler = new CameraSharedPreferenceHandler(activity, model);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The take layer is handed over and init runs before any layer registers with the
        // controller.
        controller.setTakeLayer(takeLayer);
        controller.init();
        topButtonsLayer.setController(controller);
        topPreviewLayer.setController(controller);
        takeLayer.setController(controller);
        colorAdjustLayer.setController(controller);
        headShotShapeLayer.setController(controller);
        bottomButtonsLayer.setController(controller);
        cameraSharedPreferenceHandler.setController(controller);

        // 전체 모델을 초기화하고, 다시 열었을때 모든 UI를 초기화한다.
        controller.getEventController().notifyInitialize();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The delay is 1.5 times the system short animation time, e.g. 200 ms gives 300 ms.
        handler.postDelayed(new RunnableSafely() {
            @Override
            public void runSafely() throws Exception {
                controller.openCamera(CameraIdGetter.INVALID_CAMERA_ID, false);

            }
        }, (long) (1.5f * getResources().getInteger(android.R.integer.config_shortAnimTime)));

        // The same delay as a handler message. onPause cancels both; while the first open is
        // still running, openCamera drops the second.
        handler.sendEmptyMessageDelayed(SelfieconConst.MSG_CAMERA_TAKE_FRAGMENT_OPEN_CAMERA, (long) (1.5f * getResources().getInteger(android.R.integer.config_shortAnimTime)));

        takeLayer.onResume();
    }

    @Override
    public void onPause() {
        // The pending opens are dropped before the camera is released, so none opens after the
        // pause.
        handler.removeCallbacksAndMessages(null);
        controller.releaseCamera();
        // The take layer pauses only after the camera has been released.
        takeLayer.onPause();

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // An empty nested bundle is stored under PARAM_SAVED_STATE_BUNDLE before the superclass
        // saves its own state.
        Bundle savedState = new Bundle();

        outState.putBundle(PARAM_SAVED_STATE_BUNDLE, savedState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public boolean onBackPressed(boolean isSoftButton) {
        // Returns true on the confirm screen or once at least one picture has been taken, logging
        // a soft-button or hardware-key back event. Otherwise it returns false and logs nothing.
        if (model.isConfirmScreen() || model.takenCount > 0) {
            if (isSoftButton) {
                NStatHelper.sendEvent("tkc", "backbutton");
            } else {
                NStatHelper.sendEvent("tkc", "hwbackkey");
            }
            return true;
        } else {
            return false;
        }
    }

    public void setConfirmViewDisable(boolean b) {
        // takeLayer is null until onCreateView has run, so earlier calls do nothing.
        if (takeLayer != null) {
            takeLayer.setTouchBlockingViewDisable(b);
        }
    }

    public CameraController getController() {
        return controller;
    }

}
