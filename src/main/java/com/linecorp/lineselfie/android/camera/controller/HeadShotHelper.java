/*
 * Crops a camera image to the outline of the current head-shot item and prepares that region for
 * filtering, keeping all state in static fields. The item set through setCurrentHeadShotItem
 * drives every step. calcHeadShotRectInMaskView fits the item's width and height inside the camera
 * view and stores the result. makeHeadShotPath turns the item's path list into a Path scaled to
 * any rectangle, and cropHeadShot uses that path to cut out a bitmap with an optional outline.
 * makeBitmapForFilter copies the stored rectangle out of a snapshot and scales it for the filter.
 * The item must be set, and setContext called, before these methods and the face scale are used.
 */
package com.linecorp.lineselfie.android.camera.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;

import com.linecorp.lineselfie.android.camera.resource.HeadShotItem;
import com.linecorp.lineselfie.android.camera.resource.PathItem;
import com.linecorp.lineselfie.android.helper.HandyExecutor;
import com.linecorp.lineselfie.android.helper.ImageUtils;
import com.linecorp.lineselfie.android.helper.MemoryStrategy;
import com.linecorp.lineselfie.android.helper.utils.GraphicUtils;
import com.linecorp.lineselfie.android.model.StickerSetLoader;

import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

public class HeadShotHelper {

    static final LogObject LOG = new LogObject("headshot");

    public static final int FILTER_INPUT_LONG_SIDE = MemoryStrategy.getHeadShotImageSizeForFilter();

    /**
     * Shared by the methods below; calcHeadShotRectInMaskView, makeHeadShotPath and
     * setHeadShotDeltaScale's callers depend on it, and the first two dereference it, so it must
     * be non-null before they run.
     */
    private static HeadShotItem headShotItem;
    /**
     * A single instance that calcHeadShotRectInMaskView overwrites and returns and
     * makeBitmapForFilter reads, so a caller holding the returned RectF sees it change on the next
     * calculation.
     */
    private static RectF headShotRectInMaskView = new RectF();

    /**
     * Both paints are reset and reconfigured on every cropHeadShot call; because they are shared
     * statics, that method is synchronized so two crops cannot interleave their settings.
     */
    private static Paint bitmapPaint = new Paint();
    private static Paint borderPaint = new Paint();
    /**
     * Null means not loaded yet; getHeadShotFaceDeltaScale fills it from preferences on first use.
     */
    private static Float faceDeltaScale = null;

    private static Context context;
    /**
     * Height passed to calcHeadShotRectInMaskView; makeBitmapForFilter uses it to shift the crop
     * down on old API levels.
     */
    private static int topHeight;

    public static void setContext(Context context) {
        HeadShotHelper.context = context;
    }

    private HeadShotHelper() {
    }

    public static void setCurrentHeadShotItem(HeadShotItem newItem) {
        HeadShotHelper.headShotItem = newItem;
    }

    public static HeadShotItem getCurrentHeadShotItem() {
        return HeadShotHelper.headShotItem;
    }

    public static String getCurrentHeadShotItemName() {
        return HeadShotHelper.headShotItem == null ? null : HeadShotHelper.headShotItem.name;
    }

    public static RectF getHeadShotRectInMaskView() {
        return HeadShotHelper.headShotRectInMaskView;
    }

