/*
 * Drives the horizontal hair-shape and face-shape pickers of the camera screen from the
 * CameraModel's head-shot shape data. Taps are forwarded to the event controller. The listener
 * registered in setController reacts to model events. A selection refreshes that list's adapter
 * and nudges the list if the item sits at an edge. Initialize, picture-taken and take-mode changes
 * rebuild the layout and center both lists on their selections, retrying on the main looper until
 * a list has children. Visibility changes slide the layer by a fixed offset and then re-anchor its
 * RelativeLayout params.
 */
package com.linecorp.selfiecon.camera.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.controller.CameraController;
import com.linecorp.selfiecon.camera.controller.CameraModelChangedListener;
import com.linecorp.selfiecon.camera.model.CameraHeadShotShapeModel;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.camera.model.CameraTakeUIType;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.utils.RunnableSafely;
import com.linecorp.selfiecon.utils.ScreenSizeHelper;
import com.linecorp.selfiecon.utils.anim.EndAnimationListener;
import com.linecorp.selfiecon.utils.anim.TranslateAnimationUtils;
import com.linecorp.selfiecon.utils.graphic.GraphicUtils;
import com.linecorp.selfiecon.widget.hlistview.AdapterView;
import com.linecorp.selfiecon.widget.hlistview.HListView;

import jp.quatenex.android.commons.lang.LogObject;

public class CameraHeadshotShapeLayer {

    private static final LogObject LOG = LogTag.LOG_CAMERA;

    private final Activity owner;
    private final CameraModel model;
    private final CameraHeadShotShapeModel mHeadShotShapeModel;

    private CameraController controller;
    private HeadShotListAdapter hairListAdapter, faceListAdapter;
    private HListView hairListView;
    private HListView faceListView;

    /**
     * No model event reaches this listener until setController registers it.
     */
    private CameraModelChangedListener listener = new CameraModelChangedListener() {
        @Override
        public void notifyHairShapeSelected() {
            hairListAdapter.notifyDataSetChanged();
            tickPositionIfEdgePosition(mHeadShotShapeModel.getSelectedHairIndex(), hairListView);
        }

        @Override
        public void notifyFaceShapeSelected() {
            faceListAdapter.notifyDataSetChanged();
            tickPositionIfEdgePosition(mHeadShotShapeModel.getSelectedFaceIndex(), faceListView);
        }

        @Override
        public void notifyInitialize() {
            // The layout is set up first so visibility and height are final. Both adapters then
            // refresh before the centering scrolls.
            initHeadshotShapeLayout();
            notifyHairShapeSelected();
            notifyFaceShapeSelected();
            scrollToCenterInListView(hairListView, mHeadShotShapeModel.getSelectedHairIndex(), RETRY_CNT);
            scrollToCenterInListView(faceListView, mHeadShotShapeModel.getSelectedFaceIndex(), RETRY_CNT);

        }

        @Override
        public void notifyPictureTaken() {
            notifyInitialize();
        }

        @Override
        public void notifyTakeModeChanged() {
            notifyInitialize();
        }

        @Override
        public void notifyHeadShotShapeVisibleChanged() {
            changeHeadShotShapeVisible();
        }
    };
    /**
     * With 3, centering tries once and then at most three more times, 80 ms apart.
     */
    private static final int RETRY_CNT = 3;

    private View openCloseButton;
    private View rootView;

    public CameraHeadshotShapeLayer(Activity activity, View root, CameraModel cameraModel) {
        owner = activity;
        model = cameraModel;
        mHeadShotShapeModel = model.getHeadShotShapeModel();

        initData();
        initViews(root);
        // rootView is assigned after initViews, which uses only the root argument. The listener
        // callbacks and the slide animation read the field.
        rootView = root;

    }

    public void setController(CameraController controller) {
        this.controller = controller;
        controller.getEventController().registerModelChangedListener(listener);
    }

    private void initData() {
    }

