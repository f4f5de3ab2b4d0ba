/*
 * Overlays an editable text field on a speech-balloon stamp, raises the soft keyboard for it, and
 * measures the keyboard's height by comparing the window's visible frame with and without the
 * keyboard. Call showKeyboard first to create the field, then showEditText to style and size it
 * from a BalloonItem. Keyboard height comes from setKeyboardHeight, which polls on a 100 ms
 * handler until the frame changes and then reports it through the listener. Tapping the dim view
 * or pressing back reports the final text and removes the field. The static isIMEShowing flag
 * carries keyboard state across pause and resume, so onResume and onPause must be called in pairs
 * because they register and unregister the input-method-change receiver.
 */
package com.linecorp.lineselfie.android.edit.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.common.graphics.Size;
import com.linecorp.lineselfie.android.edit.text.TextEditorProperties;
import com.linecorp.lineselfie.android.edit.text.TextStampHelper;
import com.linecorp.lineselfie.android.edit.text.TextStaticLayoutInfo;
import com.linecorp.lineselfie.android.helper.IMEStatusChangeHelper;
import com.linecorp.lineselfie.android.helper.TypefaceHelper;
import com.linecorp.lineselfie.android.model.BalloonItem;
import com.linecorp.lineselfie.android.resource.helper.ResourceHelper;
import com.linecorp.lineselfie.android.widget.BackKeyDetectableEditText;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

public class TextEditController {

	private static final LogObject LOG = new LogObject(TextEditController.class.getSimpleName());
	
	/**
	 * The LengthFilter caps input at this many chars, and the watcher drops composing text once
	 * the length reaches it.
	 */
	private static final int MAX_TEXT_LENGTH = 30;

	/**
	 * Static, so it is shared by every controller instance; onPause sets it from dim-view
	 * visibility so onResume knows whether to reopen the keyboard.
	 */
	private static volatile boolean isIMEShowing = false;

	private Activity owner;

	private BalloonItem balloonItem;

	private RelativeLayout parentLayout;
	private View dimView;
	private BackKeyDetectableEditText editText;
	/**
	 * Zero means not yet measured; showKeyboard and setKeyboardHeight poll until it is set, and an
	 * input-method change resets it to zero.
	 */
	private int keyboardHeight = 0;
	private int statusBarHeight = 0;
	/**
	 * Baseline visible frame with no keyboard, captured once in initViews; a keyboard is detected
	 * when the current frame differs from it.
	 */
	private Rect windowFrameRect = new Rect();
	private Rect windowFrameRectWithIME = new Rect();
	/**
	 * Frame measured for the previous keyboard, kept after an input-method change so polling can
	 * tell when the new keyboard's frame has appeared.
	 */
	private Rect prevWindowFrameRectWithIME = new Rect();
	private Size fixedEditTextSize = new Size();
	private float maxTextSize = 0;
	private float minTextSize = 0;
	/**
	 * Lower font bound that TextStampHelper may update on each edit; it starts as minTextSize or
	 * as a scaled override from the caller.
	 */
	private float modifiedMinTextSize = 0;
	private int textLength = 0;

	private OnKeyboardStatusChangedListener listener;

	public void setOnKeyboardStatusChangedListener(OnKeyboardStatusChangedListener listener) {
		this.listener = listener;
	}

	public TextEditController(Activity owner) {
		this.owner = owner;

		DisplayMetrics metrics = owner.getResources().getDisplayMetrics(); 
		// Fixed estimate of 25 dp rather than a measured status bar, for example density 1.5 gives
		// ceil(37.5) = 38 px.
		statusBarHeight = (int) Math.ceil((25 * metrics.density)); 

		initViews();
	}

	private void initViews() {
		this.parentLayout = (RelativeLayout) owner.findViewById(R.id.edit_layout);
		this.dimView = owner.findViewById(R.id.edit_dim_image);
		parentLayout.getWindowVisibleDisplayFrame(windowFrameRect);
		// The top is forced to the estimated status bar height so this rect and the IME rect share
		// the same top, making their height difference equal to the keyboard height.
		windowFrameRect.top = statusBarHeight;
		LOG.debug("windowFrameRect = " + windowFrameRect);
	}

	public static boolean isTextInputMode() {
		return isIMEShowing;
	}

