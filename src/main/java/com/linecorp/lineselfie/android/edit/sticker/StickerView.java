/*
 * Renders a Sticker as an ImageView by compositing its layers into one offscreen layer. The layers
 * are: the lower body for head shots, the face stamp cut by the face mask, the skin behind it, the
 * upper skin for head shots, the body, then both balloons. Focus frames are drawn after that layer
 * is restored. setSticker must be called before any content is drawn; it recycles the cached body,
 * mask and lower-body drawables and hooks each stamp so its updates post a redraw. An optional
 * StampController supplies touch handling and focus drawing. scaleMatrix holds a zoom that a
 * double tap toggles or a caller sets.
 */
package com.linecorp.lineselfie.android.edit.sticker;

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
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.linecorp.lineselfie.android.edit.stamp.Stamp;
import com.linecorp.lineselfie.android.edit.stamp.StampController;
import com.linecorp.lineselfie.android.edit.stamp.StampDrawer;
import com.linecorp.lineselfie.android.edit.stamp.StampType;
import com.linecorp.lineselfie.android.edit.view.StickerEditorView;
import com.linecorp.lineselfie.android.helper.BitmapRecycler;
import com.linecorp.lineselfie.android.model.FilteredBitmapContainer;
import com.linecorp.lineselfie.android.model.JsonInfo;
import com.linecorp.lineselfie.android.resource.helper.ResourceHelper;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;

import jp.quatenex.android.common.container.BeanContainerImpl;

public class StickerView extends ImageView
{
    public interface StickerViewListener
    {
        public void onUpdated();
    }

    private Sticker sticker;
    private StampController stampController;
    /**
     * While true, every onDraw ends with invalidate, so the view redraws frame after frame.
     */
    private boolean isStampAnimating;
    /**
     * When true, the layer spans the full view width from the centre rect's top down. When false,
     * the canvas is shifted up by that top and the layer covers only the centre rect.
     */
    private boolean isFullScreenMode = true;
    private boolean drawAllFocus = false;

