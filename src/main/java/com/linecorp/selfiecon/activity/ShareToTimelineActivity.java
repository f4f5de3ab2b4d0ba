/*
 * Lets the user post a sticker image with a short message to the LINE timeline.
 * `startActivityForResult` passes the sticker's database id and file URI. `onCreate` keeps the
 * screen invisible until the LINE SDK login succeeds, and a cancelled or failed login finishes
 * with `RESULT_CANCELED` and `PARAM_LOGIN_FAILED`. While the user types, a text watcher shows how
 * many of the 110 characters remain. The post button sends the text through `SelfieServerApi`
 * behind a cancelable progress dialog. Success, the back key and the edit text's back key all
 * return `RESULT_OK`.
 */
package com.linecorp.selfiecon.activity;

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
import com.linecorp.selfiecon.line.LineSDKApi;
import com.linecorp.selfiecon.line.SelfieServerApi;
import com.linecorp.selfiecon.line.model.LineLoginInfo;
import com.linecorp.selfiecon.line.net.ApiResult;
import com.linecorp.selfiecon.utils.AlertDialogHelper;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.CustomCancenableProgressDialog;
import com.linecorp.selfiecon.widget.BackKeyDetectableEditText;

import jp.quatenex.android.commons.lang.LogObject;

public class ShareToTimelineActivity extends BaseActivity{

    /**
     * Result extra: true when the login failed and false when the user cancelled it, so the caller
     * can choose between two messages.
     */
    public static final String PARAM_LOGIN_FAILED = "paramIsLoginFailed";
    static final LogObject LOG = new LogObject("ycon");
    /**
     * The remaining-count display is this value minus the current text length, so it goes negative
     * once the text is longer.
     */
    private static int MAX_POST_CONTENT_LENGTH = 110;
    // intent parameters
    private static String PARAM_STICKER_ID = "stickerId";
    private static String PARAM_FILE_PATH = "savedFilePath";
    // text color
    private int availableTextColor = 0xFF9D9D9D;
    /**
     * Used for the remaining-count text while the message is over the limit; `availableTextColor`
     * is used otherwise.
     */
    private int overflowTextColor = 0xFFFF0000;
    // button text color
    private int availablePostColor = 0xFFFFFFFF;
    private int overflowPostColor = 0xFF50586A;
    // model
    private LineSDKApi lineSdkApi;
    /**
     * Set from the intent in `initThumbImage`; it is -1 when the caller passed no sticker id.
     */
    private long stickerDbId;
    private Uri filePathUri;
    // layout
    private BackKeyDetectableEditText editText;
    private TextView textCountView;
    private ImageView selfieThumbImageView;
    private TextView postBtn;
    // process
    private CustomCancenableProgressDialog progressDlg;
    SelfieServerApi serverApi;

