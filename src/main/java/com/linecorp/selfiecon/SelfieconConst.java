/*
 * Collects constants shared across the app's screens. These include cache file names, image sizes,
 * area codes, intent extra keys, request codes, message ids and settings for a log report server.
 * Sender and receiver of an intent must use the same key string from here. Request codes and
 * message ids only need to differ from each other within their own use.
 */
package com.linecorp.selfiecon;

public class SelfieconConst {

    /**
     * Directory name and file name used together for the file cache of the sticker edit activity.
     */
    public static final String STICKER_EDIT_ACTIVITY_FILE_CACHE_DIR_NAME    = "edit";
    public static final String STICKER_EDIT_ACTIVITY_TAKEN_BITMAP_FILE_NAME = "takenBitmap";

    /**
     * Width constants as plain integers; any unit conversion is left to the code that uses them.
     */
    public static final int HEADSHOT_FACE_WIDTH = 360;
    public static final int BIG_STICKER_WIDTH = 640;

    public static final String AREA_CODE_STE_LIN = "ste_lin";
    public static final String AREA_CODE_TKE_LIN = "tke_lin";

    public static final String AREA_CODE_TAK = "tak";
    public static final String AREA_CODE_TKC = "tkc";
    public static final String AREA_CODE_TKE = "tke";
    public static final String AREA_CODE_STE = "ste";

    /**
     * Keys for boolean-style flags passed between activities in intent extras.
     */
    public static final String PARAM_NEED_FINISH = "paramNeedFinish";
    public static final String PARAM_IS_NEED_TO_CLOSE = "paramIsNeedToClose";

    /**
     * Request code for the gallery result; it differs from the two sticker request codes below, so
     * a result handler can tell them apart.
     */
    public static final int REQUEST_CODE_GALLERY = 1010;


    // Activity Parameter Keys

    public static final String PARAM_LAUNCH_PARAM = "paramLaunchParam";
    /**
     * Read by SplashActivity.onCreate with a default of false; its buildIntent methods set it when
     * they create the intent.
     */
    public static final String PARAM_PUSH_START = "paramPushStart";

    public static final String PARAM_FROM_CAMERA = "paramFromCamera";
    public static final String PARAM_FROM_EDIT = "paramFromEdit";
    public static final String PARAM_FROM_DETAIL = "paramFromDetail";
    public static final String PARAM_STICKER_MODEL = "paramStickerModel";
    public static final String PARAM_STICKER_ID = "paramStickerId";
    public static final String PARAM_EDITED_STICKER_MODEL_INFO = "paramEditedStickerModelInfo";
    public static final String PARAM_STICKER_DB_INDEX = "paramStickerDbIndex";
    /**
     * The key string differs from the constant's name, and both sender and receiver must use this
     * value.
     */
    public static final String PARAM_STICKER_ID_ARRAY ="paramStickerModelList";
    public static final String PARAM_RECT_HASH ="paramRectHash";
    public static final String PARAM_SERIES_ID = "paramSeriesId";
    public static final String PARAM_SET_NAME = "paramSetName";

    public static final String PARAM_MAIN_HISTORY_ANIMATION = "paramMainHistoryAnimation";
    public static final String PARAM_MAIN_PAGE_TYPE = "paramMainPageType";

    public static final String PARAM_STICKER_CAMERA_MODEL = "paramStickerCameraModel";
    public static final String PARAM_STICKER_JPG_FILE_PATH = "paramStickerJpgFilePath";
    public static final String PARAM_STICKER_JPG_WATERMARK_PATH = "paramStickerJpgWatermarkPath";
    public static final String PARAM_SEND_TO_LINE_STATEMAP = "paramSendToLineStateMap";
    public static final String PARAM_STICKER_SAVED = "paramSaved";

    /**
     * Only this width names its unit, density-independent pixels, in the constant name.
     */
    public static final int THUMB_STICKER_PREVIEW_WIDTH_DP = 88;
    /**
     * Two consecutive request codes, so results from sticker editing and from sending can be told
     * apart.
     */
    public static final int REQUEST_CODE_STICKER_EDIT_ACTIVITY = 1104;
    public static final int REQUEST_CODE_SEND_STICKER_TO_LINE = 1105;

    /**
     * Two consecutive message ids, 0x1234 and 0x1235, kept distinct so a handler can branch on
     * them.
     */
    public static final int MSG_CAMERA_CONTROLLER_MAKE_THUMB_STICKER = 0x1234;
    public static final int MSG_CAMERA_TAKE_FRAGMENT_OPEN_CAMERA = 0x1235;

    /**
     * Server name and port for the report server, with one project id constant per phase named
     * REAL or BETA.
     */
    public static final String NELO2_REPORT_SERVER      = "log-collector.example";
    public static final int NELO2_REPORT_PORT           = 10006;
    public static final String NELO2_PROJECT_APP_ID_REAL   = "YOUR_NELO2_APP_ID_REAL";
    public static final String NELO2_PROJECT_APP_ID_BETA   = "YOUR_NELO2_APP_ID_BETA";
    
}
