/*
 * Moves stickers from the old database and resource folder into the new ones, showing a progress
 * overlay on the owner activity. startMigration reads the old items and moves their files in the
 * background. An Integer posted on the default EventBus then triggers loading server sticker data,
 * and the loaded event starts migrateItem. migrateItem walks a shared ListIterator one item at a
 * time: it either requests a zip download, whose downloaded event retries the same item, or runs
 * updateThumb, whose result calls migrateItem again. When the iterator is exhausted, another
 * Integer event deletes the old folder and finishMigration notifies the listener; any failure
 * shows a retry button.
 */
package com.linecorp.selfiecon.migration;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.SplashActivity;
import com.linecorp.selfiecon.activity.SettingsGeneralActivity;
import com.linecorp.selfiecon.core.controller.StickerMaker;
import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.core.controller.StickerSaver;
import com.linecorp.selfiecon.core.model.FilteredBitmapContainer;
import com.linecorp.selfiecon.core.model.StickerCoreData;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.jobs.StickerDownloadJob;
import com.linecorp.selfiecon.infra.serverapi.MigrationStickerListApi;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.storage.db.dao.HYStickerDao;
import com.linecorp.selfiecon.storage.db.dao.old.StickerDao;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.CustomSnackBarHelper;
import com.linecorp.selfiecon.utils.FileUtils;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.linecorp.selfiecon.utils.device.NetworkUtils;
import com.linecorp.selfiecon.utils.graphic.BitmapRecycler;
import com.linecorp.selfiecon.utils.imageloader.ImageLoaderType;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;
import com.linecorp.selfiecon.widget.CustomCountProgress;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.PlatformUtils;

/*
    For migration using EventBus & Concurrent Task
 */

public class SelfieconMigrator {
    private static final LogObject LOG = LogTag.LOG_MIGRATION;

    private Activity owner;
    /**
     * Old resource folder; files of stickers not listed by ForceDownloadStickers are moved out of
     * it, and the whole folder is deleted once every item is migrated.
     */
    private File resourceDir;
    /**
     * Destination for moved files, one subfolder per sticker id, each holding an empty .nomedia
     * file.
     */
    private File newResourceDir;
    /**
     * Server sticker data set by the loaded event; it is null until then, which makes
     * getCoreDataFromItemData return null.
     */
    private List<StickerCoreData> coreDataList;
    private List<StickerItemData400> itemDataList;
    /**
     * Cursor for the item-by-item chain; created by startMigration and advanced only in
     * migrateItem, across asynchronous callbacks.
     */
    private ListIterator<StickerItemData400> itemDataIterator;
    private MigrationListener migrationListener;
    /**
     * Set by the later button while migrating; the next updateThumb run checks it, stops, and
     * shows the later alert instead of failing.
     */
    private boolean nextTime = false;
    /**
     * Whether startMigration shows the dim view; finishMigration hides it again.
     */
    private boolean dim = false;
    private StickerMaker stickerMaker;
    private View migrationLayout;
    private CustomCountProgress countProgress;
    private TextView migrationText;
    private Button nextTimeButton;
    private Button retryButton;
    /**
     * True from startMigration until onFailed or finishMigration; decides whether the later button
     * asks at once or defers to the running item.
     */
    private boolean isMigrating = false;
    /**
     * Cleared while migrating and set again in finishMigration; onFailed leaves it false.
     */
    public boolean backButtonEnabled = true;
    /**
     * Values posted as Integer events on the default EventBus and routed by onEvent(Integer).
     */
    private static final int FINISH_REARRANGE_OLD_FILES = 0;
    private static final int FINISH_STICKER_MIGRATION = 1;
    /**
     * Category id mapped to the set of sticker ids migrated so far in that category; cleared on
     * each start and passed whole to updateValidMap.
     */
    private Map<String, Set<String>> categoryIdListMap = new HashMap<>();

