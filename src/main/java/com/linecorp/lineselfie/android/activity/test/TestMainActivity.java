/*
 * Debug menu whose buttons open other screens with hard-coded arguments and run maintenance
 * actions. These actions rebuild a sticker from the first saved database row and open the share
 * screen with it, run face detection and filtering on a bundled drawable, copy the database file
 * to external storage, fill or clear stored data, and lower the stored latest app version code.
 * Several handlers index StickerSetLoader's bundled set list at fixed positions (0, 2 and 8), so
 * each needs that many sets present. No state is kept between clicks: each handler builds its own
 * helpers.
 */
package com.linecorp.lineselfie.android.activity.test;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.CameraActivity;
import com.linecorp.lineselfie.android.activity.CommonShareActivity;
import com.linecorp.lineselfie.android.activity.CustomWebviewActivity;
import com.linecorp.lineselfie.android.activity.IntroActivity;
import com.linecorp.lineselfie.android.activity.SettingsMainActivity;
import com.linecorp.lineselfie.android.activity.ShareToTimelineActivity;
import com.linecorp.lineselfie.android.activity.SplashActivity;
import com.linecorp.lineselfie.android.activity.StickerConfirmActivity;
import com.linecorp.lineselfie.android.activity.StickerEditActivity;
import com.linecorp.lineselfie.android.activity.StickerSelectionActivity;
import com.linecorp.lineselfie.android.controller.FilteredBitmapMaker;
import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.db.dao.StickerDao;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.helper.AlertDialogHelper;
import com.linecorp.lineselfie.android.helper.BitmapRecycler;
import com.linecorp.lineselfie.android.helper.CustomToastHelper;
import com.linecorp.lineselfie.android.helper.ScreenSizeHelper;
import com.linecorp.lineselfie.android.helper.SimpleProgressDialog;
import com.linecorp.lineselfie.android.model.JsonInfo;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.model.StickerSetLoader;
import com.linecorp.lineselfie.android.model.save.SaveInfo;
import com.linecorp.lineselfie.android.preference.BasicPreferenceImpl;
import com.linecorp.lineselfie.android.resource.bo.StickerSetOverviewBo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainerImpl;

