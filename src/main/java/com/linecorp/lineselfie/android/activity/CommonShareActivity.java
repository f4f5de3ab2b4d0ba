/*
 * Share screen whose work is done by CommonShareController. The activity passes the controller
 * lifecycle calls, activity results, back presses and search button clicks, and saves the
 * controller's state map. Share type 0 needs the app named by
 * SharingUtils.ShareAppType.LINE_TIMELINE, which the static startActivity checks before anything
 * is opened.
 */
package com.linecorp.lineselfie.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.controller.CommonShareController;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.helper.CustomAlertDialog;
import com.linecorp.lineselfie.android.helper.utils.SharingUtils;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.nstat.NStatHelper;

import java.io.Serializable;

public class CommonShareActivity  extends BgmBaseActivity {
	
	private CommonShareController controller;
	
	public static void startActivity(Activity context, int requestCode, int type, StickerInfo stickerInfo) {
		if (type == 0) {
			// When that app is not installed, the caller gets a market intent instead, and no
			// result will come back for requestCode.
			if(SharingUtils.isShareAvaliable(context, SharingUtils.ShareAppType.LINE_TIMELINE.packageName, -1, -1) == SharingUtils.ShareAvailableStatus.APP_NOT_INSTALLED){
				Uri uri = Uri.parse("market://details?id=jp.quatenex.line.android");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(goToMarket);
				return;
			}
		}
		Intent intent = new Intent(context, CommonShareActivity.class);
		intent.putExtra("paramShareType", type);
		intent.putExtra("paramStickerInfo", stickerInfo);
		context.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.selfie_common_share_layout);
		
		// Below Honeycomb the opening transition is turned off here; finish applies the fade-out
		// used when closing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			overridePendingTransition(0,0);
		}
		
		controller = new CommonShareController(this, savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		controller.onResume();
	}
	
    @Override
    protected void onDestroy() {
    	controller.onDestroy();
        
        // Stops the network-cache image loader when this screen is destroyed.
        SelfieImageLoader.getInstance(SelfieImageLoader.ImageLoaderType.NETWORK_CACHE).stop();
        super.onDestroy();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		// Request 100 acts only on RESULT_OK, passing the returned data to the controller to
		// change the contact profile.
		case 100: {
			if (resultCode == Activity.RESULT_OK) {
				controller.changeContactProfile(this, data);
			}
			break;
		}
		case 101: {
			// With no result data, a cancel is treated as a refusal rather than a login failure,
			// so the disallowed dialog is shown.
			boolean isLoginFailed = false;
			if (data != null) {
				isLoginFailed = data.getBooleanExtra("paramIsLoginFailed", false);
			}
			if (resultCode == Activity.RESULT_CANCELED) {
				if (isLoginFailed) {
					CustomAlertDialog.show(this, R.string.share_line_auth_fail, R.string.confirm, null);
				} else {
					CustomAlertDialog.show(this, R.string.share_line_disallowed, R.string.confirm, null);
				}
			}
			break;
		}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.fade_out);
	}
	
	@Override
	public void onBackPressed() {
		// The controller gets the first chance to handle the press. When it does not consume it,
		// the event is logged as lin for share type 0 and as shr otherwise, and then the screen
		// closes.
		if (controller.onBackPressed() == true) {
			// nothing to do.
		} else {
			boolean line = false;
			if (controller.shareType == 0) {
				line = true;
			}
			NStatHelper.sendEvent(line ? "lin":"shr", "hwbackkey");
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under paramSendToLineStatemap, and the cast requires the controller's map to be
		// Serializable.
		outState.putSerializable("paramSendToLineStatemap", (Serializable) controller.getStateMap());
	}
	
	/**
	 * These public methods take a View, the form that layout onClick attributes call, and each one
	 * forwards to the controller.
	 */
	public void onClickSearchButton(View v) {
		NStatHelper.sendEvent("lin", "searchbutton");
		controller.onClickSearchButton();
	}
	
	public void onClickSearchExitButton(View v) {
		controller.onClickSearchExitButton();
	}
	
	public void onClickSearchX(View v) {
		controller.onClickSearchX();
	}
	
}
