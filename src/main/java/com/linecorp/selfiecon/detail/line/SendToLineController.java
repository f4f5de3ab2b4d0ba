/*
 * Sends the current sticker to a LINE friend or group, or sets it as the user's LINE profile
 * image, from an expandable list of categories. The constructor wires the views and loads LINE
 * info, logging in first when online and not logged in. A successful load builds the list adapter.
 * Tapping a row's send button asks for confirmation, shows a progress dialog and takes either the
 * image-message path or the profile-upload path. Both paths wait on the optional editor's sticker
 * rebuild, call the network API and end in onCompleteSendToLine, which updates row state and the
 * recent list and schedules a final state on the shared Timer. Search mode and recent-edit mode
 * save the group expansion flags and restore them on exit, and savePreferences and loadPreferences
 * persist those flags with the recent ids.
 */
package com.linecorp.selfiecon.detail.line;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.MainActivity;
import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.detail.ShareModelProvider;
import com.linecorp.selfiecon.edit.controller.StickerEditController;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.line.LineFriendListContainer;
import com.linecorp.selfiecon.line.LineInfoLoaderWithCacher;
import com.linecorp.selfiecon.line.LineSDKApi;
import com.linecorp.selfiecon.line.LineScheme;
import com.linecorp.selfiecon.line.SelfieServerApi;
import com.linecorp.selfiecon.line.SendState;
import com.linecorp.selfiecon.line.model.LineInfo;
import com.linecorp.selfiecon.line.model.LineLoginInfo;
import com.linecorp.selfiecon.line.model.LineProfile;
import com.linecorp.selfiecon.line.model.LineUser;
import com.linecorp.selfiecon.line.model.SendTarget;
import com.linecorp.selfiecon.line.net.ApiResult;
import com.linecorp.selfiecon.line.net.ErrorType;
import com.linecorp.selfiecon.main.MainModel;
import com.linecorp.selfiecon.storage.preference.SendToLinePreference;
import com.linecorp.selfiecon.utils.AlertDialogHelper;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.CustomCancenableProgressDialog;
import com.linecorp.selfiecon.utils.CustomSnackBarHelper;
import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.linecorp.selfiecon.utils.SharingUtils;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.linecorp.selfiecon.utils.device.NetworkUtils;
import com.linecorp.selfiecon.utils.graphic.ImageUtils;
import com.linecorp.selfiecon.widget.BackKeyDetectableEditText;
import com.linecorp.selfiecon.widget.DoubleScrollLayout;
import com.linecorp.selfiecon.widget.ScrollLockExpandableListView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import jp.quatenex.android.commons.lang.LogObject;

public class SendToLineController {
    private static final LogObject LOG = LogTag.LOG_SHARE_LINE;

    /**
     * How long a successful row shows SUCCESS_SENT before the timer switches it to SUCCESS_DONE,
     * in milliseconds.
     */
    private static final long SEND_SENT_DELAY = 3000L;

    /**
     * How long a failed row shows FAIL_PROGRESS before the timer switches it to FAIL_DONE, in
     * milliseconds.
     */
    private static final long SEND_FAIL_PROGRESS_DELAY = 1000L;

    /**
     * Extra put in the cancelled result intent when login is cancelled or fails, so the caller can
     * tell a login failure from a plain back press.
     */
    public static final String PARAM_IS_LOGIN_FAILED = "paramIsLoginFailed";

    private Activity owner;

    private SendToLineFragment fragment;

    private ShareModelProvider modelProvider;

    private View rootView;

    private LineSDKApi lineSdkApi;

    private ScrollLockExpandableListView listView;

    private LineFriendListContainer listContainer;

    private LineFriendListAdapter listAdapter;

    private CustomAlertDialog.Builder builder;

    private CustomCancenableProgressDialog progressDlg;

    private SelfieServerApi serverApi;

    private SendToLinePreference preference;

    private StickerEditController editController;

    /**
     * Saved expansion flags for the five categories, in getIndex order: profile 0, recent 1,
     * favorite 2, groups 3, users 4. Search mode and recent-edit mode overwrite them from the list
     * on entry, and expandGroups reapplies them on exit.
     */
    private boolean profileExpanded = true;

    private boolean recentExpanded = true;

    private boolean favoriteExpanded = true;

    private boolean groupExpanded = true;

    private boolean userExpanded = true;

    /**
     * True while the search dim view is shown. While it is set the list cannot scroll, touches on
     * the list end search, and a tap on a send button ends search instead of sending.
     */
    private boolean dimmed = false;

    /**
     * Per-row send states restored from the saved instance bundle, applied once the list is built
     * so rows keep their states across recreation.
     */
    private Map<String, SendState> savedStateMap;

    private InputMethodManager imm;

    /**
     * Number of sends started but not finished. sendAction raises it, and onCompleteSendToLine or
     * a failed profile reload lowers it. Recent-edit mode can't be toggled while it is above zero.
     */
    private volatile int sendCount;

