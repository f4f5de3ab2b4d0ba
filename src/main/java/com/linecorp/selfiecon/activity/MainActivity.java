/*
 * Runs the main sticker screen: init builds a MainModel from the launching intent and saved state,
 * creates a MainView over it, and makes the view the model's listener. Fragment callbacks such as
 * clicks, long clicks and scroll reports come back through this activity, which records stats
 * events and forwards them to the view. Each static builder adds CLEAR_TOP and passes the launch
 * parameter, page type or sticker id as extras. EventBus string events set flags or refresh the
 * pager. The pending page type, the animation flag and updateDb are handed to the view in onResume
 * and then reset, so they affect only one resume.
 */
package com.linecorp.selfiecon.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.linecorp.selfiecon.SelfieconConst;
import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.core.model.LaunchMode;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.core.model.StickerSetModel;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.infra.listener.OnLoadCompleteListener;
import com.linecorp.selfiecon.infra.serverapi.StickerSetListApi;
import com.linecorp.selfiecon.main.MainModel;
import com.linecorp.selfiecon.main.MainStickerFragment;
import com.linecorp.selfiecon.main.MainStickerSetAdapter;
import com.linecorp.selfiecon.main.MainView;
import com.linecorp.selfiecon.utils.AppInstallInfo;
import com.linecorp.selfiecon.utils.CustomSnackBarHelper;
import com.linecorp.selfiecon.utils.NewMarkHelper;
import com.linecorp.selfiecon.utils.RunnableSafely;

import de.greenrobot.event.EventBus;

public class MainActivity extends BaseActivity implements MainStickerFragment.MainStickerFragmentListener {

    /**
     * Set by EVENT_DATABASE_UPDATED while the screen may be hidden; the refresh is deferred to the
     * next onResume, which passes it to the view once and clears it.
     */
    private boolean updateDb = false;
    /**
     * Read from the "paramMainHistoryAnimation" extra in init and consumed by the first onResume.
     */
    private boolean historyItemScaleAnimation;
    /**
     * Guards against double taps: the first sticker set click clears it and onResume sets it
     * again, so at most one StickerSetDepthActivity start happens per visit.
     */
    private boolean isStickerSetClickEnabled = true;

    MainModel mainModel;

    MainView mainView;