    /**
     * 카메라뷰 rect사이즈에 head shot space가 보여질 rect사이즈를 계산 한다.
     * headShotRectInMaskView에 반환 결과를 넣는다.
     *
     * @param cameraViewRect
     *            카메라 화면에서 retangle로서 idle 상태일 때 화면
     */
    public static RectF calcHeadShotRectInMaskView(RectF cameraViewRect, int height) {
        HeadShotHelper.headShotRectInMaskView.set(cameraViewRect); // 카메라뷰 사이즈
        HeadShotHelper.topHeight = height;
        // Worked case: a 1080x1440 view and a 400x400 item give heightRatio 3.6 and widthRatio
        // 2.7. The else branch then runs with expectHeight 1080, top 720 - 540 = 180 and bottom
        // 1260, while left and right stay at the view's edges.
        float heightRatio = cameraViewRect.height() / HeadShotHelper.headShotItem.height;
        float widthRatio = cameraViewRect.width() / HeadShotHelper.headShotItem.width;

        // 같은 비율로 face area가 보이도록 하고
        // 비율이 적은쪽이 높이에 맞춘다.
        if (heightRatio < widthRatio) {
            // 이미지 높이에 맞춘다.
            float expectWidth = HeadShotHelper.headShotItem.width * heightRatio;

            // 뷰의 middle에 옴겨 놓는다. x축으로만 옴기면 된다.
            HeadShotHelper.headShotRectInMaskView.left = cameraViewRect.centerX() - (expectWidth / 2.0f);
            HeadShotHelper.headShotRectInMaskView.right = cameraViewRect.centerX() + (expectWidth / 2.0f);
        } else {
            // 이미지 넓이에 맞춘다.
            float expectHeight = HeadShotHelper.headShotItem.height * widthRatio;

            // 뷰의 middle에 옴겨 놓는다. y축으로만 옴기면 된다.
            HeadShotHelper.headShotRectInMaskView.top = cameraViewRect.centerY() - (expectHeight / 2.0f);
            HeadShotHelper.headShotRectInMaskView.bottom = cameraViewRect.centerY() + (expectHeight / 2.0f);
        }

        LOG.debug("headshot-calcHeadShotRectInMaskView input:" + cameraViewRect);
        LOG.debug("headshot-calcHeadShotRectInMaskView output:" + HeadShotHelper.headShotRectInMaskView);

        return HeadShotHelper.headShotRectInMaskView;
    }

    public static void makeHeadShotPath(RectF scaledRect, Path croppedPath) {
        LOG.debug("headshot-makeHeadShotPath rect:" + scaledRect);

        // Reset first because the caller's Path may still hold an earlier shape; each PathItem
        // then appends its segments in the item's own coordinate space.
        croppedPath.reset();
        for (PathItem item : HeadShotHelper.headShotItem.pathList) {
            item.pathType.buildPath(croppedPath, item.pointList);
        }

        // create matrix
        Matrix matrix = new Matrix();
        float sx = scaledRect.width() / HeadShotHelper.headShotItem.width;
        float sy = scaledRect.height() / HeadShotHelper.headShotItem.height;

        // Scale is applied before translate, so a point at (100, 50) with sx = sy = 2 and a rect
        // starting at (10, 20) ends at (210, 120); the offset itself is never scaled.
        matrix.postScale(sx, sy);
        matrix.postTranslate(scaledRect.left, scaledRect.top);

        croppedPath.transform(matrix);
    }