    /**
     * Receives the outcome from finishMigration: false for the later choice or a failed cleanup,
     * true after a full migration.
     */
    public interface MigrationListener {
        void onComplete(boolean isSuccess);
    }

    /**
     * Builds the overlay without attaching it; startMigration adds it to the window root view and
     * finishMigration removes it. Button labels are upper-cased from string resources.
     */
    public SelfieconMigrator(Activity owner, MigrationListener listener) {
        this.resourceDir = new File(PlatformUtils.getExternalFilesDir() + "/resource");
        this.newResourceDir = new File(PlatformUtils.getExternalFilesDir() + "/resource2");
        this.owner = owner;
        this.migrationListener = listener;
        this.stickerMaker = new StickerMaker();

        // make migration layout
        this.migrationLayout = LayoutInflater.from(owner).inflate(R.layout.migration_layout, (ViewGroup)owner.getWindow().getDecorView().getRootView(), false);
        this.nextTimeButton = (Button)migrationLayout.findViewById(R.id.migration_next_time_button);
        this.retryButton = (Button)migrationLayout.findViewById(R.id.migration_retry_button);
        Resources res = owner.getResources();
        this.nextTimeButton.setText(res.getString(R.string.alert_btn_migration_later).toUpperCase());
        this.retryButton.setText(res.getString(R.string.retry).toUpperCase());
        this.countProgress = (CustomCountProgress)migrationLayout.findViewById(R.id.migration_progress);
        // Shows progress as a percentage of the total count set in startMigration.
        this.countProgress.setProgressInPercent(true);
        this.migrationText = (TextView)migrationLayout.findViewById(R.id.migration_text);

        // add listeners for buttons
        this.nextTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNextTime();
            }
        });
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides itself, clears any pending later request and restarts the whole
                // migration, rereading the old database.
                v.setVisibility(View.GONE);
                nextTime = false;
                startMigration();
            }
        });
    }

    /**
     * Number of items migrated in the current run; reset by startMigration and incremented after
     * each successful updateThumb.
     */
    int index = 0;
    /**
     * True while the old database still holds item rows; migrated rows are deleted one by one, so
     * an interrupted run still reports true.
     */
    public static boolean needMigration() {
        DBContainer dbContainer = new DBContainer();
        long itemDataCount = new StickerDao(dbContainer).getItemCount();
        dbContainer.close();
        return itemDataCount > 0;
    }

    public void startMigration() {
        LOG.debug("start migration");

        // initialize settings
        this.isMigrating = true;
        this.backButtonEnabled = false;
        // Clearing the map and the index makes a retry start counting from zero.
        this.categoryIdListMap.clear();
        this.migrationText.setText(R.string.data_migration);
        this.retryButton.setVisibility(View.GONE);
        this.countProgress.setProgressCount(0);
        index = 0;

        // show migration layout
        ((ViewGroup)owner.getWindow().getDecorView().getRootView()).removeView(migrationLayout);
        ((ViewGroup)owner.getWindow().getDecorView().getRootView()).addView(migrationLayout);
        if(this.dim)
            this.migrationLayout.findViewById(R.id.migration_dim_view).setVisibility(View.VISIBLE);

        // get item data from old db
        DBContainer dbContainer = new DBContainer();
        this.itemDataList = new StickerDao(dbContainer).getItemList();
        // A null list fails the run at once; an empty list still passes through the whole chain
        // with nothing to migrate.
        if(this.itemDataList == null) {
            dbContainer.close();
            onFailed();
        } else {
            this.itemDataIterator = this.itemDataList.listIterator();
            // Ids are rewritten before files are moved and before the server list is requested, so
            // both steps use the renamed ids.
            handleSoccermenException(itemDataList);
            this.countProgress.setTotalCount(this.itemDataList.size());
            dbContainer.close();
            rearrangeFiles();
        }
    }

    /**
     * Head-shot items have both a hair and a face item name set; only they get their face
     * placement overwritten in updateThumb.
     */
    private boolean isHeadShotType(StickerItemData400 itemData) {
        return StringUtils.isNotEmpty(itemData.headShotHairItemName) && StringUtils.isNotEmpty(itemData.headShotFaceItemName);
    }

    /**
     * Rewrites the ids on the item objects in place, e.g. soccermen_01 becomes soccerman_01.
     */
    private void handleSoccermenException(List<StickerItemData400> itemDataList) {
        if(itemDataList == null)
            return;

        for(StickerItemData400 itemData : itemDataList) {
            if(itemData.stickerId.contains("soccermen")) {
                itemData.stickerId = itemData.stickerId.replace("soccermen", "soccerman");
            }
        }
    }

    /**
     * FINISH_REARRANGE_OLD_FILES comes from rearrangeFiles and starts the server request;
     * FINISH_STICKER_MIGRATION comes from migrateItem after the last item.
     */
    public void onEvent(Integer event) {
        switch (event) {
            case FINISH_REARRANGE_OLD_FILES:
                loadApis();
                break;
            case FINISH_STICKER_MIGRATION:
                // Syncs the container index before the old folder is deleted; finishMigration
                // syncs again afterwards.
                StickerModelContainer.getInstance().syncItemDataIndex(true);
                clearLeftovers();
                break;
            default:
                break;
        }
    }

    /**
     * Fires after a download requested by downloadZip; copies the sticker's .hsc into its big
     * folder and re-enters migrateItem, which picks up the same item again.
     */
    public void onEventMainThread(EventBusType.StickerDownloadedEvent event) {
        moveJsonFile(event);
        migrateItem();
    }

    public void onEventMainThread(EventBusType.MigrationStickerListLoadedEvent event) {
        // Any exception here, such as a missing container, ends the run through onFailed.
        try {
            this.coreDataList = event.container.stickerList;
            migrateItem();
        } catch(Exception e) {
            LOG.error(e);
            onFailed();
        }
    }
    /**
     * Handles one item per call: finishes when none remain, fails when the server list has no
     * entry for the item's id, downloads when a resource folder is missing, and otherwise migrates
     * it in updateThumb.
     */
    private void migrateItem() {
        if(!this.itemDataIterator.hasNext()) {
            EventBus.getDefault().post(FINISH_STICKER_MIGRATION);
            return;
        }

        StickerItemData400 itemData = this.itemDataIterator.next();
        StickerCoreData coreData = getCoreDataFromItemData(itemData);
        if (coreData == null) {
            onFailed();
            return;
        }
        if (needToDownload(coreData)) {
            downloadZip(coreData);
            // step back so the same item is migrated again once its download finishes
            if(this.itemDataIterator.hasPrevious()) this.itemDataIterator.previous();
        } else
            updateThumb(coreData, itemData);
    }
    /**
     * While an item is in progress the request is only recorded, so the running updateThumb can
     * stop between items; otherwise the alert is shown at once.
     */
    private void onClickNextTime() {
        if(!this.isMigrating)
            showNextTimeAlert();
        else
            this.nextTime = true;
    }

    public void setDim(boolean dim) {
        this.dim = dim;
    }
    /**
     * Leaves the overlay in place with the back button still disabled; only retry or the later
     * button moves on.
     */
    private void onFailed() {
        this.isMigrating = false;
        this.countProgress.onFailed();
        this.migrationText.setText(R.string.alert_migration_fail);
        this.retryButton.setVisibility(View.VISIBLE);
    }
    private void onProgress(int index) {
        this.countProgress.setProgressCount(index);
    }

    /**
     * Only SplashActivity asks for confirmation; any other owner ends the migration as
     * unsuccessful without a dialog.
     */
    public void showNextTimeAlert() {
        if(!(this.owner instanceof SplashActivity)) {
            finishMigration(false);
            return;
        }

        new CustomAlertDialog.Builder(this.owner)
                .setMessage(R.string.alert_migration_later)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishMigration(false);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Used for success, for the cleanup result and for the later choice. The snackbar and callback
     * happen only when a listener is set, and a false outcome shows no snackbar.
     */
    public void finishMigration(boolean isSuccess) {
        LOG.debug("finish migration: " + isSuccess);

        StickerModelContainer.getInstance().syncItemDataIndex();

        this.isMigrating = false;
        this.backButtonEnabled = true;
        this.nextTime = false;

        ((ViewGroup)owner.getWindow().getDecorView().getRootView()).removeView(this.migrationLayout);
        // Resets the dim view so a later start without dim does not show it.
        this.migrationLayout.findViewById(R.id.migration_dim_view).setVisibility(View.INVISIBLE);
        if(this.migrationListener != null) {
            if(!isSuccess) {
                this.migrationListener.onComplete(false);
                return;
            }

            if(this.owner instanceof SettingsGeneralActivity) {
                CustomSnackBarHelper.show(this.owner, R.string.alert_migration_success);
            } else {
                CustomSnackBarHelper.show(this.owner, R.string.data_migration_end);
            }
            this.migrationListener.onComplete(true);
        }
    }
    /**
     * Deletes the old resource folder in the background and reports the deletion result as the
     * migration result.
     */
    private void clearLeftovers() {
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                FileUtils.deleteRecursively(resourceDir);
                return true;
            }

            @Override
            public void onResult(boolean isSuccess, Exception exceptionIfError) {
                if(exceptionIfError != null || !isSuccess)
                    LOG.error(exceptionIfError);
                finishMigration(isSuccess);
            }
        }).execute();
    }

    /**
     * In the background, moves each old item's files into its own folder under newResourceDir,
     * skipping sticker ids that ForceDownloadStickers lists.
     */
    private void rearrangeFiles() {
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                ForceDownloadStickers forceDownloadStickers = new ForceDownloadStickers();

                for(StickerItemData400 itemData : itemDataList) {
                    if(!forceDownloadStickers.contains(itemData.stickerId)) {
                        migrateStickerResourceFiles(itemData.stickerId);
                    }
                }

                return true;
            }

            private void migrateStickerResourceFiles(String stickerId) throws Exception {
                // Files are looked up in the folder named after the set prefix of the id; a
                // missing folder means there is nothing to move for that item.
                String stickerSetName = getStickerSetNameFromStickerId(stickerId);
                File stickerSetDir = new File(resourceDir.getAbsolutePath() + "/" + stickerSetName);
                if(!stickerSetDir.exists())
                    return;

                File[] files = stickerSetDir.listFiles();
                for(File f : files) {
                    // Takes files whose name contains the id and is at least four characters
                    // longer than the set name, e.g. set abc needs seven or more; .hsc files stay
                    // behind.
                    if(f.getName().contains(stickerId) && f.getName().length() >= stickerSetName.length() + 4) {
                        if(f.getName().endsWith(".hsc"))
                            continue;
                        File newFile = new File(newResourceDir.getAbsolutePath() + "/" + stickerId);
                        if(!newFile.exists()) {
                            // The sticker folder and its .nomedia marker are created once, on the
                            // first matching file.
                            newFile.mkdirs();

                            File noMediaFile = new File(newFile.getAbsolutePath() + "/.nomedia");
                            noMediaFile.createNewFile();
                        }
                        FileUtils.moveFile(stickerSetDir.getAbsolutePath(), f.getName(), newFile.getAbsolutePath());
                    }
                }
            }

            @Override
            public void onResult(boolean isSuccess, Exception exceptionIfError) {
                if(exceptionIfError == null && isSuccess) {
                    // Success is routed through the EventBus rather than a direct call to
                    // loadApis.
                    EventBus.getDefault().post(FINISH_REARRANGE_OLD_FILES);
                } else {
                    onFailed();
                    LOG.error(exceptionIfError);
                }
            }
        }).execute();
    }

    /**
     * Fails at once when offline; otherwise requests server data for every item id, and the answer
     * arrives as MigrationStickerListLoadedEvent.
     */
    public void loadApis() {
        if(!NetworkUtils.isNetworkConnected()) {
            onFailed();
        }  else {
            List<String> stickerIds = new ArrayList<>();
            for(StickerItemData400 itemData : itemDataList) stickerIds.add(itemData.stickerId);
            MigrationStickerListApi.getInstance().load(stickerIds);
        }
    }

    /**
     * Chooses the zip by which folders exist: a big folder without a thumb folder gets the small
     * zip, no big folder gets the big zip, and both present requests nothing. Offline fails the
     * run.
     */
    public void downloadZip(StickerCoreData coreData) {
        if(!NetworkUtils.isNetworkConnected()) {
            onFailed();
        } else {
            if(isDirExist(coreData.stickerId, false)) {
                if(!isDirExist(coreData.stickerId, true)) StickerDownloadJob.downloadSmallZip(coreData);
            } else StickerDownloadJob.downloadBigZip(coreData);
        }
    }

    /**
     * When both folders exist no download is needed, and the .hsc file is copied right away, as if
     * a thumb download had just finished.
     */
    private boolean needToDownload(StickerCoreData coreData) {
        boolean needToDownload = false;
        if(isDirExist(coreData.stickerId, false) && isDirExist(coreData.stickerId, true))
            moveJsonFile(new EventBusType.StickerDownloadedEvent(coreData.stickerId, true, true));
        else needToDownload = true;

        return needToDownload;
    }
    /**
     * Copies only for thumb downloads; the .hsc in the thumb folder, if present, is copied into
     * the big folder under the same name.
     */
    public void moveJsonFile(EventBusType.StickerDownloadedEvent event) {
        if(event.thumb) {
            String thumbPath = StickerResourceName.getStickerResourceDir(event.stickerId, event.thumb);
            String bigPath = StickerResourceName.getStickerResourceDir(event.stickerId, false);
            String jsonFileName = event.stickerId + ".hsc";
            File jsonFile = new File(thumbPath + "/" + jsonFileName);
            if (jsonFile.exists()) FileUtils.copy(jsonFile, bigPath + "/" +jsonFileName);
        }
    }
    /**
     * Linear search by sticker id; returns null when the server list is not loaded or has no
     * match.
     */
    private StickerCoreData getCoreDataFromItemData(StickerItemData400 itemData) {
        if(itemData == null || this.coreDataList == null) return null;

        for(StickerCoreData coreData : this.coreDataList) {
            if(coreData.stickerId.equals(itemData.stickerId)) return coreData;
        }
        return null;
    }
    /**
     * In the background, fits head-shot face placement to the sticker's first face, renders a
     * thumbnail, caches it, writes the item to the new database and deletes it from the old one.
     * The result either advances to the next item or fails the run.
     */
    private void updateThumb(final StickerCoreData coreData, final StickerItemData400 itemData) {
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            DBContainer dbContainer;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                // Opened before the later check so onResult can close it on every path.
                dbContainer = new DBContainer();
                if(nextTime)
                    return false;

                // The category set grows with each migrated sticker, and the full set is handed to
                // updateValidMap each time.
                if(categoryIdListMap.get(coreData.categoryId) == null) {
                    categoryIdListMap.put(coreData.categoryId, new HashSet<String>());
                }
                categoryIdListMap.get(coreData.categoryId).add(coreData.stickerId);
                StickerModelContainer.getInstance().updateValidMap(coreData.categoryId, categoryIdListMap.get(coreData.categoryId), false);

                if(isHeadShotType(itemData)) {
                    // These four sets get the face moved down 5 and scaled by 1.2, e.g. a scale of
                    // 1.0 becomes 1.2; all other head-shot items are moved down 10 with their
                    // scale unchanged.
                    if(itemData.stickerId.contains("lovelywoman") || itemData.stickerId.contains("romanticist") || itemData.stickerId.contains("sweetboyfriend") || itemData.stickerId.contains("shopaholic")) {
                        itemData.faceInfo.center.xPos = coreData.getStickerJson(false).faces.get(0).faceCenter.x;
                        itemData.faceInfo.center.yPos = coreData.getStickerJson(false).faces.get(0).faceCenter.y + 5;
                        itemData.faceInfo.angle = coreData.getStickerJson(false).faces.get(0).faceAngle;
                        itemData.faceInfo.scale = itemData.faceInfo.scale * 1.2f;
                    } else {
                        itemData.faceInfo.center.xPos = coreData.getStickerJson(false).faces.get(0).faceCenter.x;
                        itemData.faceInfo.center.yPos = coreData.getStickerJson(false).faces.get(0).faceCenter.y + 10;
                        itemData.faceInfo.angle = coreData.getStickerJson(false).faces.get(0).faceAngle;
                        itemData.faceInfo.scale = itemData.faceInfo.scale;
                    }
                }

                // The model is built after the face changes, so the thumbnail reflects them.
                StickerModel stickerModel = new StickerModel(getCoreDataFromItemData(itemData), SelfieconMigrator400.convertItemData(itemData));
                Bitmap thumbBitmap = stickerMaker.makeThumbFromBig(stickerModel);

                itemData.thumbRoundedPngURI = "";
                itemData.thumbSquaredPngURI = StickerSaver.generateURI(StickerSaver.URIType.THUMB_SQUARE, itemData.stickerId);

                // On a failed save, the partial cache entry is removed and the bitmap recycled
                // before the run fails.
                if (!SelficonImageLoader.saveToDiscCache(ImageLoaderType.PNG_RESOURCE, itemData.thumbSquaredPngURI, thumbBitmap)) {

                    SelficonImageLoader.removeFromDiscCache(ImageLoaderType.PNG_RESOURCE, itemData.thumbSquaredPngURI);
                    BitmapRecycler.recycleSafely(thumbBitmap);
                    LOG.warn("StickerSaver - fail to save :  saveToDiscCache PNG_RESOURCE thumbPngURI");
                    return false;
                }

                // The old id is kept because itemData.id is replaced by the value insert returns,
                // and the old row must be deleted by its own id.
                long id = itemData.id;
                itemData.id = new HYStickerDao(this.dbContainer).insert(itemData);

                // The in-memory list receives the item with its new id before the old row is
                // deleted.
                StickerModelContainer.getInstance().itemDataList.add(SelfieconMigrator400.convertItemData(itemData));
                new StickerDao(this.dbContainer).delete(id, itemData);

                BitmapRecycler.recycleSafely(thumbBitmap);

                FilteredBitmapContainer.getInstance().clear();
                return true;
            }

            @Override
            public void onResult(boolean isSuccess, Exception exceptionIfError) {
                this.dbContainer.close();
                if(exceptionIfError == null && isSuccess) {
                    onProgress(++index);
                    migrateItem();
                } else {
                    // When nextTime stopped the task, the later alert is shown instead of the
                    // failure state.
                    if(nextTime)
                        showNextTimeAlert();
                    else {
                        onFailed();
                        LOG.error(exceptionIfError);
                    }
                }
            }
        }).execute();
    }


    /**
     * Checks the big folder when isThumb is false and the thumb folder when it is true.
     */
    private boolean isDirExist(String stickerId, boolean isThumb) {
        return FileUtils.isExist(StickerResourceName.getStickerResourceDir(stickerId, isThumb));
    }
    /**
     * Returns the text before the first underscore, e.g. abc_01 gives abc; an id without an
     * underscore makes substring throw.
     */
    private String getStickerSetNameFromStickerId(String stickerId) {
        int firstIndex = stickerId.indexOf("_");
        String stickerSetName = stickerId.substring(0, firstIndex);
        return stickerSetName;
    }
}
