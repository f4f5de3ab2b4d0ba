/*
 * Sends a list of sticker ids to the server as a JSON array and posts the returned sticker list to
 * listeners in a MigrationStickerListLoadedEvent. The request body is a TypedJsonString so the
 * server sees the application/json type. The parsed StickerListContainer is kept in the task's
 * apiResult field until onResult runs.
 */
package com.linecorp.selfiecon.infra.serverapi;

import com.google.gson.Gson;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.net.GsonDateFormat;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;

import de.greenrobot.event.EventBus;

import java.io.Reader;
import java.util.List;

import jp.quatenex.android.commons.io.IOUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class MigrationStickerListApi extends AbstractServerApi {

    private ServerApiVer2 serverAPI;
    private static volatile MigrationStickerListApi instance;

    private MigrationStickerListApi() {

    }

    public static MigrationStickerListApi getInstance() {
        if (instance == null) {
            synchronized (MigrationStickerListApi.class) {
                if (instance == null) {
                    MigrationStickerListApi newInstance = new MigrationStickerListApi();
                    newInstance.init();
                    instance = newInstance;
                }
            }
        }
        return instance;
    }

    private void init() {
        this.serverAPI = ServerApiFactory.createServerApi();
    }

    /**
     * Overriding mimeType makes the body go out as application/json; the content is the given
     * string unchanged.
     */
    public static class TypedJsonString extends TypedString {

        public TypedJsonString(String string) {
            super(string);
        }

        @Override
        public String mimeType() {
            return "application/json";
        }
    }

    /**
     * Each call starts its own task with its own apiResult.
     */
    public void load(final List<String> stickerIdList) {
        LOG.debug("MigrationStickerListApi.load:" + stickerIdList);
        HandyAsyncTaskEx async = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            // Written on the background thread and read in onResult; it stays null when the call
            // ends in a 304 or a timeout.
            StickerListContainer apiResult;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                Response response = null;
                try {

                    Gson gson = GsonDateFormat.build();
                    // Example: ids "a" and "b" become the body ["a","b"].
                    String jsonString = gson.toJson(stickerIdList);
                    TypedString tpstring = new TypedJsonString(jsonString);

                    response = serverAPI.getMigrationStickerList(tpstring);
                    LOG.debug("call:" + response.getUrl());
                    apiResult = readFromResponse(response);
                } catch (RetrofitError err) {
                    response = err.getResponse();

                    boolean notModified = isNotModified(response);
                    if (!notModified) {
                        if (isNetworkTimeOut(err)) {
                            // a timeout is ignored
                        } else {
                            throw err;
                        }
                    }

                }
                return true;
            }

            private StickerListContainer readFromResponse(Response response) throws Exception {
                StickerListContainer stickerListContainer = null;
                Reader reader = null;
                try {
                    reader = getInputStreamReader(response);
                    Gson gson = GsonDateFormat.build();
                    stickerListContainer = gson.fromJson(reader, StickerListContainer.class);

                } finally {
                    IOUtils.close(reader);
                }
                return stickerListContainer;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                // The event can therefore carry a null apiResult after a timeout or 304; failures
                // post nothing and are only logged.
                if (result && e == null) {
                    // notify to UI Layer...
                    EventBus.getDefault().post(
                            new EventBusType.MigrationStickerListLoadedEvent(apiResult));
                } else {
                    LOG.error(e);
                }
            }
        });

        async.execute();
    }

}
