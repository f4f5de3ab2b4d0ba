/*
 * Lets the user write a message for a sticker image and post it through the selfie server API. It
 * requires a LINE SDK login first. The sticker id and image Uri arrive as extras, are read in
 * initThumbImage, and are kept for posting. The screen stays invisible until the login is
 * confirmed. A cancelled or failed login returns RESULT_CANCELED with a flag marking failure. A
 * character counter recolours itself and the post button once the text exceeds the limit. Posting
 * shows a cancelable progress dialog. Success returns RESULT_OK, and failure restores the keyboard
 * and may show an error dialog.
 */
package com.linecorp.lineselfie.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.helper.AlertDialogHelper;
import com.linecorp.lineselfie.android.helper.CustomAlertDialog;
import com.linecorp.lineselfie.android.helper.CustomCancenableProgressDialog;
import com.linecorp.lineselfie.android.line.LineSDKApi;
import com.linecorp.lineselfie.android.line.SelfieServerApi;
import com.linecorp.lineselfie.android.line.model.LineLoginInfo;
import com.linecorp.lineselfie.android.line.net.ApiResult;
import com.linecorp.lineselfie.android.widget.BackKeyDetectableEditText;

import jp.quatenex.android.commons.lang.LogObject;

public class ShareToTimelineActivity extends BgmBaseActivity {

    static final LogObject LOG =
            new LogObject("line-selfie");

    /**
     * A boolean extra on the RESULT_CANCELED intent. It is true when the login failed and false
     * when the user cancelled it.
     */
    public static final String PARAM_LOGIN_FAILED = "paramIsLoginFailed";

    /**
     * The limit is counted in String.length() units. For example, 115 characters give a counter of
     * -5 and the overflow colours.
     */
    private static int MAX_POST_CONTENT_LENGTH = 110;
    private static String PARAM_STICKER_ID = "stickerId";
    private static String PARAM_FILE_PATH = "savedFilePath";

    private BackKeyDetectableEditText editText;
    private TextView textCountView;
    private ImageView selfieThumbImageView;
    private TextView postBtn;
    private CustomCancenableProgressDialog progressDlg;
    private LineSDKApi lineSdkApi;

    /**
     * Set from the launching intent. It is both shown as the thumbnail and passed to
     * SelfieServerApi when posting.
     */
    private Uri filePathUri;
    // 이미지의 파일 경로와 스티커 아이디는 포스팅 시 사용되므로 멤버로 가지고 있는다.
    private long stickerDbId;

    /**
     * ARGB colours. The counter and post button use the "available" pair while the text is within
     * the limit and the "overflow" pair beyond it.
     */
    private int availableTextColor = 0xFF9D9D9D;
    private int overflowTextColor = 0xFFFF0000;

    private int availablePostColor = 0xFFFFFFFF;
    private int overflowPostColor = 0xFF50586A;

    /**
     * Holds the request object of the latest post, so the progress dialog's cancel listener can
     * stop it.
     */
    SelfieServerApi serverApi;

    /**
     * Packs the sticker id as a long and the image as a parcelable Uri, under the keys that
     * initThumbImage reads back.
     */
    public static void startActivityForResult(Activity context,
                                              int requestCode,
                                              long stickerDbId,
                                              Uri filePathUri) {
        Intent intent = new Intent(context, ShareToTimelineActivity.class);
        intent.putExtra(PARAM_STICKER_ID, stickerDbId);
        intent.putExtra(PARAM_FILE_PATH, filePathUri);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.selfie_share_to_timeline_layout);

        // initView must run before setActivityVisible and the login step. A login that is already
        // active makes the screen visible at once, and that uses editText.
        initView();

        // Hidden until loginLineSdkIfNecessary confirms a login, so an unauthenticated user never
        // sees the editor.
        setActivityVisible(View.INVISIBLE);

        lineSdkApi = new LineSDKApi(this);
        loginLineSdkIfNecessary();

        initEditTextView();
        initThumbImage();