    /**
     * Used after a server-check error. A failed token check that needs a new login logs out and
     * shows the error alert, and a successful check changes nothing.
     */
    private LineInfoLoaderWithCacher.OnProfileLoadCompletedListener accessTokneCheckListener = new LineInfoLoaderWithCacher.OnProfileLoadCompletedListener() {
        @Override
        public void onLoadCompleted(LineProfile profile) {
        }

        @Override
        public void onLoadFailed(ErrorType errorType) {
            LOG.debug("errorType = " + errorType + ", id = " + errorType.errorMsgId);
            if (ErrorType.needToReLogin(errorType)) {
                lineSdkApi.logout();
                showCustomAlertDialog(errorType.errorMsgId);
            }
        }
    };

    private View dimView;

    private BackKeyDetectableEditText searchEditText;

    private View searchXButton;

    private ImageView searchButton;

    private View noResultView;

    private DoubleScrollLayout doubleScrollLayout;

    /**
     * Daemon timer, so it does not keep the process alive. stopUpdateDoneState cancels it for
     * good, and after that schedule throws and reserveUpdateDoneState only logs the exception.
     */
    Timer timer = new Timer(true);

    /**
     * Last task scheduled by reserveUpdateDoneState. Only this one can be cancelled through the
     * field, even when several sends finished close together.
     */
    TimerTask taskUpdateDoneState = null;

    private boolean lockSearchMode = false;

    /**
     * The owner activity must implement ShareModelProvider, because it is cast to one below. The
     * views are bound before loadLineInfo, since its callbacks can reach initListView and the
     * search views.
     */
    public SendToLineController(Activity owner, SendToLineFragment fragment, View rootView, Bundle savedInstanceState) {
        this.owner = owner;
        this.rootView = rootView;
        this.fragment = fragment;
        lineSdkApi = new LineSDKApi(owner);
        builder = new CustomAlertDialog.Builder(owner);
        preference = new SendToLinePreference(owner);
        listView = (ScrollLockExpandableListView) rootView.findViewById(R.id.send_to_line_list_view);
        listContainer = new LineFriendListContainer(owner.getResources());

        if (savedInstanceState != null) {
            // Key under which the per-row states were saved. The value is cast unchecked to a map
            // of id to SendState.
            savedStateMap = (Map<String, SendState>) savedInstanceState.getSerializable("paramSendToLineStateMap");
        }

        imm = (InputMethodManager) owner.getSystemService(Context.INPUT_METHOD_SERVICE);
        modelProvider = (ShareModelProvider) owner;
        initViews();
        loadLineInfo();
        setEditTextListener();
    }

