/*
 * Debug screen that shows the current SNO, push token, server phases, SIM country and HTTP user
 * agent, and edits DebugModePreference settings. onCreate and initBasic set each checkbox from its
 * stored value and only then attach a listener, which writes every toggle straight back to the
 * preference. The two cache size fields are only read in onPause. There they are parsed and
 * stored, falling back to the saved value on bad input, and then the image loader is reinitialized
 * and the zip disk cache gets its new maximum size.
 */
package com.linecorp.selfiecon.activity.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.infra.jobs.SmallResourceDiskCache;
import com.linecorp.selfiecon.infra.line.LANHelper;
import com.linecorp.selfiecon.line.ServerUrlBuilder;
import com.linecorp.selfiecon.push.PushUtilities;
import com.linecorp.selfiecon.push.SNOUtil;
import com.linecorp.selfiecon.storage.preference.DebugModePreference;
import com.linecorp.selfiecon.utils.device.SimInfo;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;

import jp.quatenex.android.common.http.HandyHttpClientImpl;

/**
 * http 및 이미지 캐시 용량 테스트 디버깅용
 *
 */
public class TestDebugActivity extends Activity {

    /**
     * 사일런트모드 사용여부
     */
    private CheckBox silentModeCheckBox;

    /**
     * sno
     */
    private TextView snoText;

    /**
     * pushRegistration
     */
    private TextView pushRegistrationText;

    /**
     * push 여부 정보 표시
     */
    private CheckBox pushInfoCheckBox;

    /**
     * API 서버 Phase
     */
    private TextView apiServerText;

    /**
     * LAN 서버 Phase
     */
    private TextView lanServerText;

    /**
     * OCC(국가코드)
     */
    private TextView occText;

    /**
     * 유저 에이전트
     */
    private TextView userAgentText;

    /**
     * 이미지 인식된 부위 사각형으로 뿌려줌
     */
    private CheckBox faceSkinRectCheckBox;

    /**
     * 스티커 디테일 페이지 구성 값 검증 모드
     */
    private CheckBox detailStickerCheckBox;

    /**
     * nclick 태그 발송 내역을 보여준다
     */
    private CheckBox showNclickCheckBox;

    /**
     * Holds the image cache size as typed; it is read and saved only in onPause.
     */
    private EditText cacheSizeForImage;

    /**
     * Holds the zip cache size in megabytes; onPause converts it to bytes for
     * SmallResourceDiskCache.
     */
    private EditText cacheSizeForZip;

    /**
     * Convenience launcher that starts this screen from the given activity with an explicit
     * intent.
     */
    public static void startActivity(Activity owner) {
        Intent intent = new Intent(owner, TestDebugActivity.class);
        owner.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_debug_mode_layout);

        // Runs first so that the read-only info fields and the push info checkbox are filled
        // before the other settings are wired.
        initBasic();

