/*
 * Alert dialog with an optional title, a message and one or two buttons, built either through the
 * static show overloads or the Builder. The private constructor inflates the layout and wires both
 * buttons. A click first dismisses the dialog through AlertDialogHelper, then reports
 * BUTTON_POSITIVE or BUTTON_NEGATIVE to the stored listener. The constructor also hides the
 * negative button in one-button mode and sets the title's visibility, after which the setters fill
 * in text and listeners. The static show methods display the dialog immediately, with the owner's
 * finishing check; Builder.show skips that check.
 */
package com.linecorp.selfiecon.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.widget.LeftAlignIfMultilineTextView;

public class CustomAlertDialog extends Dialog {
    /**
     * ONE_BUTTON hides the negative button; TWO_BUTTON leaves both buttons visible.
     */
    private enum BUTTON_COUNT {ONE_BUTTON, TWO_BUTTON;}

    private TextView titleView;
    private LeftAlignIfMultilineTextView textView;
    private Button positiveBtn;
    private Button negativeBtn;

    /**
     * Null listeners are allowed; a click then only dismisses the dialog.
     */
    private DialogInterface.OnClickListener positiveListener = null;
    private DialogInterface.OnClickListener negativeListener = null;
    /**
     * Supplies resources for button text and margins, and is the owner checked for finishing when
     * a button dismisses the dialog.
     */
    private Activity owner;

    /**
     * One-button, non-cancelable dialog without a title; the listener receives BUTTON_POSITIVE
     * after the dialog has been dismissed.
     */
    public static CustomAlertDialog show(Activity owner, int contentStringId, int positiveBtnTextId, DialogInterface.OnClickListener listener) {
        CustomAlertDialog dlg = new CustomAlertDialog(owner, BUTTON_COUNT.ONE_BUTTON, false);
        dlg.setMessage(contentStringId);
        dlg.setPositiveButton(positiveBtnTextId, listener);
        AlertDialogHelper.showDialogSafely(dlg, owner);
        return dlg;
    }

    /**
     * The same listener is registered on both buttons, so it must tell them apart by its which
     * argument. positiveBtnTextColor is a color int passed straight to setTextColor, not a
     * resource id.
     */
    public static CustomAlertDialog show(Activity owner, int contentStringId, int positiveBtnTextId, int negativeBtnTextId,
                                         int positiveBtnTextColor, DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener dismissListener) {
        CustomAlertDialog dlg = new CustomAlertDialog(owner, BUTTON_COUNT.TWO_BUTTON, false);
        dlg.setMessage(contentStringId);
        dlg.setPositiveButton(positiveBtnTextId, listener);
        dlg.setPositiveButtonTextColor(positiveBtnTextColor);
        dlg.setNegativeButton(negativeBtnTextId, listener);
        dlg.setOnDismissListener(dismissListener);
        AlertDialogHelper.showDialogSafely(dlg, owner);
        return dlg;
    }

    /**
     * Same as the overload above, but keeps the layout's own text color for the positive button.
     */
    public static CustomAlertDialog show(Activity owner, int contentStringId, int positiveBtnTextId, int negativeBtnTextId, DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener dismissListener) {
        CustomAlertDialog dlg = new CustomAlertDialog(owner, BUTTON_COUNT.TWO_BUTTON, false);
        dlg.setMessage(contentStringId);
        dlg.setPositiveButton(positiveBtnTextId, listener);
        dlg.setNegativeButton(negativeBtnTextId, listener);
        dlg.setOnDismissListener(dismissListener);
        AlertDialogHelper.showDialogSafely(dlg, owner);
        return dlg;
    }

    /**
     * Returns nothing, so the caller cannot dismiss this dialog later; its button only closes it.
     */
    public static void show(Activity owner, String message, int positiveBtnTextId) {
        CustomAlertDialog dlg = new CustomAlertDialog(owner, BUTTON_COUNT.ONE_BUTTON, false);
        dlg.setMessage(message);
        dlg.setPositiveButton(positiveBtnTextId, null);
        AlertDialogHelper.showDialogSafely(dlg, owner);
    }

    private CustomAlertDialog(Activity owner, BUTTON_COUNT btnCount, boolean isTitleTextPresent) {
        super(owner);
        // requestWindowFeature must run before setContentView in inflateView, or the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        this.owner = owner;

        // inflateView must come first, because every later step uses the views it looks up.
        inflateView();
        setDefaultOnClickListener();
        initButtonCount(btnCount);
        initTitleAndContesView(isTitleTextPresent);
        // The back key and outside touches cannot close dialogs made by the static show methods;
        // Builder.create overrides this with its own flag, which defaults to true.
        setCancelable(false);
    }

    private void initButtonCount(BUTTON_COUNT btnCount) {
        switch (btnCount) {
            case ONE_BUTTON:
                negativeBtn.setVisibility(View.GONE);
                break;

            case TWO_BUTTON:
                // nothing to do.
                break;
        }
    }

