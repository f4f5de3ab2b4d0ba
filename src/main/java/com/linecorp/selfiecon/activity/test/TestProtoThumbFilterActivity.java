/*
 * Lets a tester pick a gallery photo, decode it to at most screen size, and run the caricature
 * sticker filter on the detected face. The picked bitmap is kept in originalBitmap, and both run
 * handlers refuse to work until it is set. Both handlers read sticker "brown_002" for its outline
 * color, detect a face and crop it to the face size limit. They then filter into a new ARGB_8888
 * bitmap and log the result code and time. The small run uses thumbnail size and margin and takes
 * four manga arguments from text fields. The big run uses full size with the default parameters
 * and shows the result twice.
 */
package com.linecorp.selfiecon.activity.test;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.MediaColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.controller.FaceDetectManager;
import com.linecorp.selfiecon.camera.model.FaceBitmap;
import com.linecorp.selfiecon.core.MemoryStrategy;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
import com.linecorp.selfiecon.infra.serverapi.CategoryStickerListApi;
import com.linecorp.selfiecon.main.MainModel;
import com.linecorp.selfiecon.utils.CustomSnackBarHelper;
import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.linecorp.selfiecon.utils.HandyProfiler;
import com.linecorp.selfiecon.utils.ScreenSizeHelper;
import com.linecorp.selfiecon.utils.graphic.BitmapUtils;
import com.nhn.android.common.image.filter.StickerFilter;
import com.nhn.android.common.image.filter.StickerFilterParam;

import jp.quatenex.android.commons.lang.LogObject;

public class TestProtoThumbFilterActivity extends Activity {

    protected static final LogObject LOG = new LogObject("test");
    private ImageView thumbImageView;
    private ImageView normalImageView;
    private ImageView scaledThumbImageView;

    private EditText tvArg0;
    private EditText tvArg1;
    private EditText tvArg2;
    private EditText tvArg3;