    /**
     * The caller's `onActivityResult` receives `RESULT_OK` after a post or a back press, and
     * `RESULT_CANCELED` only when the login did not succeed.
     */
    public static void startActivityForResult(Activity owner, int requestCode, long stickerId, Uri filePath) {
        Intent intent = new Intent(owner, ShareToTimelineActivity.class);
        intent.putExtra(PARAM_STICKER_ID, stickerId);
        intent.putExtra(PARAM_FILE_PATH, filePath);
        owner.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selfie_share_to_timeline_layout);
        initView();
        // The root view stays hidden until the login is confirmed, so the user cannot type before
        // then; `loginLineSdkIfNecessary` reveals it at once when a session already exists.
        setActivityVisible(View.INVISIBLE);
        lineSdkApi = new LineSDKApi(this);
        loginLineSdkIfNecessary();
        initEditTextView();
        initThumbImage();
        // Sets the counter before any typing; with empty text it shows 110 in the normal colours.
        updatePostTextCount(editText.getText().toString());
    }

    /**
     * Only making the screen visible also makes the edit text focusable and raises the keyboard;
     * other visibility values change just the root view.
     */
    private void setActivityVisible(int visibility) {
        findViewById(R.id.timeline_root_view).setVisibility(visibility);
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
        // `RESULT_OK` here means "no error to report", so the caller shows no login dialog when
        // the user simply backs out.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    private void initEditTextView() {
        // fit the number of lines to the height the layout gives the edit text
        editText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
           @Override
           public void onGlobalLayout() {
               // Removing the listener first makes the line fitting run only once, on the first
               // layout pass.
               editText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
               int height = editText.getHeight();
               int lineHeight = editText.getLineHeight();
               // Integer division rounds down to whole lines; for example, a height of 300 px with
               // a line height of 40 px gives 7 lines.
               final int visibleLineCount = height / lineHeight;
               editText.setLines(visibleLineCount);
               editText.setMaxLines(visibleLineCount);
           }
       });
        editText.setOnEditTextBackKeyListener(new BackKeyDetectableEditText.OnEditTextBackKeyListener() {
            @Override
            public void onPressedBackKey() {
                hideKeyboard();
                // Waits 100 ms after hiding the keyboard before finishing, so the keyboard is
                // dismissed before the activity closes.
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK);
                        finish();
                    }
                }, 100);
            }
        });
    }

    private void loginLineSdkIfNecessary() {
        if(lineSdkApi.isLogin()) {
            setActivityVisible(View.VISIBLE);
        }
        else {
            lineSdkApi.login(new LineSDKApi.LineSdkApiListener() {
                @Override
                public void onCompleted(ApiResult result) {
                    // Either outcome clears the session and returns `RESULT_CANCELED`; the flag
                    // below is true only for `FAILED`.
                    if(result.resultType == ApiResult.ResultType.CANCELLED ||
                        result.resultType == ApiResult.ResultType.FAILED) {
                        lineSdkApi.logout();
                        Intent intent = new Intent();
                        intent.putExtra(PARAM_LOGIN_FAILED, result.resultType == ApiResult.ResultType.FAILED);
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                    else {
                        // Revealing the screen touches views and shows the keyboard, so it is
                        // posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setActivityVisible(View.VISIBLE);
                            }
                        });
                    }
                }
            });
        }
    }

    private void initThumbImage() {
        Intent intent = getIntent();
        stickerDbId = intent.getLongExtra(PARAM_STICKER_ID, -1);
        filePathUri = (Uri) intent.getParcelableExtra(PARAM_FILE_PATH);
        // This line requires the caller to have passed a file URI, because `toString` is called on
        // it directly.
        LOG.info(filePathUri.toString());
        selfieThumbImageView.setImageURI(filePathUri); // just use uri
    }

    private void initView() {
        editText = (BackKeyDetectableEditText) findViewById(R.id.timeline_edit_view);
        editText.addTextChangedListener(contentTextWatcher);
        textCountView = (TextView)findViewById(R.id.timeline_post_text_count);
        selfieThumbImageView = (ImageView)findViewById(R.id.timeline_post_image);
        postBtn = (TextView)findViewById(R.id.timeline_post);
        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postTimeline();
            }
        });

        // One dialog is created here and reused for every post; `showProgress` gives it a new
        // cancel listener each time.
        progressDlg = new CustomCancenableProgressDialog(this);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    protected void postTimeline() {
        hideKeyboard();
        showProgress();
        String msg = editText.getText().toString();
        LineLoginInfo loginInfo = lineSdkApi.getLineLoginInfo();
        // A new API object is made for each post and kept in the field, so the dialog's cancel
        // listener can cancel this particular send.
        serverApi = new SelfieServerApi(filePathUri, stickerDbId);
        serverApi.sendTimeLineMessage(loginInfo, msg, new SelfieServerApi.OnCompleteListener() {
            @Override
            public void onCompleted(ApiResult result) {
                // The dialog is dismissed before the result is checked, so it closes on success
                // and on failure alike.
                AlertDialogHelper.dismissDialogSafely(progressDlg);
                if(result.isSuccess()) {
                    setResult(RESULT_OK);
                    finish();
                }
                else {
                    // show Keyboard
                    showKeyboard();
                    if (result.isFailed()) {
                        String errorMsg = getString(result.errorType.errorMsgId);
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(ShareToTimelineActivity.this);
                        builder
                                .setMessage(errorMsg)
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                    }
                }
            }
        });
    }

    private void showProgress() {
        // Cancelling the dialog (for example with the back key) cancels the send in progress, if
        // one was started.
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

    TextWatcher contentTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit, including deletions, so the counter and colours always match the
            // current text.
            updatePostTextCount(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    protected void updatePostTextCount(String content) {
        // Example: 115 characters give -5 and the overflow colours; exactly 110 characters give 0
        // and still use the normal colours.
        int contentLen = content.length();
        int availableLen = MAX_POST_CONTENT_LENGTH - contentLen;
        if(contentLen > MAX_POST_CONTENT_LENGTH) {
            textCountView.setTextColor(overflowTextColor);
            postBtn.setTextColor(overflowPostColor);
        }
        else {
            textCountView.setTextColor(availableTextColor);
            postBtn.setTextColor(availablePostColor);
        }
        textCountView.setText(String.valueOf(availableLen));
    }
}
