/*
 * A filter button that inflates a fixed layout of image, selection marker and two labels, then
 * restyles them from a filter number and a thumbnail flag. Both values come from XML attributes in
 * the two-argument constructor and can be changed later with setFilterNumber and setMode. Every
 * change, including selection, goes through showComponent. The one- and three-argument
 * constructors inflate nothing and leave the child fields null.
 */
package com.linecorp.selfiecon.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.utils.graphic.GraphicUtils;

public class FilterIconView extends RelativeLayout{
	
	private final View imageView;
	private final View selectedView;
	
	private final TextView offTextView, numTextView;
	
	private int number;
	private boolean isThumb;

	public FilterIconView(Context context) {
		super(context);
		this.imageView = null;
		this.selectedView = null;
		this.offTextView = null;
		this.numTextView = null;
	}

	public FilterIconView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attributes are read before inflation so the first showComponent already sees the XML
		// number and mode.
		getAttrs(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching and then added, so the layout root becomes this view's only
		// child.
		View view = inflater.inflate(R.layout.camera_filter_icon_layout, this, false);
		this.imageView = view.findViewById(R.id.image);
		this.selectedView = view.findViewById(R.id.selected);
		this.offTextView = (TextView)view.findViewById(R.id.offText);
		this.numTextView = (TextView)view.findViewById(R.id.numText);
		addView(view);
		
		// setSelected is overridden to refresh, so this call already styles the icon once before
		// the explicit showComponent.
		setSelected(false);
		showComponent();
	}
	
	public FilterIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.imageView = null;
		this.selectedView = null;
		this.offTextView = null;
		this.numTextView = null;
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		
		showComponent();
	}
	
	public void setFilterNumber(int number) {
		this.number = number;
		showComponent();
	}
	
	public void setMode(boolean isThumb) {
		this.isThumb = isThumb;
		showComponent();
	}
	
	public void showComponent() {
		// Both labels are hidden on every refresh and nothing here shows them again, but the
		// number text stays current; e.g. number 3 gives "#03" and 12 gives "#012".
		offTextView.setVisibility(View.GONE);
		numTextView.setVisibility(View.GONE);
		numTextView.setText("#0" + number);
		
		if(isThumb) {
			// Thumbnail mode has artwork for filters 1 to 4; any other number, including the
			// default 0, gets the off artwork.
			switch (number) {
			case 1:
				imageView.setBackgroundResource(R.drawable.selfiecon_selector_filter_icon_thumb_01);
				break;
			case 2:
				imageView.setBackgroundResource(R.drawable.selfiecon_selector_filter_icon_thumb_02);
				break;
			case 3:
				imageView.setBackgroundResource(R.drawable.selfiecon_selector_filter_icon_thumb_03);
				break;
			case 4:
				imageView.setBackgroundResource(R.drawable.selfiecon_selector_filter_icon_thumb_04);
				break;
			default:
				imageView.setBackgroundResource(R.drawable.selfiecon_selector_filter_icon_thumb_off);
				break;
			}

			offTextView.setTextSize(10);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)numTextView.getLayoutParams();
			// Converts 13 dp to pixels; the changed params object is read at the next layout pass.
			lp.bottomMargin = GraphicUtils.dipsToPixels(13);
		} else {
			// The full-size mode has artwork for filters 1 to 3 only. Only this mode shows or
			// hides the selection marker, so in thumbnail mode the marker keeps whatever
			// visibility it had.
			switch (number) {
			case 1:
				imageView.setBackgroundResource(R.drawable.selfiecon_selector_filter_icon_01);
				break;
			case 2:
				imageView.setBackgroundResource(R.drawable.selfiecon_selector_filter_icon_02);
				break;
			case 3:
				imageView.setBackgroundResource(R.drawable.selfiecon_selector_filter_icon_03);
				break;
			default:
				imageView.setBackgroundResource(R.drawable.selfiecon_selector_filter_icon_off);
				break;
			}

			offTextView.setTextSize(10);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)numTextView.getLayoutParams();
			lp.bottomMargin = GraphicUtils.dipsToPixels(5);
			
			if(isSelected()) {
				selectedView.setVisibility(View.VISIBLE);
			} else {
				selectedView.setVisibility(View.GONE);
			}
		}
	}
	
	private void getAttrs(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FilterIconView, 0, 0);
		try {
			// Attribute indices within the FilterIconView styleable.
			this.number = typedArray.getInt(1, 0);
			this.isThumb = typedArray.getBoolean(0, true);
		} finally {
			// Recycling in finally releases the TypedArray even if reading an attribute throws.
			typedArray.recycle();
		}
	}
}