    private void initViews() {
        searchButton = (ImageView) rootView.findViewById(R.id.send_to_line_search_button);
        searchEditText = (BackKeyDetectableEditText) rootView.findViewById(R.id.send_to_line_search_edittext);
        searchXButton = rootView.findViewById(R.id.send_to_line_search_x_button);
        dimView = rootView.findViewById(R.id.send_to_line_dim_view);
        noResultView = rootView.findViewById(R.id.send_to_line_no_result);
        doubleScrollLayout = (DoubleScrollLayout) rootView;

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSearchButton();
            }
        });

        dimView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSearchExitButton();
            }
        });

        searchXButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSearchX();
            }
        });
    }

    /**
     * The text watcher filters through listContainer and shows the no-result view. The focus
     * listener opens the soft keyboard on focus and hides it when focus is lost.
     */
    private void setEditTextListener() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing before the list is built is ignored, because listContainer has no data
                // yet.
                if (listAdapter != null) {
                    boolean found = listContainer.onTextChanged(s);
                    if (found) {
                        noResultView.setVisibility(View.GONE);
                        // A match forces the first two positions open so the filtered results
                        // show.
                        listView.expandGroup(0);
                        listView.expandGroup(1);
                    } else {
                        noResultView.setVisibility(View.VISIBLE);
                    }

                    // An empty query keeps the dim view on, which blocks the list, hides the X
                    // button and disables it. As soon as one character is typed the dim is
                    // removed, so the filtered list can be touched.
                    boolean editTextEmpty = s.length() == 0;

                    ImageView xButton = (ImageView) rootView.findViewById(R.id.send_to_line_search_x_button);
                    xButton.setVisibility(editTextEmpty ? View.INVISIBLE : View.VISIBLE);
                    xButton.setEnabled(!editTextEmpty);
                    setSearchModeDim(editTextEmpty);

                    listAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchEditText.setOnEditTextBackKeyListener(new BackKeyDetectableEditText.OnEditTextBackKeyListener() {
            @Override
            public void onPressedBackKey() {
                // Back on the edit text ends search only while the dim is shown. Otherwise the key
                // press is left to other handlers.
                if (dimmed) {
                    onClickSearchExitButton();
                }
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Offline, only cached data is used: an empty cache shows the not-connected alert and closes
     * the fragment on confirm, and a non-empty cache shows the same alert but still builds the
     * list. A non-cached result is ignored on this path. Online, a logged-out user must log in
     * before loadLineInfoInternal runs.
     */
    private void loadLineInfo() {
        if (!NetworkUtils.isNetworkConnected()) {
            lineSdkApi.loadLineInfo(new LineInfoLoaderWithCacher.OnLoadCompletedListener() {
                @Override
                public void onLoadCompleted(LineInfo info, boolean isCachedData) {
                    if (isCachedData) {
                        if (info.isEmpty() && isCachedData) {
                            builder.setMessage(R.string.alert_error_network_not_connected)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            fragment.finishThisFragment();
                                        }
                                    })
                                    .show();

                        } else {
                            builder.setMessage(R.string.alert_error_network_not_connected)
                                    .setPositiveButton(R.string.confirm, null)
                                    .show();
                            initListView(info, isCachedData);
                        }
                    }
                }

                @Override
                public void onLoadFailed(ErrorType profileErrorType, ErrorType friendsErrorType) {
                    onLineInfoLoadFailed(profileErrorType, friendsErrorType);
                }
            });
        } else {
            if (!lineSdkApi.isLogin()) {
                lineSdkApi.login(new LineSDKApi.LineSdkApiListener() {
                    @Override
                    public void onCompleted(ApiResult result) {
                        LOG.debug("login:resultType = " + result.resultType);

                        // Cancel and failure both log out, set RESULT_CANCELED with
                        // PARAM_IS_LOGIN_FAILED and close the fragment on the UI thread. Only a
                        // cancel also records the auth-cancel event.
                        if (result.resultType == ApiResult.ResultType.CANCELLED
                                || result.resultType == ApiResult.ResultType.FAILED) {
                            if (result.resultType == ApiResult.ResultType.CANCELLED) {
                                NStatHelper.sendEvent("las", "lineauthcancel");
                            }
                            lineSdkApi.logout();
                            Intent intent = new Intent();
                            intent.putExtra(PARAM_IS_LOGIN_FAILED, true);
                            owner.setResult(Activity.RESULT_CANCELED, intent);
                            owner.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.finishThisFragment();
                                }
                            });

                        } else {
                            NStatHelper.sendEvent("las", "lineauthsuccess");

                            // After a fresh login, the stored ids cleared by clearAllObsIdAsync
                            // are reset before any send, and loading goes on without waiting for
                            // that call.
                            lineSdkApi.clearAllObsIdAsync();

                            loadLineInfoInternal();
                        }
                    }

                });
            } else {
                loadLineInfoInternal();
            }
        }
    }

    /**
     * Posts the load to the UI thread, so it starts there whether it came from the login callback
     * or straight from loadLineInfo.
     */
    private void loadLineInfoInternal() {
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lineSdkApi.loadLineInfo(new LineInfoLoaderWithCacher.OnLoadCompletedListener() {
                    @Override
                    public void onLoadCompleted(LineInfo info, boolean isCachedData) {
                        initListView(info, isCachedData);
                    }

                    @Override
                    public void onLoadFailed(ErrorType profileErrorType, ErrorType friendsErrorType) {
                        onLineInfoLoadFailed(profileErrorType, friendsErrorType);
                    }
                });
            }
        });
    }

    /**
     * Checks in a fixed order: a profile error that needs re-login, then a friends error that
     * needs re-login (each alerts, logs out and closes), then a server check on either (token
     * check, then close). Anything else only shows a snackbar, with the profile error taking
     * priority when both are set.
     */
    private void onLineInfoLoadFailed(ErrorType profileErrorType, ErrorType friendsErrorType) {
        if (ErrorType.needToReLogin(profileErrorType)) {
            showCustomAlertDialog(profileErrorType.errorMsgId);
            lineSdkApi.logout();
            fragment.finishThisFragment();
        } else if (ErrorType.needToReLogin(friendsErrorType)) {
            showCustomAlertDialog(friendsErrorType.errorMsgId);
            lineSdkApi.logout();
            fragment.finishThisFragment();
        } else if (ErrorType.needToCheckServer(profileErrorType) || ErrorType.needToCheckServer(friendsErrorType)) {
            lineSdkApi.checkAccessToken(accessTokneCheckListener);
            fragment.finishThisFragment();
        } else {
            if (profileErrorType != null) {
                CustomSnackBarHelper.showError(owner, profileErrorType.errorMsgId);
            } else {
                CustomSnackBarHelper.showError(owner, friendsErrorType.errorMsgId);
            }
        }
    }

    /**
     * Does nothing when the loaded info is empty. Otherwise it fills the container, reapplies
     * saved row states, creates the adapter, attaches click and touch handlers and restores group
     * expansion.
     */
    private void initListView(LineInfo info, boolean isCachedData) {
        if (!info.isEmpty()) {
            listContainer.setLineInfo(info);

            if (savedStateMap != null) {
                setStateMap(savedStateMap);
            }

            listAdapter = new LineFriendListAdapter(owner, listContainer);

            listAdapter.setOnEditClickListener(onEditClickListener);
            listAdapter.setOnClickSendButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In recent-edit mode the row's button deletes the entry from recents instead
                    // of sending.
                    if (listContainer.isEditRecentMode()) {
                        onClickDeleteRecent(v);
                    } else {
                        onClickSend(v);
                    }
                }
            });
            listAdapter.setOnClickHeaderListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The header view's tag holds its group position, and a tap toggles that
                    // group.
                    LineFriendListAdapter.GroupViewHolder holder = (LineFriendListAdapter.GroupViewHolder) v.getTag();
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
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Returning true swallows the list's own group click, so in search or
                    // recent-edit mode headers can't be expanded or collapsed by the list itself.
                    return listContainer.state.searchMode || listContainer.isEditRecentMode();
                }
            });

            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The return value consumes the touch. Undimmed, the list takes focus (which
                    // drops focus from the search field) and the event goes on. Dimmed, every
                    // touch is swallowed and the finger lift ends search.
                    boolean block = true;
                    if (!dimmed) {
                        v.requestFocus();
                        block = false;
                    } else {
                        int action = event.getActionMasked();
                        if (action == MotionEvent.ACTION_UP) {
                            onClickSearchExitButton();
                        }
                    }
                    return block;
                }
            });

            // The first call reads the flags from preferences and clears valid, so the check right
            // after sees !valid as true and applies them. It also loads the recent id list on
            // every call.
            loadPreferences();

            if (!listContainer.state.searchMode && !valid) {
                expandGroups(profileExpanded, recentExpanded, favoriteExpanded, groupExpanded, userExpanded);
                setSearchButtonState(true);
            }

            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clearing the text fires onTextChanged with an empty query, which puts the dim back on, and
     * focus returns to the field for new input.
     */
    public void onClickSearchX() {
        searchEditText.setText(null);
        searchEditText.requestFocus();
    }

    private void onClickSend(View v) {
        if (dimmed) {
            onClickSearchExitButton();
        } else {
            // The button sits two levels below the row view, whose tag is the row's holder.
            View item = (View) v.getParent().getParent();
            LineFriendListAdapter.ChildViewHolder tempHolder = (LineFriendListAdapter.ChildViewHolder) item.getTag();
            // Copies the positions, image view and current model state into a new holder, so the
            // send keeps the target as it was at the click even when the row's own holder changes
            // later.
            final LineFriendListAdapter.ChildViewHolder holder = listAdapter.new ChildViewHolder();
            holder.childPosition = tempHolder.childPosition;
            holder.groupPosition = tempHolder.groupPosition;
            holder.imageView = tempHolder.imageView;
            holder.modelState = listContainer.state.getState();

            // A row already in SUCCESS_DONE is not sent again: the tap opens LINE or its store
            // page instead.
            if (listContainer.getState(listContainer.getList(holder.groupPosition).get(holder.childPosition)) == SendState.SUCCESS_DONE) {
                sendActionAfterDone(holder);
            } else {
                final LineUser lineUser = listContainer.getLineUser(holder.groupPosition,
                        holder.childPosition, holder.modelState);
                int categoryIndex = listContainer.state.getIndex(holder.groupPosition);

                // Category index 0 is the profile section, which gets the profile confirmation
                // text. Other sections use the group or one-to-one send text, chosen by
                // lineUser.isGroup.
                if (categoryIndex == 0) {
                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(owner);
                    builder.setMessage(owner.getResources().getString(R.string.alert_sendtoline_profile,
                            listContainer.getLineUser(holder.groupPosition, holder.childPosition, holder.modelState).name))
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                            public void onClick(DialogInterface dialog, int which) {
                                owner.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showProgress(holder);
                                        startSendAnimation(holder);
                                    }
                                });
                            }

                            }).setNegativeButton(R.string.cancel, null).show();
                } else {
                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(owner);
                    builder.setMessage(owner.getResources().getString(lineUser.isGroup ? R.string.alert_share_line_send_group : R.string.alert_share_line_send,
                            listContainer.getLineUser(holder.groupPosition, holder.childPosition, holder.modelState).name))
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    owner.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showProgress(holder);
                                            startSendAnimation(holder);
                                        }
                                    });
                                }

                            }).setNegativeButton(R.string.cancel, null).show();
                }
            }
        }
    }

    // region SEND PROCEDURE...
    private void showProgress(final LineFriendListAdapter.ChildViewHolder holder) {
        if (progressDlg == null) {
            progressDlg = new CustomCancenableProgressDialog(owner);
        }
        progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (serverApi != null) {
                    serverApi.cancelSendToLine();
                    updateState(holder, SendState.NORMAL);
                }
            }
        });
        progressDlg.show();
    }

    private void hideProgress() {
        AlertDialogHelper.dismissDialogSafely(progressDlg);
    }

    private void startSendAnimation(final LineFriendListAdapter.ChildViewHolder holder) {
        // Shows the in-progress look on the row view at once, before the model state is updated in
        // sendAction.
        listAdapter.setItemViewState(holder, SendState.SUCCESS_PROGRESS);
        sendAction(holder);
    }

    /**
     * Counts the send, then sends to the profile for category index 0 and as an image message for
     * every other index.
     */
    private void sendAction(final LineFriendListAdapter.ChildViewHolder holder) {
        sendCount++;
        switch (listContainer.state.getIndex(holder.groupPosition)) {
            default: {
                listContainer.getLineUser(holder.groupPosition,
                        holder.childPosition, holder.modelState);
                updateState(holder, SendState.SUCCESS_PROGRESS);
                sendImageMessage(holder);
                break;
            }
            case 0:
                updateState(holder, SendState.SUCCESS_PROGRESS);
                uploadProfile(holder);
                break;
        }
    }

    private void sendImageMessage(final LineFriendListAdapter.ChildViewHolder holder) {
        // send button click event
        NStatHelper.sendEvent(SendToLineFragment.AREA_CODE_LINE, "sendbutton",
                modelProvider.getStickerModel().stickerId);

        final LineUser lineUser = listContainer.getLineUser(holder.groupPosition,
                holder.childPosition, holder.modelState);

        // The sticker is rebuilt only if it was edited. The latch below then waits up to 10 s for
        // it. A null latch means nothing is pending, so sending goes ahead; so does a host with no
        // editor (the detail screen), whose sticker is saved as it is.
        if (editController != null && editController.isModified()) {
            editController.makeStickerForMessage(null);
        }

        // The wait result decides the path. False, from a timeout or an exception, shows a toast
        // and fails the send. True goes on with the login info.
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception, Error {
                if (editController == null || editController.getBigStickerLatch() == null) {
                    return true;
                } else {
                    return editController.getBigStickerLatch().await(10, TimeUnit.SECONDS);
                }
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                if (!result) {
                    CustomToastHelper.showNotifyToast(R.string.catched_exception_debug);
                    onCompleteSendToLine(holder, lineUser.mid, false);
                    if (exception != null) {
                        LOG.error(exception.getMessage(), exception);
                    }
                } else {
                    LineLoginInfo loginInfo = lineSdkApi.getLineLoginInfo();

                    // if login info is not valid
                    if (loginInfo == null) {
                        lineSdkApi.login();
                        onCompleteSendToLine(holder, lineUser.mid, false);
                    } else {
                        // Created once with the sticker's ids and then reused for later sends and
                        // for cancel in showProgress.
                        if (serverApi == null) {
                            serverApi = new SelfieServerApi(modelProvider.getStickerModel()
                                    .getId(), modelProvider.getStickerModel().stickerId);
                        }

                        Bitmap bitmap;
                        try {
                            // A failure while building the bitmap from the provider's bitmap fails
                            // the send and stops before any network call.
                            bitmap = ImageUtils.createBitmapForLineSend(modelProvider.getBitmap(), false);
                        } catch (Exception e) {
                            LOG.error(e.getMessage(), e);
                            onCompleteSendToLine(holder, lineUser.mid, false);
                            return;
                        }

                        serverApi.setUploadBitmap(bitmap);
                        serverApi.sendImageMessage(loginInfo, lineUser, new SelfieServerApi.OnCompleteListener() {
                            @Override
                            public void onCompleted(ApiResult result) {
                                // The row is completed first. The error branches below then decide
                                // what else happens.
                                onCompleteSendToLine(holder, lineUser.mid, result.isSuccess());

                                if (!result.isSuccess()) {
                                    ErrorType errorType = result.errorType;
                                    LOG.debug("SendToLineController.sendImageMessage:errorType = " + errorType);

                                    if (ErrorType.needToCheckServer(errorType)) {
                                        lineSdkApi.checkAccessToken(accessTokneCheckListener);
                                    } else if (ErrorType.needToReUploadToObs(errorType)) {
                                        serverApi.resetObsId(SendTarget.LINE);
                                        sendImageMessage(holder);
                                    } else if (ErrorType.needToReLogin(errorType)) {
                                        showCustomAlertDialog(errorType.errorMsgId);

                                        lineSdkApi.logout();
                                        fragment.finishThisFragment();
                                    } else {
                                        CustomSnackBarHelper.showError(owner, errorType.errorMsgId);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }).execute();
    }

    /**
     * Uploads the saved sticker file as the LINE profile image. On success it reloads the profile
     * so the profile row shows the new image before the send completes.
     */
    private void uploadProfile(final LineFriendListAdapter.ChildViewHolder holder) {
        NStatHelper.sendEvent(SendToLineFragment.AREA_CODE_LINE, "profileupdate",
                modelProvider.getStickerModel().stickerId);

        // With an editor, the profile path always waits on the big sticker latch, so
        // makeStickerForProfile is expected to set it.
        if (editController != null) {
            editController.makeStickerForProfile();
        }

        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception, Error {
                // With no editor nothing is rebuilt, so the result is true at once. With one, the
                // wait may last up to 10 seconds.
                return editController == null || editController.getBigStickerLatch().await(10, TimeUnit.SECONDS);
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                LOG.verbose(String.format("%s.uploadProfile(): %s", SendToLineController.class.getSimpleName(), result));
                if (result) {
                    final LineUser lineUser = listContainer.getLineUser(holder.groupPosition,
                            holder.childPosition, holder.modelState);
                    // The upload reads from the provider's file path. A path that is not an
                    // existing regular file fails the send.
                    File file = new File(modelProvider.getFilePath(false));
                    if (file.isFile() && file.exists()) {
                        LineLoginInfo loginInfo = lineSdkApi.getLineLoginInfo();
                        if (loginInfo == null) {
                            lineSdkApi.login();
                            onCompleteSendToLine(holder, lineUser.mid, false);
                        } else {
                            lineSdkApi.uploadProfileImage(modelProvider.getFilePath(false), new LineSDKApi.LineSdkApiListener() {
                                @Override
                                public void onCompleted(ApiResult result) {
                                    // A failed upload completes the row as failed. It then either
                                    // logs out with an alert when a new login is needed, or shows
                                    // the error in a snackbar.
                                    if (!result.isSuccess()) {
                                        onCompleteSendToLine(holder, lineUser.mid, result.isSuccess());
                                        if (ErrorType.needToReLogin(result.errorType)) {
                                            lineSdkApi.logout();
                                            showCustomAlertDialog(result.errorType.errorMsgId);
                                        } else {
                                            CustomSnackBarHelper.showError(owner, result.errorType.errorMsgId);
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
                                                // A failed reload does not call
                                                // onCompleteSendToLine, so the row keeps its
                                                // progress state. Only the counter is lowered, and
                                                // the dialog is hidden once no send is still
                                                // running.
                                                sendCount--;
                                                if (sendCount <= 0) {
                                                    hideProgress();
                                                }
                                            }
                                        }, true);
                                    }
                                }
                            });
                        }
                    } else {
                        onCompleteSendToLine(holder, lineUser.mid, false);
                    }
                } else {
                    // A failed wait only shows a toast and hides the progress dialog, without
                    // going through onCompleteSendToLine.
                    CustomToastHelper.showNotifyToast(R.string.temporary_error);
                    hideProgress();
                }
            }
        }).execute();
    }

    private void onInitFailed(int resId) {
        CustomAlertDialog.show(owner, resId, R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fragment.finishThisFragment();
            }
        });
    }

    /**
     * Picks the immediate and final states and the delay from the result. For example, success
     * shows SUCCESS_SENT now and SUCCESS_DONE after 3000 ms, while failure shows FAIL_PROGRESS now
     * and FAIL_DONE after 1000 ms.
     */
    private void onCompleteSendToLine(LineFriendListAdapter.ChildViewHolder holder, final String mid, boolean result) {
        hideProgress();
        final SendState state = result ? SendState.SUCCESS_SENT : SendState.FAIL_PROGRESS;
        final SendState doneState = result ? SendState.SUCCESS_DONE : SendState.FAIL_DONE;
        long delay = result ? SEND_SENT_DELAY : SEND_FAIL_PROGRESS_DELAY;
        int index = holder.modelState.getIndex(holder.groupPosition);
        sendCount--;

        // Only successful sends outside the profile category, index 0, go into recents.
        if (result && index != 0) {
            // With four groups, the recent section is not shown. The two expansion states are read
            // before addToRecent and the reset to NORMAL change the group layout, then reapplied.
            if (listAdapter.getGroupCount() == 4) {
                boolean user = listView.isGroupExpanded(3);
                boolean group = listView.isGroupExpanded(2);

                listContainer.addToRecent(mid);
                listContainer.setModelState(LineFriendListContainer.ModelState.NORMAL);
                updateGroupExpansion(group, user);
            } else {
                listContainer.addToRecent(holder);
            }
        }

        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because send callbacks may arrive on other threads, and
                // the adapter must be notified from the UI.
                updateState(mid, state);
            }
        });

        reserveUpdateDoneState(mid, doneState, delay);

        // After a successful send through the editor, the sticker info is saved.
        if (result && editController != null) {
            editController.saveStickerInfo(null);
        }
    }

    /**
     * Schedules the final state for this id on the shared timer and switches to the UI thread when
     * it fires.
     */
    private void reserveUpdateDoneState(final String mid, final SendState doneState, final long delay) {
        taskUpdateDoneState = new TimerTask() {
            @Override
            public void run() {
                owner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateState(mid, doneState);
                    }
                });
            }
        };
        try {
            timer.schedule(taskUpdateDoneState, delay);
        } catch (Exception e) {
            LOG.debug(e);
        }
    }

    /**
     * Cancels the last pending task and the timer itself. The timer can't schedule again
     * afterwards, so this is only used when leaving the screen.
     */
    private void stopUpdateDoneState() {
        if (taskUpdateDoneState != null) {
            taskUpdateDoneState.cancel();
            taskUpdateDoneState = null;
        }

        timer.cancel();
        timer.purge();
    }

    /**
     * Restores two group positions from the flags and always opens position 1. It returns the
     * result of the expand or collapse call for position 4.
     */
    private boolean updateGroupExpansion(boolean group, boolean user) {
        boolean retValue;

        if (group) {
            listView.expandGroup(3);
        } else {
            listView.collapseGroup(3);
        }
        if (user) {
            retValue = listView.expandGroup(4);
        } else {
            retValue = listView.collapseGroup(4);
        }
        listView.expandGroup(1);

        return retValue;
    }

    /**
     * Updates by list position and the holder's saved model state, which can differ from the
     * current one if search or edit mode changed in the meantime.
     */
    private void updateState(final LineFriendListAdapter.ChildViewHolder holder, SendState state) {
        listContainer.updateItemState(holder.groupPosition, holder.childPosition, state, holder.modelState);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * 여기서말하는 mid는 그루핑된 그룹내에 멤버별로 적용되는것이 아닌,
     * 그루핑된 그룹들 중에 포함된 정보를 의미한다.
     */
    private void updateState(String mid, SendState state) {
        // A successful non-profile send opens the main screen on its history page, opens the LINE
        // chat list and finishes this activity. The state is still set in the container
        // afterwards.
        if (state == SendState.SUCCESS_SENT && mid != null && !listContainer.isProfileGroup(mid)) {
            MainActivity.startActivity(LaunchParam.buildFromYcon(), owner, MainModel.MainPageType.HISTORY);
            LineScheme.startActivity(owner, "line://nv/chat/");
            owner.finish();
        }

        listContainer.updateItemState(mid, state);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the store page when the LINE_TIMELINE app is not installed. Otherwise it opens the
     * LINE profile page for the profile section and the chat list for any other section.
     */
    private void sendActionAfterDone(LineFriendListAdapter.ChildViewHolder holder) {
        if (!SharingUtils.ShareAppType.LINE_TIMELINE.isInstalledApp(owner)) {
            SharingUtils.startMarketDetailActivity(owner, SharingUtils.ShareAppType.LINE_TIMELINE.packageName);
        } else {
            boolean isProfile = listContainer.isProfileGroup(holder.groupPosition);
            NStatHelper.sendEvent(SendToLineFragment.AREA_CODE_LINE, isProfile ? "gotolineprofile" : "gotolinechat",
                    modelProvider.getStickerModel().stickerId);

            LineScheme.startActivity(owner, isProfile ? "line://nv/profile/" : "line://nv/chat/");
        }
    }
    // endregion

    public void onClickSearchButton() {
        if (listAdapter != null) {
            NStatHelper.sendEvent(SendToLineFragment.AREA_CODE_LINE, "searchbutton");

            if (!lockSearchMode) {
                setSearchViewVisibility(true);
                setSearchModeDim(true);

                // With four groups there is no recent section, so the positions map to profile,
                // favorite, groups and users. With any other count the positions are read as all
                // five categories.
                if (listAdapter.getGroupCount() == 4) {
                    profileExpanded = listView.isGroupExpanded(0);
                    favoriteExpanded = listView.isGroupExpanded(1);
                    groupExpanded = listView.isGroupExpanded(2);
                    userExpanded = listView.isGroupExpanded(3);
                } else {
                    profileExpanded = listView.isGroupExpanded(0);
                    recentExpanded = listView.isGroupExpanded(1);
                    favoriteExpanded = listView.isGroupExpanded(2);
                    groupExpanded = listView.isGroupExpanded(3);
                    userExpanded = listView.isGroupExpanded(4);
                }

                expandGroups(true, true, true, true, true);

                // Stops any fling and resets focus and selection to the top before focus moves to
                // the search field, so the list does not keep scrolling under the dim.
                stopScroll(listView);
                listView.clearFocus();
                listView.requestFocusFromTouch();
                listView.setSelection(0);
                listView.requestFocus();

                searchEditText.requestFocus();
                // Setting empty text fires onTextChanged, which resets the filter and keeps the
                // dim on.
                searchEditText.setText("");

                listAdapter.notifyDataSetChanged();

                // Scrolls the outer layout to the top and holds it there while search lasts.
                // onClickSearchExitButton releases it.
                doubleScrollLayout.animateScrollViewToTop();
                doubleScrollLayout.holdPosition(true);
            }
        }
    }

    // Ends a running fling through the list view's private fling runnable
    private void stopScroll(AbsListView view) {
        // Reads AbsListView's private mFlingRunnable field and calls its endFling method. Any
        // reflection failure is only printed, and the list goes on as it was.
        try {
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
     * Turning the dim off changes the dimmed state only when the dim view is visible, so repeated
     * calls with false do nothing.
     */
    private void setSearchModeDim(boolean search) {
        if (search) {
            dimView.setVisibility(View.VISIBLE);
            setDimmed(true);
        } else {
            if (dimView.getVisibility() == View.VISIBLE) {
                dimView.setVisibility(View.GONE);
                setDimmed(false);
            }
        }
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
        listView.setScrollable(!dimmed);
    }

    private void setSearchViewVisibility(boolean enabled) {
        rootView.findViewById(R.id.send_to_line_title).setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        rootView.findViewById(R.id.send_to_line_search_title).setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Runs only in search mode and when search is not locked. It hides the keyboard, restores the
     * title, clears the filter by setting NORMAL, reapplies the saved expansions and lets the
     * outer layout scroll again.
     */
    public void onClickSearchExitButton() {
        if (listContainer.state.searchMode && !lockSearchMode) {
            noResultView.setVisibility(View.GONE);
            searchEditText.clearFocus();
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            setSearchViewVisibility(false);
            setSearchModeDim(false);

            listContainer.setModelState(LineFriendListContainer.ModelState.NORMAL);
            listAdapter.notifyDataSetChanged();

            expandGroups(profileExpanded, recentExpanded, favoriteExpanded, groupExpanded, userExpanded);

            stopScroll(listView);
            listView.requestFocusFromTouch();
            listView.clearFocus();
            listView.setSelection(0);
            listView.requestFocus();

            doubleScrollLayout.holdPosition(false);
        }
    }

    // Recent handling
    private View.OnClickListener onEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NStatHelper.sendEvent(SendToLineFragment.AREA_CODE_LINE, "recentseditbutton");

            // Toggling edit mode during a send is refused, because a finished send changes the
            // recent list through addToRecent.
            if (sendCount > 0) {
                CustomSnackBarHelper.showError(owner, R.string.alert_share_line_cant_change_edit);
            } else {
                setEditRecentMode(!listContainer.isEditRecentMode());
            }
        }
    };

    /**
     * Reads the row holder from the button's row view as onClickSend does. A successful delete
     * shows the completion snackbar and leaves edit mode.
     */
    private void onClickDeleteRecent(View v) {
        NStatHelper.sendEvent(SendToLineFragment.AREA_CODE_LINE, "recentsdeletebutton");
        View item = (View) v.getParent().getParent();
        LineFriendListAdapter.ChildViewHolder holder = (LineFriendListAdapter.ChildViewHolder) item.getTag();
        boolean deleted = listContainer.removeFromRecent(holder);
        if (deleted) {
            CustomSnackBarHelper.show(owner, R.string.gallery_complete_delete_photo);

            setEditRecentMode(false);
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Entering edit mode hides the search button, saves the current expansion and opens only
     * position 0. Leaving it reapplies the saved flags.
     */
    private void setEditRecentMode(boolean enabled) {
        listContainer.setEditRecentMode(enabled);
        setSearchButtonState(!enabled);

        if (enabled) {
            // With three groups there is no recent section, so the positions map to profile,
            // groups and users. With any other count the first four positions are read as profile,
            // recent, groups and users.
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
            expandGroups(profileExpanded, recentExpanded, favoriteExpanded, groupExpanded, userExpanded);
        }

        listAdapter.notifyDataSetChanged();
    }

    public boolean getSearchMode() {
        return listContainer.state.searchMode;
    }

    /**
     * Returns true when the key was used to leave search mode or recent-edit mode. Otherwise it
     * stops the done-state timer and returns false, so the caller handles back itself.
     */
    public boolean onBackPressed() {
        boolean available = true;

        if (getSearchMode()) {
            onClickSearchExitButton();
        } else if (listContainer.isEditRecentMode()) {
            setEditRecentMode(false);
        } else {
            stopUpdateDoneState();
            available = false;
        }

        return available;
    }

    private void setSearchButtonState(boolean enabled) {
        if (searchButton != null) {
            searchButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
            searchButton.setEnabled(enabled);
        }
    }

    /**
     * Maps each list position to its category through state.getIndex and applies the matching
     * flag. Index -1 is skipped, and any index above 4 expands. For example, if position 1 maps to
     * index 3, it follows groups.
     */
    private void expandGroups(boolean profile, boolean recent, boolean favorite, boolean groups, boolean users) {
        boolean expand;
        for (int i = 0; i < listContainer.getGroupCount(); i++) {
            boolean invalid = false;
            expand = true;

            switch (listContainer.state.getIndex(i)) {
                case -1:
                    invalid = true;
                    break;
                case 0:
                    expand = profile;
                    break;
                case 1:
                    expand = recent;
                    break;
                case 2:
                    expand = favorite;
                    break;
                case 3:
                    expand = groups;
                    break;
                case 4:
                    expand = users;
                    break;
                default:
                    break;
            }

            if (!invalid) {
                if (expand) {
                    listView.expandGroup(i);
                } else {
                    listView.collapseGroup(i);
                }
            }
        }
    }

    // Persistence handling
    public void savePreferences() {
        boolean profile = true;
        boolean recent = true;
        boolean favorite = true;
        boolean group = true;
        boolean user = true;

        if (listAdapter != null) {
            switch (listAdapter.getGroupCount()) {
                case 2:
                    profile = profileExpanded;
                    recent = recentExpanded;
                    favorite = favoriteExpanded;
                    group = groupExpanded;
                    user = userExpanded;
                    break;
                case 4:
                    profile = listView.isGroupExpanded(0);
                    favorite = listView.isGroupExpanded(1);
                    group = listView.isGroupExpanded(2);
                    user = listView.isGroupExpanded(3);
                    break;
                case 5:
                    profile = listView.isGroupExpanded(0);
                    recent = listView.isGroupExpanded(1);
                    favorite = listView.isGroupExpanded(2);
                    group = listView.isGroupExpanded(3);
                    user = listView.isGroupExpanded(4);
                    break;
                default:
                    break;
            }

            preference.savePreferences(profile, recent, favorite, group, user,
                    listContainer.getRecentIdList());
        }
    }

    /**
     * True until the first loadPreferences call, so the expansion flags are read from preferences
     * only once per controller, while the recent id list is reloaded on every call.
     */
    boolean valid = true;

    private void loadPreferences() {
        if (valid) {
            profileExpanded = preference.getProfileExpanded();
            recentExpanded = preference.getRecentExpanded();
            favoriteExpanded = preference.getFavoriteExpanded();
            groupExpanded = preference.getGroupExpanded();
            userExpanded = preference.getUserExpanded();
            valid = false;
        }

        listContainer.setRecentIdList(preference.getRecentIdList());
    }

    /**
     * Gives the container its own copy, so later changes to the container's map do not touch the
     * restored savedStateMap.
     */
    private void setStateMap(Map<String, SendState> stateMap) {
        Map<String, SendState> stateMapCopy = new HashMap<>(stateMap);
        listContainer.setStateMap(stateMapCopy);
    }

    /**
     * Posts to the UI thread, because it is called from network and login callbacks.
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

    /**
     * The editor's host calls this before any send. Without an edit controller (the detail screen)
     * the sticker is sent as it was saved, with nothing to rebuild or save afterwards.
     */
    public void setEditController(StickerEditController controller) {
        this.editController = controller;
    }
}
