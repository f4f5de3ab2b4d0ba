/*
 * Builds square sticker bitmaps by stacking a body layer, the user's face, mask and skin art, and
 * balloons on one canvas, using Porter-Duff modes to clip each layer or place it behind the
 * others. Face and skin bitmaps come from a shared FilteredBitmapContainer. Before drawing, they
 * are filled either from a file cache (restoreFromFileCacherIfNeeded) or from saved URIs and
 * colours (prepareBitmapInContainer). Edited stickers replace the plain face and balloon placement
 * with saved stamp positions, and thumbnail methods crop or scale finished stickers. The async
 * entry points post work to one static single-thread executor, so jobs from all instances run one
 * at a time, in the order they were submitted.
 */
package com.linecorp.lineselfie.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.camera.controller.HeadShotHelper;
import com.linecorp.lineselfie.android.camera.resource.HeadShotItem;
import com.linecorp.lineselfie.android.common.graphics.PointF;
import com.linecorp.lineselfie.android.common.graphics.Size;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.edit.stamp.StampType;
import com.linecorp.lineselfie.android.edit.text.TextStampHelper;
import com.linecorp.lineselfie.android.edit.text.TextStaticLayoutInfo;
import com.linecorp.lineselfie.android.helper.BitmapRecycler;
import com.linecorp.lineselfie.android.helper.HandyProfiler;
import com.linecorp.lineselfie.android.helper.ImageUtils;
import com.linecorp.lineselfie.android.helper.MemoryStrategy;
import com.linecorp.lineselfie.android.helper.TypefaceHelper;
import com.linecorp.lineselfie.android.helper.utils.RawImageFileCacherExImpl;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.model.BalloonItem;
import com.linecorp.lineselfie.android.model.FilteredBitmapContainer;
import com.linecorp.lineselfie.android.model.JsonInfo;
import com.linecorp.lineselfie.android.model.JsonInfo.ImageBalloonLocationType;
import com.linecorp.lineselfie.android.model.JsonInfo.StickerType;
import com.linecorp.lineselfie.android.model.save.SaveInfo;
import com.linecorp.lineselfie.android.model.save.SavedStampInfo;
import com.linecorp.lineselfie.android.resource.helper.ResourceHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.SafeBitmap;

public class StickerMaker {

    /**
     * Edge length of a full sticker. drawFace and drawStamp compare bitmap sizes against it: a
     * bitmap of exactly this size is drawn at the origin, and any other size is centred on its
     * anchor point.
     */
    public static final int IMAGE_SIZE = MemoryStrategy.getStickerImageSize();
    private static final LogObject LOG = new LogObject("StickerMaker");

    /**
     * Watermark margins are in base units; drawWaterMark multiplies them by the sticker image
     * scale before use.
     */
    private static final int WATER_MARK_LEFT_MARGIN = 28;
    private static final int WATER_MARK_BOTTOM_MARGIN = 14;
    /**
     * Fill colour for the circle that round thumbnails are cut from. Under the later SRC_IN draw,
     * only the circle's alpha shapes the result, and the sticker's pixels take its place.
     */
    private static final int ROUND_BG_COLOR = 0xFFECECEC;
    /**
     * Static, so every StickerMaker instance shares this one worker thread, and makeAsync, list
     * thumbnails and container preparation are serialised against each other.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Timed only around makeImageExceptStamp.
     */
    private HandyProfiler profiler = new HandyProfiler(LOG);
    /**
     * Plain filtered, anti-aliased paint for layers drawn with normal source-over blending.
     */
    private Paint paint;
    /**
     * Paint whose transfer mode is set just before a masked draw and reset to null right after, so
     * the next user starts from plain blending.
     */
    private Paint maskPaint;
    /**
     * Used for round thumbnails. Its colour and SRC_IN mode are set for each draw, and the mode is
     * cleared afterwards.
     */
    private Paint roundPaint;

    /**
     * Shared holder for face and skin bitmaps, fetched from the bean container once per instance.
     */
    private FilteredBitmapContainer container;


    public StickerMaker() {
        container = BeanContainerImpl.instance().getBean(FilteredBitmapContainer.class);
        initPaint();
    }


    private void initPaint() {
        paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        maskPaint = new Paint();
        maskPaint.setFilterBitmap(true);
        maskPaint.setAntiAlias(true);

        roundPaint = new Paint();
        roundPaint.setAntiAlias(true);
        roundPaint.setFilterBitmap(true);
    }

    /**
     * Called on the executor thread, not the UI thread. The receiver takes ownership of the
     * bitmap.
     */
    public interface OnMakeCompletedListener {
        void onMakeCompleted(Bitmap sticker);
    }

    /**
     * With no listener, nobody would own the finished bitmap, so it is recycled here instead of
     * being leaked.
     */
    private void notifyMakeCompleted(OnMakeCompletedListener listener, Bitmap sticker) {
        if (listener == null) {
            BitmapRecycler.recycleSafely(sticker);
        } else {
            listener.onMakeCompleted(sticker);
        }
    }

    /**
     * The file cacher is fetched on the calling thread before posting. On the worker thread,
     * missing face and skin bitmaps are restored, the sticker is composed, and the result is
     * handed to the listener.
     */
    public void makeAsync(final JsonInfo jsonInfo, final OnMakeCompletedListener listener) {
        final RawImageFileCacherExImpl fileCacher = FilteredBitmapMaker.getFileCacher();

        executor.execute(new Runnable() {

            @Override
            public void run() {
                restoreFromFileCacherIfNeeded(fileCacher, jsonInfo);
                Bitmap sticker = make(jsonInfo);
                notifyMakeCompleted(listener, sticker);
            }
        });
    }


