/*
 * Draws an editable sticker as one composite image, with a user zoom matrix applied to the whole
 * canvas. For each face it draws, from the highest index down to zero: the face stamp, a face
 * mask, an optional validation cut, the lower body and skin behind, and the upper skin and body on
 * top. These go into an offscreen layer using Porter-Duff modes, followed by the balloon stamps.
 * Focus marks and shadows are drawn after that layer is composited. setSticker must run before
 * anything is drawn, since it sizes the lazily filled per-face drawable caches. recycle drops
 * those caches, and onDraw then returns early until setSticker is called again.
 */
package com.linecorp.selfiecon.edit.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.core.controller.StickerResourceFactory;
import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.core.model.FilteredBitmapContainer;
import com.linecorp.selfiecon.core.model.StickerJsonModel430;
import com.linecorp.selfiecon.edit.stamp.StampController;
import com.linecorp.selfiecon.edit.stamp.StampDrawer;
import com.linecorp.selfiecon.edit.stamp.StampType;
import com.linecorp.selfiecon.edit.view.StickerEditorView;
import com.linecorp.selfiecon.utils.ResourceUtils;
import com.linecorp.selfiecon.utils.ScreenSizeHelper;

import java.util.ArrayList;
import java.util.List;

public class StickerView extends ImageView {
    /**
     * Callback that stamps use to ask for a redraw; setSticker installs one that posts an
     * invalidate.
     */
    public interface StickerViewListener {
        void onUpdated();
    }

    public interface StickerViewUpdateListener {
        void onLayoutChanged(boolean isLogoVisible);
    }

    /**
     * Chooses the bounds in saveCanvas: when false, the canvas is shifted up so the center rect
     * starts at y=0, and the layer is limited to that rect.
     */
    private boolean isFullScreenMode = true;
    private StampController stampController;
    private Sticker sticker;

    /**
     * Each list has one slot per face index, null until the face is first drawn. After recycle the
     * lists themselves are null.
     */
    private List<Drawable> bodyDrawableList;
    private List<Drawable> lowerBodyDrawableList;
    private List<BitmapDrawable> faceMaskDrawableList;

    private boolean drawAllFaceFocus = false;
    private boolean drawShadow = false;

    private Drawable topShadowDrawable;
    private Drawable bottomShadowDrawable;
    private int shadowHeightPx;

    /**
     * While true, every onDraw schedules another frame.
     */
    private boolean isStampAnimating;
    private boolean isRecycled;

    /**
     * User zoom, concatenated before any drawing, so it also scales focus marks and shadows.
     */
    private Matrix scaleMatrix = new Matrix();

    public StickerView(Context context) {
        super(context);
        init();
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Sets the flag after init has run; init does not read the flag.
     */
    public StickerView(Context context, boolean isFullScreenMode) {
        this(context);
        this.isFullScreenMode = isFullScreenMode;
    }

    /**
     * Touch events go straight to the controller's listener, so the controller must be non-null.
     */
    public void setStampController(StampController stampController) {
        this.stampController = stampController;
        setOnTouchListener(stampController.getOnTouchListener());
    }

    public Sticker getSticker() {
        return sticker;
    }

    /**
     * Stamp listeners are bound for the model's face count, and onDraw indexes the caches up to
     * that count. So faceCount must not be smaller than the model's face count.
     */
    public void setSticker(Sticker sticker, int faceCount) {
        recycle();

        this.sticker = sticker;

        final StickerViewListener listener = new StickerViewListener() {

            @Override
            public void onUpdated() {
                // postInvalidate lets stamps request a redraw from outside the UI thread.
                postInvalidate();
            }
        };
        for (int i = 0; i < sticker.getStickerModel().getFaceCount(); i++) {
            sticker.getStamp(StampType.FACE, i).setStickerViewListener(listener);
        }

        sticker.getStamp(StampType.IMAGE_BALLOON).setStickerViewListener(listener);
        sticker.getStamp(StampType.TEXT_BALLOON).setStickerViewListener(listener);

        // Capacity alone leaves the size at zero, so each list is filled with nulls to make
        // get(index) and set(index) valid.
        bodyDrawableList = new ArrayList<Drawable>(faceCount);
        lowerBodyDrawableList = new ArrayList<Drawable>(faceCount);
        faceMaskDrawableList = new ArrayList<BitmapDrawable>(faceCount);
        for (int i = 0; i < faceCount; i++) {
            bodyDrawableList.add(null);
            lowerBodyDrawableList.add(null);
            faceMaskDrawableList.add(null);
        }

        isRecycled = false;
    }

    public String getStickerId() {
        return this.sticker.getId();
    }

    public boolean isHeadShot() {
        return sticker.isHeadShot();
    }

    /**
     * Passed as the thumb flag to every resource name and loader call; nothing in this class
     * changes it.
     */
    private boolean thumb = false;

    private void init() {
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);

        topShadowDrawable = getResources().getDrawable(R.drawable.edit_bg_shadow_top);
        bottomShadowDrawable = getResources().getDrawable(R.drawable.edit_bg_shadow_bottom);

        // Rounds the dimension to the nearest pixel, so 12.6 becomes 13.
        shadowHeightPx = (int) (0.5f + ResourceUtils.getDimension(R.dimen.edit_sticker_view_wrapper_height));
    }

