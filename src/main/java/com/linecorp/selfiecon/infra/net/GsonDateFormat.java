package com.linecorp.selfiecon.infra.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson for the server's json and the files cached from it: dates are written and read as
 * "yyyy-MM-dd HH:mm:ss".
 */
public class GsonDateFormat {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static Gson build() {
        return new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    }
}
