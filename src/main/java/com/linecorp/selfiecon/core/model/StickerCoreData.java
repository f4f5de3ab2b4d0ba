/*
 * Keeps a sticker's metadata and lazily loads its detailed json into a StickerJsonModel430 cached
 * in the object. The model comes from the downloaded sticker json, from a secure json file, or
 * from a legacy serialized file that is then rewritten as secure json;
 * releaseDeserializeStickerJson drops it again. Most per-face getters read the cached model
 * directly, so a load must happen first, while getStickerType and hasFaceMask trigger the
 * small-variant load themselves. Download flags are derived from which files exist.
 */
package com.linecorp.selfiecon.core.model;

import android.util.Log;

import com.linecorp.selfiecon.core.controller.JsonResourceParser;
import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.utils.FileUtils;
import com.linecorp.selfiecon.utils.SelfieJsonSerializer;
import com.linecorp.selfiecon.utils.SelfieSecureJson;

import java.io.Serializable;
import java.util.List;

import junit.framework.Assert;

public class StickerCoreData implements Serializable{
    public String stickerId;
    public String categoryId;
    public String zipKey;
    public String zip;
    /**
     * Fallback face count, used by getFaceCount while no loaded model with faces exists; defaults
     * to 1.
     */
    public int faceCount = 1;
    public List<String> fixedShapes;

    public String thumbnailImage;

    public StickerType stickerType;
    public long packageUpdated;
    public volatile boolean bigZipDownloaded;
    public volatile boolean smallZipDownloaded;

    /**
     * Set only by the deserializing loads, so a model stored by parsingDownloadStickerJson is not
     * reused by deserializeDownloadStickerJsonIfNeccesary, and the file is read again.
     */
    private volatile boolean deserialized = false;
    private StickerJsonModel430 stickerJsonModel430;

    // zip 파일을 다운 받았을 때 탐색한 stickerJson 을 저장하는 곳
    public Object tempParsedStickerJson;


    public StickerCoreData() {
    }

    public StickerCoreData(String stickerId) {
        this.stickerId = stickerId;
    }

    public boolean parsingDownloadStickerJson(boolean small) {
        JsonResourceParser<StickerJson420> parser = new JsonResourceParser<StickerJson420>(StickerJson420.class);
        String jsonPath = StickerResourceName.getMyStickerJsonFile(stickerId, small);
        parser.runWithFilePath(jsonPath);
        Object stickerJson = parser.getJsonListContainer();
        // A json with no faces is parsed a second time with the older StickerJson layout; both
        // parses use the same path.
        if (stickerJson != null && ((StickerJson420) stickerJson).faces == null) {
            // 이전 old 형식의 json 이다.
            // 그냥 기존 형식대로 다시 파싱한다.
            JsonResourceParser<StickerJson> parser1 = new JsonResourceParser<StickerJson>(StickerJson.class);
            jsonPath = StickerResourceName.getMyStickerJsonFile(stickerId, small);
            parser1.runWithFilePath(jsonPath);
            stickerJson = parser1.getJsonListContainer();
        }

        if (stickerJson == null) {
            return false;
        }

        // The raw parsed object is kept alongside the converted model, which is built from
        // whichever of the two layouts was parsed.
        tempParsedStickerJson = stickerJson;
        stickerJsonModel430 = new StickerJsonModel430(stickerJson);
        return true;
    }

    public StickerJsonModel430 getStickerJson(boolean small) {
        deserializeDownloadStickerJsonIfNeccesary(small);
        return stickerJsonModel430;
    }

