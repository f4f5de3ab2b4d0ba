/*
 * ImageView that shows a captured photo through an image matrix and lets the user move and zoom it
 * by touch. setImageBitmap computes a center-fit base matrix and resets the view to it. Touch
 * events go to a controller that calls back into applyDeltaMatrix and applyDeltaAngle, and a
 * double tap restores the base matrix. animateFaceMatching builds a scale-and-translate
 * AnimationSet that moves a face rectangle onto a target rectangle. While it runs, onDraw draws
 * the bitmap with the animation transform, and at the end that transform is folded into the base
 * matrix.
 */
package com.linecorp.lineselfie.android.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.linecorp.lineselfie.android.camera.controller.CameraTakenPreviewTouchEventController;
import com.linecorp.lineselfie.android.helper.EndAnimationListener;
import com.linecorp.lineselfie.android.helper.utils.GraphicUtils;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class CameraTakenPreview extends ImageView implements View.OnTouchListener {
    /**
     * Duration in milliseconds of the whole face-matching animation set.
     */
    public static final int ANIMATION_DURATION = 500;
    static final LogObject LOG = new LogObject("CameraTakenPreview");

    private CameraTakenPreviewTouchEventController controller;

    private AnimationSet animationSet;

    /**
     * Static, so shared by every instance. drawAnimation fills it on each frame, and
     * onAnimationEnd reads the last matrix written into it.
     */
    private static Transformation transformation = new Transformation();

    /**
     * Base matrix that fits the bitmap into the view. Double tap and the end of the face animation
     * both reset the view to it.
     */
    private Matrix initImageMatrix = new Matrix();

    private float absRotation = 0;
    private float currentScale = 1;

    Bitmap imageBitmap;

    /**
     * Written by the animation listener and read by touch and draw code. While it is true, touches
     * are dropped and onDraw keeps requesting frames.
     */
    private volatile boolean isAnimating;

    public CameraTakenPreview(Context context) {
        super(context);
        init();
    }

    public CameraTakenPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraTakenPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();

    }

    private void init() {
        controller = new CameraTakenPreviewTouchEventController();
        this.setScaleType(android.widget.ImageView.ScaleType.MATRIX);
        this.setOnTouchListener(this);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        this.imageBitmap = bm;
        // Set initial matrix
        Rect bounds = new Rect(0, 0, this.getWidth(), this.getHeight());
        // Bounds come from getWidth and getHeight at call time, so the fit depends on the view
        // already having been laid out.
        GraphicUtils.centerFitMatrix(initImageMatrix, bm, bounds);

        setInitMatrix();
    }

    protected void setInitMatrix() {
        this.setImageMatrix(initImageMatrix);
        // The tracked scale is reset to 1 because the image now matches the base matrix exactly.
        setCurrentScale(1);
        invalidate();
    }

    /**
     * True from a second pointer going down until any pointer goes up. While set, ACTION_MOVE goes
     * to the multi-touch handler instead of the single-finger move.
     */
    boolean multiTouch = false;

    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Restores the base matrix and calls controller.reset(), so the next gesture starts
            // from the fitted image.
            setInitMatrix();
            controller.reset();
            return true;
        }
    };

    /**
     * Field initializers run after the ImageView constructor returns, so getContext() already has
     * a value here.
     */
    final GestureDetector gestureDetector = new GestureDetector(getContext(), gestureListener);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        // While the face animation runs, every touch is ignored and false is returned.
        if (!isAnimating) {
            float x = event.getX();
            float y = event.getY();
            // The gesture detector sees every event first, so double taps are recognised alongside
            // the manual handling below.
            gestureDetector.onTouchEvent(event);

            // Masking strips the pointer-index bits, so multi-pointer actions compare equal to the
            // constants.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                controller.onDown(x, y);
                multiTouch = false;
                // Only DOWN and POINTER_DOWN return true. Every other action returns false and
                // falls through to the view's own touch handling.
                handled = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                controller.onMultiDown(this, event);
                handled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (multiTouch) {
                    controller.onMultiScroll(this, event);
                } else {
                    controller.onMove(this, x, y);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                controller.onMultiUp();
                multiTouch = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                controller.onUp(x, y);
                multiTouch = false;
                break;
            case MotionEvent.ACTION_SCROLL:
                controller.onMultiScroll(this, event);
                break;
            }
        }
        return handled;
    }

    public void applyDeltaMatrix(Matrix deltaMatrix) {
        // The delta is post-concatenated, so it acts in view coordinates after the existing
        // transform. setImageMatrix then pushes the result back to the view.
        Matrix matrix = getImageMatrix();
        matrix.postConcat(deltaMatrix);
        this.setImageMatrix(matrix);
        invalidate();
    }

    public void applyDeltaAngle(float deltaRatation) {
        // Only accumulates the total rotation; the drawn matrix changes solely through
        // applyDeltaMatrix.
        absRotation += deltaRatation;
    }

    public float getCurrentScale() {
        return currentScale;
    }

    public void setCurrentScale(float newScale) {
        currentScale = newScale;
    }

    public Bitmap getScreenSizeBitmap() {
        // Returns null when no bitmap is set. Otherwise it returns a view-sized ARGB_8888 bitmap
        // with the image drawn through the current matrix: parts outside the view are cropped and
        // uncovered areas stay transparent.
        Bitmap bitmap = imageBitmap == null ? null : Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            Matrix matrix = getImageMatrix();
            canvas.drawBitmap(imageBitmap, matrix, null);
        }

        return bitmap;
    }

    /**
     * Filled only when AppConfig.isDebug() is true, for drawDebugInfo.
     */
    FaceDetector.Face face;
    float faceDetectScale;
    RectF srcRect;
    RectF dstRect;

    /**
     * Stretches srcRect vertically around its center so that its height/width ratio matches dstRect's.
     *
     * @param srcRect
     * @param dstRect
     */
    private void adjustScrRectRatio(RectF srcRect, RectF dstRect) {
        // Example: src 100x100 and dst 200x300 give a ratio of 1.5 and a new height of 150. top
        // moves up by 25 and bottom down by 25, and the width is unchanged.
        float dstRatio = dstRect.height() / dstRect.width();
        float newHeight = srcRect.height() * dstRatio;
        float deltaHeight = newHeight - srcRect.height();
        srcRect.top -= deltaHeight / 2;
        srcRect.bottom += deltaHeight / 2;
    }

    private View animationView;

    RectF originalSrc = new RectF();
    /**
     * srcRect starts in the coordinates of the image that was searched for faces, and dstRect is
     * in view coordinates. srcRect is modified in place by the mapping and the ratio adjustment.
     * setAnimationView must have been called first, because the animation is started on that view.
     */
    public void animateFaceMatching(FaceDetector.Face face, final float faceDetectScale, RectF srcRect, RectF dstRect,
            final EndAnimationListener endAnimationListener) {

        if(AppConfig.isDebug()) {
            this.face = face;
            this.faceDetectScale = faceDetectScale;
            this.srcRect = srcRect;
            this.dstRect = dstRect;
            // A copy is taken because srcRect itself is overwritten below.
            this.originalSrc.set(srcRect);
        }
        LOG.debug("==srcRect:" + srcRect);
        LOG.debug("==dstRect:" + dstRect);
        initImageMatrix.mapRect(srcRect); // 얼굴인식이 수행된 이미지의 srcRect를 화면에 보여진 기기해상도 기반 rect로 변경
        LOG.debug("==maped srcRect:" + srcRect);
        adjustScrRectRatio(srcRect, dstRect);
        LOG.debug("==ratioed srcRect:" + srcRect);

        animationSet = new AnimationSet(true);

        // The scale is derived from widths only. For example, a dst width of 300 over a src width
        // of 150 gives a scale of 2.
        float scale = dstRect.width() / srcRect.width();

        LOG.debug(String.format("scale=%f", scale));

        // scale부터
        ScaleAnimation scaleAnim = new ScaleAnimation(1f, scale, 1f, scale, Animation.ABSOLUTE, srcRect.centerX(),
                Animation.ABSOLUTE, srcRect.centerY());
        // The pivot is the mapped face center in absolute pixels, so the face grows around its own
        // center.
        animationSet.addAnimation(scaleAnim);

        // then translate
        float dx = dstRect.centerX() - srcRect.centerX();
        // The shift carries the face center onto the target center. For example, a src center of
        // (500,700) and a dst center of (540,800) give dx 40 and dy 100.
        float dy = dstRect.centerY() - srcRect.centerY();

        LOG.debug(String.format("dx=%f, dy=%f", dx, dy));

        float[] translatePoints = new float[] { dx, dy };
        Matrix m = new Matrix();
        m.mapPoints(translatePoints);

        dx = translatePoints[0];
        dy = translatePoints[1];

        LOG.debug(String.format("scaled dx=%f, scaled dy=%f", dx, dy));

        TranslateAnimation transAnim = new TranslateAnimation(0, dx, 0, dy);
        animationSet.addAnimation(transAnim);

        if (AppConfig.isDebug()) {
            Matrix matrix = new Matrix();
            matrix.postTranslate(dx, dy);
            // Debug only: records in scaledSrcRect where the face rectangle lands, for the
            // overlay.
            matrix.postScale(scale, scale, srcRect.centerX(), srcRect.centerY());

            matrix.mapRect(scaledSrcRect, srcRect);
        }


        animationSet.setDuration(ANIMATION_DURATION);
        // Keeps the end transform after the last frame instead of reverting to the start.
        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // From here, onDraw switches to drawAnimation and touches are blocked until the
                // end callback.
                isAnimating = true;
                invalidate();
                LOG.debug("onAnimationStart");

                if (endAnimationListener != null) {
                    endAnimationListener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
                // Reads the shared transformation that drawAnimation last filled by sampling this
                // set.
                Matrix matrix = transformation.getMatrix();
                // apply matrix change to original matrix
                initImageMatrix.postConcat(matrix);

                // Applying the updated base matrix makes the face-aligned framing the new reset
                // point for a double tap, and the scale returns to 1.
                setInitMatrix();
                invalidate();

                LOG.debug("onAnimationEnd");

                if (endAnimationListener != null) {
                    endAnimationListener.onAnimationEnd(animation);
                }
            }
        });

        animationView.startAnimation(animationSet);
    }

    final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    @Override
    protected void onDraw(Canvas canvas) {
        if (imageBitmap == null) {
            return;
        }

        // Canvas state is saved and restored around the draw helpers, so changes they make do not
        // leak into later drawing.
        int savedCount = canvas.save();
        if (isAnimating) {
            drawAnimation(canvas);
        } else {
            drawBitmap(canvas);
        }
        canvas.restoreToCount(savedCount);
        // Requesting another frame while animating keeps drawAnimation sampling the set until
        // onAnimationEnd clears the flag.
        if (isAnimating) {
            invalidate();
        }
    }

    Paint paint = new Paint();
    RectF scaledSrcRect = new RectF();

    private void drawDebugInfo(Canvas canvas) {
        int savedCount = canvas.save();

        paint.setAlpha(128);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);

        if (srcRect != null) {
            paint.setColor(Color.BLUE);
            canvas.drawRect(srcRect, paint);

            PointF midPoint = new PointF();
            face.getMidPoint(midPoint);
        }

        paint.setStyle(Paint.Style.STROKE);
        if (scaledSrcRect != null) {
            paint.setColor(Color.RED);
            canvas.drawRect(scaledSrcRect, paint);
        }

        canvas.restoreToCount(savedCount);
    }

    private void drawAnimation(Canvas canvas) {
        Transformation transformation = CameraTakenPreview.transformation;
        long time = AnimationUtils.currentAnimationTimeMillis();
        // Samples the set at the current animation clock into the shared transformation, which
        // onAnimationEnd later reads.
        animationSet.getTransformation(time, transformation);

        Matrix tMatrix = transformation.getMatrix();

        Matrix m = new Matrix(getImageMatrix());
        // The animation transform is applied on top of the current image matrix, in view
        // coordinates.
        m.postConcat(tMatrix);

        if (isAnimating) {
            canvas.drawBitmap(imageBitmap, m, bitmapPaint);
        } else {
            drawBitmap(canvas);
        }
    }

    private void drawBitmap(Canvas canvas) {
        canvas.drawBitmap(imageBitmap, getImageMatrix(), bitmapPaint);
    }

    /**
     * The view whose startAnimation runs the face animation; it must be set before
     * animateFaceMatching.
     */
    public void setAnimationView(View previewImageAnimationView) {
        this.animationView = previewImageAnimationView;
    }
}
