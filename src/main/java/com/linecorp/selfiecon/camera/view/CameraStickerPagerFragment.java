/*
 * Runs the camera screen's sticker strip: a swiping pager of sticker previews with a back button
 * and a save button above it. onCreateView builds the sticker list from the activity intent or
 * saved state, wires the buttons and a touch-swallowing overlay, creates a StickerPagerAdapter
 * over that list and selects the starting page. A swipe only posts a PageSelectedEvent; pageSelect
 * then applies the new position to the adapter, refreshes the previews, queues nearby small-zip
 * downloads and moves between the take and confirm states. The public event methods feed download
 * and thumbnail results back into the face guides, the save button and the current preview.
 */
package com.linecorp.selfiecon.camera.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.CameraActivity;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
import com.linecorp.selfiecon.core.model.StickerType;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.jobs.StickerDownloadJob;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.main.MainModel;
import com.linecorp.selfiecon.utils.ResourceUtils;
import com.linecorp.selfiecon.utils.SetAlphaHelper;
import com.linecorp.selfiecon.utils.TouchHelper;
import com.linecorp.selfiecon.utils.anim.AlphaAnimationUtils;
import com.linecorp.selfiecon.utils.device.DeviceUtils;
import com.linecorp.selfiecon.widget.animateviewpager.AnimateViewPager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

public class CameraStickerPagerFragment extends Fragment {

    private static final LogObject LOG = LogTag.LOG_CAMERA;

    /**
     * Saved-state key for the pager page, written in onSaveInstanceState and read back by
     * initViewPosition.
     */
    private static final String PARAM_VIEW_POSITION = "paramViewPosition";

    /**
     * Half-width of the pre-download window used by preDownloadSmallZip.
     */
    private static final int PRE_DOWNLOAD_COUNT = 5;

    /**
     * Top-button callbacks; onCreateView fills this from the host activity cast to CameraActivity.
     */
    public interface StickerPagerFragmentListner {
        void onClickTopOk(View v);

        void onClickTopBackButton(View v);
    }

    private AnimateViewPager stickerViewPager;

    private StickerPagerAdapter adapter;

    private View btnBack, btnOk;

    private TextView saveText;

    private ImageView saveIcon;

    private ProgressBar okProgress;

    private View disableView;

    private FragmentActivity owner;

    private CameraModel model;

    private StickerModel currentStickerModel;

    private List<StickerModel> stickerModelList;

    private StickerPagerFragmentListner listener;

    /**
     * Set by changeToConfirmScreen and changeToTakeScreen; the swipe listener reads it only to
     * choose the stats category.
     */
    boolean isConfirmScreen = false;

