package com.linecorp.selfiecon.camera.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.controller.CameraController;
import com.linecorp.selfiecon.camera.controller.CameraModelChangedListener;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.camera.model.HardwareCameraParameters;
import com.linecorp.selfiecon.infra.LogTag;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * The shooting area: the filtered camera preview under the face mask, the confirm image that
 * replaces the preview on the confirm screen, the loading cover and the touch blocker. It tells the
 * controller when the preview surface comes and goes, starts the preview once a camera opens, and
 * turns taps on the preview into focus requests.
 */
public class CameraTakeUILayer {
    private static final LogObject LOG = LogTag.LOG_CAMERA;

    private final Activity owner;
    private final View rootView;
    private final CameraModel model;

    private CameraController controller;

    private final View previewLayout;
    private final GLSurfaceView surfaceView;
    private final View surfaceHideView;
    private final CameraFaceMaskView faceMaskView;
    private final CameraConfirmImageView confirmImageView;
    private final View loadingLayout;
    private final View touchBlockingView;

    private final GLRenderer glRenderer;

    /**
     * Gallery pictures as loaded, by face index, so a new filter starts from the unfiltered
     * picture.
     */
    private final SparseArray<Bitmap> originalPictures = new SparseArray<Bitmap>();

    private boolean surfaceReady = false;