    /**
     * Created by reflection in onCreate; if creation throws, onCreate logs the error and returns
     * before any views are looked up.
     */
    StickerFilter filter = null;
    /**
     * Set only by onActivityResult after a successful pick; a cancelled or failed pick keeps the
     * previous bitmap.
     */
    private Bitmap originalBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_proto_thumb_filter_layout);

        //Activity에서 사용될 derserialize 가 오래걸리는 작업을 먼저 수행한다.
        String categoryId = MainModel.MainPageType.GOOD.name();
        CategoryStickerListApi.getInstance().load(categoryId);

        try {
            // Class.newInstance needs an accessible no-argument constructor; any failure is caught
            // below.
            filter = StickerFilter.class.newInstance();
        }catch (Exception e) {
            LOG.error(e);
            return;
        }

        thumbImageView = (ImageView)findViewById(R.id.proto_sticker_image_view_thumb);
        normalImageView = (ImageView)findViewById(R.id.proto_sticker_image_view_normal);
        scaledThumbImageView = (ImageView)findViewById(R.id.proto_sticker_image_view_scaled_thumb);

        tvArg0 = (EditText)findViewById(R.id.test_filter_arg0);
        tvArg1 = (EditText)findViewById(R.id.test_filter_arg1);
        tvArg2 = (EditText)findViewById(R.id.test_filter_arg2);
        tvArg3 = (EditText)findViewById(R.id.test_filter_arg3);
    }

    @SuppressWarnings("deprecation")
    public void onClickSelectPhoto(View view) {
        Intent intent =  new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1977 is the one onActivityResult checks for.
        startActivityForResult(intent, 1977);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1977 && resultCode == Activity.RESULT_OK) {
            Cursor cursor = null;
            String loadFilePath = null;
            // Only the MediaColumns.DATA column is asked for, to turn the content URI into a file
            // path.
            String[] proj = { MediaColumns.DATA };
            Uri uri = data.getData();

            try {
                cursor = getContentResolver().query(uri, proj, null, null, null);
                // A null or empty cursor returns with no message, unlike the empty-path case
                // below.
                if(cursor == null || cursor.getCount() == 0) {
                    return;
                }
                String filePath = null;
                int column_index = cursor.getColumnIndexOrThrow(proj[0]);
                // Only the first row is read.
                cursor.moveToNext();
                filePath = cursor.getString(column_index);
                loadFilePath = filePath;
            } catch (Exception e) {
                // After an exception loadFilePath stays null, so the error snackbar below is
                // shown.
                LOG.error(e);
            }finally {
                if(cursor != null) {
                    cursor.close();
                }
            }

            if(loadFilePath == null || loadFilePath.isEmpty()) {
                CustomSnackBarHelper.showError(this, R.string.alert_photo_load_error);
                return;
            }

            // decode photo
            final int rotateDegree = 0;
            // The decode is bounded by the screen size, and the rotation is passed as 0.
            Rect destRect = new Rect(0,0,ScreenSizeHelper.getScreenWidth(), ScreenSizeHelper.getScreenHeight());
            originalBitmap = BitmapUtils.loadBitmapForConfirmView(loadFilePath, rotateDegree, destRect);
        }
    }


    public void onClickRunSmall(View view) throws Exception {

        if(originalBitmap == null) {
            CustomToastHelper.showNotifyToast("click select photo!!");
            return;
        }

        // The isThumb constant picks the thumbnail face size and margin instead of the full-size
        // ones.
        final boolean isThumb = true;


        //sticker load and detect face
        StickerModel stickerModel = StickerModelContainer.getInstance().getSticker("brown_002");
        // The sticker JSON must be deserialized before getOutlineColor is read.
        stickerModel.deserializeStickerJsonIfNeccesary(true);
        Bitmap srcBitmap = originalBitmap;
        int outlineColor = stickerModel.getOutlineColor(0);

        // A zero-sized rect is passed as the default face rect.
        RectF defaultFaceRect = new RectF(0,0,0,0);

        FaceDetectManager faceDetectManager = new FaceDetectManager();

        int maxSize = (isThumb) ? MemoryStrategy.getFaceThumbSize() : MemoryStrategy.getFaceSize();

        Rect defaultFaceMargin = (isThumb) ? MemoryStrategy.getFaceThumbMargin() : MemoryStrategy.getFaceMargin();


        // If no face is found, a toast is shown and nothing is drawn.
        boolean isSuccessedFaceDetection = faceDetectManager.detectFace(srcBitmap);
        FaceBitmap _faceBitmap;

        if(isSuccessedFaceDetection) {
            _faceBitmap = faceDetectManager.getScaledDetectedFaceBitmap(
                                    maxSize, defaultFaceRect, true, defaultFaceMargin);
        }
        else {
            CustomToastHelper.showNotifyToast("failed face detection");
            return;

        }

        Bitmap inputBitmap =  _faceBitmap.bitmap;
        // The output bitmap has the same width and height as the cropped face bitmap.
        Bitmap outBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        StickerFilter.sticker_caricuture_param cariParam = StickerFilterParam.buildFaceCaricatureParam( inputBitmap.getWidth(), inputBitmap.getHeight() , _faceBitmap.faceInfo, outlineColor);
        // The four text fields override the built parameters; Float.parseFloat throws
        // NumberFormatException on empty or non-numeric text, and this method declares throws
        // Exception so it passes that on.
        cariParam.manga_arg0 = Float.parseFloat(tvArg0.getText().toString());
        cariParam.manga_arg1 = Float.parseFloat(tvArg1.getText().toString());
        cariParam.manga_arg2 = Float.parseFloat(tvArg2.getText().toString());
        cariParam.manga_arg3 = Float.parseFloat(tvArg3.getText().toString());

        int result;
        HandyProfiler profiler = new HandyProfiler(LOG);


        // The profiler times only the filter call between tick and tockWithInfo.
        profiler.tick();
        // Outline color 0 selects the variant without lines; any other color uses the outlined
        // caricature.
        if(outlineColor == 0) {
            result = filter.process_caricuture_without_line(inputBitmap, outBitmap, cariParam);
            LOG.debug( String.format("process_caricuture_without_line:resultCode = %d, outlineColor = %d",result, outlineColor));
        }
        else {
            result =filter.process_caricuture(inputBitmap, outBitmap, cariParam);
            LOG.debug( String.format("process_caricuture:resultCode = %d, outlineColor = %d",result, outlineColor));
        }
        profiler.tockWithInfo("====process_caricuture");

        thumbImageView.setImageBitmap(outBitmap);
    }

    /**
     * Works like onClickRunSmall but uses full face size and margin, and keeps the parameters
     * built from the face info without reading the text fields.
     */
    public void onClickRunBig(View view) throws Exception {


        if(originalBitmap == null) {
            CustomToastHelper.showNotifyToast("click select photo!!");
            return;
        }

        final boolean isThumb = false;


        //sticker load and detect face
        StickerModel stickerModel = StickerModelContainer.getInstance().getSticker("brown_002");
        stickerModel.deserializeStickerJsonIfNeccesary(true);
        Bitmap srcBitmap = originalBitmap;
        int outlineColor = stickerModel.getOutlineColor(0);

        RectF defaultFaceRect = new RectF(0,0,0,0);

        FaceDetectManager faceDetectManager = new FaceDetectManager();

        int maxSize = (isThumb) ? MemoryStrategy.getFaceThumbSize() : MemoryStrategy.getFaceSize();

        Rect defaultFaceMargin = (isThumb) ? MemoryStrategy.getFaceThumbMargin() : MemoryStrategy.getFaceMargin();


        boolean isSuccessedFaceDetection = faceDetectManager.detectFace(srcBitmap);
        FaceBitmap _faceBitmap;

        if(isSuccessedFaceDetection) {
            _faceBitmap = faceDetectManager.getScaledDetectedFaceBitmap(
                    maxSize, defaultFaceRect, true, defaultFaceMargin);
        }
        else {
            CustomToastHelper.showNotifyToast("failed face detection");
            return;

        }

        Bitmap inputBitmap =  _faceBitmap.bitmap;
        Bitmap outBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap outBitmap2 = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        StickerFilter.sticker_caricuture_param cariParam = StickerFilterParam.buildFaceCaricatureParam( inputBitmap.getWidth(), inputBitmap.getHeight() , _faceBitmap.faceInfo, outlineColor);

        int result;
        HandyProfiler profiler = new HandyProfiler(LOG);


        profiler.tick();
        if(outlineColor == 0) {
            result = filter.process_caricuture_without_line(inputBitmap, outBitmap, cariParam);
            LOG.debug( String.format("process_caricuture_without_line:resultCode = %d, outlineColor = %d",result, outlineColor));
        }
        else {
            result =filter.process_caricuture(inputBitmap, outBitmap, cariParam);
            LOG.debug( String.format("process_caricuture:resultCode = %d, outlineColor = %d",result, outlineColor));
        }
        profiler.tockWithInfo("====process_caricuture");

        normalImageView.setImageBitmap(outBitmap);
        // FIT_XY stretches the full-size result to fill the scaled thumbnail view, so the two
        // views can be compared.
        scaledThumbImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        scaledThumbImageView.setImageBitmap(outBitmap);

    }

}