    public static synchronized Bitmap cropHeadShot(Bitmap src, float borderThickness, int outlineColor) {
        LOG.debug("headshot-cropHeadShot w:" + src.getWidth() + " h:" + src.getHeight());

        // The output has the source's size, so a path built from the same 0..width by 0..height
        // rectangle lines up pixel for pixel with the source.
        Bitmap croppedBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(croppedBitmap);
        bitmapCanvas.drawColor(Color.TRANSPARENT);

        Path croppedPath = new Path();
        RectF rect = new RectF(0, 0, src.getWidth(), src.getHeight());
        makeHeadShotPath(rect, croppedPath);

        // Example: a thickness setting of 10 becomes 2 dips, then pixels for the device density;
        // the face scale multiplies that value below.
        float borderWidth = GraphicUtils.dipsToPixels(convertBorderThicknessUnit(borderThickness));

        // cropped image 처리
        bitmapPaint.reset();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        // The shader paints source pixels at their own positions, so filling the path copies
        // exactly the region inside the outline, and everything outside stays transparent.
        bitmapPaint.setShader(new BitmapShader(src, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

        // Filling and stroking with the same width as the outline pushes the image out by half
        // that width, so the outline drawn afterwards covers the cut edge instead of leaving a gap
        // between image and border.
        bitmapPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // 0일때는 face scale의 영향을 받지 않는다.
        bitmapPaint.setStrokeWidth(getHeadShotFaceDeltaScale() * borderWidth);
        bitmapCanvas.drawPath(croppedPath, bitmapPaint);

        // outline 처리
        if (borderWidth > 0) {
            borderPaint.reset();
            borderPaint.setAntiAlias(true);
            borderPaint.setFilterBitmap(true);
            borderPaint.setDither(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(getHeadShotFaceDeltaScale() * borderWidth);
            borderPaint.setColor(outlineColor);
            bitmapCanvas.drawPath(croppedPath, borderPaint);
        }

        return croppedBitmap;
    }

    // scale the border thickness setting down to dips
    private static float convertBorderThicknessUnit(float borderThickness) {
        return borderThickness / 5;
    }

    public static Bitmap makeBitmapForFilter(Bitmap src) {

        Rect srcRect = new Rect();

        // Rounding gives the rectangle in whole view pixels before it is mapped into the snapshot.
        HeadShotHelper.headShotRectInMaskView.round(srcRect);

        // below API level 11 the snapshot includes the top area
        if (Build.VERSION.SDK_INT < 11)
            srcRect.offset(0, HeadShotHelper.topHeight);

        // left + right equals twice the rectangle's centre x. Because the rectangle is centred in
        // the camera view, this is the full view width when that view starts at x = 0.
        int headShotMaskViewWidth = srcRect.left + srcRect.right;
        if (src.getWidth() != headShotMaskViewWidth) {
            // Example: a 540-wide snapshot of a 1080-wide view gives bitmapScale 0.5, which halves
            // every edge; the casts truncate toward zero.
            float bitmapScale = (float) src.getWidth() / (float) headShotMaskViewWidth;
            srcRect.left = (int) ((float) srcRect.left * bitmapScale);
            srcRect.top = (int) ((float) srcRect.top * bitmapScale);
            srcRect.right = (int) ((float) srcRect.right * bitmapScale);
            srcRect.bottom = (int) ((float) srcRect.bottom * bitmapScale);
        }

        int width = srcRect.width();
        int height = srcRect.height();

        Rect destRect = new Rect(0, 0, width, height);

        Bitmap headShotBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(headShotBitmap);
        canvas.drawBitmap(src, srcRect, destRect, null);

        LOG.debug("headshot-makeBitmapForFilter srcRect:" + srcRect + " destRect:" + destRect);

        // Scales the crop so its height becomes FILTER_INPUT_LONG_SIDE; for instance, a 500-high
        // crop and a long side of 640 give a scale of 1.28.
        float scale = (float) HeadShotHelper.FILTER_INPUT_LONG_SIDE / (float) headShotBitmap.getHeight();
        Bitmap headShotBitmapForFilter = ImageUtils.scaleGracefully(headShotBitmap, scale, true);

        return headShotBitmapForFilter;
    }

    public static HeadShotItem findHeadShotItem(String headShotItemName) {

        StickerSetLoader container = StickerSetLoader.getInstance();
        List<HeadShotItem> headShotList = container.getHeadShotList();

        for (HeadShotItem item : headShotList) {
            // The match ignores case and the first hit wins; a null or unknown name falls through
            // to null.
            if (item.name.equalsIgnoreCase(headShotItemName))
                return item;
        }

        return null;
    }

    public static float getHeadShotFaceDeltaScale() {
        // This needs setContext to have run; when no value has been stored, the preference default
        // of 1.0 applies.
        if (faceDeltaScale == null) {
            faceDeltaScale = getCachedFaceScale(HeadShotHelper.context);
        }
        return faceDeltaScale;
    }

    public static void setHeadShotDeltaScale(HeadShotItem headShotItem) {
        float height = headShotItem.height;

        // Example: a long side of 640 and an item 400 high give 1.6, which later multiplies the
        // border stroke in cropHeadShot.
        faceDeltaScale = (float) HeadShotHelper.FILTER_INPUT_LONG_SIDE / (float) height;

        // The field is updated at once but persisted through HandyExecutor. The runnable reads
        // faceDeltaScale when it runs, so a newer value set in the meantime is the one written.
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                setCachedFaceScale(HeadShotHelper.context, faceDeltaScale);
            }
        });
    }

    private static final String PREF_KEY_CACHED_FACE_SCALE = "head_shot_face_scale";
    private static final String PREFERENCE_FILE_NAME = "head_shot";

    private static float getCachedFaceScale(Context context) {
        // MODE_MULTI_PROCESS makes the read pick up values written by other processes.
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return pref.getFloat(PREF_KEY_CACHED_FACE_SCALE, 1.0f); // default = 1.0
    }

    private static void setCachedFaceScale(Context context, float faceScale) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = pref.edit();
        edit.putFloat(PREF_KEY_CACHED_FACE_SCALE, faceScale);
        edit.commit();
    }
}