    private void initViews(View root) {
        // Each adapter is built over its items container from the head-shot model, and the
        // matching tap is forwarded to the event controller by position.
        hairListAdapter = new HeadShotListAdapter(owner, mHeadShotShapeModel.getHairShapeItemsContainer());
        hairListView = (HListView) root.findViewById(R.id.take_bottom_headshot_hair_list);
        hairListView.setAdapter(hairListAdapter);
        hairListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClickHair(position);

            }
        });

        faceListAdapter = new HeadShotListAdapter(owner, mHeadShotShapeModel.getFaceShapeItemsContainer());
        faceListView = (HListView) root.findViewById(R.id.take_bottom_headshot_face_list);
        faceListView.setAdapter(faceListAdapter);
        faceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClickFace(position);
            }
        });

        // The open/close button is looked up only for SHORT_HEIGHT; for other UI types
        // openCloseButton stays null.
        if (model.takeUIType == CameraTakeUIType.SHORT_HEIGHT) {
            openCloseButton = root.findViewById(R.id.take_bottom_headshot_show_button);
            openCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.getEventController().onClickHeadShapeOpenClose();
                }
            });
        }
    }

    private void initHeadshotShapeLayout() {

        // Non-head-shot stickers hide the whole layer. Otherwise the height comes from the take UI
        // type, and the button, if present, mirrors the opened state.
        if (!model.stickerModel.isHeadShot()) {
            rootView.setVisibility(View.GONE);

        } else {
            rootView.setVisibility(View.VISIBLE);
            rootView.getLayoutParams().height = model.takeUIType.getHeadShotShapeLayerHeight();
            if (openCloseButton != null) {
                openCloseButton.setSelected(model.isHeadShotShapeOpened());
            }
        }
    }

    private void scrollToCenterInListView(final HListView listView, final int selectedIndex, final int retryCnt) {

        // Child index 1 is the sample item. Until it exists, the list is treated as not yet laid
        // out.
        int notEdgePosition = 0;
        View child = listView.getChildAt(notEdgePosition + 1);
        if (child == null) {
            // 리스트가 아직 그려지지 않았으면 잠시 후 다시 시도한다.
            if (retryCnt > 0) {
                // Retries are posted to the main looper every 80 ms. Once retryCnt reaches 0, the
                // scroll is given up silently.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new RunnableSafely() {
                    @Override
                    public void runSafely() throws Exception {
                        scrollToCenterInListView(listView, selectedIndex, retryCnt - 1);
                    }
                }, 80);
            }
            return;
        }
        // Trace with 7 children each 100 px wide and selectedIndex 5: numberOfMotionPosition is 3,
        // step is -3, position is 2 and offset is 50. Item 2 is therefore scrolled to 50 px from
        // the left, three items before the selection.
        int numberOfMotionPosition = (listView.getChildCount() - 1) / 2;
        int motionOffset = listView.getChildAt(notEdgePosition + 1).getWidth() / 2;
        int step = notEdgePosition - numberOfMotionPosition;
        int position = selectedIndex + step;
        // Selections near the start give a negative position, which is clamped to 0 with no
        // offset. For example, selectedIndex 1 gives -2 and scrolls item 0 to the left edge.
        int g = Math.max(position, 0);
        int offset = 0;
        if (g != 0) { // 첫번째가 아니면
            offset = motionOffset;
        }
        listView.smoothScrollToPositionFromLeft(g, offset);
    }

    /**
     * Scrolls only when the selected item is at or next to either visible edge. A selection in the
     * middle leaves the list still, and an unlaid list is skipped.
     */
    private void tickPositionIfEdgePosition(int position, HListView listView) {
        if (listView.getChildAt(1) == null) {
            return;
        }
        int firstVisiblePos = listView.getFirstVisiblePosition();
        int lastVisiblePos = listView.getLastVisiblePosition();
        if (position <= firstVisiblePos + 1) { // 뷰를 벗어난 경우는 여유가 있으므로 +1을 해준다.
            // e.g. with first visible 3 and position 4, item 3 goes to the left, leaving one item
            // before the selection.
            listView.smoothScrollToPositionFromLeft(position - 1, 0);
        } else if (position + 1 >= lastVisiblePos) {
            int viewWidth = listView.getChildAt(1).getWidth();

            // Whole items that fit the screen width, e.g. 1080 / 200 = 5. Position 10 then scrolls
            // item 6 to the left, so items 6 through 10 fill the screen and the selection is last.
            int numberOfViews = ScreenSizeHelper.getScreenWidth() / viewWidth;
            listView.smoothScrollToPositionFromLeft(position - numberOfViews + 1, 0);
        }
    }

    private void onItemClickHair(int position) {
        controller.getEventController().onItemClickHairShape(position);
    }

    private void onItemClickFace(int position) {
        controller.getEventController().onItemClickFaceShape(position);
    }

    private void changeHeadShotShapeVisible() {

        // 85 dp is the slide distance in both directions.
        int offset = GraphicUtils.dipsToPixels(85);
        if (model.isHeadShotShapeOpened()) {
            // Opening slides up by the offset. The end listener then anchors the layer above the
            // bottom button bar with no bottom margin.
            TranslateAnimationUtils.startVerticalOffset(rootView, 0, -offset, new EndAnimationListener() {

                public void onAnimationEnd(Animation animation) {
                    // The animation is cleared first, and the final position is then set through
                    // the layout params.
                    rootView.clearAnimation();
                    openCloseButton.setSelected(model.isHeadShotShapeOpened());
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
                    params.bottomMargin = 0;
                    // A rule value of 0 removes that rule, so the parent-bottom anchor is dropped
                    // before the ABOVE anchor is added.
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    params.addRule(RelativeLayout.ABOVE, R.id.take_bottom_btn_layout);
                    rootView.setLayoutParams(params);
                }
            });
        } else {
            // Closing slides down. The end listener then anchors the layer to the parent bottom
            // with a -15 dp margin and drops the ABOVE rule.
            TranslateAnimationUtils.startVerticalOffset(rootView, 0, offset, new EndAnimationListener() {

                public void onAnimationEnd(Animation animation) {
                    rootView.clearAnimation();

                    // The button's selected state is read from the model when the animation ends.
                    openCloseButton.setSelected(model.isHeadShotShapeOpened());
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
                    params.bottomMargin = -GraphicUtils.dipsToPixels(15);
                    params.addRule(RelativeLayout.ABOVE, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    rootView.setLayoutParams(params);

                }

            });

        }
    }
}
