/*
 * Stand-in for the messenger SDK's event (message) call (the SDK is bundled with the app and served
 * by no registry; NetworkClientImpl runs it), on the SDK's API host.
 */
package jp.elvivan.android.sdk.obfuscate.api.network;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import jp.elvivan.android.sdk.exception.LineSdkApiError;
import jp.elvivan.android.sdk.exception.LineSdkApiException;
import jp.elvivan.android.sdk.model.PostEventResult;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequest;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequestFutureImpl;
import jp.elvivan.android.sdk.obfuscate.util.LineSdkLogger;

import org.json.JSONObject;

/**
 * Posts an event (a message with its content and push text) to the given mids as one JSON body.
 */
public final class ApiPostEvent extends AbstractApiProcess {

  protected ApiPostEvent() {
    super(true);
  }

  @Override
  protected final void request(final HttpURLConnection conn, final ApiRequest request,
                               final ApiRequestFutureImpl future) throws Exception {
    Map<String, Object> event = new HashMap<String, Object>();
    event.put("to", request.getMids());
    event.put("toChannel", request.getToChannel());
    event.put("eventType", request.getPostEventType());
    event.put("content", request.getContent());
    event.put("push", request.getPush());
    String json = JSonHelper.convertMapToJsonObj(event).toString();
    byte[] body = json.getBytes("UTF-8");

    LineSdkLogger.d("LineSDK.api.nw.req", "postEvent body. ", json);

    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
    conn.setRequestProperty("Content-Length", String.valueOf(body.length));
    connect(conn);

    OutputStream out = conn.getOutputStream();
    out.write(body);
    out.flush();
    out.close();
  }

  @Override
  protected final Object parseResponse(final HttpURLConnection conn) throws Exception {
    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new LineSdkApiException(LineSdkApiError.SERVER_ERROR, conn.getResponseCode(),
                                    getServerError(conn));
    }

    JSONObject result = HttpUrlConnectionHelper.getJsonData(conn);
    return new PostEventResult(result.optString("messageId"), result.optLong("timestamp"));
  }
}