    /**
     * Without a title, the message gets the custom_dialog_top_margin top margin. The cast requires
     * the message view's parent to be a LinearLayout, or getLayoutParams fails with a
     * ClassCastException.
     */
    private void initTitleAndContesView(boolean isTitleTextPresent) {
        titleView.setVisibility(isTitleTextPresent ? View.VISIBLE : View.GONE);
        textView.setLeftAlign(isTitleTextPresent);
        if (!isTitleTextPresent) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
            layoutParams.topMargin = owner.getResources().getDimensionPixelSize(R.dimen.custom_dialog_top_margin);
            textView.requestLayout();
        }
    }

    private void inflateView() {
        setContentView(R.layout.selfie_custom_alert_dialog_layout);

        titleView = (TextView) findViewById(R.id.title);
        textView = (LeftAlignIfMultilineTextView) findViewById(R.id.content);
        positiveBtn = (Button) findViewById(R.id.button_positive);
        negativeBtn = (Button) findViewById(R.id.button_negative);
    }

    /**
     * Dismissal runs before the listener, so the listener is still called even when the finishing
     * owner makes the dismissal a no-op.
     */
    private void setDefaultOnClickListener() {
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogHelper.dismissDialogSafely(CustomAlertDialog.this, owner);
                if (positiveListener != null) {
                    positiveListener.onClick(CustomAlertDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });

        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogHelper.dismissDialogSafely(CustomAlertDialog.this, owner);
                if (negativeListener != null) {
                    negativeListener.onClick(CustomAlertDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
    }

    private void setTitleText(int resId) {
        titleView.setText(resId);
    }

    private void setTitleText(String str) {
        titleView.setText(str);
    }

    private void setMessage(int resId) {
        textView.setText(resId);
    }

    private void setMessage(String str) {
        textView.setText(str);
    }

    private void setPositiveButtonTextColor(int color) {
        positiveBtn.setTextColor(color);
    }

    private void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        // The label is the string resource upper-cased in the default locale. Builder.create
        // always calls this method, so a Builder needs setPositiveButton with a real string id
        // before create.
        positiveBtn.setText(owner.getResources().getString(textId).toUpperCase());
        positiveListener = listener;
    }

    /**
     * With two buttons, the positive button wraps its width, is 36dp tall and is pinned to the
     * parent's right edge. With one button, it fills the parent and is centred horizontally. The
     * second addRule, with 0, clears the rule the other mode would set, so the two rules never
     * apply together.
     */
    private void setPositiveButtonLayoutParams(boolean twoButton) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) positiveBtn.getLayoutParams();
        layoutParams.width = twoButton ? RelativeLayout.LayoutParams.WRAP_CONTENT : RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = twoButton ? (int) ResourceUtils.getPixelFromDp(36f) : RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.addRule(twoButton ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(twoButton ? RelativeLayout.CENTER_HORIZONTAL : RelativeLayout.ALIGN_PARENT_RIGHT, 0);
    }

    private void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        negativeBtn.setText(owner.getResources().getString(textId).toUpperCase());
        negativeListener = listener;
    }

    /**
     * Collects settings and builds the dialog in create; unlike the static show methods, it allows
     * a title and defaults to cancelable.
     */
    public static class Builder {
        private Activity owner;
        public DialogInterface.OnClickListener positiveBtnOnClickListener;
        public DialogInterface.OnClickListener negativeBtnOnClickListener;
        private int messageId;
        private String message;
        private int titleId = 0;
        private String title;
        private int positiveBtnTextId = 0;
        private int negativeBtnTextId = 0;
        private DialogInterface.OnDismissListener dismissListener;
        private boolean cancelable = true;

        public Builder(Activity activity) {
            this.owner = activity;
        }

        public Builder setTitle(int resId) {
            titleId = resId;
            return this;
        }

        public Builder setTitle(String msg) {
            title = msg;
            return this;
        }

        public Builder setMessage(int resId) {
            messageId = resId;
            return this;
        }

        public Builder setMessage(String msg) {
            message = msg;
            return this;
        }

        public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            positiveBtnTextId = resId;
            positiveBtnOnClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            negativeBtnTextId = resId;
            negativeBtnOnClickListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public CustomAlertDialog create() {
            // A non-zero negative text id is what turns on the second button; setting only its
            // listener leaves one button.
            BUTTON_COUNT btnCount = (negativeBtnTextId == 0) ? BUTTON_COUNT.ONE_BUTTON : BUTTON_COUNT.TWO_BUTTON;
            boolean isTitleTextPresent = jp.quatenex.android.commons.lang.StringUtils.isNotEmpty(title) || titleId != 0;
            CustomAlertDialog dlg = new CustomAlertDialog(owner, btnCount, isTitleTextPresent);

            // A message string wins over a resource id when both are set. Likewise, a non-empty
            // title string wins over titleId, and an empty string falls back to titleId.
            if (message != null) {
                dlg.setMessage(message);
            } else {
                dlg.setMessage(messageId);
            }

            if (jp.quatenex.android.commons.lang.StringUtils.isNotEmpty(title)) {
                dlg.setTitleText(title);
            } else if (titleId != 0) {
                dlg.setTitleText(titleId);
            }

            dlg.setPositiveButton(positiveBtnTextId, positiveBtnOnClickListener);

            boolean twoButton = negativeBtnTextId != 0;
            dlg.setPositiveButtonLayoutParams(twoButton);

            if (twoButton) {
                dlg.setNegativeButton(negativeBtnTextId, negativeBtnOnClickListener);
            }

            dlg.setOnDismissListener(dismissListener);
            dlg.setCancelable(cancelable);
            return dlg;
        }

        /**
         * Shown without an owner, so it appears even while the activity is finishing; show
         * failures are still only logged.
         */
        public CustomAlertDialog show() {
            CustomAlertDialog dlg = create();
            AlertDialogHelper.showDialogSafely(dlg);
            return dlg;
        }
    }
}
