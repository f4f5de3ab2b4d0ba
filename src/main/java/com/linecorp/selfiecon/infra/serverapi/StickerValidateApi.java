/*
 * Sends a rendered sticker bitmap to the server for validation and shows the verdict as a toast,
 * but only when AppConfig reports a debug build. send saves the bitmap as a PNG file, uploads it
 * with the sticker id, scale and rect, then deletes the file. The reply is parsed into
 * ValidationResult and held in a command field that onResult reads to choose the toast.
 */
package com.linecorp.selfiecon.infra.serverapi;

import android.graphics.Bitmap;

import com.linecorp.selfiecon.infra.net.GsonDateFormat;
import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.linecorp.selfiecon.utils.device.NetworkUtils;
import com.linecorp.selfiecon.utils.graphic.BitmapUtils;

import java.io.File;
import java.io.Reader;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.io.IOUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class StickerValidateApi extends AbstractServerApi {
    private static volatile StickerValidateApi instance;

    /**
     * Set by init before the instance is published through getInstance.
     */
    private ServerApiVer2 serverAPI;

    private StickerValidateApi() {
    }

    public static StickerValidateApi getInstance() {
        if (StickerValidateApi.instance == null) {
            synchronized (StickerValidateApi.class) {
                if (StickerValidateApi.instance == null) {
                    StickerValidateApi newInstance = new StickerValidateApi();
                    newInstance.init();
                    StickerValidateApi.instance = newInstance;
                }
            }
        }
        return StickerValidateApi.instance;
    }

    private void init() {
        this.serverAPI = ServerApiFactory.createServerApi();
    }

    public void send(final String stickerId, final Bitmap bitmap, final String scale,
            final String rect) {

        // Non-debug builds return before any file or network work.
        if (AppConfig.isDebug() == false) {
            return;
        }

        StickerValidateApi.LOG.debug("StickerSetListApi.load:");
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            // Set only after a reply is parsed. It stays null when offline or on a request error,
            // which makes onResult skip the toast.
            ValidationResult validationResult;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                boolean success = false;
                // Returning before the bitmap is saved leaves no temporary file when offline.
                if (NetworkUtils.isNetworkConnected() == false) {
                    return success;
                }

                File bitmapFile = BitmapUtils.debugSaveFile(bitmap, stickerId + ".png");
                TypedFile typedFile = new TypedFile("image/png", bitmapFile);
                try {
                    Response response = StickerValidateApi.this.serverAPI.validateSticker(stickerId, typedFile, scale, rect);
                    StickerValidateApi.LOG.error("call:" + response.getUrl());
                    // The temporary file is deleted on both the success and the RetrofitError
                    // path; a parse error thrown after this delete leaves validationResult null.
                    bitmapFile.delete();
                    this.validationResult = this.readFromResponse(response);
                    success = true;
                } catch (RetrofitError error) {
                    bitmapFile.delete();
                    StickerValidateApi.LOG.error(error);
                }
                return success;
            }

            private ValidationResult readFromResponse(Response response) throws Exception {
                ValidationResult validationResult;
                Reader reader = null;
                try {
                    reader = StickerValidateApi.this.getInputStreamReader(response);
                    com.google.gson.Gson gson = GsonDateFormat.build();
                    validationResult = gson.fromJson(reader, ValidationResult.class);
                } finally {
                    IOUtils.close(reader);
                }
                return validationResult;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                if ((result == false) || (e != null)) {
                    StickerValidateApi.LOG.error(e);
                }

                if (this.validationResult == null) {
                    return;
                }

                if (this.validationResult.result == null) {
                    return;
                }

                // Any result text containing "false" shows the warning toast with the description;
                // anything else shows the check toast with the result alone.
                if (this.validationResult.result.contains("false")) {
                    CustomToastHelper.showNotifyToast(String.format("%s %s", this.validationResult.result, this.validationResult.desc));
                } else {
                    CustomToastHelper.showCheckToast(String.format("%s ", this.validationResult.result));
                }
            }
        }).execute();

    }

    /**
     * Gson fills result and desc from the reply body; a missing key leaves its field null, which
     * onResult checks for result.
     */
    static class ValidationResult {
        String result;
        String desc;
    }

}
