/*
 * Requests a one-time password by POSTing the SDK context's channel id as a form body. A 200 JSON
 * reply becomes an Otp built from its otpId and otp fields, and any other status is raised as a
 * server error.
 */
package jp.elvivan.android.sdk.obfuscate.api.network;

import java.io.OutputStream;
import java.net.HttpURLConnection;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.elvivan.android.sdk.exception.LineSdkApiError;
import jp.elvivan.android.sdk.exception.LineSdkApiException;
import jp.elvivan.android.sdk.model.Otp;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequest;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequestFutureImpl;

import org.json.JSONObject;

public final class ApiGetOtp extends AbstractApiProcess {

  protected ApiGetOtp() {
    super(false);
  }

  @Override
  protected final void request(final HttpURLConnection conn, final ApiRequest request,
                               final ApiRequestFutureImpl future) throws Exception {
    // The body is the single form field channelId=<id>, encoded as UTF-8 bytes so that
    // Content-Length can be taken from the byte count.
    byte[] query = (""
                    + "channelId=" + LineSdkContextManager.getSdkContext().getChannelId()
    ).getBytes("UTF-8");

    // The method and headers are set before connect, because HttpURLConnection rejects request
    // property changes once connected; the body is written afterwards.
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    conn.setRequestProperty("Content-Length", String.valueOf(query.length));
    connect(conn);

    OutputStream out = conn.getOutputStream();
    out.write(query);
    out.flush();
    out.close();
  }

  @Override
  protected final Object parseResponse(final HttpURLConnection conn) throws Exception {
    int responseCode = conn.getResponseCode();
    if (responseCode != HttpURLConnection.HTTP_OK) {
      throw new LineSdkApiException(LineSdkApiError.SERVER_ERROR, conn.getResponseCode(),
                                    getServerError(conn));
    }

    // Only the otpId and otp fields of the reply are used; other fields are ignored.
    JSONObject result = HttpUrlConnectionHelper.getJsonData(conn);
    String otpId = result.optString("otpId");
    String otp = result.optString("otp");

    if (otpId == null || otp == null) {
      throw new LineSdkApiException(LineSdkApiError.ILLEGAL_RESPONSE, "otp is null");
    }

    return new Otp(otpId, otp);
  }
}
