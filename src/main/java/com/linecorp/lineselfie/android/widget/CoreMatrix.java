/*
 * Tracks the transform that shows an image inside a view with pinch-zoom and drag. A fixed
 * fit-inside matrix is combined with a user matrix of scales and translations into one display
 * matrix, and the image bounds mapped through it are kept in a rectangle that the drag and
 * re-centering logic reads. Layout and bitmap callbacks refresh the sizes and rebuild the fit
 * while keeping the zoom level. A scale gesture should start with prepareToScale so that later
 * factors are taken relative to the scale at its start. The matrix and rectangle handed out are
 * the live internal objects, changed by every later call.
 */
package com.linecorp.lineselfie.android.widget;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

public class CoreMatrix {

   private static final float MIN_SCALE = 1f;
   private static final float MAX_SCALE = 2f;
   /**
    * Overscroll band for a scale gesture, 0.7 to 2.6, reaching past the normal 1 to 2 range on
    * both sides.
    */
   private static final float MIN_SCALE_BOUNCE = MIN_SCALE * 0.7f;
   private static final float MAX_SCALE_BOUNCE = MAX_SCALE * 1.3f;

   // view bounds
   private int viewWidth = 0;
   private int viewHeight = 0;

   // image(drawable) bounds
   private int imageWidth = 0;
   private int imageHeight = 0;

   // view transform = baseMatrix + setupMatrix
   private Matrix baseMatrix = new Matrix();
   /**
    * Receives only uniform post-scales and post-translations, so MSCALE_X is the user zoom and the
    * translate entries are the pan.
    */
   private Matrix setupMatrix = new Matrix();
   /**
    * Always base followed by setup; recomputed together with imageRect by every mixMatrix call.
    */
   private Matrix imageMatrix = new Matrix();

   /**
    * Image bounds in view coordinates after imageMatrix; stays empty until all four sizes are
    * non-zero.
    */
   private RectF imageRect = new RectF(0, 0, 0, 0);

   /**
    * Scale captured by prepareToScale; getScaleMatrix multiplies the gesture factor onto it.
    */
   private float previousScale = 1.0f;


   public CoreMatrix() {
      initialize();
   }

   public CoreMatrix(int viewW, int viewH, int imageW, int imageH) {
      viewWidth = viewW;
      viewHeight = viewH;

      imageWidth = imageW;
      imageHeight = imageH;

      initialize();
   }

   public void initialize() {
      baseMatrix.reset();
      setupMatrix.reset();
      imageMatrix.reset();

      setupMatrix();
   }

   public void callOnLayout(boolean changed, int left, int top, int right, int bottom) {

      if (true == changed) {
         viewWidth = right - left;
         viewHeight = bottom - top;

         setupMatrix();
      }
   }

   public void callSetImageBitmap(Bitmap bm) {

      // A null bitmap zeroes the image size but leaves the matrices and rectangle at their last
      // values, and setupMatrix then does nothing until a bitmap arrives.
      if (null == bm) {
         imageWidth = 0;
         imageHeight = 0;
      } else {
         imageWidth = bm.getWidth();
         imageHeight = bm.getHeight();
         setupMatrix();
      }
   }

   private void setupMatrix() {

      // Skipped while any size is zero, which also keeps centerInside from dividing by zero.
      if (0 != viewWidth && 0 != viewHeight && 0 != imageWidth && 0 != imageHeight) {
         baseMatrix.reset();
         centerInside(baseMatrix, viewWidth, viewHeight, imageWidth, imageHeight);

         // Read before the reset so the user zoom survives a re-layout; it is reapplied about the
         // view centre, which drops any pan.
         float scale = getExistScale();

         setupMatrix.reset();
         scale(scale, viewWidth / 2, viewHeight / 2);
         mixMatrix();
      }
   }

   public Matrix getMatrix() {
      return imageMatrix;
   }

   public RectF getRect() {
      return imageRect;
   }

   private void mixMatrix() {
      imageMatrix.set(baseMatrix);
      imageMatrix.postConcat(setupMatrix);

      imageRect.set(0, 0, imageWidth, imageHeight);
      imageMatrix.mapRect(imageRect);
   }

   private void translate(float dx, float dy) {
      setupMatrix.postTranslate(dx, dy);
      mixMatrix();
   }

