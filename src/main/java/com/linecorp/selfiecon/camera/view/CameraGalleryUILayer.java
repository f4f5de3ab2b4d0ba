/*
 * Drives the gallery panel of the camera screen. It binds the list view to a GalleryAdapter that
 * embeds a GalleryHistoryAdapter, slides the panel in and out, and toggles an edit mode for the
 * history items. setGalleryHistoryController must be called before hiding the panel or using the
 * edit buttons, because those paths call the history controller. showGalleryLayer marks an
 * animation as in progress and clears the click lock. The camera button returns early while either
 * flag is set; otherwise it hides the panel and, outside the confirm screen, posts a
 * ResetToTakeScreenEvent.
 */
package com.linecorp.selfiecon.camera.view;

import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.controller.CameraController;
import com.linecorp.selfiecon.camera.controller.GalleryHistoryController;
import com.linecorp.selfiecon.camera.controller.GalleryPhotoController;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.camera.model.GalleryModel;
import com.linecorp.selfiecon.camera.model.GalleryPhotoItem;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.utils.anim.AlphaAnimationUtils;
import com.linecorp.selfiecon.utils.anim.EndAnimationListener;
import com.linecorp.selfiecon.utils.anim.TranslateAnimationUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 카메라 겔러리 화면의 UI layer와 Button handler.
 */
public class CameraGalleryUILayer {

    private FragmentActivity owner;

    private int galleryHeight;

    private View galleryLayout;

    private View cameraBtn;

    private ListView galleryListView;

    private GalleryAdapter galleryAdapter;

    private View photoArearDimView;

    private GalleryPhotoController photoController;

    private GalleryHistoryAdapter historyAdapter;

    private CameraTakeFragment.PreviewFragmentListener fragmentListener;

    private final CameraModel model;

    private CameraController controller;

    private GalleryHistoryController historyController;

