/*
 * Drives a settings screen hosted by an Activity whose content view must already be set, since
 * every view is looked up by id in the constructor. Construction binds press-feedback and click
 * listeners to each item, shows the installed version name, and requests notices. The notice
 * callback toggles the new-notice and new-version markers and caches the app info. That cached app
 * info later decides which dialog a tap on the version item opens. The slide animations stagger
 * the list's children, and the reverse one finishes the Activity when its fade ends, with
 * isAnimating reporting whether that fade is running.
 */
package com.linecorp.lineselfie.android.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.SettingsMainActivity;
import com.linecorp.lineselfie.android.activity.SettingsNotiLineActivity;
import com.linecorp.selfiecon.utils.AppUpdateChecker;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.SetAlphaHelper;
import com.linecorp.selfiecon.utils.device.DeviceUtils;
import com.linecorp.selfiecon.infra.line.LANHelper;
import com.linecorp.selfiecon.utils.SharingUtils;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.lineselfie.android.preference.BasicPreferenceImpl;

import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;

public class SettingsController {
	/**
	 * Delay in milliseconds added per row to each slide's start offset; with five rows the offsets
	 * are 0, 50, 100, 150 and 200.
	 */
	private static final int ANIMATION_INTERVAL = 50;
	private static final int ANIMATION_DURATION = 500;
	static final LogObject LOG = new LogObject("line-selfie");
	private static final String MARKET_PACKAGE_NAME = "com.android.vending";

	private Activity owner;
	/**
	 * Only the reverse animation's fade changes this, setting it true when the fade starts and
	 * false when it ends; the forward slide never touches it.
	 */
	private boolean animating;
	View newNoticeImage;
	View newVersionImage;
	TextView versionTextView;

	public SettingsController(final Activity owner) {
		this.owner = owner;
		this.animating = false;
		init();
	}

	public void onResume() {
		getNotice();
	}

	public boolean isAnimating() {
		return animating;
	}

	/**
	 * Tests whether the pointer's raw position falls inside the part of v reported by
	 * getGlobalVisibleRect, so a drag off the item can drop its pressed look.
	 */
	private boolean containsViewArea(View v, MotionEvent event) {
		Rect r = new Rect();
		v.getGlobalVisibleRect(r);

		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		return r.contains(x, y);
	}

	/**
	 * Gives items a pressed look: half alpha on down, full alpha on up or cancel, or once a move
	 * leaves the view's visible area.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getActionMasked();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				SetAlphaHelper.setAlpha(v, 0.5f);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!containsViewArea(v, event)) {
					SetAlphaHelper.setAlpha(v, 1.0f);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				SetAlphaHelper.setAlpha(v, 1.0f);
				break;
			}

			// Handing the event on to the view's own onTouchEvent keeps normal click handling, so
			// the click listener set beside this one still fires.
			return v.onTouchEvent(event);
		}
	};

	private void init() {
		setListeners(owner.findViewById(R.id.notice_item),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickNotice();
					}
				});

		setListeners(owner.findViewById(R.id.noti_line_item),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NStatHelper.sendEvent("set", "generalbutton");

						SettingsNotiLineActivity.startAcitivy(owner);
					}
				});

		setListeners(owner.findViewById(R.id.version_item),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickVersion();
					}
				});

		setListeners(owner.findViewById(R.id.appraisal_item),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickAppraisal();
					}
				});

		setListeners(owner.findViewById(R.id.termsofuse_item),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickTerms();
					}
				});

		setListeners(owner.findViewById(R.id.privacypolicy_item),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickPrivacy();
					}
				});

		setListeners(owner.findViewById(R.id.line_item),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickLine();
					}
				});

		setListeners(owner.findViewById(R.id.linecamera_item),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickLineCamera();
					}
				});

		// A tap on the outer layout acts as the back button; the cast requires the owner to be a
		// SettingsMainActivity.
		owner.findViewById(R.id.settings_layout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((SettingsMainActivity) owner).onBackPressed();
					}
				});

		// consumes clicks so they don't reach the closing layout behind it
		owner.findViewById(R.id.settings_item).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});

		newNoticeImage = owner.findViewById(R.id.settings_new_notice);
		newVersionImage = owner.findViewById(R.id.settings_new_version);
		versionTextView = (TextView) owner.findViewById(R.id.settings_version_text);
		
		String currentAppVersionName = DeviceUtils.getAppVersionName(owner, null);
		versionTextView.setText(currentAppVersionName);
		
		// The notice request starts here on creation and is repeated by onResume.
		getNotice();
	}

	private void setListeners(View v, View.OnClickListener clickListener) {
		v.setOnTouchListener(touchListener);
		v.setOnClickListener(clickListener);
	}

	/**
	 * Results arrive in lineNoticeCallback, which updates the marker views and appInfoData.
	 */
	public void getNotice() {
		LANHelper.getNotice(true, lineNoticeCallback);
	}
	
