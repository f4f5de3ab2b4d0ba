/*
 * Test screen whose buttons drive the LINE SDK and selfie server calls: login and logout,
 * uploading a generated bitmap to OBS, posting to the timeline, sending an image message, loading
 * profile, friends and groups, and uploading a profile image from external storage. Every handler
 * goes through the single LineSDKApi built in onCreate, so onCreate must run before any click.
 * Except login and logout, each call reports its result asynchronously, either as a toast or as
 * text routed through setText, which hops to the UI thread before touching the TextView.
 */
package com.linecorp.lineselfie.android.activity.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.utils.graphic.BitmapRecycler;
import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.linecorp.selfiecon.line.LineInfoLoaderWithCacher;
import com.linecorp.selfiecon.line.LineOBSImageUploader;
import com.linecorp.selfiecon.line.LineSDKApi;
import com.linecorp.selfiecon.line.SelfieServerApi;
import com.linecorp.selfiecon.line.model.LineInfo;
import com.linecorp.selfiecon.line.model.LineLoginInfo;
import com.linecorp.selfiecon.line.model.LineProfile;
import com.linecorp.selfiecon.line.model.LineUser;
import com.linecorp.selfiecon.line.model.LineUsers;
import com.linecorp.selfiecon.line.model.SendTarget;
import com.linecorp.selfiecon.line.net.ApiResult;
import com.linecorp.selfiecon.line.net.ErrorType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.elvivan.android.sdk.LineSdkContextManager;

public class TestLineConnectionActivity extends Activity {
	
	/**
	 * Launches this screen from any Context with a bare intent that carries no extras.
	 */
	public static void startActivity(Context context) {
		Intent intent = new Intent(context, TestLineConnectionActivity.class); 
		context.startActivity(intent);
	}
	
