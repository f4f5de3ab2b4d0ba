/*
 * Shows each layout of CustomAlertDialog, with or without a title and with one or two buttons,
 * plus the check-icon and notify-icon toast styles, one public handler per button.
 */
package com.linecorp.lineselfie.android.activity.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.CustomToastHelper;

public class TestCustomDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_custom_dialog_layout);
    }

    /**
     * Public, void and taking a single View, the signature Android requires for a handler named in
     * a layout's onClick attribute; the other handlers follow the same form.
     */
    public void onClickDoubleBtnAndTitle(View v) {
        new CustomAlertDialog.Builder(this)
        .setTitle("Title")
        .setMessage("Contents")
        .setPositiveButton(R.string.confirm, null)
        .setNegativeButton(R.string.no, null)
        .show();
    }

    public void onClickSingleBtnAndTitle(View v) {
        new CustomAlertDialog.Builder(this)
        .setTitle("Title")
        .setMessage("Contents")
        .setPositiveButton(R.string.confirm, null)
        .show();
    }

    public void onClickDoubleBtnAndNoTitle(View v) {
        new CustomAlertDialog.Builder(this)
        .setMessage("Contents")
        .setPositiveButton(R.string.confirm, null)
        .setNegativeButton(R.string.no, null)
        .show();
    }

    public void onClickSingleBtnAndNoTitle(View v) {
        new CustomAlertDialog.Builder(this)
        .setMessage("Contents")
        .setPositiveButton(R.string.confirm, null)
        .show();
    }


    public void onClickToastCheck(View v) {
        // The icon is given here as a drawable resource, while the notify variant below takes only
        // the message.
        CustomToastHelper.show("check icon Toast!!", R.drawable.tooltip_check);
    }

    public void onClickToastNotify(View v) {
        CustomToastHelper.showNotifyToast("notify icon Toast!!");
    }
}
