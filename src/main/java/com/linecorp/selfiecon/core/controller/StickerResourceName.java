/*
 * Builds the CDN URLs and local file paths used for sticker assets. URLs join the current server
 * phase's CDN domain with "/ycon/v2" and a sticker, sticker-set or fixed-shape path. Local paths
 * put a per-sticker folder under "/resource2", in the cache directory for small assets and in the
 * files directory otherwise; fixed-shape folders go under "/fixedShape" in the files directory.
 * The image-name builders produce the base names that getStickerResourceFile turns into ".png"
 * paths, and getFileName takes the last segment of a URL.
 */
package com.linecorp.selfiecon.core.controller;

import com.linecorp.selfiecon.infra.model.ServerPhaseHolder;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.PlatformUtils;

public class StickerResourceName {

    public static final String SLASH = "/";
    private static final String UNDER_LINE = "_";
    private static final String SMALL_ZIP_FILE_POST_FIX = "_small";
    private static final String PNG_FILE_EXT = ".png";
    public static final String JSON_FILE_EXT = ".json";
    public static final String SECURE_JSON_FILE_EXT = ".han";
    private static final String HSC_FILE_EXT = ".hsc";

    private static final String ZIP_FILE_EXT = ".zip";
    private static final String PREFIX_PATH = "/ycon/v2";
    private static final String STICKER_PATH = "/sticker";
    public static final String RESOURCE_PATH = "/resource2";
    /**
     * The CDN path uses lowercase "/fixedshape", while local fixed-shape folders use
     * FIXED_SHPAE_PATH ("/fixedShape"); the two differ in case.
     */
    private static final String FIXED_SHAPE_PATH = "/fixedshape";
    public static final String FIXED_SHPAE_PATH = "/fixedShape";

    private static final String FILE_PATH = "/file";
    private static final String IMG_PATH = "/img";
    private static final String STICKER_SET_PATH = "/stickerset";

    /**
     * Part suffixes appended to a sticker id by the image-name builders below, optionally followed
     * by an index and THUMB_NAME.
     */
    static final String SKIN_NAME = "_skin";
    static final String BODY_NAME = "_body";
    static final String LOWER_BODY_NAME = "_lowerbody";
    static final String UPPER_SKIN_NAME = "_upperskin";
    static final String THUMB_NAME = "_t";
    static final String MASK_NAME = "_mask";
    static final String IMAGE_BALLOON_NAME = "_balloon";

    /**
     * Gives <cdn domain>/ycon/v2/sticker/<stickerId>/img/<thumbName>.
     */
    public static String getThumbnailImageUrl(String stickerId, String thumbName) {
        return new StringBuilder(ServerPhaseHolder.getServerPhase().getCdnServerDomain()).append(PREFIX_PATH)
                .append(STICKER_PATH).append("/").append(stickerId).append(IMG_PATH).append("/").append(thumbName)
                .toString();
    }

    /**
     * Gives <cdn domain>/ycon/v2/stickerset/<setId>/img/<masterName>.
     */
    public static String getStickerSetMasterImageUrl(String setId, String masterName) {
        return new StringBuilder(ServerPhaseHolder.getServerPhase().getCdnServerDomain()).append(PREFIX_PATH)
                .append(STICKER_SET_PATH).append("/").append(setId).append(IMG_PATH).append("/")
                .append(masterName).toString();
    }

    /**
     * The small variant inserts "_small" before the extension:
     * .../sticker/<stickerId>/file/<zip>_small.zip, whereas getBigZipUrl ends in <zip>.zip.
     */
    public static String getSmallZipUrl(String stickerId, String zip) {
        return new StringBuilder(ServerPhaseHolder.getServerPhase().getCdnServerDomain()).append(PREFIX_PATH)
                .append(STICKER_PATH).append("/").append(stickerId).append(FILE_PATH).append("/").append(zip)
                .append(SMALL_ZIP_FILE_POST_FIX).append(ZIP_FILE_EXT).toString();
    }

    public static String getBigZipUrl(String stickerId, String zip) {
        return new StringBuilder(ServerPhaseHolder.getServerPhase().getCdnServerDomain()).append(PREFIX_PATH)
                .append(STICKER_PATH).append("/").append(stickerId).append(FILE_PATH).append("/").append(zip)
                .append(ZIP_FILE_EXT).toString();
    }

    /**
     * The path is built only from the zip name: <cdn domain>/ycon/v2/fixedshape/<zip>.zip.
     */
    public static String getFixedShapeZipUrl(String id, String zip) {
        return new StringBuilder(ServerPhaseHolder.getServerPhase().getCdnServerDomain()).append(PREFIX_PATH)
                .append(FIXED_SHAPE_PATH).append("/").append(zip).append(ZIP_FILE_EXT).toString();
    }

