/*
 * Runs the screen for sharing an edited sticker, in one of two modes chosen by the intent's share
 * type. Type 0 logs in, loads friend info and shows an expandable friend list; a row either sends
 * the sticker as an image message or uploads it as the profile image. Type 1 shows a grid of share
 * targets. Both modes end in prepareBitmapsAndFiles, which renders the sticker bitmaps on a
 * background task and caches the full image to a file whose path later sends and shares read. A
 * send plays a thumbnail flight animation, makes an API call, then moves the row through timed
 * states, while search mode, edit-recent mode and the saved section-expansion flags share the
 * dimmed, isAnimating and lockSearchMode state.
 */
package com.linecorp.lineselfie.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.adapter.LineFriendListAdapter;
import com.linecorp.lineselfie.android.adapter.ShareGridAdapter;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.helper.AlertDialogHelper;
import com.linecorp.lineselfie.android.helper.BitmapRecycler;
import com.linecorp.lineselfie.android.helper.CustomAlertDialog;
import com.linecorp.lineselfie.android.helper.CustomToastHelper;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;
import com.linecorp.lineselfie.android.helper.ImageUtils;
import com.linecorp.lineselfie.android.helper.ScreenSizeHelper;
import com.linecorp.lineselfie.android.helper.SimpleProgressDialog;
import com.linecorp.lineselfie.android.helper.TouchHelper;
import com.linecorp.lineselfie.android.helper.utils.NetworkUtils;
import com.linecorp.lineselfie.android.helper.utils.SaveUtils;
import com.linecorp.lineselfie.android.helper.utils.SharingUtils;
import com.linecorp.lineselfie.android.line.LineInfoLoaderWithCacher;
import com.linecorp.lineselfie.android.line.LineSDKApi;
import com.linecorp.lineselfie.android.line.LineScheme;
import com.linecorp.lineselfie.android.line.SelfieServerApi;
import com.linecorp.lineselfie.android.line.model.LineInfo;
import com.linecorp.lineselfie.android.line.model.LineLoginInfo;
import com.linecorp.lineselfie.android.line.model.LineProfile;
import com.linecorp.lineselfie.android.line.model.LineUser;
import com.linecorp.lineselfie.android.line.net.ApiResult;
import com.linecorp.lineselfie.android.line.net.ErrorType;
import com.linecorp.lineselfie.android.model.LineFriendListContainer;
import com.linecorp.lineselfie.android.model.SendState;
import com.linecorp.lineselfie.android.nstat.NStatHelper;
import com.linecorp.lineselfie.android.preference.SendToLinePreference;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;
import com.linecorp.lineselfie.android.widget.AnimationButton;
import com.linecorp.lineselfie.android.widget.BackKeyDetectableEditText;
import com.linecorp.lineselfie.android.widget.ScrollLockExpandableListView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.PlatformUtils;

public class CommonShareController {
    private static final LogObject LOG = new LogObject("shareController");
    /**
     * Set to true on the RESULT_CANCELED intent when login is cancelled or fails, before the
     * activity finishes.
     */
    public static final String PARAM_IS_LOGIN_FAILED = "paramIsLoginFailed";

    /**
     * Length of the thumbnail's flight toward a list row; the whole animation set uses this value.
     */
    private static final long TOP_THUMB_ANIMATION_DURATION = 300;
    /**
     * Used both for the thumbnail fade-in after saving and as the progress wheel's start offset,
     * so the wheel starts turning when a 300 ms flight ends.
     */
    private static final long THUMB_ANIMATION_DURATION = 300;
    /**
     * How long a row shows the sent state before switching to done.
     */
    private static final long SEND_SENT_DELAY = 3000;
    /**
     * How long a row shows the failed-progress state before switching to failed-done; shorter than
     * the success delay.
     */
    private static final long SEND_FAIL_PROGRESS_DELAY = 1000;

    /**
     * Stat area code for friend-list events; the share grid's close tap logs under "shr" instead.
     */
    private static final String NCLICK_AREA_CODE_LIN = "lin";

    /**
     * Read from the intent with -1 as the default; initByShareType sets up neither mode for -1 or
     * any value other than 0 and 1.
     */
    public int shareType;

    /**
     * Built only after the bitmaps are ready, so it stays null until then; sendImageMessage treats
     * null as a temporary error.
     */
    private SelfieServerApi serverApi;
    /**
     * Number of sends in flight. sendAction raises it and completion or an early exit lowers it;
     * the edit button refuses to toggle while it is above zero.
     */
    private volatile int sendCount;

    /**
     * Send states restored from the saved-instance bundle; initListView applies a copy each time a
     * list is built.
     */
    private Map<String, SendState> savedStateMap;
    private Activity owner;
    private LineSDKApi lineSdkApi;

    /**
     * Remembered expansion of the profile, recent, group and user sections. They are read once
     * from preferences, captured on entering search or edit-recent mode, and re-applied on
     * leaving.
     */
    private boolean profileExpanded = true;
    private boolean recentExpanded = true;
    private boolean groupExpanded = true;
    private boolean userExpanded = true;

    private LineFriendListAdapter listAdapter;
    private ShareGridAdapter gridAdapter;

    private ScrollLockExpandableListView listView;
    private CustomAlertDialog.Builder builder;
    private LineFriendListContainer listContainer;
    private SendToLinePreference preference;

    private View commonShareView;
    private View noResultView;

    private TextView midTextView;
    private ImageView thumbView;
    private StickerInfo stickerInfo;

    private BackKeyDetectableEditText searchEditText;
    private AnimationButton searchButton;

    private InputMethodManager imm;
    /**
     * True while the search dim overlay is up; list touches then end search instead of scrolling,
     * and send taps only end search.
     */
    private boolean dimmed = false;
    /**
     * True from the moment a send is confirmed until its flight animation ends; it blocks new
     * sends and the edit toggle.
     */
    private boolean isAnimating = false;

    /**
     * Path of the cached full image, assigned from saveCache; share targets, profile upload and
     * contact-profile changes all read it.
     */
    private String filePath;

    /**
     * The full image gets the watermark in share mode and is the one saved to file; the trimmed
     * copy feeds the server API; the rounded thumbnail is shown at the top. All three are recycled
     * in onDestroy.
     */
    private Bitmap stickerFullBitmap;
    private Bitmap stickerTrimmedBitmap;
    private Bitmap stickerThumbBitmap;

