/*
 * Runs the home screen, which hosts a sticker-set pager driven by StickerSelectionController and a
 * gallery driven by GalleryController. Every intent builder adds CLEAR_TOP and SINGLE_TOP, so
 * launching again reuses a running instance through onNewIntent, which rebuilds the param. The
 * gallery controller is created on the first onResume. The home controller is created in onResume
 * unless the launch came from LINE, and otherwise waits for the "changedGalleryFullScreenMode"
 * event. The activity stays registered on the EventBus from onCreate to onDestroy to forward
 * sticker edit and favorite events to the gallery, and the gallery calls the home pager back
 * through OnStickerSelectionListener.
 */
package com.linecorp.lineselfie.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.param.StickerSelectionParam;
import com.linecorp.lineselfie.android.controller.StickerSelectionController;
import com.linecorp.lineselfie.android.gallery.controller.GalleryController;
import com.linecorp.lineselfie.android.helper.utils.LANHelper;
import com.linecorp.lineselfie.android.model.EventBusModel;
import com.linecorp.lineselfie.android.model.FilteredBitmapContainer;
import com.linecorp.lineselfie.android.model.LaunchMode;
import com.linecorp.lineselfie.android.nstat.NStatHelper;
import com.linecorp.lineselfie.android.preference.BasicPreference;
import com.linecorp.lineselfie.android.preference.BasicPreferenceImpl;
import com.linecorp.lineselfie.android.resource.bo.StickerSetOverviewBo;
import com.linecorp.lineselfie.android.sound.BgmManager;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;

import de.greenrobot.event.EventBus;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.common.android.notice.commons.StringUtils;

public class StickerSelectionActivity extends BgmBaseActivity {

	/**
	 * Callbacks from the gallery to the home pager. onStickerSelectListener forwards them only
	 * once a home controller exists.
	 */
	public interface OnStickerSelectionListener
	{
		void onMoveNextSticker();
		void updateMultiViewPagerGap(boolean updateImmediately);
	}
	private static final int HOME_CONTROLLER_LAZY_INIT_DELAY = 1000;
	private StickerSelectionParam param;
	private static final LogObject LOG = new LogObject("line-selfie");
	private static final String NSTAT_HOM = "hom";
	/**
	 * Null until initHomeController runs. In LINE launch mode it stays null until the gallery
	 * posts its full-screen event. The setting and view-mode click handlers use it without a null
	 * check.
	 */
	private StickerSelectionController homeController = null;
	/**
	 * Created in the first onResume. onPause, onBackPressed and onSaveInstanceState use it without
	 * a null check, so they assume onResume has already run.
	 */
	private GalleryController galleryController = null;

	public static void startActivity(Context context) {
		startActivity(context, false);
	}

	public static void startActivity(Context context, boolean isFullScreenGalleryMode) {
		final Intent intent = buildIntent(context, isFullScreenGalleryMode);
		context.startActivity(intent);
	}
	
	public static void startActivityForSelect(Context context, String stickerSetId) {
	    final Intent intent = buildIntentForSelect(context, stickerSetId);
	    context.startActivity(intent);
	}

