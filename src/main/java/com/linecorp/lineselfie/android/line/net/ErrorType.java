/*
 * Maps server error code strings to entries, and each entry carries an Android string resource id
 * for the message to show. getType turns a code or an error object into an entry. The two static
 * predicates classify entries for callers: needToReLogin covers the five entries marked for
 * re-login, and needToCheckServer adds OBS_UNKNOWN_ERROR and FORBIDDEN to them.
 */
package com.linecorp.lineselfie.android.line.net;

import com.linecorp.lineselfie.android.R;

public enum ErrorType {

    USER_NOT_FOUND("10404", R.string.alert_error_server_default),

    NOT_FOUND_ACCESS_TOKEN("10804", R.string.alert_error_server_default),

    REFRESH_TOKEN_INVALIDATED("10901", R.string.share_line_auth_fail), // need re-login

    ACCESS_TOKEN_NOT_FOUND("10908", R.string.share_line_auth_fail), // need re-login

    ACCESS_TOEKN_EXPIRED("10909", R.string.share_line_auth_fail), // need re-login

    ACCESS_TOKEN_CHECK_FAILED("10412", R.string.alert_error_server_default),

    ACCESS_TOKEN_INVALIDATED("11425", R.string.share_line_auth_fail), // need re-login

    CHANNEL_UNLINKED("11426", R.string.share_line_auth_fail), // need re-login

    CHANNEL_UNKNOWN_ERROR("220405", R.string.alert_error_server_default),

    PARSE_FAILED_FOR_USER_RESULT("220406", R.string.alert_error_server_default),

    SHARE_ALL_FAIL("150420", R.string.alert_send_sticker_fail),

    NOT_FOUND_OID("220411", R.string.alert_send_sticker_fail),

    SHARE_SOME_FAIL("150421", R.string.alert_send_sticker_fail),

    NOT_EXIST_RECEIVER("220408", R.string.alert_error_server_default),

    OVER_MAX_TIMELINE_CHARACTERS("220412", R.string.alert_error_server_default),

    OBS_UNKNOWN_ERROR("", R.string.alert_error_server_default),

    NET_WORK_NOT_AVAILABLE("", R.string.alert_error_network_not_connected),

    FORBIDDEN("403", R.string.alert_error_server_default),

    NOT_FOUND("404", R.string.alert_error_server_default),

    UNKNOWN_ERROR("", R.string.alert_error_server_default),

    /**
     * ApiResult also reads this code directly to mark a response as cancelled.
     */
    CANCELLED("999999", R.string.alert_error_server_default);

    ErrorType(String errorCode, int errorMsgId) {
        this.errorCode = errorCode;
        this.errorMsgId = errorMsgId;
    }

    /**
     * Compared by exact string match in getType, and by ApiResult against CANCELLED.
     */
    public String errorCode;

    /**
     * Android string resource id, kept as an int.
     */
    public int errorMsgId;

    /**
     * Example: getType("10909") gives ACCESS_TOEKN_EXPIRED, so both predicates return true. A null
     * argument makes both false.
     */
    public static boolean needToCheckServer(ErrorType errorType) {
        return ErrorType.needToReLogin(errorType) || errorType == OBS_UNKNOWN_ERROR
                || errorType == FORBIDDEN;
    }

    /**
     * These five are the only entries that use share_line_auth_fail.
     */
    public static boolean needToReLogin(ErrorType errorType) {
        return errorType == REFRESH_TOKEN_INVALIDATED || errorType == ACCESS_TOKEN_NOT_FOUND
                || errorType == ACCESS_TOEKN_EXPIRED || errorType == ACCESS_TOKEN_INVALIDATED
                || errorType == CHANNEL_UNLINKED;
    }

    /**
     * Unlike the String overload, which never returns null, this one returns null for a null
     * object.
     */
    public static ErrorType getType(HttpErrorObject errorObject) {
        if (errorObject == null) {
            return null;
        }
        return getType(errorObject.errorCode);
    }

    /**
     * Entries are scanned in declaration order and the first matching code wins. Unknown codes
     * give UNKNOWN_ERROR. A null errorCode also gives UNKNOWN_ERROR.
     */
    public static ErrorType getType(String errorCode) {
        for (ErrorType errorType : ErrorType.values()) {
            if (errorType.errorCode.equals(errorCode)) {
                return errorType;
            }
        }
        return UNKNOWN_ERROR;
    }
}
