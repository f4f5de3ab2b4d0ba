/*
 * Shows a popup over the screen that previews one sticker and sends it as an image message to a
 * chosen user or group. The host calls initView(Activity) once, then showPreview with the target,
 * the sticker and the tapped item's on-screen rect; tapping outside the popup or pressing back
 * hides it. Sending renders the sticker asynchronously, trims the bitmap, then uploads it through
 * SelfieServerApi using the login info from LineSDKApi. The sendingStatus flag is shared between
 * the button, the async render callback and cancel, so a cancelled send is dropped before upload.
 */
package com.linecorp.selfiecon.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.StickerEditActivity;
import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.common.exception.OutOfMemoryException;
import com.linecorp.selfiecon.core.controller.StickerMaker;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.line.LineInfoLoaderWithCacher;
import com.linecorp.selfiecon.line.LineSDKApi;
import com.linecorp.selfiecon.line.SelfieServerApi;
import com.linecorp.selfiecon.line.model.LineLoginInfo;
import com.linecorp.selfiecon.line.model.LineProfile;
import com.linecorp.selfiecon.line.model.LineUser;
import com.linecorp.selfiecon.line.model.SendTarget;
import com.linecorp.selfiecon.line.net.ApiResult;
import com.linecorp.selfiecon.line.net.ErrorType;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.CustomSnackBarHelper;
import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.linecorp.selfiecon.utils.device.DeviceUtils;
import com.linecorp.selfiecon.utils.graphic.GraphicUtils;
import com.linecorp.selfiecon.utils.graphic.ImageUtils;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;

import jp.quatenex.android.commons.lang.LogObject;

public class SendToLinePreview extends FrameLayout {

    static final LogObject LOG = new LogObject("ycon");

    private View previewLayout;
    private View detailBtn;
    private ImageView stickerImageView;
    private TextView sendTextView;
    private ProgressBar sendingProgress;

    private StickerModel stickerModel;
    private LineUser lineUser;
    private Bitmap trimmedBitmap;
    /**
     * Target captured when Send is tapped, because hidePreview clears lineUser while a send may
     * still be running.
     */
    private LineUser sendingLineUser;
    /**
     * Sticker the current serverApi was built for; it is compared by reference to decide whether
     * serverApi can be reused.
     */
    private StickerModel serverApiStickerModel;

    private SelfieServerApi serverApi;

    private LineSDKApi lineSdkApi;
    /**
     * Set on the first showPreview so the children are looked up and listeners attached only once.
     */
    boolean initView = false;

    private Activity owner;

    public SendToLinePreview(Context context) {
        super(context);
    }

    public SendToLinePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SendToLinePreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called before any click reaches this view, since the detail, send and error paths
     * all use owner and lineSdkApi.
     */
    public void initView(Activity owner) {
        this.owner = owner;
        this.lineSdkApi = new LineSDKApi(owner);
    }