	/**
	 * With CLEAR_TOP plus SINGLE_TOP, an existing instance is brought to the front and gets
	 * onNewIntent instead of a new instance being created.
	 */
	public static Intent buildIntent(Context context, boolean isFullScreenGalleryMode) {

	    final Intent intent = new Intent(context, StickerSelectionActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("paramIsFullScreenGalleryMode", isFullScreenGalleryMode);
		intent.putExtra("paramFromLine", false);
		return intent;
	}

	/**
	 * The push path sends a set id and turns the full-screen gallery off, but sets no
	 * paramFromLine extra.
	 */
	public static Intent buildIntentForSelect(Context context, String stickerSetId) {

		final Intent intent = new Intent(context, StickerSelectionActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("paramPushStickerSetId", stickerSetId);
		intent.putExtra("paramIsFullScreenGalleryMode", false);
		return intent;
	}

	/**
	 * A gallery launch from LINE sets both the full-screen and the from-LINE extras to true.
	 */
	public static Intent buildIntentForGallery(Context context) {

		final Intent intent = new Intent(context, StickerSelectionActivity.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("paramIsFullScreenGalleryMode", true);
		intent.putExtra("paramFromLine", true);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		
		this.param = StickerSelectionParam.build(getIntent());
		// A fresh start clears the shared FilteredBitmapContainer. On recreation, the full-screen
		// gallery flag comes from saved state under "isFullSizeGalleryMode" instead of from the
		// intent.
		if(savedInstanceState == null) {
			// 이미지 선택 관련된 변수 클리어
			FilteredBitmapContainer filterContainer = BeanContainerImpl.instance().getBean(FilteredBitmapContainer.class);
			filterContainer.clear();
		} else {
			param.isFullScreenGalleryMode = savedInstanceState.getBoolean("isFullSizeGalleryMode", false);
		}
		
		// Set before setContentView, so the layout may extend past the screen and system-bar
		// limits.
		setWindowFlags();
		setContentView(R.layout.selfie_selection_layout);
		LANHelper.showNoticesOnlyOnce();
	}


	private void setWindowFlags() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	private void finishAndStartSplashIfOverviewIsEmpty() {
		StickerSetOverviewBo overviewBo = BeanContainerImpl.instance().getBean(StickerSetOverviewBo.class);
		if(overviewBo.isContainerEmpty()) {
			SplashActivity.startActivity(StickerSelectionActivity.this);
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The whole param is replaced. With a set id, the pager jumps to that set's default
		// position and the gallery hides. Without one, moveNextSticker copies the full-screen
		// flag; for example, an intent from buildIntentForGallery sets both to true.
		this.param = StickerSelectionParam.build(intent);
		if(StringUtils.isNotEmpty(this.param.stickerSetId)) {
			// 뷰페이저 화면 보정
			if(homeController != null)
				homeController.initViewItemPosition(homeController.getDefaultPosition(this.param.stickerSetId));
			
			if(this.galleryController != null)
				this.galleryController.hideGalleryLayoutOnPush();
		} else {
			this.param.moveNextSticker = param.isFullScreenGalleryMode;
		}
	}

	/**
	 * 설정
	 * @param v
	 */
	public void onClickSetting(View v) {

		// The stats event is sent before the clickable check, so ignored taps are counted too.
		// Buttons are then disabled so repeated taps can't open settings twice.
		NStatHelper.sendEvent(NSTAT_HOM, "settingbutton");
		if(homeController.isButtonsClickable() == false)
			return;
		
		if(isFinishing())
			return;
		
		homeController.setButtonsClickable(false);

		SoundEffectManager.playSound(SoundEffectManager.SoundType.SETTING);
		SettingsMainActivity.startActivity(this);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * 배경음
	 * @param v
	 */
	public void onClickSound(View v) {
		BasicPreference basicPreference = BasicPreferenceImpl.instance();
		// Flips the stored BGM preference, lets BgmManager apply it, then refreshes the icon and
		// logs the new state.
		boolean bgmEnabled = !basicPreference.isBgmEnabled();
		basicPreference.setBgmEnabled(bgmEnabled);
		BgmManager.instance().checkAndPlay();
		updateSoundIcon();
		NStatHelper.sendEvent(NSTAT_HOM, bgmEnabled ? "soundon" : "soundoff");
	}
	
	/**
	 * 싱글 뷰 보기 변환
	 * @param v
	 */
	public void onClickSingleView(View v) {		
		SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);

		// The stats event is sent only when setViewPagerType returns true; the multi-view handler
		// below follows the same rule.
		if(homeController.setViewPagerType(StickerSelectionController.ViewPagerType.SINGLE_MODE, true)) {
			NStatHelper.sendEvent(NSTAT_HOM, "singleviewbutton");
		}
	}
	
	/**
	 * 멀티 뷰 보기 변환
	 * @param v
	 */
	public void onClickMultiView(View v) {
		
		SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
		
		if(homeController.setViewPagerType(StickerSelectionController.ViewPagerType.MULTI_MODE, true)) {
			NStatHelper.sendEvent(NSTAT_HOM, "multiviewbutton");
		}
	}

	@Override
	protected void onResume() {
		NstatFactory.sendLCS();
		
		// The gallery controller is created first because galleryController.onResume below needs
		// it.
		initGalleryController();
		
		boolean fromLine = this.param.launchMode == LaunchMode.FROM_LINE;
		
		View topButtonsLayout = findViewById(R.id.sticker_selection_top_btn_layout);
		View soundButton = findViewById(R.id.sticker_selection_sound_button);
		// In a LINE launch the top buttons become invisible but keep their space, the sound button
		// is removed, and BGM and sound effects are muted. Any other launch unmutes them.
		topButtonsLayout.setVisibility(fromLine ? View.INVISIBLE : View.VISIBLE );
		soundButton.setVisibility(fromLine ? View.GONE : View.VISIBLE);
		
		muteBgmSound(fromLine);
		
		if(param.launchMode != LaunchMode.FROM_LINE) {
			initHomeController();
		}
		
		galleryController.onResume();
		updateSoundIcon();
		// Set on every resume so a headset change refreshes the sound icon.
		BgmManager.instance().setOnBgmStateChangedListener(bgmStateChangedListener);
		super.onResume();
	}

	private void muteBgmSound(boolean mute) {
		SoundEffectManager.setMute(mute);
		BgmManager.instance().mute(mute);
	}
	
	
	@Override
	protected void onPause() {
		if(homeController != null)
			homeController.onPause();
		
		galleryController.onPause();
		super.onPause();
	}

	public void onEventMainThread(String eventMsg) {
		// A gallery switch out of full-screen mode creates the home controller if it is missing,
		// as after a LINE launch, and shows its top buttons.
		if(eventMsg.equals("changedGalleryFullScreenMode")) {
			initHomeController();
			homeController.setTopButtonLayoutVisibility(View.VISIBLE);
		}
	}

	public void onEventMainThread(EventBusModel.StickerEditedEvent ev) {
		if(galleryController != null) {
		  galleryController.updateGallery(ev);
		}
	}

	public void onEventMainThread(EventBusModel.FavoriteModifiedEvent ev) {
		if(galleryController != null) {
		  galleryController.resetFavoritePagerAdapter();
		}
	}

	/**
	 * The icon follows the stored preference only, not whether music is actually playing.
	 */
	private void updateSoundIcon() {
		BasicPreference basicPreference = BasicPreferenceImpl.instance();
		boolean bgmEnabled = basicPreference.isBgmEnabled();

		View view = (View) findViewById(R.id.sticker_selection_sound_button);
		view.setBackgroundResource(bgmEnabled ? R.drawable.home_icon_sound_01 : R.drawable.home_icon_sound_03);
	}

	/**
	 * Created once and resumed on every call. In onResume this runs after initGalleryController,
	 * so it sees isFullScreenGalleryMode already reset to false.
	 */
	private void initHomeController() {
		if(homeController == null) {
			homeController = new StickerSelectionController(this, param);
		}
		homeController.onResume(param.isFullScreenGalleryMode);
	}
	
	private void initGalleryController()
	{
		if(this.galleryController == null)
		{			
			this.galleryController = new GalleryController(this, param, onStickerSelectListener);
		}
		
		// Full-screen mode is handled once per request, because the flag is cleared afterwards. A
		// false return from processFullScreenGalleryMode means no animation was run, so the
		// gallery controller's onDestory is called to remove it from the screen.
		if(param.isFullScreenGalleryMode) {
			if(this.galleryController.processFullScreenGalleryMode() == false)  //false일때는 애니메이션을 처리안한것이므로 화면에서 지워야함
			{
				this.galleryController.onDestory();
			}
			param.isFullScreenGalleryMode = false;
		}
	}
	
	

	@Override
	public void onBackPressed() {
		// The gallery handles back first; the default back runs only when it returns false.
		if(!this.galleryController.onBackPressed())
			super.onBackPressed();
	}
	
	BgmManager.OnBgmStateChangedListener bgmStateChangedListener =  new BgmManager.OnBgmStateChangedListener() {
		@Override
		public void onHeadsetStateChanged(boolean out) 
		{
				updateSoundIcon();
		}
	};

  /**
   * The null checks matter because no home controller exists in LINE launch mode until the
   * gallery's full-screen event arrives.
   */
  OnStickerSelectionListener onStickerSelectListener = new OnStickerSelectionListener()
  {
    @Override
    public void updateMultiViewPagerGap(boolean updateImmediately)
    {
      if(homeController != null)
      { 
    	  homeController.updateMultiViewPagerGap(updateImmediately);
      }
    }

	@Override
	public void onMoveNextSticker() 
	{
		if(homeController != null)
		{ 
			homeController.onMoveNextSticker();
	    }
		
	}
  };

	@Override
	protected void onDestroy() {
		// Matches the register call in onCreate, so a destroyed instance stops receiving events.
		EventBus.getDefault().unregister(this);
	   super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // super is not called, so results reach only the gallery controller.
      if(this.galleryController != null)
       	this.galleryController.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// the home controller is not created when launched from LINE
		if(this.homeController != null)
			this.homeController.onSaveInstanceState(outState);
		this.galleryController.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
}