    /**
     * Stores the sticker id in the fragment arguments under paramStickerId.
     */
    public static CameraStickerPagerFragment newInstance(String stickerId) {
        CameraStickerPagerFragment f = new CameraStickerPagerFragment();
        Bundle args = new Bundle();
        args.putString("paramStickerId", stickerId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement CameraModelAccessible or this cast throws; the shared
        // model supplies handlingIndex, takenCount and stickerModel to the methods below.
        this.model = ((CameraModel.CameraModelAccessible) getActivity()).getCameraModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        owner = this.getActivity();
        View view = inflater.inflate(R.layout.selfiecon_camera_sticker_pager_fragment, container, false);
        listener = (CameraActivity) getActivity();

        // Order matters: the sticker list must exist before initViewPager hands it to the adapter,
        // and initViewPosition needs both the pager and currentStickerModel.
        initStickerModelList(savedInstanceState);
        initTopButtons(view);
        initDisableView(view);
        initViewPager(view);
        initViewPosition(savedInstanceState);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the intent's id list, the current sticker id, the page type and the pager
        // position, so initStickerModelList and initViewPosition can rebuild the same pager after
        // recreation.
        ArrayList<String> modelList = owner.getIntent().getStringArrayListExtra("paramStickerModelList");
        outState.putStringArrayList("paramStickerModelList", modelList);
        outState.putString("paramStickerId", currentStickerModel.stickerId);
        outState.putSerializable("paramMainPageType", owner.getIntent().getSerializableExtra("paramMainPageType"));
        int position = stickerViewPager.getCurrentItem();
        outState.putInt(PARAM_VIEW_POSITION, position);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sends the apply statistic for the current sticker, then hands the click to the activity.
     */
    void onClickSave(View v) {
        NStatHelper.sendEvent("tkc", "stickerapplybutton", currentStickerModel.stickerId);
        this.listener.onClickTopOk(v);
    }

    /**
     * Tapping a side thumbnail scrolls to it with animation; tapping the page the adapter already
     * treats as current does nothing.
     */
    void onClickStickerPreview(View v, int position) {
        if (adapter.getCurrentItemPosition() != position) {
            stickerViewPager.setCurrentItem(position, true);
            stickerViewPager.updateAnimateViewPager(position);
        }
    }

    /**
     * Posts a face-guide click only when the tapped face differs from the one the model is already
     * handling.
     */
    void onClickFaceGuide(int index) {
        if (model.handlingIndex != index) {
            EventBus.getDefault().post(new EventBusType.ClickFaceGuideEvent(index));
        }
    }

    /**
     * Only thumbnail downloads are handled. A failure dims and disables save. On success for the
     * current sticker, the guides are removed first, because addFaceGuide skips a layout that
     * already has more than one child and so cannot refresh guides in place.
     */
    public void onStickerDownloadEvent(EventBusType.StickerDownloadedEvent event) {
        if (event.thumb) {
            if (!event.result) {
                disableSaveButton(true);
            } else {
                if (event.stickerId.equals(currentStickerModel.stickerId)) {
                    ViewGroup layout = (ViewGroup) stickerViewPager.findViewWithTag(currentStickerModel.stickerId);
                    adapter.removeFaceGuide(layout, currentStickerModel);
                    adapter.addFaceGuide(layout, currentStickerModel);
                }
            }
        }
    }

    /**
     * Ends the save spinner; btnOk is re-enabled only by updateToNotSaving or by
     * disableSaveButton(false).
     */
    public void onStickerBigMadeEvent(EventBusType.StickerBigMadeEvent event) {
        showSaveProgress(false);
    }

    /**
     * Puts the freshly made preview bitmap on the current page; the adapter redraws every page it
     * has alive.
     */
    public void onStickerSmallMadeEvent(EventBusType.StickerPreviewThumbMadeEvent event) {
        adapter.updateCurrentPreviewThumb(event.previewBitmap);
    }

    public void startSave() {
        updateToSaving();
    }

    /**
     * Locks the save button and shows the spinner and overlay until updateToNotSaving undoes both.
     */
    public void updateToSaving() {
        btnOk.setEnabled(false);
        showSaveProgress(true);
    }

    /**
     * Fades the save button in and draws the handled face's guide without the camera icon.
     */
    public void changeToConfirmScreen() {
        this.isConfirmScreen = true;

        AlphaAnimationUtils.start(btnOk, View.VISIBLE, false);
        setFaceGuideState(model.handlingIndex, false);
    }

    /**
     * Clearing the preview when the sticker has one face or nothing has been taken yet makes the
     * current page fall back to the catalogue thumbnail. The adapter null check lets this run
     * before onCreateView has built the pager.
     */
    public void changeToTakeScreen(int focusIndex) {
        this.isConfirmScreen = false;

        if (adapter != null) {
            if (StickerModelContainer.getInstance().getStickerCoreData(model.stickerModel.stickerId).getFaceCount() == 1 || model
                    .takenCount == 0) {
                adapter.updateCurrentPreviewThumb(null);
            }
            AlphaAnimationUtils.start(btnOk, View.INVISIBLE, true);
            setFaceGuideState(focusIndex, true);
        }
    }

    /**
     * The adapter position is set before the preview refresh so setItemProperties treats the new
     * page as current. forceToFilter is passed only when the new sticker's small zip is present
     * and the swipe is not headshot to headshot. currentStickerModel changes after the refresh but
     * before the screen switch, because setFaceGuideState finds the page by this id.
     */
    public void pageSelect(StickerModel prevStickerModel, StickerModel curStickerModel, int position, CameraModel.SwipingState state) {
        stickerViewPager.updateAnimateViewPager(position);
        adapter.setCurrentItemPosition(position);
        if (curStickerModel.isSmallZipDownloaded() && !(curStickerModel.getStickerType() == StickerType.HEAD_SHOT && prevStickerModel.getStickerType
                () == StickerType.HEAD_SHOT)) {
            adapter.updateCurrentPreviewThumb(null, true, state);
        } else {
            adapter.updateCurrentPreviewThumb(null, state);
        }
        currentStickerModel = stickerModelList.get(position);
        disableSaveButton(false);
        preDownloadSmallZip(position);

        // Both FROM_ONE__FILL_AND_CONFIRM and FROM_TWO__FILL go to confirm; SAME keeps the screen
        // and only redraws the guides; any state without a case leaves the screen as it is.
        switch (state) {
            case FROM_ONE__FILL_AND_TAKE:
                changeToTakeScreen(model.handlingIndex);
                break;

            case FROM_ONE__FILL_AND_CONFIRM:
                changeToConfirmScreen();
                break;

            case FROM_TWO__FILL:
                changeToConfirmScreen();
                break;

            case SAME:
                if (model.isConfirmScreen()) {
                    setFaceGuideState(model.handlingIndex, false);
                } else {
                    setFaceGuideState(model.handlingIndex, true);
                }
                break;
        }
    }

    public void onBackPressed() {
        updateToNotSaving();
    }

    public void updateToNotSaving() {
        showSaveProgress(false);
        btnOk.setEnabled(true);
    }

    /**
     * True swaps the save icon for the spinner and shows disableView, which swallows touches;
     * false reverses this. requestLayout is needed because views switch to and from GONE inside
     * btnOk.
     */
    public void showSaveProgress(boolean save) {
        if (save) {
            SetAlphaHelper.clearAlpha(saveIcon);
            saveIcon.setVisibility(View.GONE);
            okProgress.setVisibility(View.VISIBLE);
            disableView.setVisibility(View.VISIBLE);
            btnOk.requestLayout();
        } else {
            saveIcon.setVisibility(View.VISIBLE);
            okProgress.setVisibility(View.GONE);
            disableView.setVisibility(View.GONE);
            btnOk.requestLayout();
        }
    }

    /**
     * Releases the parsed sticker JSON of every model in the list.
     */
    public void releaseStickerSerialized() {
        for (StickerModel stickerModel : stickerModelList) {
            stickerModel.releaseDeserializeStickerJson();
        }
    }

    public List<StickerModel> getStickerModelList() {
        return stickerModelList;
    }

    /**
     * Each value comes from the intent unless saved state exists, in which case the saved value
     * wins even if it is null. A page type takes its category list, or just the current sticker if
     * that category has none. Otherwise the explicit id list is used, and failing both, the
     * current sticker alone. Example: no page type and ids [a, b] give a two-model list looked up
     * from the container.
     */
    private void initStickerModelList(Bundle savedInstanceState) {
        String stickerId = owner.getIntent().getStringExtra("paramStickerId");
        if (savedInstanceState != null) {
            stickerId = savedInstanceState.getString("paramStickerId");
        }
        currentStickerModel = StickerModelContainer.getInstance().getSticker(stickerId);

        MainModel.MainPageType pageType = (MainModel.MainPageType) owner.getIntent().getSerializableExtra("paramMainPageType");
        if (savedInstanceState != null) {
            pageType = (MainModel.MainPageType) savedInstanceState.getSerializable("paramMainPageType");
        }

        ArrayList<String> modelList = owner.getIntent().getStringArrayListExtra("paramStickerModelList");
        if (savedInstanceState != null) {
            modelList = savedInstanceState.getStringArrayList("paramStickerModelList");
        }

        if (pageType != null) {
            if (StickerModelContainer.getInstance().getCategoryStickerModelList(pageType.name()) != null) {
                stickerModelList = StickerModelContainer.getInstance().getCategoryStickerModelList(pageType.name());
            } else {
                stickerModelList = new ArrayList<StickerModel>();
                stickerModelList.add(currentStickerModel);
            }
        } else if (modelList != null) {
            stickerModelList = new ArrayList<StickerModel>();
            StickerModelContainer container = StickerModelContainer.getInstance();
            for (String modelId : modelList) {
                stickerModelList.add(container.getSticker(modelId));
            }
        } else {
            stickerModelList = new ArrayList<StickerModel>();
            stickerModelList.add(currentStickerModel);
        }
    }

    private void initViewPager(View view) {
        // sticker view pager
        stickerViewPager = (AnimateViewPager) view.findViewById(R.id.camera_sticker_viewpager);
        adapter = new StickerPagerAdapter(getActivity(), stickerViewPager, stickerModelList, model);

        adapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Thumbnail views carry their page position under camera_pager_thumb_tag; guide
                // views carry their face index as a plain tag. Both are set in
                // StickerPagerAdapter.
                int position = (Integer) v.getTag(R.id.camera_pager_thumb_tag);
                onClickStickerPreview(v, position);
            }
        });

