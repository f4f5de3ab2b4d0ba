/*
 * Turns camera face images into sticker face and skin bitmaps by running native StickerFilter
 * passes, then stores the results in the shared FilteredBitmapContainer and a static file cache.
 * Callers first run runFilterFaceBitmap (or the thumb variant), which filters the face according
 * to the sticker type and stores it per face index. They then run runFilterSkinBitmap, which reads
 * that stored face back, picks a skin color from it, and fills the sticker's skin images with that
 * color. The thumb flag selects thumbnail scaling, thumbnail resource names and thumbnail
 * container slots throughout. Static helpers rebuild skin bitmaps from saved JSON colors and mask
 * face bitmaps with the face mask drawable.
 */
package com.linecorp.selfiecon.core.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.linecorp.common.image.filter.HandyImageFilter;
import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.controller.HeadShotHelper;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.camera.model.FaceBitmap;
import com.linecorp.selfiecon.camera.model.headshot.HeadShotItem;
import com.linecorp.selfiecon.core.MemoryStrategy;
import com.linecorp.selfiecon.core.model.FaceJsonModel;
import com.linecorp.selfiecon.core.model.FilteredBitmapContainer;
import com.linecorp.selfiecon.core.model.SkinColor;
import com.linecorp.selfiecon.core.model.StickerJsonModel430;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.core.model.StickerType;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.serverapi.FixedShapeListApi;
import com.linecorp.selfiecon.utils.HandyProfiler;
import com.linecorp.selfiecon.utils.RawImageFileCacherExImpl;
import com.linecorp.selfiecon.utils.graphic.ImageUtils;
import com.nhn.android.common.image.filter.StickerFilter;
import com.nhn.android.common.image.filter.StickerFilterParam;

import jp.quatenex.android.commons.lang.LogObject;

import junit.framework.Assert;

public class FilterAdapter {
    private static final LogObject LOG = LogTag.LOG_CAMERA;
    private static final int PRE_PROCESSING_ISO_VALUE = 800;
    public static final String FILTERED_BITMAP_FILE_CACHE_NAME = "filtered";
    /**
     * Created lazily by initFileCacher and shared by every FilterAdapter instance, so clearing it
     * in checkCancel affects all of them.
     */
    private static RawImageFileCacherExImpl imageFileCacher = null;
    public static final String FILE_NAME_FACE_REAL = "face_real";
    public static final String FILE_NAME_FACE_MANGA = "face_manga";
    public static final String FILE_NAME_FACE_HEADSHOT = "face_headshot";
    public static final String FILE_NAME_FACE_FIXEDSHAPE = "face_fixedshape";
    public static final String FILE_NAME_FACE_CARICATURE = "face_caricature";
    public static final String FILE_NAME_FACE_CARICATURE_LOW = "face_caricature_low";

    /**
     * Must be set before running filters, because it decides whether results are scaled down,
     * which resource names are loaded and which container slot receives them.
     */
    public void setThumb(boolean thumb) {
        this.thumb = thumb;
    }

    private boolean thumb;

    private StickerFilter filter;

    /**
     * Pairs the lined and the line-free caricature produced by a single mixed caricature pass, so
     * both can be stored for one face.
     */
    static class CaricatureBitmap {
        public Bitmap noLineBitmap;
        public Bitmap bitmap;

        public CaricatureBitmap(Bitmap bitmap, Bitmap noLineBitmap) {
            this.bitmap = bitmap;
            this.noLineBitmap = noLineBitmap;
        }
    }

    private Context context;
    private FilteredBitmapContainer container;
    private HandyProfiler profiler = new HandyProfiler(LOG);
    /**
     * Volatile so that a cancel flag written on another thread is seen by the filter thread when
     * checkCancel polls it.
     */
    private volatile boolean isFilterCancelled = false;

    /**
     * The native filter is created by reflection; if that throws, the exception is only logged and
     * filter stays null, so later filter calls depend on this succeeding.
     */
    public FilterAdapter(Context context) {
        this.context = context;
        try {
            filter = StickerFilter.class.newInstance();
        } catch (Exception e) {
            LOG.error(e);
        }
        container = FilteredBitmapContainer.getInstance();
        initFileCacher();
    }

