/*
 * Sends a sticker image to LINE chat or the LINE timeline through a server API. The image is
 * uploaded once to OBS to obtain an object id, which is cached per sticker and per target in the
 * local sticker database, and messages that reference that id are then posted. Sends that arrive
 * before the id is known wait in msgQueue and are drained once the upload finishes. Every post
 * runs on one shared single-thread executor, so posts go out one at a time. A per-recipient send
 * date kept in the invite table decides whether an image message carries the invite flag, and the
 * cancel methods set volatile flags and close the active HTTP client.
 */
package com.linecorp.selfiecon.line;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.infra.net.HttpPostRequestStrategyWithEtag;
import com.linecorp.selfiecon.line.model.LineLoginInfo;
import com.linecorp.selfiecon.line.model.LineUser;
import com.linecorp.selfiecon.line.model.SendTarget;
import com.linecorp.selfiecon.line.net.ApiResult;
import com.linecorp.selfiecon.line.net.ErrorType;
import com.linecorp.selfiecon.line.net.HttpErrorObject;
import com.linecorp.selfiecon.line.net.HttpResponseObject;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.storage.db.dao.HYLineInviteDao;
import com.linecorp.selfiecon.storage.db.dao.HYStickerDao430;
import com.linecorp.selfiecon.storage.preference.BasicPreference;
import com.linecorp.selfiecon.utils.concurrent.CustomAsyncTask;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;
import com.linecorp.selfiecon.utils.concurrent.HandySerialAsyncTaskEx;
import com.linecorp.selfiecon.utils.device.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfieServerApi {

    private static final LogObject LOG = new LogObject("SelfieServerApi");

    /**
     * 60 * 24 * 7 = 10080 minutes. It also sets how long after the stored install time invite
     * tracking stays off.
     */
    private static int                  SEVEN_DAYS_IN_MINUTE     = (60 * 24 * 7);
    /**
     * Minutes that must pass since the stored send date for a recipient before the invite flag is
     * set again. A negative value turns the flag off, and setInviteMsgAvailableMinute changes it
     * for all instances.
     */
    public  static int                  INVITE_MSG_AVAILABLE_MINITE = SEVEN_DAYS_IN_MINUTE; // default is 7d
    public  static       int            NEWMARK_SHOW_DURATION    = SEVEN_DAYS_IN_MINUTE; // default is 7d
    /**
     * -1 means there is no sticker row, so getObsIdFromDB returns null and the image has to be
     * uploaded.
     */
    private volatile     long           stickerDbId              = -1;
    private volatile     String         stickerId                = "";
    /**
     * Empty until an id is known. Once it is set, reserveAndUploadOBS returns false and callers
     * post directly. resetObsId sets it back to empty.
     */
    private volatile     String         obsID                    = ""; // unique id for selfiecon contents

    /**
     * Messages waiting for an OBS id. sendMessage's background task drains it, and so does the
     * upload failure callback.
     */
    private LinkedBlockingQueue<MessageInfo> msgQueue   = new LinkedBlockingQueue<MessageInfo>();
    /**
     * True from the start of an upload until the uploader reports back. While it is true, new
     * messages only join the queue, so no second upload starts.
     */
    private                         boolean        isUploading                   = false;
    /**
     * Each send clears its own flag and each cancel sets it. It is read only when the HTTP call
     * throws, which turns that failure into a CANCELLED result.
     */
    private volatile                boolean        isSendToLineCanceled          = false;
    private volatile                boolean        isSendTimeLineCancelled       = false;
    /**
     * Holds the client of the latest request of each kind, so the cancel methods have something to
     * close.
     */
    private                         HandyHttpClientImpl sendToLineHttpClient;
    private                         HandyHttpClientImpl timeLineHttpClient;
    /**
     * Static and shared by every instance, and created lazily by whichever send method runs first.
     * Having a single thread keeps all message posts in order.
     */
    public static                   Executor       SINGLE_EXECUTOR;

    private LineOBSImageUploader obsImgUploader;

    /**
     * The sticker id given here goes into the image message JSON.
     */
    public SelfieServerApi(long stickerDbId, String stickerId) {
        this.stickerDbId = stickerDbId;
        this.stickerId = stickerId;
        obsImgUploader = new LineOBSImageUploader();
    }

    /**
     * stickerId stays empty here, so image messages built by this instance send an empty
     * stickerId.
     */
    public SelfieServerApi(Uri uploadUri, long stickerDbId) {
        this.stickerDbId = stickerDbId;
        obsImgUploader = new LineOBSImageUploader();
        obsImgUploader.setUploadUir(uploadUri);
    }

    public void setUploadBitmap(Bitmap bitmap) {
        obsImgUploader.setUploadBitmap(bitmap);
    }

    /**
     * Returns false only when obsID is already set in memory; the caller then posts directly and
     * this method does nothing. In every other case msgInfo is queued and true is returned: the
     * message then either goes out at once with an id read from the database, joins an upload
     * already running, or starts a new upload. Either way its listener is called from the queue
     * path.
     */
    private boolean reserveAndUploadOBS(final SendTarget sendTarget, final LineLoginInfo loginInfo, MessageInfo msgInfo) {

        if (StringUtils.isNotBlank(obsID)) {
            return false;
        }

        // Null when stickerDbId is -1. Empty when the lookup fails. Otherwise it is the stored id
        // for this target.
        final String obsIdForLine = getObsIdFromDB(sendTarget, stickerDbId);
        if (isValidObsId(obsIdForLine)) {
            LOG.debug("hit obsIdForLine, so not upload image stickerDbId:" + stickerDbId);
            // The message is queued before sendMessage so that the task, which drains the whole
            // queue, picks it up.
            msgQueue.add(msgInfo);
            obsID = obsIdForLine;
            sendMessage(loginInfo);
            return true;
        } else {
            LOG.debug("no hit obsIdForLine");
            LOG.debug("reserveMessage");
            msgQueue.add(msgInfo);

            // An upload is already running. Its onCompleted calls sendMessage, which drains this
            // message too.
            if (isUploading) {
                return true;
            } else {
                isUploading = true;
                String channelId = String.valueOf(LineSdkContextManager.getSdkContext().getChannelId());
                obsImgUploader.upload(sendTarget, loginInfo, channelId, stickerId, new LineOBSImageUploader.OBSUploadListener() {
                    @Override
                    public void onCompleted(String oid) {
                        LOG.debug("obs upload complete");
                        isUploading = false;
                        // The id is kept in memory and saved to the database, so later sends for
                        // this sticker and target skip the upload.
                        obsID = oid;
                        updateObsIdToDB(sendTarget, stickerDbId, obsID);
                        sendMessage(loginInfo);
                    }

                    @Override
                    public void onFailed(ErrorType errorType) {
                        isUploading = false;
                        // For these error types the stored id is cleared, so the next send uploads
                        // again.
                        if (ErrorType.needToReUploadToObs(errorType)) {
                            resetObsId(sendTarget);
                        }
                        // upload failed: report the error to every queued listener
                        while (msgQueue.peek() != null) {
                            MessageInfo msgInfo = msgQueue.poll();
                            if (msgInfo.listener != null) {
                                msgInfo.listener.onCompleted(new ApiResult(false, errorType));
                            }
                        }
                    }
                });
                return true;
            }
        }
    }

    /**
     * False for null or empty, true otherwise.
     */
    private boolean isValidObsId(String obsId) {
        return (obsId == null || obsId.isEmpty()) ? false : true;
    }

    private void log(HttpResponseObject httpResponse) {
        if (httpResponse != null) {
            StringBuilder sb = new StringBuilder();
            HttpErrorObject error = httpResponse.error;
            sb.append("sendMessage:obj.success = " + httpResponse.success);
            if (error != null) {
                sb.append("error.errorCode = " + error.errorCode + ", error.msg = " + error.errorMessageCode);
            }
            LOG.debug(sb.toString());
        } else {
            LOG.debug("sendMessage:httpResponse is Null!");
        }
    }

    /**
     * The background step polls every queued message, posts it with the current obsID and stores
     * one MessageResult per message. onResult then hands the results to their listeners in queue
     * order. On failures that need a re-upload it clears the id first.
     */
    private void sendMessage(final LineLoginInfo loginInfo) {
        if (SINGLE_EXECUTOR == null) {
            SINGLE_EXECUTOR = CustomAsyncTask.getNewSingleThreadExecutorWithUnlimitedQueue();
        }

        HandySerialAsyncTaskEx serialTask = new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {
            // Carries results from the background step to onResult.
            LinkedBlockingQueue<MessageResult> listenerQueue = new LinkedBlockingQueue<MessageResult>();
            // Holds the target of the last message processed. onResult passes it to resetObsId for
            // every failed result that needs a re-upload.
            SendTarget sendTarget = null;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                LOG.debug("msgQueue.size() = " + msgQueue.size());
                while (msgQueue.peek() != null) {
                    MessageInfo msgInfo = msgQueue.poll();
                    HttpResponseObject httpResponseObj = null;
                    try {
                        if (msgInfo instanceof SelfieServerApi.ImageMessageInfo) {
                            SelfieServerApi.ImageMessageInfo imgMsgInfo = (SelfieServerApi.ImageMessageInfo)msgInfo;
                            httpResponseObj = requestImageMessage(imgMsgInfo.lineUser, obsID, loginInfo.accessToken);
                            sendTarget = SendTarget.LINE;
                        } else if (msgInfo instanceof SelfieServerApi.TimeLineMessageInfo) {
                            SelfieServerApi.TimeLineMessageInfo timelineMsgInfo = (SelfieServerApi.TimeLineMessageInfo)msgInfo;
                            httpResponseObj = requestTimeLineMessage(timelineMsgInfo.msg, obsID, loginInfo.accessToken);
                            sendTarget = SendTarget.TIMELINE;
                        }
                    } catch (Exception e) {
                        LOG.warn(e);
                    }

                    ApiResult apiResult = new ApiResult(httpResponseObj);
                    listenerQueue.add(new MessageResult(msgInfo.listener, apiResult));
                }
                return true;
            }

            @Override
            public void onResult(boolean result, Exception raisedException) {
                while (listenerQueue.peek() != null) {
                    MessageResult msgResult = listenerQueue.poll();
                    // The id is cleared before the listener runs, so a retry started from the
                    // listener uploads again.
                    if (msgResult.result.isFailed()) {
                        if(ErrorType.needToReUploadToObs(msgResult.result.errorType)) {
                            resetObsId(sendTarget);
                        }
                    }

                    if (msgResult.listener != null) {
                        msgResult.listener.onCompleted(msgResult.result);
                    }
                }
            }
        });

        serialTask.executeOnExecutor(SINGLE_EXECUTOR);
    }

    /**
     * Pairs a listener with its result so onResult can deliver each one after the background step.
     */
    static class MessageResult {
        public OnCompleteListener listener;
        public ApiResult result;

        public MessageResult(OnCompleteListener listener, ApiResult result) {
            this.listener = listener;
            this.result = result;
        }
    }


    /**
     * Used when obsID is already known. It runs one image post on the shared executor and passes
     * the result to the listener, skipping the queue.
     */
    private void sendImageMessageDirectly(final LineLoginInfo loginInfo, final LineUser lineUser, final OnCompleteListener listener) {
        if (SINGLE_EXECUTOR == null) {
            SINGLE_EXECUTOR = CustomAsyncTask.getNewSingleThreadExecutorWithUnlimitedQueue();
        }

        HandySerialAsyncTaskEx serialTask = new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {
            HttpResponseObject responseObj;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                responseObj = requestImageMessage(lineUser, obsID, loginInfo.accessToken);
                return true;
            }

            @Override
            public void onResult(boolean result, Exception raisedException) {
                if (listener != null) {
                    listener.onCompleted(new ApiResult(responseObj));
                }
            }
        });
        serialTask.executeOnExecutor(SINGLE_EXECUTOR);
    }


    /**
     * Timeline counterpart of sendImageMessageDirectly: one post on the shared executor, with the
     * result passed to the listener.
     */
    private void sendTimeLineMessageDirectly(final LineLoginInfo loginInfo, final String msg, final OnCompleteListener listener) {
        if (SINGLE_EXECUTOR == null) {
            SINGLE_EXECUTOR = CustomAsyncTask.getNewSingleThreadExecutorWithUnlimitedQueue();
        }

        HandySerialAsyncTaskEx serialTask = new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {
            HttpResponseObject responseObj;
            @Override
            public boolean executeExceptionSafely() throws Exception {
                responseObj = requestTimeLineMessage(msg, obsID, loginInfo.accessToken);
                return true;
            }

            @Override
            public void onResult(boolean result, Exception raisedException) {
                if (listener != null) {
                    listener.onCompleted(new ApiResult(responseObj));
                }
            }
        });
        serialTask.executeOnExecutor(SINGLE_EXECUTOR);
    }

    public interface OnCompleteListener {
        public void onCompleted(ApiResult obj);
    }

    /**
     * The subclass type decides which request sendMessage makes and which cancel method may clear
     * the queue.
     */
    static class MessageInfo {
        public OnCompleteListener listener;
    }

    static class ImageMessageInfo extends MessageInfo {
        public LineUser lineUser;

        public ImageMessageInfo(LineUser lineUser, OnCompleteListener listener) {
            this.lineUser = lineUser;
            this.listener = listener;
        }

    }

    static class TimeLineMessageInfo extends MessageInfo {
        public String msg;
        public TimeLineMessageInfo(String msg, OnCompleteListener listener) {
            this.msg = msg;
            this.listener = listener;
        }
    }

    /**
     * With a null loginInfo it only logs, and the listener is never called. When the network is
     * down the listener is called at once with NET_WORK_NOT_AVAILABLE, so the listener must not be
     * null in that case.
     */
    public void sendImageMessage(final LineLoginInfo loginInfo, LineUser lineUser, OnCompleteListener listener) {
        if (loginInfo == null) {
            LOG.warn("sendImageMessage:loginInfo is null!!");
        } else {
            if (NetworkUtils.isNetworkConnected() == false) {
                listener.onCompleted(new ApiResult(false, ErrorType.NET_WORK_NOT_AVAILABLE));
                return;
            }
            isSendToLineCanceled = false;
            if (reserveAndUploadOBS(SendTarget.LINE, loginInfo, new ImageMessageInfo(lineUser, listener)) == false) {
                sendImageMessageDirectly(loginInfo, lineUser, listener);
            }
        }
    }

    /**
     * The flag is set on the caller's thread and the cleanup runs on HandyExecutor. The upload is
     * stopped and the queue cleared only when every queued message is an image message, so a
     * queued timeline message that shares the same upload is not dropped.
     */
    public void cancelSendToLine() {
        isSendToLineCanceled = true;

        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isUploading) {
                    boolean existSendToLineMsgOnley = true;
                    Iterator<MessageInfo> iter = msgQueue.iterator();
                    while (iter.hasNext()) {
                        MessageInfo info = iter.next();
                        if (!(info instanceof ImageMessageInfo)) {
                            existSendToLineMsgOnley = false;
                            break;
                        }
                    }

                    if (existSendToLineMsgOnley) {
                        obsImgUploader.shutDownConnection();
                        // The cleared messages' listeners are not called here.
                        msgQueue.clear();
                    }
                }

                // If the call in progress throws after this close, requestImageMessage sees the
                // flag and returns CANCELLED.
                if (sendToLineHttpClient != null) {
                    sendToLineHttpClient.close();
                }
            }
        });
    }

    /**
     * Decides the invite flag, posts the JSON body with the access token and records the send date
     * only on success. The URL depends on whether the recipient is a group.
     */
    private HttpResponseObject requestImageMessage(LineUser lineUser, String obsId, String accessToken) {
        boolean needInvite = checkInviteOfImageMessage(lineUser.mid);

        HttpPostRequestStrategyWithEtag httpreqeust
                = new HttpPostRequestStrategyWithEtag(makeImageMsgJson(lineUser.mid, obsId, needInvite), accessToken);

        // A new client is made for each request and kept in the field so cancelSendToLine can
        // close it.
        sendToLineHttpClient = new HandyHttpClientImpl();
        sendToLineHttpClient.setHttpReqeustStategy(httpreqeust);

        String serverUrl = ServerUrlBuilder.getImageMessageServerUrl(lineUser.isGroup);
        HttpResponse httpResponse = null;
        try {
            httpResponse = sendToLineHttpClient.getHttpResponse(serverUrl);
        } catch (Exception e) {
            // When not cancelled, httpResponse stays null and getResponseObj turns that into an
            // empty HttpResponseObject.
            if (isSendToLineCanceled) {
                return new HttpResponseObject(false, ErrorType.CANCELLED.errorCode);
            }
        }

        HttpResponseObject obj = getResponseObj(httpResponse);

        log(obj);

        if (obj != null && obj.success) {
            insertOrUpdateMidToDB(lineUser.mid);
        }

        return obj;
    }

    /**
     * Decides whether the image message to the given user should carry the invite sign,
     * based on the locally stored last send date for that user.
     */
    private boolean checkInviteOfImageMessage(String mid) {
        boolean needInvite = false;

        // invite is only considered once 7 days have passed since the 4.0.0 install time
        Date installDate = BasicPreference.instance().getVersion400InstallTime();
        // Until 7 days after the stored install time the flag stays false. For example, with an
        // install on day 0 the invite is first considered on day 7.
        if (checkDateExpired(installDate, SEVEN_DAYS_IN_MINUTE)) {
            // a negative duration disables the invite sign
            if (INVITE_MSG_AVAILABLE_MINITE < 0) {
                return false;
            }

            DBContainer dbcon = new DBContainer();
            HYLineInviteDao dao = dbcon.hyLineInviteDao;
            Date lastSendDate = null;
            try {
                lastSendDate = dao.getSendDate(mid);
            } catch (Exception e) {
                LOG.warn(e);
            } finally {
                dbcon.close();
            }

            // No stored date means no earlier send was recorded, or the lookup failed, so the
            // invite is sent.
            if (lastSendDate == null) {
                needInvite = true;
            } else {
                LOG.debug("checkInviteOfImageMessage.get last sendDate:" + lastSendDate.toLocaleString());
                // With the default 10080 minutes, a last send 3 days ago gives false and one 8
                // days ago gives true.
                needInvite = checkDateExpired(lastSendDate, INVITE_MSG_AVAILABLE_MINITE);
                LOG.debug("needInvite: " + needInvite);
            }
        }

        return needInvite;
    }

    /**
     * True when fromDate plus validMinute is at or before now. For example, from 10:00 with 60
     * minutes it becomes true at 11:00. A negative validMinute makes it true earlier.
     */
    private static boolean checkDateExpired(Date fromDate, int validMinute) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(fromDate.getTime());
        cal.add(Calendar.MINUTE, validMinute);
        LOG.debug("available: " + cal.getTime().toLocaleString());
        LOG.debug("current: " + new Date(System.currentTimeMillis()).toLocaleString());
        return (cal.getTimeInMillis() <= System.currentTimeMillis());
    }

    /**
     * Uses the same install-time gate as checkInviteOfImageMessage. A new mid is inserted. An
     * existing one is updated only once its window has expired, so the date marks the start of the
     * current window. With the default, sends on days 0, 3 and 8 store days 0, 0 and 8.
     */
    private void insertOrUpdateMidToDB(String mid) {
        Date installDate = BasicPreference.instance().getVersion400InstallTime();
        if (checkDateExpired(installDate, SEVEN_DAYS_IN_MINUTE)) {
            DBContainer dbcon = new DBContainer();
            HYLineInviteDao dao = dbcon.hyLineInviteDao;

            try {
                if (dao.isExist(mid)) {
                    Date lastSendDate = dao.getSendDate(mid);
                    // only refresh the send date once INVITE_MSG_AVAILABLE_MINITE has passed
                    if (checkDateExpired(lastSendDate, INVITE_MSG_AVAILABLE_MINITE)) {
                        dao.update(mid);
                        LOG.debug("update last sendDate:" + new Date().toLocaleString());
                    }
                } else {
                    dao.insert(mid);
                    LOG.debug("insert last sendDate:" + new Date().toLocaleString());
                }
            } catch (Exception e) {
                LOG.warn(e);
            } finally {
                dbcon.close();
            }
        }
    }

    /**
     * Reads the id column that matches the target. Any exception, such as a missing row, is logged
     * and the empty string is returned.
     */
    private String getObsIdFromDB(SendTarget sendTarget, long dbId) {
        if (dbId == -1) {
            return null;
        }

        String haveObsId = "";
        DBContainer dbcon = new DBContainer();
        try {
            HYStickerDao430 hyStickerDao430 = dbcon.hyStickerDao;
            StickerItemData stickerItemData = hyStickerDao430.getByStickerDbId(dbId);
            switch (sendTarget) {
                case LINE:
                    haveObsId = stickerItemData.obsIdForLine;
                    break;
                case TIMELINE:
                    haveObsId = stickerItemData.obsIdForTimeline;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LOG.warn(e);
        } finally {
            dbcon.close();
        }
        return haveObsId;
    }

    /**
     * Clears the id in memory and in this target's database column, so the next send uploads
     * again.
     */
    public void resetObsId(SendTarget sendTarget) {
        obsID = "";
        updateObsIdToDB(sendTarget, stickerDbId, obsID);
    }

    /**
     * Saves the current in-memory id to this target's column.
     */
    public void updateObsIdToDB(SendTarget sendTarget) {
        updateObsIdToDB(sendTarget, stickerDbId, obsID);
    }

    private void updateObsIdToDB(SendTarget sendTarget, long id, String obsId) {
        DBContainer dbcon = new DBContainer();
        try {
            HYStickerDao430 hyStickerDao430 = dbcon.hyStickerDao;
            StickerItemData stickerItemData = hyStickerDao430.getByStickerDbId(id);
            // Nothing is written when the row is missing. The finally block still closes the
            // container.
            if (stickerItemData == null) {
                return;
            }

            switch (sendTarget) {
                case LINE:
                    stickerItemData.obsIdForLine = obsId;
                    break;
                case TIMELINE:
                    stickerItemData.obsIdForTimeline = obsId;
                    break;
                default:
                    break;
            }
            hyStickerDao430.insertOrUpdate(stickerItemData.id, stickerItemData);
        } catch(Exception e) {
            LOG.warn(e);
        } finally {
            dbcon.close();
        }
    }

    /**
     * A JSONException is only logged and the partly filled object is still sent.
     */
    private String makeImageMsgJson(String mid, String oid, boolean needInvite) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("toMid", mid);
            obj.put("oid", oid);
            obj.put("invite", needInvite);
            obj.put("stickerId", stickerId);
        } catch (JSONException e) {
            LOG.warn(e);
        }
        return obj.toString();
    }

    /**
     * Same flow as requestImageMessage but with no invite handling. The obsID parameter hides the
     * field of the same name.
     */
    private HttpResponseObject requestTimeLineMessage(String msg, String obsID, String accessToken) {
        HttpPostRequestStrategyWithEtag httpreqeust
                = new HttpPostRequestStrategyWithEtag(makeTimeLineJson(msg, obsID), accessToken);

        timeLineHttpClient = new HandyHttpClientImpl();
        timeLineHttpClient.setHttpReqeustStategy(httpreqeust);

        String serverUrl = ServerUrlBuilder.getTimelineServerUrl();
        HttpResponse httpResponse = null;
        try {
            httpResponse = timeLineHttpClient.getHttpResponse(serverUrl);
        } catch (Exception e) {
            if (isSendTimeLineCancelled) {
                return new HttpResponseObject(false, ErrorType.CANCELLED.errorCode);
            }
        }
        return getResponseObj(httpResponse);
    }

    /**
     * Unlike sendImageMessage, a null loginInfo is only logged and execution carries on.
     */
    public void sendTimeLineMessage(final LineLoginInfo loginInfo, final String msg, OnCompleteListener listener) {
        if (loginInfo == null) {
            LOG.warn("sendTimeLineMessage:loginInfo is null!!");
        }

        if (NetworkUtils.isNetworkConnected() == false) {
            listener.onCompleted(new ApiResult(false, ErrorType.NET_WORK_NOT_AVAILABLE));
            return;
        }

        isSendTimeLineCancelled = false;
        if (reserveAndUploadOBS(SendTarget.TIMELINE, loginInfo, new TimeLineMessageInfo(msg, listener)) == false) {
            sendTimeLineMessageDirectly(loginInfo, msg, listener);
        }
    }

    /**
     * Timeline version of cancelSendToLine. The queue is cleared only when it holds nothing but
     * timeline messages, and the timeline client is closed.
     */
    public void cancelSendTimeLine() {
        isSendTimeLineCancelled = true;

        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isUploading) {
                    boolean existTimeLineMsgOnly = true;
                    Iterator<MessageInfo> iter = msgQueue.iterator();
                    while (iter.hasNext()) {
                        MessageInfo info = iter.next();
                        if (!(info instanceof TimeLineMessageInfo)) {
                            existTimeLineMsgOnly = false;
                            break;
                        }
                    }

                    if (existTimeLineMsgOnly) {
                        obsImgUploader.shutDownConnection();
                        msgQueue.clear();
                    }
                }

                if (timeLineHttpClient != null) {
                    timeLineHttpClient.close();
                }
            }
        });
    }

    private String makeTimeLineJson(String msg, String oid) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("message", msg);
            obj.put("oid", oid);
        } catch (JSONException e) {
            LOG.warn(e);
        }

        return obj.toString();
    }

    /**
     * Any exception, including a null response, gives an empty HttpResponseObject. The status code
     * is only logged, and the result comes from the parsed body.
     */
    private HttpResponseObject getResponseObj(HttpResponse httpResponse) {
        int statusCode;
        String responseData;

        try {
            statusCode = httpResponse.getStatusLine().getStatusCode();
            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream in = httpEntity.getContent();
            responseData = convertStreamToString(in);

            LOG.debug("HttpResponse status : " + statusCode
                    + ", HttpResponse response : " + responseData);
            return parseJsonData(responseData);

        } catch (Exception e) {
            LOG.warn(e);
            return new HttpResponseObject();
        }
    }

    /*
     * Json data parsing
     */
    private HttpResponseObject parseJsonData(String data) {
        // A parse failure gives an empty HttpResponseObject in place of an exception.
        HttpResponseObject obj = null;
        try {
            Gson gson = new GsonBuilder().create();
            obj = gson.fromJson(data, HttpResponseObject.class);
            LOG.debug("parseJsonData result :" + obj);
        } catch (Exception e) {
            LOG.error("JSONException :" + e.getMessage());
            obj = new HttpResponseObject();
        }
        return obj;
    }

    /**
     * Adds a newline after every line, so non-empty output ends with one. On an IOException it
     * returns what was read so far, and the stream is always closed.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            LOG.warn(e.getMessage(), e.getCause());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                LOG.warn(e.getMessage(), e.getCause());
            }
        }
        return sb.toString();
    }

    /**
     * Sets the invite window for all instances. Negative values turn the invite flag off.
     */
    public static void setInviteMsgAvailableMinute(int inviateMsgAvailableMinute) {
        SelfieServerApi.INVITE_MSG_AVAILABLE_MINITE = inviateMsgAvailableMinute;
    }
}