    /**
     * Used after an error that calls for a server check, to probe the profile again. Only a
     * failure that needs relogin shows an alert; a successful load is ignored.
     */
    private LineInfoLoaderWithCacher.OnProfileLoadCompletedListener profileCheckListener = new LineInfoLoaderWithCacher.OnProfileLoadCompletedListener() {
        @Override
        public void onLoadFailed(ErrorType errorType) {
            LOG.debug("errorType = " + errorType + ", id = " + errorType.errorMsgId);

            if (ErrorType.needToReLogin(errorType)) {
                showCustomAlertDialog(errorType.errorMsgId);
            }
        }

        @Override
        public void onLoadCompleted(LineProfile profile) {
        }
    };

    /**
     * Every field used by init is assigned first: preference, imm, lineSdkApi, listContainer and
     * builder are all touched by the listeners or load paths that init sets up. The saved map is
     * an unchecked cast of whatever the bundle holds under its key.
     */
    public CommonShareController(Activity owner, Bundle savedInstanceState) {
        this.owner = owner;
        shareType = owner.getIntent().getIntExtra("paramShareType", -1);
        stickerInfo = (StickerInfo) owner.getIntent().getParcelableExtra("paramStickerInfo");

        preference = new SendToLinePreference(owner);
        imm = (InputMethodManager) owner.getSystemService(Context.INPUT_METHOD_SERVICE);

        lineSdkApi = new LineSDKApi(owner);
        listContainer = new LineFriendListContainer(owner.getResources());
        builder = new CustomAlertDialog.Builder(owner);

        if (savedInstanceState != null) {
            savedStateMap = (Map<String, SendState>) savedInstanceState.getSerializable("paramSendToLineStatemap");
        }

        init();
    }

    /**
     * gridAdapter is only created in share mode, so this refresh runs only there; it updates which
     * target icons are available and turns SharingUtils clicks back on.
     */
    public void onResume() {
        if (gridAdapter != null) {
            gridAdapter.updateAvailableIcons();
            SharingUtils.setClickable(true);
        }
    }

    /**
     * Expansion flags and the recent list are saved only in send mode. Bitmaps are recycled in
     * both modes.
     */
    public void onDestroy() {
        if (shareType == 0) {
            savePreferences();
        }
        recycleBitmaps();
    }

    /**
     * Returns true when back was consumed. Search mode is left first, then edit-recent mode;
     * otherwise false lets the activity handle back as usual.
     */
    public boolean onBackPressed() {
        boolean result = true;

        if (getSearchMode()) {
            NStatHelper.sendEvent(NCLICK_AREA_CODE_LIN, "searchhwbackkey");
            onClickSearchExitButton();
        } else if (listContainer.isEditRecentMode()) {
            setEditRecentMode(false);
        } else {
            result = false;
        }

        return result;
    }

    private void recycleBitmaps() {
        BitmapRecycler.recycleSafely(stickerThumbBitmap);
        BitmapRecycler.recycleSafely(stickerTrimmedBitmap);
        BitmapRecycler.recycleSafely(stickerFullBitmap);
    }

    /**
     * Views must be found before the text listeners are attached and before initByShareType uses
     * commonShareView, midTextView and searchButton.
     */
    private void init() {
        initViews();
        setEditTextListener();
        initByShareType();
    }