    /**
     * Creates the shared cacher only on first use, pointing it at the "filtered" files directory;
     * later calls keep the existing instance.
     */
    private static void initFileCacher() {
        if (imageFileCacher == null) {
            imageFileCacher = new RawImageFileCacherExImpl();
            imageFileCacher.setFilesDirIntelligently(FILTERED_BITMAP_FILE_CACHE_NAME);
        }
    }

    public static RawImageFileCacherExImpl getFileCacher() {
        initFileCacher();
        return imageFileCacher;
    }

    /**
     * Runs the native skin color extraction over the whole bitmap and returns the filled-in color
     * struct; the native result code is logged but not checked, so the struct is returned whatever
     * the code is.
     */
    private StickerFilter.sticker_color processFilterExtractSkinColor(Bitmap faceBitmap) {
        StickerFilter.sticker_color stickerColor = new StickerFilter.sticker_color();
        StickerFilter.sticker_skin_color_param skinColorParam = StickerFilterParam
                .buildSkinParam(faceBitmap.getWidth(), faceBitmap.getHeight());
        int ret = filter.process_extract_skin_color(faceBitmap, skinColorParam, stickerColor);
        LOG.debug("process_extract_skin_color:resultCode = " + ret);
        return stickerColor;
    }

    /**
     * Writes the sketch-style result into a new ARGB_8888 bitmap of the source size; the face info
     * from FaceBitmap goes into the parameters built for the native pass.
     */
    private Bitmap processFilterMangaFaceBitmap(FaceBitmap faceBitmap) {
        final Bitmap bitmap = faceBitmap.bitmap;
        final Bitmap mangaBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final StickerFilter.sticker_manga_param mangaParam = StickerFilterParam.buildFaceMangaParam(bitmap.getWidth(),
                bitmap.getHeight(),
                faceBitmap.faceInfo);
        final int ret = filter.process_manga(bitmap, mangaBitmap, mangaParam);
        LOG.debug("process_manga:resultCode = " + ret);
        return mangaBitmap;
    }

    /**
     * A fully transparent outline color selects the native pass without outline; any other color
     * draws the outline in that color, so Color.TRANSPARENT acts as the "no line" switch here.
     */
    private Bitmap processFilterCaricatureFaceBitmap(FaceBitmap faceBitmap, int outlineColor) {
        final Bitmap bitmap = faceBitmap.bitmap;
        final Bitmap cariBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        StickerFilter.sticker_caricuture_param cariParam = StickerFilterParam.buildFaceCaricatureParam(bitmap.getWidth(),
                bitmap.getHeight(), faceBitmap.faceInfo, outlineColor);
        if (outlineColor == Color.TRANSPARENT) {
            int ret = filter.process_caricuture_without_line(bitmap, cariBitmap, cariParam);
            LOG.debug("process_caricuture_without_line:resultCode = " + ret + ", outlineColor = " + outlineColor);
        } else {
            int ret = filter.process_caricuture(bitmap, cariBitmap, cariParam);
            LOG.debug("process_caricuture:resultCode = " + ret + ", outlineColor = " + outlineColor);
        }
        return cariBitmap;
    }

    /**
     * Same branching as processFilterCaricatureFaceBitmap, but the native parameters come from the
     * low-variant builder.
     */
    private Bitmap processFilterCaricatureLowFaceBitmap(FaceBitmap faceBitmap, int outlineColor) {
        final Bitmap bitmap = faceBitmap.bitmap;
        final Bitmap cariBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        StickerFilter.sticker_caricuture_param cariParam = StickerFilterParam
                .buildFaceCaricatureLowParam(bitmap.getWidth(),
                        bitmap.getHeight(), faceBitmap.faceInfo, outlineColor);
        if (outlineColor == Color.TRANSPARENT) {
            int ret = filter.process_caricuture_without_line(bitmap, cariBitmap, cariParam);
            LOG.debug("process_caricuture_without_line:resultCode = " + ret + ", outlineColor = " + outlineColor);
        } else {
            int ret = filter.process_caricuture(bitmap, cariBitmap, cariParam);
            LOG.debug("process_caricuture:resultCode = " + ret + ", outlineColor = " + outlineColor);
        }
        return cariBitmap;
    }

