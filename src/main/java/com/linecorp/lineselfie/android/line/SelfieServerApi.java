/*
 * Sends a sticker image to LINE users or to the timeline, uploading the image to OBS first only
 * when no OBS object id is known for it. The public send methods check the network, then
 * reserveAndUploadOBS either reports that an id is already cached, in which case the caller sends
 * directly, or queues the message in msgQueue. A queued message is sent at once if the sticker's
 * DB row already holds an id; otherwise one upload is started and its callback drains the queue
 * through sendMessage, or fails every queued listener. Message requests run on the shared
 * single-thread SINGLE_EXECUTOR. Image sends also read and write an invite table to decide whether
 * to flag an invite, and a failure that needs a server check clears the cached id in memory and in
 * the DB so the next send uploads again.
 */
package com.linecorp.lineselfie.android.line;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gsonex.Gson;
import com.google.gsonex.GsonBuilder;
import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.db.dao.LineInviteDao;
import com.linecorp.lineselfie.android.db.dao.StickerDao;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.helper.CustomAsyncTask;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandySerialAsyncTaskEx;
import com.linecorp.lineselfie.android.helper.utils.NetworkUtils;
import com.linecorp.lineselfie.android.line.model.LineLoginInfo;
import com.linecorp.lineselfie.android.line.model.LineUser;
import com.linecorp.lineselfie.android.line.net.ApiResult;
import com.linecorp.lineselfie.android.line.net.ErrorType;
import com.linecorp.lineselfie.android.line.net.HttpErrorObject;
import com.linecorp.lineselfie.android.line.net.HttpResponseObject;
import com.linecorp.lineselfie.android.resource.net.HttpPostRequestStrategyWithEtag;
import com.linecorp.lineselfie.android.resource.net.ServerUrlBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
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
     * Static and single-threaded, so message requests from every instance run one at a time in
     * submission order.
     */
    public static final Executor SINGLE_EXECUTOR = CustomAsyncTask.getNewSingleThreadExecutorWithUnlimitedQueue();

    /**
     * 60 * 24 * 7 = 10080 minutes.
     */
    private static int SEVEN_DAYS_IN_MINUTE = 60 * 24 * 7;

    /** 초대 문자를 보내기 유효 기간: 7일 **/
    public static int INVITE_MSG_AVAILABLE_MINITE = SEVEN_DAYS_IN_MINUTE;
    /**
     * Both windows start at 10080 minutes; INVITE_MSG_AVAILABLE_MINITE can be replaced through
     * setInviteMsgAvailableMinute, and a negative value turns the invite check off.
     */
    public static int NEWMARK_SHOW_DURATION = SEVEN_DAYS_IN_MINUTE;

    /** create후 DB에 삽입하기 위한 Sticker DB ID **/
    private volatile long stickerDbId = -1;

    /** OBS업로드 후의 OBS ID. 이를 가지고 있으면 업로드 재시도할 필요 없음.**/
    private volatile String obsID = "";

    /**
     * Holds messages waiting for an obsID; it is emptied either by sendMessage after an id is
     * known or by the upload failure callback.
     */
    private LinkedBlockingQueue<MessageInfo> msgQueue = new LinkedBlockingQueue<MessageInfo>();

    private LineOBSImageUploader obsImgUploader;

    /**
     * OBS 업로드 중인지 여부. 업로드 중에 중복해서 업로드하는지 방지해서, 성공했을 때 모든 메시지를 전송하도록 하기 위함.
     **/
    private boolean isUploading = false;

    /**
     * 메시지 전송 등의 작업 취소 처리용
     */
    private HandyHttpClientImpl timeLineHttpClient;
    /**
     * Reset by each sendTimeLineMessage call and set by cancelSendTimeLine; requestTimeLineMessage
     * reads it to turn the exception from a closed client into a CANCELLED result.
     */
    private volatile boolean isSendTimeLineCancelled = false;

    /**
     * OBS 업로드를 위한 ObsID 생성하기 위한 생성자.
     *
     * @param bitmap Bitmap
     */
    public SelfieServerApi(Bitmap bitmap, long stickerDbId) {
        // A stickerDbId of -1 means there is no DB row, so getObsIdFromDB returns null and an
        // upload is always needed.
        this.stickerDbId = stickerDbId;
        obsImgUploader = new LineOBSImageUploader(bitmap);
    }

    public SelfieServerApi(Uri uri, long stickerDbId) {
        this.stickerDbId = stickerDbId;
        obsImgUploader = new LineOBSImageUploader(uri);
    }

    /**
     * ObsID 확인해서 없으면 업로드하고 있으면 업로드하지 않고 메시지 보내게 하는 메소드.
     * @param loginInfo LoginInfo
     * @param msgInfo MessageInfo
     */
    private boolean reserveAndUploadOBS(final LineLoginInfo loginInfo, MessageInfo msgInfo) {
        // true means the message went into msgQueue and will be answered from there; false means
        // obsID is already set, the message was not queued, and the caller must send it itself.
        boolean reserved = true;
        if (StringUtils.isNotBlank(obsID)) {
            reserved = false;
        } else {
            String savedObsId = getObsIdFromDB(stickerDbId);
            if (isValidObsId(savedObsId)) {
                LOG.debug("hit obsId, so not upload image stickerDbId:" + stickerDbId);
                // Queued before sendMessage so that the drain in sendMessage picks up this message
                // along with any earlier ones.
                msgQueue.add(msgInfo);
                obsID = savedObsId;
                sendMessage(loginInfo);
            } else {
                LOG.debug("no hit obsId");
                LOG.debug("reserveMessage");
                msgQueue.add(msgInfo);
                // A second call during an upload only queues its message; the single onCompleted
                // then sends everything in the queue with the new id.
                if (!isUploading) {
                    isUploading = true;
                    String channelId = String.valueOf(LineSdkContextManager.getSdkContext().getChannelId());
                    obsImgUploader.upload(loginInfo, channelId, new LineOBSImageUploader.OBSUploadListener() {
                        @Override
                        public void onCompleted(String oid) {
                            LOG.debug("obs upload complete");
                            isUploading = false;
                            obsID = oid;
                            // Saving the id to the sticker row lets a later instance for the same
                            // sticker skip the upload.
                            updateObsIdToDB(stickerDbId, obsID);
                            sendMessage(loginInfo);
                        }

                        @Override
                        public void onFailed(ErrorType errorType) {
                            isUploading = false;
                            // Queued messages are not retried: each is removed and its listener,
                            // if any, gets the upload error.
                            while (msgQueue.peek() != null) {
                                MessageInfo msgInfo = msgQueue.poll();
                                if (msgInfo.listener != null) {
                                    msgInfo.listener.onCompleted(new ApiResult(false, errorType));
                                }
                            }
                        }
                    });
                }
            }
        }
        return reserved;
    }

    /**
     * null covers the -1 case and a null stored id; an empty string is returned by getObsIdFromDB
     * when the lookup throws.
     */
    private boolean isValidObsId(String savedObsId) {
        return savedObsId != null && !savedObsId.isEmpty();
    }

    /**
     * Only writes debug output about the parsed response; it has no effect on results.
     */
    private void log(HttpResponseObject obj) {
        if (obj != null) {
            HttpErrorObject error = obj.error;
            StringBuilder sb = new StringBuilder();
            sb.append("sendMessage:obj.success = " + obj.success);
            if (error != null) {
                sb.append("error.errorCode = " + error.errorCode + ", error.msg = " + error.errorMessageCode);
            }
            LOG.debug(sb.toString());
        } else {
            LOG.debug("sendMessage:httpResponse is Null!");
        }
    }

    /**
     * 메시지를 전송. 큐에 있는 MessageInfo를 전부 전송함.
     */
    private void sendMessage(final LineLoginInfo loginInfo) {
        // The command drains msgQueue on the executor thread and only collects results; listeners
        // are called afterwards in onResult, one MessageResult per message, in queue order.
        final HandySerialAsyncTaskEx task = new HandySerialAsyncTaskEx(
                new HandyAsyncCommandEx() {
                    // Results are buffered here so that no listener runs inside the network loop.
                    LinkedBlockingQueue<MessageResult> listenerQueue = new LinkedBlockingQueue<MessageResult>();
                    @Override
                    public boolean executeExceptionSafely() throws Exception {
                        LOG.debug("msgQueue.size() = "+msgQueue.size());
                        while (msgQueue.peek() != null) {
                            MessageInfo msgInfo = msgQueue.poll();
                            HttpResponseObject obj = null;
                            // If a request throws, or the message is of neither subtype, obj stays
                            // null and an ApiResult is still built from it, so each message still
                            // produces a result for its listener.
                            try {
                                if (msgInfo instanceof ImageMessageInfo) {
                                    ImageMessageInfo info = (ImageMessageInfo) msgInfo;
                                    obj = requestImageMessage(info.lineUser, obsID, loginInfo.accessToken);
                                } else if (msgInfo instanceof TimeLineMessageInfo) {
                                    TimeLineMessageInfo info = (TimeLineMessageInfo) msgInfo;
                                    obj = requestTimeLineMessage(info.msg, obsID, loginInfo.accessToken);
                                }
                            } catch (Exception e) {
                                LOG.warn(e);
                            }
                            ApiResult result = new ApiResult(obj);
                            listenerQueue.add(new MessageResult(msgInfo.listener, result));
                        }
                        return true;
                    }

                    @Override
                    public void onResult(boolean result, Exception e) {
                        while (listenerQueue.peek() != null) {
                            MessageResult msgResult = listenerQueue.poll();
                            // When the error type calls for a server check, the cached id is
                            // cleared in memory and in the DB (stored as null), so isValidObsId
                            // fails next time and a new upload starts.
                            if (msgResult.result.isFailed() && ErrorType.needToCheckServer(msgResult.result.errorType)) {
                                obsID = "";
                                updateObsIdToDB(stickerDbId, null);
                            }

                            if (msgResult.listener != null) {
                                msgResult.listener.onCompleted(msgResult.result);
                            }
                        }
                    }
                });
        task.executeOnExecutor(SINGLE_EXECUTOR);
    }

    /**
     * Used only when obsID was already set; unlike sendMessage it does not clear the cached id on
     * a server-check error.
     */
    private void sendImageMessageDirectly(final LineLoginInfo loginInfo,
            final LineUser lineUser,
            final OnCompleteListener listener) {
        final HandySerialAsyncTaskEx task = new HandySerialAsyncTaskEx(
                new HandyAsyncCommandEx() {
                    HttpResponseObject responseObj;

                    @Override
                    public boolean executeExceptionSafely() throws Exception {
                        responseObj = requestImageMessage(lineUser, obsID, loginInfo.accessToken);
                        return true;
                    }

                    @Override
                    public void onResult(boolean result, Exception e) {
                        if (listener != null) {
                            listener.onCompleted(new ApiResult(responseObj));
                        }
                    }
                });
        task.executeOnExecutor(SINGLE_EXECUTOR);
    }

    /**
     * Same as sendImageMessageDirectly, but for a timeline post.
     */
    private void sendTimeLineMessageDirectly(final LineLoginInfo loginInfo,
            final String msg,
            final OnCompleteListener listener) {
        final HandySerialAsyncTaskEx task = new HandySerialAsyncTaskEx(
                new HandyAsyncCommandEx() {
                    HttpResponseObject responseObj;

                    @Override
                    public boolean executeExceptionSafely() throws Exception {
                        responseObj = requestTimeLineMessage(msg, obsID, loginInfo.accessToken);
                        return true;
                    }

                    @Override
                    public void onResult(boolean result, Exception e) {
                        if (listener != null) {
                            listener.onCompleted(new ApiResult(responseObj));
                        }
                    }
                });
        task.executeOnExecutor(SINGLE_EXECUTOR);
    }

    /**
     * A null loginInfo returns without calling the listener, while with no network the listener is
     * called at once without a null check, so listener must not be null on that path.
     */
    public void sendImageMessage(LineLoginInfo loginInfo, LineUser lineUser, OnCompleteListener listener) {
        if (loginInfo == null) {
            LOG.warn("sendImageMessage:loginInfo is null!!");
            return;
        }

        if (!NetworkUtils.isNetworkConnected()) {
            listener.onCompleted(new ApiResult(false, ErrorType.NET_WORK_NOT_AVAILABLE));
            return;
        }

        boolean reserved = reserveAndUploadOBS(loginInfo, new ImageMessageInfo(lineUser, listener));

        // OBS 업로드 할 필요가 없을 경우 즉시 메시지 보내기.
        if (!reserved) {
            sendImageMessageDirectly(loginInfo, lineUser, listener);
        }
    }

    /**
     * Decides the invite flag before posting {toMid, oid, invite}; lineUser.isGroup chooses the
     * URL. A successful send records the mid in the invite table.
     */
    private HttpResponseObject requestImageMessage(LineUser lineUser, String obsID, String accessToken) {
        boolean needInvite = checkInviteOfImageMessage(lineUser.mid);
        HttpPostRequestStrategyWithEtag httpPost =
                new HttpPostRequestStrategyWithEtag(makeImageMsgJson(lineUser.mid, obsID, needInvite), accessToken);
        HandyHttpClientImpl httpClient = new HandyHttpClientImpl();
        httpClient.setHttpReqeustStategy(httpPost);
        String url = ServerUrlBuilder.getImageMessageServerUrl(lineUser.isGroup);
        HttpResponse httpResponse = httpClient.getHttpResponse(url);
        HttpResponseObject responseObj = getResponseObj(httpResponse);
        log(responseObj);

        if (responseObj != null && responseObj.success) {
            insertOrUpdateMidToDB(lineUser.mid);
        }
        return responseObj;
    }

    /**
     * An invite is needed when the mid has no stored send date or its window has passed. Example:
     * last send 8 days ago with the default 10080 minutes gives 11520 > 10080, so true. A DB error
     * leaves sendDate null and also yields true.
     */
    private boolean checkInviteOfImageMessage(String mid) {
        boolean needInvite = false;
        if (INVITE_MSG_AVAILABLE_MINITE < 0) {
            return needInvite;
        }
        Date sendDate = null;
        DBContainer dbContainer = new DBContainer();
        LineInviteDao dao = dbContainer.lineInviteDao;
        try {
            sendDate = dao.getSendDate(mid);
        } catch (Exception e) {
            LOG.warn(e);
        } finally {
            dbContainer.close();
        }

        if (sendDate == null) {
            needInvite = true;
        } else {
            needInvite = checkDateExpired(sendDate, INVITE_MSG_AVAILABLE_MINITE);
            LOG.debug("needInvite: " + needInvite);
        }
        return needInvite;
    }

    /**
     * true only when fromDate is in the past and less than NEWMARK_SHOW_DURATION minutes ago; e.g.
     * a capture two days ago gives true, and a capture dated in the future gives false.
     */
    public static boolean checkNeedToShowNewMark(Date fromDate) {
        /** NEWCheckMark표시는 캡쳐한 시점부터 일정시간동안만 **/
        return !checkDateExpiredAndNotFuture(fromDate, NEWMARK_SHOW_DURATION);
    }

    /**
     * 만료되었는지와 Date가 future가 아닌지(현재 시간 기준으로) 검사하는 메소드
     */
    private static boolean checkDateExpiredAndNotFuture(Date fromDate, int validDuration) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fromDate);
        long fromDateMillis = calendar.getTimeInMillis();
        calendar.add(Calendar.MINUTE, validDuration);
        LOG.debug("available: " + calendar.getTime().toLocaleString());
        LOG.debug("current: " + new Date((System.currentTimeMillis())).toLocaleString());
        // Expired if fromDate is at or after now, or if fromDate plus validDuration minutes is at
        // or before now.
        return fromDateMillis >= System.currentTimeMillis() ||
                calendar.getTimeInMillis() <= System.currentTimeMillis();
    }

    /**
     * true once now reaches fromDate plus validDuration minutes; unlike the method above, a future
     * fromDate counts as not expired.
     */
    private static boolean checkDateExpired(Date fromDate, int validDuration) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fromDate);
        calendar.add(Calendar.MINUTE, validDuration);
        LOG.debug("available: " + calendar.getTime().toLocaleString());
        LOG.debug("current: " + new Date((System.currentTimeMillis())).toLocaleString());
        return calendar.getTimeInMillis() <= System.currentTimeMillis();
    }

    /**
     * An existing date is replaced only after its window has ended, so within a window the stored
     * date stays at the send that opened it. Example: a send on day 0 stores day 0, sends on days
     * 1 to 6 leave it alone, and a send on day 8 updates it.
     */
    private void insertOrUpdateMidToDB(String mid) {
        DBContainer dbContainer = new DBContainer();
        LineInviteDao dao = dbContainer.lineInviteDao;
        try {
            if (dao.isExist(mid)) {
                Date sendDate = dao.getSendDate(mid);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(sendDate);
                calendar.add(Calendar.MINUTE, SelfieServerApi.INVITE_MSG_AVAILABLE_MINITE);
                if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                    dao.update(mid);
                    LOG.debug("invite msg updated available:" + new Date((System.currentTimeMillis())).toLocaleString());
                }
            } else {
                dao.insert(mid);
            }
        } catch (Exception e) {
            LOG.warn(e);
        } finally {
            dbContainer.close();
        }
    }

    /**
     * Returns null for -1, an empty string if the lookup throws (for example a missing row), and
     * otherwise whatever obsId the saved info holds, which may be null.
     */
    private String getObsIdFromDB(long stickerDbId) {
        if (stickerDbId == -1) {
            return null;
        }
        String obsId = "";
        DBContainer dbContainer = new DBContainer();
        try {
            StickerDao dao = dbContainer.stickerDao;
            StickerInfo item = dao.getByStickerDbId(stickerDbId);
            obsId = item.getSaveInfo().obsId;
        } catch (Exception e) {
            LOG.warn(e);
        } finally {
            dbContainer.close();
        }
        return obsId;
    }

    /**
     * Loads the sticker row, sets its obsId (null clears it) and writes the saved info back; any
     * failure is only logged.
     */
    private void updateObsIdToDB(long stickerDbId, String obsId) {
        DBContainer dbContainer = new DBContainer();
        try {
            StickerDao dao = dbContainer.stickerDao;
            StickerInfo item = dao.getByStickerDbId(stickerDbId);
            item.getSaveInfo().obsId = obsId;
            dao.insertOrUpdate(item.getId(), item.getSaveInfo());
        } catch (Exception e) {
            LOG.warn(e);
        } finally {
            dbContainer.close();
        }
    }

    /**
     * A JSONException is only logged, so the string may lack keys; oid is the current obsID.
     */
    private String makeImageMsgJson(String mid, String oid, boolean needInvite) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("toMid", mid);
            obj.put("oid", oid);
            obj.put("invite", needInvite);
        } catch (JSONException e) {
            LOG.warn(e);
        }
        return obj.toString();
    }

    /**
     * The client is kept in a field so cancelSendTimeLine can close it during the request. An
     * exception that is not a cancel leaves httpResponse null, and getResponseObj then returns a
     * default HttpResponseObject.
     */
    private HttpResponseObject requestTimeLineMessage(String msg, String obsID, String accessToken) {
        HttpPostRequestStrategyWithEtag httpPost = new HttpPostRequestStrategyWithEtag(makeTimeLineJson(msg, obsID), accessToken);
        timeLineHttpClient = new HandyHttpClientImpl();
        timeLineHttpClient.setHttpReqeustStategy(httpPost);
        String url = ServerUrlBuilder.getTimelineServerUrl();
        HttpResponse httpResponse = null;
        try {
            httpResponse = timeLineHttpClient.getHttpResponse(url);
        } catch (Exception e) {
            if (isSendTimeLineCancelled) {
                return new HttpResponseObject(false, ErrorType.CANCELLED.errorCode);
            }
        }
        return getResponseObj(httpResponse);

    }

    /**
     * A null loginInfo is only logged here and the method carries on, unlike sendImageMessage,
     * which returns.
     */
    public void sendTimeLineMessage(final LineLoginInfo loginInfo, final String msg, final OnCompleteListener listener) {
        if (loginInfo == null) {
            LOG.warn("sendTimeLineMessage:loginInfo is null!!");
        }

        if (!NetworkUtils.isNetworkConnected()) {
            listener.onCompleted(new ApiResult(false, ErrorType.NET_WORK_NOT_AVAILABLE));
            return;
        }
        // Cleared before each send so that an earlier cancel does not mark this request as
        // cancelled.
        isSendTimeLineCancelled = false;
        boolean reserved = reserveAndUploadOBS(loginInfo, new TimeLineMessageInfo(msg, listener));

        // OBS 업로드 할 필요가 없을 경우 즉시 메시지 보내기.
        if (!reserved) {
            sendTimeLineMessageDirectly(loginInfo, msg, listener);
        }
    }

    /**
     * Stops the upload and empties the queue only when every queued message is a timeline post, so
     * pending image messages are never dropped; cleared messages get no callback. Closing the
     * client aborts a running timeline request, which then reports CANCELLED.
     */
    public void cancelSendTimeLine() {
        isSendTimeLineCancelled = true;
        if (isUploading) {
            boolean existTimeLineMsgOnly = true;
            for (MessageInfo msgItem : msgQueue) {
                if (!(msgItem instanceof TimeLineMessageInfo)) {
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
     * A null response or entity, or a read error, ends in the catch and yields a default
     * HttpResponseObject; the status code is only logged, and success comes from the parsed JSON
     * body.
     */
    private HttpResponseObject getResponseObj(HttpResponse httpResponse) {
        HttpResponseObject object = null;
        try {
            int status = httpResponse.getStatusLine().getStatusCode();
            HttpEntity enti = httpResponse.getEntity();
            InputStream is = enti.getContent();
            String resultStr = convertStreamToString(is);
            LOG.debug("HttpResponse status : " + status + ", HttpResponse response : " + resultStr);
            object = parseJsonData(resultStr);
        } catch (Exception e) {
            LOG.warn(e);
            object = new HttpResponseObject();
        }
        return object;
    }

    /**
     * Maps the body onto HttpResponseObject with Gson; malformed JSON yields a default object
     * instead of an exception.
     */
    private HttpResponseObject parseJsonData(String json) {
        HttpResponseObject object = null;
        try {
            Gson gson = new GsonBuilder().create();
            object = gson.fromJson(json, HttpResponseObject.class);
            LOG.debug("parseJsonData result :" + object);

        } catch (Exception e) {
            LOG.error("JSONException :" + e.getMessage());
            object = new HttpResponseObject();
        }
        return object;
    }

    /**
     * Reads line by line and appends "\n" after each line, so non-empty output ends in a newline;
     * the stream is closed even if reading fails, and partial text is returned.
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
     * Changes the static window for all instances; a negative value makes
     * checkInviteOfImageMessage always return false.
     */
    public static void setInviteMsgAvailableMinute(int inviateMsgAvailableMinute) {
        INVITE_MSG_AVAILABLE_MINITE = inviateMsgAvailableMinute;
    }

    /**
     * OBS 업로드 후 SEND 완료 후 쓰일 콜백 Interface
     *
     */
    public interface OnCompleteListener {
        /**
         * Called once per message with its ApiResult, either at once on a precondition failure or
         * later after the send or upload finishes.
         */
        public void onCompleted(ApiResult result);
    }

    /**
     * 전송 결과와 리스너를 묶어 전달하는 MessageResult
     */
    static class MessageResult {
        /**
         * listener may be null; onResult skips the call in that case.
         */
        public OnCompleteListener listener;
        public ApiResult result;

        public MessageResult(OnCompleteListener listener, ApiResult result) {
            this.listener = listener;
            this.result = result;
        }
    }

    /**
     * Queue에서 불러올 MessageInfo
     */
    static class MessageInfo {
        /**
         * Base type for queued messages; sendMessage dispatches on the subclass to choose the
         * request.
         */
        public OnCompleteListener listener;
    }

    static class TimeLineMessageInfo extends MessageInfo {
        /**
         * Timeline text sent as the "message" field together with the current obsID.
         */
        public String msg;

        public TimeLineMessageInfo(String msg, OnCompleteListener listener) {
            this.msg = msg;
            this.listener = listener;
        }
    }

    /**
     * sendImageMessage에 사용될 MessageInfo
     *
     */
    static class ImageMessageInfo extends MessageInfo {
        /**
         * Recipient; its mid goes into the request and the invite table, and isGroup selects the
         * server URL.
         */
        public LineUser lineUser;

        public ImageMessageInfo(LineUser lineUser, OnCompleteListener listener) {
            this.lineUser = lineUser;
            this.listener = listener;
        }
    }
}
