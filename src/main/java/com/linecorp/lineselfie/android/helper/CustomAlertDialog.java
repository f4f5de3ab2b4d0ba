/*
 * Builds an alert with a custom layout, a message, an optional title and one or two buttons,
 * created either through the static show shortcuts or through Builder. The private constructor
 * inflates the layout, wires both buttons, and hides the negative button or the title as asked.
 * Setters then fill in text and listeners before the dialog is shown through AlertDialogHelper.
 * Each button click first dismisses the dialog and then calls the stored listener with
 * BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
package com.linecorp.lineselfie.android.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.widget.LeftAlignIfMultilineTextView;

import jp.quatenex.android.commons.lang.StringUtils;

public class CustomAlertDialog extends Dialog {
	/**
	 * Owner activity, used for resources and for the finishing check when showing and dismissing.
	 */
	private Activity owner;
	
	/**
	 * Set by the button setters and read on click; null means the button only dismisses.
	 */
	private DialogInterface.OnClickListener positiveListener = null;
	private DialogInterface.OnClickListener negativeListener = null;
	
	private TextView titleView;
	private LeftAlignIfMultilineTextView textView;
	private Button positiveBtn;
	private Button negativeBtn;
	
	/**
	 * Decides whether the negative button stays visible.
	 */
	private static enum BUTTON_COUNT {
		ONE_BUTTON,
		TWO_BUTTON
	}
	
	/**
	 * One-button shortcut; the dialog is not cancelable, so pressing the positive button is the
	 * only way to close it.
	 */
	public static CustomAlertDialog show(Activity owner, int msgId, int positiveBtnTextId,
			DialogInterface.OnClickListener positiveBtnClickListener) {
		CustomAlertDialog dlg = new CustomAlertDialog(owner, BUTTON_COUNT.ONE_BUTTON, false);
		dlg.setMessage(msgId);
		dlg.setPositiveButton(positiveBtnTextId, positiveBtnClickListener);
		AlertDialogHelper.showDialogSafely(dlg, owner);
		return dlg;
		
	}
	
	/**
	 * Both buttons share clickListener, which tells them apart by its which argument,
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	public static CustomAlertDialog show(Activity owner, int msgId, int positiveBtnTextId, int negativeBtnTextId,
			int positiveBtnColor,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnDismissListener dismissListener) {
		CustomAlertDialog dlg = new CustomAlertDialog(owner, BUTTON_COUNT.TWO_BUTTON, false);
		dlg.setMessage(msgId);
		dlg.setPositiveButton(positiveBtnTextId, clickListener);
		dlg.setPositiveButtonTextColor(positiveBtnColor);
		dlg.setNegativeButton(negativeBtnTextId, clickListener);
		dlg.setOnDismissListener(dismissListener);
		
		AlertDialogHelper.showDialogSafely(dlg, owner);
		return dlg;
	}
	
	public static CustomAlertDialog show(Activity owner, int msgId, int positiveBtnTextId, int negativeBtnTextId,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnDismissListener dismissListener) {
		CustomAlertDialog dlg = new CustomAlertDialog(owner, BUTTON_COUNT.TWO_BUTTON, false);
		dlg.setMessage(msgId);
		dlg.setPositiveButton(positiveBtnTextId, clickListener);
		dlg.setNegativeButton(negativeBtnTextId, clickListener);
		dlg.setOnDismissListener(dismissListener);
		
		AlertDialogHelper.showDialogSafely(dlg, owner);
		return dlg;
	}
	
	/**
	 * Passes a null listener, so the button only dismisses; unlike the other shortcuts, it returns
	 * nothing.
	 */
	public static void show(Activity owner, String message, int positiveBtnTextId) {
		CustomAlertDialog dlg = new CustomAlertDialog(owner, BUTTON_COUNT.ONE_BUTTON, false);
		dlg.setMessage(message);
		dlg.setPositiveButton(positiveBtnTextId, null);
		AlertDialogHelper.showDialogSafely(dlg, owner);
	}
	
	private CustomAlertDialog(Activity owner, BUTTON_COUNT buttonCount, boolean showTitle) {
		super(owner);
		// Must come before inflateView, since window features have to be requested before
		// setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.owner = owner;
	
		// Order matters: the steps that follow all use the views that inflateView looks up.
		inflateView();
		setDefaultOnClickListener();
		initButtonCount(buttonCount);
		initTitleAndContesView(showTitle);
		
		// The shortcuts stay non-cancelable; Builder.create overrides this with its own flag,
		// which defaults to true.
		setCancelable(false);
	}

	private void initButtonCount(BUTTON_COUNT buttonCount) {
		switch(buttonCount) {
		case ONE_BUTTON:
			negativeBtn.setVisibility(View.GONE);
			break;
		case TWO_BUTTON:
			break;
		}
	}

	private void initTitleAndContesView(boolean showTitle) {
		titleView.setVisibility(showTitle ? View.VISIBLE : View.GONE);
		textView.setLeftAlign(showTitle);
		// Without a title, setLeftAlign gets false and the message takes its top margin from the
		// custom_dialog_top_margin dimension; requestLayout applies the changed margin.
		if(!showTitle) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
			lp.topMargin = owner.getResources().getDimensionPixelSize(R.dimen.custom_dialog_top_margin);
			textView.requestLayout();
		}
	}

	private void inflateView() {
		setContentView(R.layout.selfie_custom_alert_dialog_layout);

		titleView = (TextView)findViewById(R.id.title);
		textView = (LeftAlignIfMultilineTextView) findViewById(R.id.content);
		
		positiveBtn = (Button)findViewById(R.id.button_positive);
		negativeBtn = (Button)findViewById(R.id.button_negative);
	}

	
	private void setDefaultOnClickListener() {
		positiveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismisses before notifying, so the dialog is already closing when the listener
				// runs; if the owner is finishing, the dismiss is skipped but the listener still
				// runs.
				AlertDialogHelper.dismissDialogSafely(CustomAlertDialog.this, owner);
				
				if(positiveListener != null) {
					positiveListener.onClick(CustomAlertDialog.this, DialogInterface.BUTTON_POSITIVE);
				}
			}
		});
		
		negativeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialogHelper.dismissDialogSafely(CustomAlertDialog.this, owner);
				
				if(negativeListener != null) {
					negativeListener.onClick(CustomAlertDialog.this, DialogInterface.BUTTON_NEGATIVE);
				}
			}
		});
	}
	
	private void setTitleText(int title) {
		titleView.setText(title);
	}

	private void setTitleText(String title) {
		titleView.setText(title);
	}

	private void setMessage(int message) {
		textView.setText(message);
	}

	private void setMessage(String message) {
		textView.setText(message);
	}
	
	private void setPositiveButtonTextColor(int color) {
		positiveBtn.setTextColor(color);
	}

	private void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		positiveBtn.setText(textId);
        positiveListener = listener;
	}
	
	private void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
		negativeBtn.setText(textId);
        negativeListener = listener;
	}
	
	/**
	 * Collects options and builds the dialog in create. Unlike the shortcuts, it supports a title,
	 * a message given as a string or an id, a text color, and the cancelable flag.
	 */
	public static class Builder {
		private Activity owner = null;
		private String title;
		private int titleId;
		private String message;
		private int messageId;
		
		private int positiveBtnTextId;
		private int negativeBtnTextId;
		private int positiveBtnTextColor;
		public DialogInterface.OnClickListener positiveBtnOnClickListener;
		public DialogInterface.OnClickListener negativeBtnOnClickListener;
		
		private DialogInterface.OnDismissListener dismissListener;
		private boolean cancelable;
		
		public Builder(Activity owner) {
			this.owner = owner;
			this.titleId = 0;
			positiveBtnTextId = 0;
			negativeBtnTextId = 0;
			// Default ARGB color for the positive button text, used unless
			// setPositiveButtonTextColor overrides it.
			positiveBtnTextColor = 0xff33b440;
			cancelable = true;
		}
		
		public Builder setTitle(int id) {
			titleId = id;
			return this;
		}
		
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}
		
		public Builder setMessage(int id) {
			messageId = id;
			return this;
		}
		
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			positiveBtnTextId = textId;
			positiveBtnOnClickListener = listener;
			return this;
		}
		
		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			negativeBtnTextId = textId;
			negativeBtnOnClickListener = listener;
			return this;
		}
		
		public Builder setPositiveButtonTextColor(int color) {
			positiveBtnTextColor = color;
			return this;
		}
		
		public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
			dismissListener = listener;
			return this;
		}
		
		public Builder setCancelable(boolean enable) {
			cancelable = enable;
			return this;
		}
		
		public CustomAlertDialog create() {
			// A zero negative text id means no negative button, so setNegativeButton needs a
			// nonzero id to give two buttons.
			BUTTON_COUNT buttonCount = negativeBtnTextId == 0 ? BUTTON_COUNT.ONE_BUTTON : BUTTON_COUNT.TWO_BUTTON;
			boolean showTitle = StringUtils.isNotEmpty(title) || titleId != 0;	
			
			CustomAlertDialog dlg = new CustomAlertDialog(owner, buttonCount, showTitle);
			// A string message wins over an id. A string title wins only when it is non-empty;
			// otherwise a nonzero title id is used.
			if(message != null) {
				dlg.setMessage(message);
			} else {
				dlg.setMessage(messageId);
			}
			
			if(StringUtils.isNotEmpty(title)) {
				dlg.setTitleText(title);
			} else if (titleId != 0) {
				dlg.setTitleText(titleId);
			}
			dlg.setPositiveButton(positiveBtnTextId, positiveBtnOnClickListener);
			dlg.setPositiveButtonTextColor(positiveBtnTextColor);
			if(negativeBtnTextId != 0) {
				dlg.setNegativeButton(negativeBtnTextId, negativeBtnOnClickListener);
			}
			dlg.setOnDismissListener(dismissListener);
			
			dlg.setCancelable(cancelable);
			
			return dlg;
		}
		
		/**
		 * Shows without passing the owner, so the finishing-activity check is not applied.
		 */
		public CustomAlertDialog show() {
			CustomAlertDialog dialog = create();
			AlertDialogHelper.showDialogSafely(dialog);
			return dialog;
		}
	}
}
