/*
 * Uploads one JPEG image, taken from a Bitmap or decoded from a file Uri, as a multipart POST and
 * hands the server-assigned object id to an OBSUploadListener. A constructor picks the image
 * source and sets shared HTTP parameters. upload() wraps the work in a HandyAsyncCommandEx:
 * executeExceptionSafely builds the oid, the https URL, a random boundary and the body (getEntity,
 * buildJsonString, writeImage), then executes the POST, and onResult turns the stored response
 * into onCompleted or onFailed. The connectionManager field and the isShutDown flag are shared
 * with shutDownConnection, so a call to it during execute makes the failure report CANCELLED.
 */
package com.linecorp.lineselfie.android.line;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;
import com.linecorp.lineselfie.android.helper.utils.NetworkUtils;
import com.linecorp.lineselfie.android.line.model.LineLoginInfo;
import com.linecorp.lineselfie.android.line.net.ErrorType;
import com.linecorp.lineselfie.android.resource.net.ServerUrlBuilder;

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
	 * onResult treats only this status (201 Created) as success; any other status becomes an
	 * ErrorType error.
	 */
	private static final int RESPONSE_CREATED = 201;
	/**
	 * On success onResult reads the first value of this response header and passes it to the
	 * listener as the oid.
	 */
	private static final String RESPONSE_X_OBS_OID = "x-obs-oid";
	private static final int DEFAULT_SOCKET_TIMEOUT = 20 * 1000; // 20 seconds
	private static final int DEFAULT_CONNECTION_TIMEOUT = 20 * 1000; // 20 seconds
	/**
	 * Only the initial capacity of the body buffer; ByteArrayOutputStream grows past it for larger
	 * images.
	 */
	private static final int BUFFER_SIZE = 128 * 1024;	// 128KB
	/**
	 * Used both as the JPEG compression quality and as the "quality" value in the JSON params
	 * part, so the two always agree.
	 */
	private static final int IMAGE_QUALITY = 90;

	/**
	 * generateOid appends this after the mid and OID_SEPERATOR, so a mid of "u1" gives the oid
	 * "u1tffffffff".
	 */
	private static final String OID_TIMESTAMP = "ffffffff";
	private static final String OID_SEPERATOR = "t";

	private static final String CRLF = "\r\n";
	private static final String DOUBLE_HYPHEN = "--";

	private static final String HTTP_PROTOCAL = "http://";
	private static final String HTTPS_PROTOCAL = "https://";
	private static final String HTTP_PORT = ":80";
	private static final String HTTPS_PORT = ":443";
	private static final String OBS_SERVER_RULE = "/r/cp/";

	/**
	 * Boundary alphabet of 64 ASCII characters: '-', '_', ten digits, and lower- and upper-case
	 * letters.
	 */
	private static final byte[] MULTIPART_CHARS = EncodingUtils.getAsciiBytes("-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");

	/**
	 * Only one of bitmap and uri is set, by whichever constructor ran; writeImage uses the bitmap
	 * first if it is not recycled.
	 */
	private Bitmap bitmap;
	private Uri uri;
	private HttpParams httpParams;
	private ClientConnectionManager connectionManager;

	/**
	 * Set by shutDownConnection and read in the execute catch block; volatile so a write made from
	 * another thread is seen there.
	 */
	private volatile boolean isShutDown = false;

	public LineOBSImageUploader(Bitmap bitmap) {
		this.bitmap = bitmap;
		init();
	}

	public LineOBSImageUploader(Uri uri) {
		this.uri = uri;
		init();
	}

	private ClientConnectionManager newConnectionManager() {
		return HttpClientHelper.newMultiClientConnectionManager(httpParams);
	}

	private HttpClient newHttpClient(ClientConnectionManager connectionManager) {
		return new DefaultHttpClient(connectionManager, httpParams);
	}

	/**
	 * HTTP/1.1 with 20-second connect and read timeouts; every connection manager and client made
	 * by upload reuses these params.
	 */
	private void init() {
		httpParams = new BasicHttpParams();
		httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_SOCKET_TIMEOUT);
	}

	/**
	 * Length is 30 to 40 characters, because nextInt(11) yields 0 to 10; each character is drawn
	 * at random from MULTIPART_CHARS.
	 */
	private String generateMultipartBoundary() {
		Random rand = new Random();
		byte[] bytes = new byte[rand.nextInt(11) + 30]; // a random size from 30 to 40
		for (int i = 0; i < bytes.length; ++i) {
			bytes[i] = MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)];
		}
		return new String(bytes);
	}

	/**
	 * The result depends only on mid, so repeated uploads by the same user target the same URL
	 * path.
	 */
	private String generateOid(String mid) {
		StringBuilder oid = new StringBuilder();
		oid.append(mid);
		oid.append(OID_SEPERATOR);
		oid.append(OID_TIMESTAMP);
		return oid.toString();
	}

	private String getUploadUrl(String channelId, String oid) {
		String obsServerDomain = ServerUrlBuilder.getObsServerDomain();
		// Use https on every network.
		if (obsServerDomain.startsWith(HTTP_PROTOCAL)) {
			obsServerDomain = obsServerDomain.replace(HTTP_PROTOCAL, HTTPS_PROTOCAL);
		}
		String obsPort = HTTPS_PORT;
		StringBuilder obsUrlBuilder = new StringBuilder(obsServerDomain);
		obsUrlBuilder.append(obsPort);
		obsUrlBuilder.append(OBS_SERVER_RULE);
		obsUrlBuilder.append(channelId);
		obsUrlBuilder.append("/");
		obsUrlBuilder.append(oid);
		return obsUrlBuilder.toString();
	}

	/**
	 * If this is false, executeExceptionSafely skips the request and returns false, so onResult
	 * sees no response and reports OBS_UNKNOWN_ERROR.
	 */
	private boolean checkAvailableImage() {
		return (bitmap != null && !bitmap.isRecycled()) || uri != null;
	}

	public void upload(final LineLoginInfo loginInfo, final String channelId, final OBSUploadListener listener) {
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

			// Fields of the command, written in executeExceptionSafely and read later in onResult.
			HttpResponse response;
			String oid;
			boolean isShutDownException = false;

			@Override
			public boolean executeExceptionSafely() throws Exception {
				// Becomes true once a request has been tried, even if execute threw; it stays
				// false only when no image is available.
				boolean isAttempted = false;
				if (checkAvailableImage()) {
					oid = generateOid(loginInfo.mid);
					String uploadUrl = getUploadUrl(channelId, oid);
					String multiPartBoundary = generateMultipartBoundary();
					HttpPost httpPost = new HttpPost(uploadUrl);

					httpPost.addHeader("X-Line-ChannelToken", loginInfo.accessToken);

					httpPost.addHeader("Content-Type", String.format("multipart/form-data; boundary=%s", multiPartBoundary));

					URL url = new URL(uploadUrl);
					// getFile gives the URL path "/r/cp/<channelId>/<oid>", which is sent as both
					// the JSON "name" and the part's filename.
					String fileName = url.getFile();

					LOG.debug("uploadUrl = " + uploadUrl + ", fileName = " + fileName);
					HttpEntity entity = getEntity(fileName, multiPartBoundary);
					httpPost.setEntity(entity);
					try {
						// A fresh manager per upload is stored in the shared field so that
						// shutDownConnection can abort the execute below.
						connectionManager = newConnectionManager();
						HttpClient httpClient = newHttpClient(connectionManager);
						response = httpClient.execute(httpPost);
					} catch (Exception e) {
						// The catch reads the flag before the finally block below sets it, so only
						// a shutdown made during execute counts as a cancellation.
						if (isShutDown) {
							isShutDownException = true;
						}
						LOG.warn(e);
					} finally {
						shutDownConnection();
					}

					isAttempted = true;
				}

				return isAttempted;
			}

			@Override
			public void onResult(boolean result, Exception e) {
				// This error type is used only when there is no response: CANCELLED after a
				// shutdown, otherwise OBS_UNKNOWN_ERROR.
				ErrorType errorType;
				if (isShutDownException) {
					errorType = ErrorType.CANCELLED;
				} else {
					errorType = ErrorType.OBS_UNKNOWN_ERROR;
				}
				// Response is null when no image was available or execute threw.
				if (response == null) {
					LOG.warn(e);
					notifyFailedListener(errorType);
					return;
				}
				int responseCode = response.getStatusLine().getStatusCode();
				LOG.debug("HttpResponse status : " + responseCode);
				if (responseCode != RESPONSE_CREATED) {
					// The numeric status is passed as a decimal string, so a 403 looks up
					// ErrorType.getType("403").
					errorType = ErrorType.getType(String.valueOf(responseCode));
					notifyFailedListener(errorType);
				} else {
					// A 201 without the oid header still fails; otherwise the server's oid
					// replaces the locally built one.
					Header[] headers = response.getHeaders(RESPONSE_X_OBS_OID);
					if (headers == null || headers.length == 0) {
						notifyFailedListener(ErrorType.OBS_UNKNOWN_ERROR);
					} else {
						oid = headers[0].getValue();
						LOG.debug("received oid from server:" + oid);
						if (listener != null) {
							listener.onCompleted(oid);
						}
					}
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
	 * A Uri is decoded through its path with BitmapFactory.decodeFile, so it must name a file; if
	 * decoding returns null nothing is written and the image part is empty.
	 */
	private void writeImage(ByteArrayOutputStream baos) {
		if(bitmap != null && !bitmap.isRecycled()){
			bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, baos);
		}else if(uri != null){
			Bitmap temp = BitmapFactory.decodeFile(uri.getPath());
			if(temp != null){
				temp.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, baos);
			}
		}
	}

	/**
	 * Body layout: a "params" part holding the JSON, then a "Filedata" part with a JPEG content
	 * type and the image bytes, then the closing "--boundary--" line; an exception is logged and
	 * the bytes written up to then become the entity.
	 */
	private HttpEntity getEntity(String fileName, String multiPartBoundary) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE); 
		try{
			StringBuilder sb = new StringBuilder();
			sb.append(DOUBLE_HYPHEN);
			sb.append(multiPartBoundary);
			sb.append(CRLF);
			sb.append("Content-Disposition: form-data; name=\"params\"");
			sb.append(CRLF);
			sb.append(CRLF);
			sb.append(buildJsonString(fileName));
			sb.append(CRLF);
			sb.append(DOUBLE_HYPHEN);
			sb.append(multiPartBoundary);
			sb.append(CRLF);
			sb.append("Content-Disposition: form-data; name=\"Filedata\"; filename=\"");
			sb.append(fileName);
			sb.append("\"");
			sb.append(CRLF);
			sb.append("Content-Type: image/jpeg");
			sb.append(CRLF);
			sb.append(CRLF);

			// getBytes() uses the platform default charset for the part headers and JSON.
			byte[] partPrefix = sb.toString().getBytes();
			baos.write(partPrefix);

			writeImage(baos);

			sb = new StringBuilder();
			// The CRLF ends the image bytes before the closing delimiter, as the multipart format
			// requires.
			sb.append(CRLF);
			sb.append(DOUBLE_HYPHEN);
			sb.append(multiPartBoundary);
			sb.append(DOUBLE_HYPHEN);
			sb.append(CRLF);

			byte[] multiPartEnd = sb.toString().getBytes();
			baos.write(multiPartEnd);
		}catch (Exception e) {
			LOG.debug("getShareEntity Exception:" + e.getMessage());
		}
		ByteArrayEntity entity = new ByteArrayEntity(baos.toByteArray());
		try {
			baos.close();
		} catch (IOException e) {
			LOG.warn(e);
		}
		return entity;
	}

	/**
	 * Produces ver "2.0", type "image", the given name, and quality as the string "90"; on a
	 * JSONException it returns whatever was put so far.
	 */
	private String buildJsonString(String fileName) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("ver", "2.0");
			obj.put("type", "image");
			obj.put("name", fileName);
			obj.put("quality", String.valueOf(IMAGE_QUALITY));
		} catch (JSONException e) {
			LOG.warn(e);
		}
		return obj.toString();
	}

	/**
	 * Reads the stream line by line, appending "\n" after every line including the last, and
	 * closes the stream whether or not reading fails.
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
	 * For each upload, onResult calls one of these methods on a non-null listener.
	 */
	public interface OBSUploadListener {
		public void onCompleted(String oid);

		public void onFailed(ErrorType errorType);
	}

	/**
	 * Does nothing until an upload has created a connection manager; once called it leaves
	 * isShutDown set to true.
	 */
	public void shutDownConnection() {
		if (connectionManager != null) {
			isShutDown = true;
			connectionManager.shutdown();
		}
	}
}
