/*
 * Holds a detail response: an optional server error plus a list of series, each with a title and
 * its StickerCoreData list.
 */
package com.linecorp.selfiecon.core.model;

import java.util.ArrayList;
import java.util.List;

public class StickerDetailContainer {
    public ServerError error;
    public List<DetailListInfo> seriesList = new ArrayList<DetailListInfo>();

    public static class ServerError {
        long timestamp;
        String errorCode;
        String errorMessage;
    }

    public static class DetailListInfo {
        public String title;
        public List<StickerCoreData> stickerList;
    }
}