   private void scale(float s, float px, float py) {
      setupMatrix.postScale(s, s, px, py);
      mixMatrix();
   }

   /**
    * Scales down only, never up: a 2160x1440 image in a 1080x1920 view gets min(0.5, 1.33) = 0.5,
    * size 1080x720 and offset (0, 600), while a 500x400 image stays at scale 1 with offset (290,
    * 760).
    */
   private void centerInside(Matrix matrix, int deviceWidth, int deviceHeight, int originWidth,
         int originHeight) {

      float scale = 1.0f;
      if (deviceWidth < originWidth || deviceHeight < originHeight) {
         final float widthRatio = (float) deviceWidth / originWidth;
         final float heightRatio = (float) deviceHeight / originHeight;

         scale = Math.min(heightRatio, widthRatio);
      }

      float w = (float) originWidth * scale;
      float h = (float) originHeight * scale;
      float dx = (deviceWidth - w) / 2;
      float dy = (deviceHeight - h) / 2;

      matrix.postScale(scale, scale);
      matrix.postTranslate(dx, dy);
   }

   /**
    * Returns whichever bound lies farther from scale: 1.2 gives 2, 1.8 gives 1, and the midpoint
    * 1.5 falls to the else branch and gives 1.
    */
   public float getFarMinMaxScale(float scale) {

      float farScale;
      if (Math.abs(MIN_SCALE - scale) < Math.abs(MAX_SCALE - scale)) {
         farScale = MAX_SCALE;
      } else {
         farScale = MIN_SCALE;
      }

      return farScale;
   }

   /**
    * Opposite of getFarMinMaxScale: 1.2 gives 1, 1.8 gives 2, and the midpoint 1.5 gives 2.
    */
   public float getNearMinMaxScale(float scale) {

      float nearScale;
      if (Math.abs(MIN_SCALE - scale) < Math.abs(MAX_SCALE - scale)) {
         nearScale = MIN_SCALE;
      } else {
         nearScale = MAX_SCALE;
      }

      return nearScale;
   }

   /**
    * True only inside the overscroll bands, [0.7, 1) or (2, 2.6]; values within 1 to 2, or past
    * the bands, give false.
    */
   public boolean needBounce(float value) {

      boolean needBounce = false;
      if ((MIN_SCALE_BOUNCE <= value && value < MIN_SCALE)
            || (MAX_SCALE < value && value <= MAX_SCALE_BOUNCE)) {
         needBounce = true;
      }

      return needBounce;
   }

   /**
    * Clamps to the overscroll band, so 3.0 becomes 2.6 and 0.5 becomes 0.7.
    */
   private float getMinMaxScaleBounce(float value) {

      float target = Math.min(MAX_SCALE_BOUNCE, Math.max(value, MIN_SCALE_BOUNCE));
      return target;
   }

   public PointF getExistTranslate() {

      final float[] mMatrixValues = new float[9];
      setupMatrix.getValues(mMatrixValues);

      return new PointF(mMatrixValues[Matrix.MTRANS_X], mMatrixValues[Matrix.MTRANS_Y]);
   }

   /**
    * Serves as the zoom only because setupMatrix never receives rotation or non-uniform scale.
    */
   public float getExistScale() {

      final float[] mMatrixValues = new float[9];
      setupMatrix.getValues(mMatrixValues);

      return mMatrixValues[Matrix.MSCALE_X];
   }

   /**
    * Compares whole matrices, so a pan alone at zoom 1 also counts as scaled.
    */
   public boolean isScaled() {

      if (baseMatrix.equals(imageMatrix)) {
         return false;
      }

      return true;
   }

   /**
    * Allows a rightward move only while the left edge is off-screen, capped at that overflow and
    * truncated to whole pixels, keeping the sign of dx: left -30 with dx 50 yields 30, and with dx
    * 12.7 yields 12.
    */
   public float getCanDragToRight(float dx) {

      float dxTo = 0;
      if (imageRect.left < 0) {

         float dxTry = Math.abs(dx);
         float dxReal = Math.abs(0 - imageRect.left);

         if (dxReal < dxTry) {
            dxTo = (int) dxReal;
         } else {
            dxTo = (int) dxTry;
         }
         dxTo *= (dx < 0) ? -1 : 1;
      }

      return dxTo;
   }