	/**
	 * Stays null until a successful callback carries app info. Nothing clears it afterwards, so a
	 * later failed request keeps the last value.
	 */
	private AppInfoData appInfoData = null;
	private LineNoticeCallback<UnifiedNotices> lineNoticeCallback = new LineNoticeCallback<UnifiedNotices>() {
		@Override
		public void onResult(boolean success, NoticeCallbackResult<UnifiedNotices> result) {
			// On a failed request nothing changes, and both markers keep their current visibility.
			if (success) {
				UnifiedNotices unifiedNotices = result.getData();

				if (unifiedNotices.newCountResult) {
					BoardNewCount newCount = unifiedNotices.newCount;
					int newCountNum = newCount.getNewCount();
					// A count of 3 shows the new-notice marker; a count of 0 or less hides it.
					if (newCountNum > 0){
						newNoticeImage.setVisibility(View.VISIBLE);
					}else{
						newNoticeImage.setVisibility(View.GONE);
					}
				}else{
					LOG.warn("LineNoticeCallback-newCountResult is false");
				}

				if (unifiedNotices.appInfoResult) {
					appInfoData = unifiedNotices.appInfo;
					// The same check runs again when the version item is tapped, against this
					// cached data.
					boolean hasNewVersion = AppUpdateChecker.checkUpdateNecessary(owner, appInfoData); 
					newVersionImage.setVisibility(hasNewVersion ? View.VISIBLE:View.GONE);
				} else {
					// The app-info error message is logged, and appInfoData and the version marker
					// are left as they were.
					LOG.warn("LineNoticeCallback-appInfoResult is false:" + unifiedNotices.appInfoError.getLocalizedMessage());
				}
			}
		}
	};
	