    private final Paint paint = new Paint();

    private final RectF canvasRect = new RectF();

    private final Matrix tempMatrix = new Matrix();

    /**
     * Transfer modes are built once and reused on every draw.
     */
    private final PorterDuffXfermode xferModeDSTIN = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private final PorterDuffXfermode xferModeDSTOVER = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
    private final PorterDuffXfermode xferModeSRCOVER = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
    private final PorterDuffXfermode xfermodeDSTOUT = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

    @Override
    protected void onDraw(Canvas canvas) {

        if (sticker == null) {
            return;
        }

        if (isRecycled) {
            Log.w(StickerView.class.getSimpleName(), "onDraw(): isRecycled=true");
            return;
        }

        // Applied first so the zoom covers the composite, the focus marks and the shadows.
        canvas.concat(scaleMatrix);

        int count = saveCanvas(canvas);

        // Faces are drawn from the last index to the first, so face 0 is composited last.
        for (int i = sticker.getStickerModel().getFaceCount() - 1; i >= 0; i--) {

            int saveCount = 0;

            // Face 0 gets its own nested layer, so its mask, cut and DST_OVER layers act only on
            // its own pixels. Faces with higher indexes draw straight into the shared sticker
            // layer, where those modes also affect faces already drawn.
            if (i == 0) {
                RectF bounds = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());

                saveCount = canvas.saveLayer(bounds, null, Canvas.ALL_SAVE_FLAG);
            }

            drawFace(canvas, i);
            if (isHeadShot()) {
                drawValidationLine(canvas);
            }

            drawLowerBody(canvas, i);
            drawSkin(canvas, i);
            drawUpperSkin(canvas, i);
            drawBody(canvas, i);


            if (i == 0) {
                canvas.restoreToCount(saveCount);
            }
        }

        // Balloons are drawn after every face, so they sit on top inside the same layer.
        drawImageBalloon(canvas);
        drawTextBalloon(canvas);

        // Composites the sticker layer; focus and shadow are drawn outside it without its clip.
        canvas.restoreToCount(count);

        drawFocus(canvas);
        drawShadow(canvas);