    /**
     * Secure json is tried first. Otherwise the legacy serialized file is converted and saved as
     * secure json, so the next load takes the first path. False when neither file exists or the
     * legacy read fails or returns null.
     */
    public boolean deserializeDownloadStickerJsonIfNeccesary(boolean small) {
        // Both the flag and a non-null model are required, so after releaseDeserializeStickerJson,
        // or after a load that gave null, the files are read again.
        if (deserialized && stickerJsonModel430 != null) {
            return true;
        }

        Object stickerJson = null;
        String stickerJsonPath = StickerResourceName.getMyStickerSecureJsonFile(stickerId, small);
        if (FileUtils.isExist(stickerJsonPath)) {
            stickerJsonModel430 = SelfieSecureJson.deserialize(stickerJsonPath, StickerJsonModel430.class);
            deserialized = true;
            return true;
        }

        // secureJson 이 없고 serialize 파일도 없다면 역직렬화 할 수 없다.
        String serializePath = StickerResourceName.getSerializeFile(stickerId, small);
        if (FileUtils.isExist(serializePath)) {
            try {
                stickerJson = SelfieJsonSerializer.deserialize(serializePath);
                if (stickerJson == null) return false;     //역직렬화 에러
            } catch (Exception e) {
                Log.w("selfie", e);
                return false;
            }

            stickerJsonModel430 = new StickerJsonModel430(stickerJson);
            deserialized = true;
            SelfieSecureJson.serialize(stickerJsonModel430, stickerJsonPath);
            return true;
        }

        Log.e("devlog", String.format("StickerCoreData deserializedStickerJson failed(file not found): %s (%s)", stickerId, serializePath));
        return false;
    }

    public void releaseDeserializeStickerJson() {
        stickerJsonModel430 = null;
        deserialized = false;
    }

    public StickerType getStickerType() {
        // Loads the small variant if needed. The model's type takes precedence over the
        // stickerType field, which is used only when nothing could be loaded.
        deserializeDownloadStickerJsonIfNeccesary(true);
        if (stickerJsonModel430 != null) {
            return stickerJsonModel430.stickerType;
        }

        return stickerType;
    }

    public int getOutlineColor(int index) {
        // Returns 0 while no model is loaded, which needToNoLineCaricature reads as having no
        // outline.
        if (stickerJsonModel430 == null) return 0;
        return stickerJsonModel430.getFaceJson(index).outlineColor;
    }

    public float getBoarderThickness(int index) {
        // Fails through the junit assertion when no model is loaded.
        Assert.assertNotNull(stickerJsonModel430);

        return stickerJsonModel430.getFaceJson(index).borderThickness;
    }

    public int getSkinLuminosity(int index) {
        return stickerJsonModel430.getFaceJson(index).skinLuminosity;
    }

    public int getFaceCount() {
        // A loaded model without faces, or no model at all, falls back to the faceCount field.
        if (stickerJsonModel430 != null && stickerJsonModel430.faces != null) {
            return stickerJsonModel430.getFaceCount();
        }

        return this.faceCount;
    }

    public String getFixShapeName(int index) {
        return stickerJsonModel430.getFaceJson(index).fixedShape;
    }

    public void setSkinColor(SkinColor skinColor, int index) {
        stickerJsonModel430.setSkinColor(skinColor, index);
    }


    /**
     * True when the face at index has a non-zero outline color.
     */
    public boolean needToNoLineCaricature(int index) {
        return (getOutlineColor(index) != 0);
    }

    public boolean isHeadShot() {
        return (getStickerType() == StickerType.HEAD_SHOT);
    }

    public boolean isFixedHeadShot() {
        return (getStickerType() == StickerType.FIXED_HEAD_SHOT);
    }

    public String getThumbnailImageUrl() {
        return StickerResourceName.getThumbnailImageUrl(stickerId, thumbnailImage);
    }

    /**
     * Either the legacy serialized file or the secure json counts as downloaded, since the loader
     * accepts both.
     */
    public void updateSmallZipDownloadStatus() {
        String serializePath = StickerResourceName.getSerializeFile(stickerId, true);
        String stickerJsonPath = StickerResourceName.getMyStickerSecureJsonFile(stickerId, true);
        smallZipDownloaded = FileUtils.isExist(serializePath) || FileUtils.isExist(stickerJsonPath);
    }

    public void updateBigZipDownloadStatus() {
        String serializePath = StickerResourceName.getSerializeFile(stickerId, false);
        String stickerJsonPath = StickerResourceName.getMyStickerSecureJsonFile(stickerId, false);
        bigZipDownloaded = FileUtils.isExist(serializePath) || FileUtils.isExist(stickerJsonPath);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof StickerCoreData) {
            StickerCoreData data = (StickerCoreData) obj;
            // Equality is by stickerId alone.
            return this.stickerId.equals(data.stickerId);
        }
        return false;
    }

    public boolean hasFaceMask() {
        if (stickerJsonModel430 == null) {
            deserializeDownloadStickerJsonIfNeccesary(true);
            // When no model can be loaded, a face mask is assumed.
            if (stickerJsonModel430 == null) return true;
        }

        return stickerJsonModel430.faceMask;
    }
}