public class TestMainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_main_layout);
	}
	
	public void onClickSplashActivity(View v) {
		SplashActivity.startActivity(this);
	}
	public void onClickStickerSelectionActivity(View v) {
		StickerSelectionActivity.startActivity(this);
	}
	
	
	@SuppressWarnings("deprecation")
	public void onClickCameraActivity(View v) {
		StickerSetLoader container = StickerSetLoader.getInstance();
		// Uses the id of the first bundled sticker set; an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		CameraActivity.startActivity(this, container.getBundleStickerSetList().get(0).stickerSetId);
	}
	
	@SuppressWarnings("deprecation")
	public void onClickStickerConfirmActivity(View v) {
		StickerSetLoader container = StickerSetLoader.getInstance();
		List<StickerSet> stickerSetList = container.getBundleStickerSetList();
		// Opens the confirm screen with 0, the first set's id and 150 as its arguments.
		StickerConfirmActivity.startActivity(this, 0, stickerSetList.get(0).stickerSetId, 150);
	}
	
	@SuppressWarnings("deprecation")
	public void onClickStickerEditActivity(View v) {
		// The face rect is a square at the origin with a side of 40% of the screen width; for
		// example, a width of 1080 gives 432x432.
		int imageLength = (int) (ScreenSizeHelper.getScreenSize(this).width * 0.4);
		Rect faceRect = new Rect(0, 0, imageLength, imageLength);
		
		StickerSetLoader container = StickerSetLoader.getInstance();
		// Takes the third bundled set, so at least three sets must be loaded.
		StickerSet stickerSet = container.getBundleStickerSetList().get(2);
		
		HashMap<Integer, Rect> faceRectMap = new HashMap<Integer, Rect>();
		// The map holds one face rect, keyed 0.
		faceRectMap.put(0, faceRect);
		
		StickerEditActivity.startActivity(this, stickerSet.stickerSetId, 0, faceRectMap, 0, false, 0L);
	}

	public void onClickServerApi(View v) {
		Intent intent = new Intent(this, TestServerApiActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Reads the first row of the sticker cursor, takes its SaveInfo, looks up the sticker's
	 * JsonInfo by set id and sticker id through the bean container, and builds a fresh StickerInfo
	 * from the stored id, 1, 1, that JsonInfo and the SaveInfo before opening the share screen.
	 */
	public void onClickSendToLine(View v) {
		DBContainer dbContainer = new DBContainer();
		StickerDao stickerDao = dbContainer.stickerDao;
		Cursor cursor = stickerDao.getCursor();
		int count = cursor.getCount();
		
		// An empty table ends here with a toast, before moveToFirst would have no row to read.
		if (count < 1) {
			CustomToastHelper.showNotifyToast("저장된 sticker가 없군요!");
			return;
		}
		
		cursor.moveToFirst();
		StickerInfo stickerInfo = StickerDao.populateItem(cursor);
		
		SaveInfo saveInfo = stickerInfo.getSaveInfo();
		StickerSetOverviewBo stickerSetOverviewBo = BeanContainerImpl.instance().getBean(StickerSetOverviewBo.class);
		JsonInfo jsonInfo = stickerSetOverviewBo.getContainer().getStickerJsonInfoById(saveInfo.stickerSetId, saveInfo.stickerId);
		
		StickerInfo stickerInfoRegen = new StickerInfo(stickerInfo.getId(), 1, 1, jsonInfo, saveInfo);
		CommonShareActivity.startActivity(this, 0, 0, stickerInfoRegen);
	}
	
	/**
	 * Same rebuild as onClickSendToLine; only the third argument passed to the share screen
	 * differs.
	 */
	public void onClickShare(View v) {
		DBContainer dbContainer = new DBContainer();
		StickerDao stickerDao = dbContainer.stickerDao;
		Cursor cursor = stickerDao.getCursor();
		int count = cursor.getCount();
		
		if (count < 1) {
			CustomToastHelper.showNotifyToast("저장된 sticker가 없군요!");
			return;
		}
		
		cursor.moveToFirst();
		StickerInfo stickerInfo = StickerDao.populateItem(cursor);
		
		SaveInfo saveInfo = stickerInfo.getSaveInfo();
		StickerSetOverviewBo stickerSetOverviewBo = BeanContainerImpl.instance().getBean(StickerSetOverviewBo.class);
		JsonInfo jsonInfo = stickerSetOverviewBo.getContainer().getStickerJsonInfoById(saveInfo.stickerSetId, saveInfo.stickerId);
		
		StickerInfo stickerInfoRegen = new StickerInfo(stickerInfo.getId(), 1, 1, jsonInfo, saveInfo);
		// Passes 1 where onClickSendToLine passes 0.
		CommonShareActivity.startActivity(this, 0, 1, stickerInfoRegen);
	}
	
	public void onClickSettingActivity(View v) {
		SettingsMainActivity.startActivity(this);
	}
	public void onClickStickerParsingTest(View v) {
		TestStickerParsingActivity.startActivity(this);
	}
	public void onClickFaceDetectionTest(View v) {
		TestFaceDetectionActivity.startActivity(this);
	}
	public void onClickStickerMakingTest(View v) {
		TestStickerMakingActivity.startActivity(this);
	}
	public void onClickPrepareFilter(View v) {
		prepareFilterForTest();
	}


	
	/**
	 * Stores the installed versionCode minus one as the latest app version code; for example, an
	 * installed 25 is stored as 24. A failed package lookup propagates as NameNotFoundException.
	 */
	public void onClickDowngradeVersionBtn(View view) throws PackageManager.NameNotFoundException {
		PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		int versionCode = packageInfo.versionCode;
		
		BasicPreferenceImpl basicPreference = BasicPreferenceImpl.instance();
		basicPreference.setLatestAppVersionCode(versionCode - 1);
	}
	
	
	
	/**
	 * Shows a progress dialog, decodes the face_mask drawable, then runs face detection and
	 * filtering with a 200x200 default face rect at the origin and the first bundled sticker set.
	 * The dialog is dismissed from the completion callback.
	 */
	private void prepareFilterForTest() {
		final SimpleProgressDialog progressDialog = new SimpleProgressDialog(this);
		AlertDialogHelper.showDialogSafely(progressDialog);
		
		Bitmap testPicture = BitmapFactory.decodeResource(getResources(), R.drawable.face_mask);
        // When the decoded bitmap is immutable, it is replaced by a mutable RGB_565 copy and the
        // original is recycled, because only the copy is used from here on.
        if (testPicture.isMutable() == false) {
            Bitmap copiedBitmap = testPicture.copy(Bitmap.Config.RGB_565, true);
            BitmapRecycler.recycleSafely(testPicture);
            testPicture = copiedBitmap;
        }
        
		StickerSetLoader container = StickerSetLoader.getInstance();
		StickerSet stickerSet = container.getBundleStickerSetList().get(0);
		
		RectF defaultFaceRect = new RectF(0, 0, 200, 200);
		FilteredBitmapMaker filteredBitmapMaker = new FilteredBitmapMaker(this);
		filteredBitmapMaker.detectFaceAndRunFilter(testPicture, defaultFaceRect, 0, stickerSet, new FilteredBitmapMaker.OnFilterCompleteListener() {
			
			@Override
			public void onFilterComplete(boolean isFilterSucceed) {
				// Dismissed whether isFilterSucceed is true or false, so the dialog never stays up
				// after completion.
				AlertDialogHelper.dismissDialogSafely(progressDialog);
			}
		}, null);
	}
	
	
	public void onClickLineConnectionTest(View v) {
		TestLineConnectionActivity.startActivity(this);
	}
	
	/**
	 * Copies the database file byte for byte into the root of external storage under the same
	 * name, using transferFrom from position 0 for the whole source size.
	 */
	public void onClickExportDB(View v) {
		File sd = Environment.getExternalStorageDirectory();
		File data = Environment.getDataDirectory();
	    FileChannel source=null;
	    FileChannel destination=null;
	    
	    // Resolved relative to Environment.getDataDirectory(), since the File constructor joins
	    // this path onto that parent.
	    java.lang.String currentDBPath = "/data/com.linecorp.lineselfie.android/databases/selfie.db";
	    java.lang.String backupDBPath = "selfie.db";
	    
	    File currentDB = new File(data, currentDBPath);
	    File backupDB = new File(sd, backupDBPath);
	    try {
	      source = new FileInputStream(currentDB).getChannel();
	      destination = new FileOutputStream(backupDB).getChannel();
	      destination.transferFrom(source, 0, source.size());
	      source.close();
	      destination.close();
	      Toast.makeText(this, "DB Exported! : " + sd.getAbsolutePath() + backupDBPath, Toast.LENGTH_LONG).show();
	    } catch(IOException e) {
	        e.printStackTrace();
	    }
	}
	
	public void onClickGalleryActivity(View v) {
		TestGalleryActivity.startActivity(this);
	}

	public void onClickFillDB(View v) {
		// Both persistence handlers delegate to a new TestPersistency, passing this activity as
		// the Context.
		TestPersistency testPersistency = new TestPersistency();
		testPersistency.fillDB(this);
	}

	public void onClickClearPersistency(View v) {
		TestPersistency testPersistency = new TestPersistency();
		testPersistency.clearPersistency(this);
	}

	public void onClickTestAnimationTextButton(View v) {
		Intent intent = new Intent(this, TestAnimationButtonActivity.class);
		startActivity(intent);
	}
	
	public void onClickTestCustomDialog(View v) {
		Intent intent = new Intent(this, TestCustomDialogActivity.class);
		startActivity(intent);
	}
	
	public void onClickCustomProgress(View v) {
		Intent intent = new Intent(this, TestCustomCountProgressActivity.class);
		startActivity(intent);
	}
	
	public void onClickShareToTimeline(View v) {
		Intent intent = new Intent(this, ShareToTimelineActivity.class);
		startActivity(intent);
	}
	
	public void onClickIntroActivity(View v) {
		Intent intent = new Intent(this, IntroActivity.class);
		startActivity(intent);
	}
	
	public void onClickDaoActivity(View v) {
		Intent intent = new Intent(this, TestDaoActivity.class);
		startActivity(intent);
	}
	
	public void onClickInAppBrowerActivity(View view) {
		// Opens a fixed web address in the in-app webview screen.
		String url = "http://www.youtube.com/watch?v=HkMNOlYcpHg";
		CustomWebviewActivity.loadUrl(this, url, true);
	}
	
	
	public void onClickFilterAndFaceDetection(View v) {
		StickerSetLoader container = StickerSetLoader.getInstance();
		// Takes the ninth bundled set, so at least nine sets must be loaded.
		TestCameraActivity.startActivity(this, container.getBundleStickerSetList().get(8).stickerSetId);
	}
	
	public void onClickGalleryFromLine(View view) {
		// The gallery intent is built by StickerSelectionActivity rather than here.
		Intent intent = StickerSelectionActivity.buildIntentForGallery(this);
		startActivity(intent);
	}
	
}
