/*
 * Uploads one image, either a Bitmap or a file Uri set beforehand, as a multipart POST to the OBS
 * server and reports the oid the server returns through OBSUploadListener. upload() runs on a
 * HandyAsyncTaskEx. It builds the URL from the server phase domain, a channel id and an oid made
 * from the user's mid. It writes a JSON "params" part and a "Filedata" image part into an
 * in-memory entity, then posts it with an HttpClient on a fresh connection manager.
 * shutDownConnection() shares that manager and the isShutDown flag and can abort the request,
 * after which onResult reports CANCELLED.
 */
package com.linecorp.selfiecon.line;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.linecorp.selfiecon.infra.model.ServerPhaseHolder;
import com.linecorp.selfiecon.line.model.LineLoginInfo;
import com.linecorp.selfiecon.line.model.SendTarget;
import com.linecorp.selfiecon.line.net.ErrorType;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.linecorp.selfiecon.utils.graphic.ImageUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Random;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.net.HttpClientHelper;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LineOBSImageUploader {

    private static final LogObject LOG = new LogObject("SelfieLine");

    /**
     * Appended after OID_SEPERATOR in generateOid. The oid handed to onCompleted is the one from
     * the x-obs-oid header, not this generated one.
     */
    private static final String OID_TIMESTAMP = "ffffffff";

    private static final String OID_SEPERATOR = "t";

    private static final String OBS_SERVER_RULE = "/r/cp/";

    private static final String HTTPS_PORT = ":443";


    private static final String HTTPS_PROTOCAL = "https://";

    private static final String HTTP_PROTOCAL = "http://";

    private static final int RESPONSE_CREATED = 201;

    /**
     * Response header read in onResult; its first value is the oid passed to onCompleted.
     */
    private static final String RESPONSE_X_OBS_OID = "x-obs-oid";

    /**
     * default Connection timeout in milliseconds
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 20 * 1000;

    /**
     * defult Socket timeout in milliseconds
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 20 * 1000;

    private static final String CRLF = "\r\n";

    private static final String DOUBLE_HYPHEN = "--";

    private static final int IMAGE_QUALITY = 90;

    /**
     * Only the initial capacity of the in-memory body; the ByteArrayOutputStream grows past it for
     * larger images.
     */
    private static final int BUFFER_SIZE = 128 * 1024; // 128kb

    private static final byte[] MULTIPART_CHARS =
            EncodingUtils.getAsciiBytes("-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");

    /**
     * Replaced by a new manager on every upload request and shut down in that request's finally
     * block; shutDownConnection() acts on whichever manager is current.
     */
    private ClientConnectionManager connectionManager;
    private HttpParams httpParams;
    /**
     * Volatile because shutDownConnection() may set it from another thread while the background
     * task is blocked in execute(). The task reads it in its catch block to report CANCELLED
     * instead of a generic error.
     */
    private volatile boolean isShutDown = false;
    /**
     * Image source; checkAvailableImage and writeImage use a non-recycled bitmap first and fall
     * back to uri only otherwise.
     */
    private Bitmap bitmap;
    private Uri uri;

    public interface OBSUploadListener {
        void onCompleted(String oid);

        void onFailed(ErrorType errorType);
    }

    public LineOBSImageUploader() {
        init();
    }

    public void setUploadBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setUploadUir(Uri uir) {
        this.uri = uir;
    }

    private ClientConnectionManager newConnectionManager() {
        return HttpClientHelper.newMultiClientConnectionManager(httpParams);
    }

    private HttpClient newHttpClient(ClientConnectionManager connectionManager) {
        return new DefaultHttpClient(connectionManager, httpParams);
    }

    /**
     * HTTP/1.1 with 20-second connect and read timeouts, shared by every HttpClient that
     * newHttpClient builds.
     */
    private void init() {
        httpParams = new BasicHttpParams();
        httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

        HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_SOCKET_TIMEOUT);
    }

    private String generateMultipartBoundary() {
        Random rand = new Random();
        byte[] bytes = new byte[rand.nextInt(11) + 30]; // a random size from 30 to 40
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)];
        }
        return new String(bytes);
    }

    /**
     * Concatenates mid, "t" and OID_TIMESTAMP; for a mid "u1" the result is "u1tffffffff".
     */
    private String generateOid(String mid) {
        StringBuilder oidBuilder = new StringBuilder(mid);
        oidBuilder.append(OID_SEPERATOR);
        oidBuilder.append(OID_TIMESTAMP);
        return oidBuilder.toString();
    }

    private String getUploadUrl(String channelId, String oid) {
        String url = ServerPhaseHolder.getServerPhase().getObsServerDomain();
        if (url.startsWith(HTTP_PROTOCAL)) {
            url = url.replace(HTTP_PROTOCAL, HTTPS_PROTOCAL);
        }
        StringBuilder urlBuilder = new StringBuilder(url);
        urlBuilder.append(HTTPS_PORT);
        urlBuilder.append(OBS_SERVER_RULE);
        urlBuilder.append(channelId);
        urlBuilder.append("/");
        urlBuilder.append(oid);
        String uploadUrl = urlBuilder.toString();
        return uploadUrl;
    }

    /**
     * Does not check that the uri's file decodes, so writeImage may still produce no image bytes
     * after this returns true.
     */
    private boolean checkAvailableImage() {
        if (bitmap != null && !bitmap.isRecycled()) {
            return true;
        }

        return uri != null;
    }

    /**
     * Returns at once; the listener, if not null, is called later from onResult with either the
     * oid or an ErrorType. bitmap or uri must be set before calling.
     */
    public void upload(final SendTarget sendTarget, final LineLoginInfo loginInfo, final String channelId,
            final String stickerId, final OBSUploadListener listener) {
        final HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            // These fields are written in executeExceptionSafely and read afterwards in onResult.
            String oid;
            HttpResponse response;
            boolean isShutDownException = false;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                // Returning false skips the request, so response stays null and onResult reports
                // OBS_UNKNOWN_ERROR.
                if (!checkAvailableImage()) {
                    LOG.warn("upload image is not avaliable");
                    return false;
                }

                oid = generateOid(loginInfo.mid);
                String uploadUrl = getUploadUrl(channelId, oid);
                final String multiPartBoundary = generateMultipartBoundary();

                HttpPost httpPost = new HttpPost(uploadUrl);
                httpPost.addHeader("X-Line-ChannelToken", loginInfo.accessToken);
                httpPost.addHeader("Content-Type", String.format("multipart/form-data; boundary=%s", multiPartBoundary));

                // fileName is the URL path "/r/cp/<channelId>/<oid>". It serves both as the
                // multipart filename and as "name" in the JSON params.
                URL url = new URL(uploadUrl);
                String fileName = url.getFile();
                LOG.debug("uploadUrl = " + uploadUrl + ", fileName = " + fileName);
                HttpEntity entity = getEntity(sendTarget, fileName, stickerId, multiPartBoundary);
                httpPost.setEntity(entity);

                // Exceptions from execute are logged and swallowed, leaving response null.
                // onResult then decides the outcome from response and isShutDownException.
                try {
                    connectionManager = newConnectionManager();
                    HttpClient httpClient = newHttpClient(connectionManager);
                    response = httpClient.execute(httpPost);
                } catch (Exception e) {
                    if (isShutDown) {
                        isShutDownException = true;
                    }
                    LOG.warn(e);
                } finally {
                    // Only the already parsed status line and headers are used later, so the
                    // manager can be shut down before onResult runs.
                    shutDownConnection();
                }
                return true;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                // This error type is used only when no response arrived.
                ErrorType errorType;
                if (isShutDownException) {
                    errorType = ErrorType.CANCELLED;
                } else {
                    errorType = ErrorType.OBS_UNKNOWN_ERROR;
                }

                if (response == null) {
                    LOG.warn(e);
                    notifyFailedListener(errorType);
                    return;
                }

                int status = response.getStatusLine().getStatusCode();
                LOG.debug("HttpResponse status : " + status);
                // Anything other than 201 Created is a failure. The code is mapped as a string, so
                // 401 becomes ErrorType.getType("401").
                if (status != RESPONSE_CREATED) {
                    ErrorType statusErrorType = ErrorType.getType(String.valueOf(status));
                    notifyFailedListener(statusErrorType);
                    return;
                }

                Header[] headers = response.getHeaders(RESPONSE_X_OBS_OID);
                // A 201 without x-obs-oid has no oid to report, so it is treated as an unknown
                // error.
                if (headers == null || headers.length == 0) {
                    notifyFailedListener(ErrorType.OBS_UNKNOWN_ERROR);
                    return;
                }

                oid = headers[0].getValue();
                LOG.debug("received oid from server:" + oid);

                if (listener != null) {
                    listener.onCompleted(oid);
                }
            }

            private void notifyFailedListener(ErrorType errorType) {
                if (listener != null) {
                    listener.onFailed(errorType);
                }
            }
        });

        task.execute();
    }

    /**
     * Writes PNG for LINE and JPEG for TIMELINE at quality 90, which PNG ignores. Any other
     * SendTarget, or a uri whose path does not decode, writes no bytes and leaves the Filedata
     * part empty.
     */
    private void writeImage(SendTarget sendTarget, ByteArrayOutputStream baos) {
        if (bitmap != null && !bitmap.isRecycled()) {
            switch (sendTarget) {
            case LINE:
                bitmap.compress(CompressFormat.PNG, IMAGE_QUALITY, baos);
                break;
            case TIMELINE:
                bitmap.compress(CompressFormat.JPEG, IMAGE_QUALITY, baos);
                break;
            default:
                break;
            }

        } else if (uri != null) {
            // decodeFile takes a file system path, so uri must be a file Uri whose getPath() names
            // a readable image.
            Bitmap fileBitmap = BitmapFactory.decodeFile(uri.getPath());
            if (fileBitmap != null) {
                switch (sendTarget) {
                case LINE:
                    fileBitmap.compress(CompressFormat.PNG, IMAGE_QUALITY, baos);
                    break;
                case TIMELINE:
                    fileBitmap.compress(CompressFormat.JPEG, IMAGE_QUALITY, baos);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Builds the body in this order: boundary, "params" part holding the JSON, boundary,
     * "Filedata" part with the image bytes, then the closing boundary ending in "--". The boundary
     * must match the one in upload()'s Content-Type header. If writing fails partway, the entity
     * holds whatever was written so far.
     */
    private HttpEntity getEntity(SendTarget sendTarget, String fileName, String stickerId, String multiPartBoundary) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);
        try {
            String header = (new StringBuilder(DOUBLE_HYPHEN)).append(multiPartBoundary).append(CRLF)
                    .append("Content-Disposition: form-data; name=\"params\"").append(CRLF).append(CRLF)
                    .append(buildJsonString(fileName, stickerId)).append(CRLF).append(DOUBLE_HYPHEN)
                    .append(multiPartBoundary).append(CRLF).append("Content-Disposition: form-data; name=\"Filedata\"")
                    .append(";").append(" filename=\"").append(fileName).append("\"").append(CRLF)
                    .append("Content-Type: image/jpeg").append(CRLF).append(CRLF).toString();
            baos.write(header.getBytes());
            writeImage(sendTarget, baos);

            // The leading CRLF ends the image data before the closing delimiter.
            String tail = (new StringBuilder(CRLF)).append(DOUBLE_HYPHEN).append(multiPartBoundary)
                    .append(DOUBLE_HYPHEN).append(CRLF).toString();
            baos.write(tail.getBytes());

        } catch (Exception e) {
            LOG.debug("getShareEntity Exception:" + e.getMessage());
        }
        HttpEntity entity = new ByteArrayEntity(baos.toByteArray());
        try {
            baos.close();
        } catch (IOException e) {
            LOG.warn(e);
        }

        return entity;
    }

    /**
     * Produces "yconid" as "stickerId|scale|rect" from ImageUtils' send settings, and quality as
     * the string "90". On JSONException the fields put so far are returned.
     */
    private String buildJsonString(String fileName, String stickerId) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("ver", "2.0");
            obj.put("type", "image");
            obj.put("name", fileName);
            obj.put("quality", String.valueOf(IMAGE_QUALITY));
            String yconParam = String.format("%s|%s|%s", stickerId, ImageUtils.scaleForLineSend,
                    ImageUtils.rectForLineSend);
            obj.put("yconid", yconParam);
        } catch (JSONException e) {
            LOG.warn(e);
        }
        return obj.toString();
    }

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
     * Runs after every request from upload's finally block and, being public, can be called from
     * another thread to abort one. It does nothing until an upload has created a manager.
     */
    public void shutDownConnection() {
        if (connectionManager != null) {
            isShutDown = true;
            connectionManager.shutdown();
        }
    }

}