    /**
     * Allocates two output bitmaps so that one native mix call fills both the lined and the
     * line-free caricature; the elapsed time of that call is logged.
     */
    private CaricatureBitmap processFilterMixedCaricatureFaceBitmap(FaceBitmap faceBitmap, int outlineColor) {
        final Bitmap bitmap = faceBitmap.bitmap;
        final Bitmap cariBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Bitmap cariNoLineBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        StickerFilter.sticker_caricuture_param cariParam = StickerFilterParam.buildFaceCaricatureParam(bitmap.getWidth(),
                bitmap.getHeight(), faceBitmap.faceInfo, outlineColor);
        final long t1 = System.currentTimeMillis();
        int ret = filter.process_caricuture_mix(bitmap, cariBitmap, cariNoLineBitmap, cariParam);
        final long diff = System.currentTimeMillis() - t1;
        LOG.debug("process_caricuture_mix:resultCode = " + ret + ", outlineColor = " + outlineColor);
        LOG.debug("== process_caricuture_mix time:" + diff);
        return new CaricatureBitmap(cariBitmap, cariNoLineBitmap);
    }

    /**
     * Low-parameter counterpart of processFilterMixedCaricatureFaceBitmap, without timing.
     */
    private CaricatureBitmap processFilterMixedCaricatureLowFaceBitmap(FaceBitmap faceBitmap, int outlineColor) {
        final Bitmap bitmap = faceBitmap.bitmap;
        final Bitmap cariBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Bitmap cariNoLineBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        StickerFilter.sticker_caricuture_param cariParam = StickerFilterParam
                .buildFaceCaricatureLowParam(bitmap.getWidth(),
                        bitmap.getHeight(), faceBitmap.faceInfo, outlineColor);
        final int ret = filter.process_caricuture_mix(bitmap, cariBitmap, cariNoLineBitmap, cariParam);
        LOG.debug("process_caricuture_mix:resultCode = " + ret + ", outlineColor = " + outlineColor);
        return new CaricatureBitmap(cariBitmap, cariNoLineBitmap);
    }

    /**
     * Two chained passes: skin smoothing writes into an intermediate bitmap, and sharpening reads
     * that intermediate and returns a new one. Both passes are given the same parameter value 30;
     * the source bitmap is left unchanged.
     */
    private Bitmap processFilterRealFaceBitmap(FaceBitmap faceBitmap) {
        final Bitmap bitmap = faceBitmap.bitmap;
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        Bitmap smoothedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        StickerFilter.sticker_filter_param stickerFilterParam = StickerFilterParam.buildStickerFilterParam(width,
                height, 30);
        filter.process_skin_smooth(bitmap, smoothedBitmap, stickerFilterParam);
        Bitmap sharpenedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        StickerFilter.sticker_filter_param stickerFilterParam2 = StickerFilterParam.buildStickerFilterParam(width,
                height, 30);
        filter.process_sharpen(smoothedBitmap, sharpenedBitmap, stickerFilterParam2);
        return sharpenedBitmap;
    }

    /**
     * Smooths the skin of the head shot bitmap and then sharpens it.
     */
    private Bitmap processFilterHeadShotBitmap(Bitmap headshotBitmapForFilter) {
        // Uses the same two passes and parameter value as processFilterRealFaceBitmap, but on the
        // separate head shot input instead of the face crop.
        final Bitmap bitmap = headshotBitmapForFilter;
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        Bitmap smoothedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        StickerFilter.sticker_filter_param stickerFilterParam = StickerFilterParam.buildStickerFilterParam(width,
                height, 30);
        filter.process_skin_smooth(bitmap, smoothedBitmap, stickerFilterParam);
        Bitmap sharpenedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        StickerFilter.sticker_filter_param stickerFilterParam2 = StickerFilterParam.buildStickerFilterParam(width,
                height, 30);
        filter.process_sharpen(smoothedBitmap, sharpenedBitmap, stickerFilterParam2);
        return sharpenedBitmap;
    }

