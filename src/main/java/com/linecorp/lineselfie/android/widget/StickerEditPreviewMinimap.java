/*
 * Draws a square preview of a StickerView's layers, with the sticker's face centre placed in the
 * middle of the square, and a grey border around it. Visibility is driven by show and hide through
 * two posted runnables. Each call cancels pending ones so that only the latest request takes
 * effect. moveToNextPosition slides the square across its parent, then binds it to the opposite
 * edge with new layout params; currentPosition and boundsInScreen are kept in step by
 * setBoundsInScreen.
 */
package com.linecorp.lineselfie.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.common.graphics.PointF;
import com.linecorp.lineselfie.android.common.graphics.Size;
import com.linecorp.lineselfie.android.edit.stamp.StampTransformInfo;
import com.linecorp.lineselfie.android.edit.sticker.StickerView;
import com.linecorp.lineselfie.android.helper.AlphaAnimationHelper;
import com.linecorp.lineselfie.android.model.JsonInfo;

public class StickerEditPreviewMinimap extends View {
    /**
     * Delay in milliseconds between hide() and the start of the fade.
     */
    private static final long HIDE_DELAY = 500;
    /**
     * Used both for the fade run by hideRunnable and for the horizontal slide.
     */
    public static final int HORIZONTALITY_ANI_DURATION = 300;
    
    private Paint borderPaint = new Paint();
    /**
     * Its width is used as the slide distance in moveToNextPosition. It stays minimapLength on
     * both edges.
     */
    private Rect boundsInScreen = new Rect();
    protected final Matrix imageMatrix = new Matrix();
    private Position currentPosition = Position.TOP_LEFT;
    private float[] tempXY = new float[2];
    protected float previewX;
    protected float previewY;
    protected StickerView sourceStickerView;
    
    /**
     * Posted by hide() and handed to AlphaAnimationHelper with the same duration as the slide.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            AlphaAnimationHelper.show(StickerEditPreviewMinimap.this, false, true, HORIZONTALITY_ANI_DURATION);
        }
    };
    
    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.VISIBLE);
            invalidate();
        }
    };
    
    protected final int minimapLength;
    protected final float minimapHalfLength;
    /**
     * Set when the slide starts and cleared when it ends, so a further move request is ignored
     * while a slide is running.
     */
    private volatile boolean bAnimationing = false;

    enum Position {
        TOP_LEFT, TOP_RIGHT
    }
    
    public StickerEditPreviewMinimap(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        minimapLength = context.getResources().getDimensionPixelSize(R.dimen.edit_preview_minimap_size);
        // Half the side length; for a side of 200 this is 100, the centre the face is placed on.
        minimapHalfLength = minimapLength / 2.0f;
        boundsInScreen.set(0, 0, minimapLength, minimapLength);
        
        borderPaint.setColor(0xffd9d9d9);
        borderPaint.setStyle(Paint.Style.STROKE);
        float borderWidth = context.getResources().getDimension(R.dimen.edit_preview_minimap_border);
        borderPaint.setStrokeWidth(borderWidth);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view ignores the parent's specs and is always a square of minimapLength.
        setMeasuredDimension(minimapLength, minimapLength);
    }
    
    public void setSourceImageView(StickerView imageView) {
        sourceStickerView = imageView;
    }
    
    /**
     * Matrix.set copies the values, so later changes to the caller's matrix do not reach this
     * view.
     */
    public void setMatrix(Matrix matrix) {
        imageMatrix.set(matrix);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until a source view has been set.
        if (sourceStickerView != null) {
            JsonInfo jsonInfo = sourceStickerView.getSticker().getStickerInfo().getJsonInfo();
            // The face centre, angle and scale from the sticker's JSON are turned into a
            // transform, and its center after convertToScreenRelative is the point moved to the
            // middle of the square.
            StampTransformInfo transformInfo = new StampTransformInfo(
                    StampTransformInfo.ScaleType.FIXED_640,
                    new Size(250, 250),
                    new PointF(jsonInfo.faceCenter), jsonInfo.faceAngle, jsonInfo.faceScale);
            transformInfo.convertToScreenRelative();
            PointF faceCenter = transformInfo.getCenter();
            
            float bounds = getResources().getDimension(R.dimen.preview_minimap_size);
            RectF bg = new RectF(0.0f, 0.0f, bounds, bounds);
            // 20 = HAS_ALPHA_LAYER_SAVE_FLAG | CLIP_TO_LAYER_SAVE_FLAG
            int restoreCount = canvas.saveLayer(bg, sourceStickerView.getPaint(), 20);
            // With a face centre at (300, 400) and a half length of 100, the canvas moves by
            // (-200, -300), so the face lands at (100, 100).
            canvas.translate(-faceCenter.xPos + minimapHalfLength, -faceCenter.yPos + minimapHalfLength);
            // The layers are drawn in this order, so each later layer is painted over the earlier
            // ones.
            sourceStickerView.drawFace(canvas);
            sourceStickerView.drawSkin(canvas);
            sourceStickerView.drawBody(canvas);
            sourceStickerView.drawImageBalloon(canvas);
            sourceStickerView.drawTextBalloon(canvas);
            // This undoes the translation so the border is drawn at the view's own origin.
            canvas.translate(faceCenter.xPos - minimapHalfLength, faceCenter.yPos - minimapHalfLength);
            canvas.drawRect(0, 0, minimapLength, minimapLength, borderPaint);
            canvas.restoreToCount(restoreCount);
            // The view keeps redrawing every frame while the stamp animates, so the preview
            // follows it.
            if (sourceStickerView.isStampAnimatingNow()) {
                invalidate();
            }
        }
    }
    
