/*
 * Rewrites each sticker's data file from the format read by SelfieJsonSerializer to the secure
 * JSON format written by SelfieSecureJson, using HandyAsyncTaskEx to run the work and then report
 * back. The command makes two passes: the file resource directory with isThumb false, then the
 * cache directory with isThumb true. In each pass every directory entry name is taken as a sticker
 * id, and its old file is read, wrapped in StickerJsonModel430, written out again and deleted.
 * Once both passes finish the 4.3.0 flag is cleared, and onResult tells the listener, turns the
 * back button on and, on success, logs the elapsed time. The static convert, which maps
 * StickerItemData420 to StickerItemData, is not called by startMigration.
 */
package com.linecorp.selfiecon.migration;

import android.app.Activity;

import com.linecorp.selfiecon.core.controller.JsonResourceLoader;
import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.core.model.StickerItemData420;
import com.linecorp.selfiecon.core.model.StickerJsonModel430;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.storage.preference.MigrationPreference;
import com.linecorp.selfiecon.utils.FileUtils;
import com.linecorp.selfiecon.utils.SelfieJsonSerializer;
import com.linecorp.selfiecon.utils.SelfieSecureJson;
import com.linecorp.selfiecon.utils.StopWatch;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;

import java.io.File;

import jp.quatenex.android.commons.lang.LogObject;

public class SelfieconMigrator430 {

    private static final LogObject LOG = LogTag.LOG_MIGRATION;

    private Activity owner;

    private MigrationListener migrationListener;

    /**
     * False while startMigration's command runs and reset to true in onResult on both branches.
     */
    public boolean backButtonEnabled = true;

    public void startMigration(Activity owner, MigrationListener listener) {
        this.owner = owner;
        this.migrationListener = listener;
        backButtonEnabled = false;
        // Started before the task is made, so the logged time covers both passes and the callback;
        // it is stopped only on the success branch.
        final StopWatch watch = new StopWatch();
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {

                String resourcePath = StickerResourceName.getFileResourceDir() + "/";
                File resourceFile = new File(resourcePath);
                // File.list returns null when the path is not a readable directory, which
                // convertSerializeToSecureJson treats as nothing to do.
                String[] stickerIds = resourceFile.list();
                LOG.info("*************** big *******************");
                convertSerializeToSecureJson(stickerIds, false);
                resourcePath = StickerResourceName.getCacheResourceDir() + "/";
                File cacheResourceFile = new File(resourcePath);
                stickerIds = cacheResourceFile.list();
                LOG.info("*************** small *******************");
                convertSerializeToSecureJson(stickerIds, true);
                // Reached only if neither pass throws; an exception skips this line, so the flag
                // stays unchanged and the listener gets false.
                updatePreference430MigrationCompleted();
                return true;
            }

            private void updatePreference430MigrationCompleted() {
                MigrationPreference.instance().setNeedMigrationVer430(false);
            }

            private void convertSerializeToSecureJson(String[] stickerIds, boolean isThumb) {
                // A missing directory gives a null array, which skips this pass without failing
                // the migration.
                if (stickerIds == null) return;
                for (String stickerId : stickerIds) {
                    String serializeFile = StickerResourceName.getSerializeFile(stickerId, isThumb);
                    // Ids without an old file are skipped, so running the migration again does
                    // nothing for stickers that were already converted.
                    if (FileUtils.isExist(serializeFile)) {
                        Object result = SelfieJsonSerializer.deserialize(serializeFile);
                        StickerJsonModel430 stickerJsonModel430 = new StickerJsonModel430(result);
                        String secureJsonFile = StickerResourceName.getMyStickerSecureJsonFile(stickerId, isThumb);
                        SelfieSecureJson.serialize(stickerJsonModel430, secureJsonFile);
                        // The old file is deleted only after the secure file has been written; if
                        // reading or writing throws, the old file is kept and the whole command
                        // fails.
                        FileUtils.deleteRecursively(serializeFile);
                    }
                }
            }

            @Override
            public void onResult(boolean result, Exception e) {

                // Success needs both a true result and no exception; either failure reaches the
                // listener as false.
                if (result && e == null) {
                    notifyResult(true);
                    backButtonEnabled = true;
                    LOG.info("migration:" + watch.stop().getElapsedTimeMillis());
                } else {
                    notifyResult(false);
                    backButtonEnabled = true;
                }
            }
        }).execute();

    }

    private void notifyResult(boolean result) {
        if (migrationListener != null) {
            migrationListener.onComplete(result);
        }
    }

    public interface MigrationListener {
        void onComplete(boolean result);
    }

    /**
     * Copies the fields one by one, but faceDataList is the same list object, not a copy. The text
     * balloon item is looked up again by its balloonId through JsonResourceLoader instead of being
     * copied, and it is left unset when the old row has no text balloon item.
     */
    public static StickerItemData convert(StickerItemData420 oldData) {
        StickerItemData newData = new StickerItemData();
        newData.index = oldData.index;
        newData.id = oldData.id;
        newData.stickerId = oldData.stickerId;
        newData.date = oldData.date;
        newData.thumbSquaredPngURI = oldData.thumbSquaredPngURI;
        newData.endJpgURI = oldData.endJpgURI;
        newData.obsIdForLine = oldData.obsIdForLine;
        newData.obsIdForTimeline = oldData.obsIdForTimeline;
        newData.favoriteDate = oldData.favoriteDate;
        newData.isFavorite = oldData.isFavorite;
        newData.faceDataList = oldData.faceDataList;
        newData.imageBalloonInfo = oldData.imageBalloonInfo;
        newData.textBalloonInfo = oldData.textBalloonInfo;
        if (oldData.textBalloonItem != null) {
            String oldBalloonId = oldData.textBalloonItem.balloonId;
            newData.textBalloonItem = JsonResourceLoader.getInstance().getBalloonItem(oldBalloonId);
        }
        newData.textBalloonLayoutInfo = oldData.textBalloonLayoutInfo;

        return newData;
    }
}
