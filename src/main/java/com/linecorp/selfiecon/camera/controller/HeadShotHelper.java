package com.linecorp.selfiecon.camera.controller;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.linecorp.selfiecon.SelfieApplication;
import com.linecorp.selfiecon.camera.model.headshot.HeadShotFocusRect;
import com.linecorp.selfiecon.camera.model.headshot.HeadShotItem;
import com.linecorp.selfiecon.camera.model.headshot.PathItem;
import com.linecorp.selfiecon.core.MemoryStrategy;
import com.linecorp.selfiecon.core.controller.JsonResourceLoader;
import com.linecorp.selfiecon.core.model.GabalHairType;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.utils.graphic.GraphicUtils;
import com.linecorp.selfiecon.utils.graphic.ImageUtils;

import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

import junit.framework.Assert;

/**
 * Static helpers for the head-shot crop. State is static and shared: calcHeadShotRectInMaskView
 * must run before makeBitmapForFilter, which reads the rect it stores, and setScreenOffsetY feeds
 * the vertical offset.
 */
public class HeadShotHelper {
    protected static final LogObject LOG = LogTag.LOG_CAMERA;

    public static final float HEAD_SHOT_ITEM_WIDTH = 640.0f;
    public static final float HEAD_SHOT_ITEM_HEIGHT = 852.0f;

    public static final int FILTER_INPUT_LONG_SIDE = MemoryStrategy.getHeadShotFaceSize();

    private static RectF headShotRectInMaskView = new RectF();

    private static int screenOffset;

    private static Paint bitmapPaint = new Paint();
    
    private static Paint borderPaint = new Paint();
    
    private static int height;

    /**
     * Maps border widths from the 852-high item space to the filter input height. For example, a
     * long side of 426 gives 426 / 852 = 0.5.
     */
    private static float faceDeltaScale = (float) FILTER_INPUT_LONG_SIDE / HEAD_SHOT_ITEM_HEIGHT;

    private HeadShotHelper() {
    }

    public static void setScreenOffsetY(int y) {
        screenOffset = y;
    }


    /**
     * 카메라 뷰의 영역에 뷰의 비율이 변하지 않도록, HeadShot 목표 비율로 출력 영역을 조정 하면서, 배치 시킨다 카메라 뷰 사각 영역을 headShot
     * 비율로 변환 시킨다. 가로, 세로 중 작은 비율을 기준으로 headShot 비율에 맞는 위치를 계산한다.(headShot의 총 크게를 고려하여 위치를 계산한다)
     * 
     * @param cameraViewRect
     *            카메라 뷰의 rect 영역
     * @return cameraViewRect를 headShot 비율로 맞춘후에 해당 하는 사각영역을 반환 한다
     */
    public static RectF calcHeadShotRectInMaskView(RectF cameraViewRect) {
        // The returned rect is the single static instance, so the next call overwrites it. Callers
        // that keep it must copy it.
        headShotRectInMaskView.set(cameraViewRect);
        // camera preview rect height와 headshot 이미지 height 비율로 계산
        float ratioHeight = cameraViewRect.height() / HEAD_SHOT_ITEM_HEIGHT;
        // cameraViewRect  width와 headShot 이미지 width 비율로 계산
        float ratioWidth = cameraViewRect.width() / HEAD_SHOT_ITEM_WIDTH;

        // The smaller ratio wins, so the 640:852 rect fits inside the view and is centred on the
        // other axis. For a 1080x1920 view, ratioWidth = 1.6875 and ratioHeight ≈ 2.25. The height
        // becomes 1.6875 * 852 = 1437.75, giving top = 960 - 718.875 = 241.125, while left and
        // right keep the full width.
        if (ratioHeight < ratioWidth) {
            // 해드샷 영역은 max width크기로 맥스 height크기에서 설정하고 화면의 가운데를 기준으로 좌,우에 배치한다
            float headshotTargetWidth = ratioHeight * HEAD_SHOT_ITEM_WIDTH;
            headShotRectInMaskView.left = cameraViewRect.centerX() - headshotTargetWidth / 2f;
            headShotRectInMaskView.right = cameraViewRect.centerX() + headshotTargetWidth / 2f;
        } else {
            // 해드샷 영역은 max height 크기로 맥스 넓이 크기에서 설정 하고 화면의 가운데를 기준으로 위쪽, 아래 기준으로 배치한다
            float headshotTargetHeight = ratioWidth * HEAD_SHOT_ITEM_HEIGHT;
            headShotRectInMaskView.top = cameraViewRect.centerY() - headshotTargetHeight / 2f;
            headShotRectInMaskView.bottom = cameraViewRect.centerY() + headshotTargetHeight / 2f;
        }
        LOG.debug("headshot-calcHeadShotRectInMaskView input:" + cameraViewRect);
        LOG.debug("headshot-calcHeadShotRectInMaskView output:" + headShotRectInMaskView);
        return headShotRectInMaskView;
    }


