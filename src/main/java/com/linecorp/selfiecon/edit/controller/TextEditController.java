/*
 * Shows an EditText over a speech balloon in the edit layout and manages the soft keyboard while
 * it is open. The caller uses showKeyboard first, which creates the EditText, and then
 * showEditText, which sizes, styles and fills it from TextEditorProperties and shows the dim view.
 * The keyboard height is measured by comparing the visible window frame with a baseline frame,
 * polling every 100 ms until the two differ, and is reported through onKeyboardShown. Tapping the
 * dim view or pressing back reports the text through onKeyboardHidden and removes the EditText.
 * onResume and onPause must be called in pairs because they register and unregister the broadcast
 * receiver.
 */
package com.linecorp.selfiecon.edit.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.common.graphics.Size;
import com.linecorp.selfiecon.core.model.BalloonItem;
import com.linecorp.selfiecon.edit.text.TextEditorProperties;
import com.linecorp.selfiecon.edit.text.TextStampHelper;
import com.linecorp.selfiecon.edit.text.TextStaticLayoutInfo;
import com.linecorp.selfiecon.utils.IMEStatusChangeHelper;
import com.linecorp.selfiecon.utils.ResourceUtils;
import com.linecorp.selfiecon.utils.TypefaceHelper;
import com.linecorp.selfiecon.widget.BackKeyDetectableEditText;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

public class TextEditController {
	private static final LogObject LOG = new LogObject("TextEditController");
	/**
	 * Static, so all instances share it. It becomes true once the keyboard height is reported and
	 * false on dismissal, and onPause stores whether editing was active so that onResume can bring
	 * the keyboard back.
	 */
	private static volatile boolean isIMEShowing = false;

	private Activity owner;
	private RelativeLayout parentLayout;
	private BackKeyDetectableEditText editText;
	private View dimView;
	private BalloonItem balloonItem;
	/**
	 * Zero means not yet measured. It is reset to zero when the input method changes.
	 */
	private int keyboardHeight = 0;
	private int statusBarHeight = 0;
	/**
	 * Baseline frame without the keyboard. Its top is forced to statusBarHeight so that only the
	 * bottom edge differs from the frame measured with the keyboard.
	 */
	private Rect windowFrameRect = new Rect();
	private Rect windowFrameRectWithIME = new Rect();
	/**
	 * Frame from the previous keyboard, kept so that polling after an input method switch waits
	 * until the new keyboard changes the frame.
	 */
	private Rect prevWindowFrameRectWithIME = new Rect();
	/**
	 * Size of the balloon's effective text area, passed to TextStampHelper when the font is
	 * resized.
	 */
	private Size fixedEditTextSize = new Size();
	private OnKeyboardStatusChangedListener listener;
	/**
	 * Last known text length. updateEditTextTextSize compares it with the new length to tell
	 * TextStampHelper that the text got shorter.
	 */
	private int textLength = 0;

	public TextEditController(Activity owner) {
		this.owner = owner;
		// Fixed 25 dp rounded up; for example, a density of 1.5 gives 37.5, so 38 px.
		statusBarHeight = (int)Math.ceil(25f * owner.getResources().getDisplayMetrics().density);
		initViews();
	}

	private void initViews() {
		parentLayout = (RelativeLayout)owner.findViewById(R.id.edit_layout);
		dimView = owner.findViewById(R.id.edit_dim_image);
		parentLayout.getWindowVisibleDisplayFrame(windowFrameRect);
		windowFrameRect.top = statusBarHeight;
		LOG.debug("windowFrameRect = " + windowFrameRect);
	}

	public static boolean isTextInputMode() {
		return isIMEShowing;
	}