    /**
     * Fills the skin bitmap with the given skin color.
     *
     * @return the filled bitmap, or null if skinOriBitmap is null.
     */
    private static Bitmap processFilterFillSkinColor(StickerFilter keptFilter, StickerFilter.sticker_color keptSkinPicked, Bitmap skinOriBitmap,
            int skinLuminosity) {
        Bitmap ret;
        if (skinOriBitmap == null) {
            ret = null;
        } else {
            // The output has the skin image's size, and the native fill uses the picked color
            // together with the face's skin luminosity.
            ret = Bitmap.createBitmap(skinOriBitmap.getWidth(), skinOriBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            StickerFilter.sticker_color_fill_param colorFillParam = StickerFilterParam.buildColorFillParam(
                    skinOriBitmap.getWidth(),
                    skinOriBitmap.getHeight(), keptSkinPicked, skinLuminosity);
            int resultCode = keptFilter.process_color_fill(skinOriBitmap, ret, colorFillParam);
            LOG.debug("process_color_fill:resultCode = " + resultCode);
        }
        return ret;
    }

    /**
     * Polled between steps of applyFaceBitmap. When cancellation is flagged it empties both the
     * container and the file cache, so no partial results stay behind, and it returns true so the
     * caller stops.
     */
    public boolean checkCancel() {
        if (isFilterCancelled) {
            container.clear();
            imageFileCacher.clearCache();
            return true;
        }
        return false;
    }

    /**
     * Same work as runFilterFaceBitmap, timed with the shared profiler under the same label.
     */
    public void runFilterThumbFaceBitmapIfNeccessary(Bitmap headshotBitmapForFilter, FaceBitmap faceThumbBitmap,
            float iso, StickerModel stickerModel, int faceIndex, CameraModel model) throws Exception {
        profiler.tick();
        applyFaceBitmap(headshotBitmapForFilter, faceThumbBitmap, iso, stickerModel, faceIndex, model);
        profiler.tockWithInfo("=== runFilterThumbFaceBitmapIfNeccessary");
    }

    public void runFilterFaceBitmap(Bitmap headshotBitmapForFilter, FaceBitmap faceThumbOrNotBitmap, float iso,
            StickerModel stickerModel, int faceIndex, CameraModel model) throws Exception {
        profiler.tick();
        applyFaceBitmap(headshotBitmapForFilter, faceThumbOrNotBitmap, iso, stickerModel, faceIndex, model);
        profiler.tockWithInfo("=== runFilterThumbFaceBitmapIfNeccessary");
    }

    /**
     * Must run after the face bitmap for this sticker type, thumb flag and face index has been
     * stored by applyFaceBitmap; otherwise the assertion below fails. For caricature types that
     * need a line-free face, the skin color is taken from the no-line bitmap instead.
     */
    public void runFilterSkinBitmap(StickerModel stickerModel, FaceBitmap faceBitmap, int faceIndex) {
        profiler.tick();
        Bitmap filteredFaceBitmap = container.getFaceBitmap(stickerModel.getStickerType(), thumb, faceIndex);
        if (stickerModel.getStickerType() == StickerType.CARICATURE
                || stickerModel.getStickerType() == StickerType.CARICATURE_LOW) {
            if (stickerModel.needToNoLineCaricature(faceIndex)) {
                filteredFaceBitmap = container.getFaceNoLineBitmap(faceIndex);
            }
        }
        Assert.assertNotNull(filteredFaceBitmap);
        applyStickerSkinBitmap(stickerModel, filteredFaceBitmap, faceBitmap, faceIndex);
        profiler.tockWithInfo("=== runFilterSkinBitmap");
    }

    /**
     * Rebuilds full-size (non-thumb) skin bitmaps for every face of a saved sticker from the skin
     * colors stored in its JSON, without running color extraction. A face with no color or a
     * transparent color gets the unfilled skin image.
     */
    public static void makeFilteredSkinBitmap(FilteredBitmapContainer container, StickerJsonModel430 keptStickerJsonInfo) {
        for (int faceIndex = 0; faceIndex < keptStickerJsonInfo.getFaceCount(); faceIndex++) {
            Bitmap fillColoredSkinBitmap;
            String skinImg = StickerResourceName.getSkinImgName(keptStickerJsonInfo.stickerId, false /* thumb */, faceIndex);
            if (keptStickerJsonInfo.getSkinColor(faceIndex) == null || keptStickerJsonInfo.getSkinColor(faceIndex).isTransparent()) {
                // no skin color to fill: use the skin bitmap as it is
                Bitmap noColoredSkinBitmap = StickerResourceFactory.loadFileBitmap(skinImg, false /*thumb*/, true /*mutable*/);
                container.setSkinBitmap(noColoredSkinBitmap, faceIndex, false /* thumb */);
                continue;
            } else {
                StickerFilter.sticker_color skinColorPicked = convertStickerColor(keptStickerJsonInfo.getSkinColor(faceIndex)); 
                StickerFilter keptFilter = null;
                try {
                    // A separate filter instance is created for each colored face because this
                    // method is static and cannot use the instance field.
                    keptFilter = StickerFilter.class.newInstance();
                } catch (Exception e) {
                    LOG.error(e);
                }
                FaceJsonModel faceJsonModel = keptStickerJsonInfo.faces.get(faceIndex);
                Bitmap noColoredSkinBitmap = StickerResourceFactory.loadFileBitmap(skinImg, false /*thumb*/, true /*mutable*/);

                fillColoredSkinBitmap = processFilterFillSkinColor(keptFilter, skinColorPicked, noColoredSkinBitmap, faceJsonModel.skinLuminosity);
                container.setSkinBitmap(fillColoredSkinBitmap, faceIndex, false);

                // Head shot stickers have an extra upper skin layer; it is filled with the same
                // color and luminosity only when its image file loads.
                if (keptStickerJsonInfo.isHeadShot() || keptStickerJsonInfo.isFixedHeadShot()) {
                    String upperSkinImg = StickerResourceName.getUpperSkinImgName(keptStickerJsonInfo.stickerId, false /* thumb */, faceIndex);
                    noColoredSkinBitmap = StickerResourceFactory.loadFileBitmap(upperSkinImg, false /*thumb*/, true /*mutable*/);
                    if (noColoredSkinBitmap != null) {
                        fillColoredSkinBitmap = processFilterFillSkinColor(keptFilter, skinColorPicked, noColoredSkinBitmap, faceJsonModel.skinLuminosity);
                        container.setUpperSkinBitmap(fillColoredSkinBitmap, faceIndex, false);
                    }
                }
            }
        }
    }

    /**
     * Filters one face according to the sticker type, optionally scales it to thumbnail size, then
     * stores it in the container and in the file cache under the type's file name. HEAD_SHOT and
     * FIXED_HEAD_SHOT read headshotBitmapForFilter; every other handled type reads faceBitmap.
     * Types without a case produce nothing.
     */
    private void applyFaceBitmap(Bitmap headshotBitmapForFilter, FaceBitmap faceBitmap, float iso, StickerModel stickerModel,
            int faceIndex,
            CameraModel cameraModel)
            throws Exception, Error {
        if (headshotBitmapForFilter != null) {
            LOG.info(String.format(
                    "=== makeFilterBitmap headshotBitmapForFilter w:%d, h:%d",
                    headshotBitmapForFilter.getWidth(),
                    headshotBitmapForFilter.getHeight()));
        }
        if (faceBitmap != null) {
            LOG.info(String.format(
                    "=== makeFilterBitmap faceBitmap w:%d, h:%d",
                    faceBitmap.bitmap.getWidth(),
                    faceBitmap.bitmap.getHeight()));
        }
        // A local profiler, separate from the field profiler that callers use to time the whole
        // call.
        HandyProfiler profiler = new HandyProfiler(LOG);
        profiler.tick();

        Bitmap finalProcessed = null;
        StickerType stickerType = stickerModel.getStickerType();
        // At ISO 800 or more, the caricature and sketch inputs get a retinex pass first. It
        // modifies faceBitmap.bitmap in place, so the caller's bitmap changes too.
        if (iso >= PRE_PROCESSING_ISO_VALUE) {
            if (stickerType == StickerType.CARICATURE || stickerType == StickerType.CARICATURE_LOW
                    || stickerType == StickerType.SKETCH) {
                HandyImageFilter.retinexFilter(faceBitmap.bitmap, 0.75f);
            }
        }

        if (checkCancel()) {
            return;
        }

        // Scale factor from the face thumb size to a 98 px thumbnail; for example, a thumb size of
        // 196 gives 0.5, halving each side when thumb is set.
        final float originThumbRatio = 98.0f / MemoryStrategy.getFaceThumbSize();
        switch (stickerType) {
            case SKETCH:
                finalProcessed = processFilterMangaFaceBitmap(faceBitmap);

                final int mangaBitmapWidth = finalProcessed.getWidth();
                final int mangaBitmapHeight = finalProcessed.getHeight();

                // Reads every pixel out of the manga result and writes the same array back.
                int[] colors = new int[mangaBitmapWidth * mangaBitmapHeight];
                finalProcessed.getPixels(colors, 0, mangaBitmapWidth, 0, 0, mangaBitmapWidth, mangaBitmapHeight);
                finalProcessed.setPixels(colors, 0, mangaBitmapWidth, 0, 0, mangaBitmapWidth, mangaBitmapHeight);

                if (thumb) {
                    finalProcessed = ImageUtils.scaleGracefully(finalProcessed, originThumbRatio, false);
                }

                container.setFaceBitmap(StickerType.SKETCH, stickerModel.getCoreData().hasFaceMask(),
                        finalProcessed, thumb, true, faceIndex);
                imageFileCacher.addBitmapToCache(FILE_NAME_FACE_MANGA, finalProcessed);
                break;

            // When the sticker needs a line-free caricature, the mixed pass runs, and its
            // line-free output is both stored separately and used as the main face here.
            case CARICATURE_LOW:
                CaricatureBitmap caricatureBitmap;
                if (stickerModel.needToNoLineCaricature(faceIndex)) {
                    caricatureBitmap = processFilterMixedCaricatureLowFaceBitmap(faceBitmap,
                            stickerModel.getOutlineColor(faceIndex));
                    finalProcessed = caricatureBitmap.noLineBitmap;
                    container.setFaceNoLineBitmap(caricatureBitmap.noLineBitmap, faceIndex);
                } else {
                    finalProcessed = processFilterCaricatureLowFaceBitmap(faceBitmap,
                            stickerModel.getOutlineColor(faceIndex));
                }
                if (thumb) {
                    finalProcessed = ImageUtils.scaleGracefully(finalProcessed, originThumbRatio, false);
                }
                container.setFaceBitmap(StickerType.CARICATURE_LOW, stickerModel.getCoreData().hasFaceMask(),
                        finalProcessed, thumb, false, faceIndex);
                imageFileCacher.addBitmapToCache(FILE_NAME_FACE_CARICATURE_LOW, finalProcessed);
                break;

            // Unlike CARICATURE_LOW, this case keeps the lined output as the main face and stores
            // only the line-free output separately for the skin color step.
            case CARICATURE:
                if (stickerModel.needToNoLineCaricature(faceIndex)) {
                    caricatureBitmap = processFilterMixedCaricatureFaceBitmap(faceBitmap,
                            stickerModel.getOutlineColor(faceIndex));
                    finalProcessed = caricatureBitmap.bitmap;
                    container.setFaceNoLineBitmap(caricatureBitmap.noLineBitmap, faceIndex);
                } else {
                    finalProcessed = processFilterCaricatureFaceBitmap(faceBitmap,
                            stickerModel.getOutlineColor(faceIndex));
                }
                if (thumb) {
                    finalProcessed = ImageUtils.scaleGracefully(finalProcessed, originThumbRatio, false);
                }
                container.setFaceBitmap(StickerType.CARICATURE, stickerModel.getCoreData().hasFaceMask(),
                        finalProcessed, thumb, false, faceIndex);
                imageFileCacher.addBitmapToCache(FILE_NAME_FACE_CARICATURE, finalProcessed);
                break;

            case REAL_WS:
                finalProcessed = processFilterRealFaceBitmap(faceBitmap);
                if (thumb) {
                    finalProcessed = ImageUtils.scaleGracefully(finalProcessed, originThumbRatio, false);
                }
                container.setFaceBitmap(StickerType.REAL_WS, stickerModel.getCoreData().hasFaceMask(),
                        finalProcessed, thumb, false, faceIndex);
                imageFileCacher.addBitmapToCache(FILE_NAME_FACE_REAL, finalProcessed);
                break;

            // The head shot is cropped with the currently selected hair and face shape items plus
            // this face's border thickness and outline color; no originThumbRatio scaling is
            // applied, because cropHeadShot receives the thumb flag itself.
            case HEAD_SHOT: {
                finalProcessed = processFilterHeadShotBitmap(headshotBitmapForFilter);
                float exborder = stickerModel.getCoreData().getBoarderThickness(faceIndex);
                int outlineColor = stickerModel.getCoreData().getOutlineColor(faceIndex);
                finalProcessed = HeadShotHelper.cropHeadShot(finalProcessed, cameraModel.getHeadShotShapeModel()
                        .getSelectedHairShapeItem(),
                        cameraModel.getHeadShotShapeModel().getSelectedFaceShapeItem(), exborder, outlineColor, faceIndex,
                        thumb);
                container.setFaceBitmap(StickerType.HEAD_SHOT, stickerModel.getCoreData().hasFaceMask(),
                        finalProcessed, thumb, false, faceIndex);
                imageFileCacher.addBitmapToCache(FILE_NAME_FACE_HEADSHOT, finalProcessed);
                break;
            }
            // The shape item is looked up by the name stored for this face and passed as both the
            // hair and the face shape. The crop's thumb argument is always true here, while the
            // container slot still follows the thumb field.
            case FIXED_HEAD_SHOT: {
                finalProcessed = processFilterHeadShotBitmap(headshotBitmapForFilter);
                float exborder = stickerModel.getCoreData().getBoarderThickness(faceIndex);
                int outlineColor = stickerModel.getCoreData().getOutlineColor(faceIndex);
                String fixedShapedName = cameraModel.stickerModel.getFixedShapeName(faceIndex);
                HeadShotItem item = FixedShapeListApi.getInstance().getContainer().getFixedShapeItem(fixedShapedName);
                finalProcessed = HeadShotHelper.cropHeadShot(finalProcessed, item, item, exborder, outlineColor,
                        faceIndex, true);
                container.setFaceBitmap(StickerType.FIXED_HEAD_SHOT, stickerModel.getCoreData().hasFaceMask(),
                        finalProcessed, thumb, false, faceIndex);
                imageFileCacher.addBitmapToCache(FILE_NAME_FACE_FIXEDSHAPE, finalProcessed);
                break;
            }
            default:
                break;
        }

        // A final cancel check, so that if cancellation arrived during filtering, the results just
        // stored are cleared again.
        if (checkCancel()) {
        }
    }

    /**
     * Picks this face's skin color, stores it in the sticker model, and fills the sticker's skin
     * image with it. Caricature and real types pick from the filtered face; head shot types pick
     * from fixedFaceThumb.bitmap. Sketch keeps the unfilled skin and records a default SkinColor.
     */
    private void applyStickerSkinBitmap(StickerModel stickerModel,
            Bitmap filteredFaceBitmap, FaceBitmap fixedFaceThumb, int faceIndex) {
        StickerFilter.sticker_color skinColorPicked = null;
        String skinImg = StickerResourceName.getSkinImgName(stickerModel.stickerId, thumb, faceIndex);
        Bitmap skinOriBitmap = StickerResourceFactory.loadFileBitmap(skinImg, thumb, true /*mutable*/);
        Bitmap fillColoredSkinBitmap;
        switch (stickerModel.getStickerType()) {
            case CARICATURE:
            case CARICATURE_LOW:
            case REAL_WS:
                skinColorPicked = processFilterExtractSkinColor(filteredFaceBitmap);
                stickerModel.setSkinColor(convertStickerColor(skinColorPicked), faceIndex);
                fillColoredSkinBitmap = processFilterFillSkinColor(filter, skinColorPicked, skinOriBitmap,
                        stickerModel.getSkinLuminosity(faceIndex));
                container.setSkinBitmap(fillColoredSkinBitmap, faceIndex, thumb);
                imageFileCacher.addBitmapToCache(skinImg, fillColoredSkinBitmap);
                break;
            case HEAD_SHOT:
            case FIXED_HEAD_SHOT:
                skinColorPicked = processFilterExtractSkinColor(fixedFaceThumb.bitmap);
                stickerModel.setSkinColor(convertStickerColor(skinColorPicked), faceIndex);
                fillColoredSkinBitmap = processFilterFillSkinColor(filter, skinColorPicked, skinOriBitmap,
                        stickerModel.getSkinLuminosity(faceIndex));
                container.setSkinBitmap(fillColoredSkinBitmap, faceIndex, thumb);
                imageFileCacher.addBitmapToCache(skinImg, fillColoredSkinBitmap);
                break;
            case SKETCH:
                stickerModel.setSkinColor(new SkinColor(), faceIndex);
                // the skin bitmap is used as it is, without color fill
                container.setSkinBitmap(skinOriBitmap, faceIndex, thumb);
                imageFileCacher.addBitmapToCache(skinImg, skinOriBitmap);
                break;
            default:
                break;
        }

        // The upper skin layer reuses skinColorPicked from the switch above and is skipped when
        // its image does not load.
        if (stickerModel.isHeadShot() || stickerModel.isFixedHeadShot()) {
            String upperSkinImg = StickerResourceName.getUpperSkinImgName(stickerModel.stickerId, thumb, faceIndex);
            skinOriBitmap = StickerResourceFactory.loadFileBitmap(upperSkinImg, thumb, true /*mutable*/);
            if (skinOriBitmap != null) {
                fillColoredSkinBitmap = processFilterFillSkinColor(filter, skinColorPicked, skinOriBitmap,
                        stickerModel.getSkinLuminosity(faceIndex));
                container.setUpperSkinBitmap(fillColoredSkinBitmap, faceIndex, thumb);
                imageFileCacher.addBitmapToCache(upperSkinImg, fillColoredSkinBitmap);
            }
        }
    }

    /**
     * Returns a masked ARGB_8888 copy of faceBitmap, leaving the source bitmap untouched. If the
     * mask drawable does not decode, the copy is returned unmasked; a null input returns null.
     */
    public static Bitmap makeMaskedFaceBitmap(Bitmap faceBitmap, StickerType stickerType, boolean thumb,
            boolean recyleSourceBitmap, boolean hasAlphaBitmap) {
        if (faceBitmap == null) {
            return null;
        }
        Bitmap fixedFaceBitmap = faceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // The small mask drawable is used for thumbnails and the full one otherwise; it is
        // stretched to the face size when drawn.
        Bitmap maskBitmap = StickerResourceFactory
                .decodeResource(thumb ? R.drawable.face_mask_s : R.drawable.face_mask);

        if (maskBitmap != null) {
            Paint p = new Paint();
            p.setFilterBitmap(true);
            p.setAntiAlias(true);
            Canvas c = new Canvas(fixedFaceBitmap);

            // Sketch faces without their own alpha channel have a white-ish background that is cut
            // out before masking.
            if (stickerType == StickerType.SKETCH) {
                if (hasAlphaBitmap == false) {
                    final int width = fixedFaceBitmap.getWidth();
                    final int height = fixedFaceBitmap.getHeight();
                    int[] pixels = new int[width * height];

                    fixedFaceBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                    int pixelCount = pixels.length;
                    // make opaque near-white pixels transparent
                    for (int i = 0; i < pixelCount; i++) {
                        int alpha = Color.alpha(pixels[i]);
                        if (alpha == 0xFF) {
                            int r = Color.red(pixels[i]);
                            int g = Color.green(pixels[i]);
                            int b = Color.blue(pixels[i]);

                            // An opaque pixel with all three channels at 180 or above becomes
                            // fully transparent; for example (200, 190, 185) is cleared, while
                            // (200, 170, 255) is kept because green is below 180.
                            if (r >= 180 && g >= 180 && b >= 180) {
                                pixels[i] = 0x0;
                            }
                        }
                    }

                    fixedFaceBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                }
            }

            // DST_IN keeps the face pixels only where the mask is opaque and scales their alpha by
            // the mask alpha, so the face takes the mask's outline.
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            c.drawBitmap(maskBitmap,
                    new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight()),
                    new Rect(0, 0, fixedFaceBitmap.getWidth(), fixedFaceBitmap.getHeight()), p);
        }
        return fixedFaceBitmap;
    }

