/*
 * Wraps one Toast, created on the first show, that displays text and an icon centred on screen for
 * LENGTH_SHORT, using a portrait or landscaped layout chosen at construction. If inflating the
 * layout fails, it falls back to a plain makeText toast. Every show on one instance reuses the
 * same Toast object.
 */
package com.linecorp.selfiecon.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.linecorp.lineselfie.android.R;

import jp.quatenex.android.commons.lang.LogObject;

public class CustomToast {

	private static final LogObject LOG = new LogObject("CustomToast");

	private Toast toast;
	private TextView tv;
	private ImageView iv;
	private Context context;
	private boolean landscaped; 

	public CustomToast(Context context) {
		this(context, false);
	}
	
	public CustomToast(Context context, boolean landscaped) {
		this.context = context;
		this.landscaped = landscaped; 
	}
	
	@SuppressLint("ShowToast") 
	private void initOnce() {
		// Runs its body only once per instance, so the layout choice is fixed by the first show.
		if(toast == null) {
			toast = new Toast(context);

			LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			try {
				View v = inflate.inflate(landscaped ? R.layout.custom_toast_landscaped : R.layout.custom_toast, null);
				tv = (TextView) v.findViewById(R.id.toast_text_view); 
				iv = (ImageView) v.findViewById(R.id.toast_icon);
				toast.setView(v);
			} catch(Exception e) {
				LOG.warn(e);
				toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);				
			}
	
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);			
		}
	}

	public void show(int strId, int iconId) {
		show(context.getText(strId), iconId);
	}

	public void show(CharSequence s, int iconId) {
		initOnce();
		// iv is null when the layout has no icon view or inflation failed; the icon id is then
		// ignored.
		if(iv != null) {
			iv.setImageResource(iconId);	
		}
		// The else branch serves the makeText fallback, because Toast.setText throws on a toast
		// whose view was set with setView.
		if(tv != null) {
			tv.setText(s);	
		} else {
			toast.setText(s);
		}
		
		toast.show();
	}
	
	/**
	 * Does nothing before the first show, since the toast is created lazily.
	 */
	public void hide() {
		if(toast != null) {
			toast.cancel();	
		}
	}
}
