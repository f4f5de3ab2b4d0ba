/*
 * Sends a finished sticker image to a LINE chat partner when the screen was launched from LINE.
 * onClickSend renders the sticker asynchronously and trims it for sending, then calls
 * sendImageMessage on the UI thread; that method logs in first if needed and uploads through one
 * reused SelfieServerApi. The isSending flag is shared by the click handler, the render callback,
 * the progress dialog's cancel and the send callback: it blocks duplicate sends and lets a cancel
 * drop a pending send. setController must be called before a send can complete successfully.
 */
package com.linecorp.selfiecon.line;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.SchemeActivity;
import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.common.exception.OutOfMemoryException;
import com.linecorp.selfiecon.core.controller.StickerMaker;
import com.linecorp.selfiecon.core.model.LaunchMode;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.edit.controller.StickerEditController;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.line.model.LineLoginInfo;
import com.linecorp.selfiecon.line.model.LineProfile;
import com.linecorp.selfiecon.line.model.LineUser;
import com.linecorp.selfiecon.line.model.SendTarget;
import com.linecorp.selfiecon.line.net.ApiResult;
import com.linecorp.selfiecon.line.net.ErrorType;
import com.linecorp.selfiecon.utils.AlertDialogHelper;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.CustomCancenableProgressDialog;
import com.linecorp.selfiecon.utils.CustomSnackBarHelper;
import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.linecorp.selfiecon.utils.RunnableSafely;
import com.linecorp.selfiecon.utils.graphic.ImageUtils;

import jp.quatenex.android.commons.lang.LogObject;

public class FromLineModel {
	static final LogObject LOG = new LogObject("ycon");
	private Activity owner;
	private Bitmap trimmedBitmap;
	private SelfieServerApi serverApi;
	private StickerEditController controller;
	private LineSDKApi lineSdkApi;
	private LineUser sendToLineUser;

	private CustomCancenableProgressDialog progressDlg;
	private boolean isSending = false;
	private LaunchParam launchParam;
	/**
	 * This listener does nothing on success. On failure, only errors that need a new login show
	 * the error dialog and log out of LINE.
	 */
	private LineInfoLoaderWithCacher.OnProfileLoadCompletedListener accessTokenCheckListener =
			new LineInfoLoaderWithCacher.OnProfileLoadCompletedListener() {

				@Override
				public void onLoadCompleted(LineProfile profile) {
				}

				@Override
				public void onLoadFailed(ErrorType errorType) {
					LOG.debug("errorType = " + errorType + ", id = " + errorType.errorMsgId);
					if (ErrorType.needToReLogin(errorType)) {
						showCustomAlertDialog(errorType.errorMsgId);
						lineSdkApi.logout();
					}
				}
			};

	/**
	 * The launch parameters come from the "paramLaunchParam" intent extra. Without that extra, the
	 * default from buildFromYcon is used and sendToLineUser stays null.
	 */
	public FromLineModel(Activity activity) {
		owner = activity;
		lineSdkApi = new LineSDKApi(activity);
		launchParam = activity.getIntent().getParcelableExtra("paramLaunchParam");
		if (launchParam != null) {
			sendToLineUser = launchParam.getLineUser();
		} else {
			launchParam = LaunchParam.buildFromYcon();
		}
	}