	private void showVersionUpdateDialog() {
		if (appInfoData != null) {
			// The alert text is formatted with the version string from the cached app info.
			String msg = String.format(owner.getString(R.string.alert_is_not_latest_version_do_you_want_update), appInfoData.version);

			CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(owner);
			builder.setMessage(msg)
			.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						Uri uri = Uri.parse(appInfoData.marketAppLink);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// The loop looks for com.android.vending among the activities that can
						// open the link. If it is found, the intent is pinned to that package so
						// the link opens there; otherwise the intent stays open to any handler.
						List<ResolveInfo> resInfo = owner.getPackageManager().queryIntentActivities(intent, 0);
						int resInfoCount = resInfo.size();
						for (int i = 0; i < resInfoCount; i++) {
							ResolveInfo resolveInfo = resInfo.get(i);
							if (resolveInfo.activityInfo.packageName != null && resolveInfo.activityInfo.packageName.equalsIgnoreCase(MARKET_PACKAGE_NAME)) {
								intent.setPackage(MARKET_PACKAGE_NAME);
								break;
							}
						}
						// NEW_TASK is added before the start. Any exception from parsing the link
						// or starting the activity is swallowed, so the dialog simply closes.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						owner.startActivity(intent);
					} catch (Exception e) {}
				}

			})
			.setNegativeButton(R.string.no, null)
			.show();
		}
	}
	
	private void showVersionNormalDialog() {
		if (appInfoData != null) {
			String msg = String.format(owner.getString(R.string.alert_is_latest_version), appInfoData.version);

			CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(owner);
			builder.setMessage(msg)
			.setPositiveButton(R.string.confirm, null)
			.show();
		}
	}
	
	/**
	 * Shown when no app info has arrived yet, for example before the first notice request has
	 * succeeded.
	 */
	private void showVersionFailDialog() {
		CustomAlertDialog.show(owner,
				R.string.alert_error_network_default,
				R.string.confirm, null);
	}

	// Starting animation parts
	public void startSettingsAnimation() {
		// Each child slides in from one parent-width to the left, started index times 50 ms later
		// than the first; four rows start at 0, 50, 100 and 150 ms.
		LinearLayout settingsList = (LinearLayout) owner.findViewById(R.id.settings_layout);
		int count = settingsList.getChildCount();
		for (int i = 0; i < count; i++) {
			startFromLeftAnimation(settingsList.getChildAt(i), i
					* ANIMATION_INTERVAL, -1.0f, 0.0f);
		}
	}

	/**
	 * Rows slide out to the left starting from the last one. With four rows, row 3 starts at 0 ms
	 * and row 0 at 150 ms. At the same time the whole list fades out over 500 ms.
	 */
	public void startReverseSettingsAnimation() {
		// animation of fade
		final LinearLayout settingsList = (LinearLayout) owner.findViewById(R.id.settings_layout);
		int count = settingsList.getChildCount();
		for (int i = 0; i < count; i++) {
			startFromLeftAnimation(settingsList.getChildAt(count - i - 1), i
					* ANIMATION_INTERVAL, 0.0f, -1.0f);
		}

		// This fade drives the exit: when it ends the list is hidden, animating is cleared and the
		// owner Activity is finished.
		AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
		alphaAnim.setDuration(500);
		alphaAnim.setInterpolator(new AccelerateInterpolator());
		settingsList.startAnimation(alphaAnim);
		alphaAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				animating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				settingsList.setVisibility(View.GONE);
				animating = false;
				owner.finish();
			}
		});
	}

	/**
	 * The X deltas are fractions of the parent's width, so -1.0f is one full width to the left; Y
	 * stays 0. Every slide lasts 500 ms and decelerates.
	 */
	private void startFromLeftAnimation(View settingsItem, long startTime, float fromXDelta, float toXDelta) {
		TranslateAnimation transAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromXDelta, // fromX
				Animation.RELATIVE_TO_PARENT, toXDelta, // toX
				Animation.RELATIVE_TO_PARENT, 0.0f, // fromY
				Animation.RELATIVE_TO_PARENT, 0.0f); // toY

		transAnimation.setDuration(ANIMATION_DURATION);
		transAnimation.setInterpolator(new DecelerateInterpolator());
		transAnimation.setStartOffset(startTime);
		settingsItem.startAnimation(transAnimation);
	}

	/**
	 * getPackageInfo throws when the package is not installed, and any exception is caught and
	 * leaves the result false. A true result also needs the returned package name to match appId
	 * exactly.
	 */
	private boolean isInstalledApp(String appId) {
		boolean isInstalled = false;
		try {
			PackageInfo info = owner.getApplicationContext().getPackageManager().getPackageInfo(appId, 0);
			isInstalled = info.packageName.equals(appId);
		} catch (Exception e) {
		}

		return isInstalled;
	}
	
	private void onClickNotice() {
		NStatHelper.sendEvent("set", "noticebutton");
		LANHelper.showBoard("notice");
	}

	private void onClickVersion() {
		NStatHelper.sendEvent("set", "versionbutton");

		// Needs app info from a successful notice callback; without it the network-error dialog is
		// shown instead.
		if (appInfoData != null) {
			boolean hasNewVersion = AppUpdateChecker.checkUpdateNecessary(owner, appInfoData);
			if (hasNewVersion) {
				// The available version is stored in preferences before the update dialog is
				// shown.
				BasicPreferenceImpl.instance().setLatestVersion(appInfoData.version);
				showVersionUpdateDialog();
			}else {
				showVersionNormalDialog();
			}
		}else{
			showVersionFailDialog();
		}
	}

	private void onClickAppraisal() {
		NStatHelper.sendEvent("set", "reviewbutton");
		SharingUtils.startMarketDetailActivity(owner, owner.getPackageName());
	}

	private void onClickTerms() {
		NStatHelper.sendEvent("set", "termbutton");
		SharingUtils.startBrowserWithUrl(owner, owner.getResources().getString(R.string.terms_of_use_url));
	}

	private void onClickPrivacy() {
		NStatHelper.sendEvent("set", "privacybutton");
		SharingUtils.startBrowserWithUrl(owner, owner.getResources().getString(R.string.privacy_policy_url));
	}

	private void onClickLine() {
		NStatHelper.sendEvent("set", "linebutton");

		// If LINE is installed, its launch intent is started; otherwise a dialog offers the market
		// page. The install and cancel choices are logged under "set_lni".
		final String appId = SharingUtils.ShareAppType.LINE_TIMELINE.packageName;
		if (isInstalledApp(appId)) {
			Intent linkIntent = owner.getPackageManager().getLaunchIntentForPackage(appId);
			owner.startActivity(linkIntent);
		} else {
			new CustomAlertDialog.Builder(owner)
				.setMessage(R.string.alert_do_you_want_to_install_LINE)
				.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NStatHelper.sendEvent("set_lni", "installbutton");
						SharingUtils.startMarketDetailActivity(owner, appId);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NStatHelper.sendEvent("set_lni", "cancelbutton");
					}
				})
				.show();
		}
	}
	
	private void onClickLineCamera() {
		NStatHelper.sendEvent("set", "linecamerabutton");

		// Follows the same pattern for LINE camera, with its own message and with choices logged
		// under "set_lcm".
		final String appId = SharingUtils.ShareAppType.LINE_CAMERA.packageName;
		if (isInstalledApp(appId)) {
			Intent linkIntent = owner.getPackageManager().getLaunchIntentForPackage(appId);
			owner.startActivity(linkIntent);
		} else {
			new CustomAlertDialog.Builder(owner)
				.setMessage(R.string.alert_do_you_want_to_install_LINE_camera)
				.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NStatHelper.sendEvent("set_lcm", "installbutton");
						SharingUtils.startMarketDetailActivity(owner, appId);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NStatHelper.sendEvent("set_lcm", "cancelbutton");
					}
				})
				.show();
		}
	}
}
