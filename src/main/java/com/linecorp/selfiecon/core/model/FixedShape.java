/*
 * Describes one downloadable fixed shape, identified by id, and manages its files on disk. It
 * checks whether the secure json exists, deletes the resource directory, and fills item from
 * either the first entry of the downloaded json or the secure json. FixedShapeContainer calls
 * deserializeSecureJson lazily when item is still null.
 */
package com.linecorp.selfiecon.core.model;

import com.linecorp.selfiecon.camera.model.headshot.HeadShotItem;
import com.linecorp.selfiecon.core.controller.JsonResourceParser;
import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.utils.FileUtils;
import com.linecorp.selfiecon.utils.SelfieSecureJson;

public class FixedShape {
    public String id;

    public String zipKey;
    public String zip;

    public HeadShotItem item;
    public boolean zipDownloaded;

    public long updated;

    /**
     * zipDownloaded reflects only whether the secure json file exists for this id; the zip itself
     * is not checked.
     */
    public void updateDownloadStatus() {
        String secureJsonPath = StickerResourceName.getFixedShapeSecureJsonFile(id);
        zipDownloaded = FileUtils.isExist(secureJsonPath);
    }

    public void deleteFixedShapeResource() {
        String dirPath = StickerResourceName.getFixedShapeResourceDir(id);
        FileUtils.deleteRecursively(dirPath);
    }

    /**
     * parsing json file
     *
     * Takes the first shape item of the downloaded json.
     */
    public boolean parsingDownloadJson() {
        String jsonPath = StickerResourceName.getFixedShapeDownloadJsonFile(id);
        JsonResourceParser<JsonModel.JsonHeadShotList> parser = new JsonResourceParser<>(JsonModel.JsonHeadShotList.class);
        parser.runWithFilePath(jsonPath);
        JsonModel.JsonHeadShotList headShotList = parser.getJsonListContainer();

        // Only the first entry is kept. False is returned when the list is missing or empty, or that entry is null.
        if (headShotList == null || headShotList.shapeList == null || headShotList.shapeList.isEmpty()) {
            return false;
        }
        HeadShotItem headShotItem = headShotList.shapeList.get(0);
        if (headShotItem != null) {
            this.item = headShotItem;
            return true;
        }

        // A false result leaves item unchanged, so a value set earlier survives a failed parse.
        return false;
    }

    public void deserializeSecureJson() {
        String path = StickerResourceName.getFixedShapeSecureJsonFile(id);
        item = SelfieSecureJson.deserialize(path, HeadShotItem.class);
        // The name read from the file is replaced with id, so the item is always named after its
        // fixed shape, whatever the json held.
        item.name = id;
    }
}
