/*
 * Runs the sticker editing screen. The static starters put a sticker set id, a position or sticker
 * id, face rectangles and mode flags into an intent, and onCreate reads them back as a
 * StickerEditParam. The set is made ready in the shared overview container, then the model, editor
 * view, animation controller and edit controller are built, each taking the ones before it.
 * Lifecycle and button calls go to the controller. On leaving, the edited sticker info is set as
 * the result and posted on the EventBus before the exit animation or plain finish.
 */
package com.linecorp.lineselfie.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.param.StickerEditParam;
import com.linecorp.lineselfie.android.controller.StickerAnimationController;
import com.linecorp.lineselfie.android.edit.controller.StickerEditController;
import com.linecorp.lineselfie.android.edit.model.StickerEditModel;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.edit.view.StickerEditorView;
import com.linecorp.lineselfie.android.helper.CustomAlertDialog;
import com.linecorp.lineselfie.android.helper.EndAnimationListener;
import com.linecorp.lineselfie.android.helper.ScreenSizeHelper;
import com.linecorp.lineselfie.android.helper.utils.SharingUtils;
import com.linecorp.lineselfie.android.model.EventBusModel;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.nstat.NStatHelper;
import com.linecorp.lineselfie.android.resource.bo.StickerSetOverviewBo;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import jp.quatenex.android.common.container.BeanContainerImpl;

public class StickerEditActivity extends BgmBaseActivity {

	/**
	 * All five are assigned in onCreate; apart from getNStatAreaCode, the methods below assume
	 * they are non-null.
	 */
	private StickerEditParam param;
	private StickerEditModel model;
	private StickerAnimationController animationController;
	private StickerEditController controller;
	private StickerEditorView view;
	
    /**
     * Stats area codes, chosen by getNStatAreaCode: temp mode reports stc_viw and every other mode
     * reports stv.
     */
    public static final String NCLICK_AREA_CODE_STC_VIW = "stc_viw";
    public static final String NCLICK_AREA_CODE_STV = "stv";

	/**
	 * Passed to CommonShareActivity; onActivityResult matches only these two codes when it checks
	 * for a login failure.
	 */
	private static final int REQUEST_CODE_SEND_TO_LINE = 5000;
	private static final int REQUEST_CODE_SHARE = 5001;
	
	/**
	 * Temp mode always uses one edit screen and no sticker db id. It shares request code 1104 with
	 * startActivity, so the caller can't tell the two apart by code.
	 */
	public static void startActivityForTempMode(
			Activity owner, String stickerSetId, int selectedStickerPosition, HashMap<Integer, Rect> rectHashMap) {	
	    Intent intent = new Intent(owner, StickerEditActivity.class);
	    intent.putExtra("paramStickerSetId", stickerSetId);
	    intent.putExtra("paramSelectedStickerPosition", selectedStickerPosition);
	    intent.putExtra("paramRectHashMap", rectHashMap);
	    intent.putExtra("paramEditScreenCount", 1);
	    intent.putExtra("paramEditTempMode", true);
	    owner.startActivityForResult(intent, 1104);
	}
	
	/**
	 * Direct edit names a single sticker by id and db id instead of a position. It sets no screen
	 * count and uses request code 1105.
	 */
	public static void startActivityForDirectEdit(Activity owner, String stickerSetId, String stickerId,
			HashMap<Integer, Rect> rectHashMap, long stickerDbId) {
	    Intent intent = new Intent(owner, StickerEditActivity.class);
	    intent.putExtra("paramStickerSetId", stickerSetId);
	    intent.putExtra("paramStickerId", stickerId);
	    intent.putExtra("paramStickerDbId", stickerDbId);
	    intent.putExtra("paramRectHashMap", rectHashMap);
	    intent.putExtra("paramEditDirect", true);
	    owner.startActivityForResult(intent, 1105);
	}
	