    /**
     * 기본 얼굴 영역을 카메라 뷰 크기에 맞춰 계산한다. 카메라 뷰 사각 영역을 headShot 비율로 변환 시킨다.
     * 
     * @param cameraViewRect
     *            원본 카메라 뷰 영역 크기
     * @return 카메라 뷰 크기에 맞춘 기본 얼굴 사각영역
     */
    public static RectF calcDefaultFaceRectInMaskView(RectF cameraViewRect) {
        // default face size rect
        RectF defaultFaceRect = new RectF(186, 346, 186+282, 346+282);

        // The default face rect is given in 640x852 item coordinates: a 282x282 square at (186,
        // 346).
        RectF result = new RectF(defaultFaceRect);

        float ratioHeight = cameraViewRect.height() / HEAD_SHOT_ITEM_HEIGHT;
        float ratioWidth = cameraViewRect.width() / HEAD_SHOT_ITEM_WIDTH;

        // The result stays square because bottom = top + the scaled side. The top is scaled from
        // the item origin only, and cameraViewRect.top is not added. With ratioWidth 1.6875, the
        // side is 282 * 1.6875 = 475.875 and the top is 346 * 1.6875 = 583.875.
        if (ratioHeight < ratioWidth) {
            // 해드샷 영역은 max width크기로 맥스 height크기에서 설정하고 화면의 가운데를 기준으로 좌,우에 배치한다
            float headshotTargetWidth = defaultFaceRect.width() * ratioHeight;
            result.left = cameraViewRect.centerX() - headshotTargetWidth / 2f;
            result.right = cameraViewRect.centerX() + headshotTargetWidth / 2f;

            result.top = defaultFaceRect.top * ratioHeight;
            result.bottom = result.top + headshotTargetWidth;
        } else {
            // 해드샷 영역은 max height크기로 맥스 넓이 크기에서 설정 하고 화면의 가운데를 기준으로 위쪽, 아래 기준으로 배치한다
            float headshotTargetHeight = defaultFaceRect.height() * ratioWidth;
            result.left = cameraViewRect.centerX() - headshotTargetHeight / 2f;
            result.right = cameraViewRect.centerX() + headshotTargetHeight / 2f;

            result.top = defaultFaceRect.top * ratioWidth;
            result.bottom = result.top + headshotTargetHeight;
        }

        return result;
    }

    /**
     * headShotItem의 path로 잘라낼 영역을 만들고, scaledRect 영역의 크기와 위치에 맞게 변환한다
     * 
     * @param headShotItem
     *            pathitem을 갖은 headshot 객체
     * @param scaledRect
     *            원본 비율로 크기를 조절한 사각영역
     * @param croppedPath
     *            이미지 해당 영역을 선으로 표현
     */
    public static void buildHeadShotPath(HeadShotItem headShotItem, RectF scaledRect, Path croppedPath) {
        LOG.debug("headshot-buildHeadShotPath rect:" + scaledRect);
        // The caller's path is reused, so it is cleared before the item's segments are appended.
        croppedPath.reset();

        List<PathItem> headShotPathList = headShotItem.pathList;

        for (PathItem item : headShotPathList) {
            item.pathType.buildPath(croppedPath, item.pointList);
        }
        
		RectF outBounds = new RectF();

        // The bounds are taken in item coordinates, before the matrix below is applied, and are
        // stored per item name.
        croppedPath.computeBounds(outBounds, true);

        HeadShotFocusRect.setItemFocusBounds(headShotItem.name, outBounds);

        Matrix m = new Matrix();

        float ratioX = scaledRect.width() / headShotItem.width;
        float ratioY = scaledRect.height() / headShotItem.height;
        // Scaling is posted before the translation, so scaledRect.left and scaledRect.top are not
        // scaled.
        m.postScale(ratioX, ratioY);

        // 해당 부분의 시작위치로 이동
        m.postTranslate(scaledRect.left, scaledRect.top);

        // scale을 적용한 bound와 이미지의 해당 부분 위치로 이동한 결과를 적용
        croppedPath.transform(m);
    }