    /*
     * Launch Method.
     */
    public static void startActivity(LaunchParam launchParam, Context context, boolean pushStart) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("paramPushStart", pushStart);
        // Push launches open the STICKER_SETS page and others open LOVE; only this overload
        // replaces a null launchParam with LaunchParam.buildFromYcon().
        intent.putExtra("paramMainPageType", pushStart ? MainModel.MainPageType.STICKER_SETS : MainModel.MainPageType.LOVE);
        intent.putExtra("paramLaunchParam", (launchParam == null ? LaunchParam.buildFromYcon() : launchParam));
        context.startActivity(intent);
    }

    /**
     * Unlike the pushStart overload, this passes launchParam as given, even if null, and adds no
     * "paramPushStart" extra.
     */
    public static void startActivity(LaunchParam launchParam, Context context, MainModel.MainPageType mainPageType) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("paramLaunchParam", launchParam);
        intent.putExtra("paramMainPageType", mainPageType);
        context.startActivity(intent);
    }

    /**
     * Returns the intent without starting it; it sets "paramPushStart" to false and adds no page
     * type extra.
     */
    public static Intent buildIntent(LaunchParam launchParam, Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("paramPushStart", false);
        intent.putExtra("paramLaunchParam", launchParam);
        return intent;
    }

    /**
     * Carries the same extras as buildIntentForLineMySticker: both open the HISTORY page.
     */
    public static Intent buildIntentForLineSend(LaunchParam launchParam, Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("paramMainPageType", MainModel.MainPageType.HISTORY);
        intent.putExtra("paramLaunchParam", launchParam);
        return intent;
    }

    /**
     * Adds only the sticker id and launch parameter; no page type is set here.
     */
    public static Intent buildIntentForLineSticker(LaunchParam launchParam, Context context, String stickerId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("paramLaunchParam", launchParam);
        intent.putExtra("paramStickerId", stickerId);
        return intent;
    }

    public static Intent buildIntentForLineMySticker(LaunchParam launchParam, Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("paramMainPageType", MainModel.MainPageType.HISTORY);
        intent.putExtra("paramLaunchParam", launchParam);
        return intent;
    }

    /*
     * Activity Life Cycle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flags are added before setContentView so the layout can extend to the full screen area.
        setWindowFlags();
        setContentView(R.layout.main_layout);

        // Subscribes the onEventMainThread handlers below until onDestroy unregisters them.
        EventBus.getDefault().register(this); // for database updated event
        init(savedInstanceState);

        // mainModel only exists after init, so this check must follow it.
        if (mainModel.getLaunchParam().launchMode == LaunchMode.FROM_LINE) {
            NStatHelper.sendEvent("bas", "line");
        }
    }

    private void setWindowFlags() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null pageType means no forced page; clearing these values keeps a later resume from
        // repeating the page switch, the animation or the database refresh unless a new event sets
        // them again.
        mainView.onResume(updateDb, mainModel.pageType, historyItemScaleAnimation);
        mainModel.pageType = null;
        historyItemScaleAnimation = false;
        updateDb = false;
        isStickerSetClickEnabled = true;

        NStatHelper.sendAppStartEventToNDS();
        NStatHelper.sendEvent("exe", "hasL", AppInstallInfo.getInstallInfoString(this));
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so no further events reach the view of a destroyed
        // activity.
        EventBus.getDefault().unregister(this); // for database updated event
        super.onDestroy();
    }

    /********************************************************************************
     *        Create function.
     ********************************************************************************/

    /**
     * init miscellaneous
     */
    public void init(Bundle savedInstanceState) {
        // Base Model.
        mainModel = new MainModel(this, savedInstanceState);
        // The page list is built before MainView is constructed because the view takes the model.
        mainModel.updateMainPageList();

        // Base View.
        mainView = new MainView(this, mainModel);
        mainModel.setMainModelListener(mainView);

        // Defers the sticker set list load and the new-mark load by 500 ms on this thread's
        // looper; the new-mark completion callback does nothing here.
        new Handler(Looper.myLooper()).postDelayed(new RunnableSafely() {
            @Override
            public void runSafely() throws Exception {
                StickerSetListApi.getInstance().load();
                NewMarkHelper.instance().load(new OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(boolean source) {
                    }
                });
            }
        }, 500);

        historyItemScaleAnimation = getIntent().getBooleanExtra("paramMainHistoryAnimation", false);
    }

    /********************************************************************************
     *        EventBus.
     ********************************************************************************/

    public void onEventMainThread(EventBusType.CategoryStickerListLoadedEvent event) {
        // no-op
    }

    public void onEventMainThread(EventBusType.StickerSetListLoadedEvent event) {
        // Cached results leave the new-mark state alone; only a fresh load refreshes the sticker
        // set tab.
        if (!event.fromCache) {
            mainView.updateStickerSetTabNewMark();
        }
    }

    /**
     * Compares against known ids; "event-db-loaded" is matched as a literal string rather than an
     * EventBusType constant.
     */
    public void onEventMainThread(String eventId) {
        if (eventId.equals(EventBusType.EVENT_DATABASE_UPDATED)) {
            updateDb = true;
        } else if (eventId.equals(EventBusType.EVENT_DATABASE_DELETED_FROM_DETAIL)) {
            CustomSnackBarHelper.show(this, R.string.gallery_complete_delete_photo);
            mainView.hideSendToLinePreview();
        } else if (eventId.equals("event-db-loaded")) {
            // Rebuilds the pager first, then tells the current page's fragment to reload its list.
            mainView.updatePagerAndSlidingLayout(false);
            mainView.getCurrentFragmentAsListener().onUpdateList();
        }
    }

    /********************************************************************************
     *        Listener.
     ********************************************************************************/

    @Override
    public void onScrollDone(boolean isCurrentScrollAtBottom) {
        mainView.setTopButtonVisibility(isCurrentScrollAtBottom);
    }

    @Override
    public void onStickerSetClick(StickerSetModel stickerSetModel) {
        if (isStickerSetClickEnabled) {
            isStickerSetClickEnabled = false;
            // Sets the adapter's static background lock before leaving for the sticker set screen.
            MainStickerSetAdapter.lockRandomBg(true);
            StickerSetDepthActivity.startActivity(mainModel.getLaunchParam(), MainActivity.this, stickerSetModel.stickersetId, stickerSetModel.displayName);
        }
    }

    @Override
    public void onStickerClick(View v, StickerModel stickerModel, int position, MainModel.MainPageType mainPageType) {

        // The upper-cased page type begins the comma-joined stats value; for example HISTORY,
        // sticker id s1 and a saved face give "HISTORY,s1,Y".
        String subCategoryString = mainPageType.toString().toUpperCase();

        NStatHelper.sendEvent("hom", "stickerselect", subCategoryString + "," + stickerModel.stickerId + "," + (stickerModel.isUserFaceSaved() ? "Y" : "N"));

        mainView.onStickerClick(v, stickerModel, position, mainPageType);
    }

    @Override
    public void onStickerLongClick(View v, MainModel.MainSelectMode mode, StickerModel stickerModel) {
        mainView.onStickerLongClick(mode, stickerModel);
    }

    @Override
    public MainModel getMainModel() {
        return mainModel;
    }

    @Override
    public MainView getMainView() {
        return mainView;
    }

    public void onClickSelectCheckButton(View v) {
        // Sends the "his" category in HISTORY select mode and "fav" otherwise, then takes the same
        // path as the hardware back key; the view's result is ignored.
        NStatHelper.sendEvent(mainModel.getSelectMode() == MainModel.MainSelectMode.HISTORY ? "his" : "fav", "backbutton");

        mainView.onBackPressed();
    }

    public void onNetworkRetryClick(View v) {
        // Only hides the error layout; nothing is reloaded here.
        findViewById(R.id.main_network_error_layout).setVisibility(View.GONE);
    }

    /********************************************************************************
     *        Activity basic.
     ********************************************************************************/

    @Override
    public void onBackPressed() {
        NStatHelper.sendEvent("hom", "hwbackkey");

        // The view handles back first; the activity's default back runs only when the view returns
        // false.
        boolean processed = mainView.onBackPressed();
        if (processed) return;

        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful send to the other app is passed on as RESULT_OK to whoever started this
        // screen, and the screen closes.
        if (requestCode == SelfieconConst.REQUEST_CODE_SEND_STICKER_TO_LINE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key as the launch extra; the value may be null if onResume has already
        // consumed it.
        outState.putSerializable("paramMainPageType", mainModel.pageType);
        outState.putBoolean("mainModelNeedToAnimateFromLine", mainModel.needToAnimateSticker);
    }

}