    /**
     * Pending show and hide are cancelled first, so repeated calls restart the 500 ms delay rather
     * than queue several fades.
     */
    public void hide() {
        invalidate();
        removeCallbacks(showRunnable);
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, HIDE_DELAY);
    }
    
    /**
     * Cancels any pending runnable and hides the view at once, with no fade.
     */
    public void hideImmediately() {
        removeCallbacks(showRunnable);
        removeCallbacks(hideRunnable);
        setVisibility(View.GONE);
    }
    
    public void show(float x, float y, long firstShowDelay) {
        this.previewX = x;
        this.previewY = y;
        
        // A delay of -1 only updates the stored position unless the view is already visible.
        if (firstShowDelay == -1 && getVisibility() != View.VISIBLE) {
            return;
        }
        
        if (firstShowDelay > 0) {
            clearAnimation();
        }
        removeCallbacks(showRunnable);
        removeCallbacks(hideRunnable);
        // A zero delay, or a view that is already visible, shows it now. For example, show(x, y,
        // 300) while the view is gone shows it 300 ms later.
        if (firstShowDelay == 0 || getVisibility() == View.VISIBLE) {
            showRunnable.run();
        } else {
            postDelayed(showRunnable, firstShowDelay);
        }
    }
    
    public void moveToNextPosition() {
        if (bAnimationing) {
            return;
        }

        // Assumes the view is attached, because the parent is cast to View and its width is read.
        View parentView = (View) getParent();
        
        float offsetX = 0.0f, toX = 0.0f;
        if (currentPosition == Position.TOP_LEFT) {
            offsetX = 0.0f;
            // For a parent of 720 and a minimap of 200, the slide goes 520 right from the left
            // edge, or -520 back from the right edge.
            toX = parentView.getWidth() - boundsInScreen.width();
        }
        else if (currentPosition == Position.TOP_RIGHT) {
            offsetX = 0.0f;
            toX = - (parentView.getWidth() - boundsInScreen.width());
        }
        
        
        TranslateAnimation transAnim = new TranslateAnimation(offsetX, toX, 0.0f, 0.0f);
        
        AnimationSet animSet = new AnimationSet(false);
        animSet.addAnimation(transAnim);
        animSet.setDuration(HORIZONTALITY_ANI_DURATION);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bAnimationing = true;
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // New params move the view to the edge where the slide ended, and clearAnimation
                // then removes the translation so it is not added on top.
                animation.setAnimationListener(null);
                
                if (currentPosition == Position.TOP_LEFT) {
                    moveToRight();
                } else if (currentPosition == Position.TOP_RIGHT) {
                    moveToLeft();
                }
                
                clearAnimation();
                bAnimationing = false;
            }
        });
        
        startAnimation(animSet);
    }
    
    private void moveToLeft() {
        // These params replace any earlier ones, so margins or other rules are lost, and they fit
        // only a RelativeLayout parent.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(boundsInScreen.width(), boundsInScreen.height());
        layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        setLayoutParams(layout);
        setBoundsInScreen(Position.TOP_LEFT);
    }
    
    private void moveToRight() {
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(boundsInScreen.width(), boundsInScreen.height());
        layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        setLayoutParams(layout);
        setBoundsInScreen(Position.TOP_RIGHT);
    }
    
    private void setBoundsInScreen(Position pos) {
        int parentWidth = ((View) getParent()).getWidth();
        
        switch (pos) {
            case TOP_LEFT:
                boundsInScreen.set(0, 0, minimapLength, minimapLength);
                break;
                
            case TOP_RIGHT:
                // The right-edge rectangle comes from the parent's current width; for 720 and 200
                // it spans 520 to 720.
                boundsInScreen.set(parentWidth - minimapLength, 0, parentWidth, minimapLength);
                break;
  
            default:
                break;
        }
        
        currentPosition = pos;
    }
}