	public void onResume() {
		// If editing was active at pause, the keyboard is forced visible again with no window
		// resizing.
		if (isIMEShowing) {
			owner.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
			);
			IMEStatusChangeHelper.showIME(owner, editText);
		}
		owner.registerReceiver(imeChangeBroadcastReceiver, intentFilter);
	}

	public void onPause() {
		owner.unregisterReceiver(imeChangeBroadcastReceiver);
		if (editText != null) {
			// The dim view is visible only while the EditText is shown, so its visibility records
			// whether editing was active.
			isIMEShowing = (dimView.getVisibility() == View.VISIBLE);
			IMEStatusChangeHelper.hideIME(owner, editText);
		}
	}

	public static interface OnKeyboardStatusChangedListener {
		public void onKeyboardShown(int keyboardHeight);

		public void onKeyboardHidden(TextStaticLayoutInfo textStaticLayoutInfo);
	}

	public void setOnKeyboardStatusChangedListener(OnKeyboardStatusChangedListener listener) {
		this.listener = listener;
	}

	public String getText() {
		return editText == null ? "" : editText.getText().toString();
	}

	/**
	 * The dim view is visible and clickable only while editing. A tap acts like the back key: it
	 * reports the text and then removes the EditText.
	 */
	private void setDimViewProperties(boolean isEditTextExists) {
		if (!isEditTextExists) {
			dimView.setVisibility(View.GONE);
			dimView.setOnClickListener(null);
		} else {
			dimView.setVisibility(View.VISIBLE);
			dimView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isIMEShowing = false;
					if (listener != null) {
						// The layout info is read before removeEditText, because it needs the
						// EditText's text and sets the field to null.
						listener.onKeyboardHidden(getStaticLayoutInfo());
					}
					removeEditText();
				}
			});
		}
	}

	public void showKeyboard() {
		// The dim view stays hidden until showEditText sets up the balloon.
		setDimViewProperties(false);
		addEditTextIfNeeded();

		editText.requestFocus();
		// On the first use the height is unknown, so the result receiver starts measurement once
		// the IME reports that it is shown. Otherwise setKeyboardHeight only re-sends the cached
		// height.
		if (keyboardHeight == 0) {
			IMEStatusChangeHelper.showIME(owner, editText, imeResultReceiver);
		} else {
			IMEStatusChangeHelper.showIME(owner, editText);
			setKeyboardHeight(false);
		}
	}

	/**
	 * Mirrors the drawable left to right: x is scaled by -1 and then shifted by the width. With a
	 * width of 100, x = 10 maps to -10 and then to 90.
	 */
	public Drawable getYFlipedBitmap(Drawable srcDrawable) {
		int width = srcDrawable.getIntrinsicWidth();
		int height = srcDrawable.getIntrinsicHeight();

		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);

		Matrix m = new Matrix();
		m.setScale(-1, 1);
		m.postTranslate(width, 0);
		canvas.setMatrix(m);
		srcDrawable.setBounds(0, 0, width, height);
		srcDrawable.draw(canvas);

		return new BitmapDrawable(b);
	}

	/**
	 * Does nothing unless showKeyboard has already created the EditText and the properties carry a
	 * balloon.
	 */
	public void showEditText(TextEditorProperties proper, boolean isEditTextFliped) {
		if (editText == null) {
			return;
		}
		balloonItem = proper.balloonItem;
		if (balloonItem == null) {
			return;
		}

		RectF rect = proper.rect;
		Size currentBalloonSize = new Size((int)rect.width(), (int)rect.height());

		int bg = ResourceUtils.getDrawableResourceIdByName(balloonItem.getImageName());
		Drawable backgroundDrawable = ResourceUtils.getDrawable(bg);
		if (isEditTextFliped) {
			backgroundDrawable = getYFlipedBitmap(backgroundDrawable);
		}
		editText.setBackgroundDrawable(backgroundDrawable);

		editText.setCursorVisible(true);
		editText.setTypeface(TypefaceHelper.createTypefaceSafely(owner.getAssets(), balloonItem.getFontName()));

		// The EditText is placed in the RelativeLayout by its margins and sized to the balloon
		// rectangle.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)editText.getLayoutParams();
		lp.width = currentBalloonSize.width;
		lp.height = currentBalloonSize.height;
		lp.leftMargin = (int)rect.left;
		lp.topMargin = (int)rect.top;
		editText.requestLayout();

		// The padding confines the text to the balloon's text area. For example, a 200x100 balloon
		// with a text rect of (20,10,180,90) gives padding of 20,10,20,10 and a fixed size of
		// 160x80.
		RectF textRect = this.balloonItem.getEffectiveTextRect(currentBalloonSize, isEditTextFliped);
		fixedEditTextSize.set(Math.round(textRect.width()), Math.round(textRect.height()));
		int paddingLeft = (int)(textRect.left);
		int paddingTop = (int)(textRect.top);
		int paddingRight = (int)(currentBalloonSize.width - textRect.right);
		int paddingBottom = (int)(currentBalloonSize.height - textRect.bottom);
		editText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

		LOG.debug("showEditText:width = " + currentBalloonSize.width + ", height = " + currentBalloonSize.height +
			", fixedEditTextSize.width = " + fixedEditTextSize.width + ", fixedEditTextSize.height = " +
			fixedEditTextSize.height + ", rect = " + rect.toString() + ", proper.modifiedFontMinSize = " +
			proper.modifiedFontMinSize);

		String inputText = proper.text;
		// Starting font size in px. With the example above it is 80 - 10 - 10 = 60, and
		// updateEditTextTextSize later refines it.
		float adjustedFontHeightSize = textRect.height() - paddingTop - paddingBottom;
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, adjustedFontHeightSize);

		editText.setTextColor(this.balloonItem.getFontColor());
		// Reset before setText, because setText triggers the text watcher, which sets textLength
		// again.
		textLength = 0;
		if (StringUtils.isNotEmpty(inputText)) {
			editText.setText(inputText);
			editText.setSelection(editText.getText().length());
			textLength = inputText.length();
		}
		setDimViewProperties(true);
	}

	private void addEditTextIfNeeded() {
		if (editText == null) {
			editText = new BackKeyDetectableEditText(owner);
			// The back key dismisses editing in the same way as a tap on the dim view.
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
			editText.setFilters(new InputFilter[] {new LineLengthFilter()});
			// The resize depends on editText.getHeight(), so the size is recomputed after each
			// layout pass.
			editText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
					int oldTop, int oldRight, int oldBottom) {
					updateEditTextTextSize(editText.getText());
				}
			});

			// Starts at 0x0 until showEditText sets the real size and margins. bringToFront keeps
			// it above its siblings.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
			parentLayout.addView(editText, lp);
			editText.bringToFront();
		}
	}

	/**
	 * Sets the field to null, so the next showKeyboard builds a new EditText and getText returns
	 * an empty string.
	 */
	private void removeEditText() {
		setDimViewProperties(false);
		owner.getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		if (editText != null) {
			IMEStatusChangeHelper.hideIME(owner, editText);
			editText.removeTextChangedListener(textWatcher);
			parentLayout.removeView(editText);
			editText = null;
		}
	}

	/**
	 * Splits on newlines with a limit of -1, which keeps empty trailing pieces, then cuts each
	 * line into chunks of at most lineMaxLength and stops after maxLineNum output lines. For
	 * example, "abcde\nf" with 2 and 3 gives "ab\ncd\ne". A separator is added only once the
	 * result is non-empty.
	 */
	public String adjustTextWithinLength(String sentence, int lineMaxLength, int maxLineNum) {
		String[] linesinput = sentence.split("\n", -1);
		if (sentence.length() == 0) {
			return "";
		}

		int lineCount = 0;
		String result = "";
		for (String line : linesinput) {
			int begin = 0;
			while (true) {
				int readLength = Math.min(line.length() - begin, lineMaxLength);
				if (result.length() != 0) {
					result += "\n";
				}
				result += line.substring(begin, begin + readLength);
				begin += readLength;
				++lineCount;
				if (lineCount >= maxLineNum) {
					return result;
				}
				if (begin == line.length()) {
					break;
				}
			}
		}
		return result;
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			if (charSequence == null || charSequence.length() <= 0) {
				return;
			}
			// With no balloon the limits are 0.
			int maxLineLen = balloonItem == null ? 0 : balloonItem.maxLengthInLine;
			int maxLineNum = balloonItem == null ? 0 : balloonItem.maxLineNum;

			String input = charSequence.toString();
			String result = adjustTextWithinLength(input, maxLineLen, maxLineNum);
			// The text is rewritten only when trimming changed it. setText fires this watcher
			// again, but the second pass already fits, which ends the recursion. Any IME
			// composition is dropped first.
			if (!result.equals(input)) {
				editText.clearComposingText();
				editText.setText(result);
				editText.setSelection(editText.getText().length());
			}
			updateEditTextTextSize(charSequence);
			// Updated after the resize, so the shrink check in updateEditTextTextSize compares
			// against the previous length.
			textLength = charSequence.length();
		}

		@Override
		public void afterTextChanged(Editable editable) {

		}
	};

	/**
	 * Line spacing factors of 1 and the cursor position are passed along with the flag that says
	 * the text got shorter. The returned size is applied in px.
	 */
	private TextStampHelper.ResizedTextSize updateEditTextTextSize(CharSequence editable) {
		TextStampHelper.ResizedTextSize rs = TextStampHelper.getResizedTextSize(
			editable,
			editText.getPaint(),
			fixedEditTextSize,
			editText.getHeight(),
			1,
			1,
			editText.getSelectionStart(),
			textLength > editable.length());
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, rs.textSize);
		return rs;
	}

	/**
	 * Returns an empty info when there is no EditText. Otherwise it uses the balloon's raw
	 * textRect, not the effective rect used while editing.
	 */
	private TextStaticLayoutInfo getStaticLayoutInfo() {
		TextStaticLayoutInfo info = null;
		if (editText == null) {
			info = new TextStaticLayoutInfo();
		} else {
			Size fixedSize = new Size(balloonItem.textRect.width(), balloonItem.textRect.height());
			info = new TextStaticLayoutInfo(editText.getText().toString(),
				balloonItem.textRect.height(),
				1,
				balloonItem.getFontColor(),
				balloonItem.getFontName(),
				balloonItem.getFontType(),
				fixedSize
			);
		}
		return info;
	}

	// Polls the visible window frame until it shrinks by the IME height.
	private void setKeyboardHeight(final boolean isReleasedOnStab) {
		// Drops any pending poll, so only one polling chain runs at a time.
		handler.removeCallbacksAndMessages(null);
		if (editText == null) {
			return;
		}
		// A height is already known, so it is only reported.
		if (keyboardHeight != 0) {
			owner.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
			);
			isIMEShowing = true;
			if (listener != null) {
				listener.onKeyboardShown(keyboardHeight);
			}
		} else {
			parentLayout.getWindowVisibleDisplayFrame(windowFrameRectWithIME);
			windowFrameRectWithIME.top = statusBarHeight;
			LOG.debug("setKeyboardHeight:windowFrameRectWithIME = " + windowFrameRectWithIME +
				", windowFrameRect = " + windowFrameRect);
			// Polling continues while the frame still equals the baseline, meaning the keyboard
			// has not yet taken effect, or, after an input method switch, while it still equals
			// the old keyboard's frame.
			if (windowFrameRect.equals(windowFrameRectWithIME) ||
				(isReleasedOnStab &&
					prevWindowFrameRectWithIME.equals(windowFrameRectWithIME))) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setKeyboardHeight(isReleasedOnStab);
					}
				}, 100);
			} else {
				owner.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
				);
				// For example, a baseline height of 1200 with a frame of 800 gives a keyboard
				// height of 400.
				keyboardHeight = windowFrameRect.height() - windowFrameRectWithIME.height();
				LOG.debug("keyboardHeight = " + keyboardHeight);
				isIMEShowing = true;
				if (listener != null) {
					listener.onKeyboardShown(keyboardHeight);
				}
			}
		}
	}

	/**
	 * The receiver has a null handler, so results may arrive off the UI thread. That is why the
	 * measurement is posted with runOnUiThread. Hidden results are ignored.
	 */
	private ResultReceiver imeResultReceiver = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			switch (resultCode) {
				case InputMethodManager.RESULT_HIDDEN:
				case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
					break;
				case InputMethodManager.RESULT_SHOWN:
				case InputMethodManager.RESULT_UNCHANGED_SHOWN:
					owner.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setKeyboardHeight(false);
						}
					});
					break;
			}
		}
	};

	private IntentFilter intentFilter = new IntentFilter("android.intent.action.INPUT_METHOD_CHANGED");
	private BroadcastReceiver imeChangeBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			owner.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			keyboardHeight = 0;
			prevWindowFrameRectWithIME.set(windowFrameRectWithIME);
			windowFrameRectWithIME.setEmpty();
			setKeyboardHeight(true);
		}
	};
	/**
	 * Bound to the looper of the thread that builds the controller and used only for the 100 ms
	 * polls.
	 */
	private Handler handler = new Handler();

	class LineLengthFilter implements InputFilter {
		/**
		 * Copies each span from source into dest, shifted by destoff. A start before the range is
		 * clamped to start, and every span ends at end.
		 */
		private void copySpansFrom(Spanned source, int start, int end, Spannable dest, int destoff) {
			Object[] spans = source.getSpans(start, end, Object.class);
			for (Object span : spans) {
				int st = source.getSpanStart(span);
				int fl = source.getSpanFlags(span);

				if (st < start)
					st = start;

				dest.setSpan(span, st - start + destoff, end - start + destoff, fl);
			}
		}

		AutoNewLineManager autoNewLineManager = new AutoNewLineManager();

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			int maxLineLen = balloonItem == null ? 0 : balloonItem.maxLengthInLine;
			int maxLineNum = balloonItem == null ? 0 : balloonItem.maxLineNum;

			// Edits that reach the end of the text are reshaped by AutoNewLineManager. If its
			// output equals the input range, null is returned.
			if (dend == dest.length()) {
				AutoNewLineManager.TypeUpdateInfo result = autoNewLineManager.onType(source.toString(),
					start, end, dest.toString(), dstart, dend, maxLineLen, maxLineNum);
				if (result.result.equals(source.toString()) && result.begin == start && result.end == end) {
					return null;
				}

				if (source instanceof Spanned) {
					SpannableString sp = new SpannableString(result.result);
					// Spans are copied from start up to the length of the reshaped text.
					copySpansFrom((Spanned)source, start, result.result.length(), sp, 0);
					return sp;
				} else {
					return result.result;
				}
			}

			// Editing inside the text: reject the change if it would exceed the line limits.
			String result = dest.toString().substring(0, dstart) + source.toString().substring(start, end) + dest.toString()
				.substring(dend);
			// With a limit of -1 a trailing newline counts as an extra, empty line. For example,
			// with maxLineNum 2, "a\nb\n" has three lines and is rejected.
			String[] lines = result.split("\n", -1);

			if (maxLineNum < lines.length) {
				return dest.subSequence(dstart, dend);
			}

			for (String line : lines) {
				if (line.length() > maxLineLen) {
					return dest.subSequence(dstart, dend);
				}
			}

			return null;
		}
	}
}