    /**
     * Packs the three picked RGB triples into SkinColor's three colors in the same order; a null
     * input gives a default SkinColor.
     */
    private static SkinColor convertStickerColor(StickerFilter.sticker_color pickedColor) {
        if (pickedColor == null) {
            return new SkinColor();
        }
        return new SkinColor(
                Color.rgb(pickedColor.getR(), pickedColor.getG(), pickedColor.getB()),
                Color.rgb(pickedColor.getR1(), pickedColor.getG1(), pickedColor.getB1()),
                Color.rgb(pickedColor.getR2(), pickedColor.getG2(), pickedColor.getB2()));
    }

    /**
     * Inverse of the converter above: splits each of the three SkinColor colors back into the
     * struct's channels. A null SkinColor leaves the struct as newly constructed.
     */
    private static StickerFilter.sticker_color convertStickerColor(SkinColor skinColor) {
        StickerFilter.sticker_color stickerColor = new StickerFilter.sticker_color();
        if (skinColor != null) {
            stickerColor.setR(Color.red(skinColor.color));
            stickerColor.setR1(Color.red(skinColor.color1));
            stickerColor.setR2(Color.red(skinColor.color2));
            stickerColor.setG(Color.green(skinColor.color));
            stickerColor.setG1(Color.green(skinColor.color1));
            stickerColor.setG2(Color.green(skinColor.color2));
            stickerColor.setB(Color.blue(skinColor.color));
            stickerColor.setB1(Color.blue(skinColor.color1));
            stickerColor.setB2(Color.blue(skinColor.color2));
        }
        return stickerColor;
    }

}
