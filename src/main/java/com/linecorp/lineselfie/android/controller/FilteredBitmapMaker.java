/*
 * Turns one captured photo into every face image and skin image that a chosen sticker set needs,
 * and publishes them to a shared FilteredBitmapContainer and a static file cacher. A caller starts
 * runFilter or detectFaceAndRunFilter, which run a background command: it detects the face, then
 * calls makeFilteredBitmap. makeFilteredBitmap clears both stores, works out from the sticker
 * types which styles to build, and runs the matching StickerFilter passes. It stores each result
 * under a fixed name, then colours each sticker's skin image with a skin colour taken from a
 * masked face. Cancellation is a volatile flag, polled at three checkpoints. The static helpers
 * rebuild single skin images later from the SkinColor saved on each sticker.
 */
package com.linecorp.lineselfie.android.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.linecorp.common.image.filter.HandyImageFilter;
import com.linecorp.lineselfie.android.camera.controller.HeadShotHelper;
import com.linecorp.lineselfie.android.controller.FaceDetectController.OnFaceDetectListener;
import com.linecorp.lineselfie.android.helper.BitmapRecycler;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;
import com.linecorp.lineselfie.android.helper.HandyProfiler;
import com.linecorp.lineselfie.android.helper.ImageUtils;
import com.linecorp.lineselfie.android.helper.SimpleProgressAsyncTask;
import com.linecorp.lineselfie.android.helper.utils.RawImageFileCacherExImpl;
import com.linecorp.lineselfie.android.model.FaceBitmap;
import com.linecorp.lineselfie.android.model.FaceInfo;
import com.linecorp.lineselfie.android.model.FilteredBitmapContainer;
import com.linecorp.lineselfie.android.model.JsonInfo;
import com.linecorp.lineselfie.android.model.JsonInfo.StickerType;
import com.linecorp.lineselfie.android.model.SkinColor;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.model.StickerSet.StickerSetType;
import com.linecorp.lineselfie.android.resource.helper.ResourceHelper;
import com.nhn.android.common.image.filter.StickerFilter;
import com.nhn.android.common.image.filter.StickerFilter.sticker_caricuture_param;
import com.nhn.android.common.image.filter.StickerFilter.sticker_color;
import com.nhn.android.common.image.filter.StickerFilter.sticker_color_fill_param;
import com.nhn.android.common.image.filter.StickerFilter.sticker_eyes_param;
import com.nhn.android.common.image.filter.StickerFilter.sticker_filter_param;
import com.nhn.android.common.image.filter.StickerFilter.sticker_manga_param;
import com.nhn.android.common.image.filter.StickerFilter.sticker_skin_color_param;
import com.nhn.android.common.image.filter.StickerFilterParam;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;

public class FilteredBitmapMaker {

    private static final LogObject LOG = new LogObject("FilteredBitmapMaker");
    
    /**
     * Cache keys that makeFilteredBitmap uses for each face style in the file cacher; any code
     * that reads these files back must use the same names.
     */
    public static final String FILE_NAME_FACE_REAL           = "face_real";
    public static final String FILE_NAME_FACE_CARICATURE     = "face_caricature";
    public static final String FILE_NAME_FACE_CARICATURE_LOW = "face_caricature_low";
    public static final String FILE_NAME_FACE_MANGA          = "face_manga";
    public static final String FILE_NAME_FACE_HEADSHOT       = "face_headshot";

    /**
     * Receives the result value that the background command's onResult is handed; a cancelled run
     * still reports true, because makeFilteredBitmap just returns early.
     */
    public interface OnFilterCompleteListener {
        public void onFilterComplete(boolean isSuccessful);
    }
    
    /**
     * makeFilteredBitmap applies the retinex pre-pass only when isoValue is at least this value
     * and neither real nor head-shot output is needed; for example, 800 qualifies and 799 does
     * not.
     */
    private static final int PRE_PROCESSING_ISO_VALUE = 800;
    
    /**
     * Used only to build the SimpleProgressAsyncTask when progress is requested.
     */
    private Context context;

    
    /**
     * Shared bean looked up from BeanContainerImpl, so other code reads the same bitmaps; it is
     * cleared at the start of each run and whenever checkCancel sees the flag.
     */
    private FilteredBitmapContainer container;
    /**
     * Static, so every maker instance and the static helpers share one cacher; initFileCacher
     * creates it lazily on first use.
     */
    private static RawImageFileCacherExImpl imageFileCacher;
    private HandyProfiler profiler = new HandyProfiler(LOG);
    /**
     * Created reflectively in the constructor; if that throws, the error is only logged and the
     * field stays null.
     */
    private StickerFilter filter;

    /**
     * Flags filled by getBitmapNeeds; makeFilteredBitmap reads them to decide which filter passes
     * to run and which to skip.
     */
    static class BitmapNeeds {
        boolean needToManga             = false;
        boolean needToCaricature        = false;
        boolean needToCaricatureLow     = false;
        /**
         * Set only when a caricature style is needed and the outline colour is non-zero; it
         * selects the mix filter, which fills two outputs in one call.
         */
        boolean needToNoLineCaricature  = false;
        boolean needToReal              = false;
        boolean needToHeadShot          = false;

        public BitmapNeeds(boolean needToManga, boolean needToCaricature, boolean needToCaricatureLow, boolean needToNoLineCaricature,
                boolean needToReal, boolean needToHeadShot) {
            super();
            this.needToManga = needToManga;
            this.needToCaricature = needToCaricature;
            this.needToCaricatureLow = needToCaricatureLow;
            this.needToNoLineCaricature = needToNoLineCaricature;
            this.needToReal = needToReal;
            this.needToHeadShot = needToHeadShot;
        }

