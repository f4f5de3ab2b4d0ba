/*
 * Stand-in for the messenger SDK's API request (the SDK is bundled with the app and served by no
 * registry): the kind of call and the parameters ApiClientImpl sets for it, which the network
 * classes read to build the HTTP request.
 */
package jp.elvivan.android.sdk.obfuscate.api;

import java.util.Map;

import jp.elvivan.android.sdk.api.ApiType;

public final class ApiRequest {
    public final ApiType apiType;

    private String requestToken;
    private String otp;
    private String logoutTarget;
    private int start;
    private int display;
    private String[] mids;
    private String mid;
    private String filePath;
    private int toChannel;
    private String postEventType;
    private Map<String, Object> content;
    private Map<String, Object> push;

    public ApiRequest(ApiType apiType) {
        this.apiType = apiType;
    }

    public String getRequestToken() {
        return requestToken;
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getLogoutTarget() {
        return logoutTarget;
    }

    public void setLogoutTarget(String logoutTarget) {
        this.logoutTarget = logoutTarget;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getDisplay() {
        return display;
    }

    public void setDisplay(int display) {
        this.display = display;
    }

    public String[] getMids() {
        return mids;
    }

    public void setMids(String[] mids) {
        this.mids = mids;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getToChannel() {
        return toChannel;
    }

    public void setToChannel(int toChannel) {
        this.toChannel = toChannel;
    }

    public String getPostEventType() {
        return postEventType;
    }

    public void setPostEventType(String postEventType) {
        this.postEventType = postEventType;
    }

    public Map<String, Object> getContent() {
        return content;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }

    public Map<String, Object> getPush() {
        return push;
    }

    public void setPush(Map<String, Object> push) {
        this.push = push;
    }

    /**
     * For the SDK's logs: the kind and the paging or target values, never a token.
     */
    @Override
    public String toString() {
        return "ApiRequest[apiType=" + apiType + ", start=" + start + ", display=" + display
                + ", mid=" + mid + ", filePath=" + filePath + "]";
    }
}
