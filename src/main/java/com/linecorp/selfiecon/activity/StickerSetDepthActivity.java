/*
 * Lists the stickers of one sticker set (a "series"). `onCreate` registers with the `EventBus`,
 * and each `onResume` asks the `StickerSetDetailApi` singleton to load the series.
 * `onEventMainThread` fills the adapter, or shows a retry panel, when a load event for this series
 * arrives. Tapping a sticker opens the editor if the user's face is already saved for it,
 * otherwise the camera. A click flag blocks further taps until the screen resumes. When launched
 * from LINE, it is started for a result and finishes itself after a successful send further down.
 */
package com.linecorp.selfiecon.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.linecorp.selfiecon.SelfieconConst;
import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.core.model.LaunchMode;
import com.linecorp.selfiecon.core.model.StickerCoreData;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.infra.serverapi.StickerSetDetailApi;
import com.linecorp.selfiecon.main.MainStickerListAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class StickerSetDepthActivity extends BaseActivity {

    private String seriesId;
    private MainStickerListAdapter setDetailAdapter;
    private String setName;
    /**
     * Set to false on the first tap so a double tap cannot open two screens; `onResume` sets it
     * back to true after returning.
     */
    private boolean isStickerClickEnabled = true;

    public static void startActivity(LaunchParam param, Activity context, String seriesId, String setName) {
        Intent intent = new Intent(context, StickerSetDepthActivity.class);
        intent.putExtra("paramSeriesId", seriesId);
        intent.putExtra("paramSetName", setName);
        intent.putExtra("paramLaunchParam", param);
        // A LINE launch needs a result so that a successful send can close this screen in turn
        // (see `onActivityResult`); other launch modes don't wait for a result.
        if (param.launchMode == LaunchMode.FROM_LINE) {
            context.startActivityForResult(intent, SelfieconConst.REQUEST_CODE_SEND_STICKER_TO_LINE);
        } else {
            context.startActivity(intent);
        }

        if (context instanceof Activity) {
            context.overridePendingTransition(R.anim.sticker_set_depth_enter, R.anim.main_sticker_set_exit);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setWindowFlags();
        setContentView(R.layout.sticker_set_depth_layout);
        // Registered here and unregistered in `onDestroy`, so load events arrive for the whole
        // life of the screen, including while it is paused.
        EventBus.getDefault().register(this);

        seriesId = getIntent().getStringExtra("paramSeriesId");
        setName = getIntent().getStringExtra("paramSetName");
        setDetailAdapter = new MainStickerListAdapter(this, null, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStickerClickEnabled) {
                    isStickerClickEnabled = false;
                    final MainStickerListAdapter.ViewHolder viewHolder = (MainStickerListAdapter.ViewHolder) v.getTag();
                    final StickerModel data = viewHolder.stickerModel;
                    NStatHelper.sendEvent("sts", "stickerselect", data.stickerId);
                    if (data.isUserFaceSaved()) {
                        LaunchParam param = (LaunchParam) getIntent().getParcelableExtra("paramLaunchParam");
                        StickerEditActivity.startActivity(param, StickerSetDepthActivity.this, data.stickerId, data.getItemData().index, false);
                    } else {
                        // The camera gets the IDs of all stickers in the set along with the tapped
                        // sticker's ID.
                        ArrayList<String> stickerIds = setDetailAdapter.getStickerIdList();
                        LaunchParam param = (LaunchParam) getIntent().getParcelableExtra("paramLaunchParam");
                        CameraActivity.startActivityForList(param, StickerSetDepthActivity.this, data.stickerId, stickerIds);
                        overridePendingTransition(R.anim.enter_from_bottom, R.anim.hold);
                    }
                }
            }
        }, null);

        ListView detailListView = (ListView) findViewById(R.id.sticker_set_depth_sticker_list_view);
        detailListView.setAdapter(setDetailAdapter);

        findViewById(R.id.sticker_set_depth_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent("sts", "backbutton");
                finish();
                overridePendingTransition(R.anim.main_sticker_set_enter, R.anim.sticker_set_depth_exit);
            }
        });

        findViewById(R.id.network_retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the error panel and reloads; the resulting event either fills the list or
                // shows the panel again.
                findViewById(R.id.depth_network_error_layout).setVisibility(View.GONE);
                StickerSetDetailApi.getInstance().load(seriesId);

            }
        });

        TextView name = (TextView) findViewById(R.id.sticker_set_depth_title_text);
        name.setText(setName);

    }

    private void setWindowFlags() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, not just the first, so the list refreshes after returning from
        // the editor or the camera.
        StickerSetDetailApi.getInstance().load(seriesId);
        isStickerClickEnabled = true;
    }

    public void onEventMainThread(EventBusType.StickerSetDetailLoadedEvent event) {
        // Events for other series are ignored, since the API singleton is shared with other
        // screens.
        if (seriesId.equals(event.seriesId)) {
            List<StickerCoreData> list = StickerSetDetailApi.getInstance().getContainer().stickerList;
            // `&&` binds tighter than `||`: the list is shown when the container already has
            // stickers, even if this load failed, or when the load succeeded. The error panel
            // appears only when both are false, for example a failed load with an empty container.
            if (list != null && !list.isEmpty() || event.result) {
                StickerModelContainer container = StickerModelContainer.getInstance();
                setDetailAdapter.setStickerList(container.fromCoreToModelList(list));
                setDetailAdapter.notifyDataSetChanged();
            } else {
                findViewById(R.id.depth_network_error_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        NStatHelper.sendEvent("sts", "hwbackkey");
        finish();
        overridePendingTransition(R.anim.main_sticker_set_enter, R.anim.sticker_set_depth_exit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful LINE send reported back under this request code closes this screen as well,
        // with `RESULT_OK`, passing the success to the screen that opened it.
        if (requestCode == SelfieconConst.REQUEST_CODE_SEND_STICKER_TO_LINE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