        /**
         * Used only for the debug log line in makeFilteredBitmap.
         */
        @Override
        public String toString() {
            String string = "";
            string += "needToManga = " + needToManga;
            string += ", needToCaricature = " + needToCaricature;
            string += ", needToCaricatureLow = " + needToCaricatureLow;
            string += ", needToNoLineCaricature = " + needToNoLineCaricature;
            string += ", needToReal = " + needToReal;
            string += ", needToHeadShot = " + needToHeadShot;
            return string;
        }
    }
    
    /**
     * Holds the two destination bitmaps that process_caricuture_mix fills in a single call;
     * makeFilteredBitmap keeps one of them and masks or recycles the other.
     */
    static class CaricatureBitmap {
        public Bitmap bitmap;
        public Bitmap noLineBitmap;

        public CaricatureBitmap(Bitmap bitmap, Bitmap noLineBitmap) {
            super();
            this.bitmap = bitmap;
            this.noLineBitmap = noLineBitmap;
        }
    }
    
    /**
     * Order matters little, but the filter and container must exist before any process method
     * runs, and initFileCacher makes sure the static cacher exists for makeFilteredBitmap.
     */
    public FilteredBitmapMaker(Context context) {
        super();
        this.context = context;
        try {
            filter = StickerFilter.class.newInstance();
        } catch (Exception e) {
            LOG.error(e);
        }
        container = BeanContainerImpl.instance().getBean(FilteredBitmapContainer.class);
        initFileCacher();
    }

    /**
     * Creates the cacher only once; later calls keep the existing instance and its "filteredraw"
     * files directory.
     */
    private static void initFileCacher() {
        if (imageFileCacher == null) {
            imageFileCacher = new RawImageFileCacherExImpl();
            imageFileCacher.setFilesDirIntelligently("filteredraw");
        }
    }
    
    /**
     * Calls initFileCacher first so that callers get a usable cacher even if no maker was ever
     * constructed.
     */
    public static RawImageFileCacherExImpl getFileCacher() {
        initFileCacher();
        return imageFileCacher;
    }
    
    /**
     * The filter writes into a freshly allocated sticker_color; the result code is only logged, so
     * the object is returned as the filter left it even when the call reports a failure.
     */
    public sticker_color processFilterExtractSkinColor(Bitmap src) {
        sticker_color color = new sticker_color();
        sticker_skin_color_param skinParam = StickerFilterParam.buildSkinParam(src.getWidth(), src.getHeight());
        int resultCode = filter.process_extract_skin_color(src, skinParam, color);
        LOG.debug("process_extract_skin_color:resultCode = " + resultCode);
        return color;
    }

    /**
     * Writes to a new ARGB_8888 bitmap the size of the face; the source is left alone because
     * later passes and makeFilteredBitmap still use faceBitmap.bitmap.
     */
    private Bitmap processFilterMangaFaceBitmap(FaceBitmap faceBitmap) {
        
        Bitmap src = faceBitmap.bitmap;
        Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Config.ARGB_8888);
        