        // Sets the initial counter and colours, for example 110 for empty text, since the watcher
        // fires only on later changes.
        updatePostTextCount(editText.getText().toString());
    } // end of onCreate

    private void setActivityVisible(int visibility) {
        findViewById(R.id.timeline_root_view).setVisibility(visibility);

        // Only making the screen visible focuses the editor and opens the keyboard. Hiding does
        // neither.
        if (visibility == View.VISIBLE) {
            editText.setFocusable(true);
            showKeyboard();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back counts as a normal exit for the caller. RESULT_CANCELED is used only for the login
        // outcome.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    private void initEditTextView() {

        editText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removed on the first layout pass, because the height is measured only once and
                // setLines would otherwise trigger the sizing again.
                editText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int editTextHeight = editText.getHeight();
                int lineHeight = editText.getLineHeight();

                // Integer division fits whole lines into the measured height. For example, 300 px
                // over a 40 px line height gives 7 lines.
                int maxLine = editTextHeight / lineHeight;
                editText.setLines(maxLine);
                editText.setMaxLines(maxLine);
            }
        }); // end of addOnGlobalLayoutListener


        editText.setOnEditTextBackKeyListener(new BackKeyDetectableEditText.OnEditTextBackKeyListener() {
            @Override
            public void onPressedBackKey() {
                hideKeyboard();

                // Waits 100 ms after hiding the keyboard before finishing with RESULT_OK, giving
                // the keyboard time to close first.
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK);
                        finish();
                    }
                }, 100);
            }
        });

    } // end of initEditTextView

    private void loginLineSdkIfNecessary() {
        if (lineSdkApi.isLogin()) {
            setActivityVisible(View.VISIBLE);
        } else {
            lineSdkApi.login(new LineSDKApi.LineSdkApiListener() {
                @Override
                public void onCompleted(ApiResult result) {
                    // Cancelled and failed logins are both treated as login failures. The extra
                    // then tells the caller which of the two happened.
                    if (result.resultType == ApiResult.ResultType.CANCELLED
                            || result.resultType == ApiResult.ResultType.FAILED) {

                        // 실패 처리
                        lineSdkApi.logout();
                        Intent intent = new Intent();
                        intent.putExtra(PARAM_LOGIN_FAILED, result.resultType == ApiResult.ResultType.FAILED);
                        setResult(RESULT_CANCELED, intent);
                        finish();

                    } else {
                        // The success path switches to the UI thread before changing view
                        // visibility and showing the keyboard.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setActivityVisible(View.VISIBLE);
                            }
                        });
                    }
                } // end of onCompleted
            }); // end of lineSdkApi.login
        }
    } // end of loginLineSdkIfNecessary

    private void initThumbImage() {

        Intent intent = getIntent();
        // Falls back to -1 when no sticker id extra was passed.
        stickerDbId = intent.getLongExtra(PARAM_STICKER_ID, -1);
        filePathUri = intent.getParcelableExtra(PARAM_FILE_PATH);

        LOG.info(filePathUri.toString());
        selfieThumbImageView.setImageURI(filePathUri);

    } // end of initThumbImage

    private void initView() {
        editText = (BackKeyDetectableEditText) findViewById(R.id.timeline_edit_view);
        editText.addTextChangedListener(contentTextWatcher);

        textCountView = (TextView) findViewById(R.id.timeline_post_text_count);

        selfieThumbImageView = (ImageView) findViewById(R.id.timeline_post_image);

        postBtn = (TextView) findViewById(R.id.timeline_post);
        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postTimeline();
            }
        });

        progressDlg = new CustomCancenableProgressDialog(this);

    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Created at field initialisation, so it already exists when initView attaches it. Each text
     * change refreshes the counter.
     */
    TextWatcher contentTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updatePostTextCount(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void afterTextChanged(Editable s) { }

    };

    /**
     * A new SelfieServerApi is built for each post, using the current text and login info. The
     * keyboard is hidden before the progress dialog appears.
     */
    protected void postTimeline() {
        hideKeyboard();

        showProgress();

        String msg = editText.getText().toString();

        LineLoginInfo loginInfo = lineSdkApi.getLineLoginInfo();

        serverApi = new SelfieServerApi(filePathUri, stickerDbId);
        serverApi.sendTimeLineMessage(loginInfo, msg, new SelfieServerApi.OnCompleteListener() {
            @Override
            public void onCompleted(ApiResult result) {
                // The progress dialog is always dismissed first, whatever the result.
                AlertDialogHelper.dismissDialogSafely(progressDlg);

                if (result.isSuccess()) {
                    setResult(RESULT_OK);
                    finish();
                } else {

                    // Results that are neither success nor failure only bring the keyboard back.
                    // Only failures also show the error dialog, with a message from the result's
                    // error type.
                    showKeyboard();

                    if (result.isFailed()) {
                        String errorMsg = getString(result.errorType.errorMsgId);
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(ShareToTimelineActivity.this);
                        builder.setMessage(errorMsg)
                            .setPositiveButton(R.string.confirm, null)
                            .setNegativeButton(R.string.no, null)
                            .show();
                    }

                }
            } // end of onCompleted
        });
    } // end of postTimeline

    private void showProgress() {
        // The cancel listener is set again on each show. The null check covers a cancel before any
        // request object has been assigned.
        progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (serverApi != null) {
                    serverApi.cancelSendTimeLine();
                }
            }
        });
        progressDlg.show();
    }

    protected void updatePostTextCount(String content) {

        int contentLen = content.length();
        // Can go negative when the text is over the limit. The counter then shows how many
        // characters to remove.
        int availableLen = MAX_POST_CONTENT_LENGTH - contentLen;

        if (contentLen > MAX_POST_CONTENT_LENGTH) {
            textCountView.setTextColor(overflowTextColor);
            postBtn.setTextColor(overflowPostColor);
        } else {
            textCountView.setTextColor(availableTextColor);
            postBtn.setTextColor(availablePostColor);
        }

        textCountView.setText(String.valueOf(availableLen));

    } // end of updatePostTextCount

} // end of ShareToTimelineActivity