    /**
     * 카메라 사진의 해당 영역을 crop 한다 이 이미지의 비율에 해당하는 headshot item의 path 비율를 카메라 비율로 변환한다
     * 
     * @param src
     *            원본 이미지
     * @param headShotHairItem
     * @param headShotFaceItem
     */
    public static Bitmap cropHeadShot(Bitmap src, HeadShotItem headShotHairItem, HeadShotItem headShotFaceItem, float borderThickness,
            int outlineColor, int selectedCostumeIndex, boolean forVisible) throws Exception, Error {
        LOG.debug("headshot-cropHeadShot w:" + src.getWidth() + " h:" + src.getHeight());

        // The output has the size of src and starts transparent, so everything outside the hair
        // and face paths stays transparent.
        Bitmap croppedBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas fromCanvas = new Canvas(croppedBitmap);

        fromCanvas.drawColor(Color.TRANSPARENT);

        Path hairPath = new Path();
        Path facePath = new Path();

        Bitmap headShotBitmap = null;
        RectF headShotDstRect = null;
        Rect headShotSrcRect = null;
        
        RectF rect= new RectF(0, 0, src.getWidth(), src.getHeight());

        // For this hair type the hair is a bitmap resource instead of a path. hairPath is set to
        // null so the border and fill draws skip it. When forVisible is false, no bitmap is
        // decoded, and only the face is drawn.
        if(headShotHairItem.gabalHair){
        	
        	GabalHairType gabalType = GabalHairType.find(headShotHairItem.name);
        	
        	if(forVisible){
        		
        		Resources res = SelfieApplication.getContext().getResources();	
            	headShotBitmap = BitmapFactory.decodeResource(res, gabalType.getResourceId());
        	}

        	// The source rect comes from the type's declared size, not from the decoded bitmap's
        	// size.
        	headShotSrcRect = new Rect(0, 0, gabalType.getWidth(), gabalType.getHeight());
        	headShotDstRect = rect;
        	hairPath = null;
        } else{
            buildHeadShotPath(headShotHairItem, rect, hairPath);
        }
        
        buildHeadShotPath(headShotFaceItem, rect, facePath);

        // Example: a thickness of 10 becomes 10 / 5 = 2 dp before the conversion to pixels.
        float thickness = convertBorderThicknessUnit(borderThickness);

        float thicknessInPixels = GraphicUtils.dipsToPixels(thickness);
        if (thicknessInPixels > 0) {
            borderPaint.reset();
            borderPaint.setAntiAlias(true);
            borderPaint.setFilterBitmap(true);
            borderPaint.setDither(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            // 테두리 크기를 키움
            borderPaint.setStrokeWidth(getHeadShotFaceDeltaScale() * thicknessInPixels * 2);
            borderPaint.setColor(outlineColor);

            //Outer Line
            if(hairPath != null){
            fromCanvas.drawPath(hairPath, borderPaint);
            }
            fromCanvas.drawPath(facePath, borderPaint);
        }

        bitmapPaint.reset();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        // The paths were built against a rect the size of src, so the shader maps the photo 1:1
        // onto them.
        bitmapPaint.setShader(new BitmapShader(src, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        bitmapPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        if(hairPath != null){
            fromCanvas.drawPath(hairPath, bitmapPaint);
        }

        fromCanvas.drawPath(facePath, bitmapPaint);

        if(headShotBitmap != null){

            fromCanvas.drawBitmap(headShotBitmap, headShotSrcRect, headShotDstRect, bitmapPaint);

        }
        
        return croppedBitmap;
    }
    
    private static float convertBorderThicknessUnit(float value) {
        float newUnit = 5;
        value = (value) / newUnit;
        return value;
    }

    public static Bitmap makeBitmapForFilter(Bitmap bm) throws Exception, Error {
        return makeBitmapForFilter(bm, true);
    }
    
    /**
     * Returns null when no head-shot rect has been computed or the rect is empty.
     */
    public static Bitmap makeBitmapForFilter(Bitmap bm, boolean checkMargin) throws Exception, Error {
        Bitmap src = null;
        int bitmapWidth = 0;
        if (!headShotRectInMaskView.isEmpty()) {
            // rectF to rect
            Rect srcRect = new Rect();
            headShotRectInMaskView.round(srcRect);
            if(checkMargin){
            	srcRect.offset(0, screenOffset);
            }

            // left + right equals twice the centre x. This matches the view width because the rect
            // is centred horizontally, for example 100 + 980 = 1080.
            bitmapWidth = srcRect.left + srcRect.right;
            if (bm.getWidth() != bitmapWidth) {
                // 카메라 좌표에서 -> 원본 이미지 좌표로 변환 한다
                // 실제 이미지와 카메라 프리뷰 사이즈가 달라서 스케일 비율로 계산함
                float screenscale = (float) bm.getWidth() / (float) bitmapWidth;

                srcRect.left *= screenscale;
                srcRect.top *= screenscale;
                srcRect.right *= screenscale;
                srcRect.bottom *= screenscale;
            }

            int w = srcRect.width();
            int h = srcRect.height();

            Rect destRect = new Rect(0, 0, w, h);

            Bitmap drawBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            Canvas fromCanvas = new Canvas(drawBitmap);
            fromCanvas.drawBitmap(bm, srcRect, destRect, null);

            LOG.debug("headshot-makeBitmapForFilter srcRect:" + srcRect + " destRect:" + destRect);

            // Scales the crop so its height equals FILTER_INPUT_LONG_SIDE; the width follows the
            // crop's aspect ratio.
            float scale = (float) FILTER_INPUT_LONG_SIDE / drawBitmap.getHeight();
            src = ImageUtils.scaleGracefully(drawBitmap, scale, true);

        }

        return src;
    }
    
    /**
     * Matches names case-insensitively, returns the first hit, and falls back to the old item
     * list.
     */
    public static com.linecorp.selfiecon.camera.model.headshot.HeadShotItem findHeadShotHairItem(String headShotHairItemName) {
        com.linecorp.selfiecon.camera.model.headshot.HeadShotItem headShotHairItem;
        JsonResourceLoader container = JsonResourceLoader.getInstance();
        List<com.linecorp.selfiecon.camera.model.headshot.HeadShotItem> headshotList = container.getHeadShotHairList();
        for (com.linecorp.selfiecon.camera.model.headshot.HeadShotItem item : headshotList) {
            if (item.name.equalsIgnoreCase(headShotHairItemName)) {
                headShotHairItem = item;
                return headShotHairItem;
            }
        }

        headShotHairItem = findHeadShotOldItem(headShotHairItemName);

        return headShotHairItem;
    }

    public static com.linecorp.selfiecon.camera.model.headshot.HeadShotItem findHeadShotFaceItem(String headShotFaceItemName) {
        com.linecorp.selfiecon.camera.model.headshot.HeadShotItem headShotItem;
        JsonResourceLoader container = JsonResourceLoader.getInstance();
        List<com.linecorp.selfiecon.camera.model.headshot.HeadShotItem> headshotList = container.getHeadShotFaceList();
        for (com.linecorp.selfiecon.camera.model.headshot.HeadShotItem item : headshotList) {
            if (item.name.equalsIgnoreCase(headShotFaceItemName)) {
                headShotItem = item;
                return headShotItem;
            }
        }

        headShotItem = findHeadShotOldItem(headShotFaceItemName);

        return headShotItem;
    }

    public static com.linecorp.selfiecon.camera.model.headshot.HeadShotItem findHeadShotOldItem(String headShotItemName) {
        com.linecorp.selfiecon.camera.model.headshot.HeadShotItem headShotHairItem = null;
        JsonResourceLoader container = JsonResourceLoader.getInstance();
        List<com.linecorp.selfiecon.camera.model.headshot.HeadShotItem> headshotList = container.getHeadShotOldList();
        for (com.linecorp.selfiecon.camera.model.headshot.HeadShotItem item : headshotList) {
            if (item.name.equalsIgnoreCase(headShotItemName)) {
                headShotHairItem = item;
                return headShotHairItem;
            }
        }
        
        // Assert.fail throws, so an unknown name ends in an Error rather than a null return.
        Assert.fail("item=" + headShotItemName);

        return headShotHairItem;
    }
    
    public static float getHeadShotFaceDeltaScale(){
        return faceDeltaScale;
    }
    
    public static float getNoFaceMaskDeltaScale(){
        
        return 0.8333333f;
    }
}