    /**
     * root is the take fragment's view; the views are found under it.
     */
    public CameraTakeUILayer(Activity owner, View root, CameraModel model) {
        this.owner = owner;
        this.rootView = root;
        this.model = model;

        previewLayout = root.findViewById(R.id.take_camera_center_preview_layout);
        surfaceView = (GLSurfaceView) root.findViewById(R.id.take_camera_surface_view);
        surfaceHideView = root.findViewById(R.id.surface_hide_view);
        faceMaskView = (CameraFaceMaskView) root.findViewById(R.id.take_camera_face_mask_image_view);
        confirmImageView = (CameraConfirmImageView) root.findViewById(R.id.take_confirm_image_view);
        loadingLayout = root.findViewById(R.id.take_camera_loading_layout);
        touchBlockingView = root.findViewById(R.id.take_touch_blocking_view);

        glRenderer = new GLRenderer(surfaceView, model);
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(glRenderer);
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        surfaceView.getHolder().addCallback(surfaceCallback);

        // The mask depends only on the sticker; setModel must come before the view is sized.
        faceMaskView.setModel(model);
        faceMaskView.updateMask(model.stickerModel);

        // Kept laid out while hidden, so its size is known before the first gallery picture.
        confirmImageView.setVisibility(View.INVISIBLE);
        confirmImageView.setOnConfirmImageViewListener(new CameraConfirmImageView.onConfirmImageViewListener() {
            @Override
            public void onMatrixChanged() {
                try {
                    applyConfirmImageViewChanges(true);
                } catch (Exception e) {
                    LOG.error(e);
                }
            }
        });

        touchBlockingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Swallows every touch while shown.
                return true;
            }
        });

        final GestureDetector tapDetector = new GestureDetector(owner, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap outside the confirm screen shows the brightness bar and focuses there.
                if (controller.getEventController().onTabTakeLayer()) {
                    controller.runAutoFocus(true, new Point((int) e.getX(), (int) e.getY()));
                }
                return true;
            }
        });
        previewLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return tapDetector.onTouchEvent(event);
            }
        });
    }

    public void setController(CameraController controller) {
        this.controller = controller;
        glRenderer.setController(controller);
        controller.setCameraOpenCallback(cameraOpenCallback);
        controller.getEventController().registerModelChangedListener(listener);
        if (surfaceReady) {
            controller.setSurfaceReady(true);
        }
    }

    public void onResume() {
        surfaceView.onResume();
    }

    public void onPause() {
        surfaceView.onPause();
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceView.getHolder();
    }

    public View getRootView() {
        return rootView;
    }

    public GLRenderer getGlRenderer() {
        return glRenderer;
    }

    /**
     * May be called off the main thread; the cover changes on it.
     */
    public void startLoadingAnimation() {
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    public void stopLoadingAnimation() {
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * true shows the blocker, so nothing on the screen takes touches until it is set false again.
     */
    public void setTouchBlockingViewDisable(boolean disable) {
        touchBlockingView.setVisibility(disable ? View.VISIBLE : View.GONE);
    }

    public void setCameraFaceDetactionState(boolean success) {
        faceMaskView.setFaceDetectSuccess(success);
    }

    /**
     * The size the confirm image is shown at.
     */
    public Rect getConfirmViewRect() {
        return new Rect(0, 0, confirmImageView.getWidth(), confirmImageView.getHeight());
    }

    public void updateConfirmScreenImage(Bitmap bitmap) {
        confirmImageView.setImageBitmap(bitmap);
    }

    /**
     * Moves and scales the confirm image so the face lands on the default face area.
     */
    public void fittingFace(float zoomRatio, int x, int y, boolean withAnimation) {
        confirmImageView.fitFace(zoomRatio, x, y, withAnimation);
    }

    /**
     * The confirm image as the screen shows it (position, scale and brightness) becomes the
     * current face's confirm bitmap, and the controller redoes the face from it.
     */
    public void applyConfirmImageViewChanges(boolean byMatrix) throws Exception, Error {
        Bitmap screenSizeBitmap = confirmImageView.getScreenSizeBitmap();
        if (screenSizeBitmap == null) {
            return;
        }
        model.setConfirmBitmap(screenSizeBitmap, model.handlingIndex);
        controller.onConfirmImageChanged(byMatrix);
    }

    /**
     * Filters a gallery picture for the current face with its filter. The result is shown as the
     * confirm image before the callback runs, so the callback can fit the face on it.
     */
    public void applyFilter(Bitmap picture, final GLRenderer.OnAppliedFilter onAppliedFilter) {
        originalPictures.put(model.handlingIndex, picture);
        glRenderer.applyFilter(picture, currentFilterId(), new GLRenderer.OnAppliedFilter() {
            @Override
            public void onAppliedFilter(Bitmap filterAppliedBitmap) {
                confirmImageView.setImageBitmap(filterAppliedBitmap);
                onAppliedFilter.onAppliedFilter(filterAppliedBitmap);
            }
        });
    }

    /**
     * The current face's gallery picture with the filter now selected.
     */
    public void getFilteredBitmap(GLRenderer.OnAppliedFilter onAppliedFilter) {
        glRenderer.applyFilter(originalPictures.get(model.handlingIndex), currentFilterId(), onAppliedFilter);
    }

    private int currentFilterId() {
        return model.getTakenData(model.handlingIndex).filterId;
    }

    private void updateConfirmScreenVisibility() {
        confirmImageView.setVisibility(model.isConfirmScreen() ? View.VISIBLE : View.INVISIBLE);
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady = true;
            // Before setController, setController passes it on.
            if (controller != null) {
                controller.setSurfaceReady(true);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
            if (controller != null) {
                controller.setSurfaceReady(false);
            }
        }
    };

    private final CameraController.OnCameraOpenCallback cameraOpenCallback = new CameraController.OnCameraOpenCallback() {
        @Override
        public void onCameraOpenSucceed(HardwareCameraParameters param) {
            glRenderer.onCameraOpened(model.getPreviewSize());
            controller.startPreview();
            surfaceHideView.setVisibility(View.GONE);
        }

        @Override
        public void onCameraClosing() {
            // Covers the last frame the surface holds while no camera feeds it.
            surfaceHideView.setVisibility(View.VISIBLE);
        }
    };

    private final CameraModelChangedListener listener = new CameraModelChangedListener() {

        @Override
        public void notifyInitialize() {
            previewLayout.getLayoutParams().height = model.takeUIType.getFaceMaskViewHeight();
            updateConfirmScreenVisibility();
            notifyHairShapeSelected();
            notifyFaceShapeSelected();
            glRenderer.setFilter(currentFilterId());
            setTouchBlockingViewDisable(false);
        }

        @Override
        public void notifyTakeModeChanged() {
            updateConfirmScreenVisibility();
            glRenderer.setFilter(currentFilterId());
            setTouchBlockingViewDisable(false);
        }

        @Override
        public void notifyPictureTaken() {
            // The next face is shot with its own filter.
            notifyTakeModeChanged();
        }

        @Override
        public void notifyGalleryImageLoaded() {
            updateConfirmScreenVisibility();
            setTouchBlockingViewDisable(false);
        }

        @Override
        public void notifyHairShapeSelected() {
            if (model.stickerModel.isHeadShot()) {
                faceMaskView.setHeadShotHairItem(model.getHeadShotShapeModel().getSelectedHairShapeItem());
            }
        }

        @Override
        public void notifyFaceShapeSelected() {
            if (model.stickerModel.isHeadShot()) {
                faceMaskView.setHeadShotFaceItem(model.getHeadShotShapeModel().getSelectedFaceShapeItem());
            }
        }

        @Override
        public void notifySelectedFilterChanged() {
            glRenderer.setFilter(currentFilterId());
            // The controller refilters a gallery picture on the confirm screen.
            controller.getEventController().notifyFilterChanged();
        }

        @Override
        public void notifyBrightnessChanged() {
            // On the take screen the camera's exposure changes instead (see CameraController).
            if (model.isConfirmScreen()) {
                confirmImageView.setBrightness(model.brightness);
            }
        }

        @Override
        public void notifyBrightnessChangeFinished() {
            if (model.isConfirmScreen()) {
                try {
                    applyConfirmImageViewChanges(false);
                } catch (Exception e) {
                    LOG.error(e);
                }
            }
        }

        @Override
        public void notifyCameraDataSaved() {
            setTouchBlockingViewDisable(false);
        }
    };
}