   public float getCanDragToBottom(float dy) {

      float dyTo = 0;
      if (imageRect.top < 0) {

         float dyTry = Math.abs(dy);
         float dyReal = Math.abs(0 - imageRect.top);

         if (dyReal < dyTry) {
            dyTo = (int) dyReal;
         } else {
            dyTo = (int) dyTry;
         }
         dyTo *= (dy < 0) ? -1 : 1;
      }

      return dyTo;
   }

   /**
    * Mirror rule for the right edge: right 1200 in a 1080-wide view with dx -200 gives -120.
    */
   public float getCanDragToLeft(float dx) {

      float dxTo = 0;
      if (viewWidth < imageRect.right) {

         float dxTry = Math.abs(dx);
         float dxReal = Math.abs(imageRect.right - viewWidth);

         if (dxReal < dxTry) {
            dxTo = (int) dxReal;
         } else {
            dxTo = (int) dxTry;
         }
         dxTo *= (dx < 0) ? -1 : 1;
      }

      return dxTo;
   }

   /**
    * Same clamp for the bottom edge against viewHeight; getCanDragToBottom applies it to the top
    * edge.
    */
   public float getCanDragToTop(float dy) {

      float dyTo = 0;
      if (viewHeight < imageRect.bottom) {

         float dyTry = Math.abs(dy);
         float dyReal = Math.abs(imageRect.bottom - viewHeight);

         if (dyReal < dyTry) {
            dyTo = (int) dyReal;
         } else {
            dyTo = (int) dyTry;
         }
         dyTo *= (dy < 0) ? -1 : 1;
      }

      return dyTo;
   }

   /**
    * Picks the clamp for each axis by the sign of the drag, so an axis with a zero delta stays
    * put, then applies the clamped move to setupMatrix.
    */
   public Matrix getTranslateMatrix(PointF fTrans) {

      float dx = 0, dy = 0;
      if (0 > fTrans.x) {
         dx = getCanDragToLeft(fTrans.x);
      } else if (0 < fTrans.x) {
         dx = getCanDragToRight(fTrans.x);
      }

      if (0 > fTrans.y) {
         dy = getCanDragToTop(fTrans.y);
      } else if (0 < fTrans.y) {
         dy = getCanDragToBottom(fTrans.y);
      }

      translate(dx, dy);

      return getMatrix();
   }

   public void prepareToScale() {
      previousScale = getExistScale();
   }

   /**
    * The factor is relative to the scale saved by prepareToScale, and only its ratio to the
    * current scale is post-applied about the pivot: saved 1.5, factor 1.6 and current 2.0 give a
    * target of 2.4 and a step of 1.2. With bounce the target is clamped to 0.7 to 2.6; without it
    * there is no limit.
    */
   public Matrix getScaleMatrix(float scale, PointF pivot, boolean bounce) {

      float targetScale = previousScale * scale;
      if (true == bounce) {
         targetScale = getMinMaxScaleBounce(targetScale);
      }

      float prevScale = getExistScale();
      float agreeScale = targetScale / prevScale;

      scale(agreeScale, pivot.x, pivot.y);

      // Scaling about an off-centre pivot can leave gaps at the edges, so the image is re-centred
      // or its edges re-anchored.
      adjustTranslateAfterScale();

      return getMatrix();
   }

   public void adjustTranslateAfterScale() {

      float dx = 0, dy = 0;

      float h = imageRect.height();
      float w = imageRect.width();

      // An image shorter than the view is centred: height 1000 in 1920 with top 300 gives dy 460 -
      // 300 = 160. Otherwise any gap at the top is closed first, else the gap at the bottom.
      if (h < viewHeight) {
         dy = ((viewHeight - h) / 2) - imageRect.top;
      } else if (imageRect.top > 0) {
         dy = -imageRect.top;
      } else if (imageRect.bottom < viewHeight) {
         dy = viewHeight - imageRect.bottom;
      }

      // Same rule horizontally, with a left gap closed before a right gap.
      if (w < viewWidth) {
         dx = ((viewWidth - w) / 2) - imageRect.left;
      } else if (imageRect.left > 0) {
         dx = -imageRect.left;
      } else if (imageRect.right < viewWidth) {
         dx = viewWidth - imageRect.right;
      }

      if (dx != 0 || dy != 0) {
         translate(dx, dy);
      }
   }

}
