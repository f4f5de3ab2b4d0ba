/*
 * Parses one JSON document, from an Android raw resource or from a file path, into an instance of
 * the class given to the constructor, using the Gson built by GsonDateFormat, and keeps the result
 * for getJsonListContainer. Each run replaces the stored result on success. The two run methods
 * handle failure differently: the raw-resource path lets exceptions reach the caller, while the
 * file path logs them and leaves the previous result in place. Callers run a method first and read
 * the result afterwards.
 */
package com.linecorp.selfiecon.core.controller;

import android.content.Context;

import com.google.gson.Gson;
import com.linecorp.selfiecon.infra.net.GsonDateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import jp.quatenex.android.commons.lang.LogObject;

public class  JsonResourceParser<T> {

    private static final LogObject LOG = new LogObject("JsonResourceParser");

    private final Class<T> containerClass;

    /**
     * Null until a run succeeds, and it holds the result of the most recent successful run.
     */
    private T container;

    public JsonResourceParser(Class<T> containerClass)
    {
        this.containerClass = containerClass;
    }

    /**
     * Has no catch block, so parse and resource errors propagate to the caller after the finally
     * block closes the reader.
     */
    public void runWithRawResourceId(Context context, int rawResourceId) {
        Reader reader = null;
        try {
            Gson gson = GsonDateFormat.build();
            reader = new InputStreamReader(context.getResources().openRawResource(rawResourceId));
            container = gson.fromJson(reader, containerClass);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.warn(e);
                }
            }
        }
    }
    /**
     * Any failure is only logged. The stored result then stays null or keeps the previous run's
     * value, so callers must check what getJsonListContainer returns.
     */
    public void runWithFilePath(String jsonFilePath) {

        InputStream is = null;
        Reader reader = null;

        try {
            Gson gson = GsonDateFormat.build();

            File file = new File(jsonFilePath);
            is = new FileInputStream(file);

            reader = new InputStreamReader(is);
            container = gson.fromJson(reader, containerClass);
        } catch (Exception e) {
            LOG.warn(e);
        } finally {
            // If opening the file failed, both the reader and the stream are null, so there is
            // nothing to close.
            if (reader != null) {
                try {
                    reader.close();
                    is.close();
                } catch (IOException e) {
                    LOG.warn(e);
                }
            }
        }
    }

    public T getJsonListContainer() {
        return container;
    }

}
