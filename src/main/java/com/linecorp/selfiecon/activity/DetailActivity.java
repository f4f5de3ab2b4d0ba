/*
 * Shows a stack of sticker detail screens inside one activity, kept as two index-aligned lists
 * (sticker keys and DetailFragment instances) whose last entries are the visible top.
 * addDetailFragment creates and adds a fragment to the container, while addFragmentToList records
 * it on the stack and caps the stack at five. Button handlers, the edit event and the
 * ShareModelProvider methods all delegate to the top fragment's view or model. Back presses go
 * first to an open share or send fragment found by tag, then pop the top detail entry, and
 * otherwise close the activity; deletion removes the sticker through StickerRemover and then
 * prunes every stack entry for it.
 */
package com.linecorp.selfiecon.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.linecorp.selfiecon.SelfieconConst;
import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.core.controller.StickerRemover;
import com.linecorp.selfiecon.core.model.LaunchMode;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
import com.linecorp.selfiecon.detail.DetailFragment;
import com.linecorp.selfiecon.detail.DetailModel;
import com.linecorp.selfiecon.detail.DetailView;
import com.linecorp.selfiecon.detail.ShareModelProvider;
import com.linecorp.selfiecon.detail.line.SendToLineFragment;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.line.FromLineModel;
import com.linecorp.selfiecon.utils.ButtonHelper;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.CustomSnackBarHelper;
import com.linecorp.selfiecon.utils.SaveUtils;
import com.linecorp.selfiecon.utils.SharingUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class DetailActivity extends BaseActivity implements ShareModelProvider {

	/**
	 * Holds toString() of each stacked sticker model, index-aligned with detailFragmentList; the
	 * last element is the top and is used to spot a repeat open and to find every entry of a
	 * deleted sticker.
	 */
	private List<String> stickerModelList = new ArrayList<>();
	/**
	 * Changed only together with stickerModelList, in addFragmentToList and removeDetailFragment,
	 * so the same index names the same screen in both lists.
	 */
	private List<DetailFragment> detailFragmentList = new ArrayList<>();
	/**
	 * Created in onCreate; supplies the launch param handed to each new fragment and handles send
	 * clicks.
	 */
	private FromLineModel fromLineModel;
	// 모든 버튼의 기본 처리를 담당하는 Helper
	private ButtonHelper buttonHelper;


	// launchParam, stickerId, stickerDbIndex을 전달받아 activity를 시작시킴
	public static void startActivity(LaunchParam launchParam, Activity activity, String stickerId, int stickerDbIndex) {

		Intent intent = new Intent(activity, DetailActivity.class);
		intent.putExtra("paramStickerId", stickerId);
		intent.putExtra("paramStickerDbIndex", stickerDbIndex);
		intent.putExtra("paramFromDetail", activity instanceof DetailActivity);
		intent.putExtra("paramLaunchParam", launchParam);

		// In FROM_LINE mode the caller waits for a result under REQUEST_CODE_SEND_STICKER_TO_LINE;
		// otherwise it is a plain start.
		if (launchParam.launchMode == LaunchMode.FROM_LINE) {
			activity.startActivityForResult(intent, SelfieconConst.REQUEST_CODE_SEND_STICKER_TO_LINE);
		} else {
			activity.startActivity(intent);
		}
		// Runs after the start call so the new screen slides in from the right while the caller
		// holds; finish() applies the mirrored exit.
		activity.overridePendingTransition(R.anim.enter_from_right, R.anim.hold);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setWindowFlags();
		setContentView(R.layout.detail_layout);

		// Registration is what lets onEventMainThread receive StickerEditedEvent; onDestroy
		// unregisters.
		EventBus.getDefault().register(this);

		String stickerId = getIntent().getStringExtra("paramStickerId");
		// A missing extra falls back to index 0.
		int stickerDbIndex = getIntent().getIntExtra("paramStickerDbIndex", 0);

		fromLineModel = new FromLineModel(this);

		// Only on first creation; after a restore the FragmentManager re-creates its fragments, so
		// adding here again would duplicate the screen.
		if (savedInstanceState == null) {
			addDetailFragment(stickerId, stickerDbIndex);
		}
		initButtonHelper();
	}

	/**
	 * Registers the four top-bar buttons that disableAll and enableAll toggle as one group during
	 * dialogs and transitions.
	 */
	private void initButtonHelper() {
		buttonHelper = new ButtonHelper();
		buttonHelper.add(R.id.detail_main_back_button);
		buttonHelper.add(R.id.detail_main_camera_button);
		buttonHelper.add(R.id.detail_main_edit_button);
		buttonHelper.add(R.id.detail_main_delete_button);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharingUtils.setClickable(true);

		// Buttons disabled by the click handlers are re-enabled on return; this is skipped while
		// no fragment is on the stack.
		if (getTopDetailView() != null) {
			buttonHelper.enableAll(getTopDetailView().getRootView());
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SharingUtils.REQUEST_CODE_CHANGE_CONTACT_PROFILE:
			// 연락처 프로필 변경
			if (resultCode == RESULT_OK) {
				// Applies the top sticker's JPG file to the contact chosen in the returned intent.
				SharingUtils.changeContactProfile(this, getTopDetailModel().stickerJpgFilePath, data);
			}
			break;

		case SharingUtils.REQUEST_CODE_SHARE_TO_TIMELINE:
			// A null result intent counts as no login failure, so a cancel then shows the
			// 'disallowed' message.
			boolean isLoginFailed = data != null && data.getBooleanExtra("paramIsLoginFailed", false);
			if (resultCode == RESULT_CANCELED) {
				if(isLoginFailed) {
					CustomAlertDialog.show(this, R.string.share_line_auth_fail, R.string.confirm, null);
				} else {
					CustomAlertDialog.show(this, R.string.share_line_disallowed, R.string.confirm, null);
				}
			}
			break;

		case SelfieconConst.REQUEST_CODE_STICKER_EDIT_ACTIVITY:
			if(resultCode == RESULT_OK) {
				if(data != null){
					StickerModel tempStickerModel = (StickerModel) data.getParcelableExtra("paramEditedStickerModelInfo");
				}
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		stickerModelList.clear();
		detailFragmentList.clear();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The hardware key logs its own stat event, then shares the on-screen back button's logic.
		NStatHelper.sendEvent("std", "hwbackkey");
		onBackPressedAction();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.exit_to_right);
	}

	private void setWindowFlags() {
		// 화면 전체를 레이아웃 영역으로 사용
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		// Status bar를 없애고 appbackground가 navigation bar 영역까지 사용할 수 있도록
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	/********************** Sticker Fragment 관련 함수 (중요) *************************/

	/**
	 * Sticker 상세보기 Fragment를 추가한다.
	 */
	public void addDetailFragment(String stickerId, int stickerDbIndex) {
		// A null lookup means the sticker no longer exists, so the activity closes instead of
		// showing an empty screen.
		StickerModel stickerModel = StickerModelContainer.getInstance().getSticker(stickerId, stickerDbIndex);
		if (stickerModel == null) {
			finish();
			return;
		} else if (!stickerModelList.isEmpty() &&
				stickerModelList.get(stickerModelList.size()-1).equals(stickerModel.toString())) {
			// 이 경우는 이미 해당 화면이 보이고 있는 것이다. 따라서 top으로 가도록 명령을 내린다.
			onClickTopButton(findViewById(R.id.detail_top_button));
			// The requested sticker is already on top (its toString matches the last list entry),
			// so the view scrolls to top instead of stacking a duplicate.
			return;
		}

		findViewById(R.id.detail_top_button).setVisibility(View.INVISIBLE);

		DetailFragment fragment = new DetailFragment();
		Bundle args = new Bundle();
		args.putString("paramStickerId", stickerId);
		args.putInt("paramStickerDbIndex", stickerDbIndex);
		// Each fragment receives the launch param held by fromLineModel, not the intent extra
		// directly.
		args.putParcelable("paramLaunchParam", fromLineModel.getLaunchParam());
		fragment.setArguments(args);

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// The slide-in animation is used only when a fragment is already shown; the first one
		// appears without it.
		if (!stickerModelList.isEmpty()) {
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.hold);
		}
		fragmentTransaction.add(R.id.detail_fragment_container, fragment);
		// commitAllowingStateLoss lets the add proceed even after the activity state has been
		// saved.
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Does not touch the FragmentManager; it only records the pair so getTopFragment treats this
	 * fragment as the top.
	 */
	public void addFragmentToList(StickerModel stickerModel, DetailFragment detailFragment) {
		stickerModelList.add(stickerModel.toString());
		detailFragmentList.add(detailFragment);

		// 최대 5개까지만 유지하고 가장 오래된 것을 제거
		if (stickerModelList.size() > 5) {
			// Example: a sixth add makes the size 6, so index 0, the oldest, is removed and five
			// remain; false tells that fragment it was evicted, not backed out of.
			removeDetailFragment(0, false);
		}
	}

	private Fragment getTopFragment() {
		// The emptiness test uses stickerModelList, which is valid because both lists always grow
		// and shrink together.
		return stickerModelList.isEmpty() ? null : detailFragmentList.get(detailFragmentList.size() - 1);
	}

	private DetailModel getTopDetailModel() {
		Fragment fragment = getTopFragment();

		return (fragment instanceof DetailFragment) && fragment != null ? ((DetailFragment)fragment).getDetailModel() : null;
	}

	public DetailView getTopDetailView() {
		// Null when the stack is empty; most click handlers use the result without a null check,
		// so they must only run while a fragment is stacked.
		return (getTopFragment() instanceof DetailFragment) ? ((DetailFragment)getTopFragment()).getDetailView() : null;
	}

	/**
	 * Fragment 상태에 따라서 Back키를 눌렀을 때의 행동을 판단한다.
	 */
	private void onBackPressedAction() {
		FragmentManager fm = getFragmentManager();
		// Order matters: an open share fragment, then a send fragment, handles back first; only
		// when neither exists is a detail entry popped.
		if (fm.findFragmentByTag("detailShareFragment") != null) {
			StickerShareFragment detailShareFragment = (StickerShareFragment) fm.findFragmentByTag("detailShareFragment");
			detailShareFragment.onBackPressed();

		} else if (fm.findFragmentByTag("sendToLineFragment") != null) {
			SendToLineFragment sendToLineFragment = (SendToLineFragment) fm.findFragmentByTag("sendToLineFragment");
			sendToLineFragment.onBackPressed();

		} else if (stickerModelList.size() > 1) {
			// 1) 맨위가 이전으로 가기 버튼을 눌러서 들어온 거라면 DetailFragment를 종료시켜야 함
			removeDetailFragment(stickerModelList.size()-1, true);
			// onResume is called directly on the new top so it refreshes as the visible screen.
			getTopFragment().onResume();

		} else {
			// With one or no entries left, back closes the whole activity.
			finish();		// detailActivity를 종료
		}
	}

	public void removeDetailFragment(int detailFragmentListIndex, boolean isBackPressed) {
		// The fragment is notified with isBackPressed while still indexed; then both lists drop
		// the same index to stay aligned.
		detailFragmentList.get(detailFragmentListIndex).onBackPressed(isBackPressed);

		stickerModelList.remove(detailFragmentListIndex);
		detailFragmentList.remove(detailFragmentListIndex);
	}


	// 편집 결과에 따라 맨 위 화면의 sticker를 갱신
	public void onEventMainThread(EventBusType.StickerEditedEvent event) {
		// On success the edited bitmap is shown directly; otherwise the top model reloads its
		// sticker.
		if (event.result) {
			getTopDetailView().updateStickerBitmap(event.editBitmap);
		} else {
			getTopDetailModel().reloadStickerModel();
		}
	}

	/**************************************** Button Listener *********************************************/

	public void onClickFavorite(View v) {
		getTopDetailView().onClickFavorite();
	}

	public void onClickDelete(final View v) {
		// Buttons stay disabled while the dialog is open; onDismiss re-enables them whether the
		// user deletes, cancels or dismisses it.
		buttonHelper.disableAll(getTopDetailView().getRootView());
		NStatHelper.sendEvent("std", "stickerdeletebutton");

		ImageView imageView = (ImageView) v;
		imageView.setImageResource(R.drawable.detail_btn_delete_tap);

		CustomAlertDialog.Builder deleteAlertDialogBuilder = new CustomAlertDialog.Builder(this);
		deleteAlertDialogBuilder
				.setMessage(getResources().getString(R.string.detail_confirm_delete_photo, 1))
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								delete();
							}
						});
					}
				})
				.setNegativeButton(R.string.no, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						((ImageView) v).setImageResource(R.drawable.detail_delete_selector);
						buttonHelper.enableAll(getTopDetailView().getRootView());
					}
				})
				.show();
	}

	private void delete() {
		// StickerRemover takes lists, so the single selected item is wrapped in one-element lists.
		final List<Long> stickerDbIdList = new ArrayList<>();
		final List<StickerItemData> itemDataList = new ArrayList<>();

		StickerItemData selectedItem = getTopDetailModel().stickerModel.getItemData();
		// This toString value is the same key stored in stickerModelList, used after removal to
		// find every stacked entry for this sticker.
		final String deletedStickerId = getTopDetailModel().stickerModel.toString();

		stickerDbIdList.add(selectedItem.id);
		itemDataList.add(selectedItem);

		// Database에서 삭제
		StickerRemover.remove(this, stickerDbIdList, itemDataList, new StickerRemover.OnRemoveCompleteListener() {
			@Override
			public void onRemoveComplete() {
				// 해당 item list 삭제
				StickerModelContainer.getInstance().itemDataList.removeAll(itemDataList);
				// index mapping reset
				StickerModelContainer.getInstance().syncItemDataIndex();
				// Other screens are told the data changed before this screen rearranges its stack.
				EventBus.getDefault().post(EventBusType.EVENT_DATABASE_UPDATED);

				// Every entry of the deleted sticker is popped from the back; example: stack [A,
				// B, A] deleting A removes index 2, then index 0, leaving [B], which is then
				// resumed.
				if (stickerModelList.size() > 1) {
					while (stickerModelList.contains(deletedStickerId)) {
						removeDetailFragment(stickerModelList.lastIndexOf(deletedStickerId), false);
					}
					getTopFragment().onResume();
					CustomSnackBarHelper.show(DetailActivity.this, R.string.gallery_complete_delete_photo);
				} else {
					// The only entry was the deleted sticker, so a separate event is posted and
					// the activity closes.
					EventBus.getDefault().post(EventBusType.EVENT_DATABASE_DELETED_FROM_DETAIL);
					finish();
				}
			}
		});
	}

	public void onClickBack(View v) {
		// Buttons disabled here come back in onResume once the screen returns.
		buttonHelper.disableAll(getTopDetailView().getRootView());
		NStatHelper.sendEvent("std", "backbutton");
		onBackPressedAction();
	}

	public void onClickCameraButton(View v) {
		buttonHelper.disableAll(getTopDetailView().getRootView());
		NStatHelper.sendEvent("std", "newtakestickerbutton");
		getTopDetailView().onClickCameraButton();
	}

	public void onClickEditButton(View v) {
		buttonHelper.disableAll(getTopDetailView().getRootView());
		// The top model's stickerId is attached to the stat event.
		NStatHelper.sendEvent("std", "stickereditbutton", getTopDetailModel().stickerId);
		getTopDetailView().onClickEditButton();
	}

	public void onClickSave(View v) {
		NStatHelper.sendEvent("std", "savestickerbutton", getTopDetailModel().stickerId);

		SaveUtils saveUtils = new SaveUtils(this);
		saveUtils.saveToExternal(getTopDetailModel().stickerModel, new SaveUtils.OnSaveCompletedListener() {
			@Override
			public void onSaveCompleted(boolean success) {
				CustomSnackBarHelper.show(DetailActivity.this, R.string.alert_saved_to_camera_roll);
			}
		});
	}

	public void onClickSend(View v) {
		// The send click is ignored while no fragment is on the stack.
		if (getTopDetailModel() != null) {
			fromLineModel.onClickSend(getTopDetailModel().stickerModel, v);
		}
	}

	public void onClickTopButton(View v) {
		getTopDetailView().onClickTopButton(v);
	}

	public void onClickSns(View v) {
		// Only views tagged with a ShareAppType are forwarded; any other tag does nothing.
		if ( v.getTag() instanceof SharingUtils.ShareAppType) {
			getTopDetailView().onClickSns((SharingUtils.ShareAppType) v.getTag());
		}
	}

	public void onClickShare(View v) {
		getTopDetailView().onClickShareButton();
	}

	public void onClickLine(View v) {
		getTopDetailView().onClickLineButton(true);
	}


	/********************************** ShareModelProvider Interface **************************************/

	@Override
	public Bitmap getBitmap() {
		// Each ShareModelProvider method reads the top fragment's model, so sharing acts on the
		// visible sticker.
		return getTopDetailModel().stickerBitmap;
	}


	@Override
	public String getFilePath(boolean withWaterMark) {
		// withWaterMark selects the watermarked JPG path, otherwise the plain JPG path.
		return withWaterMark ? getTopDetailModel().stickerJpgWithWatermarkPath : getTopDetailModel().stickerJpgFilePath;
	}

	@Override
	public StickerModel getStickerModel() {
		return getTopDetailModel().stickerModel;
	}

}