    /**
     * Checks each face slot separately and loads only the ones that are empty. If the cache has no
     * entry, the null result is still passed to the setter. Skin bitmaps are checked by key
     * presence rather than by a non-null bitmap.
     */
    private void restoreFromFileCacherIfNeeded(RawImageFileCacherExImpl fileCacher, JsonInfo jsonInfo) {
        if (container.getFaceBitmap(StickerType.SKETCH) == null) {
            Bitmap faceBitmap = getBitmapFromFileCacher(fileCacher, "face_manga");
            container.setMangaBitmap(faceBitmap, true);
        }

        if (container.getFaceBitmap(StickerType.CARICATURE) == null) {
            Bitmap faceBitmap = getBitmapFromFileCacher(fileCacher, "face_caricature");
            container.setCaricatureBitmap(faceBitmap);
        }

        if (container.getFaceBitmap(StickerType.CARICATURE_LOW) == null) {
            Bitmap faceBitmap = getBitmapFromFileCacher(fileCacher, "face_caricature_low");
            container.setCaricatureLowBitmap(faceBitmap);
        }

        if (container.getFaceBitmap(StickerType.REAL_WS) == null) {
            Bitmap faceBitmap = getBitmapFromFileCacher(fileCacher, "face_real");
            container.setRealBitmap(faceBitmap);
        }

        if (container.getFaceBitmap(StickerType.HEAD_SHOT) == null) {
            Bitmap faceBitmap = getBitmapFromFileCacher(fileCacher, "face_headshot");
            container.setHeadShotBitmap(faceBitmap);
        }

        // The skin name depends on the sticker id, so each sticker design restores its own skin
        // image.
        String skinName = ResourceHelper.getSkinImgName(jsonInfo.stickerId);
        if (!container.isContainSkinBitmapKey(skinName)) {
            Bitmap skinBitmap = getBitmapFromFileCacher(fileCacher, skinName);
            container.putSkinBitmap(skinName, skinBitmap);
        }

        // Head-shot stickers draw an extra upper skin layer in make, so that bitmap is restored
        // too.
        if (jsonInfo.isHeadShot()) {
            if (!container.isContainSkinBitmapKey(ResourceHelper.getUpperSkinImgName(jsonInfo.stickerId))) {
                Bitmap upperSkinBitmap = getBitmapFromFileCacher(fileCacher,
                        ResourceHelper.getUpperSkinImgName(jsonInfo.stickerId));
                container.putSkinBitmap(ResourceHelper.getUpperSkinImgName(jsonInfo.stickerId), upperSkinBitmap);
            }
        }
    }

    /**
     * Returns null when the cache holds no entry under this name.
     */
    private Bitmap getBitmapFromFileCacher(RawImageFileCacherExImpl fileCacher, String imgName) {
        SafeBitmap safeBitmap = fileCacher.getSafeBitmapFromCache(imgName);
        return safeBitmap == null ? null : safeBitmap.getBitmap();
    }