    private void initView() {
        if (initView == false) {
            initView = true;

            previewLayout = findViewById(R.id.gallery_send_preview_layout);
            // Consumes taps on the popup body so they do not reach this view's own listener, which
            // hides the preview.
            previewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // do nothing
                }
            });

            detailBtn = findViewById(R.id.gallery_send_detail);
            detailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NStatHelper.sendEvent("home_lin", "stickerpopupdetail");
                    onClickDetail();
                }
            });

            stickerImageView = (ImageView) findViewById(R.id.gallery_send_sticker_image);
            stickerImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NStatHelper.sendEvent("home_lin", "stickerpopupdetail");
                    onClickDetail();
                }
            });

            sendTextView = (TextView) findViewById(R.id.gallery_send_text);
            sendTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While a send is running this button reads Cancel, so the same tap cancels
                    // instead of starting a second send.
                    if (sendingStatus == true) {
                        onClickCancel();
                    } else {
                        NStatHelper.sendEvent("home_lin", "stickerpopupsend", stickerModel.stickerId);
                        onClickSend();
                    }
                }
            });
            sendingProgress = (ProgressBar) findViewById(R.id.gallery_sending_progress);

            // Taps on the dimmed area around the popup close it.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hidePreview();
                }
            });
        }
    }

    public void showPreview(LineUser lineUser, StickerModel stickerInfo, Rect viewGlobalRect) {
        initView();
        this.stickerModel = stickerInfo;
        this.lineUser = lineUser;

        // Resets the button state left over from an earlier send, including one cancelled by
        // hiding.
        updateSendButton(false);
        updateStickerImageView();
        this.setVisibility(View.VISIBLE);
        // Positioned after becoming visible, but getWidth and getHeight are 0 until the popup has
        // been laid out at least once, in which case clamping treats it as zero-sized.
        positionLayout(viewGlobalRect);
    }

    public void updateStickerImageView() {
        String uri = stickerModel.getThumbnailImageUrl();
        SelficonImageLoader.displayImage(stickerModel.getThumbnailImageLoaderType(), uri, stickerImageView);
    }

    public void hidePreview() {
        this.setVisibility(View.GONE);

        stickerModel = null;
        lineUser = null;
    }

    private void positionLayout(Rect viewGlobalRect) {
        LOG.debug("clickItem viewGlobalRect" + viewGlobalRect);

        // Centre of the tapped item in screen coordinates; the popup is centred on it horizontally
        // and placed 83dp above it.
        Point srcCenter = new Point(viewGlobalRect.left + viewGlobalRect.width() / 2,
                viewGlobalRect.top + viewGlobalRect.height() / 2);

        int width = previewLayout.getWidth();
        int height = previewLayout.getHeight();

        int leftMargin = srcCenter.x - width / 2;
        int topMargin = srcCenter.y - GraphicUtils.dipsToPixels(83) - DeviceUtils.getStatusBarHeight();

        int minLeftRightMargin = GraphicUtils.dipsToPixels(15);
        int minTopBottomMargin = GraphicUtils.dipsToPixels(25);

        // Clamps the popup so it stays at least the minimum margin from both screen edges. If 15dp
        // were 45px on a 1080px screen with a 600px popup and centre x of 900: 900-300=600,
        // max(600,45)+600=1200, min(1200,1035)=1035, minus 600 gives 435, so the right edge sits
        // 45px from the screen edge.
        leftMargin = Math.min(Math.max(leftMargin, minLeftRightMargin) + width,
                DeviceUtils.getScreenDisplayWidth() - minLeftRightMargin) - width;
        // Same clamp vertically; the status bar height is subtracted from the bottom bound as it
        // was from the target, so both are measured below the status bar.
        topMargin = Math.min(Math.max(topMargin, minTopBottomMargin) + height,
                DeviceUtils.getScreenDisplayHeight() - DeviceUtils.getStatusBarHeight() - minTopBottomMargin) - height;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) previewLayout.getLayoutParams();
        // Margins only take effect as absolute offsets with left and top gravity.
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;

        previewLayout.requestLayout();
    }

    /** return true if handled */
    public boolean onBackPressed() {
        // Back is consumed only while the preview is shown, closing it instead of the screen.
        if (getVisibility() == View.VISIBLE) {
            NStatHelper.sendEvent("home_lin", "hwbackkey");
            hidePreview();
            return true;
        } else {
            return false;
        }
    }

    protected void onClickDetail() {
        if (stickerModel == null || lineUser == null) {
            return;
        }

        String mid;
        if (lineUser.isGroup) {
            mid = lineUser.mid;
        } else {
            mid = lineUser.mid;
        }

        // The launch parameters the owner was started with are passed on so the editor starts in
        // the same context.
        LaunchParam launchParam = owner.getIntent().getParcelableExtra("paramLaunchParam");
        StickerEditActivity.startActivity(launchParam, owner, stickerModel.stickerId,
                stickerModel.getItemData().index, false);
    }

    protected void onClickCancel() {
        // Clearing sendingStatus first means a render still in progress is discarded by the check
        // in onClickSend's UI callback.
        updateSendButton(false);
        if (serverApi != null) {
            serverApi.cancelSendToLine();
        }
    }

    private boolean sendingStatus = false;

    protected void onClickSend() {
        // Set before the async render starts so the button reads Cancel at once and the callback's
        // sendingStatus check sees a live send.
        updateSendButton(true);

        StickerMaker stickerMaker = new StickerMaker();

        // Captured here because hidePreview may null the fields before the async render completes.
        final StickerModel finalStickerModel = this.stickerModel;
        sendingLineUser = this.lineUser;
        stickerMaker.makeBigValidationAsync(finalStickerModel, new StickerMaker.OnMakeCompletedListener() {

            @Override
            public void onMakeCompleted(Bitmap bmp) {
                try {
                    // Any failure while trimming stops the send; only out-of-memory failures, as
                    // either the app exception or the VM error, show a toast, others are only
                    // logged.
                    trimmedBitmap = ImageUtils.createBitmapForLineSend(bmp, true);
                } catch (Exception e) {
                    if (e instanceof OutOfMemoryException) {
                        CustomToastHelper.showErrorMessage(R.string.exception_out_of_memory, e);
                    }
                    LOG.error(e);
                    // The button is reset on the UI thread because this callback then returns
                    // without sending.
                    resetSendButtonOnUiThread();
                    return;
                } catch (Error e) {
                    if (e instanceof OutOfMemoryError) {
                        CustomToastHelper.showErrorMessage(R.string.exception_out_of_memory, e);
                    }
                    LOG.error(e);
                    resetSendButtonOnUiThread();
                    return;
                }
                owner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the upload if the user cancelled or the preview was reset while
                        // rendering.
                        if (sendingStatus) {
                            sendImageMessage(finalStickerModel);
                        }
                    }
                });
            }
        });
    }

    private void sendImageMessage(final StickerModel sendingStickerModel) {

        final LineLoginInfo lineLoginInfo = lineSdkApi.getLineLoginInfo();
        // Without login info the login flow is started and the send ends; the user must tap Send
        // again after logging in.
        if (lineLoginInfo == null) {
            lineSdkApi.login();
            updateSendButton(false);

        } else {
            // serverApi is created once per sticker and then reused for later sends of it.
            if (serverApi == null || serverApiStickerModel != sendingStickerModel) {
                serverApi = new SelfieServerApi(sendingStickerModel.getId(), sendingStickerModel.stickerId);
                serverApiStickerModel = sendingStickerModel;
            }
            // Always the bitmap from the most recent render, shared through the field with
            // onMakeCompleted.
            serverApi.setUploadBitmap(trimmedBitmap);

            serverApi.sendImageMessage(lineLoginInfo, sendingLineUser, new SelfieServerApi.OnCompleteListener() {

                @Override
                public void onCompleted(ApiResult result) {
                    // The button is reset on every result, so each branch below ends with Send
                    // shown again.
                    updateSendButton(false);
                    if (result.isSuccess()) {
                        hidePreview();
                        // A successful send closes the hosting activity with RESULT_OK.
                        owner.setResult(Activity.RESULT_OK);
                        owner.finish();
                    } else {
                        ErrorType errorType = result.errorType;
                        LOG.error("SendToLinePreview.sendImageMessage:errorType = " + errorType);
                        if (ErrorType.needToCheckServer(errorType)) {
                            // The outcome is handled by accessTokenCheckListener; a passing token
                            // check changes nothing further.
                            lineSdkApi.checkAccessToken(accessTokenCheckListener);
                        } else if (ErrorType.needToReUploadToObs(errorType)) {
                            // Clears the stored upload id for this target and resends the same
                            // sticker with the same bitmap through the same serverApi.
                            serverApi.resetObsId(SendTarget.LINE);
                            sendImageMessage(sendingStickerModel);
                        } else if (ErrorType.needToReLogin(errorType)) {
                            // Login is dropped before the dialog so the next send goes through the
                            // login flow in sendImageMessage.
                            lineSdkApi.logout();
                            showCustomAlertDialog(errorType.errorMsgId);
                        } else {
                            CustomSnackBarHelper.showError(owner, errorType.errorMsgId);
                        }
                    }
                }
            });
        }
    }

    /**
     * Reacts to the token check started when the server reports an error; only errors needing
     * relogin log out, alert and close the preview, others are ignored.
     */
    private LineInfoLoaderWithCacher.OnProfileLoadCompletedListener accessTokenCheckListener = new LineInfoLoaderWithCacher.OnProfileLoadCompletedListener() {

        @Override
        public void onLoadFailed(ErrorType errorType) {
            LOG.debug("errorType = " + errorType + ", id = " + errorType.errorMsgId);
            if (ErrorType.needToReLogin(errorType)) {
                lineSdkApi.logout();
                showCustomAlertDialog(errorType.errorMsgId);
                owner.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        hidePreview();
                    }

                });
            }
        }

        @Override
        public void onLoadCompleted(LineProfile lineProfile) {
        }
    };

    /**
     * The only place sendingStatus is written, keeping the flag, the label and the spinner in
     * step.
     */
    private void updateSendButton(boolean sendingStatus) {
        this.sendingStatus = sendingStatus;
        if (sendingStatus) {
            sendTextView.setText(R.string.cancel);
            sendingProgress.setVisibility(View.VISIBLE);
        } else {
            sendTextView.setText(R.string.send);
            sendingProgress.setVisibility(View.GONE);
        }
    }

    private void resetSendButtonOnUiThread() {
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateSendButton(false);
            }
        });
    }

    /**
     * Posted to the UI thread because it is called from server and token-check callbacks.
     */
    private void showCustomAlertDialog(final int msgId) {
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = owner.getResources().getString(msgId);
                CustomAlertDialog.show(owner, msg, R.string.confirm);
            }
        });
    }

    /**
     * Returns true when it started the login flow, false when already logged in and nothing was
     * done.
     */
    public boolean needLineAuth() {
        if (lineSdkApi.isLogin() == false) {
            lineSdkApi.login();
            return true;
        } else {
            return false;
        }
    }
}