        if (isStampAnimating) {

            // Refresh on update frame
            invalidate();
        }
    }

    private void drawShadow(Canvas canvas) {
        if (drawShadow) {
            Rect rect = new Rect(StickerEditorView.getCenterRect());
            final int saveTop = rect.top;
            float zoomScale = sticker.getStickerModel().getStickerJson().zoomScale;
            // The +320 over 640 rounds zoomScale scaled by height/640, and the compound assignment
            // truncates to int. With height 960 and zoomScale 401, that gives 601.5+0.5, so top
            // moves by 602.
            rect.top += ((zoomScale *  StickerEditorView.getCenterRect().height()) + 320) / 640f;
            rect.bottom = rect.top + shadowHeightPx;
            bottomShadowDrawable.setBounds(rect);
            bottomShadowDrawable.draw(canvas);

            // The top shadow sits at the center rect's top, with the same height as the bottom
            // shadow.
            rect.top = saveTop;
            rect.bottom = rect.top + shadowHeightPx;
            topShadowDrawable.setBounds(rect);
            topShadowDrawable.draw(canvas);
        }
    }


    /**
     * Opens the offscreen layer and returns the count for restoreToCount. The translate happens
     * before the save, so it stays in effect after the layer is restored.
     */
    private int saveCanvas(Canvas canvas) {
        Rect rect = StickerEditorView.getCenterRect();

        if (!isFullScreenMode) {
            canvas.translate(0, -rect.top);
            canvasRect.set(rect.left, rect.top, rect.right, rect.bottom);

        } else {
            canvasRect.set(0, rect.top, getWidth(), getHeight());
        }

        return canvas.saveLayer(canvasRect, paint, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
    }

    public void drawFace(Canvas canvas, int index) {

        StampDrawer.draw(canvas, sticker.getStamp(StampType.FACE, index));
        drawFaceMask(canvas, index);
    }

    /**
     * Mask drawables are loaded on first use and kept per index. Their bounds are reset to the
     * center rect on each draw.
     */
    private void drawFaceMask(Canvas canvas, int index) {

        if (faceMaskDrawableList.get(index) == null) {
            String name = StickerResourceName.getFaceMaskImgName(sticker.getStickerId(), thumb, index);
            BitmapDrawable drawable = (BitmapDrawable) StickerResourceFactory.loadFileDrawable(name, thumb, false);

            faceMaskDrawableList.set(index, drawable);
        }

        canvas.save();

        BitmapDrawable drawable = faceMaskDrawableList.get(index);

        drawable.setBounds(StickerEditorView.getCenterRect());
        // DST_IN keeps the pixels already drawn only where the mask has alpha. The mode is cleared
        // afterwards so the cached drawable's paint stays normal.
        drawable.getPaint().setXfermode(xferModeDSTIN);
        drawable.draw(canvas);
        drawable.getPaint().setXfermode(null);

        canvas.restore();
    }

    /**
     * Erases, with DST_OUT, everything from the line down to the screen height. zoomScale is in
     * 640-unit coordinates: with height 960 and zoomScale 500, top moves by 497*1.5=745.5.
     */
    public void drawValidationLine(Canvas canvas) {

        float y = sticker.getStickerModel().getStickerJson().zoomScale;
        final float scale = StickerEditorView.getCenterRect().height() / 640f;

        RectF rect = new RectF(StickerEditorView.getCenterRect());
        rect.top += (y - 3) * scale;
        rect.bottom = ScreenSizeHelper.getScreenHeight();

        canvas.save();

        paint.setXfermode(xfermodeDSTOUT);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);
        paint.setXfermode(null);

        canvas.restore();
    }

    /**
     * Skips this layer when the shared container has no skin bitmap for this face.
     */
    public void drawSkin(Canvas canvas, int index) {

        FilteredBitmapContainer filteredBitmapContainer = FilteredBitmapContainer.getInstance();
        Bitmap skacolorBitmap = filteredBitmapContainer.getSkinBitmap(index, thumb);
        if (skacolorBitmap == null) {
            Log.w("", "NO SKIN");
            return;
        }

        canvas.save();

        // DST_OVER puts the skin behind whatever is already in the layer.
        paint.setXfermode(xferModeDSTOVER);

        tempMatrix.reset();

        // Scales the bitmap to the view width, so a 540-wide bitmap in a 1080-wide view is drawn
        // at 2x, starting at the center rect's top.
        float scale = (float) getWidth() / (float) skacolorBitmap.getWidth();
        tempMatrix.postScale(scale, scale);
        tempMatrix.postTranslate(0, StickerEditorView.getCenterRect().top);
        canvas.drawBitmap(skacolorBitmap, tempMatrix, paint);

        paint.setXfermode(null);
        canvas.restore();
    }

    private void drawUpperSkin(Canvas canvas, int index) {

        FilteredBitmapContainer filteredBitmapContainer = FilteredBitmapContainer.getInstance();
        // On a cache miss it loads the file and stores it in the shared container, so later draws
        // skip the load. If the file is also missing, the layer is left out silently.
        Bitmap bitmap = filteredBitmapContainer.getUpperSkinBitmap(index, thumb);
        if (bitmap == null) {
            String name = StickerResourceName.getUpperSkinImgName(getStickerId(), thumb, index);
            bitmap = StickerResourceFactory.loadFileBitmap(name, thumb, false);
            if (bitmap == null) {
                return;
            }
            filteredBitmapContainer.setUpperSkinBitmap(bitmap, index, thumb);
        }

        canvas.save();

        // SRC_OVER draws the upper skin on top of the face and skin.
        paint.setXfermode(xferModeSRCOVER);
        tempMatrix.reset();

        float scale = (float) getWidth() / (float) bitmap.getWidth();
        tempMatrix.postScale(scale, scale);
        tempMatrix.postTranslate(0, StickerEditorView.getCenterRect().top);
        canvas.drawBitmap(bitmap, tempMatrix, paint);

        paint.setXfermode(null);
        canvas.restore();
    }

    public void drawBody(Canvas canvas, int index) {

        int bodyPaneIndex = index;

        // Bounds are set only when the drawable is loaded; later changes to the center rect do not
        // reach a cached body.
        if (bodyDrawableList.get(bodyPaneIndex) == null) {

            StickerJsonModel430 stickerJson = sticker.getStickerModel().getStickerJson();
            String name = StickerResourceName.getBodyImgName(stickerJson.stickerId, thumb, bodyPaneIndex);
            Drawable drawable = StickerResourceFactory.loadFileDrawable(name, thumb, false);

            drawable.setBounds(StickerEditorView.getCenterRect());
            bodyDrawableList.set(bodyPaneIndex, drawable);
        }

        BitmapDrawable drawable = (BitmapDrawable) bodyDrawableList.get(bodyPaneIndex);
        Bitmap bitmap = drawable.getBitmap();
        // Drawing is skipped once the bitmap behind the drawable has been recycled.
        if (bitmap != null && !bitmap.isRecycled()) {
            drawable.draw(canvas);
        }
    }

    private void drawLowerBody(Canvas canvas, int index) {

        int lowerPaneIndex = index;

        if (lowerBodyDrawableList.get(lowerPaneIndex) == null) {

            StickerJsonModel430 stickerJson = sticker.getStickerModel().getStickerJson();
            String name = StickerResourceName.getLowerBodyImgName(stickerJson.stickerId, thumb, lowerPaneIndex);
            Drawable drawable = StickerResourceFactory.loadFileDrawable(name, thumb, false);

            drawable.setBounds(StickerEditorView.getCenterRect());
            lowerBodyDrawableList.set(lowerPaneIndex, drawable);
        }

        BitmapDrawable drawable = (BitmapDrawable) lowerBodyDrawableList.get(lowerPaneIndex);
        Bitmap bitmap = drawable.getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            // DST_OVER puts the lower body behind the face; the mode is cleared afterwards on the
            // cached drawable's paint.
            drawable.getPaint().setXfermode(xferModeDSTOVER);
            drawable.draw(canvas);
            drawable.getPaint().setXfermode(null);
        }
    }

    public void drawImageBalloon(Canvas canvas) {

        StampDrawer.draw(canvas, sticker.getStamp(StampType.IMAGE_BALLOON));
    }

    public void drawTextBalloon(Canvas canvas) {

        StampDrawer.draw(canvas, sticker.getStamp(StampType.TEXT_BALLOON));
    }

    /**
     * Without a controller no focus is drawn; the focus for all faces goes first, then the current
     * focus.
     */
    public void drawFocus(Canvas canvas) {

        if (stampController != null) {

            if (drawAllFaceFocus) {
                stampController.drawAllFaceFocus(canvas, paint);
            }
            stampController.drawFocus(canvas, paint);
        }
    }

    public boolean isStampAnimatingNow() {
        return isStampAnimating;
    }

    /**
     * Setting this to true starts the redraw loop in onDraw, and false lets it stop after the next
     * frame.
     */
    public void setStampAnimatingNow(boolean isAnimating) {

        isStampAnimating = isAnimating;

        invalidate();
    }

    public void onDoubleTap(MotionEvent event) {

        float[] values = new float[9];
        scaleMatrix.getValues(values);

        // Zooms in 2x about the tap point only when the x scale is exactly 1; any other scale,
        // such as 1.5 set through updateScaleMatrix, resets to identity.
        if (values[Matrix.MSCALE_X] == 1) {
            scaleMatrix.postScale(2, 2, event.getX(), event.getY());
        } else {
            scaleMatrix.reset();
        }

        invalidate();
    }

    /**
     * Returns the live matrix; changes made through it are not followed by an invalidate.
     */
    public Matrix getScaleMatrix() {
        return scaleMatrix;
    }

    /**
     * The shared paint, whose transfer mode and style the draw methods change while drawing.
     */
    public Paint getPaint() {

        return paint;
    }

    public void updateScaleMatrix(Matrix m) {

        scaleMatrix.set(m);
        invalidate();
    }

    /**
     * Only drops the cache lists and does not recycle any bitmaps. The public draw methods that
     * use the lists must not be called again before setSticker.
     */
    public void recycle() {
        bodyDrawableList = null;
        faceMaskDrawableList = null;
        lowerBodyDrawableList = null;

        isRecycled = true;
    }

    /**
     * Unlike setDrawShadow, this does not invalidate; the change shows on the next draw.
     */
    public void setDrawAllFaceFocus(boolean isDrawAllFaceFocus) {
        this.drawAllFaceFocus = isDrawAllFaceFocus;
    }

    public void setDrawShadow(boolean isDrawShadow) {
        this.drawShadow = isDrawShadow;
        invalidate();
    }
}
