package com.linecorp.selfiecon.infra.net;

/**
 * A null result means the server answered 304 Not Modified, not an error. Callers must check for
 * null before reading.
 */
public interface HandyJsonClientWithEtag {

    /**
     * Http request를 수행하고, 응답으로 받은 InputStream과 etag를 가져옵니다.
     * GET으로 요청합니다.
     * <p/>
     * if etag is null, etag header를 서버에 전달하지 않습니다.
     * <p/>
     * HTTP_STATUS_CODE 가 NOT MODIFIED (304) 인경우 null 을 리턴합니다.
     *
     * @param url
     * @param etag
     * @param accessToken
     */
    JsonWithEtag getJsonWithEtag(String url, String etag, String accessToken);

    /**
     * Http request를 수행하고, 응답으로 받은 InputStream과 etag를 가져옵니다.
     * POST로 요청합니다.
     * <p/>
     * if etag is null, etag header를 서버에 전달하지 않습니다.
     * <p/>
     * HTTP_STATUS_CODE 가 NOT MODIFIED (304) 인경우 null 을 리턴합니다.
     *
     * @param url
     * @param etag
     * @param jsonFormatString
     */
    JsonWithEtag postJsonWithEtag(String url, String etag, String jsonFormatString);
}