        sticker_manga_param mangaParam = StickerFilterParam.buildFaceMangaParam(src.getWidth(), src.getHeight(), faceBitmap.faceInfo);
        int resultCode = filter.process_manga(src, dst, mangaParam);
        LOG.debug("process_manga:resultCode = " + resultCode);
        return dst;
    }
    
    /**
     * An outlineColor of exactly 0 selects process_caricuture_without_line; any other value, such
     * as opaque black, selects the outlined process_caricuture.
     */
    public Bitmap processFilterCaricatureFaceBitmap(FaceBitmap faceBitmap, int outlineColor) {
        
        Bitmap src = faceBitmap.bitmap;
        Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Config.ARGB_8888);
        
        sticker_caricuture_param cariParam = StickerFilterParam.buildFaceCaricatureParam(src.getWidth(), src.getHeight(), faceBitmap.faceInfo, outlineColor);
        int resultCode;
        if (outlineColor == 0) {
            resultCode = filter.process_caricuture_without_line(src, dst, cariParam);
        }
        else {
            resultCode = filter.process_caricuture(src, dst, cariParam);
        }
        LOG.debug("process_caricuture:resultCode = " + resultCode + ", outlineColor = " + outlineColor);
        return dst;
    }
    
    /**
     * Same branch on outlineColor as the regular caricature, but the parameters come from
     * buildFaceCaricatureLowParam.
     */
    public Bitmap processFilterCaricatureLowFaceBitmap(FaceBitmap faceBitmap, int outlineColor) {
        
        Bitmap src = faceBitmap.bitmap;
        Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Config.ARGB_8888);
        
        sticker_caricuture_param cariParam = StickerFilterParam.buildFaceCaricatureLowParam(src.getWidth(), src.getHeight(), faceBitmap.faceInfo, outlineColor);
        int resultCode;
        if (outlineColor == 0) {
            resultCode = filter.process_caricuture_without_line(src, dst, cariParam);
        }
        else {
            resultCode = filter.process_caricuture(src, dst, cariParam);
        }
        LOG.debug("process_caricuture:resultCode = " + resultCode + ", outlineColor = " + outlineColor);
        return dst;
    }
    
    /**
     * Allocates both destinations at full face size and fills them with one process_caricuture_mix
     * call, using the regular caricature parameters.
     */
    private CaricatureBitmap processFilterMixedCaricatureFaceBitmap(FaceBitmap faceBitmap, int outlineColor) {
        
        Bitmap src = faceBitmap.bitmap;
        Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Config.ARGB_8888);
        Bitmap noLineBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Config.ARGB_8888);
        
        sticker_caricuture_param cariParam = StickerFilterParam.buildFaceCaricatureParam(src.getWidth(), src.getHeight(), faceBitmap.faceInfo, outlineColor);
        int resultCode = filter.process_caricuture_mix(src, bitmap, noLineBitmap, cariParam);
        LOG.debug("process_caricuture_mix:resultCode = " + resultCode + ", outlineColor = " + outlineColor);
        return new CaricatureBitmap(bitmap, noLineBitmap);
    }
    
    /**
     * Same as the mixed caricature, except that it uses the low parameter set; makeFilteredBitmap
     * keeps only noLineBitmap from this pair.
     */
    private CaricatureBitmap processFilterMixedCaricatureLowFaceBitmap(FaceBitmap faceBitmap, int outlineColor) {
        
        Bitmap src = faceBitmap.bitmap;
        Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Config.ARGB_8888);
        Bitmap noLineBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Config.ARGB_8888);
        
        sticker_caricuture_param cariParam = StickerFilterParam.buildFaceCaricatureLowParam(src.getWidth(), src.getHeight(), faceBitmap.faceInfo, outlineColor);
        int resultCode = filter.process_caricuture_mix(src, bitmap, noLineBitmap, cariParam);
        LOG.debug("process_caricuture_mix:resultCode = " + resultCode + ", outlineColor = " + outlineColor);
        return new CaricatureBitmap(bitmap,noLineBitmap);
    }
    
    /**
     * Runs four passes in order: brighten at 30, smooth at 40, sharpen at 50, then eye enlargement
     * driven by faceInfo. Each pass writes a fresh bitmap, so at most three face-sized bitmaps are
     * alive at once.
     */
    private Bitmap processFilterRealFaceBitmap(FaceBitmap faceBitmap) {
        
        Bitmap src = faceBitmap.bitmap;
        int width = src.getWidth();
        int height = src.getHeight();
        
        Bitmap dst = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        
        sticker_filter_param filterParam = StickerFilterParam.buildStickerFilterParam(width, height, 30);
        filter.process_skin_brighten(src, dst, filterParam);

        // From here on src points at the previous pass's output, so the recycle calls below free
        // only intermediates and never faceBitmap.bitmap, which later passes in makeFilteredBitmap
        // still read.
        src = dst;
        dst = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        filterParam = StickerFilterParam.buildStickerFilterParam(width, height, 40);
        filter.process_skin_smooth(src, dst, filterParam);
        
        BitmapRecycler.recycleSafely(src);
        
        src = dst;
        dst = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        filterParam = StickerFilterParam.buildStickerFilterParam(width, height, 50);
        filter.process_sharpen(src, dst, filterParam);
        
        BitmapRecycler.recycleSafely(src);
        
        src = dst;
        dst = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        sticker_eyes_param eyesParam = StickerFilterParam.buildStickerEyesParam(width, height, faceBitmap.faceInfo);
        filter.process_eyes_large(src, dst, eyesParam);
        
        BitmapRecycler.recycleSafely(src);
        
        return dst;
        
    }
    
    /**
     * 헤드샷용 비트맵에 밝게, 부드럽게, 눈 크게, 선명하게 필터를 차례로 적용한다.
     * @param src  입력이미지
     * @param faceBitmap 얼굴정보
     */
    private Bitmap processFilterHeadShotBitmap(Bitmap src, FaceBitmap faceBitmap) {
        // Unlike the real pipeline, every strength is 30 and the eyes are enlarged before
        // sharpening; the caller's src is never recycled here, only the intermediates are.
        int width = src.getWidth();
        int height = src.getHeight();
        
        Bitmap dst = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        
        sticker_filter_param filterParam = StickerFilterParam.buildStickerFilterParam(width, height, 30);
        filter.process_skin_brighten(src, dst, filterParam);

        src = dst;
        dst = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        filterParam = StickerFilterParam.buildStickerFilterParam(width, height, 30);
        filter.process_skin_smooth(src, dst, filterParam);
        
        BitmapRecycler.recycleSafely(src);
        
        src = dst;
        dst = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        sticker_eyes_param eyesParam = StickerFilterParam.buildStickerEyesParam(width, height, faceBitmap.faceInfo);
        filter.process_eyes_large(src, dst, eyesParam);
        
        BitmapRecycler.recycleSafely(src);
        
        src = dst;
        dst = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        filterParam = StickerFilterParam.buildStickerFilterParam(width, height, 30);
        filter.process_sharpen(src, dst, filterParam);
        
        BitmapRecycler.recycleSafely(src);
        
        return dst;
    }
    
    /**
     * Used when face detection failed: each sticker's skin resource is stored as is, with a
     * default SkinColor, in both the container and the cacher; head-shot stickers also get their
     * upper skin stored.
     */
    private void makeUnFilteredSkinBitmap(StickerSet selectedStickerSet) {

        for (JsonInfo stickerInfo : selectedStickerSet.stickerList) {
            String skinName = ResourceHelper.getSkinImgName(stickerInfo.stickerId);
            Bitmap skinBitmap = ResourceHelper.getBitmapByName(skinName);
            stickerInfo.setSkinColor(new SkinColor());
            container.putSkinBitmap(skinName, skinBitmap);
            imageFileCacher.addBitmapToCache(skinName, skinBitmap);
            
            // 헤드샷인 경우 윗옷 스킨도 처리
            if (stickerInfo.isHeadShot()) {
                String upperSkinName = ResourceHelper.getUpperSkinImgName(stickerInfo.stickerId);
                Bitmap uppserSkinBitmap = ResourceHelper.getBitmapByName(ResourceHelper.getUpperSkinImgName(stickerInfo.stickerId));
                container.putSkinBitmap(upperSkinName, uppserSkinBitmap);
                imageFileCacher.addBitmapToCache(upperSkinName, uppserSkinBitmap);
            }
        }
    }

    /**
     * Static so that the static rebuild helpers can pass their own filter. When skinBitmap is null
     * it returns null without calling the filter; otherwise it fills a new bitmap of the skin's
     * size.
     */
    private static Bitmap processFilterFillSkinColor(StickerFilter filter, sticker_color color, Bitmap skinBitmap, int skinLuminosity) {
        Bitmap dst = null;
        if (skinBitmap != null) {
            dst = Bitmap.createBitmap(skinBitmap.getWidth(), skinBitmap.getHeight(), Config.ARGB_8888);
            
            sticker_color_fill_param colorFillParam = StickerFilterParam.buildColorFillParam(skinBitmap.getWidth(), skinBitmap.getHeight(), color, skinLuminosity);
            int resultCode = filter.process_color_fill(skinBitmap, dst, colorFillParam);
            LOG.debug("process_color_fill:resultCode = " + resultCode);
        }
        return dst;        
    }
    
    /**
     * Volatile because cancelFilter is called from another thread while checkCancel reads the flag
     * on the background thread.
     */
    private volatile boolean isFilterCancelled = false;
    /**
     * Only raises the flag; the work stops at the next checkCancel inside makeFilteredBitmap, not
     * at once.
     */
    public void cancelFilter() {
        isFilterCancelled = true;
    }
    
    /**
     * On cancel it empties the container and the cacher, so that no partial result stays visible,
     * and returns true so the caller returns. The flag stays set until the next run resets it.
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
     * Always follows the head-shot route: it detects the face with no face listener, builds the
     * head-shot filter source from src, and runs makeFilteredBitmap on it.
     */
    public void runFilter(
            final Bitmap src,
            final RectF defaultFaceRect,
            final float isoValue,
            final StickerSet stickerSet,
            final OnFilterCompleteListener filterListener,
            boolean showProgress)
    {
        // Reset here so that a cancel from an earlier run does not abort this one at its first
        // checkpoint.
        isFilterCancelled = false;
        HandyAsyncCommandEx command = new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {

                String currentHeadshotItemName = HeadShotHelper.getCurrentHeadShotItemName();
                stickerSet.setHeadShotItemName(currentHeadshotItemName);
                
                RectF headShotDefaultFaceRect = defaultFaceRect;
                FaceDetectController faceDetectController = new FaceDetectController();
                // Passing null means that no face-detection callback fires for this route.
                FaceBitmap faceBitmap = faceDetectController.detectFaceAndGetBitmap(src, headShotDefaultFaceRect, null); // 얼굴찾기

                Bitmap headShotBitmapForFilter = HeadShotHelper.makeBitmapForFilter(src);
                makeFilteredBitmap(headShotBitmapForFilter, faceBitmap, isoValue, stickerSet);
                // makeFilteredBitmap keeps only the cropped, filtered copy, so the filter source
                // can be freed once it returns.
                BitmapRecycler.recycleSafely(headShotBitmapForFilter);

                return true;
            }

            
            @Override
            public void onResult(boolean result, Exception e) {
                if (filterListener != null) {
                    filterListener.onFilterComplete(result);
                }
            }
        };
        
        // With progress, the task needs the context to show its UI; otherwise a plain
        // HandyAsyncTaskEx runs the same command.
        if (showProgress) {
            SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(context, command);
            task.execute();
        }
        else {
            HandyAsyncTaskEx task = new HandyAsyncTaskEx(command);
            task.execute();            
        }
    }

    /**
     * Convenience overload that runs without a progress display.
     */
    public void detectFaceAndRunFilter(
            final Bitmap src,
            final RectF defaultFaceRect,
            final float isoValue,
            final StickerSet stickerSet,
            final OnFilterCompleteListener filterListener,
            final OnFaceDetectListener faceListener)
    {
        detectFaceAndRunFilter(src, defaultFaceRect, isoValue, stickerSet, filterListener, faceListener, false);
    }

    /**
     * 얼굴찾기 및 필터링<br>
     * 얼굴인식 프로그래스를 사용 가능하다.
     * @param defaultFaceRect 기본 얼굴 영역
     * @param isoValue ISO값, 일정 수준 이상인 경우 RetinexFilter를 적용한다.
     * @param stickerSet 선택된 스티커셋
     * @param filterListener 얼굴인식 이후 필터링 처리후 리스너
     * @param faceListener 얼굴인식 리스너
     */
    public void detectFaceAndRunFilter(
            final Bitmap src,
            final RectF defaultFaceRect,
            final float isoValue,
            final StickerSet stickerSet,
            final OnFilterCompleteListener filterListener,
            final OnFaceDetectListener faceListener,
            boolean showProgress)
    {
        // Clears any earlier cancel before the new command starts.
        isFilterCancelled = false;
        HandyAsyncCommandEx command = new HandyAsyncCommandEx() {
            
            @Override
            public boolean executeExceptionSafely() throws Exception {

                // Head-shot sets take the filter source from
                // HeadShotHelper.makeBitmapForFilter(src); other sets go through the profiled
                // branch below.
                if (stickerSet.isHeadShotType()) {
                    String currentHeadshotItemName = HeadShotHelper.getCurrentHeadShotItemName();
                    stickerSet.setHeadShotItemName(currentHeadshotItemName);
                    
                    RectF headShotDefaultFaceRect = defaultFaceRect;
                    FaceDetectController faceDetectController = new FaceDetectController();
                    FaceBitmap faceBitmap = faceDetectController.detectFaceAndGetBitmap(src, headShotDefaultFaceRect, faceListener); // 얼굴찾기

                    Bitmap headShotBitmapForFilter = HeadShotHelper.makeBitmapForFilter(src);
                    makeFilteredBitmap(headShotBitmapForFilter, faceBitmap, isoValue, stickerSet);
                }
                else {
                    // The tick and tock pairs time face detection and filtering separately, and
                    // the profiler reports through LOG.
                    profiler.tick("getFaceBitmap " + ImageUtils.getBitmapToString(src));
                    
                    FaceDetectController faceDetectController = new FaceDetectController();
                    FaceBitmap faceBitmap = faceDetectController.detectFaceAndGetBitmap(src, defaultFaceRect, faceListener); // 얼굴찾기

                    profiler.tock();
                    profiler.tick("make filtered bitmap " + ImageUtils.getBitmapToString(faceBitmap.bitmap));
                    
                    // Here src itself is the head-shot source; it is read only if
                    // needs.needToHeadShot turns out true, and makeFilteredBitmap never recycles
                    // it.
                    makeFilteredBitmap(src, faceBitmap, isoValue, stickerSet);
                    
                    profiler.tock();
                }
                return true;
            }

            
            @Override
            public void onResult(boolean result, Exception e) {
                // Logs the exception first, then always informs the listener, if there is one, of
                // the result.
                if (e != null) {
                	LOG.warn(e);
                }
                
                if (filterListener != null) {
                    filterListener.onFilterComplete(result);
                }
            }
        };
        
        if (showProgress) {
            SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(context, command);
            task.execute();
        }
        else {
            HandyAsyncTaskEx task = new HandyAsyncTaskEx(command);
            task.execute();            
        }

    }
    
    /**
     * Builds every needed style from faceBitmap, then the skin images. Both stores are cleared
     * first so that results from an earlier run are never mixed with this one.
     */
    private void makeFilteredBitmap(Bitmap headShotBitmapForFilter, FaceBitmap faceBitmap, float isoValue, StickerSet stickerSet) {

        container.clear();
        imageFileCacher.clearCache();

        // For example, a set whose stickers are [CARICATURE, SKETCH] and whose outline is non-zero
        // gives needToCaricature, needToNoLineCaricature and needToManga.
        BitmapNeeds needs = getBitmapNeeds(stickerSet);
        LOG.debug("needs = " + needs);
        // 어두운 부분을 좀더 밝게하게 위해 레티넥스 필터를 적용한다.
        if (needs.needToReal == false && needs.needToHeadShot == false && isoValue >= PRE_PROCESSING_ISO_VALUE) {
            // The return value is not used, so the filter is meant to work on faceBitmap.bitmap
            // itself, before any style pass reads it.
            HandyImageFilter.retinexFilter(faceBitmap.bitmap, 0.75f);
        }
        
        // First checkpoint, before any costly style pass has run.
        if (checkCancel()) {
            return;
        }
        
        Bitmap mangaBitmap = null;
        // stickerType 별 비트맵 생성
        if (needs.needToManga) {
            mangaBitmap = processFilterMangaFaceBitmap(faceBitmap);
        }
        
        Bitmap realBitmap = null;
        if (needs.needToReal) {
            realBitmap = processFilterRealFaceBitmap(faceBitmap);
        }
        
        Bitmap caricatureBitmap = null;
        Bitmap caricatureLowBitmap = null;
        Bitmap headShotBitmap = null;

        // The head-shot is filtered at full size, then cropped with the set's border thickness and
        // outline colour; the uncropped filtered copy is freed right away.
        if (needs.needToHeadShot) {
            Bitmap filterdBitmap = processFilterHeadShotBitmap(headShotBitmapForFilter, faceBitmap);
            headShotBitmap = HeadShotHelper.cropHeadShot(filterdBitmap, stickerSet.borderThickness, stickerSet.outlineColor);
            BitmapRecycler.recycleSafely(filterdBitmap);
        }

        Bitmap maskedNoLineCaricatureBitmap = null; // SKIN 임시 생성용, 저장 대상 아님
        // Caricature wins over caricature-low: if a set holds both types, only caricatureBitmap is
        // produced and caricatureLowBitmap stays null.
        if (needs.needToNoLineCaricature) {
            if (needs.needToCaricature) {
                CaricatureBitmap caricatureBitmaps = processFilterMixedCaricatureFaceBitmap(faceBitmap, stickerSet.outlineColor);
                caricatureBitmap = caricatureBitmaps.bitmap;
                // The no-line output is masked at once with recycleSourceBitmap true, so only the
                // masked copy survives; it is later the source for the caricature skin colour.
                maskedNoLineCaricatureBitmap = makeMaskedFaceBitmap(caricatureBitmaps.noLineBitmap, StickerType.CARICATURE, true);
            }
            else {
                if (needs.needToCaricatureLow) {
                    CaricatureBitmap caricatureBitmaps = processFilterMixedCaricatureLowFaceBitmap(faceBitmap, stickerSet.outlineColor);
                    // In the low path the no-line output becomes the stored caricature-low image
                    // and the outlined one is freed; maskedNoLineCaricatureBitmap stays null here.
                    caricatureLowBitmap = caricatureBitmaps.noLineBitmap;
                    BitmapRecycler.recycleSafely(caricatureBitmaps.bitmap);
                }
            }
        }
        else {
            // Reached when the outline colour is 0 or no caricature is needed; with outline 0 the
            // single-pass methods take their without-line branch.
            if (needs.needToCaricature) {
                caricatureBitmap = processFilterCaricatureFaceBitmap(faceBitmap, stickerSet.outlineColor);
            }
            else {
                if (needs.needToCaricatureLow) {
                    caricatureLowBitmap = processFilterCaricatureLowFaceBitmap(faceBitmap, stickerSet.outlineColor);
                }
            }
        }

        // All face-based passes are done, so the source pixels are freed; from here on only
        // faceInfo is read from faceBitmap.
        BitmapRecycler.recycleSafely(faceBitmap.bitmap);
        
        // Second checkpoint: it frees the outputs that have not yet been handed to the container.
        if (checkCancel()) {
            BitmapRecycler.recycleSafely(mangaBitmap, caricatureBitmap, caricatureLowBitmap, maskedNoLineCaricatureBitmap);
            return;
        }
        
        // Each output is stored in the container and in the cacher under its fixed name; styles
        // that were not needed are passed as null.
        container.setRealBitmap(realBitmap);
        imageFileCacher.addBitmapToCache(FILE_NAME_FACE_REAL, realBitmap);
        
        container.setHeadShotBitmap(headShotBitmap);
        imageFileCacher.addBitmapToCache(FILE_NAME_FACE_HEADSHOT, headShotBitmap);
        
        container.setCaricatureBitmap(caricatureBitmap);
        imageFileCacher.addBitmapToCache(FILE_NAME_FACE_CARICATURE, caricatureBitmap);
        
        container.setCaricatureLowBitmap(caricatureLowBitmap);
        imageFileCacher.addBitmapToCache(FILE_NAME_FACE_CARICATURE_LOW, caricatureLowBitmap);
        
        FaceInfo faceInfo = faceBitmap.faceInfo;
        // Without a detected face there is no reliable skin region, so the skin resources are
        // stored unfiltered instead of being coloured.
        if (faceInfo.isFaceDetectionFailed()) {
            makeUnFilteredSkinBitmap(stickerSet);
        }
        else {
            // The caricature skin colour comes from the masked no-line image if one was made;
            // otherwise the container's masked caricature, or else caricature-low, image is used.
            Bitmap caricatureFaceBitmap = null;
            if (maskedNoLineCaricatureBitmap != null) {
                caricatureFaceBitmap = maskedNoLineCaricatureBitmap;
            }
            else {
                if (needs.needToCaricature) {
                    caricatureFaceBitmap = container.getMaskedFaceBitmap(StickerType.CARICATURE);
                }
                else {
                    caricatureFaceBitmap = container.getMaskedFaceBitmap(StickerType.CARICATURE_LOW);
                }
            }
            // These are looked up whatever the needs; makeFilteredSkinBitmap reads them only for
            // REAL_WS or HEAD_SHOT stickers.
            Bitmap realFaceBitmap = container.getMaskedFaceBitmap(StickerType.REAL_WS);
            Bitmap headShotFaceBitmap = container.getMaskedFaceBitmap(StickerType.HEAD_SHOT);
            makeFilteredSkinBitmap(caricatureFaceBitmap, realFaceBitmap, headShotFaceBitmap, stickerSet);
        }

        // The masked no-line image served only to extract the skin colour and is never stored, so
        // it is freed here.
        BitmapRecycler.recycleSafely(maskedNoLineCaricatureBitmap);

        // Third checkpoint; manga has not been stored yet, so it is freed along with the
        // caricature outputs.
        if (checkCancel()) {
            BitmapRecycler.recycleSafely(mangaBitmap, caricatureBitmap, caricatureLowBitmap);
            return;
        }

        // The manga image is stored last; the pixel round trip needs a temporary int array of
        // width times height, for example 262144 ints, about 1 MB, for a 512 by 512 image.
        if (mangaBitmap != null) {
            // 픽셀 데이터를 setPixels로 다시 기록한 뒤 저장한다.
            int magaBitmapWith = mangaBitmap.getWidth();
            int magaBitmapHeight = mangaBitmap.getHeight();
            int[] pixels = new int[magaBitmapWith * magaBitmapHeight];
            mangaBitmap.getPixels(pixels, 0, magaBitmapWith, 0, 0, magaBitmapWith, magaBitmapHeight);
            mangaBitmap.setPixels(pixels, 0, magaBitmapWith, 0, 0, magaBitmapWith, magaBitmapHeight);
            
            container.setMangaBitmap(mangaBitmap, true);
            imageFileCacher.addBitmapToCache(FILE_NAME_FACE_MANGA, mangaBitmap);
        }
    }

    /**
     * Scans every sticker once. A HEAD_SHOT set type forces head-shot output even when no
     * HEAD_SHOT sticker is present, and sticker types not tested here set no flag.
     */
    private BitmapNeeds getBitmapNeeds(StickerSet selectedStickerSet) {
        boolean needToManga = false;            
        boolean needToCaricature = false;
        boolean needToCaricatureLow = false;
        boolean needToNoLineCaricature = false;
        boolean needToReal = false;
        boolean needToHeadShot = false;

        if (selectedStickerSet.stickerSetType == StickerSetType.HEAD_SHOT) {
            needToHeadShot = true;
        }
        
        // An outline colour of exactly 0 counts as transparent, and then no caricature type asks
        // for the no-line mix path.
        boolean isTransparent = selectedStickerSet.outlineColor == 0;

        for (JsonInfo stickerInfo : selectedStickerSet.stickerList) {
            if (stickerInfo.stickerType == StickerType.CARICATURE) {
                needToCaricature = true;
                
                if (!isTransparent) {
                    needToNoLineCaricature = true;
                }
            }
            else if (stickerInfo.stickerType == StickerType.CARICATURE_LOW) {
                needToCaricatureLow = true;

                if (!isTransparent) {
                    needToNoLineCaricature = true;
                }
            }
            else if (stickerInfo.stickerType == StickerType.SKETCH) {
                needToManga = true;
            }
            else if (stickerInfo.stickerType == StickerType.REAL_WS) {
                needToReal = true;
            }
            else if (stickerInfo.stickerType == StickerType.HEAD_SHOT) {
                needToHeadShot = true;
            }
        }
        return new BitmapNeeds(needToManga, needToCaricature, needToCaricatureLow, needToNoLineCaricature, needToReal, needToHeadShot);
    }

    /**
     * Colours each sticker's skin resource with a skin colour that is extracted at most once per
     * source kind (real, head-shot, caricature) and reused by later stickers of the same kind.
     */
    private void makeFilteredSkinBitmap(Bitmap caricatureFaceBitmap, Bitmap realFaceBitmap, Bitmap headShotFaceBitmap, StickerSet selectedStickerSet) {
        sticker_color realSkinColor = null;
        sticker_color caricatureSkinColor = null;
        sticker_color headShotSkinColor = null;
        
        for (JsonInfo stickerInfo : selectedStickerSet.stickerList) {
            String skinName = ResourceHelper.getSkinImgName(stickerInfo.stickerId);
            Bitmap filteredSkinBitmap;
            Bitmap skinBitmap = ResourceHelper.getBitmapByName(skinName);
            // Sketch skins keep their resource colours and get a default SkinColor; stickers of
            // types not tested below get no skin stored at all.
            if (stickerInfo.stickerType == StickerType.SKETCH) {
                stickerInfo.setSkinColor(new SkinColor());
                container.putSkinBitmap(skinName, skinBitmap);
                imageFileCacher.addBitmapToCache(skinName, skinBitmap);
            }
            else if (stickerInfo.stickerType == StickerType.REAL_WS) {
                if (realSkinColor == null) {
                    realSkinColor = processFilterExtractSkinColor(realFaceBitmap);
                }
                // The extracted colour is also saved on the sticker, so that the static
                // makeFilteredSkinBitmap can rebuild the same skin later without a face.
                stickerInfo.setSkinColor(convertStickerColor(realSkinColor));
                filteredSkinBitmap = processFilterFillSkinColor(filter, realSkinColor, skinBitmap, stickerInfo.skinLuminosity);
                // Only the filled copy is kept, so the raw resource is recycled once the fill is
                // done.
                BitmapRecycler.recycleSafely(skinBitmap);
                container.putSkinBitmap(skinName, filteredSkinBitmap);
                imageFileCacher.addBitmapToCache(skinName, filteredSkinBitmap);
            }
            else if (stickerInfo.stickerType == StickerType.HEAD_SHOT) {
                if (headShotSkinColor == null) {
                    headShotSkinColor = processFilterExtractSkinColor(headShotFaceBitmap);
                }
                stickerInfo.setSkinColor(convertStickerColor(headShotSkinColor));
                filteredSkinBitmap = processFilterFillSkinColor(filter, headShotSkinColor, skinBitmap, stickerInfo.skinLuminosity);
                BitmapRecycler.recycleSafely(skinBitmap);
                container.putSkinBitmap(skinName, filteredSkinBitmap);
                imageFileCacher.addBitmapToCache(skinName, filteredSkinBitmap);
                
                // 윗옷이 있는 경우 처리
                String upperSkinName = ResourceHelper.getUpperSkinImgName(stickerInfo.stickerId);
                Bitmap upperSkinBitmap = ResourceHelper.getBitmapByName(upperSkinName);
                if (upperSkinBitmap != null) { 
                    Bitmap filteredUpperSkinBitmap = processFilterFillSkinColor(filter, headShotSkinColor, upperSkinBitmap, stickerInfo.skinLuminosity);
                    BitmapRecycler.recycleSafely(upperSkinBitmap);
                    
                    container.putSkinBitmap(upperSkinName, filteredUpperSkinBitmap);
                    imageFileCacher.addBitmapToCache(upperSkinName, filteredUpperSkinBitmap);                    
                }
            }
            else if (stickerInfo.stickerType == StickerType.CARICATURE || stickerInfo.stickerType == StickerType.CARICATURE_LOW){
                // CARICATURE and CARICATURE_LOW share one extracted colour, taken from the
                // caricature face chosen in makeFilteredBitmap.
                if (caricatureSkinColor == null) {
                    caricatureSkinColor = processFilterExtractSkinColor(caricatureFaceBitmap);
                }
                stickerInfo.setSkinColor(convertStickerColor(caricatureSkinColor));
                filteredSkinBitmap = processFilterFillSkinColor(filter, caricatureSkinColor, skinBitmap, stickerInfo.skinLuminosity);
                BitmapRecycler.recycleSafely(skinBitmap);
                container.putSkinBitmap(skinName, filteredSkinBitmap);
                imageFileCacher.addBitmapToCache(skinName, filteredSkinBitmap);
            }
        }
    }
    
    /**
     * Rebuilds one sticker's skin only if the container lacks it. With no colour, or a transparent
     * one, the raw resource is stored; otherwise it is filled using a new StickerFilter. The file
     * cacher is not touched.
     */
    public static void makeFilteredSkinBitmap(FilteredBitmapContainer container, JsonInfo stickerInfo) {
        String skinName = ResourceHelper.getSkinImgName(stickerInfo.stickerId);

        if (container.getSkinBitmap(skinName) == null) {
            if (stickerInfo.skinColor == null || stickerInfo.skinColor.isTransparent()) { // 색상값이 없거나 투명
                Bitmap skinBitmap = ResourceHelper.getBitmapByName(skinName);                
                container.putSkinBitmap(skinName, skinBitmap);
            }
            else {
                sticker_color skinColor = convertStickerColor(stickerInfo.skinColor);
                LOG.debug("skinColor = " + skinColor.toString());
                
                StickerFilter filter = null;
                try {
                    filter = StickerFilter.class.newInstance();
                } catch (Exception e) {
                    LOG.error(e);
                }
                
                Bitmap filteredSkinBitmap;
                Bitmap skinBitmap = ResourceHelper.getBitmapByName(skinName);
                filteredSkinBitmap = processFilterFillSkinColor(filter, skinColor, skinBitmap, stickerInfo.skinLuminosity);
                BitmapRecycler.recycleSafely(skinBitmap);
                container.putSkinBitmap(skinName, filteredSkinBitmap);
            }
        }
    }
    
    /**
     * 업퍼스킨이 있는 경우 업퍼스킨 필터처리 <br>
     * @see FilteredBitmapMaker#makeFilteredSkinBitmap(FilteredBitmapContainer, JsonInfo)
     */
    public static void makeFilteredUpperSkinBitmap(FilteredBitmapContainer container, JsonInfo stickerInfo) {
        // Same rule as makeFilteredSkinBitmap for the upper skin, except that a missing upper-skin
        // resource leaves the container unchanged.
        String skinName = ResourceHelper.getUpperSkinImgName(stickerInfo.stickerId);

        if (container.getSkinBitmap(skinName) == null) {
            if (stickerInfo.skinColor == null || stickerInfo.skinColor.isTransparent()) { // 색상값이 없거나 투명한 색인 경우
                Bitmap skinBitmap = ResourceHelper.getBitmapByName(skinName);                
                container.putSkinBitmap(skinName, skinBitmap);
            }
            else {
                sticker_color skinColor = convertStickerColor(stickerInfo.skinColor);
                LOG.debug("skinColor = " + skinColor.toString());
                
                StickerFilter filter = null;
                try {
                    filter = StickerFilter.class.newInstance();
                } catch (Exception e) {
                    LOG.error(e);
                }
                
                Bitmap upperSkinBitmap = ResourceHelper.getBitmapByName(skinName);
                if (upperSkinBitmap != null) {
                    Bitmap filteredSkinBitmap = processFilterFillSkinColor(filter, skinColor, upperSkinBitmap, stickerInfo.skinLuminosity);
                    BitmapRecycler.recycleSafely(upperSkinBitmap);
                    container.putSkinBitmap(skinName, filteredSkinBitmap);
                }
            }
        }
    }
    
    /**
     * FaceBitmap을 마스크를 씌운다.
     * @param faceBitmap 마스크를 씌울 비트맵<br>recyleSourceBitmap이 true이면 이 비트맵은 리사이클된다.<br>이 경우 반환된 값을 쓰도록하자.
     * @param stickerType
     * @return 마스크가 씌워진 비트맵<br>faceBitmap이 null인 경우는 null
     */
    public static Bitmap makeMaskedFaceBitmap(Bitmap faceBitmap, StickerType stickerType, boolean recyleSourceBitmap) {
        // Passes hasAlphaBitmap as false, so SKETCH inputs get their light pixels cleared before
        // masking.
        return makeMaskedFaceBitmap(faceBitmap, stickerType, recyleSourceBitmap, false);
    }
    
    /**
     * Returns a masked, mutable copy; if the "face_mask" resource cannot be loaded, the copy is
     * returned unmasked. A null input gives null before anything else runs.
     */
    public static Bitmap makeMaskedFaceBitmap(Bitmap faceBitmap, StickerType stickerType, boolean recyleSourceBitmap, boolean hasAlphaBitmap) {
        if (faceBitmap == null) {
            return null;
        }
        // Copying first gives a mutable ARGB_8888 target for the Canvas and lets the source be
        // recycled safely just after.
        Bitmap dst =  faceBitmap.copy(Bitmap.Config.ARGB_8888, true);

        if (recyleSourceBitmap) {
            BitmapRecycler.recycleSafely(faceBitmap);            
        }

        Bitmap maskBitmap = ResourceHelper.getBitmapByName("face_mask");
        if (maskBitmap != null) {

            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            
            Canvas c    = new Canvas(dst);
            if (stickerType == StickerType.SKETCH && !hasAlphaBitmap) {
                // 불투명하고 밝은 픽셀(RGB 모두 180 이상)을 투명하게 만든다
                int[] pix    = new int[dst.getWidth() * dst.getHeight()];
                dst.getPixels(pix, 0, dst.getWidth(), 0, 0, dst.getWidth(), dst.getHeight());
                int length = pix.length;
                // Only fully opaque pixels with every channel at 180 or more turn transparent:
                // (255,200,190,185) is cleared, while (255,200,179,200) and any pixel with alpha
                // 254 are kept.
                for (int i = 0; i < length; i++) {
                    int alpha = Color.alpha(pix[i]);
                    if (alpha == 255) {
                        int red = Color.red(pix[i]);
                        int green = Color.green(pix[i]);
                        int blue = Color.blue(pix[i]);
                        if (red >= 180 && green >= 180 && blue >= 180) {
                            pix[i] = Color.TRANSPARENT;
                        }
                    }
                }
                dst.setPixels(pix, 0, dst.getWidth(), 0, 0, dst.getWidth(), dst.getHeight());
            }
            // DST_IN keeps the face pixels and multiplies their alpha by the mask's alpha, so face
            // pixels under transparent mask areas vanish; the mask is stretched to the face size
            // through the destination rect.
            paint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
            c.drawBitmap(maskBitmap, new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight()), new Rect(0, 0, dst.getWidth(), dst.getHeight()), paint);

            // The mask is loaded anew on each call, so it is freed once it has been drawn.
            BitmapRecycler.recycleSafely(maskBitmap);
        }
        return dst;
    }
    
    private static SkinColor convertStickerColor(sticker_color stickerColor) {
        // Packs the filter's three RGB triples into three opaque colours through Color.rgb; a null
        // input gives a default SkinColor.
        return stickerColor == null ? new SkinColor() : new SkinColor(
                Color.rgb(stickerColor.getR(), stickerColor.getG(), stickerColor.getB()),
                Color.rgb(stickerColor.getR1(), stickerColor.getG1(), stickerColor.getB1()),
                Color.rgb(stickerColor.getR2(), stickerColor.getG2(), stickerColor.getB2()));
    }

    private static sticker_color convertStickerColor(SkinColor skinColor) {
        // Reverse of the conversion above: each colour is split into channels and alpha is
        // dropped. A null SkinColor returns a new sticker_color that has not been set.
        sticker_color ret = new sticker_color();
        if (skinColor != null) {
            ret.setR(Color.red(skinColor.color));
            ret.setR1(Color.red(skinColor.color1));
            ret.setR2(Color.red(skinColor.color2));
            ret.setG(Color.green(skinColor.color));
            ret.setG1(Color.green(skinColor.color1));
            ret.setG2(Color.green(skinColor.color2));
            ret.setB(Color.blue(skinColor.color));
            ret.setB1(Color.blue(skinColor.color1));
            ret.setB2(Color.blue(skinColor.color2));
        }
        return ret;
    }
}
