/*
 * Shared constants: one integer request code, string keys under which values are stored and read
 * back, and NELO2 reporting settings.
 */
package com.linecorp.selfiecon;

public class SelficonConst {
    /**
     * Integer request code 1104, compared by value wherever it is used.
     */
    public static final int REQUEST_CODE_STICKER_EDIT_ACTIVITY = 1104;

    /**
     * The key text names a model list while the constant names an ID array; senders and readers
     * must both use this constant to match.
     */
    public static final String PARAM_STICKER_ID_ARRAY = "paramStickerModelList";
    public static final String PARAM_SERIES_ID = "paramSeriesId";
    public static final String PARAM_STICKER_ID = "paramStickerId";
    public static final String PARAM_FROM_DETAIL = "paramFromDetail";

    public static final String PARAM_EDITED_STICKER_MODEL_INFO = "paramEditedStickerModelInfo";
    public static final String PARAM_STICKER_DB_INDEX = "paramStickerDbIndex";
    public static final String PARAM_RECT_HASH = "paramRectHash";
    public static final String PARAM_SEND_TO_LINE_STATEMAP = "paramSendToLineStateMap";
    public static final String PARAM_SET_NAME = "paramSetName";

    public static final String PARAM_PUSH_START = "paramPushStart";
    public static final String PARAM_MAIN_HISTORY_ANIMATION = "paramMainHistoryAnimation";

    public static final String PARAM_MAIN_PAGE_TYPE = "paramMainPageType";




    /**
     * Host name and port, read together as one NELO2 endpoint.
     */
    public static final String NELO2_REPORT_SERVER = "nelo2-col.example";
    public static final int NELO2_REPORT_PORT = 10006;
    /**
     * One app ID per suffix, BETA or REAL; the code that reads these fields picks between them.
     */
    public static final String NELO2_PROJECT_APP_ID_BETA = "YOUR_NELO2_APP_ID_BETA";
    public static final String NELO2_PROJECT_APP_ID_REAL = "YOUR_NELO2_APP_ID_REAL";
}
