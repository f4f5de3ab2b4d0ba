/*
 * A developer test menu screen. onCreate shows the test layout and first loads the sticker list
 * for the "GOOD" category. Each public method taking a View opens one target: the splash, camera,
 * detail and main screens, the other test screens, or a gallery fragment host. Other handlers send
 * a custom-scheme view intent and log its result, delete the app's API, image and sticker resource
 * caches, or post a test notification.
 */
package com.linecorp.selfiecon.activity.test;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.SplashActivity;
import com.linecorp.selfiecon.activity.CameraActivity;
import com.linecorp.selfiecon.activity.DetailActivity;
import com.linecorp.selfiecon.activity.MainActivity;
import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.camera.model.CameraTakeUIType;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.serverapi.CategoryStickerListApi;
import com.linecorp.selfiecon.infra.serverapi.cache.ApiCacheManager;
import com.linecorp.selfiecon.push.NotificationUtil;
import com.linecorp.selfiecon.utils.FileUtils;
import com.linecorp.selfiecon.utils.imageloader.ImageDownloaderPolicy;

import java.io.File;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.PlatformUtils;

public class TestProtoActivity extends Activity {

    /**
     * Sticker id put into the intents of both sticker pager handlers; the camera and detail
     * handlers pass the same id as a separate literal.
     */
    private static final String TEST_STICKER_ID = "brilliantsurgeon_003";

    protected static final LogObject LOG = LogTag.LOG_MAIN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.test_proto_layout);


        //Activity에서 사용될 derserialize 가 오래걸리는 작업을 먼저 수행한다.
        CategoryStickerListApi.getInstance().load("GOOD");

    }

    public void onClickTestFromLine(View view) {
        StringBuilder sb = new StringBuilder();

        sb.append("ycon://");
        sb.append("home/");
        sb.append("linesticker?");
        sb.append("mid=u0123456789abcdef0123456789abcdef&").append("stickerid=swimmingstar_015");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(sb.toString()));


        // Request code 1000 must match the check in onActivityResult, or the result is ignored.
        startActivityForResult(intent, 1000);
    }

    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only request 1000 is handled; any result code other than RESULT_OK, including custom
        // codes, is logged as "RESULT_CANCELED".
        if(requestCode == 1000) {
            if(resultCode == Activity.RESULT_OK) {
                LOG.error("RESULT_OK");
            }
            else {
                LOG.error("RESULT_CANCELED");
            }
        }

    }




    public void onClickSplash(View view) {
        SplashActivity.startActivity(this);
    }


    public void onClickProtoCameraActivity(View view) {
        CameraActivity.startActivityFromMain(LaunchParam.buildFromYcon(), this, "brilliantsurgeon_003");
    }



    public void onClickDetail(View view) {
        DetailActivity.startActivity(LaunchParam.buildFromYcon(), this, "brilliantsurgeon_003", 0);
    }


    /**
     * Variant A and variant B differ only in the UI type extra: NORMAL_HEIGHT here, SHORT_HEIGHT
     * in B.
     */
    public void onClickStickerPager_A(View view) {

        Intent intent = new Intent(this, CameraActivity.class);

        intent.putExtra("paramStickerId", TEST_STICKER_ID);
        intent.putExtra("cameraTakeUIType", CameraTakeUIType.NORMAL_HEIGHT);

        startActivity(intent);
    }

    public void onClickStickerPager_B(View view) {

        Intent intent = new Intent(this, CameraActivity.class);

        intent.putExtra("paramStickerId", TEST_STICKER_ID);
        intent.putExtra("cameraTakeUIType", CameraTakeUIType.SHORT_HEIGHT);

        startActivity(intent);
    }


    public void onClickProtoMainActivity(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    public void onClickProtocol(View view) {
        Intent intent = new Intent(this, TestProtocolActivity.class);
        startActivity(intent);
    }

    public void onClickStickerMaker(View view) {
        Intent intent = new Intent(this, TestProtoStickerMakerActivity.class);
        startActivity(intent);
    }

    public void onClickThumbFilter(View view) {
        Intent intent = new Intent(this, TestProtoThumbFilterActivity.class);
        startActivity(intent);
    }

    public void onClickDatabase(View view) {
        Intent intent = new Intent(this, TestDatabaseActivity.class);
        startActivity(intent);
    }


    /**
     * Clears the API cache manager, then deletes the thumbnail, set-master and gallery photo cache
     * folders. It also deletes the "resource" folder under both the cache and files locations, so
     * sticker data is removed wherever it was stored.
     */
    public void onClickClearCache(View view) {

        //마음저장소 캐시 삭제
        ApiCacheManager.getInstance().clear();

        //썸네일 캐시 삭제
        File dirFile = ImageDownloaderPolicy.getThumbCacheDirFile(this);
        FileUtils.deleteRecursively(dirFile);

        //setmasterimage 캐시 삭제
        dirFile = ImageDownloaderPolicy.getSetMasterCacheDirFile(this);
        FileUtils.deleteRecursively(dirFile);

        //gallery 이미지 캐시 삭제
        dirFile = ImageDownloaderPolicy.getGalleryPhotoCacheDirFile(this);
        FileUtils.deleteRecursively(dirFile);

        //sticker json 및 image 캐시 삭제
        String path = PlatformUtils.getCacheDirInfoIntelligently().dir.getAbsolutePath() + "/resource";
        FileUtils.deleteRecursively(path);

        //sticker json 및 image 캐시 삭제 : files 디렉토리
        path = PlatformUtils.getFilesDirIntelligently().getAbsolutePath() + "/resource";
        FileUtils.deleteRecursively(path);
    }

    public void onClickPush(View view) {
        // Passes an empty string as the second argument to the test notification helper.
        NotificationUtil.testGenerateNotificationAsync(this, "");
    }

    public void onClickGalleryFragment(View view) {
        TestGalleryFragment.startActivity(this);
    }


}