    /**
     * Builds the rounded list thumbnail of an edited sticker on the shared executor and delivers
     * it through notifyMakeCompleted.
     */
    public void makeEditedRoundedBitmapForList(final Context context, final StickerInfo stickerInfo,
            final int screenWidth, final OnMakeCompletedListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap sticker = makeEditedRoundedThumb(context, screenWidth, stickerInfo);
                notifyMakeCompleted(listener, sticker);
            }
        });
    }

    /**
     * Draws the layers in a fixed order, because the masking and DST_OVER steps act on whatever is
     * already on the canvas. Reordering them changes which layers get clipped or pushed behind.
     */
    public Bitmap make(JsonInfo jsonInfo, int size) {
        Bitmap sticker = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sticker);

        // The lower body goes first, so the DST_IN mask below clips it together with the face.
        if (jsonInfo.isHeadShot()) {
            drawLowerBodyImage(jsonInfo, canvas);
        }
        drawFace(jsonInfo, canvas);
        // DST_IN keeps only the pixels already drawn where the mask is opaque. This cuts the face,
        // and any lower body, to the mask outline.
        drawFaceMaskingImage(jsonInfo, canvas, true);
        // The default DST_OVER mode paints the skin only beneath the masked face, filling its
        // transparent areas without covering it.
        drawSkinImage(jsonInfo, canvas);
        if (jsonInfo.isHeadShot()) {
            drawUpperSkinImage(jsonInfo, canvas);
        }
        // The body is drawn with plain source-over on top of everything below.
        drawBodyImage(jsonInfo, canvas);
        // The balloon is drawn last, so that its BACK placement can use DST_OVER to slide under
        // every other layer.
        drawImageBalloonImage(jsonInfo, canvas);

        return sticker;
    }

    /**
     * Produces a full-size sticker of IMAGE_SIZE pixels square.
     */
    public Bitmap make(JsonInfo jsonInfo) {
        return make(jsonInfo, IMAGE_SIZE);
    }

    /**
     * Works in place on the caller's bitmap, turning its transparent areas white before it is
     * encoded without alpha.
     */
    public void addBackgroundForJpg(Bitmap bg) {
        Canvas canvas = new Canvas(bg);
        drawWhiteBackground(canvas);
    }

    /**
     * URI의 extension을 jpg로 저장할 때 배경색으로 사용한다.
     */
    private void drawWhiteBackground(Canvas canvas) {
        // DST_OVER paints white only behind existing pixels. Opaque pixels stay unchanged,
        // transparent ones become white, and partly transparent ones are blended over white.
        Paint p = new Paint();
        p.setStyle(Style.FILL);
        p.setFilterBitmap(true);
        p.setAntiAlias(true);
        p.setXfermode(new PorterDuffXfermode(Mode.DST_OVER));
        p.setColor(Color.WHITE);
        Rect r = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawRect(r, p);
    }

    /**
     * Loads the saved face and skin into the shared container as a side effect, but draws only the
     * body layer onto the new bitmap.
     */
    public Bitmap makeImageExceptStamp(StickerInfo stickerInfo) {
        profiler.tick();
        prepareBitmapInContainer(stickerInfo);

        Bitmap sticker = Bitmap.createBitmap(IMAGE_SIZE, IMAGE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sticker);

        JsonInfo jsonInfo = stickerInfo.getJsonInfo();
        drawBodyImage(jsonInfo, canvas);

        profiler.tock();
        return sticker;
    }


    // ------------------------------------------- member method -----------------------------------------------

    public void drawImageBalloonImage(JsonInfo jsonInfo, Canvas canvas) {
        // Stickers without an image balloon skip this layer entirely.
        if (!jsonInfo.imageBlnExist) {
            return;
        }

        PointF imageBalloonCenter = jsonInfo.getImageBlnCenter();
        float drawderAngle = jsonInfo.imageBlnAngle;

        // The balloon asset is loaded fresh on every call and recycled at the end, so nothing is
        // cached between stickers.
        Bitmap imageBalloon = ResourceHelper.getBitmapByName(ResourceHelper.getImageBalloonImgName(jsonInfo.stickerId));
        if (imageBalloon == null) {
            return;
        }

        // Rotation pivots on the balloon centre. save and restore keep the rotation from affecting
        // the layers drawn later.
        canvas.save();
        canvas.rotate(drawderAngle, imageBalloonCenter.xPos, imageBalloonCenter.yPos);

        // Centres the bitmap on the balloon centre: a 200×100 balloon at (300,150) is drawn from
        // (200,100).
        float left = imageBalloonCenter.xPos - imageBalloon.getWidth() / 2.0f;
        float top = imageBalloonCenter.yPos - imageBalloon.getHeight() / 2.0f;
        // A BACK balloon uses DST_OVER, so it shows only through transparent parts of the layers
        // already drawn. Otherwise it is drawn on top.
        maskPaint.setXfermode(new PorterDuffXfermode(
                jsonInfo.imageBlnLocation == ImageBalloonLocationType.BACK ?
                        Mode.DST_OVER
                        :
                        PorterDuff.Mode.SRC_OVER)
        );
        canvas.drawBitmap(imageBalloon, left, top, maskPaint);
        maskPaint.setXfermode(null);

        canvas.restore();

        BitmapRecycler.recycleSafely(imageBalloon);
    }

    /**
     * The body asset is drawn at its own pixel size from the top-left corner, then recycled. A
     * missing asset leaves the canvas unchanged.
     */
    public void drawBodyImage(JsonInfo jsonInfo, Canvas canvas) {
        String bodyName = ResourceHelper.getBodyImgName(jsonInfo.stickerId);
        Bitmap bodyBitmap = ResourceHelper.getBitmapByName(bodyName);
        if (bodyBitmap == null) {
            return;
        }

        canvas.drawBitmap(bodyBitmap, 0, 0, paint);
        BitmapRecycler.recycleSafely(bodyBitmap);
    }

    /**
     * Same handling as the body layer, used only for head-shot stickers.
     */
    public void drawLowerBodyImage(JsonInfo jsonInfo, Canvas canvas) {
        String lowerBodyName = ResourceHelper.getLowerBodyImgName(jsonInfo.stickerId);
        Bitmap lowerBodyBitmap = ResourceHelper.getBitmapByName(lowerBodyName);
        if (lowerBodyBitmap == null) {
            return;
        }

        canvas.drawBitmap(lowerBodyBitmap, 0, 0, paint);
        BitmapRecycler.recycleSafely(lowerBodyBitmap);
    }

    /**
     * Upper skin is drawn on top of the existing layers by default.
     */
    public void drawUpperSkinImage(JsonInfo jsonInfo, Canvas canvas) {
        drawUpperSkinImage(jsonInfo, canvas, Mode.SRC_OVER);
    }

    /**
     * Prefers the container's filtered upper skin. If that bitmap is missing or recycled, the raw
     * asset is loaded by name. Only that fallback copy belongs to this method and is recycled, and
     * the container's bitmap is left alone. A null mode means plain blending.
     */
    public void drawUpperSkinImage(JsonInfo jsonInfo, Canvas canvas, Mode mode) {
        Bitmap upperSkinBitmap = container.getSkinBitmap(ResourceHelper.getUpperSkinImgName(jsonInfo.stickerId));
        boolean needRecycle = false;
        if (upperSkinBitmap == null || upperSkinBitmap.isRecycled()) {
            LOG.warn("UpperSkin bitmap is null!! stickerId=" + jsonInfo.stickerId + " stickerType="
                    + jsonInfo.stickerType);
            upperSkinBitmap = ResourceHelper.getBitmapByName(ResourceHelper.getUpperSkinImgName(jsonInfo.stickerId));
            if (upperSkinBitmap == null) {
                return;
            }
            needRecycle = true;
        }

        maskPaint.setXfermode(mode == null ? null : new PorterDuffXfermode(mode));
        canvas.drawBitmap(upperSkinBitmap, 0, 0, maskPaint);
        maskPaint.setXfermode(null);

        if (needRecycle) {
            BitmapRecycler.recycleSafely(upperSkinBitmap);
        }
    }

    /**
     * Skin defaults to DST_OVER, so it fills in behind the already masked face.
     */
    public void drawSkinImage(JsonInfo jsonInfo, Canvas canvas) {
        drawSkinImage(jsonInfo, canvas, Mode.DST_OVER);
    }

    /**
     * Follows the same lookup and fallback rules as drawUpperSkinImage, using the sticker's skin
     * image name.
     */
    public void drawSkinImage(JsonInfo jsonInfo, Canvas canvas, Mode mode) {
        Bitmap skinBitmap = container.getSkinBitmap(ResourceHelper.getSkinImgName(jsonInfo.stickerId));
        boolean needRecycle = false;
        if (skinBitmap == null || skinBitmap.isRecycled()) {
            LOG.warn("skin bitmap is null!! stickerId=" + jsonInfo.stickerId + " stickerType="
                    + jsonInfo.stickerType);
            skinBitmap = ResourceHelper.getBitmapByName(ResourceHelper.getSkinImgName(jsonInfo.stickerId));
            if (skinBitmap == null) {
                return;
            }
            needRecycle = true;
        }

        maskPaint.setXfermode(mode == null ? null : new PorterDuffXfermode(mode));
        canvas.drawBitmap(skinBitmap, 0, 0, maskPaint);
        maskPaint.setXfermode(null);

        if (needRecycle) {
            BitmapRecycler.recycleSafely(skinBitmap);
        }
    }

    /**
     * With existFaceBitmap true, DST_IN keeps existing pixels only inside the mask. With false,
     * DST_OUT removes them inside the mask instead. Every caller shown here passes true.
     */
    public void drawFaceMaskingImage(JsonInfo jsonInfo, Canvas canvas, boolean existFaceBitmap) {
        String faceMaskName = ResourceHelper.getFaceMaskImgName(jsonInfo.stickerId);
        Bitmap faceMaskingBitmap = ResourceHelper.getBitmapByName(faceMaskName);
        if (faceMaskingBitmap == null) {
            return;
        }

        maskPaint.setXfermode(new PorterDuffXfermode(existFaceBitmap ? Mode.DST_IN : Mode.DST_OUT));
        canvas.drawBitmap(faceMaskingBitmap, 0, 0, maskPaint);
        maskPaint.setXfermode(null);

        BitmapRecycler.recycleSafely(faceMaskingBitmap);
    }

    /**
     * A face missing from the container, or already recycled, is skipped with a debug log, so the
     * sticker is still produced without a face.
     */
    public void drawFace(JsonInfo jsonInfo, Canvas canvas) {
        Bitmap maskedFaceBitmap = container.getMaskedFaceBitmap(jsonInfo.stickerType);
        if (maskedFaceBitmap == null || maskedFaceBitmap.isRecycled()) {
            LOG.debug("face bitmap is null!! stickerId = " + jsonInfo.stickerId);
            return;
        }

        float delta_x = 0;
        float delta_y = 0;
        PointF faceCenter = jsonInfo.getFaceCenter();
        // A face of IMAGE_SIZE is already laid out for the whole canvas and stays at the origin.
        // Any other size is centred on the face centre, so a 200×200 face centred at (320,280) is
        // drawn from (220,180).
        if (maskedFaceBitmap.getWidth() != IMAGE_SIZE || maskedFaceBitmap.getHeight() != IMAGE_SIZE) {
            delta_x = faceCenter.xPos - maskedFaceBitmap.getWidth() / 2.0f;
            delta_y = faceCenter.yPos - maskedFaceBitmap.getHeight() / 2.0f;
        }
        float angle = jsonInfo.faceAngle;
        float scale = jsonInfo.getFaceScale();
        // For head shots, the stored face scale is divided by the head-shot delta scale before
        // drawing.
        if (jsonInfo.stickerType == StickerType.HEAD_SHOT) {
            scale = jsonInfo.getFaceScale() / HeadShotHelper.getHeadShotFaceDeltaScale();
        }

        canvas.save();

        // Rotation and scale both pivot on the face centre, so the face turns and grows in place
        // rather than drifting.
        canvas.rotate(angle, faceCenter.xPos, faceCenter.yPos);
        canvas.scale(scale, scale, faceCenter.xPos, faceCenter.yPos);
        canvas.drawBitmap(maskedFaceBitmap, delta_x, delta_y, paint);
        canvas.restore();
    }

    /**
     * Without a SaveInfo, the plain make path is used, and the watermark and background flags have
     * no effect. With one, the saved stamp layout is drawn.
     */
    public Bitmap makeEditedImage(Context context, StickerInfo stickerInfo, boolean drawWaterMark,
            boolean setWhiteBackground) {
        Bitmap editedImage;
        if (stickerInfo.getSaveInfo() == null) {
            editedImage = make(stickerInfo.getJsonInfo());
        } else {
            editedImage = Bitmap.createBitmap(IMAGE_SIZE, IMAGE_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(editedImage);
            drawEditedImage(context, stickerInfo, canvas, drawWaterMark, setWhiteBackground);
        }

        return editedImage;
    }

    /**
     * Always takes the saved-edit path, so the sticker needs a non-null SaveInfo.
     * prepareBitmapInContainer reads its fields directly. There is no watermark or gradient, and
     * white is filled in after every layer.
     */
    public Bitmap makeEditedImageForJpg(Context context, StickerInfo stickerInfo) {
        Bitmap editedImage = Bitmap.createBitmap(IMAGE_SIZE, IMAGE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(editedImage);
        drawEditedImage(context, stickerInfo, canvas, false, false);

        // addBackgroundForJpg
        drawWhiteBackground(canvas);
        return editedImage;
    }

    /**
     * Keeps the layer order of make, but takes the face from the saved face stamp and adds saved
     * balloons. The optional background and watermark come last, so the background can go behind
     * everything and the watermark sits on top.
     */
    private void drawEditedImage(Context context, StickerInfo stickerInfo, Canvas canvas, boolean drawWaterMark,
            boolean setWhiteBackground) {
        prepareBitmapInContainer(stickerInfo);

        JsonInfo jsonInfo = stickerInfo.getJsonInfo();
        if (jsonInfo.isHeadShot()) {
            drawLowerBodyImage(jsonInfo, canvas);
        }

        drawEditedFaceStamp(container, stickerInfo, canvas, paint);
        drawFaceMaskingImage(jsonInfo, canvas, true);
        drawSkinImage(jsonInfo, canvas);
        if (jsonInfo.isHeadShot()) {
            drawUpperSkinImage(jsonInfo, canvas);
        }
        drawBodyImage(jsonInfo, canvas);
        drawEditedImageBalloon(stickerInfo, canvas, maskPaint);

        // The text balloon is drawn after the image balloon, so it overlaps it when the two meet.
        drawEditedTextBalloon(stickerInfo.getSaveInfo(), canvas, paint, context.getAssets());

        if (setWhiteBackground) {
            drawBackground(canvas);
        }

        if (drawWaterMark) {
            drawWaterMark(canvas);
        }
    }

    /**
     * DST_OVER puts the gradient behind the sticker. The gradient runs over only the first 10
     * pixel rows, and CLAMP fills everything below with the second colour.
     */
    public void drawBackground(Canvas canvas) {
        Paint p = new Paint();
        p.setStyle(Style.FILL);
        p.setFilterBitmap(true);
        p.setAntiAlias(true);
        p.setXfermode(new PorterDuffXfermode(Mode.DST_OVER));
        p.setShader(new LinearGradient(0, 0, 0, 10, 0xfff9fff9, 0xfff5fdff, TileMode.CLAMP));
        Rect r = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawRect(r, p);
    }

    /**
     * The position uses scaled margins but the watermark's own unscaled height. With scale 1.0, a
     * 480-pixel canvas and a 40-pixel-tall watermark, it is drawn at left 28, top 426.
     */
    public void drawWaterMark(Canvas canvas) {
        Bitmap watermark = ResourceHelper.getBitmapById(R.drawable.watermark);
        if (watermark == null) {
            return;
        }

        float scale = MemoryStrategy.getStickerImageScale();
        float left = WATER_MARK_LEFT_MARGIN * scale;
        float top = canvas.getHeight() - WATER_MARK_BOTTOM_MARGIN * scale - watermark.getHeight();
        canvas.drawBitmap(watermark, left, top, paint);

        BitmapRecycler.recycleSafely(watermark);
    }

    /**
     * The intermediate full sticker is recycled once the thumbnail has been cut from it.
     */
    public Bitmap makeEditedRoundedThumb(Context context, int screenWidth, StickerInfo stickerInfo) {
        Bitmap editedImage = makeEditedImage(context, stickerInfo, false, false);
        Bitmap thumb = makeRoundedThumbFromEditedImage(editedImage, context, screenWidth, stickerInfo);
        BitmapRecycler.recycleSafely(editedImage);
        return thumb;
    }

    /**
     * The zoom circle is stored in base units and scaled into sticker pixels. For example, radius
     * 100 at scale 1.5 gives a 300-pixel diameter. With a 720-pixel screen, size = min(288, 300) =
     * 288 and thumb_scale = 0.96. The passed-in image is not recycled here.
     */
    public Bitmap makeRoundedThumbFromEditedImage(Bitmap editedImage, Context context,
            int screenWidth, StickerInfo stickerInfo) {
        float scale = MemoryStrategy.getStickerImageScale();
        PointF faceCenter = new PointF(stickerInfo.getJsonInfo().zoomCenter);
        faceCenter.set(faceCenter.xPos * scale, faceCenter.yPos * scale);
        float radius = stickerInfo.getJsonInfo().zoomRadius * scale;
        int size = (int) Math.min(screenWidth * 0.4, radius * 2);
        float thumb_scale = size / (2.0f * radius);

        Bitmap thumb = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumb);
        // Scaling the canvas lets the rest of the drawing work in diameter-sized coordinates while
        // the output is only size pixels wide.
        canvas.scale(thumb_scale, thumb_scale);

        roundPaint.setColor(ROUND_BG_COLOR);
        canvas.drawCircle(radius, radius, radius, roundPaint);

        roundPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        Matrix matrix = new Matrix();
        // Shifts the image so the zoom centre lands on the circle centre at (radius, radius).
        // SRC_IN then keeps only the part inside the circle.
        matrix.postTranslate(radius - faceCenter.xPos, radius - faceCenter.yPos);
        canvas.drawBitmap(editedImage, matrix, roundPaint);
        roundPaint.setXfermode(null);

        return thumb;
    }

    /**
     * Synchronized on this instance, unlike makeEditedRoundedThumb. Otherwise it follows the same
     * make, cut and recycle sequence.
     */
    public synchronized Bitmap makeEditedSquaredThumb(Context context,
            int screenWidth, StickerInfo stickerInfo) {
        Bitmap editedImage = makeEditedImage(context, stickerInfo, false, false);
        Bitmap thumb = makeSquaredThumbFromEditedImage(editedImage, context, screenWidth, stickerInfo);
        BitmapRecycler.recycleSafely(editedImage);
        return thumb;
    }

    /**
     * Nothing is cropped: the whole image is scaled so its width becomes min(screenWidth, zoom
     * diameter). A 480-wide image with a 300-pixel diameter on a 720 screen is scaled by 0.625.
     */
    public Bitmap makeSquaredThumbFromEditedImage(Bitmap editedImage, Context context,
            int screenWidth, StickerInfo stickerInfo) {
        float scale = MemoryStrategy.getStickerImageScale();
        PointF faceCenter = new PointF(stickerInfo.getJsonInfo().zoomCenter);
        faceCenter.set(faceCenter.xPos * scale, faceCenter.yPos * scale);
        float radius = stickerInfo.getJsonInfo().zoomRadius * scale;
        int size = (int) Math.min(screenWidth, radius * 2);
        float thumb_scale = size / (float) editedImage.getWidth();

        Bitmap thumb = ImageUtils.scaleGracefully(editedImage, thumb_scale, false);
        return thumb;
    }

    /**
     * Requires a non-null SaveInfo. The saved face URI is tried as a JPG resource first, then as a
     * temp resource. The result is stored in the slot for the sticker type even if it is null. A
     * blank URI leaves the container's face untouched.
     */
    private void prepareBitmapInContainer(StickerInfo stickerInfo) {
        JsonInfo jsonInfo = stickerInfo.getJsonInfo();
        SaveInfo saveInfo = stickerInfo.getSaveInfo();

        if (StringUtils.isNotBlank(saveInfo.faceJpgURI)) {
            Bitmap faceBitmap = SelfieImageLoader
                    .loadImageSync(SelfieImageLoader.ImageLoaderType.JPG_RESOURCE, saveInfo.faceJpgURI);
            if (faceBitmap == null) {
                faceBitmap = SelfieImageLoader
                        .loadImageSync(SelfieImageLoader.ImageLoaderType.TEMP_RESOURCE, saveInfo.faceJpgURI);
            }

            if (jsonInfo.stickerType == StickerType.SKETCH) {
                container.setMangaBitmap(faceBitmap, false);
            } else if (jsonInfo.stickerType == StickerType.REAL_WS) {
                container.setRealBitmap(faceBitmap);
            } else if (jsonInfo.stickerType == StickerType.HEAD_SHOT) {
                // When a head-shot item is named, it also becomes the current item in
                // HeadShotHelper, and the face is cropped with the sticker's border thickness and
                // outline colour before being stored.
                if (!StringUtils.isEmpty(saveInfo.headShotItemName)) {
                    HeadShotItem headShotItem = HeadShotHelper.findHeadShotItem(saveInfo.headShotItemName);
                    HeadShotHelper.setCurrentHeadShotItem(headShotItem);
                    Bitmap headShot = HeadShotHelper
                            .cropHeadShot(faceBitmap, jsonInfo.borderThickness, jsonInfo.outlineColor);
                    container.setHeadShotBitmap(headShot);
                } else {
                    container.setHeadShotBitmap(faceBitmap);
                }
            } else if (jsonInfo.stickerType == StickerType.CARICATURE) {
                container.setCaricatureBitmap(faceBitmap);
            } else if (jsonInfo.stickerType == StickerType.CARICATURE_LOW) {
                container.setCaricatureLowBitmap(faceBitmap);
            }
        }

        // The saved skin colour and head-shot item are copied onto jsonInfo before the filtered
        // skin bitmaps are built from it.
        jsonInfo.setSkinColor(saveInfo.skinColor);
        jsonInfo.setHeadShotItemName(saveInfo.headShotItemName);
        FilteredBitmapMaker.makeFilteredSkinBitmap(container, jsonInfo);
        if (jsonInfo.isHeadShot()) {
            FilteredBitmapMaker.makeFilteredUpperSkinBitmap(container, jsonInfo);
        }
    }

    /**
     * doInBackground runs on the executor thread after preparation. Its result is then passed to
     * onPrepareCompleted on the owner's UI thread.
     */
    public interface OnPrepareCompletedListener {
        boolean doInBackground();

        void onPrepareCompleted(boolean success);
    }

    /**
     * owner is only used when a listener is given, so it must be non-null in that case.
     */
    public void prepareBitmapInContainerAsync(final StickerInfo stickerInfo,
            final OnPrepareCompletedListener listener, final Activity owner) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                prepareBitmapInContainer(stickerInfo);
                if (listener != null) {
                    final boolean ret = listener.doInBackground();
                    owner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPrepareCompleted(ret);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same circle cut as makeRoundedThumbFromEditedImage, but the size is capped by the full
     * screen width rather than 40% of it. A null body is composed here and recycled afterwards. A
     * supplied body stays owned by the caller.
     */
    public Bitmap makeRoundedThumbEx(Context context, JsonInfo jsonInfo, int screenWidth,
            RawImageFileCacherExImpl fileCacher, Bitmap body) {
        restoreFromFileCacherIfNeeded(fileCacher, jsonInfo);

        float scale = MemoryStrategy.getStickerImageScale();
        PointF faceCenter = new PointF(jsonInfo.zoomCenter);
        faceCenter.set(faceCenter.xPos * scale, faceCenter.yPos * scale);
        float radius = jsonInfo.zoomRadius * scale;
        int size = (int) Math.min(screenWidth, radius * 2);
        float thumb_scale = size / (2.0f * radius);

        // A sticker composed from the restored container bitmaps is used when no body is supplied.
        Bitmap theBody = body == null ? make(jsonInfo) : body;

        Bitmap thumb = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumb);
        canvas.scale(thumb_scale, thumb_scale);

        roundPaint.setColor(ROUND_BG_COLOR);
        canvas.drawCircle(radius, radius, radius, roundPaint);

        roundPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        Matrix matrix = new Matrix();
        matrix.postTranslate(radius - faceCenter.xPos, radius - faceCenter.yPos);
        canvas.drawBitmap(theBody, matrix, roundPaint);
        roundPaint.setXfermode(null);

        if (body == null) {
            BitmapRecycler.recycleSafely(theBody);
        }
        return thumb;
    }

    /**
     * Always composes a fresh sticker for the thumbnail.
     */
    public Bitmap makeRoundedThumb(Context context, JsonInfo jsonInfo, int screenWidth,
            RawImageFileCacherExImpl fileCacher) {
        return makeRoundedThumbEx(context, jsonInfo, screenWidth, fileCacher, null);
    }

    /**
     * Restores missing bitmaps, then scales the whole sticker to min(screenWidth, zoom diameter)
     * wide. Only a sticker composed here is recycled.
     */
    public Bitmap makeSquaredThumbEx(Context context, JsonInfo jsonInfo, int screenWidth,
            RawImageFileCacherExImpl fileCacher, Bitmap body) {
        restoreFromFileCacherIfNeeded(fileCacher, jsonInfo);

        Bitmap theBody = body == null ? make(jsonInfo) : body;

        float scale = MemoryStrategy.getStickerImageScale();
        PointF faceCenter = new PointF(jsonInfo.zoomCenter);
        faceCenter.set(faceCenter.xPos * scale, faceCenter.yPos * scale);
        float radius = jsonInfo.zoomRadius * scale;
        int size = (int) Math.min(screenWidth, radius * 2);
        float thumb_scale = size / (float) theBody.getWidth();

        Bitmap thumb = ImageUtils.scaleGracefully(theBody, thumb_scale, false);

        if (body == null) {
            BitmapRecycler.recycleSafely(theBody);
        }
        return thumb;
    }

    /**
     * Always composes a fresh sticker for the thumbnail.
     */
    public Bitmap makeSquaredThumb(Context context, JsonInfo jsonInfo, int screenWidth,
            RawImageFileCacherExImpl fileCacher) {
        return makeSquaredThumbEx(context, jsonInfo, screenWidth, fileCacher, null);
    }

    // ------------------------------------------- static method -----------------------------------------------

    private static void drawEditedFaceStamp(FilteredBitmapContainer container, StickerInfo stickerInfo, Canvas canvas,
            Paint paint) {
        // The face stamp uses getScale(), with the head-shot division. Unlike drawFace, a missing
        // or recycled face bitmap makes drawStamp throw instead of skipping the layer.
        boolean needToScaling = true;
        boolean isHeadShot = stickerInfo.getJsonInfo().isHeadShot();
        SavedStampInfo stampInfo = stickerInfo.getSaveInfo().getSavedStampInfo(StampType.FACE);

        Bitmap faceBitmap = container.getMaskedFaceBitmap(stickerInfo.getJsonInfo().stickerType);

        drawStamp(stampInfo, canvas, faceBitmap, paint, needToScaling, isHeadShot);
    }

    /**
     * Nothing is drawn when the saved balloon stamp is absent or its asset fails to load.
     * needToScaling is false, so the stamp's raw scale field is used as it is.
     */
    private static void drawEditedImageBalloon(StickerInfo stickerInfo, Canvas canvas, Paint paint) {
        SavedStampInfo stampInfo = stickerInfo.getSaveInfo().getSavedStampInfo(StampType.IMAGE_BALLOON);

        if (!stampInfo.isExist()) {
            return;
        }

        JsonInfo jsonInfo = stickerInfo.getJsonInfo();
        Bitmap imageBalloon = ResourceHelper.getBitmapByName(ResourceHelper.getImageBalloonImgName(jsonInfo.stickerId));
        if (imageBalloon == null) {
            return;
        }
        // For a BACK balloon, the caller's paint gets DST_OVER. The mode is cleared after drawing
        // so the shared paint returns to plain blending.
        if (jsonInfo.imageBlnLocation == ImageBalloonLocationType.BACK) {
            paint.setXfermode(new PorterDuffXfermode(Mode.DST_OVER));
        }

        boolean needToScaling = false;
        boolean isHeadShot = false;
        drawStamp(stampInfo, canvas, imageBalloon, paint, needToScaling, isHeadShot);

        paint.setXfermode(null);
        BitmapRecycler.recycleSafely(imageBalloon);
    }

    /**
     * Nothing is drawn when the saved text balloon stamp is absent or its image fails to load.
     * Without saved layout info, only the balloon image is drawn, with no text.
     */
    private static void drawEditedTextBalloon(SaveInfo saveInfo, Canvas canvas, Paint paint, AssetManager assetMgr) {
        SavedStampInfo stampInfo = saveInfo.getSavedStampInfo(StampType.TEXT_BALLOON);

        if (!stampInfo.isExist()) {
            return;
        }

        BalloonItem selectedTextBalloon = saveInfo.textBalloonItem;
        Bitmap tempBitmap = ResourceHelper.getBitmapByName(selectedTextBalloon.balloonImageName);
        if (tempBitmap == null) {
            return;
        }
        // Resized to the saved balloon size. When this returns the same object, because the size
        // already matches, the source must not be recycled before it is drawn.
        Bitmap balloonBitmap = Bitmap.createScaledBitmap(
                tempBitmap,
                selectedTextBalloon.balloonSize.width,
                selectedTextBalloon.balloonSize.height,
                true);
        if (tempBitmap != balloonBitmap) {
            BitmapRecycler.recycleSafely(tempBitmap);
        }

        Size currentBalloonSize = new Size(balloonBitmap.getWidth(), balloonBitmap.getHeight());
        // The text area is computed from the resized balloon, so it shares the coordinates of the
        // bitmap that drawStamp positions.
        RectF textRect = selectedTextBalloon.getEffectiveTextRect(currentBalloonSize);
        TextStaticLayoutInfo textStaticLayoutInfo = saveInfo.textBalloonLayoutInfo;
        StaticLayout textStaticLayout = null;
        if (textStaticLayoutInfo != null) {
            TextPaint tempPaint = new TextPaint();
            tempPaint.setAntiAlias(true);
            tempPaint.setColor(textStaticLayoutInfo.textColor);
            tempPaint.setTextSize(textStaticLayoutInfo.maxTextSize);
            tempPaint.setTypeface(tempPaint.setTypeface(TypefaceHelper
                    .createTypefaceSafely(assetMgr, textStaticLayoutInfo.typefaceName)));
            // Rebuilds the text layout from the saved text, colour, font and size, so the result
            // matches what was shown while editing.
            textStaticLayout = TextStampHelper
                    .makeTextStaticLayout(tempPaint, textStaticLayoutInfo.text, textStaticLayoutInfo.fixedSize,
                            textStaticLayoutInfo.maxTextSize);
        }

        boolean needToScaling = true;
        boolean isHeadShot = false;
        drawStamp(stampInfo, canvas, balloonBitmap, paint, textRect, textStaticLayout, needToScaling, isHeadShot);

        BitmapRecycler.recycleSafely(balloonBitmap);
    }

    /**
     * Variant for stamps with no text.
     */
    private static void drawStamp(SavedStampInfo stampInfo, Canvas canvas, Bitmap stampBitmap, Paint paint,
            boolean needToScaling, boolean isHeadShot) {
        drawStamp(stampInfo, canvas, stampBitmap, paint, null, null, needToScaling, isHeadShot);
    }

    /**
     * Rejects a null or recycled bitmap with IllegalArgumentException. Positioning follows
     * drawFace: a bitmap of IMAGE_SIZE is drawn at the origin, and any other size is centred on
     * the stamp centre.
     */
    private static void drawStamp(SavedStampInfo stampInfo, Canvas canvas, Bitmap stampBitmap, Paint paint, RectF rect,
            StaticLayout textStaticLayout, boolean needToScaling, boolean isHeadShot) {
        if (stampBitmap == null) {
            throw new IllegalArgumentException("stamp bitmap is null");
        }
        if (stampBitmap.isRecycled()) {
            throw new IllegalArgumentException("stamp bitmap is recycled");
        }

        float delta_x = 0;
        float delta_y = 0;
        PointF center = stampInfo.getCenter();
        if (stampBitmap.getWidth() != IMAGE_SIZE || stampBitmap.getHeight() != IMAGE_SIZE) {
            delta_x = center.xPos - stampBitmap.getWidth() / 2.0f;
            delta_y = center.yPos - stampBitmap.getHeight() / 2.0f;
        }
        float angle = stampInfo.angle;
        float scale = stampInfo.scale;

        // When scaling is requested, getScale() replaces the raw scale field, and for head shots
        // it is further divided by the head-shot delta scale.
        if (needToScaling) {
            scale = stampInfo.getScale();
            if (isHeadShot) {
                scale = scale / HeadShotHelper.getHeadShotFaceDeltaScale();
            }
        }

        canvas.save();

        // All transforms pivot on the stamp centre: rotate, then mirror horizontally if the stamp
        // is flipped, then scale. The text is drawn inside the same save block, so it is rotated,
        // mirrored and scaled along with the balloon.
        canvas.rotate(angle, center.xPos, center.yPos);
        if (stampInfo.flip) {
            canvas.scale(-1f, 1f, center.xPos, center.yPos);
        }
        canvas.scale(scale, scale, center.xPos, center.yPos);
        canvas.drawBitmap(stampBitmap, delta_x, delta_y, paint);
        drawText(rect, textStaticLayout, canvas, delta_x, delta_y);
        canvas.restore();
    }

    /**
     * Skipped when the rect is missing or has a non-positive width or height, or when there is no
     * layout. The translate and scale it applies are undone by the restore in drawStamp, not here.
     */
    private static void drawText(RectF textRect, StaticLayout textStaticLayout, Canvas canvas, float delta_x,
            float delta_y) {
        if (textRect != null
                && !(textRect.width() <= 0.0f)
                && !(textRect.height() <= 0.0f)
                && textStaticLayout != null) {
            // Text is only ever shrunk, never enlarged. The tighter of the width and height ratios
            // is used. A 250×80 layout in a 200×100 rect gets min(0.8, 1.0) = 0.8.
            float scaleForFittingText = 1.0f;
            if (textRect.width() < textStaticLayout.getWidth()) {
                scaleForFittingText = textRect.width() / textStaticLayout.getWidth();
            }

            float scaleForFittingText2 = 1.0f;
            if (textRect.height() < textStaticLayout.getHeight()) {
                scaleForFittingText2 = textRect.height() / textStaticLayout.getHeight();
            }

            float scaleForFittingText3 = Math.min(scaleForFittingText, scaleForFittingText2);
            // Centres the scaled text in the rect, offset by the stamp's draw position. In the 0.8
            // example, the 200×64 text sits 0 pixels in from the left and (100−64)/2 = 18 pixels
            // down from the top.
            canvas.translate(textRect.left + delta_x
                    + (textRect.width() - (textStaticLayout.getWidth() * scaleForFittingText3)) / 2.0f, textRect.top
                    + delta_y
                    + (textRect.height() - (textStaticLayout.getHeight() * scaleForFittingText3)) / 2.0f);
            canvas.scale(scaleForFittingText3, scaleForFittingText3);
            textStaticLayout.draw(canvas);
        }
    }
}
