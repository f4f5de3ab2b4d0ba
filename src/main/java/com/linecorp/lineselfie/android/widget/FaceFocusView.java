/*
 * An ImageView whose drawing is handed entirely to an attached StickerView through drawFaceFocus.
 * onDraw does not call super, so the view's own image is not painted there, and its onDraw paints
 * nothing until setStickerView supplies a non-null view.
 */
package com.linecorp.lineselfie.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.linecorp.lineselfie.android.edit.sticker.StickerView;

public class FaceFocusView extends ImageView {

   StickerView stickerView;


   public FaceFocusView(Context context) {
      super(context);
   }

   public FaceFocusView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public FaceFocusView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   public void setStickerView(StickerView stickerView) {
      this.stickerView = stickerView;
   }

   @Override
   protected void onDraw(Canvas canvas) {

      if (null != stickerView) {
         stickerView.drawFaceFocus(canvas);
      }
   }

}