    /**
     * Concatenated onto the canvas before anything else is drawn; identity means no zoom.
     */
    private Matrix scaleMatrix = new Matrix();
    private final Paint paint = new Paint();
    private final RectF canvasRect = new RectF();
    /**
     * Reused by the skin draws so no matrix is allocated per frame.
     */
    private final Matrix tempMatrix = new Matrix();
    private final PorterDuffXfermode xferModeDSTIN = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private final PorterDuffXfermode xferModeDSTOVER = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
    private final PorterDuffXfermode xferModeSRCOVER = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);

    // cached drawables, recycled when the sticker changes
    private Drawable bodyDrawable;
    /**
     * Loaded on first draw; setSticker and recycle release it and set it to null, so the next draw
     * reloads it.
     */
    private BitmapDrawable faceMaskDrawable;
    private Drawable lowerBodyDrawable;

    public StickerView(Context context)
    {
        super(context);
        init();
    }

    public StickerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public StickerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public StickerView(Context context, boolean isFullScreenMode)
    {
        this(context);
        this.isFullScreenMode = isFullScreenMode;
    }

    public void setStampController(StampController stampController)
    {
        this.stampController = stampController;
        setOnTouchListener(stampController.getOnTouchListener());
    }

    public Sticker getSticker()
    {
        return sticker;
    }

    /**
     * The cached drawables hold the previous sticker's images, so they are recycled and nulled for
     * the draw methods to reload. sticker must not be null, since its stamps are read here. The
     * listener uses postInvalidate, which Android allows from any thread.
     */
    public void setSticker(final Sticker sticker)
    {
        BitmapRecycler.recycleSafely(bodyDrawable);
        BitmapRecycler.recycleSafely(faceMaskDrawable);
        BitmapRecycler.recycleSafely(lowerBodyDrawable);

        bodyDrawable = null;
        faceMaskDrawable = null;
        lowerBodyDrawable = null;

        this.sticker = sticker;

        StickerViewListener listener = new StickerViewListener()
        {
            @Override
            public void onUpdated()
            {
                StickerView.this.postInvalidate();
            }
        };
        for (StampType stampType : StampType.values())
        {
            Stamp stamp = sticker.getStamp(stampType);
            stamp.setStickerViewListener(listener);
        }
    }

    public String getStickerId()
    {
        return sticker.getId();
    }

    public boolean isHeadShot()
    {
        return sticker.isHeadShot();
    }

    private void init()
    {
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (sticker == null)
        {
            return;
        }

        // Applied before saveLayer, so the zoom affects both the composited layer and the focus
        // frames drawn after it is restored.
        canvas.concat(scaleMatrix);

        // stamp drawing begin, saveLayer and restoreToCount are used to draw in transparent bitmap layer
        int restoreCount = saveCanvas(canvas);

        // The draw order matters because of the transfer modes. The mask's DST_IN keeps the layer,
        // including the lower body drawn first, only where the mask is opaque. The skin's DST_OVER
        // then fills in behind, and the upper skin and body are painted on top.
        if (isHeadShot())
        {
            drawLowerBody(canvas);
        }

        drawFace(canvas);
        drawSkin(canvas);
        if (isHeadShot())
        {
            drawUpperSkin(canvas);
        }
        drawBody(canvas);

        drawImageBalloon(canvas);
        drawTextBalloon(canvas);

        // stamp drawing end
        canvas.restoreToCount(restoreCount);

        // The focus is drawn after the layer is restored, so masking does not affect it. The zoom
        // and any non-full-screen shift still apply, because they were set before the save.
        drawFocus(canvas);

        if (isStampAnimating)
        {
            invalidate();
        }
    }

    /**
     * Example: with a centre rect of (0,200,1080,1280) in a 1080x1920 view, full-screen mode uses
     * the layer (0,200,1080,1920). Otherwise the canvas moves up by 200 and the layer is the
     * centre rect. The clip flag drops any drawing outside the layer, and the returned count is
     * what onDraw restores to.
     */
    private int saveCanvas(Canvas canvas)
    {
        Rect rect = StickerEditorView.getCenterRect();
        if (!isFullScreenMode)
        {
            canvas.translate(0, -rect.top);
            canvasRect.set(rect.left, rect.top, rect.right, rect.bottom);
        }
        else
        {
            canvasRect.set(0, rect.top, this.getWidth(), this.getHeight());
        }
        return canvas.saveLayer(canvasRect, paint, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
    }

    public void drawFace(Canvas canvas)
    {
        Stamp faceStamp = sticker.getStamp(StampType.FACE);
        StampDrawer.draw(canvas, faceStamp);

        drawFaceMask(canvas);
    }

    private void drawFaceMask(Canvas canvas)
    {
        if (faceMaskDrawable == null)
        {
            String faceMaskImgName = ResourceHelper.getFaceMaskImgName(sticker.getStickerId());
            faceMaskDrawable = (BitmapDrawable)ResourceHelper.getDrawable(faceMaskImgName);
        }

        canvas.save();
        faceMaskDrawable.setBounds(StickerEditorView.getCenterRect());
        // Setting DST_IN only for this draw and clearing it right after keeps the mode from
        // carrying over to later draws with this drawable's paint.
        faceMaskDrawable.getPaint().setXfermode(xferModeDSTIN);
        faceMaskDrawable.draw(canvas);
        faceMaskDrawable.getPaint().setXfermode(null);
        canvas.restore();
    }

    /**
     * Draws nothing when the container has no bitmap for this name. The skin is scaled to the view
     * width with its aspect ratio kept and moved down to the centre rect's top; a 540-wide skin in
     * a 1080-wide view gets s = 2. DST_OVER puts it behind everything already in the layer.
     */
    public void drawSkin(Canvas canvas)
    {

        final FilteredBitmapContainer filteredBitmapContainer = BeanContainerImpl.instance().getBean(
                FilteredBitmapContainer.class);
        Bitmap skin = filteredBitmapContainer.getSkinBitmap(sticker.getSkinImageName());
        if (skin != null)
        {
            canvas.save();
            paint.setXfermode(xferModeDSTOVER);
            tempMatrix.reset();
            float s = (float)getWidth() / skin.getWidth();
            tempMatrix.postScale(s, s);
            tempMatrix.postTranslate(0, StickerEditorView.getCenterRect().top);
            canvas.drawBitmap(skin, tempMatrix, paint);
            paint.setXfermode(null);
            canvas.restore();
        }
    }

    /**
     * Same scaling as drawSkin, but SRC_OVER paints the upper skin on top of the masked face.
     */
    private void drawUpperSkin(Canvas canvas)
    {
        final FilteredBitmapContainer filteredBitmapContainer = BeanContainerImpl.instance().getBean(
                FilteredBitmapContainer.class);
        Bitmap upperSkin = filteredBitmapContainer.getSkinBitmap(sticker.getUpperSkinImageName());
        if (upperSkin != null)
        {
            canvas.save();
            paint.setXfermode(xferModeSRCOVER);
            tempMatrix.reset();
            float s = (float)getWidth() / upperSkin.getWidth();
            tempMatrix.postScale(s, s);
            tempMatrix.postTranslate(0, StickerEditorView.getCenterRect().top);
            canvas.drawBitmap(upperSkin, tempMatrix, paint);
            paint.setXfermode(null);
            canvas.restore();
        }
    }

    public void drawBody(Canvas canvas)
    {
        JsonInfo item = sticker.getStickerInfo().getJsonInfo();
        String bodyImgName = ResourceHelper.getBodyImgName(item.stickerId);

        // The bounds are set only when the drawable loads, so a later change to the centre rect
        // applies only after setSticker or recycle clears the cache.
        if (bodyDrawable == null)
        {
            bodyDrawable = ResourceHelper.getDrawable(ResourceHelper.getBodyImgName(sticker.getStickerInfo().getJsonInfo().stickerId));

            bodyDrawable.setBounds(StickerEditorView.getCenterRect());
        }

        BitmapDrawable drawable = (BitmapDrawable)bodyDrawable;
        Bitmap bitmap = drawable.getBitmap();
        // A recycled bitmap is skipped, not drawn.
        if (bitmap != null && bitmap.isRecycled() == false)
        {
            bodyDrawable.draw(canvas);
        }
    }

    /**
     * Called only for head-shot stickers, before the face, so the face mask also trims it. It
     * follows the same cache-and-skip-recycled rules as drawBody.
     */
    private void drawLowerBody(Canvas canvas)
    {
        JsonInfo item = sticker.getStickerInfo().getJsonInfo();

        if (lowerBodyDrawable == null)
        {
            lowerBodyDrawable = ResourceHelper.getDrawable(ResourceHelper.getLowerBodyImgName(sticker.getStickerInfo().getJsonInfo().stickerId));

            lowerBodyDrawable.setBounds(StickerEditorView.getCenterRect());
        }

        BitmapDrawable drawable = (BitmapDrawable)lowerBodyDrawable;

        Bitmap bitmap = drawable.getBitmap();

        if (bitmap != null && bitmap.isRecycled() == false)
        {
            lowerBodyDrawable.draw(canvas);
        }
    }

    public void drawImageBalloon(Canvas canvas)
    {
        Stamp imageBalloonStamp = sticker.getStamp(StampType.IMAGE_BALLOON);
        StampDrawer.draw(canvas, imageBalloonStamp);
    }

    public void drawTextBalloon(Canvas canvas)
    {
        Stamp textBalloonStamp = sticker.getStamp(StampType.TEXT_BALLOON);
        StampDrawer.draw(canvas, textBalloonStamp);
    }

    /**
     * Draws nothing without a controller. While drawAllFocus is set, drawAllFocus runs before the
     * normal drawFocus.
     */
    public void drawFocus(Canvas canvas)
    {
        if (stampController != null)
        {
            if (drawAllFocus)
            {
                stampController.drawAllFocus(canvas, paint);
            }
            stampController.drawFocus(canvas, paint);
        }
    }

    public void drawFaceFocus(Canvas canvas)
    {
        if (stampController != null)
        {
            Stamp faceStamp = sticker.getStamp(StampType.FACE);
            stampController.drawFaceFocus(canvas, paint, faceStamp);
        }
    }

    public boolean isStampAnimatingNow()
    {
        return isStampAnimating;
    }

    public void setStampAnimatingNow(boolean isAnimating)
    {
        isStampAnimating = isAnimating;
        invalidate();
    }

    /**
     * Only the X scale is checked. Exactly 1.0 zooms in 2x around the tap point, and any other
     * value resets the matrix to identity. For example, a scale of 1.5 set through
     * updateScaleMatrix is reset by the next double tap, not doubled.
     */
    public void onDoubleTap(MotionEvent e)
    {
        SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
        float[] values = new float[9];
        scaleMatrix.getValues(values);
        if (values[Matrix.MSCALE_X] == 1.0f)
        {
            scaleMatrix.postScale(2.0f, 2.0f, e.getX(), e.getY());
        }
        else
        {
            scaleMatrix.reset();
        }
        invalidate();
    }

    /**
     * Returns the live field, so a caller's changes show on the next draw.
     */
    public Matrix getScaleMatrix()
    {
        return scaleMatrix;
    }

    public Paint getPaint()
    {
        return paint;
    }

    public void updateScaleMatrix(Matrix currentScaleMatrix)
    {
        // Copies the values in, so later changes to the argument do not affect this view.
        scaleMatrix.set(currentScaleMatrix);
        invalidate();
    }

    /**
     * The view can still draw after this, because the draw methods reload any drawable that is
     * null.
     */
    public void recycle()
    {
        if (bodyDrawable != null)
        {
            BitmapRecycler.recycleSafely(bodyDrawable);
            bodyDrawable = null;
        }

        if (faceMaskDrawable != null)
        {
            BitmapRecycler.recycleSafely(faceMaskDrawable);
            faceMaskDrawable = null;
        }

        if (lowerBodyDrawable != null)
        {
            BitmapRecycler.recycleSafely(lowerBodyDrawable);
            lowerBodyDrawable = null;
        }
    }

    /**
     * Shows all focus frames for 1000 ms, then clears the flag and redraws. The Handler binds to
     * the calling thread's Looper, so this must be called on a thread that has one. Calling it
     * again within the second posts a second clear, and the first one can end the display early.
     */
    public void onEditStart()
    {
        drawAllFocus = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawAllFocus = false;
                StickerView.this.invalidate();
            }
        }, 1000);
    }

    /**
     * Does not invalidate; the new value shows on the next draw.
     */
    public void setDrawAllFocus(boolean drawAllFocus)
    {
        this.drawAllFocus = drawAllFocus;
    }
}