	/**
	 * Full mode: the caller chooses the screen count and favorite origin, and temp mode is set
	 * false explicitly.
	 */
	public static void startActivity(Activity owner, String stickerSetId, int selectedStickerPosition, HashMap<Integer, Rect> rectHashMap, int editScreenCount, boolean fromFavorite, long stickerDbId) {
	    Intent intent = new Intent(owner, StickerEditActivity.class);
	    intent.putExtra("paramStickerSetId", stickerSetId);
	    intent.putExtra("paramSelectedStickerPosition", selectedStickerPosition);
	    intent.putExtra("paramRectHashMap", rectHashMap);
	    intent.putExtra("paramEditScreenCount", editScreenCount);
	    intent.putExtra("paramEditTempMode", false);
	    intent.putExtra("paramFromFavorite", fromFavorite);
	    intent.putExtra("paramStickerDbId", stickerDbId);
	    owner.startActivityForResult(intent, 1104);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate. A saved state means the activity is being recreated, so
		// controller.load receives true only on a fresh start.
		boolean fromSaveInstanceState = savedInstanceState != null;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selfie_sticker_edit_layout);
		param = StickerEditParam.build(getIntent());
				
		StickerSetOverviewBo overviewBo = BeanContainerImpl.instance().getBean(StickerSetOverviewBo.class);
		StickerSet stickerSet = overviewBo.getContainer().getStickerSetById(param.stickerSetId);
		// An unknown set id gets a new StickerSet holding only that id. It is deserialized and
		// added as a hidden set, so later lookups by this id find it.
		if(stickerSet == null) {
			StickerSet newStickerSet = new StickerSet();
			newStickerSet.stickerSetId = param.stickerSetId;
			newStickerSet.lazyDeserializeStickerList(this);
			overviewBo.getContainer().addHideStickerSet(newStickerSet);
		}
		else {
			stickerSet.lazyDeserializeStickerList(this);
		}
		
		model = buildModel(param);
		// Order matters: the view needs the model, the animation controller needs the view, and
		// the controller needs all three. setController then links the controller back into the
		// view.
		view = new StickerEditorView(this, model, param.position, param.editScreenCount);
		animationController = new StickerAnimationController(this, view);
		controller = new StickerEditController(this, model, view, animationController);
		view.setController(controller, param.position);

