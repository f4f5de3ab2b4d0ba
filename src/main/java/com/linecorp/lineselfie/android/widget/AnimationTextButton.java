/*
 * A compound button built from an inflated layout whose two children must be an AnimationButton
 * image and a TextView. init reads styled attributes to pick the layout and set image, text,
 * color, size, direct touch and dimming, then installs a touch listener. The listener dims either
 * the whole view or only the text while pressed and forwards a copy of each event to the
 * AnimationButton so its animations play. Enabled state is kept in the two children.
 */
package com.linecorp.lineselfie.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.common.exception.InvalidResourceException;
import com.linecorp.selfiecon.utils.SetAlphaHelper;
import com.linecorp.selfiecon.utils.TouchHelper;

import jp.quatenex.android.commons.lang.StringUtils;

public class AnimationTextButton extends RelativeLayout {

	/**
	 * Lets the anonymous touch listener refer to this view, where this would mean the listener.
	 */
	private AnimationTextButton animationTextButton = this;
	private static final int DEFAULT_LAYOUT_RES_ID = R.layout.selfie_animation_text_button_default_layout;
	private boolean dimBackground = false; 

	private AnimationButton imageButton;
	private TextView textButton;


	public AnimationTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public AnimationTextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		Context context = getContext();
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.animationTextButton, 0, 0);
		try {
			// Inflation must come first: every setter below writes to imageButton or textButton,
			// which it assigns.
			inflate(context, typedArray);

			setSrc(typedArray);
			setText(typedArray);
			setTextColor(typedArray);
			setTextSize(typedArray);
			setDirectTouch(typedArray);
			setDimBackground(typedArray);

		} finally {
			typedArray.recycle();
		}
		// onTouch always returns false, so after dimming the event still reaches this layout's own
		// onTouchEvent.
		setOnTouchListener(touchListener);

		// AnimationTextButton 을 버튼으로 인식하게 해주기 위해서 setOnClickListener를 set해준다.
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			
			}
		});

	}
	
	public void setButtonAnimation(boolean bool){
		imageButton.setButtonAnimation(bool);
	}

	private void setDirectTouch(TypedArray typedArray) {
		// Attribute index 5 overrides the false set during inflation and also defaults to false.
		boolean directTouch = typedArray.getBoolean(5, false); 
		imageButton.setDirectTouch(directTouch);
	}

	private void setTextSize(TypedArray typedArray) {
		// -1 marks an absent size; the value is already in pixels, so it is applied with
		// COMPLEX_UNIT_PX.
		float textSize = typedArray.getDimensionPixelSize(3, -1);
		if ( textSize != -1 ) {
			textButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}

	private void setTextColor(TypedArray typedArray) {
		ColorStateList colorList = typedArray.getColorStateList(4);
		if ( colorList != null ) {
			textButton.setTextColor(colorList);
		}
	}

	private void setText(TypedArray typedArray) {
		String text = typedArray.getString(2);
		// Blank or missing text leaves whatever text the layout already holds.
		if ( StringUtils.isNotBlank(text) ) {
			textButton.setText(text);
		}
	}

	private void setSrc(TypedArray typedArray) {
		int srcResId = typedArray.getResourceId(1, 0);
		if ( srcResId != 0 ) {
			imageButton.setImageResource(srcResId);
		} else {
			imageButton.setImageBitmap(null);
			textButton.setPadding(0, textButton.getPaddingTop(), textButton.getPaddingRight(), textButton.getPaddingBottom());
		}
	}

	private void setDimBackground(TypedArray typedArray) {
		this.dimBackground  = typedArray.getBoolean(6, false);
	}

	private void inflate(Context context, TypedArray typedArray) {
		int layoutResId = typedArray.getResourceId(0, DEFAULT_LAYOUT_RES_ID);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layoutResId, this);

		// Both type checks rely on the cast throwing, which is caught and rethrown as
		// InvalidResourceException.
		if ( getChildCount() != 2 ) {
			throw new InvalidResourceException("AnimationTextButton must has two child views");
		}
		try {
			imageButton = (AnimationButton) getChildAt(0);
			imageButton.setDirectTouch(false);
		} catch (Exception e) {
			throw new InvalidResourceException("First child view of AnimationTextButton must be AnimationButton type");
		}
		try {
			textButton = (TextView) getChildAt(1);

		} catch (Exception e) {
			throw new InvalidResourceException("Second child view of AnimationTextButton must be TextView type");
		}
	}
	
	public void setText(String selectText) {
		textButton.setText(selectText);
	}

	public void setSrc(int resId) {
		imageButton.setImageResource(resId);
	}

	/**
	 * This layout's own enabled flag is left unchanged; isEnabled reports true only when both
	 * children are enabled.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		imageButton.setEnabled(enabled);
		textButton.setEnabled(enabled);
	}

	@Override
	public boolean isEnabled() {
		return imageButton.isEnabled() && textButton.isEnabled(); 
	}

	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getActionMasked();
			// The forwarded event is a copy made with MotionEvent.obtain.
			MotionEvent localEvent = MotionEvent.obtain(event);

			View targetView;
			if(dimBackground){
				targetView = animationTextButton;
			}else{
				targetView = textButton;
			}

			switch(action) {
			case MotionEvent.ACTION_DOWN:
				SetAlphaHelper.setAlpha(targetView, 0.5f);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				SetAlphaHelper.setAlpha(targetView, 1f);
				break;
			// Moving outside restores full alpha; a move inside sets the forwarded event to null,
			// which AnimationButton ignores, so it sees only down, up, cancel and outside moves.
			case MotionEvent.ACTION_MOVE:
				if ( !TouchHelper.containsViewArea(v, event) ) {
					SetAlphaHelper.setAlpha(targetView, 1f);
				} else {
					localEvent = null;
				}
				break;
			}
			imageButton.onTouchEvent(localEvent);
			return false;
		}
	};
}
