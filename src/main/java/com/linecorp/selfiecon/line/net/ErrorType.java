/*
 * Maps the error code strings sent by the server to constants, each carrying the string resource
 * shown to the user. getType scans the constants in declaration order, so if two constants share a
 * code the earlier one wins, and an unmatched code falls back to UNKNOWN_ERROR. The static needTo
 * predicates group constants by the recovery a caller should take: logging in again, uploading
 * again, or checking the server.
 */
package com.linecorp.selfiecon.line.net;

import com.linecorp.lineselfie.android.R;

public enum ErrorType {
	
	// User Related Errors
	USER_NOT_FOUND("10404", R.string.alert_error_server_default), 
	
	// Authorization Related Errors
	NOT_FOUND_ACCESS_TOKEN("10804", R.string.alert_error_server_default), 
	REFRESH_TOKEN_INVALIDATED("10901", R.string.share_line_auth_fail),
	SENDER_MID_NOT_FOUND("10907", R.string.share_line_auth_fail),
	ACCESS_TOKEN_NOT_FOUND("10908", R.string.share_line_auth_fail), 
	ACCESS_TOEKN_EXPIRED("10909", R.string.share_line_auth_fail), 
	ACCESS_TOKEN_CHECK_FAILED("10412", R.string.alert_error_server_default), 
	ACCESS_TOKEN_INVALIDATED("11425", R.string.share_line_auth_fail),
	CHANNEL_UNLINKED("11426", R.string.share_line_auth_fail), 

	// Channel Related Errors
	CHANNEL_UNKNOWN_ERROR("220405", R.string.alert_error_server_default), 
	PARSE_FAILED_FOR_USER_RESULT("220406", R.string.alert_error_server_default), 
	

	// OBS Related Errors
	SHARE_ALL_FAIL("150420", R.string.alert_send_sticker_fail), 
	INVALID_OID("220411", R.string.alert_send_sticker_fail), 
	// Partial Fail Errors
	SHARE_SOME_FAIL("150421", R.string.alert_send_sticker_fail),
	NOT_EXIST_RECEIVER("220408", R.string.alert_error_server_default), 
	
	// Content-Related Exeception
	OVER_MAX_TIMELINE_CHARACTERS("220412", R.string.alert_error_server_default),
	
	// Server Base Errors
	OBS_UNKNOWN_ERROR("", R.string.alert_error_server_default), 
	NET_WORK_NOT_AVAILABLE("", R.string.alert_error_network_default), 
	
	UNAUTHORIZED("401", R.string.share_line_auth_fail),
	FORBIDDEN("403", R.string.share_line_auth_fail),
	NOT_FOUND("404", R.string.alert_error_server_default),
	
	// Unprocessible Error
	UNKNOWN_ERROR("", R.string.alert_error_server_default),
	
	CANCELLED("999999", R.string.alert_error_server_default);
	
	public String errorCode;
	public int errorMsgId;
	/**
	 * errorMsgId is a string resource id, not message text.
	 */
	ErrorType(String errorCode, int errorMsgId){
		this.errorCode = errorCode;
		this.errorMsgId = errorMsgId;
	}
	
	public static boolean needToCheckServer(ErrorType errorType){
		return errorType == OBS_UNKNOWN_ERROR;
	}
	
	public static boolean needToReLogin(ErrorType errorType){
		// Eight constants call for a new login; NOT_FOUND_ACCESS_TOKEN and
		// ACCESS_TOKEN_CHECK_FAILED are not among them, though they also concern the access token.
		return REFRESH_TOKEN_INVALIDATED == errorType || ACCESS_TOKEN_NOT_FOUND == errorType 
				|| ACCESS_TOEKN_EXPIRED == errorType || ACCESS_TOKEN_INVALIDATED == errorType || CHANNEL_UNLINKED == errorType
				|| SENDER_MID_NOT_FOUND == errorType || FORBIDDEN == errorType || UNAUTHORIZED == errorType;
	}
	
	public static boolean needToReUploadToObs(ErrorType errorType){
		return INVALID_OID == errorType;
	}

	

	
	public static ErrorType getType(HttpErrorObject errorObject) {
		// A null error object gives null, unlike the String overload, which never returns null.
		if (errorObject == null) return null;
		return getType(errorObject.errorCode);
	}

	public static ErrorType getType(String errorCode) {
		for (ErrorType errorType : ErrorType.values()) {
			// A null errorCode matches no constant and gives UNKNOWN_ERROR.
			if (errorType.errorCode.equals(errorCode)) {
				return errorType;
			}
		}

		// Also reached for any code the server sends that no constant lists.
		return ErrorType.UNKNOWN_ERROR;
	}
}