	/**
	 * Holds the login state that the handlers query through getLineLoginInfo; a null result there
	 * means not logged in.
	 */
	private LineSDKApi lineSdkApi;
	/**
	 * Written only through setText, so updates from callbacks on any thread reach the view on the
	 * UI thread.
	 */
	private TextView textView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_line_connection_layout);
		
		lineSdkApi = new LineSDKApi(this);
		textView = (TextView) findViewById(R.id.line_connection_test_text_view);
	}
	
	/**
	 * The public void method taking a View is the signature Android requires for a handler named
	 * in a layout's onClick attribute.
	 */
	public void onClickLogin(View v) {
		lineSdkApi.login();
	}

	public void onClickLogout(View v) {
		lineSdkApi.logout();
	}
	
	/**
	 * Draws a 400x400 RGB_565 black square with white text starting at x=50, baseline y=200; the
	 * text is a fixed label plus the current time, so images made in different seconds differ
	 * visibly.
	 */
	private Bitmap makeTestBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.RGB_565);
        
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(13);
        // STROKE draws the outlines of the glyphs rather than filled text.
        paint.setStyle(Paint.Style.STROKE);
        
        Date date = new Date(System.currentTimeMillis());
        // Locale.ENGLISH keeps the formatted digits ASCII whatever the device locale is.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH); 
        String strDate = "OBS upload test image!!" + "   " + formatter.format(date);
        canvas.drawText(strDate, 50, 200, paint);
        return bitmap;
	}
	
	/**
	 * Unlike the other LINE handlers, a missing login starts the login flow instead of showing a
	 * toast, and the upload is not retried afterwards, so the button must be tapped again.
	 */
	public void onClickObsUpload(View v) {
		LineLoginInfo loginInfo = lineSdkApi.getLineLoginInfo();
		if (loginInfo == null) {
			lineSdkApi.login();
			return;
		}
		
		// The talk id passed to the uploader is the SDK channel id rendered as a decimal string.
		String talkId = String.valueOf(LineSdkContextManager.getSdkContext().getChannelId());
		final Bitmap bitmap = makeTestBitmap();
		LineOBSImageUploader uploader = new LineOBSImageUploader();
		uploader.setUploadBitmap(bitmap);
		// The listener shows the error type on failure and the returned oid on success.
		uploader.upload(SendTarget.LINE, lineSdkApi.getLineLoginInfo(), talkId, "", new LineOBSImageUploader.OBSUploadListener() {
			
			@Override
			public void onFailed(ErrorType erroeType) {
				CustomToastHelper.showNotifyToast("OBS image upload failed!! \nerrorType = " + erroeType);
			}
			
			@Override
			public void onCompleted(String oid) {
				CustomToastHelper.showCheckToast("OBS image upload completed!! oid:" + oid);
			}
		});
	}
	/**
	 * Posts the test bitmap with a fixed mixed-script text to the timeline through a
	 * SelfieServerApi built with -1 and an empty string.
	 */
	public void onClickTimeLineTogo(View v) {
		LineLoginInfo loginInfo = lineSdkApi.getLineLoginInfo();
		if (loginInfo == null) {
			CustomToastHelper.showNotifyToast("login plz...");
			return;
		}
		
		final Bitmap bitmap = makeTestBitmap();
		SelfieServerApi selfieServerApi = new SelfieServerApi(-1, "");
		selfieServerApi.setUploadBitmap(bitmap);
		String txt = "가나다라마바 abcdefg!!!!!";
		selfieServerApi.sendTimeLineMessage(lineSdkApi.getLineLoginInfo(), txt, new SelfieServerApi.OnCompleteListener() {
			
			@Override
			public void onCompleted(ApiResult result) {
				// Recycling comes before the success check, so the bitmap is released on both
				// outcomes and only after the request has finished with it.
				BitmapRecycler.recycleSafely(bitmap);
				
				if (result.isSuccess()) {
					CustomToastHelper.showCheckToast("send to time line succeed!!");
				} else {
					CustomToastHelper.showNotifyToast("send to time line failed!! \nerrorType = " + result.errorType);
				}
			}
		});
	}
	
	/**
	 * Sends the test bitmap as an image message to a LineUser built from a fixed mid, using the
	 * same recycle-then-report pattern as the timeline handler.
	 */
	public void onClickSendImageMessage(View v) {
		LineLoginInfo loginInfo = lineSdkApi.getLineLoginInfo();
		if (loginInfo == null) {
			CustomToastHelper.showNotifyToast("login plz...");
			return;
		}
		
		String toMid = "u0123456789abcdef0123456789abcdef";
		LineUser toUser = new LineUser(toMid, "hong gil-dong", "");
		final Bitmap bitmap = makeTestBitmap();
		SelfieServerApi selfieServerApi = new SelfieServerApi(-1, "");
		selfieServerApi.setUploadBitmap(bitmap);
		selfieServerApi.sendImageMessage(lineSdkApi.getLineLoginInfo(), toUser, new SelfieServerApi.OnCompleteListener() {
			
			@Override
			public void onCompleted(ApiResult result) {
				BitmapRecycler.recycleSafely(bitmap);
				
				if (result.isSuccess()) {
					CustomToastHelper.showCheckToast("send image message succeed!!");
				} else {
					CustomToastHelper.showNotifyToast("send image message failed!! \nerrorType = " + result.errorType);
				}
			}
		});
	}
	
	public void onClickGetLineInfo(View v) {
		// Clearing first means that a failed or empty load leaves the view blank instead of
		// showing the previous result.
		setText("");
		
		LineLoginInfo loginInfo = lineSdkApi.getLineLoginInfo();
		if (loginInfo == null) {
			CustomToastHelper.showNotifyToast("login plz...");
			return;
		}
		
		lineSdkApi.loadLineInfo(new LineInfoLoaderWithCacher.OnLoadCompletedListener() {
			
			@Override
			public void onLoadFailed(ErrorType profileErrorType, ErrorType friendsErrorType) {
				CustomToastHelper.showNotifyToast("line info load failed!! \nprofileErrorType = " + profileErrorType + ", friendsErrorType = " + friendsErrorType);
			}
			
			@Override
			public void onLoadCompleted(LineInfo lineInfo, boolean isCachedData) {
				// Empty info returns silently, so the view stays blank with no toast.
				if (lineInfo.isEmpty()) {
					return;
				}
				
				// The isCachedData flag is printed first because this listener can be fed cached
				// data as well as fresh data.
				StringBuilder sb = new StringBuilder("isCachedData = " + isCachedData + ", " + "PROFILE :");
				LineProfile profile = lineInfo.getProfile();
				sb.append("\n name = " + profile.name);
				sb.append("\n mid = " + profile.mid);
				sb.append("\n thumbnailUrl = " + profile.thumbnailUrl);
				
				sb.append("\n\nFRIENDS : ");
				LineUsers friends = lineInfo.getFriends();
				sb.append("\n " + getFriendsStr(friends));
				
				sb.append("\n\nGROUPS : ");
				LineUsers groups = lineInfo.getGroups();
				sb.append("\n " + getFriendsStr(groups));
				setText(sb.toString());
			}
		});
	}
	
	/**
	 * Used for both friends and groups. An empty list gives "", otherwise a size line is followed
	 * by one name line per item; for example, two users give "\n size = 2\n name = A\n name = B".
	 */
	private String getFriendsStr(LineUsers friends) {
		if (friends.isEmpty()) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("\n size = " + friends.items.size());
		for (LineUser user : friends.items) {
			sb.append("\n name = " + user.name);
		}
		return sb.toString();	
	}

	public void onClickUploadProfile(View v) {
		setText("");
		
		// The image must sit at the root of external storage under this fixed name.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/selfie_profile_test_img.jpg";
		File file = new File(path);
		// A missing path or a directory both end here with a toast and no upload call.
		if (file.isFile() == false || file.exists() == false) {
			CustomToastHelper.showNotifyToast("profile upload fail");
			return;
		}
		
		lineSdkApi.uploadProfileImage(path, new LineSDKApi.LineSdkApiListener() {
			
			@Override
			public void onCompleted(ApiResult result) {
				StringBuilder sb = new StringBuilder("UPLOAD PROFILE : result = " + result.isSuccess());
				setText(sb.toString());
			}
		});
	}
	
	/**
	 * The text is final so that the anonymous Runnable can capture it; runOnUiThread runs the
	 * Runnable at once when called on the UI thread and otherwise posts it there.
	 */
	private void setText(final String text) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				textView.setText(text);
			}
		});
	}
	
}
