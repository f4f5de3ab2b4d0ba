/*
 * Backs a screen with two image views that act as checkboxes through their selected state: one for
 * push notifications and one for LINE authorization. Push taps flip the state at once, save it to
 * preferences and apply it to the push service. LINE taps either start a login or ask for
 * confirmation before logging out. onResume re-reads both states from preferences and login
 * status.
 */
package com.linecorp.lineselfie.android.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.linecorp.selfiecon.line.LineSDKApi;
import com.linecorp.selfiecon.line.net.ApiResult;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.lineselfie.android.preference.BasicPreferenceImpl;
import com.linecorp.selfiecon.push.PushGCMIntentService;

import de.greenrobot.event.EventBus;

public class SettingsNotiLineController {

	private Activity owner;
	private LineSDKApi lineApi;

	private ImageView pushCheckBox;
	private ImageView lineAuthCheckBox;

	public SettingsNotiLineController(Activity owner) {
		this.owner = owner;
		this.lineApi = new LineSDKApi(owner);
		init();
	}

	private void init() {
		pushCheckBox = (ImageView) owner.findViewById(R.id.notification_checkbox);
		pushCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickNotification(v);
			}
		});

		lineAuthCheckBox = (ImageView) owner.findViewById(R.id.line_authorization_checkbox);
		lineAuthCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickLineAuth(v);
			}
		});
	}

	public void onResume() {
		updateUICheckBox();
	}

	public void updateUICheckBox() {
		// update push setting checkbox
		pushCheckBox.setSelected(BasicPreferenceImpl.instance().getPushNotification());

		// update line authorization setting checkbox
		lineAuthCheckBox.setSelected(lineApi.isLogin());
	}

	private void onClickNotification(View v) {
		// The new value is the inverse of the current selected state; this toggle is not re-read
		// from preferences here.
		boolean chkValue = pushCheckBox.isSelected() == false;
		NStatHelper.sendEvent("set", chkValue ? "notificationon" : "notificationoff");
		pushCheckBox.setSelected(chkValue);
		BasicPreferenceImpl.instance().setPushNotification(chkValue);
		PushGCMIntentService.setEnabled(chkValue);
	}

	private void onClickLineAuth(View v) {
		boolean chkValue = lineAuthCheckBox.isSelected() == false;
		NStatHelper.sendEvent("set", chkValue ? "lineauthenticationon" : "lineauthenticationoff");

		if (chkValue == true) {
			// The login callback does not touch the checkbox. On failure or cancel it logs out,
			// and in every case it posts "settingLineAuthCompleted" on the default EventBus so a
			// subscriber can refresh.
			lineApi.login(new LineSDKApi.LineSdkApiListener() {
				@Override
				public void onCompleted(ApiResult ar) {
					if(ar.isFailed() || ar.isCancelled()) {
						lineApi.logout();
					}

					EventBus eventBus = EventBus.getDefault();
					eventBus.post("settingLineAuthCompleted");
				}
			});
		} else {
			// The checkbox stays selected until the dialog is answered. Confirm, cancel and
			// dismiss each reset it from isLogin, so it shows the real login state whichever way
			// the dialog closes.
			new CustomAlertDialog.Builder(owner)
				.setMessage(R.string.alert_line_unauth)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						lineApi.logout();
						lineAuthCheckBox.setSelected(lineApi.isLogin());
						CustomToastHelper.showCheckToast(R.string.alert_line_unauthorized);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						lineAuthCheckBox.setSelected(lineApi.isLogin());
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						lineAuthCheckBox.setSelected(lineApi.isLogin());
					}
				})
				.show();
		}
	}
}