		/* silent mode */
        boolean silentMode = DebugModePreference.instance().isSilentMode();
        silentModeCheckBox = (CheckBox) findViewById(R.id.debug_silent_mode_checkbox);
        // setChecked is called before the listener is attached; the other way round, setting the
        // saved value would fire onCheckedChanged and write it back needlessly.
        silentModeCheckBox.setChecked(silentMode);
        silentModeCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        DebugModePreference.instance().setSilentMode(isChecked);
                    }
                });

		/* 얼굴 인식 영역 rect 표시 여부 */
        boolean showDefaultFaceSkinRect = DebugModePreference.instance().isShowFaceSkinRect();
        faceSkinRectCheckBox = (CheckBox) findViewById(R.id.debug_camera_default_face_skin_rect);
        faceSkinRectCheckBox.setChecked(showDefaultFaceSkinRect);
        faceSkinRectCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        DebugModePreference.instance().setShowFaceSkinRect(isChecked);
                    }
                });

        boolean detailSticker = DebugModePreference.instance().isDetailStickerValidationMode();
        detailStickerCheckBox = (CheckBox) findViewById(R.id.debug_detail_sticker_validation);
        detailStickerCheckBox.setChecked(detailSticker);
        detailStickerCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        DebugModePreference.instance().setDetailStickerValidationMode(isChecked);
                    }
                });

        boolean showNclick = DebugModePreference.instance().isShowNclickStatus();
        showNclickCheckBox = (CheckBox) findViewById(R.id.debug_show_nclick);
        showNclickCheckBox.setChecked(showNclick);
        showNclickCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        DebugModePreference.instance().setShowNclickStatus(isChecked);
                    }
                });

        /* 이미지 캐시 사용시 사용가능 용량 */
        cacheSizeForImage = (EditText) findViewById(R.id.debug_cache_size_image);
        Integer imageCacheSize = DebugModePreference.instance().getCacheSizeForImage();
        // Fills the field with the stored value, so leaving it unchanged saves the same number
        // again in onPause.
        cacheSizeForImage.setText(imageCacheSize.toString());

        /* 압축파일 캐시 사용시 사용가능 용량 */
        cacheSizeForZip = (EditText) findViewById(R.id.debug_cache_size_zip);
        Integer zipCacheSize = DebugModePreference.instance().getCacheSizeForZip();
        cacheSizeForZip.setText(zipCacheSize.toString());

    }

    /**
     * 기본 정보 초기화
     */
    private void initBasic() {
        // SNO
        snoText = (TextView) findViewById(R.id.debug_sno_text);
        // Info-only fields: these values are shown once in onCreate and are not refreshed while
        // the screen stays open.
        snoText.setText(SNOUtil.getSNO());

        // push token
        String savedRegId = PushUtilities.getRegIdOnPreference(this);
        pushRegistrationText = (TextView) findViewById(R.id.debug_push_device_token);
        pushRegistrationText.setText(savedRegId);

        boolean showPushInfo = DebugModePreference.instance().isShowPushInfo();
        pushInfoCheckBox = (CheckBox) findViewById(R.id.debug_show_push_info);
        pushInfoCheckBox.setChecked(showPushInfo);
        pushInfoCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        DebugModePreference.instance().setShowPushInfo(isChecked);
                    }
                });

        // API server
        apiServerText = (TextView) findViewById(R.id.debug_api_server_text);
        // Shows the phase through its toString.
        apiServerText.setText(ServerUrlBuilder.getServerPhase().toString());

        // LAN server
        lanServerText = (TextView) findViewById(R.id.debug_lan_server_text);
        lanServerText.setText(LANHelper.getServer().toString());

        // OCC
        occText = (TextView) findViewById(R.id.debug_occ_text);
        occText.setText(SimInfo.getSimCountryIso());

        // USER Agent
        userAgentText = (TextView) findViewById(R.id.debug_user_agent_text);
        userAgentText.setText(HandyHttpClientImpl.userAgent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {

        /* 이미지 캐시 사용시 사용가능 용량 */
        Integer imageCacheSize;
        try {
            // Empty text, non-digits or a number beyond int range throws NumberFormatException, so
            // the catch keeps the stored value. For example, "abc" leaves the previous size, and
            // "-5" parses and is saved as -5.
            imageCacheSize = Integer.parseInt(cacheSizeForImage.getText()
                    .toString());
        } catch (NumberFormatException e) {
            imageCacheSize = DebugModePreference.instance().getCacheSizeForImage();
        }
        DebugModePreference.instance().setCacheSizeForImage(imageCacheSize);

        /* 압축파일 캐시 사용시 사용가능 용량 */
        Integer zipCacheSize;
        try {
            zipCacheSize = Integer.parseInt(cacheSizeForZip.getText()
                    .toString());
        } catch (NumberFormatException e) {
            zipCacheSize = DebugModePreference.instance().getCacheSizeForZip();
        }
        DebugModePreference.instance().setCacheSizeForZip(zipCacheSize);


        // 이미지 캐시 재설정
        SelficonImageLoader.initForce(this, true);

        // 압축 파일 담는 디스크 캐시 재설정
        SmallResourceDiskCache.instance().setMaxSize(zipCacheSize * 1024 * 1024);


        // The superclass call comes last, after the sizes are saved and both caches are reset.
        super.onPause();
    }

}
