/*
 * Extends ImageView with extra drawable layers and an optional one-time fade-in. Drawing goes
 * background, then the image, then a color skin, then a pressed tint, then an overlapped drawable
 * on top. Each layer's bounds are reset to the drawing rect on layout and on size changes. A
 * fade-in plays only when the bitmap's unique-key tag is newly added to an attached key set, and
 * while the view isn't VISIBLE it draws only a fully transparent rect.
 */
package com.linecorp.lineselfie.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.linecorp.lineselfie.android.R;

import java.util.EnumSet;
import java.util.Set;

public class ImageViewEx extends ImageView implements UniqueImageContainer {
	public static final int ID_RES_IGNORE = 0;
	public static final int COLOR_IGNORE = 0;
	private final CancelableAlphaAnimation animation = new CancelableAlphaAnimation();
	private final Rect transparentRect = new Rect();
	private final Paint transparentPaint = new Paint();
	/**
	 * Read only when the overlapped drawable is a BitmapDrawable, to choose where it sits.
	 */
	private OverlappedPosition overlappedPosition;
	private int overlappedPadding;
	private boolean visiable = true;
	private Set<String> uniqueKeySet ;
	protected boolean fadeIn = false;
	protected boolean selectable = false;
	protected Drawable pressableColorDrawable = null;
	private Drawable overlappedDrawable = null;
	private Drawable skinOnImageDrawable = null;
	private Drawable backgroundDrawable = null;

	
	public ImageViewEx(Context context) {
		super(context);
		initialize(null);
		initPaint();
	}
	public ImageViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
		initPaint();
	}
	public ImageViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
		initPaint();
	}
	protected void initialize(AttributeSet attrs){
	}
	private void initPaint(){
		// Alpha 0, so drawing the rect while hidden leaves the canvas unchanged.
		transparentPaint.setARGB(0, 255, 255, 255);
	}
	private void initSelectable(boolean isEnable){
		if(true == isEnable){
			pressableColorDrawable = new PressableColorDrawable();
		}
		setClickable(isEnable);
		setSoundEffectsEnabled(isEnable);
		setHapticFeedbackEnabled(isEnable);
	}
	
	@Override
	public boolean hasUniqueKeySet() {
		return (null != uniqueKeySet) ? true : false;
	}
	@Override
	public void setUniqueKeySet(Set<String> uniqueKeySet) {
		this.uniqueKeySet = uniqueKeySet;
	}
	@Override
	public boolean setUniqueKey(String uniqueKeyStr) {
		// Set.add returns false for a key already present, so a repeated key reports false. With
		// no set attached, this is always false.
		return (null == uniqueKeySet) ? false : uniqueKeySet.add(uniqueKeyStr);
	}
	@Override
	public void setImageBitmap(Bitmap bm) {
		boolean newBitmap = false;
		Object obj = getTag(R.id.tag_unique_key);
		if(null != obj && obj instanceof String){
			String uniqueKeyStr = (String) obj;
			// Fades only on the first bitmap for a given key, and only when fadeIn is on; the key
			// comes from the R.id.tag_unique_key tag, and only when that tag is a String.
			if(true == setUniqueKey(uniqueKeyStr)){
				newBitmap = (true == fadeIn) ? true : false;
			}
		}
		super.setImageBitmap(bm);
		if(true == newBitmap){
			this.startAnimation(animation);
		}
	}
	@Override
	public void setVisibility(int visibility) {
		// Any non-VISIBLE value cancels the fade animation and makes onDraw paint only the
		// transparent rect.
		if(View.VISIBLE == visibility){
			visiable = true;
			animation.setCancel(false);
		}else{
			visiable = false;
			animation.setCancel(true);
		}
		super.setVisibility(visibility);
	}
	public void setSelectable(boolean isEnable) {
		this.selectable = isEnable;
		// Disabling keeps any existing tint drawable, but its state handling and drawing both
		// check selectable, so it adds nothing while disabled.
		initSelectable(isEnable);
	}
	public void setOverlappedSrc(int resId) {
		// ID_RES_IGNORE removes the overlay instead of loading a resource.
		if(ID_RES_IGNORE !=resId){
			overlappedDrawable = getResources().getDrawable(resId);
			Rect rect = new Rect();
			getDrawingRect(rect);
			setOverlappedDrawableBounds(rect);
			invalidateDrawable(overlappedDrawable);
		}else{
			overlappedDrawable = null;
		}
	}

	public void setOverlappedPosition(OverlappedPosition overlappedPosition) {
		this.overlappedPosition = overlappedPosition;
	}

	private void setOverlappedDrawableBounds(Rect rect) {
		Rect rectBounds;
		if(overlappedDrawable instanceof BitmapDrawable){
			BitmapDrawable bitmapDrawable = (BitmapDrawable)overlappedDrawable;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			switch(overlappedPosition){
				case FILL :
					rectBounds = rect;
					break;
				case LEFT_BOTTOM :
					int left  = overlappedPadding;
					// Example: with rect bottom 200, bitmap height 50 and padding 10, the bounds
					// are left 10, top 140, bottom 190, so the bitmap sits padding above the
					// bottom edge and padding in from the left.
					int top = rect.bottom - (bitmap.getHeight()+overlappedPadding);
					rectBounds = new Rect(left, top, left+bitmap.getWidth(), top+bitmap.getHeight());
					break;
				case CENTER :
					// Example: centerX 100 and bitmap width 40 give left 80, so the bitmap is
					// centered at its own size.
					left  = rect.centerX() - (bitmap.getWidth()/2);
					top = rect.centerY() - (bitmap.getHeight()/2);
					rectBounds = new Rect(left, top, left+bitmap.getWidth(), top+bitmap.getHeight());
					break;
				default :
					rectBounds = rect;
					break;
			}
		}else{
			// Drawables that aren't bitmaps have no fixed size here, so they fill the view.
			rectBounds = rect;
		}
		overlappedDrawable.setBounds(rectBounds);
	}

	public void setSkinOverImage(int colorValue) {
		if(COLOR_IGNORE != colorValue){
			skinOnImageDrawable = new ColorDrawable(colorValue);
			Rect rect = new Rect();
			getDrawingRect(rect);
			skinOnImageDrawable.setBounds(rect);
			invalidateDrawable(skinOnImageDrawable);
		}else{
			skinOnImageDrawable = null;
		}
	}
	public void setBackgroundSrc(int resId) {
		if(ID_RES_IGNORE !=resId){
			backgroundDrawable = getResources().getDrawable(resId);
			Rect rect = new Rect();
			getDrawingRect(rect);
			backgroundDrawable.setBounds(rect);
			invalidateDrawable(backgroundDrawable);
		}else{
			backgroundDrawable = null;
		}
	}
	private void changeDrawableRect(){
		Rect rect = new Rect();
		getDrawingRect(rect);
		if(null != overlappedDrawable){
			setOverlappedDrawableBounds(rect);
		}
		if(null != pressableColorDrawable){
			pressableColorDrawable.setBounds(rect);
		}
		if(null != skinOnImageDrawable){
			skinOnImageDrawable.setBounds(rect);
		}
		if(null != backgroundDrawable){
			backgroundDrawable.setBounds(rect);
		}
		// The rect used while hidden is refreshed together with the layers, so it always covers
		// the current view.
		getDrawingRect(transparentRect);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if(null != pressableColorDrawable){
			// Forwarding the view's state here is the only way the pressed tint finds out the view
			// is being pressed.
			pressableColorDrawable.setState(getDrawableState());
		}
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		changeDrawableRect();
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		changeDrawableRect();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if(false == visiable){
			canvas.drawRect(transparentRect, transparentPaint);
		}else{
			if(null != backgroundDrawable){
				backgroundDrawable.draw(canvas);
			}
			super.onDraw(canvas);
			if(null != skinOnImageDrawable){
				skinOnImageDrawable.draw(canvas);
			}
			if(null != pressableColorDrawable){
				pressableColorDrawable.draw(canvas);
			}
			if(null != overlappedDrawable){
				overlappedDrawable.draw(canvas);
			}
		}
	}

	private final class PressableColorDrawable extends ColorDrawable{
		private static final int COLOR_NORMAL = Color.TRANSPARENT;
		private static final int COLOR_PRESSED = 0x80000000;
		private boolean pressed = false;
		public PressableColorDrawable(){
			super(COLOR_NORMAL);
		}
		@Override
		protected boolean onStateChange(int[] states) {
			// Recomputes pressed from scratch on each state change, so releasing clears the tint.
			if(true == selectable){
				pressed = false;
				for(int state : states){
					switch(state){
						case android.R.attr.state_pressed :
							pressed = true;
							break;
						default :
							break;
					}
				}
				invalidate();
			}
			return super.onStateChange(states);
		}
		/**
		 * Returns true so the framework delivers state changes to this drawable.
		 */
		@Override
		public boolean isStateful() {
			return true;
		}
		@Override
		public void draw(Canvas canvas) {
			super.draw(canvas);
			if( (true == selectable) && (true == pressed) ){
				canvas.drawColor(COLOR_PRESSED);
			}
		}
	}
	public static enum OverlappedPosition{
		FILL(0),
		CENTER(1),
		LEFT_BOTTOM(2),
		;
		private static final SparseArray<OverlappedPosition> LOOKUP = new SparseArray<OverlappedPosition>();
		static {
			for (OverlappedPosition s : EnumSet.allOf(OverlappedPosition.class))
				LOOKUP.append(s.type, s);
		}
		int type;

		private OverlappedPosition(int type) {
			this.type = type;
		}

		/**
		 * Looks the value up by its int type through LOOKUP, which the static block fills; a type
		 * with no entry returns null.
		 */
		public static OverlappedPosition valueOf(int type) {
			OverlappedPosition theme = LOOKUP.get(type);
			if (theme == null) {
				theme = null;
			}
			return theme;
		}
	}
}