    // -----------------------------------------------------------------------------------------
    // resource file name
    public static String getSkinImgName(String stickerId, boolean thumb, int index) {
        // Index 0 adds no number and index n > 0 adds "_" + (n + 1), so 0 gives "<id>_skin", 1
        // gives "<id>_skin_2", and a thumb adds "_t", e.g. "<id>_skin_2_t". Negative indexes are
        // treated like 0. The body, lower-body, upper-skin and mask builders follow the same
        // scheme.
        return new StringBuilder().append(stickerId).append(SKIN_NAME)
                .append(index > 0 ? ("_" + (index + 1)) : "")
                .append(thumb ? THUMB_NAME : "")
                .toString();
    }

    public static String getBodyImgName(String stickerId, boolean thumb, int index) {
        return new StringBuilder().append(stickerId).append(BODY_NAME)
                .append(index > 0 ? ("_" + (index + 1)) : "")
                .append(thumb ? THUMB_NAME : "")
                .toString();
    }

    public static String getLowerBodyImgName(String stickerId, boolean thumb, int index) {
        return new StringBuilder().append(stickerId).append(LOWER_BODY_NAME)
                .append(index > 0 ? ("_" + (index + 1)) : "")
                .append(thumb ? THUMB_NAME : "")
                .toString();
    }

    public static String getUpperSkinImgName(String stickerId, boolean thumb, int index) {
        return new StringBuilder().append(stickerId).append(UPPER_SKIN_NAME)
                .append(index > 0 ? ("_" + (index + 1)) : "")
                .append(thumb ? THUMB_NAME : "")
                .toString();
    }

    public static String getFaceMaskImgName(String stickerId, boolean thumb, int index) {
        return new StringBuilder().append(stickerId).append(MASK_NAME)
                .append(index > 0 ? ("_" + (index + 1)) : "")
                .append(thumb ? THUMB_NAME : "")
                .toString();
    }

    public static String getImageBalloonImgName(String stickerId, boolean thumb) {
        // Takes no index, so each sticker id has exactly one balloon name, plus its "_t" thumb
        // form.
        return new StringBuilder().append(stickerId).append(IMAGE_BALLOON_NAME)
                .append(thumb ? THUMB_NAME : "")
                .toString();
    }

    public static String getCacheResourceDir() {
        return PlatformUtils.getCacheDirInfoIntelligently().dir.getAbsolutePath() + RESOURCE_PATH;
    }

    public static String getFileResourceDir() {
        return PlatformUtils.getFilesDirIntelligently().getAbsolutePath() + RESOURCE_PATH;
    }

    public static String getStickerResourceDir(String stickerId, boolean small) {
        // small picks the cache directory and otherwise the files directory, giving
        // <root>/resource2/<stickerId> in both cases.
        return small ? PlatformUtils.getCacheDirInfoIntelligently().dir.getAbsolutePath() + RESOURCE_PATH + "/"
                + stickerId : PlatformUtils.getFilesDirIntelligently().getAbsolutePath() + RESOURCE_PATH + "/"
                + stickerId;
    }

    public static String getStickerResourceFile(String stickerId, String stickerResourceName, boolean small) {
        // StickerResourceFactory passes a set name as stickerId and its thumb flag as small, e.g.
        // <cache>/resource2/abc_001/abc_001_skin_t.png.
        String path = getStickerResourceDir(stickerId, small) + "/" + stickerResourceName + PNG_FILE_EXT;

        return path;
    }

    public static String getMyStickerJsonFile(String stickerId, boolean small) {
        // The JSON, ".hsc" and ".han" files of a sticker are all named after its id and live in
        // the same folder as its PNGs.
        String path = getStickerResourceDir(stickerId, small) + "/" + stickerId + JSON_FILE_EXT;

        return path;
    }

    public static String getSerializeFile(String stickerId, boolean small) {
        String path = getStickerResourceDir(stickerId, small) + "/" + stickerId + HSC_FILE_EXT;

        return path;
    }

    public static String getMyStickerSecureJsonFile(String stickerId, boolean small) {
        String path = getStickerResourceDir(stickerId, small) + "/" + stickerId + SECURE_JSON_FILE_EXT;

        return path;
    }

    public static String getFixedShapeResourceDir(String id) {
        // Fixed-shape data always lives in the files directory, never in the cache:
        // <files>/fixedShape/<id>.
        return PlatformUtils.getFilesDirIntelligently().getAbsolutePath() + FIXED_SHPAE_PATH + "/" + id;
    }

    public static String getFixedShapeDownloadJsonFile(String id) {
        return getFixedShapeResourceDir(id) + "/" + id + JSON_FILE_EXT;
    }

    public static String getFixedShapeSecureJsonFile(String id) {
        return getFixedShapeResourceDir(id) + "/" + id + SECURE_JSON_FILE_EXT;
    }

    public static String getFileName(String url) {
        String fileName = "";
        if (StringUtils.isEmpty(url) == false) {
            int lastSlashPosition = url.lastIndexOf("/");
            if (lastSlashPosition > 0) {
                fileName = url.substring(lastSlashPosition + 1);
                fileName = fileName.trim();
            }
        }

        return fileName;
    }
}