        adapter.setOnGuideClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                onClickFaceGuide(position);
            }
        });

        stickerViewPager.setTransitionEffect(AnimateViewPager.TransitionEffect.ZoomIn);
        stickerViewPager.setClipToPadding(false);
        // Centres a 190dp page and lets its neighbours show in the padding, since clipToPadding is
        // off. Example: a 1080px screen at 3x density gives 570px pages and (1080-570)/2 = 255px
        // on each side.
        int padding = (int) (DeviceUtils.getScreenDisplayWidth() - ResourceUtils.getPixelFromDp(190)) / 2;
        stickerViewPager.setPadding(padding, 0, padding, 0);
        stickerViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // currentStickerModel is still the sticker from before the swipe here; pageSelect
                // replaces it later. The stats category is tkc on the confirm screen and tak
                // otherwise.
                EventBus.getDefault().post(new EventBusType.PageSelectedEvent(position, currentStickerModel));
                NStatHelper.sendEvent(isConfirmScreen ? "tkc" : "tak", "stickerswipe");
            }
        });

        stickerViewPager.setAdapter(adapter);
        stickerViewPager.updateAnimateViewPager(stickerViewPager.getCurrentItem());
    }

    /**
     * Without saved state, the list is scanned for the current sticker's id; entries with a null
     * id still count toward the position. Example: [x, y, z] with y current gives 1. The adapter's
     * own current position stays at its default 0 until pageSelect runs.
     */
    private void initViewPosition(Bundle savedInstanceState) {
        // sticker pager item position
        int position = 0;
        if (savedInstanceState == null) {
            for (StickerModel each : stickerModelList) {
                if (each.stickerId != null) {
                    if (each.stickerId.equals(currentStickerModel.stickerId)) {
                        break;
                    }
                }
                position++;
            }
        } else {
            position = savedInstanceState.getInt(PARAM_VIEW_POSITION);
        }
        stickerViewPager.setCurrentItem(position);
    }

    private void initTopButtons(View view) {
        // top back button
        btnBack = view.findViewById(R.id.camera_top_back_button);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickTopBackButton(v);
            }
        });

        // top save button
        btnOk = view.findViewById(R.id.camera_top_save_layout);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSave(v);
            }
        });
        // Dims the save button while it is being pressed.
        btnOk.setOnTouchListener(TouchHelper.dimTouchListener);
        saveIcon = (ImageView) view.findViewById(R.id.camera_top_save_icon);
        saveText = (TextView) view.findViewById(R.id.camera_top_save_text);
        okProgress = (ProgressBar) view.findViewById(R.id.take_camera_top_ok_progress);
    }

    private void initDisableView(View view) {
        disableView = view.findViewById(R.id.camera_sticker_top_disable_view);
        // Returning true consumes every touch, so while saving nothing beneath the overlay reacts.
        disableView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * True disables save and draws its icon and text at half opacity; false restores full opacity.
     */
    private void disableSaveButton(boolean b) {
        btnOk.setEnabled(!b);
        if (b) {
            SetAlphaHelper.setAlpha(saveIcon, 0.5f);
            SetAlphaHelper.setAlpha(saveText, 0.5f);
        } else {
            SetAlphaHelper.setAlpha(saveIcon, 1f);
            SetAlphaHelper.setAlpha(saveText, 1f);
        }
    }

    /**
     * Guide images are found by their Integer tags 0 to faceCount-1 inside the current page. The
     * focused one gets the selected background and, only when cameraIcon is true, the camera icon;
     * resource 0 clears the image.
     */
    private void setFaceGuideState(int focusIndex, boolean cameraIcon) {
        View itemView = stickerViewPager.findViewWithTag(currentStickerModel.stickerId);
        if (itemView != null) {
            for (int i = 0; i < currentStickerModel.getFaceCount(); i++) {
                ImageView img = (ImageView) itemView.findViewWithTag(i);
                if (img != null) {
                    img.setImageResource(cameraIcon && (focusIndex == i) ? R.drawable.take_selectbox_icon_camera_nor : 0);
                    img.setBackgroundResource(focusIndex == i ? R.drawable.take_selectbox_nor : R.drawable.take_selectbox_dis);
                }
            }
        }
    }

    /**
     * Uses the adapter's position, which pageSelect keeps up to date.
     */
    public void preDownloadSmallZip() {
        preDownloadSmallZip(adapter.getCurrentItemPosition());
    }

    /**
     * The window is [position-5, position+5), clamped to the list. Example: position 7 in a list
     * of 20 covers indices 2 to 11, which is five before, the current one and four after.
     */
    private void preDownloadSmallZip(int position) {
        int startIndex = Math.max(position - PRE_DOWNLOAD_COUNT, 0);
        int endIndex = Math.min(position + PRE_DOWNLOAD_COUNT, stickerModelList.size());

        for (int i = startIndex; i < endIndex; i++) {
            StickerModel stickerModel = stickerModelList.get(i);
            if (!stickerModel.isSmallZipDownloaded()) {
                StickerDownloadJob.downloadSmallZip(stickerModel.getCoreData());
            }
        }
    }
}