	/**
	 * Resumes any frame poll that onPause cancelled, then re-shows the keyboard if it was open at
	 * pause time.
	 */
	public void onResume() {
		if (isMeasurePending && editText != null) {
			setKeyboardHeight(isMeasureChangeSoftInput);
		}
		if (isIMEShowing) {
			owner.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
			IMEStatusChangeHelper.showIME(owner, editText);
		}
		owner.registerReceiver(imeChangeBroadcastReceiver, intentFilter);
	}

	public void onPause() {
		owner.unregisterReceiver(imeChangeBroadcastReceiver);
		handler.removeCallbacksAndMessages(null);
		if (editText != null) {
			isIMEShowing = (dimView.getVisibility() == View.VISIBLE);
			IMEStatusChangeHelper.hideIME(owner, editText);
		}
	}	

	public String getText() {
		return editText == null ? "" : editText.getText().toString();
	}

	private void setDimViewProperties(boolean dimVisible) {
		if (!dimVisible) {
			dimView.setVisibility(View.GONE);
			dimView.setOnClickListener(null);
		} else {
			dimView.setVisibility(View.VISIBLE);
			dimView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isIMEShowing = false;
					if (listener != null) {
						listener.onKeyboardHidden(getStaticLayoutInfo());
					}
					removeEditText();
				}
			});
		}
	}

	/**
	 * If the height is already known it is reported right away; otherwise the result receiver
	 * triggers measuring once the IME reports it is shown.
	 */
	public void showKeyboard() {
		setDimViewProperties(false);
		addEditTextIfNeeded();
		editText.requestFocus();
		if (keyboardHeight == 0) {
			IMEStatusChangeHelper.showIME(owner, editText, imeResultReceiver);
		} else {
			IMEStatusChangeHelper.showIME(owner, editText);
			setKeyboardHeight(false);
		}
	}

	public void showEditText(TextEditorProperties proper) {

		// Does nothing until showKeyboard has created the field, so callers must show the keyboard
		// first.
		if (editText == null) {
			return;
		}

		balloonItem = proper.balloonItem;
		if (balloonItem == null) {
			return;
		}

		RectF rect = proper.rect;
		Size currentBalloonSize = new Size((int) rect.width(), (int) rect.height());

		int resId = ResourceHelper.getDrawableResourceIdByName(balloonItem.getImageName());
		editText.setBackgroundResource(resId);
		editText.setCursorVisible(true);
		editText.setTypeface(TypefaceHelper.createTypefaceSafely(owner.getAssets(), balloonItem.fontName));
		if (balloonItem.fontType == BalloonItem.FontType.BOLD) {
			editText.getPaint().setFakeBoldText(true);
		}

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) editText.getLayoutParams();
		lp.width = currentBalloonSize.width;
		lp.height = currentBalloonSize.height;
		lp.leftMargin = (int) rect.left;
		lp.topMargin = (int) rect.top;

		editText.requestLayout();

		RectF textRect = balloonItem.getEffectiveTextRect(currentBalloonSize);
		fixedEditTextSize.set(Math.round(textRect.width()), Math.round(textRect.height()));

		// Padding confines text to the balloon's text area, for example a 300x200 balloon with
		// text rect (20,30,280,170) gets padding 20, 30, 20, 30.
		int leftPadding = (int) textRect.left;
		int topPadding = (int) textRect.top;
		int rightPadding = (int) (currentBalloonSize.width - textRect.right);
		int bottomPadding = (int) (currentBalloonSize.height - textRect.bottom);
		editText.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

		maxTextSize = balloonItem.getEffectiveFontMaxSize(currentBalloonSize);
		minTextSize = balloonItem.getEffectiveFontMinSize(currentBalloonSize);
		modifiedMinTextSize = minTextSize;
		
		// Scales the caller's minimum by the larger of the two growth ratios, for example a
		// 200x100 base shown at 300x200 gives ratios 1.5 and 2.0, so a minimum of 10 becomes 20.
		if (proper.modifiedFontMinSize > 0) {
			float widthRatio = currentBalloonSize.width / (float) balloonItem.balloonSize.width;
			float heightRatio = currentBalloonSize.height / (float) balloonItem.balloonSize.height;
			modifiedMinTextSize = proper.modifiedFontMinSize * Math.max(widthRatio, heightRatio);
		}
		
		LOG.debug("showEditText:" + "width = " + currentBalloonSize.width 
				+ ", height = " + currentBalloonSize.height
				+ ", fixedEditTextSize.width = " + fixedEditTextSize.width 
				+ ", fixedEditTextSize.height = " + fixedEditTextSize.height
				+ ", rect = " + rect.toString()
				+ ", proper.modifiedFontMinSize = " + proper.modifiedFontMinSize
				+ ", modifiedMinTextSize = " + modifiedMinTextSize
				+ ", maxTextSize = " + maxTextSize
				+ ", minTextSize = " + minTextSize);

		String inputText = proper.text;

		// Editing starts at the largest size; the watcher shrinks it as text is added.
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
		editText.setTextColor(balloonItem.getFontColor());

		// Reset before setText so the watcher sees the loaded text as growth and not as a
		// deletion.
		textLength = 0;
		if (StringUtils.isNotEmpty(inputText)) {
			editText.setText(inputText);
			editText.setSelection(inputText.length());
			textLength = inputText.length();
		}

		setDimViewProperties(true);
	}

	/**
	 * Reuses the existing field if present; the new field starts with 0x0 layout params until
	 * showEditText sizes it.
	 */
	private void addEditTextIfNeeded() {
		if (editText == null) {
			editText = new BackKeyDetectableEditText(owner);
			editText.setOnEditTextBackKeyListener(new BackKeyDetectableEditText.OnEditTextBackKeyListener() {
				@Override
				public void onPressedBackKey() {
					isIMEShowing = false;
					if (listener != null) {
						listener.onKeyboardHidden(getStaticLayoutInfo());
					}
					removeEditText();
				}
			});
			editText.setGravity(Gravity.CENTER);
			editText.addTextChangedListener(textWatcher);
			editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_TEXT_LENGTH)});

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
			parentLayout.addView(editText, lp);
			editText.bringToFront();
		}
	}

	/**
	 * Detaches the watcher before removal and nulls the field, which is how getText,
	 * getStaticLayoutInfo and the poll tell that editing has ended.
	 */
	private void removeEditText() {
		setDimViewProperties(false);
		owner.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		if (editText != null) {
			IMEStatusChangeHelper.hideIME(owner, editText);
			editText.removeTextChangedListener(textWatcher);
			parentLayout.removeView(editText);
			editText = null;
		}
	}

	/**
	 * Reports the balloon's base font sizes and text rect size, not the scaled values used while
	 * editing; with no field it returns a default info.
	 */
	private TextStaticLayoutInfo getStaticLayoutInfo() {
		return editText == null ? new TextStaticLayoutInfo() 
		: new TextStaticLayoutInfo(editText.getText().toString(), 
				balloonItem.fontMaxSize, 
				balloonItem.fontMinSize, 
				balloonItem.getFontColor(), 
				balloonItem.fontName, 
				balloonItem.fontType,
				new Size(balloonItem.textRect.width(), balloonItem.textRect.height()));
	}

	/**
	 * Either reports a known height at once, or compares the current visible frame with the
	 * baseline, reposting itself every 100 ms until they differ. For example, a baseline of
	 * 50..1920 (height 1870) against 50..1100 (height 1050) gives a keyboard height of 820.
	 */
	private void setKeyboardHeight(final boolean isChangeSoftInput) {
		// Cancels any earlier poll so only one delayed retry is ever queued.
		handler.removeCallbacksAndMessages(null);
		if (keyboardHeight != 0) {
			owner.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
			isIMEShowing = true;
			if (listener != null) {
				listener.onKeyboardShown(keyboardHeight);
			}
		} else {
			parentLayout.getWindowVisibleDisplayFrame(windowFrameRectWithIME);
			windowFrameRectWithIME.top = statusBarHeight;
			
			LOG.debug("setKeyboardHeight:windowFrameRectWithIME = " + windowFrameRectWithIME + ", windowFrameRect = " + windowFrameRect);
			// After an input-method change, a frame still equal to the old keyboard's frame means
			// the new keyboard has not been laid out yet, so polling continues.
			if (windowFrameRect.equals(windowFrameRectWithIME) || 
					(isChangeSoftInput && prevWindowFrameRectWithIME.equals(windowFrameRectWithIME))) {
				// Polling only continues while editing; it is stopped in onPause and restarted in onResume.
				isMeasurePending = (editText != null);
				if (!isMeasurePending) {
					return;
				}
				// Remembered so onResume can restart the poll in the same mode.
				isMeasureChangeSoftInput = isChangeSoftInput;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setKeyboardHeight(isChangeSoftInput);
					}
				}, 100L);
			} else {
				isMeasurePending = false;
				// Adjust-nothing is restored once measured, undoing the pan mode set by the change
				// receiver.
				owner.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
				keyboardHeight = windowFrameRect.height() - windowFrameRectWithIME.height();
				LOG.debug("keyboardHeight = " + keyboardHeight);
				isIMEShowing = true;
				if (listener != null) {
					listener.onKeyboardShown(keyboardHeight);
				}
			}
		}
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s != null && s.length() > 0) {

				// At the length cap, any pending IME composition is committed so the filter does
				// not leave a half-composed character.
				if (s.length() >= MAX_TEXT_LENGTH) {
					editText.clearComposingText();
				}

				String str = s.toString();
				// The final argument is true when the text got shorter than the last seen length,
				// letting the helper tell deletions from insertions.
				TextStampHelper.ResizedTextSize resizedTextSize = TextStampHelper.getResizedTextSize(s, editText.getPaint(), fixedEditTextSize, maxTextSize, minTextSize, modifiedMinTextSize, editText.getSelectionStart(), textLength > s.length());
				// Updated before any setText below, because setText re-enters this watcher with
				// the shortened text.
				textLength = s.length();

				editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resizedTextSize.textSize);
				
				LOG.debug("resizedTextSize.textSize = " + resizedTextSize.textSize + ", resizedTextSize.modifiedMinTextSize = " + resizedTextSize.modifiedMinTextSize);
				
				modifiedMinTextSize = resizedTextSize.modifiedMinTextSize;
				
				// Text that cannot fit even at the minimum size is cut just before the cursor, for
				// example "abcdef" with the cursor at 6 and removeCount 2 becomes "abcd" with the
				// cursor at 4.
				if (resizedTextSize.removeCount > 0) {
					editText.clearComposingText();
					final int selectionIndex = editText.getSelectionStart();
					StringBuilder editedSb = new StringBuilder(str);
					editedSb.delete(selectionIndex - resizedTextSize.removeCount, selectionIndex);
					
					if (AppConfig.isDebug()) {
						LOG.debug("editedSb = " + editedSb 
								+ ", s = " + s.toString()
								+ ", selectionIndex = " + selectionIndex
								+ ", removeCount = " + resizedTextSize.removeCount);
					}
					
					editText.setText(editedSb);
					editText.setSelection(selectionIndex - resizedTextSize.removeCount);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {}
	};

	/**
	 * With a null handler the callback runs off the UI thread, so measuring is posted to the UI
	 * thread.
	 */
	final private ResultReceiver imeResultReceiver = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);

			switch (resultCode) {
			case InputMethodManager.RESULT_SHOWN:
				// IME가 열린경우
				owner.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setKeyboardHeight(false);
					}
				});
				break;
			case InputMethodManager.RESULT_HIDDEN:
				// IME가 강제로 닫힌경우(ex: 사용자가 명시적으로 닫은경우)
				break;
			case InputMethodManager.RESULT_UNCHANGED_SHOWN:
				// IME가 열려 있는데 변화가 없는경우
				owner.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setKeyboardHeight(false);
					}
				});
				break;
			case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
				// IME가 열려 있지 않았는데 변화가 없는경우
				break;
			default: break;
			}
		}
	};

	private IntentFilter intentFilter = new IntentFilter("android.intent.action.INPUT_METHOD_CHANGED");
	/**
	 * A keyboard switch may change the height, so the old measurement is dropped, the old frame is
	 * saved for comparison, and measuring restarts in change mode.
	 */
	private BroadcastReceiver imeChangeBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			owner.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			keyboardHeight = 0;
			
			prevWindowFrameRectWithIME.set(windowFrameRectWithIME);
			windowFrameRectWithIME.setEmpty();
			
			setKeyboardHeight(true);
		}
	};

	/**
	 * Created with the field initializers, so it binds to the looper of the thread that builds the
	 * controller.
	 */
	private Handler handler = new Handler();
	private boolean isMeasurePending = false;
	private boolean isMeasureChangeSoftInput = false;

	/**
	 * onKeyboardShown passes the measured height in pixels; onKeyboardHidden passes the text and
	 * balloon styling as they were just before the field is removed.
	 */
	public interface OnKeyboardStatusChangedListener {
		void onKeyboardShown(int keyboardHeight);
		void onKeyboardHidden(TextStaticLayoutInfo info);
	}
}
