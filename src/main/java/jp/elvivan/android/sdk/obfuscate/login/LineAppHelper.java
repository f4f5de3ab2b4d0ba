/*
 * Reads the status, requestToken and otpId parameters from a Uri's query string into an immutable
 * A2ALoginInfo, logging parse failures and returning defaults instead of throwing.
 */
package jp.elvivan.android.sdk.obfuscate.login;

import android.net.Uri;

import jp.elvivan.android.sdk.obfuscate.util.LineSdkLogger;

public final class LineAppHelper {
    /**
     * Holds the parsed results: status is -1 when absent or unparseable, and the strings are null
     * when absent.
     */
    public static final class A2ALoginInfo {
        public final int status;

        public final String requestToken;

        public final String otpId;

        A2ALoginInfo(int status, String requestToken, String otpId) {
            this.status = status;
            this.requestToken = requestToken;
            this.otpId = otpId;
        }
    }

    public static final A2ALoginInfo getA2ALoginInfo(Uri uri) {
        // Defaults used for any missing parameter; a later duplicate key overwrites an earlier
        // value.
        int status = -1;
        String requestToken = null;
        String otpId = null;

        try {
            // If the Uri has no query, getQuery returns null and the split throws, which the outer
            // catch handles.
            String[] params = uri.getQuery().split("&");

            for (String param : params) {
                int idx = param.indexOf("=");
                // A parameter with no "=" gives idx -1, so substring throws and ends the whole
                // loop, keeping only the values parsed before it.
                String key = param.substring(0, idx);

                if (key != null) {
                    // For "status=" the value is null, which parseInt rejects, so status falls
                    // back to -1.
                    String value = param.length() <= idx + 1 ? null : param.substring(idx + 1);

                    if (key.equals("status")) {
                        try {
                            status = Integer.parseInt(value);
                        } catch (Throwable th) {
                            LineSdkLogger.w("LineSDK.login.a2a", th,
                                "failed parse status. status = ", value);
                            status = -1;
                        }
                    } else if (key.equals("otpId")) {
                        otpId = value;
                    } else if (key.equals("requestToken")) {
                        requestToken = value;
                    }
                }
            }

        } catch (Throwable th) {
            LineSdkLogger.w("LineSDK.login.a2a", th,
                "failed parse uri. uri = ", uri);

            if (requestToken == null) {
                // status==0の場合、requestTokenにnullが設定されているが止める.
                if (status == 0) {
                    status = -1;
                }
            }
        }

        return new A2ALoginInfo(status, requestToken, otpId);
    }
}