    public CameraGalleryUILayer(FragmentActivity owner, View rootView, int galleryHeight, CameraTakeFragment.PreviewFragmentListener fragmentListener, CameraModel model) {
        this.owner = owner;
        this.galleryHeight = galleryHeight;
        this.fragmentListener = fragmentListener;
        this.model = model;
        initViews(rootView);

        // The panel height is applied here and again in showGalleryLayer. The cast assumes a
        // FrameLayout parent.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) galleryLayout.getLayoutParams();
        params.height = galleryHeight;
        galleryLayout.setLayoutParams(params);

        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent("tak", "takephotobutton");
                onClickCameraButton(v);
            }
        });

    }

    public void onClickGalleryOkBtn(View v) {
        historyController.setEditMode(false);
        historyAdapter.setEditMode(false);
        updateEditModeUI(false, true);
    }

    public void onClickGalleryEditBtn(View v) {
        // Entering edit mode is refused while clicks are locked, but leaving it in
        // onClickGalleryOkBtn has no such check.
        if(isLockClickEvent()) {
            return;
        }
        historyController.setEditMode(true);
        historyAdapter.setEditMode(true);
        updateEditModeUI(true, true);
    }

    public void onClickCameraButton(View v) {
        // Ignored while the show slide is still running, so the panel is not hidden in the middle
        // of its animation.
        if(showingAnimation) {
            return;
        }
        if (isLockClickEvent()) {
            return;
        }

        hideGalleryLayer(true);
        // On the confirm screen the panel is only hidden. Elsewhere the bus also tells listeners
        // to reset to the take screen for model.handlingIndex.
        if(!model.isConfirmScreen()) {
            EventBus.getDefault().post(new EventBusType.ResetToTakeScreenEvent(model.handlingIndex, false, false));
        }
    }

    private void initViews(View rootView) {
        galleryLayout = rootView.findViewById(R.id.take_gallery_layout);
        galleryListView = (ListView) rootView.findViewById(R.id.take_gallery_listview);
        cameraBtn = rootView.findViewById(R.id.take_gallery_camera_button);
        // The history adapter is built first because the gallery adapter receives it in its
        // constructor.
        historyAdapter = new GalleryHistoryAdapter(owner);
        galleryAdapter = new GalleryAdapter(owner, historyAdapter);
        galleryListView.setAdapter(galleryAdapter);

        galleryAdapter.setOnClickHistoryEditStartListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent("tak", "usedphotoeditbutton");
                onClickGalleryEditBtn(v);
            }
        });
        galleryAdapter.setOnClickHistoryEditStopListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickGalleryOkBtn(v);
            }
        });

        photoArearDimView = rootView.findViewById(R.id.take_gallery_dim_photo);
        // Returning true consumes every touch on the dim view, so the photo area beneath it cannot
        // be touched while it is shown in edit mode.
        photoArearDimView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    public void setCotroller(CameraController controller) {
        this.controller = controller;
    }

    private void updateEditModeUI(boolean flag, boolean withAnimation) {
        View editBtn = galleryAdapter.getHistoryEditStartButton();
        View okBtn = galleryAdapter.getHistoryEditStopButton();
        // If the adapter has not supplied both buttons, nothing changes, not even the dim view.
        if(editBtn != null && okBtn != null) {
            // A true flag hides the edit button and shows the OK button and the dim view; false
            // reverses this, and every change uses a 300 ms fade.
            if(flag) {
                AlphaAnimationUtils.start(editBtn, View.GONE, withAnimation, 300);
                AlphaAnimationUtils.start(okBtn, View.VISIBLE, withAnimation, 300);
                AlphaAnimationUtils.start(photoArearDimView, View.VISIBLE,withAnimation, 300);
            } else {
                AlphaAnimationUtils.start(editBtn, View.VISIBLE, withAnimation, 300);
                AlphaAnimationUtils.start(okBtn, View.GONE, withAnimation,300);
                AlphaAnimationUtils.start(photoArearDimView, View.GONE, withAnimation, 300);
            }
        }
    }

    /**
     * Set by showGalleryLayer and cleared only when its slide ends.
     */
    boolean showingAnimation = false;

    /**
     * Cleared in showGalleryLayer; otherwise changed only through setLockClickEvent.
     */
    boolean lockClickEvent = false;

    /**
     * 갤러리 사진 레이어를 보여준다.
     */
    public void showGalleryLayer(List<GalleryPhotoItem> galleryPhotoList, ArrayList<GalleryModel.HistoryItem> historyItemList) {
        // Raised before the slide, so the camera button ignores taps until the end listener clears
        // it.
        showingAnimation = true;
        galleryAdapter.setGalleryPhotoList(galleryPhotoList);
        galleryAdapter.setHistoryList(historyItemList);
        historyAdapter.setHistoryList(historyItemList);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) galleryLayout.getLayoutParams();
        params.height = galleryHeight;
        params.gravity = Gravity.BOTTOM;
        galleryLayout.setLayoutParams(params);

        TranslateAnimationUtils.startVertical(galleryLayout, View.VISIBLE, true, new EndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Gallery rows are refreshed only once the slide has finished.
                galleryAdapter.notifyDataSetChanged();
                showingAnimation = false;
            }
        });
        setLockClickEvent(false);

        // When fragmentListener is null, no screen-change callback is made.
        if (fragmentListener != null) {
            fragmentListener.onChangeToGalleryScreen();
        }
    }


    /**
     * 갤러리 사진 레이어를 화면에서 사라지게 한다.
     */
    public void hideGalleryLayer(boolean withAnim) {
        // Only a visible panel is reset and hidden. Edit mode is cleared without fades because the
        // panel itself is leaving.
        if(galleryLayout.getVisibility() == View.VISIBLE) {
            historyController.setEditMode(false);
            historyAdapter.setEditMode(false);
            updateEditModeUI(false, false);
            TranslateAnimationUtils.startVertical(galleryLayout, View.GONE, withAnim, null);
        }
    }

    public void setGalleryPhotoItemClickListener(View.OnClickListener onGalleryItemClickListener) {
        galleryAdapter.setOnGalleryPhotoItemClickListener(onGalleryItemClickListener);
    }

    public void setGalleryHistoryItemClickListener(View.OnClickListener onGalleryHistoryItemClickListener) {
        historyAdapter.setOnGalleryItemClickListener(onGalleryHistoryItemClickListener);
    }

    public void setGalleryPhotoController(GalleryPhotoController galleryPhotoController) {
        photoController = galleryPhotoController;
    }

    public void setGalleryHistoryController(GalleryHistoryController galleryHistoryController) {
        historyController = galleryHistoryController;
    }

    /**
     * 카메라 겔러리 화면의 사용자 사진 교체가 반영된 historyList를 화면에 갱신한다.
     */
    public void updateHistoryList() {
        historyAdapter.notifyDataSetChanged();
        // When every history photo is gone, the dim view is removed and the gallery list redrawn,
        // so the photo list is usable again even though the edit mode flags are left unchanged.
        int historyNum = historyAdapter.getHistoryNum();
        // 사용자 사진을 모두 삭제한 경우
        if (historyNum == 0) {
            // photo 화면을 노출시킨다
            photoArearDimView.setVisibility(View.GONE);
            galleryAdapter.notifyDataSetChanged();
        }
    }

    public boolean isLockClickEvent() {
        return lockClickEvent;
    }

    /**
     * Whatever the parameter name suggests, true blocks the edit and camera buttons until
     * showGalleryLayer or a false call clears it.
     */
    public void setLockClickEvent(boolean selected){
        this.lockClickEvent = selected;
    }
}
