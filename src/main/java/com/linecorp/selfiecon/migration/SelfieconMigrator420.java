/*
 * Moves every sticker row from the store read by HYStickerDao into the one written by
 * HYStickerDao420, using HandyAsyncTaskEx to run the copy and then report back. startMigration
 * saves the listener, sets backButtonEnabled to false and starts the command. The command converts
 * each old row with convert and deletes it from the old store only once its insert returns a
 * positive id, so a failed insert leaves every row not yet moved where it was. An empty old store
 * or a full pass clears the 4.2.0 migration flag, and onResult then passes the outcome to the
 * listener and turns the back button on again.
 */
package com.linecorp.selfiecon.migration;

import android.app.Activity;

import com.linecorp.selfiecon.core.model.StickerItemData420;
import com.linecorp.selfiecon.core.model.StickerItemFaceData;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.line.NeloWarning;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.storage.db.dao.old.HYStickerDao;
import com.linecorp.selfiecon.storage.db.dao.old.HYStickerDao420;
import com.linecorp.selfiecon.storage.preference.MigrationPreference;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.nhncorp.nelo2.android.NeloLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

public class SelfieconMigrator420 {

    private static final LogObject LOG = LogTag.LOG_MIGRATION;

    private Activity owner;

    private MigrationListener migrationListener;

    /**
     * Set to false as soon as startMigration begins and back to true in onResult whatever the
     * result, so callers can read it to block leaving while rows are being moved.
     */
    public boolean backButtonEnabled = true;

    /**
     * Holds the rows read from the old store so the command can walk them after reading; it is
     * null or empty when there is nothing to migrate.
     */
    private List<StickerItemData400> oldItemDataList;

    /**
     * Created inside the command and shared by both DAOs, so it is closed before each return from
     * the command.
     */
    private DBContainer dbContainer;

    public void startMigration(Activity owner, MigrationListener listener) {

        this.owner = owner;
        this.migrationListener = listener;
        backButtonEnabled = false;
        // The command reports success or failure through its boolean; onResult receives that value
        // together with any exception the command threw.
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                dbContainer = new DBContainer();
                HYStickerDao hyStickerDao400 = new HYStickerDao(dbContainer);
                HYStickerDao420 hyStickerDao420 = new HYStickerDao420(dbContainer);
                oldItemDataList = hyStickerDao400.getItemList();

                // A null or empty list means there is nothing to move, so the flag is cleared at
                // once and the migration is treated as a success.
                if (oldItemDataList == null || oldItemDataList.size() == 0) {
                    dbContainer.close();
                    updatePreference420MigrationCompleted();
                    return true;
                }

                for (StickerItemData400 oldData : oldItemDataList) {
                    StickerItemData420 newData = SelfieconMigrator420.convert(oldData);
                    long id = hyStickerDao420.insert(newData);
                    // A positive id means the insert worked, so only then is the matching old row
                    // deleted, one row per call, by its own id.
                    if (id > 0) {
                        hyStickerDao400.delete(Collections.singletonList(oldData.id));
                    } else {
                        // On the first failed insert the loop stops, the new row is logged under
                        // E2000, and the flag is not cleared; rows already moved stay deleted from
                        // the old store.
                        NeloLog.error(NeloWarning.E2000.code, String.format(NeloWarning.E2000.formatMsg, newData));
                        dbContainer.close();
                        return false;
                    }
                }

                dbContainer.close();
                updatePreference420MigrationCompleted();
                return true;
            }

            private void updatePreference420MigrationCompleted() {
                MigrationPreference.instance().setNeedMigrationVer420(false);
            }

            @Override
            public void onResult(boolean result, Exception e) {

                // Success needs both a true result and no exception; a false return or a thrown
                // exception both reach the listener as false.
                if (result && e == null) {
                    notifyResult(true);
                    backButtonEnabled = true;
                } else {
                    notifyResult(false);
                    backButtonEnabled = true;
                }
            }
        }).execute();

    }

    /**
     * A null listener is allowed; the result is then simply dropped.
     */
    private void notifyResult(boolean result) {
        if (migrationListener != null) {
            migrationListener.onComplete(result);
        }
    }

    public interface MigrationListener {
        void onComplete(boolean result);
    }

    /**
     * The flat single-face fields of the old row (face image, skin color, face stamp and head-shot
     * names) are packed into one StickerItemFaceData, so the new row's faceDataList always holds
     * exactly one entry. index, id and thumbRoundedPngURI are not carried over, and object fields
     * such as faceInfo and the balloon infos are assigned by reference, so old and new rows share
     * those objects.
     */
    public static StickerItemData420 convert(StickerItemData400 oldData) {
        StickerItemData420 newData = new StickerItemData420();
        newData.stickerId = oldData.stickerId;
        newData.date = oldData.date;
        newData.thumbSquaredPngURI = oldData.thumbSquaredPngURI;
        newData.endJpgURI = oldData.endJpgURI;
        newData.obsIdForLine = oldData.obsIdForLine;
        newData.obsIdForTimeline = oldData.obsIdForTimeline;
        newData.favoriteDate = oldData.favoriteDate;
        newData.isFavorite = oldData.isFavorite;
        newData.faceDataList = new ArrayList<>();
        StickerItemFaceData faceData = new StickerItemFaceData();
        faceData.setFaceJpgURI(oldData.faceJpgURI);
        faceData.skinColor = oldData.skinColor;
        faceData.faceInfo = oldData.faceInfo;
        faceData.headShotHairItemName = oldData.headShotHairItemName;
        faceData.headShotFaceItemName = oldData.headShotFaceItemName;
        newData.faceDataList.add(faceData);
        newData.imageBalloonInfo = oldData.imageBalloonInfo;
        newData.textBalloonInfo = oldData.textBalloonInfo;
        newData.textBalloonItem = oldData.textBalloonItem;
        newData.textBalloonLayoutInfo = oldData.textBalloonLayoutInfo;

        return newData;
    }
}
