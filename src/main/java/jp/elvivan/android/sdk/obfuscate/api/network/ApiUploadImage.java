/*
 * Uploads an image file as multipart/form-data under the field name Filedata. The path is resolved
 * either to an app asset (an assets/ prefix) or to a file on disk. The body is streamed in 1 KB
 * chunks between a fixed header and footer. Progress goes to the future at most 50 times, and the
 * upload stops early once the future reports done. A 200 reply yields the JSON result string.
 */
package jp.elvivan.android.sdk.obfuscate.api.network;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.elvivan.android.sdk.exception.LineSdkApiError;
import jp.elvivan.android.sdk.exception.LineSdkApiException;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequest;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequestFutureImpl;
import jp.elvivan.android.sdk.obfuscate.util.LineSdkLogger;

import org.json.JSONObject;

public final class ApiUploadImage extends AbstractApiProcess {

  protected ApiUploadImage() {
    super(true);
  }

  @Override
  protected final void request(final HttpURLConnection conn, final ApiRequest request, final ApiRequestFutureImpl future)
      throws Exception {
    final String path = request.getFilePath();
    // A null or empty path fails before anything is opened, using the same exception as a file
    // that is not found.
    if(path == null || path.length() == 0) {
      throw new FileNotFoundException(path + " was not found.");
    }
    String filename = null;
    InputStream in = null;
    long size = 0;
    // For example, assets/img/a.png is opened from the app's assets as img/a.png, with its size
    // taken from the asset's file descriptor and the filename a.png.
    if(path.startsWith("assets/")) {
      String assets = path.substring("assets/".length());
      AssetManager assetManager = LineSdkContextManager.getSdkContext().getApplicationContext().getAssets();
      AssetFileDescriptor assetFd = assetManager.openFd(assets);
      size = assetFd.getLength();
      in = assetManager.open(assets);
      int slashIndex = assets.lastIndexOf("/");
      // A slash at index 0 or no slash at all keeps the whole asset path as the filename.
      if(slashIndex > 0) {
        filename = assets.substring(slashIndex + 1);
      } else {
        filename = assets;
      }
    } else {
      File file = new File(path);
      // A path that is not a regular file leaves in null, which leads to the FileNotFoundException
      // below.
      if(file.isFile()) {
        size = file.length();
        FileInputStream fileInputStream = new FileInputStream(file);
        in = new BufferedInputStream(fileInputStream);
        filename = file.getName();
      }
    }
    if(in == null || size < 0) {
      throw new FileNotFoundException(path + " was not found.");
    }

    // The boundary AaB03x must match the one declared in the Content-Type header; the filename is
    // inserted without escaping.
    StringBuilder multipartHeaderBuilder = new StringBuilder();
    multipartHeaderBuilder.append("--AaB03x\r\n")
        .append("Content-Disposition: form-data; name=\"Filedata\"; filename=\"")
        .append(filename)
        .append("\"\r\n")
        .append("Content-Type: application/octet-stream\r\n\r\n");
    String multipartHeaderStr = multipartHeaderBuilder.toString();
    byte[] multipartHeader = multipartHeaderStr.getBytes("UTF-8");

    StringBuilder multipartFootterBuilder = new StringBuilder();
    multipartFootterBuilder.append("\r\n--AaB03x--");
    String multiPartFotterStr = multipartFootterBuilder.toString();
    byte[] multipartFootter = multiPartFotterStr.getBytes("UTF-8");

    LineSdkLogger.d("LineSDK.api.nw.req", "uploadImage multipart header. ", multipartHeaderStr);
    LineSdkLogger.d("LineSDK.api.nw.req", "uploadImage multipart footter. ", multiPartFotterStr);

    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=AaB03x");
    // The declared length is the header bytes plus the file size plus the footer bytes. The loop
    // must write exactly the file size for the request to stay valid.
    conn.setRequestProperty("Content-Length", String.valueOf(
        multipartHeader.length
            + size
            + multipartFootter.length
    ));

    connect(conn);

    BufferedOutputStream out = null;
    try {
      out = new BufferedOutputStream(conn.getOutputStream());
      out.write(multipartHeader);

      final int len = 1024;
      byte[] buff = new byte[len];
      long totalReadSize = 0;
      int percent = 0;
      boolean existsFuture = (future != null);
      while (true) {
        int readSize = in.read(buff, 0, buff.length);
        if (readSize == -1) {
          break;
        }
        out.write(buff, 0, readSize);
        totalReadSize += readSize;

        // キャンセル判定
        if (existsFuture && future.isDone()) {
          return;
        }

        // 進捗 (通知は最大50回)
        int currentProgress = (int)(50 * totalReadSize / size);
        if(percent < currentProgress) {
          percent = currentProgress;
          if (existsFuture) {
            future.onProgress(totalReadSize, size);
          }
          LineSdkLogger.d("LineSDK.api.nw.req", "uploadImage progress. ", totalReadSize, "/", size);
        }
      }

      out.write(multipartFootter);
      out.flush();
    } finally {
      try {
        if(out != null) {
          out.close();
        }
      } finally {
        in.close();
      }
    }
  }

  @Override
  protected final Object parseResponse(final HttpURLConnection connection) throws Exception {
    // Anything other than 200 is raised as a server error carrying the server's error body.
    if(connection.getResponseCode() != 200) {
      throw new LineSdkApiException(LineSdkApiError.SERVER_ERROR, connection.getResponseCode(), getServerError(connection));
    }
    JSONObject jsonData = HttpUrlConnectionHelper.getJsonData(connection);
    return jsonData.optString("result");
  }
}
