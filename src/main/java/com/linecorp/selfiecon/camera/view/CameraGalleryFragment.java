/*
 * Shows the gallery as a panel inside a DoubleScrollLayout, which drives the inner ListView
 * through the DoubleScrollListener callbacks this fragment implements. onCreateView takes the
 * gallery and event controllers from the hosting CameraActivity, builds the GalleryUILayer, wires
 * the scroll layout and then asks the gallery controller to load. Leaving goes through the layout:
 * onBackPressed scrolls to the top and triggers the exit. The exitStart callback hides the
 * background, and exitEnd clears history edit mode and removes the fragment.
 */
package com.linecorp.selfiecon.camera.view;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.CameraActivity;
import com.linecorp.selfiecon.camera.controller.CameraEventController;
import com.linecorp.selfiecon.camera.controller.GalleryController;
import com.linecorp.selfiecon.camera.controller.GalleryModelChangedListener;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.utils.anim.AlphaAnimationUtils;
import com.linecorp.selfiecon.widget.DoubleScrollLayout;

public class CameraGalleryFragment extends Fragment implements DoubleScrollLayout.DoubleScrollListener {

    public static final String FRAGMENT_TAG = "galleryFragment";
    private static final int FLING_DURATION = 1000;
    private GalleryController controller;
    private GalleryModelChangedListener listener = new GalleryModelChangedListener() {
    };
    private DoubleScrollLayout doubleScrollLayout;
    private ListView galleryListView;
    private View innerLayout;
    private GalleryUILayer uiLayer;
    private CameraEventController eventController;

    // 프래그먼트 생성
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.selfiecon_camera_gallery_layout2, container, false);
        // The casts assume the host is a CameraActivity. Both controllers must be taken before
        // initGalleryUI, which passes them to the UI layer.
        controller = ((CameraActivity) getActivity()).getController().getGalleryController();
        eventController = ((CameraActivity) getActivity()).getController().getEventController();
        initGalleryUI(rootView);
        initDoubleScrollLayout(rootView);
        // Loading runs last, after the UI layer that holds the model and controller exists.
        controller.load();
        return rootView;
    }

    private void initGalleryUI(View rootView) {
        uiLayer = new GalleryUILayer(getActivity(), rootView, controller.getModel(), controller, eventController);
    }

    // 스크롤 세팅
    private void initDoubleScrollLayout(View rootView) {
        // The inflated root itself must be the DoubleScrollLayout, or this cast fails.
        doubleScrollLayout = (DoubleScrollLayout) rootView;
        doubleScrollLayout.setDoubleScrollListener(this);
        galleryListView = (ListView) rootView.findViewById(R.id.take_gallery_listview);
        innerLayout = rootView.findViewById(R.id.gallery_inner_layout);
        doubleScrollLayout.enter(0.7F);
        // 0 is the value of View.VISIBLE; exitStart later passes View.INVISIBLE for the same
        // background view.
        AlphaAnimationUtils.start(rootView.findViewById(R.id.gallery_background), 0, true);

        galleryListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops, any offset left on the list view's own scrollY is reset to
                // 0.
                if (scrollState == SCROLL_STATE_IDLE && view.getScrollY() != 0) {
                    // setScrollY exists only from API 14, so older devices only get the redraw.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        view.setScrollY(0);
                    }
                    view.invalidate();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The same reset runs while the first item is showing, so the top of the list
                // stays flush.
                if (firstVisibleItem == 0 && view.getScrollY() != 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        view.setScrollY(0);
                    }
                    view.invalidate();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onBackPressed() {
        NStatHelper.sendEvent("lin", "hwbackkey");
        // The list is scrolled back to the top before the layout's exit is triggered.
        uiLayer.scrollToTop();
        doubleScrollLayout.triggerExit();
    }

    // scrollview의 스크롤 핸들러
    @Override
    public void scrollBy(int dx, int dy) {
        // Only the vertical distance is used; dx is ignored, and a duration of 0 moves the list at
        // once.
        galleryListView.smoothScrollBy(dy, 0);
    }

    // scrollview의 스크롤 핸들러
    @Override
    public int getScrollY() {
        // Gives a pixel offset only while item 0 is first and laid out: a first child with top -40
        // gives 40. Past the first item it returns the first visible position instead, e.g. 5. In
        // both cases any value above zero means the list is not at its top.
        return galleryListView.getFirstVisiblePosition() == 0 && galleryListView.getChildAt(0) != null ? -galleryListView
                .getChildAt(0)
                .getTop() : galleryListView.getFirstVisiblePosition();
    }

    // scrollview의 스크롤 핸들러
    @Override
    public void fling(int velocityY) {
        // The velocity is used as a scroll distance in pixels, spread over FLING_DURATION ms.
        galleryListView.smoothScrollBy(velocityY, FLING_DURATION);
    }

    @Override
    public View getInnerView() {
        return innerLayout;
    }

    @Override
    public void exitStart() {
        AlphaAnimationUtils.start(getView().findViewById(R.id.gallery_background), View.INVISIBLE, true);
    }

    @Override
    public void exitEnd() {
        // Edit mode is cleared before removal, so the model held by the gallery controller does
        // not keep it after the fragment is gone.
        controller.getModel().setHistoryEditMode(false);
        finishThisFragment();
    }

    public void finishThisFragment() {
        if (getActivity() != null) {
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state. A fragment with no activity is skipped.
            getActivity().getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

}