		controller.load(param.position, !fromSaveInstanceState);
	}

	private StickerEditModel buildModel(StickerEditParam param) {
		int screenWidth = ScreenSizeHelper.getScreenSize(this).width;
		StickerEditModel model = new StickerEditModel(this, screenWidth, param);
		return model;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		controller.onResume();
	}

	@Override
	protected void onPause() {
		// The controller is paused before super.onPause, the reverse of onResume.
		controller.onPause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// The controller is flagged destroyed first, then the view and the model are released.
		controller.setDestroyed(true);
		view.onDestory();
		model.close();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while either the view or the sticker animation is running, so the exit
		// sequence can't start mid-animation.
		if(view.animating)
			return;
		
		if(animationController.isAnimating())
			return;

		// When the controller consumes the key, only a stats event is sent. Otherwise the face
		// rectangle is hidden, a click sounds and the screen exits.
		if(controller.onBackPressed()) {
            NStatHelper.sendEvent("ste", "hwbackkey");
		} else {
			view.hideFaceRectOnPager();
			SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
            NStatHelper.sendEvent(getNStatAreaCode(), "hwbackkey");
            finishEditActivity();
        }
	}
	
	public void finishEditActivity() {
		
		// The result intent is set before any finish call, so the caller's onActivityResult always
		// gets the edited sticker info.
		Intent intent = new Intent();
	    intent.putExtra("paramEditedStickerInfo", model.getEditedStickerInfo());
	    setResult(RESULT_OK, intent);
	    
	    try {
	      // The event's last flag is true only when the screen was opened from favorites and the
	      // favorites were left unchanged. If posting throws, finish is called at once, and the
	      // branches below still run.
	      EventBus.getDefault().post(
          new EventBusModel.StickerEditedEvent(model.getEditedStickerInfo(), controller.getStickerInfo().getId(), param.fromFavorite && model.isFavoriteModified() == false));
	    }
	    catch (Exception e) {
	    	finish();
	    }

	    // Three exits. If favorites changed, a FavoriteModifiedEvent is posted and the screen
	    // finishes with a fade. Below API 11 it finishes with no animation. Otherwise the bottom
	    // buttons and the sticker animate out and finish runs when the animation ends.
	    if (model.isFavoriteModified() == true) {
	       EventBus.getDefault().post(new EventBusModel.FavoriteModifiedEvent());
	       finish();
	       overridePendingTransition(R.anim.stamp_sample_image_exit_fade_in, R.anim.stamp_sample_image_exit_fade_out);
        }
        else if (Build.VERSION.SDK_INT < 11) {
          finish();
        }
        else {
    	  view.startBottomAnimation(findViewById(R.id.edit_bottom_button_layout), false, null);
    	  animationController.startStickerAnimation(false, new EndAnimationListener() {
			
			@Override
			public void onAnimationEnd(Animation animation) {
				finish();
	            overridePendingTransition(R.anim.stamp_sample_image_exit_fade_in, R.anim.stamp_sample_image_exit_fade_out);
			}
		}, !model.isTempMode());
        }
	}

	/**
	 * Does nothing when the controller has no current sticker. The LINE path passes mode 0 to
	 * CommonShareActivity, while onClickShare passes 1.
	 */
	public void onClickSendToLine(View v) {
		StickerInfo stickerInfo = controller.getStickerInfo();
		if(stickerInfo != null) {
            NStatHelper.sendEvent(getNStatAreaCode(), "linebutton", stickerInfo.getJsonInfo().stickerId);
			SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
			CommonShareActivity.startActivity(this, REQUEST_CODE_SEND_TO_LINE, 0, stickerInfo);
		}
	}
	
	/**
	 * Facebook and Instagram sharing go straight to the controller, with no sticker check and no
	 * stats event.
	 */
	public void onClickFacebook(View v) {
		SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
		controller.shareWithAppType(SharingUtils.ShareAppType.FACEBOOK);
	}
	
	public void onClickInstagram(View v) {
		SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
		controller.shareWithAppType(SharingUtils.ShareAppType.INSTAGRAM);
	}
	
	public void onClickShare(View v) {
		StickerInfo stickerInfo = controller.getStickerInfo();
		if(stickerInfo != null) {
            NStatHelper.sendEvent(getNStatAreaCode(), "sharebutton", stickerInfo.getJsonInfo().stickerId);
			SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
			CommonShareActivity.startActivity(this, REQUEST_CODE_SHARE, 1, stickerInfo);
		}
	}
	
	public void onClickSave(View v) {
        StickerInfo stickerInfo = controller.getStickerInfo();
        if (stickerInfo != null) {
            NStatHelper.sendEvent(getNStatAreaCode(), "savebutton", stickerInfo.getJsonInfo().stickerId);
            SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
            controller.saveImageToExternal();
        }
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if ((requestCode == REQUEST_CODE_SEND_TO_LINE || requestCode == REQUEST_CODE_SHARE)
                    && resultCode == RESULT_CANCELED) {
                boolean isLoginFailed = data.getBooleanExtra("paramIsLoginFailed", false);
                if (isLoginFailed) {
                    CustomAlertDialog.show(this, R.string.share_line_auth_fail, R.string.confirm, null);
                }
            }
        }
    }
    
    public String getNStatAreaCode() {
        // Returns an empty code while the model is not yet built, for example if called before
        // onCreate finishes.
        if(model == null) {
            return "";
        } else {
            return model.isTempMode() ? NCLICK_AREA_CODE_STC_VIW : NCLICK_AREA_CODE_STV;
        }
    }
}