    /**
     * Looks up the shared views and wires the retry button and the close taps. The search button
     * starts disabled here and is enabled only once initListView has built a non-empty list.
     */
    private void initViews() {
        commonShareView = owner.findViewById(R.id.common_share_layout);
        thumbView = (ImageView) owner.findViewById(R.id.common_share_top_thumb_view);

        searchButton = (AnimationButton) owner.findViewById(R.id.common_share_search_btn);

        midTextView = (TextView) owner.findViewById(R.id.common_share_mid_text_view);

        listView = (ScrollLockExpandableListView) owner.findViewById(R.id.common_share_expandablelistview);
        noResultView = owner.findViewById(R.id.common_share_no_result_view);
        searchEditText = (BackKeyDetectableEditText) owner.findViewById(R.id.common_share_search_edittext);
        setSearchButtonState(false);

        owner.findViewById(R.id.common_share_retry_connection_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retrying goes through the whole load path again, including the network
                        // check and, when online, login.
                        loadLineInfo();
                    }
                }
        );

        // The thumbnail and the top area both act as close, logging the tap under the area code of
        // the current mode.
        View.OnClickListener topClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isSendToLine = (shareType == 0);

                NStatHelper.sendEvent(isSendToLine ? NCLICK_AREA_CODE_LIN : "shr", "exittap");
                owner.finish();
            }
        };

        thumbView.setOnClickListener(topClickListener);
        owner.findViewById(R.id.common_share_top_layout).setOnClickListener(topClickListener);
    }

    /**
     * Builds the sticker bitmaps off the UI thread, clears the share cache folder, then saves the
     * full image there. A progress dialog stays up until the save completes; if preparing fails,
     * it is closed and nothing is saved.
     */
    private void prepareBitmapsAndFiles() {
        // The dialog is shown on the calling thread before the task starts and is dismissed on
        // every exit path of onResult or the save listener.
        final StickerMaker stickerMaker = new StickerMaker();
        final SimpleProgressDialog simpleProgDialog = new SimpleProgressDialog(owner);

        simpleProgDialog.show();

        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            static final String EXTERNAL_FILES_DIR_EXCEPTION = "External File Directory returns null";

            File externalFilesDir;
            String path;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                // The edited full-size image comes first; the thumbnail and trimmed copy are both
                // derived from it.
                stickerFullBitmap = stickerMaker.makeEditedImage(owner, stickerInfo, false, false);

                // The rounded thumbnail is sized from the screen width.
                stickerThumbBitmap = stickerMaker.makeRoundedThumbFromEditedImage(
                        stickerFullBitmap,
                        owner,
                        ScreenSizeHelper.getScreenSize(owner).width,
                        stickerInfo
                );
                // The trimmed copy is taken before the watermark and background are drawn, so it
                // gets the background but never the watermark.
                stickerTrimmedBitmap = ImageUtils.createTrimmedBitmapForSend(stickerFullBitmap);

                // Only share mode draws the watermark, and only on the full image that is saved
                // and handed to other apps.
                if (shareType == 1) {
                    stickerMaker.drawWaterMark(new Canvas(stickerFullBitmap));
                }

                // Drawn after the watermark, on both the full image and the trimmed copy.
                stickerMaker.drawBackground(new Canvas(stickerFullBitmap));
                stickerMaker.drawBackground(new Canvas(stickerTrimmedBitmap));

                externalFilesDir = PlatformUtils.getExternalFilesDir();
                // A null directory aborts with this marked message, so onResult can show the
                // save-failed text instead of the generic error.
                if (externalFilesDir == null) {
                    throw new Exception(EXTERNAL_FILES_DIR_EXCEPTION);
                }

                // Images go into a "share" folder under the external files directory; mkdirs on
                // the .nomedia path also creates that folder.
                path = externalFilesDir.getPath() + "/share";
                String nomediaFolderPath = path + "/.nomedia";

                File nomediaFolder = new File(nomediaFolderPath);
                nomediaFolder.mkdirs();

                File imageFolder = new File(path);
                // listFiles gives null when the path is not a readable directory, and the clearing
                // loop is then skipped.
                File[] files = imageFolder.listFiles();

                // Entries already in the share folder are deleted before the new image is saved.
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }

                return true;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                // A marked exception maps to the save-failed message; any other exception or a
                // false result maps to the temporary error. Each of these dialogs finishes the
                // activity when confirmed.
                if (exception != null) {
                    if (exception.getMessage() == EXTERNAL_FILES_DIR_EXCEPTION) {
                        onInitFailed(R.string.resource_bitmap_save_failed);
                    } else {
                        onInitFailed(R.string.temporary_error);
                    }
                } else if (!result) {
                    onInitFailed(R.string.temporary_error);
                }

                // On failure the progress dialog closes and no server API, file or thumbnail is
                // created.
                if (exception != null || !result) {
                    AlertDialogHelper.dismissDialogSafely(simpleProgDialog);
                    return;
                }

                // Built from the trimmed copy, which is the image the server API sends as a
                // message.
                serverApi = new SelfieServerApi(stickerTrimmedBitmap, stickerInfo.getId());

                // The file is named after the sticker id; filePath takes saveCache's return value,
                // while the listener reports whether writing succeeded.
                filePath = new SaveUtils(owner).saveCache(stickerFullBitmap, path, stickerInfo.getJsonInfo().stickerId, new SaveUtils.OnSaveCompletedListener() {
                    @Override
                    public void onSaveCompleted(boolean result) {
                        // A failed write still falls through: the error dialog is shown, yet the
                        // thumbnail fades in behind it until the user confirms and the activity
                        // finishes.
                        if (!result) {
                            onInitFailed(R.string.resource_bitmap_save_failed);
                        }

                        AlertDialogHelper.dismissDialogSafely(simpleProgDialog);
                        thumbView.setImageBitmap(stickerThumbBitmap);

                        AlphaAnimation animation = new AlphaAnimation(0, 1);
                        animation.setDuration(THUMB_ANIMATION_DURATION);

                        thumbView.setVisibility(View.VISIBLE);
                        thumbView.startAnimation(animation);
                    }
                });
            }
        }).execute();
    }

    /**
     * Modal with a single confirm button that finishes the activity; used for preparation failures
     * and for a send attempted with no server API.
     */
    private void onInitFailed(int resId) {
        CustomAlertDialog.show(owner, resId, R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                owner.finish();
            }
        });
    }

    /**
     * In send mode commonShareView stays hidden until the offline path or a successful login shows
     * it; share mode shows it at once.
     */
    private void initByShareType() {
        if (shareType == 0) {
            initSendToLine();
        } else if (shareType == 1) {
            commonShareView.setVisibility(View.VISIBLE);
            initShare();
        }
    }

    private void initSendToLine() {
        owner.findViewById(R.id.common_share_no_connection_view).setVisibility(View.GONE);
        // The retry button gets dim feedback on touch; its click handler was set in initViews.
        owner.findViewById(R.id.common_share_retry_connection_button).setOnTouchListener(TouchHelper.dimTouchListener);
        loadLineInfo();
    }

    /**
     * The offline branch works from cached friend info only: callbacks not marked as cached are
     * ignored. An empty cache shows the no-connection view, while a non-empty one shows a network
     * alert and builds the list. The online branch logs in first and then loads fresh info. In
     * both branches, bitmap preparation starts only from a cached-data callback.
     */
    private void loadLineInfo() {
        final View noConnectionView = owner.findViewById(R.id.common_share_no_connection_view);
        if (!NetworkUtils.isNetworkConnected()) {
            commonShareView.setVisibility(View.VISIBLE);

            lineSdkApi.loadLineInfo(new LineInfoLoaderWithCacher.OnLoadCompletedListener() {
                @Override
                public void onLoadCompleted(LineInfo lineInfo, boolean isCachedDate) {
                    if (isCachedDate) {
                        // Inside the cached branch the extra isCachedDate test is always true, so
                        // only emptiness decides. Bitmaps are still prepared with an empty cache,
                        // so the thumbnail appears above the no-connection view.
                        if (lineInfo.isEmpty() && isCachedDate) {
                            prepareBitmapsAndFiles();
                            noConnectionView.setVisibility(View.VISIBLE);
                        } else {
                            builder.setMessage(R.string.alert_error_network_not_connected).setPositiveButton(R.string.confirm, null).show();

                            initListView(lineInfo, isCachedDate);
                            prepareBitmapsAndFiles();
                        }
                    }
                }

                @Override
                public void onLoadFailed(ErrorType profileErrorType, ErrorType friendsErrorType) {
                    // Only errors that call for a server check lead to a profile probe; other load
                    // failures leave the screen as it is.
                    if (ErrorType.needToCheckServer(profileErrorType) || ErrorType.needToCheckServer(friendsErrorType)) {
                        lineSdkApi.loadProfileChekOnly(profileCheckListener);
                    }
                }
            });
        } else {
            noConnectionView.setVisibility(View.INVISIBLE);

            lineSdkApi.login(new LineSDKApi.LineSdkApiListener() {
                @Override
                public void onCompleted(ApiResult result) {
                    LOG.debug("login:resultType = " + result.resultType);

                    // Both a cancel and a failure log out and return RESULT_CANCELED with the
                    // login-failed flag; only a cancel is logged to stats.
                    if (result.resultType == ApiResult.ResultType.CANCELLED || result.resultType == ApiResult.ResultType.FAILED) {
                        if(result.resultType == ApiResult.ResultType.CANCELLED) {
                            NStatHelper.sendEvent("las", "lineauthcancel");
                        }
                        lineSdkApi.logout();

                        Intent intent = new Intent();
                        intent.putExtra(PARAM_IS_LOGIN_FAILED, true);
                        owner.setResult(Activity.RESULT_CANCELED, intent);
                        owner.finish();
                    } else {
                        NStatHelper.sendEvent("las", "lineauthsuccess");

                        // The login callback may not run on the UI thread, so showing the view and
                        // starting the load are posted there.
                        owner.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                commonShareView.setVisibility(View.VISIBLE);
                                lineSdkApi.loadLineInfo(new LineInfoLoaderWithCacher.OnLoadCompletedListener() {
                                    @Override
                                    public void onLoadCompleted(LineInfo lineInfo, boolean isCachedDate) {
                                        // Every load callback rebuilds the list, cached or fresh,
                                        // but only the cached one starts bitmap preparation, so it
                                        // runs at most once per successful login.
                                        initListView(lineInfo, isCachedDate);
                                        if (isCachedDate) {
                                            prepareBitmapsAndFiles();
                                        }
                                    }

                                    // A failed load after login is ignored; whatever the cached
                                    // callback built stays on screen.
                                    @Override
                                    public void onLoadFailed(ErrorType profileErrorType, ErrorType friendsErrorType) {
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * An empty LineInfo leaves the list hidden and the adapter null, so the send-mode text watcher
     * does nothing. Otherwise it restores send states, builds the adapter and wires the send, edit
     * and header clicks. It then hooks group-click and touch handling, reads stored preferences on
     * the first call and applies the initial expansion.
     */
    private void initListView(final LineInfo lineInfo, boolean isCachedData) {
        if (!lineInfo.isEmpty()) {
            listContainer.setLineInfo(lineInfo);
            if (savedStateMap != null) {
                setStateMap(savedStateMap);
            }

            listAdapter = new LineFriendListAdapter(owner, listContainer);
            listAdapter.setOnEditClickListener(onEditClickListener);
            // The same row button deletes from the recent section in edit-recent mode and sends
            // otherwise.
            listAdapter.setOnClickSendButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);

                    if (listContainer.isEditRecentMode()) {
                        onClickDeleteRecent(view);
                    } else {
                        onClickSend(view);
                    }
                }
            });

            // Headers toggle through this listener rather than the list's own group click, which
            // is blocked in search and edit modes.
            listAdapter.setOnClickHeaderListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LineFriendListAdapter.GroupViewHolder holder = (LineFriendListAdapter.GroupViewHolder) view.getTag();
                    int groupPosition = holder.groupPosition;
                    if (listView.isGroupExpanded(groupPosition)) {
                        listView.collapseGroup(groupPosition);
                    } else {
                        listView.expandGroup(groupPosition);
                    }
                }
            });

            listView.setAdapter(listAdapter);
            listView.setVisibility(View.VISIBLE);

            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                    // Returning true consumes the click, so headers can't be collapsed while
                    // searching or editing recents.
                    return (listContainer.state.searchMode || listContainer.isEditRecentMode()) ? true : false;
                }
            });

            // Without dimming, the list takes focus (pulling it away from the search field) and
            // the touch passes through. While dimmed, every touch is consumed and lifting the
            // finger ends search.
            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    boolean result = true;

                    if (!dimmed) {
                        view.requestFocus();
                        result = false;
                    } else {
                        int action = event.getActionMasked();
                        if (action == MotionEvent.ACTION_UP) {
                            onClickSearchExitButton();
                        }
                    }

                    return result;
                }
            });

            // loadPreferences sets valid to false the first time it reads, so the test below
            // passes whenever the list is not in search mode. Each rebuild outside search
            // re-applies the remembered expansion and enables search.
            loadPreferences();

            if (!listContainer.state.searchMode && !valid) {
                expandGroups(profileExpanded, recentExpanded, groupExpanded, userExpanded);
                setSearchButtonState(true);
            }

            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Icon 01 marks the enabled state and icon 04 the disabled one; the call is skipped when the
     * layout has no search button.
     */
    private void setSearchButtonState(boolean state) {
        if (searchButton != null) {
            searchButton.setImageResource(state ? R.drawable.line_search_icon_01 : R.drawable.line_search_icon_04);
            searchButton.setEnabled(state);
        }
    }

    /**
     * Share mode swaps the title, hides search and shows the grid, then prepares the image file
     * that grid taps share.
     */
    private void initShare() {
        GridView gridView = (GridView) owner.findViewById(R.id.common_share_gridview);

        midTextView.setText(owner.getResources().getString(R.string.share_title));
        searchButton.setVisibility(View.GONE);

        gridAdapter = new ShareGridAdapter(owner);
        gridView.setAdapter(gridAdapter);

        gridAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
                // The target app type comes from the tapped cell's holder; the shared file is
                // whatever filePath holds at tap time.
                SharingUtils.shareWithAppType(owner, filePath, ((ShareGridAdapter.ViewHolder) v.getTag()).appType, stickerInfo, "shr");
            }
        });

        gridView.setVisibility(View.VISIBLE);

        prepareBitmapsAndFiles();
    }

    /**
     * Wires the search field: text changes filter the list, back ends a dimmed search, and focus
     * shows or hides the soft keyboard.
     */
    private void setEditTextListener() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs only in send mode once an adapter exists; before that, typing has no effect
                // on the list.
                if (shareType != 1 && listAdapter != null) {
                    boolean hasItem = listContainer.onTextChanged(s);

                    // With matches, groups 0 and 1 are opened; with none, the no-result view is
                    // shown over the list.
                    if (hasItem) {
                        noResultView.setVisibility(View.GONE);
                        listView.expandGroup(0);
                        listView.expandGroup(1);
                    } else {
                        noResultView.setVisibility(View.VISIBLE);
                    }

                    // The clear button shows icon 03 and is disabled for an empty query, and shows
                    // icon 01 and is enabled otherwise.
                    boolean isEmpty = s.length() == 0;
                    int resId = isEmpty ? R.drawable.line_search_x_03 : R.drawable.line_search_x_01;

                    AnimationButton button = (AnimationButton) owner.findViewById(R.id.common_share_search_x_button);
                    button.setImageResource(resId);
                    button.setEnabled(!isEmpty);

                    // The dim overlay stays while the query is empty and is removed once text is
                    // typed, so results become scrollable and tappable.
                    setSearchModeDim(isEmpty);
                    listAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchEditText.setOnEditTextBackKeyListener(new BackKeyDetectableEditText.OnEditTextBackKeyListener() {
            @Override
            public void onPressedBackKey() {
                // Back only ends search while the overlay is up; with a typed query the field
                // handles back itself.
                if (dimmed) {
                    NStatHelper.sendEvent(NCLICK_AREA_CODE_LIN, "searchhwbackkey");
                    onClickSearchExitButton();
                }
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                // The keyboard follows focus, so requestFocus and clearFocus calls elsewhere open
                // and close it.
                if (focused) {
                    imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * The row holder is read from the button's parent layout tag. Edit-recent mode ends only when
     * the removal succeeds, but the list is refreshed either way.
     */
    private void onClickDeleteRecent(View view) {
        NStatHelper.sendEvent(NCLICK_AREA_CODE_LIN, "recentsdeletebutton");

        View itemLayoutView = (View) view.getParent();
        LineFriendListAdapter.ChildViewHolder holder = (LineFriendListAdapter.ChildViewHolder) itemLayoutView.getTag();

        if (listContainer.removeFromRecent(holder)) {
            CustomToastHelper.showCheckToast(R.string.gallery_complete_delete_photo);
            setEditRecentMode(false);
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * While dimmed, a tap only ends search; while a flight is running it is ignored. A user
     * already at SUCCESS_DONE opens the app screen instead of sending again. A group target asks
     * for confirmation, and isAnimating is set before the animation starts so repeated taps are
     * dropped.
     */
    private void onClickSend(View view) {
        if (dimmed) {
            onClickSearchExitButton();
        } else if (!isAnimating) {
            // When the app is not installed its store page opens, and the send still goes on.
            if (!SharingUtils.ShareAppType.LINE_TIMELINE.isInstalledApp(owner)) {
                SharingUtils.startMarketDetailActivity(owner, SharingUtils.ShareAppType.LINE_TIMELINE.packageName);
            }

            View itemLayoutView = (View) view.getParent();
            LineFriendListAdapter.ChildViewHolder tempHolder = (LineFriendListAdapter.ChildViewHolder) itemLayoutView.getTag();
            // The fresh holder snapshots positions, image view and the current model state, so
            // later steps keep addressing the same entry even if the row's tag holder is rebound.
            final LineFriendListAdapter.ChildViewHolder holder = listAdapter.new ChildViewHolder();
            holder.childPosition = tempHolder.childPosition;
            holder.groupPosition = tempHolder.groupPosition;
            holder.imageView = tempHolder.imageView;
            holder.modelState = listContainer.state.getState();

            if (listContainer.getState((LineUser) listContainer.getList(holder.groupPosition).get(holder.childPosition)) == SendState.SUCCESS_DONE) {
                sendActionAfterDone(holder);
            } else {
                LineUser lineUser = listContainer.getLineUser(holder.groupPosition, holder.childPosition, holder.modelState);

                if (lineUser.isGroup) {
                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(owner);
                    builder.setMessage(owner.getResources().getString(R.string.alert_share_line_send_group, listContainer.getLineUser(holder.groupPosition, holder.childPosition, holder.modelState).name))
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    isAnimating = true;
                                    startSendAnimation(holder);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                } else {
                    isAnimating = true;
                    startSendAnimation(holder);
                }
            }
        }
    }

    /**
     * A row in the profile section opens the profile screen and any other row opens chat, through
     * LineScheme; no user id is passed.
     */
    private void sendActionAfterDone(LineFriendListAdapter.ChildViewHolder holder) {
        boolean isProfile = listContainer.isProfileGroup(holder.groupPosition);
        NStatHelper.sendEvent(NCLICK_AREA_CODE_LIN, isProfile ? "gotolineprofile" : "gotolinechat");
        LineScheme.startActivity(owner, isProfile ? "line://nv/profile/" : "line://nv/chat/");
    }

    /**
     * Counts the send, marks the row as in progress, then branches on the section kind: index 0
     * (profile) uploads the image as the profile picture, and any other section sends it as an
     * image message.
     */
    private void sendAction(LineFriendListAdapter.ChildViewHolder holder) {
        sendCount++;

        switch (listContainer.state.getIndex(holder.groupPosition)) {
            case 0: {
                updateState(holder, SendState.SUCCESS_PROGRESS);
                uploadProfile(holder);
                break;
            }
            default: {
                LineUser lineUser = listContainer.getLineUser(holder.groupPosition, holder.childPosition, holder.modelState);

                updateState(holder, SendState.SUCCESS_PROGRESS);
                sendImageMessage(holder);
                break;
            }
        }
    }

    /**
     * API callbacks may arrive off the UI thread, so the dialog is posted through runOnUiThread.
     */
    private void showCustomAlertDialog(final int errorMsgId) {
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = owner.getResources().getString(errorMsgId);
                CustomAlertDialog.show(owner, message, R.string.confirm);
            }
        });
    }

    /**
     * Logs the send with the sticker id. Without login info it starts a login and reports the send
     * as failed at once. A null server API releases the count and shows the finishing error
     * dialog. Otherwise the server result always completes the row; a failure then probes the
     * profile, asks for relogin or shows a toast, depending on the error type.
     */
    private void sendImageMessage(final LineFriendListAdapter.ChildViewHolder holder) {
        NStatHelper.sendEvent(NCLICK_AREA_CODE_LIN, "sendbutton", stickerInfo.getJsonInfo().stickerId);

        final LineUser lineUser = listContainer.getLineUser(holder.groupPosition, holder.childPosition, holder.modelState);
        LineLoginInfo loginInfo = lineSdkApi.getLineLoginInfo();

        if (loginInfo == null) {
            lineSdkApi.login();
            onCompleteSendToLine(holder, lineUser.mid, false);
        } else {
            if (serverApi == null) {
                sendCount--;
                onInitFailed(R.string.temporary_error);
                return;
            }

            serverApi.sendImageMessage(loginInfo, lineUser, new SelfieServerApi.OnCompleteListener() {
                @Override
                public void onCompleted(ApiResult result) {
                    onCompleteSendToLine(holder, lineUser.mid, result.isSuccess());

                    if (!result.isSuccess()) {
                        ErrorType errorType = result.errorType;
                        LOG.debug("sendImageMessage:errorType = " + errorType);

                        if (ErrorType.needToCheckServer(errorType)) {
                            lineSdkApi.loadProfileChekOnly(profileCheckListener);
                        } else if (ErrorType.needToReLogin(errorType)) {
                            showCustomAlertDialog(errorType.errorMsgId);
                        } else {
                            CustomToastHelper.showNotifyToast(errorType.errorMsgId);
                        }
                    }
                }
            });
        }
    }

    /**
     * Needs the cached image file on disk, and without it the row fails at once. Missing login
     * info starts a login and fails the row. A failed upload fails the row and shows an alert or
     * toast. A successful one reloads the profile, refreshes it in the container when present, and
     * then completes the row as successful.
     */
    private void uploadProfile(final LineFriendListAdapter.ChildViewHolder holder) {
        NStatHelper.sendEvent(NCLICK_AREA_CODE_LIN, "profileupdatebutton", stickerInfo.getJsonInfo().stickerId);
        final LineUser lineUser = listContainer.getLineUser(holder.groupPosition, holder.childPosition, holder.modelState);

        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            LineLoginInfo loginInfo = lineSdkApi.getLineLoginInfo();

            if (loginInfo == null) {
                lineSdkApi.login();
                onCompleteSendToLine(holder, lineUser.mid, false);
            } else {
                lineSdkApi.uploadProfileImage(filePath, new LineSDKApi.LineSdkApiListener() {
                    @Override
                    public void onCompleted(final ApiResult result) {
                        if (!result.isSuccess()) {
                            onCompleteSendToLine(holder, lineUser.mid, result.isSuccess());

                            if (ErrorType.needToReLogin(result.errorType)) {
                                showCustomAlertDialog(result.errorType.errorMsgId);
                            } else {
                                CustomToastHelper.showNotifyToast(result.errorType.errorMsgId);
                            }
                        } else {
                            lineSdkApi.loadProfile(new LineInfoLoaderWithCacher.OnProfileLoadCompletedListener() {
                                @Override
                                public void onLoadCompleted(LineProfile profile) {
                                    if (profile != null) {
                                        listContainer.updateProfile(profile);
                                    }

                                    onCompleteSendToLine(holder, lineUser.mid, result.isSuccess());
                                }

                                @Override
                                public void onLoadFailed(ErrorType errorType) {
                                    sendCount--;
                                }
                            }, true);
                        }
                    }
                });
            }
        } else {
            onCompleteSendToLine(holder, lineUser.mid, false);
        }
    }

    /**
     * Used after the recent section is inserted, going from 3 groups to 4. For example, if group
     * was expanded at position 1 and user collapsed at 2, this expands 2, collapses 3 and opens
     * recent at 1. Returns the user-section call's result, which the caller ignores.
     */
    private boolean updateGroupExpansion(boolean groupIsExpanded, boolean userIsExpanded) {
        boolean result = false;

        if (groupIsExpanded) {
            listView.expandGroup(2);
        } else {
            listView.collapseGroup(2);
        }

        if (userIsExpanded) {
            result = listView.expandGroup(3);
        } else {
            result = listView.collapseGroup(3);
        }

        listView.expandGroup(1);
        return result;
    }

    /**
     * Addresses the row by position within the holder's model state; used while the list layout is
     * unchanged.
     */
    private void updateState(LineFriendListAdapter.ChildViewHolder holder, SendState state) {
        listContainer.updateItemState(holder.groupPosition, holder.childPosition, state, holder.modelState);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Addresses the row by user id, because positions can shift once a success inserts the recent
     * section.
     */
    private void updateState(String mid, SendState state) {
        listContainer.updateItemState(mid, state);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Success goes SUCCESS_SENT and then SUCCESS_DONE after 3000 ms; failure goes FAIL_PROGRESS
     * and then FAIL_DONE after 1000 ms. A successful send outside the profile section also adds
     * the user to the recent section. Both state changes are posted to the UI thread because this
     * can run from an API callback.
     */
    private void onCompleteSendToLine(final LineFriendListAdapter.ChildViewHolder holder, final String mid, boolean isSuccess) {
        final SendState firstState =  isSuccess ? SendState.SUCCESS_SENT : SendState.FAIL_PROGRESS;
        final SendState lastState = isSuccess ? SendState.SUCCESS_DONE : SendState.FAIL_DONE;
        long delay = isSuccess ? SEND_SENT_DELAY : SEND_FAIL_PROGRESS_DELAY;

        // The section kind is read from the model state captured at tap time, not the current one.
        int currentGroupIndex = holder.modelState.getIndex(holder.groupPosition);

        sendCount--;

        if (isSuccess && currentGroupIndex != 0) {
            // Three groups means no recent section yet; their expansion is read at positions 1 and
            // 2, where group and user sit before the insert.
            if (listAdapter.getGroupCount() == 3) {
                boolean userIsExpanded = listView.isGroupExpanded(2);
                boolean groupIsExpanded = listView.isGroupExpanded(1);

                listContainer.addToRecent(mid);
                listContainer.setModelState(LineFriendListContainer.ModelState.NORMAL);
                // the recent group is inserted, so the group and user headers shift down by one
                updateGroupExpansion(groupIsExpanded, userIsExpanded);
            } else {
                listContainer.addToRecent(holder);
            }
        }

        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateState(mid, firstState);
            }
        });

        // Each completion makes its own daemon Timer, so a pending change never keeps the process
        // alive and sends finishing close together don't wait on each other.
        Timer timer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                owner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateState(mid, lastState);
                    }
                });
            }
        };

        timer.schedule(task, delay);
    }

    /**
     * Flies the top thumbnail onto the target row's avatar, then starts the real send when the
     * flight ends. Search stays locked and the list disabled for the flight. The flag is cleared
     * when the animation ends, which also sets the row's view to progress, calls sendAction and
     * re-enables input.
     */
    private void startSendAnimation(final LineFriendListAdapter.ChildViewHolder holder) {
        lockSearchMode = true;
        Rect fromRect = new Rect();
        Rect toRect = new Rect();

        ImageView profileView = holder.imageView;
        thumbView.getGlobalVisibleRect(fromRect);
        profileView.getGlobalVisibleRect(toRect);

        // A row clipped by the list edge has a shorter visible rect, so it is extended to full
        // height. Rows whose visible top is below 75% of screen height grow downward; others grow
        // upward. For example, on a 1920 px screen a 150 px row visible from 1800 has top above
        // 1440, so bottom becomes 1950.
        if (toRect.height() < profileView.getHeight()) {
            if (toRect.top > ScreenSizeHelper.getScreenSize(owner).height * 0.75) {
                toRect.bottom = toRect.top + profileView.getHeight();
            } else {
                toRect.top = toRect.bottom - profileView.getHeight();
            }
        }

        float startX = 0;
        // Offsets are the difference between the two rects' top-left corners; ScaleAnimation's
        // default pivot is also the top-left, so scaling and moving line up.
        float endX = (float) (toRect.left - fromRect.left);
        float startY = 0;
        float endY = (float) (toRect.top - fromRect.top);

        float startScaleY = 1;
        // Both axes use the width ratio, so the thumbnail keeps its aspect ratio; a 300 px thumb
        // to a 100 px avatar scales by about 0.33.
        float endScaleY = (float) toRect.width() / fromRect.width();

        float startScaleX = 1;
        float endScaleX = (float) toRect.width() / fromRect.width();

        ScaleAnimation scaleAnimation = new ScaleAnimation(startScaleX, endScaleX, startScaleY, endScaleY);
        scaleAnimation.setFillAfter(true);

        TranslateAnimation moveXAnimation = new TranslateAnimation(startX, endX, 0, 0);
        TranslateAnimation moveYAnimation = new TranslateAnimation(0, 0, startY, endY);

        moveXAnimation.setFillAfter(true);
        // X decelerates while Y accelerates, which bends the path into a curve rather than a
        // straight line.
        moveXAnimation.setInterpolator(new DecelerateInterpolator());

        moveYAnimation.setFillAfter(true);
        moveYAnimation.setInterpolator(new AccelerateInterpolator());

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());

        // false lets each child keep its own interpolator; the set's duration still applies to all
        // four.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(moveXAnimation);
        animationSet.addAnimation(moveYAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setDuration(TOP_THUMB_ANIMATION_DURATION);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                startWheelAnimation(holder.wheelView);
                listView.setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lockSearchMode = false;
                listAdapter.setItemViewState(holder, SendState.SUCCESS_PROGRESS);

                sendAction(holder);

                listView.setEnabled(true);
                isAnimating = false;
            }
        });

        thumbView.startAnimation(animationSet);
    }

    /**
     * Ten full turns over 5000 ms gives a steady 720 degrees per second, linear and repeating
     * without end; the 300 ms start offset holds the wheel still during the flight.
     */
    private void startWheelAnimation(ImageView wheelView) {
        Animation wheelAnimation = new RotateAnimation(
                0, 360 * 10,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );

        wheelAnimation.setFillAfter(true);
        wheelAnimation.setInterpolator(new LinearInterpolator());

        wheelAnimation.setStartOffset(THUMB_ANIMATION_DURATION);
        wheelAnimation.setDuration(5000);
        wheelAnimation.setRepeatCount(Animation.INFINITE);
        wheelAnimation.setRepeatMode(Animation.RESTART);

        wheelView.startAnimation(wheelAnimation);
    }

    /**
     * Saves expansion and the recent id list. With two groups the positions can't be mapped to
     * sections, so the remembered flags are saved. Three groups means no recent section, so recent
     * is stored as expanded; four map one to one; any other count stores all expanded.
     */
    private void savePreferences() {
        if (listAdapter != null) {
            boolean isProfileExpanded;
            boolean isRecentExpanded;
            boolean isGroupExpanded;
            boolean isUserExpanded;

            switch (listAdapter.getGroupCount()) {
                case 2: {
                    isProfileExpanded = profileExpanded;
                    isRecentExpanded = recentExpanded;
                    isGroupExpanded = groupExpanded;
                    isUserExpanded = userExpanded;
                    break;
                }
                case 3: {
                    isProfileExpanded = listView.isGroupExpanded(0);
                    isRecentExpanded = true;
                    isGroupExpanded = listView.isGroupExpanded(1);
                    isUserExpanded = listView.isGroupExpanded(2);
                    break;
                }
                case 4: {
                    isProfileExpanded = listView.isGroupExpanded(0);
                    isRecentExpanded = listView.isGroupExpanded(1);
                    isGroupExpanded = listView.isGroupExpanded(2);
                    isUserExpanded = listView.isGroupExpanded(3);
                    break;
                }
                default: {
                    isProfileExpanded = true;
                    isRecentExpanded = true;
                    isGroupExpanded = true;
                    isUserExpanded = true;
                    break;
                }
            }

            preference.savePreferences(isProfileExpanded, isRecentExpanded, isGroupExpanded, isUserExpanded, listContainer.getRecentIdList());
        }
    }

    /**
     * True until the first loadPreferences call, so stored values are read once per controller and
     * later list rebuilds keep the in-memory flags.
     */
    boolean valid = true;

    private void loadPreferences() {
        if (valid) {
            profileExpanded = preference.getProfileExpanded();
            recentExpanded = preference.getRecentExpanded();
            groupExpanded = preference.getGroupExpanded();
            userExpanded = preference.getUserExpanded();
            listContainer.setRecentIdList(preference.getRecentIdList());
            valid = false;
        }
    }

    /**
     * Hands the cached image path and the returned intent data to SharingUtils.
     */
    public void changeContactProfile(Context context, Intent data) {
        SharingUtils.changeContactProfile(context, filePath, data);
    }

    /**
     * Set during a send flight; while true the search button and the exit-search paths do nothing.
     */
    private boolean lockSearchMode = false;

    /**
     * Clearing the text makes the watcher see an empty query, which shows the dim overlay again
     * and disables the clear button.
     */
    public void onClickSearchX() {
        SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
        searchEditText.setText(null);
        searchEditText.requestFocus();
    }

    /**
     * Enters search unless a flight is running. It captures section expansion (with three groups
     * the recent flag is left as is), expands everything, stops any fling, and jumps the list to
     * the top. It then focuses the field, which opens the keyboard, and switches the model to
     * SEARCH. listAdapter is not null-checked, which relies on the button staying disabled until a
     * list exists.
     */
    public void onClickSearchButton() {
        if (!lockSearchMode) {
            SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
            setSearchViewVisibility(true);
            setSearchModeDim(true);

            if (listAdapter.getGroupCount() == 3) {
                profileExpanded = listView.isGroupExpanded(0);
                groupExpanded = listView.isGroupExpanded(1);
                userExpanded = listView.isGroupExpanded(2);
            } else {
                profileExpanded = listView.isGroupExpanded(0);
                recentExpanded = listView.isGroupExpanded(1);
                groupExpanded = listView.isGroupExpanded(2);
                userExpanded = listView.isGroupExpanded(3);
            }

            expandGroups(true, true, true, true);
            stopScroll(listView);

            listView.clearFocus();
            listView.requestFocusFromTouch();
            // Focus is taken by touch first so setSelection applies, and then focus goes to the
            // search field.
            listView.setSelection(0);
            listView.requestFocus();

            searchEditText.requestFocus();
            searchEditText.setText("");
            listContainer.setModelState(LineFriendListContainer.ModelState.SEARCH);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Leaves search only when in it and not locked by a flight. The model goes back to NORMAL and
     * the adapter is refreshed before expandGroups, so the remembered flags apply to the normal
     * layout.
     */
    public void onClickSearchExitButton() {
        if (listContainer.state.searchMode && !lockSearchMode) {
            SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
            noResultView.setVisibility(View.GONE);
            searchEditText.clearFocus();
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            setSearchViewVisibility(false);
            setSearchModeDim(false);
            listContainer.setModelState(LineFriendListContainer.ModelState.NORMAL);
            listAdapter.notifyDataSetChanged();

            expandGroups(profileExpanded, recentExpanded, groupExpanded, userExpanded);
            stopScroll(listView);

            listView.requestFocusFromTouch();
            listView.clearFocus();
            listView.setSelection(0);
            listView.requestFocus();
        }
    }

    /**
     * Normal and search headers take turns being visible; INVISIBLE keeps both laid out so the
     * header height stays fixed.
     */
    private void setSearchViewVisibility(boolean searchMode) {
        owner.findViewById(R.id.common_share_normal_mid_layout).setVisibility(searchMode ? View.INVISIBLE : View.VISIBLE);
        owner.findViewById(R.id.common_share_search_layout).setVisibility(searchMode ? View.VISIBLE : View.INVISIBLE);
    }

    private void setSearchModeDim(boolean dim) {
        View dimView = owner.findViewById(R.id.common_share_dim_view);

        if (dim) {
            dimView.setVisibility(View.VISIBLE);
            setDimmed(true);
        } else {
            // Removing the dim only acts when the overlay is showing, so dimmed is not reset
            // needlessly.
            if (dimView.getVisibility() == View.VISIBLE) {
                dimView.setVisibility(View.GONE);
                setDimmed(false);
            }
        }
    }

    public boolean getSearchMode() {
        return listContainer.state.searchMode;
    }

    /**
     * Scrolling is locked while dimmed, so a drag on the overlay can't move the list.
     */
    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
        listView.setScrollable(!dimmed);
    }

    // Ends a running fling through the list view's private fling runnable
    private void stopScroll(final AbsListView view) {
        try {
            // With no fling running the field is null and nothing is called; any reflection
            // failure is only printed and the list keeps scrolling.
            Field field = AbsListView.class.getDeclaredField("mFlingRunnable");
            field.setAccessible(true);

            Object flingRunnable = field.get(view);
            if (flingRunnable != null) {
                Method method = Class.forName("android.widget.AbsListView$FlingRunnable").getDeclaredMethod("endFling");
                method.setAccessible(true);
                method.invoke(flingRunnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each list position is mapped through state.getIndex to a section kind: 0 profile, 1 recent,
     * 2 group and 3 user. A position mapped to -1 is left as it is, and any other index is
     * expanded.
     */
    private void expandGroups(boolean isProfileExpanded, boolean isRecentExpanded, boolean isGroupExpanded, boolean isUserExpanded) {
        for (int i = 0; i < listContainer.getGroupCount(); i++) {
            boolean isExpanded = true;
            boolean isIgnored = false;

            switch (listContainer.state.getIndex(i)) {
                case -1:
                    isIgnored = true;
                    break;
                case 0:
                    isExpanded = isProfileExpanded;
                    break;
                case 1:
                    isExpanded = isRecentExpanded;
                    break;
                case 2:
                    isExpanded = isGroupExpanded;
                    break;
                case 3:
                    isExpanded = isUserExpanded;
                    break;
                default:
                    break;
            }

            if (!isIgnored) {
                if (isExpanded) {
                    listView.expandGroup(i);
                } else {
                    listView.collapseGroup(i);
                }
            }
        }
    }

    /**
     * Returns null only when no container exists.
     */
    public Map<String, SendState> getStateMap() {
        return listContainer != null ? listContainer.getStateMap() : null;
    }

    /**
     * The container gets its own copy, so later changes don't touch savedStateMap, which is
     * applied again on each list rebuild.
     */
    private void setStateMap(Map<String, SendState> stateMap) {
        Map<String, SendState> copiedMap = new HashMap<>(stateMap);
        listContainer.setStateMap(copiedMap);
    }

    /**
     * Search is disabled while editing recents. Entering captures section expansion (with three
     * groups the recent flag is left as is) and opens group 0; leaving re-applies the captured
     * flags.
     */
    private void setEditRecentMode(boolean recentMode) {
        listContainer.setEditRecentMode(recentMode);
        setSearchButtonState(!recentMode);

        if (recentMode) {
            if (listAdapter.getGroupCount() == 3) {
                profileExpanded = listView.isGroupExpanded(0);
                groupExpanded = listView.isGroupExpanded(1);
                userExpanded = listView.isGroupExpanded(2);
            } else {
                profileExpanded = listView.isGroupExpanded(0);
                recentExpanded = listView.isGroupExpanded(1);
                groupExpanded = listView.isGroupExpanded(2);
                userExpanded = listView.isGroupExpanded(3);
            }
            listView.expandGroup(0);
        } else {
            expandGroups(profileExpanded, recentExpanded, groupExpanded, userExpanded);
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Holds a model state together with a group and child position.
     */
    public class ListItemInfo {
        LineFriendListContainer.ModelState modelState;
        int groupPosition;
        int childPosition;
    }

    /**
     * Toggling edit-recent mode is refused with a toast while any send is in flight or a flight
     * animation runs.
     */
    private View.OnClickListener onEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (sendCount > 0 || isAnimating) {
                CustomToastHelper.showNotifyToast(R.string.alert_share_line_cant_change_edit);
            } else {
                NStatHelper.sendEvent(NCLICK_AREA_CODE_LIN, "recentseditbutton");
                setEditRecentMode(!listContainer.isEditRecentMode());
            }
        }
    };
}