	/**
	 * Ignored when there is no model, when the screen was not launched from LINE, or while a send
	 * is already in progress.
	 */
	public void onClickSend(final StickerModel stickerModel, View buttonView) {
		if (stickerModel == null) {
			return;
		}

		if (!isLaunchFromLine()) {
			return;
		}

		// 이미 전송중이면 무시
		if (isSending) {
			return;
		}

		NStatHelper.sendEvent("std_lin", "sendlinebutton");

		// 2. 전송 시작
		isSending = true;

		showProgress();

		new StickerMaker().makeBigValidationAsync(stickerModel,
				new StickerMaker.OnMakeCompletedListener() {
					@Override
					public void onMakeCompleted(Bitmap bitmap) {
						try {
							// The trimmed bitmap is kept in a field so that the retry path in
							// sendImageMessage can upload it again.
							trimmedBitmap = ImageUtils.createBitmapForLineSend(bitmap, true);
						} catch (Exception err) {
							if (err instanceof OutOfMemoryException) {
								CustomToastHelper.showErrorMessage(R.string.exception_out_of_memory, err);
							}
							LOG.error(err);
							isSending = false;

							return;
						} catch (Error err) {
							if (err instanceof OutOfMemoryError) {
								CustomToastHelper.showErrorMessage(R.string.exception_out_of_memory, err);
							}
							LOG.error(err);
							isSending = false;

							return;
						}
						// crop 작업후 UI업데이트 UI Thread 이동필요
						owner.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Checked again here because cancelling the progress dialog during
								// rendering clears isSending, and the send must then not start.
								if (!isSending) {
									return;
								}
								sendImageMessage(stickerModel);
							}
						});
					}
				});
	}

	/**
	 * Without login info, this starts the LINE login and ends the current attempt, so the user has
	 * to tap send again afterwards.
	 */
	private void sendImageMessage(final StickerModel stickerModel) {
		LineLoginInfo lineLoginInfo = lineSdkApi.getLineLoginInfo();

		if (lineLoginInfo == null) {
			// 3-1. 로그인 정보가 없으면 라인로그인 실행
			lineSdkApi.login();

			// 전송 상태와 진행 다이얼로그만 정리
			isSending = false;
			hideProgress();

			return;
		}

		// 4. 바로 전송
		if (serverApi == null) {
			// 한번만 생성
			serverApi = new SelfieServerApi(stickerModel.getId(), stickerModel.stickerId);
		}
		serverApi.setUploadBitmap(trimmedBitmap);

		// 1:1 전송
		serverApi.sendImageMessage(lineLoginInfo, sendToLineUser, new SelfieServerApi.OnCompleteListener() {
			@Override
			public void onCompleted(ApiResult result) {
				isSending = false;

				if (result.isSuccess()) {
					// The finishing activity starts only after the sticker info has been saved,
					// and the progress dialog is hidden after that.
					controller.saveStickerInfo(new RunnableSafely() {
						@Override
						public void runSafely() throws Exception {
							SchemeActivity.startActivityToFinish(owner);
							hideProgress();
						}
					});
				} else {
					hideProgress();
					ErrorType errorType = result.errorType;
					LOG.error("FromLineModel.sendImageMessage:errorType = " + errorType);

					// Errors are handled in order. Suspected token problems trigger an access
					// token check. An expired upload clears the upload id and resends. Login
					// errors log out and show a dialog. Any other error shows a snackbar.
					if (ErrorType.needToCheckServer(errorType)) {
						// AccessToken 을 의심할 수 있는 경우, AccessToken 유효성을 검증한다.
						lineSdkApi.checkAccessToken(accessTokenCheckListener);
					} else if (ErrorType.needToReUploadToObs(errorType)) {
						// obs 파일이 만료되어서 새로 업로드 받아야 한다면,
						// 다시 업로드 & 전송을 시작한다.
						serverApi.resetObsId(SendTarget.LINE);
						// Retries with the same bitmap; isSending was already cleared above, so a
						// cancel during the retry cannot be detected through that flag.
						sendImageMessage(stickerModel);
					} else if (ErrorType.needToReLogin(errorType)) {
						lineSdkApi.logout();
						showCustomAlertDialog(errorType.errorMsgId);
					} else {
						CustomSnackBarHelper.showError(owner, errorType.errorMsgId);
					}
				}
			}
		}
		);
	}

	/**
	 * Shows "cancel" on the send button while sending and "send" otherwise.
	 */
	private void updateSendButton(boolean isSending, View buttonView) {
		TextView tv = (TextView)buttonView.findViewById(R.id.detail_main_send_button);
		tv.setText(isSending ? R.string.cancel : R.string.send);
	}

	private void showProgress() {
		if (progressDlg == null) {
			progressDlg = new CustomCancenableProgressDialog(owner);
		}

		// The cancel listener is set again on every show. Cancelling clears isSending and asks the
		// server API to stop sending to LINE.
		progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				//취소버튼 클릭 이벤트
				isSending = false;
				if (serverApi != null) {
					serverApi.cancelSendToLine();
				}
			}
		});
		progressDlg.show();
	}

	private void hideProgress() {
		AlertDialogHelper.dismissDialogSafely(progressDlg);
	}

	/**
	 * Posts to the UI thread so that callbacks can call this from any thread.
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

	public LaunchParam getLaunchParam() {
		return launchParam;
	}

	public boolean isLaunchFromLine() {
		// Only FROM_LINE counts; the default launch parameters made in the constructor are
		// expected to return false here.
		return launchParam.launchMode == LaunchMode.FROM_LINE;
	}

	public void setController(StickerEditController controller) {
		this.controller = controller;
	}
}
