/*
 * Moves stickers saved in the old StickerDao tables into HYStickerDao records and a per-sticker
 * resource layout, while an overlay on the owner activity shows progress. startMigration loads the
 * old items and attaches the overlay. rearrangeFiles then moves each sticker's files from
 * resource/<set> to resource2/<stickerId> in the background and posts FINISH_REARRANGE_OLD_FILES;
 * onEvent answers with loadApis, which asks the server for core data. The loaded event starts
 * migrateItem, which walks one shared ListIterator item by item, either downloading zips or
 * running updateThumb, whose success calls migrateItem again. The onEvent methods are EventBus
 * callbacks, so the chain only advances while this object is registered with the default bus.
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
import com.linecorp.selfiecon.core.controller.JsonResourceLoader;
import com.linecorp.selfiecon.core.controller.StickerMaker;
import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.core.controller.StickerSaver;
import com.linecorp.selfiecon.core.model.FaceJsonModel;
import com.linecorp.selfiecon.core.model.FilteredBitmapContainer;
import com.linecorp.selfiecon.core.model.StickerCoreData;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.core.model.StickerItemFaceData;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
import com.linecorp.selfiecon.edit.model.SavedStampInfo;
import com.linecorp.selfiecon.edit.stamp.StampType;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.jobs.StickerDownloadJob;
import com.linecorp.selfiecon.infra.serverapi.MigrationStickerListApi;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.storage.db.dao.old.HYStickerDao;
import com.linecorp.selfiecon.storage.db.dao.old.StickerDao;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.CustomSnackBarHelper;
import com.linecorp.selfiecon.utils.FileUtils;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.linecorp.selfiecon.utils.device.NetworkUtils;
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
import jp.quatenex.common.android.image.PlatformUtils;

/**
 * Holds both the UI state (overlay, buttons, progress) and the migration cursor, so one instance
 * drives one run at a time; a retry reuses the same instance and restarts from startMigration.
 */
public class SelfieconMigrator400 {
    private static final LogObject LOG = LogTag.LOG_MIGRATION;

    private Activity owner;
    private MigrationListener migrationListener;

    /**
     * Renders the square gallery thumbnail for each migrated item in updateThumb.
     */
    private StickerMaker stickerMaker;
    /**
     * Inflated once in the constructor and attached to the window root only while a migration is
     * shown.
     */
    private View migrationLayout;
    private Button nextTimeButton;
    private Button retryButton;
    private CustomCountProgress countProgress;
    private TextView migrationText;

    /**
     * Old records read from StickerDao in startMigration; rearrangeFiles, loadApis and the
     * iterator all walk this same list.
     */
    private List<StickerItemData400> itemDataList;
    /**
     * Server data for the old sticker IDs, set by the loaded event; items are matched to it by
     * stickerId.
     */
    private List<StickerCoreData> coreDataList;

    /**
     * Old layout with one folder per sticker set; the whole tree is deleted in clearLeftovers
     * after every item is migrated.
     */
    private File resourceDir = new File(PlatformUtils.getFilesDirIntelligently() + "/resource");
    /**
     * New layout with one folder per stickerId, filled by rearrangeFiles.
     */
    private File newResourceDir = new File(PlatformUtils.getFilesDirIntelligently() + "/resource2");

    /**
     * Set when "later" is tapped during a run; only updateThumb checks it, so the run stops at the
     * next item boundary rather than immediately.
     */
    private boolean nextTime = false;
    private boolean dim = false;
    /**
     * True from startMigration until onFailed or finishMigration; onClickNextTime uses it to
     * choose between flagging and showing the alert right away.
     */
    private boolean isMigrating = false;
    /**
     * Cleared at start and restored only in finishMigration; onFailed leaves it false.
     */
    public boolean backButtonEnabled = true;
    /**
     * categoryId to the set of stickerIds migrated so far; updateThumb passes the whole
     * accumulated set to updateValidMap each time. Cleared on every start so a retry rebuilds it.
     */
    private Map<String, Set<String>> categoryIdListMap = new HashMap<>();
    /**
     * Count of items migrated in this run, shown as progress; reset on every start.
     */
    int index = 0;

    /**
     * Shared cursor over itemDataList; migrateItem advances it and steps back when a download is
     * needed so the same item is handled again afterwards.
     */
    private ListIterator<StickerItemData400> itemDataIterator;

    /**
     * Posted as Integer through EventBus and dispatched in onEvent.
     */
    private static final int FINISH_REARRANGE_OLD_FILES = 0;
    private static final int FINISH_STICKER_MIGRATION = 1;

    /**
     * The overlay is inflated against the window root with attachToRoot false, so it gets that
     * parent's layout params but is added only in startMigration.
     */
    public SelfieconMigrator400(Activity owner, MigrationListener migrationListener) {
        this.owner = owner;
        this.migrationListener = migrationListener;

        stickerMaker = new StickerMaker();

        migrationLayout = LayoutInflater.from(owner).inflate(R.layout.migration_layout, (ViewGroup) owner.getWindow().getDecorView().getRootView(), false);
        nextTimeButton = (Button) migrationLayout.findViewById(R.id.migration_next_time_button);
        retryButton = (Button) migrationLayout.findViewById(R.id.migration_retry_button);

        Resources resources = owner.getResources();
        nextTimeButton.setText(resources.getString(R.string.alert_btn_migration_later).toUpperCase());
        retryButton.setText(resources.getString(R.string.retry).toUpperCase());

        countProgress = (CustomCountProgress) migrationLayout.findViewById(R.id.migration_progress);
        countProgress.setProgressInPercent(true);

        migrationText = (TextView)migrationLayout.findViewById(R.id.migration_text);

        nextTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNextTime();
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears nextTime so an earlier "later" request cannot abort the new run, then
                // restarts the whole process, including file rearrangement.
                v.setVisibility(View.GONE);
                nextTime = false;
                startMigration();
            }
        });
    }

    /**
     * True when the old sticker table has at least one row; opens and closes its own DBContainer.
     */
    public static boolean needMigration() {
        DBContainer dbContainer = new DBContainer();
        StickerDao stickerDao = new StickerDao(dbContainer);
        long itemCount = stickerDao.getItemCount();
        dbContainer.close();
        return itemCount > 0;
    }

    /**
     * Resets progress and per-run state, shows the overlay, then either fails at once or hands off
     * to rearrangeFiles.
     */
    public void startMigration() {
        LOG.debug("start migration");

        isMigrating = true;
        backButtonEnabled = false;
        categoryIdListMap.clear();

        migrationText.setText(R.string.data_migration);
        retryButton.setVisibility(View.GONE);
        countProgress.setProgressCount(0);
        index = 0;

        {
            ((ViewGroup) owner.getWindow().getDecorView().getRootView()).removeView(migrationLayout);
            ((ViewGroup) owner.getWindow().getDecorView().getRootView()).addView(migrationLayout);
            // The dim view is shown only if setDim(true) was called earlier; finishMigration hides
            // it again.
            if (dim) {
                migrationLayout.findViewById(R.id.migration_dim_view).setVisibility(View.VISIBLE);
            }
        }
        // 스티커 json 과 zip 다운로드 시작
        {
            DBContainer dbContainer = new DBContainer();
            StickerDao stickerDao = new StickerDao(dbContainer);
            itemDataList = stickerDao.getItemList();
            // A null list is treated as a failed read: the database is closed and retry is offered
            // without touching any files.
            if (itemDataList == null) {
                dbContainer.close();
                onFailed();
            } else {
                itemDataIterator = itemDataList.listIterator();

                // IDs are fixed in place before any file path or server request uses them, so
                // every later step sees the corrected value.
                handleSoccermenException(itemDataList);

                // The total is the number of old records, so each updateThumb success is one step,
                // e.g. 4 items give steps of 25 percent.
                countProgress.setTotalCount(itemDataList.size());

                dbContainer.close();

                rearrangeFiles();
            }
        }
    }

    /**
     * Rewrites any stickerId containing "soccermen" to "soccerman", e.g. "soccermen_02" becomes
     * "soccerman_02"; the list elements are changed directly, so the iterator created before this
     * call sees the new IDs.
     */
    private void handleSoccermenException(List<StickerItemData400> itemDataList) {
        if (itemDataList != null) {
            for (StickerItemData400 itemData : itemDataList) {
                if (itemData.stickerId.contains("soccermen")) {
                    itemData.stickerId = itemData.stickerId.replace("soccermen", "soccerman");
                }
            }
        }
    }

    /**
     * Receives the Integer ids this class posts; FINISH_REARRANGE_OLD_FILES continues to the
     * server request, FINISH_STICKER_MIGRATION ends the run.
     */
    public void onEvent(Integer eventId) {
        switch (eventId) {
            case FINISH_REARRANGE_OLD_FILES:
                loadApis();
                break;

            case FINISH_STICKER_MIGRATION:
                // 교체 완료 !

                StickerModelContainer.getInstance().syncItemDataIndex(true);

                // 찌꺼기 지우고, 끝
                clearLeftovers();
                break;
        }
    }

    /**
     * Fired when a zip download completes; the JSON is copied first, then migrateItem picks up the
     * same item again, because it stepped the iterator back.
     */
    public void onEventMainThread(EventBusType.StickerDownloadedEvent event) {
        moveJsonFile(event);
        migrateItem();
    }

    /**
     * Any exception while reading the event, e.g. a null container, ends the run as a failure.
     */
    public void onEventMainThread(EventBusType.MigrationStickerListLoadedEvent event) {
        try {
            coreDataList = event.container.stickerList;
            migrateItem();
        } catch (Exception e) {
            LOG.error(e);
            onFailed();
        }
    }

    /**
     * Handles at most one item per call; processing stays sequential because the next call comes
     * only from a download event or an updateThumb success.
     */
    private void migrateItem() {
        // 마지막 item 까지 교체 완료하면 FINISH_STICKER_MIGRATION 이벤트 보낸다.
        if (!itemDataIterator.hasNext()) {
            EventBus.getDefault().post(FINISH_STICKER_MIGRATION);
        } else {
            StickerItemData400 itemData = itemDataIterator.next();
            StickerCoreData coreData = getCoreDataFromItemData(itemData);

            // One old item with no matching server entry fails the whole run.
            if (coreData == null) {
                onFailed();
            } else if (needToDownload(coreData)) {
                // The download is only started here; its completion arrives later as
                // StickerDownloadedEvent.
                downloadZip(coreData);

                // next() moved the cursor past this item, so previous() moves it back, e.g. for
                // [A, B], next() returns A and previous() returns the cursor to 0, and the next
                // call returns A again. hasPrevious is always true right after next().
                if (itemDataIterator.hasPrevious()) {
                    itemDataIterator.previous();
                }
            } else {
                // Runs asynchronously and calls migrateItem again on success.
                updateThumb(coreData, itemData);
            }
        }
    }

    /**
     * While idle, e.g. after a failure, the alert is shown at once; during a run only the flag is
     * set, and updateThumb acts on it.
     */
    private void onClickNextTime() {
        if (!isMigrating) {
            showNextTimeAlert();
        } else {
            nextTime = true;
        }
    }

    public void setDim(boolean dim) {
        this.dim = dim;
    }

    /**
     * Leaves the overlay attached with retry visible; only isMigrating is reset, so the back
     * button stays disabled.
     */
    private void onFailed() {
        isMigrating = false;
        countProgress.onFailed();

        migrationText.setText(R.string.alert_migration_fail);
        retryButton.setVisibility(View.VISIBLE);
    }

    private void onProgress(int progress) {
        countProgress.setProgressCount(progress);
    }

    /**
     * Only SplashActivity gets a confirmation dialog; any other owner finishes at once with false.
     * The dialog cannot be cancelled, so confirming is the only way out.
     */
    public void showNextTimeAlert() {
        if (!(owner instanceof SplashActivity)) {
            finishMigration(false);
        } else {
            new CustomAlertDialog.Builder(owner).setMessage(R.string.alert_migration_later).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishMigration(false);
                }
            }).setCancelable(false).show();
        }
    }

    /**
     * Resets the run flags, detaches the overlay and reports to the listener; a success message is
     * shown only when result is true, worded by owner type.
     */
    public void finishMigration(boolean result) {
        LOG.debug("finish migration: " + result);

        StickerModelContainer.getInstance().syncItemDataIndex();

        isMigrating = false;
        backButtonEnabled = true;
        nextTime = false;

        ((ViewGroup) owner.getWindow().getDecorView().getRootView()).removeView(migrationLayout);
        migrationLayout.findViewById(R.id.migration_dim_view).setVisibility(View.INVISIBLE);

        if (migrationListener != null) {
            if (!result) {
                migrationListener.onComplete(false);
            } else {
                if (owner instanceof SettingsGeneralActivity) {
                    CustomSnackBarHelper.show(owner, R.string.alert_migration_success);
                } else {
                    CustomSnackBarHelper.show(owner, R.string.data_migration_end);
                }
                migrationListener.onComplete(true);
            }
        }
    }

    /**
     * Deletes the old resource tree in the background; whatever result comes back is passed on, so
     * a failed delete reports false even though every item was migrated.
     */
    private void clearLeftovers() {
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                FileUtils.deleteRecursively(resourceDir);
                return true;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                if (exception != null || !result) {
                    LOG.error(exception);
                }
                finishMigration(result);
            }
        }).execute();
    }

    /*
    *
    * 마이그레이션을 위해 기존 stickerId 별로 리소스 파일 분류
    *
    * */
    private void rearrangeFiles() {
        // Runs in the background; any exception from a move reaches onResult and fails the run
        // before any server request is made.
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                // resource 에는 각 스티커 셋 이름을 붙인 폴더에 각각의 스티커에 대한 모든 리소스 파일이 들어있다.
                // 그 중 각 stickerId 의 파일만을 별도로 분리하는 작업이다.
                ForceDownloadStickers400 forceDownloadStickers400 = new ForceDownloadStickers400();

                // IDs listed in ForceDownloadStickers400 are not moved, so their files stay in the
                // old folder and are deleted with it in clearLeftovers.
                for(StickerItemData400 itemData : itemDataList) {
                    if(!forceDownloadStickers400.contains(itemData.stickerId)) {
                        migrateStickerResourceFiles(itemData.stickerId);
                    }
                }

                return true;
            }

            // The set folder is named by the text before the first underscore, e.g. "cat_03" is
            // looked up in resource/cat.
            private void migrateStickerResourceFiles(String stickerId) throws Exception{
                String stickerSetName = getStickerSetNameFromStickerId(stickerId);

                File stickerSetDir = new File(resourceDir.getAbsolutePath() + "/" + stickerSetName);

                if (stickerSetDir.exists()) {
                    File[] stickerFiles = stickerSetDir.listFiles();

                    for (File file : stickerFiles) {
                        // A file is moved when its name contains the stickerId, is at least 4
                        // characters longer than the set name and is not a .hsc JSON, e.g.
                        // "cat_03.png" (10 characters, needs at least 7) is moved.
                        if (file.getName().contains(stickerId) && file.getName().length() >= stickerSetName.length() + 4 && !file.getName().endsWith(".hsc")) {
                            // json(.hsc) 파일은 제외하고, 찾은 파일을 새로만든 폴더로 옮긴다

                            File newDir = new File(newResourceDir.getAbsolutePath() + "/" + stickerId);
                            // The folder and its .nomedia marker are created only for the first
                            // matching file.
                            if (!newDir.exists()) {
                                newDir.mkdirs();

                                File noMedia = new File(newDir.getAbsolutePath()+"/.nomedia");
                                noMedia.createNewFile();
                            }

                            FileUtils.moveFile(stickerSetDir.getAbsolutePath(), file.getName(), newDir.getAbsolutePath());
                        }
                    }
                }
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                // On success the posted id makes onEvent call loadApis.
                if (exception != null || !result) {
                    onFailed();
                    LOG.error(exception);
                } else {
                    EventBus.getDefault().post(FINISH_REARRANGE_OLD_FILES);
                }
            }
        }).execute();
    }

    /**
     * Needs a connection; all IDs go out in one request, and the reply arrives as
     * MigrationStickerListLoadedEvent.
     */
    public void loadApis() {
        if (!NetworkUtils.isNetworkConnected()) {
            onFailed();
        } else {
            List<String> stickerIdList = new ArrayList<>();
            for (StickerItemData400 itemData : itemDataList) {
                stickerIdList.add(itemData.stickerId);
            }
            MigrationStickerListApi.getInstance().load(stickerIdList);
        }
    }

    /**
     * If the big folder exists, only the thumb (small) zip is fetched when that folder is missing;
     * if the big folder is missing, the big zip is fetched.
     */
    public void downloadZip(StickerCoreData coreData) {
        if (!NetworkUtils.isNetworkConnected()) {
            onFailed();
        } else {
            if (isDirExist(coreData.stickerId, false)) {
                if (!isDirExist(coreData.stickerId, true)) {
                    StickerDownloadJob.downloadSmallZip(coreData);
                }
            } else {
                StickerDownloadJob.downloadBigZip(coreData);
            }
        }
    }

    /**
     * A download is needed unless both the big and thumb folders exist; in that case the JSON is
     * copied now, just as after a download, before updateThumb runs.
     */
    private boolean needToDownload(StickerCoreData coreData) {
        boolean needToDown = false;

        if (!(isDirExist(coreData.stickerId, false) && isDirExist(coreData.stickerId, true))) {
            needToDown = true;
        } else {
            moveJsonFile(new EventBusType.StickerDownloadedEvent(coreData.stickerId, true, true));
        }

        return needToDown;
    }

    /**
     * Acts only on thumb events: copies <stickerId>.hsc from the thumb folder into the big folder
     * if it exists; the thumb copy is kept.
     */
    public void moveJsonFile(EventBusType.StickerDownloadedEvent event) {
        if (event.thumb) {
            String thumbDir = StickerResourceName.getStickerResourceDir(event.stickerId, event.thumb);
            String bigDir = StickerResourceName.getStickerResourceDir(event.stickerId, false);
            String serializedJsonName = event.stickerId + ".hsc";

            File serializedJson = new File(thumbDir + "/" + serializedJsonName);
            if (serializedJson.exists()) {
                FileUtils.copy(serializedJson, bigDir + "/" + serializedJsonName);
            }
        }
    }

    /**
     * Linear search by stickerId; returns null when either input is null or nothing matches.
     */
    private StickerCoreData getCoreDataFromItemData(StickerItemData400 itemData) {
        if (itemData != null && coreDataList != null) {
            for (StickerCoreData coreData : coreDataList) {
                if (coreData.stickerId.equals(itemData.stickerId)) {
                    return coreData;
                }
            }
        }
        return null;
    }

    /**
     * One item: records its category, adjusts the head-shot face, renders and caches the
     * thumbnail, inserts the new record and deletes the old one. A false result with nextTime set
     * shows the later alert instead of a failure.
     */
    private void updateThumb(final StickerCoreData coreData, final StickerItemData400 itemData) {
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            // Created in the background step and closed in onResult.
            DBContainer dbContainer;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                dbContainer = new DBContainer();
                // A pending "later" request stops before any change is made to this item.
                if(nextTime) {
                    return false;
                } else {
                    if(categoryIdListMap.get(coreData.categoryId) == null){
                        categoryIdListMap.put(coreData.categoryId, new HashSet<String>());
                    }
                    categoryIdListMap.get(coreData.categoryId).add(coreData.stickerId);
                    // Passes the full set migrated so far for this category, not just this
                    // sticker.
                    StickerModelContainer.getInstance().updateValidMap(coreData.categoryId, categoryIdListMap.get(coreData.categoryId), false);

                    // Uses the first face of the big (non-thumb) sticker JSON as the template.
                    FaceJsonModel faceJson = coreData.getStickerJson(false).faces.get(0);

                    SavedStampInfo faceInfo = itemData.getSavedStampInfo(StampType.FACE);
                    // Head-shot faces are moved to the template face center and angle: four named
                    // sets add 5 to y and scale by 1.2, e.g. center (100, 200) becomes (100, 205);
                    // others add 10 and keep the scale.
                    if(coreData.isHeadShot()){
                        if(itemData.stickerId.contains("lovelywoman") || itemData.stickerId.contains("romanticist") || itemData.stickerId.contains("sweetboyfriend") || itemData.stickerId.contains("shopaholic")){
                            faceInfo.center.xPos = faceJson.faceCenter.x;
                            faceInfo.center.yPos = faceJson.faceCenter.y + 5;
                            faceInfo.angle = faceJson.faceAngle;
                            faceInfo.scale *= 1.2F;
                        } else {
                            faceInfo.center.xPos = faceJson.faceCenter.x;
                            faceInfo.center.yPos = faceJson.faceCenter.y + 10;
                            faceInfo.angle = faceJson.faceAngle;
                            faceInfo.scale = faceInfo.scale;
                        }
                    }

                    StickerModel stickerModel = new StickerModel(getCoreDataFromItemData(itemData), convertItemData(itemData));
                    Bitmap galleryThumb = stickerMaker.makeThumbFromBig(stickerModel);
                    // The rounded thumbnail URI is cleared and the square URI is built from the
                    // stickerId, so only the square image is produced.
                    itemData.thumbRoundedPngURI = "";
                    itemData.thumbSquaredPngURI = StickerSaver.generateURI(StickerSaver.URIType.THUMB_SQUARE, itemData.stickerId);

                    // On a failed cache write the partial entry is removed and the item fails.
                    if (!SelficonImageLoader.saveToDiscCache(ImageLoaderType.PNG_RESOURCE, itemData.thumbSquaredPngURI, galleryThumb)) {
                        SelficonImageLoader.removeFromDiscCache(ImageLoaderType.PNG_RESOURCE, itemData.thumbSquaredPngURI);
                        LOG.warn("StickerSaver - fail to save :  saveToDiscCache PNG_RESOURCE thumbPngURI");
                        return false;
                    }

                    // insert replaces itemData.id with the new row id, so the old id is kept to
                    // delete the old row, which happens only after the insert.
                    long originalId = itemData.id;

                    // HYSticker 에 추가
                    HYStickerDao hyStickerDao400 = new HYStickerDao(dbContainer);
                    itemData.id = hyStickerDao400.insert(itemData);
                    StickerModelContainer.getInstance().itemDataList.add(convertItemData(itemData));

                    StickerDao stickerDao = new StickerDao(dbContainer);
                    stickerDao.delete(originalId, itemData);

                    // Cleared after every item.
                    FilteredBitmapContainer.getInstance().clear();
                    return true;
                }
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                // Closed before either branch continues the chain.
                dbContainer.close();

                if (exception == null && result) {
                    // Pre-increment, so the first success shows 1.
                    onProgress(++index);
                    migrateItem();
                } else {
                    if (nextTime) {
                        showNextTimeAlert();
                    } else {
                        onFailed();
                        LOG.error(exception);
                    }
                }
            }
        }).execute();
    }

    private boolean isDirExist(String stickerId, boolean thumb) {
        return FileUtils.isExist(StickerResourceName.getStickerResourceDir(stickerId, thumb));
    }

    /**
     * Returns the text before the first underscore; an ID with no underscore makes substring
     * throw, which fails rearrangeFiles.
     */
    private String getStickerSetNameFromStickerId(String stickerId) {
        int _index = stickerId.indexOf("_");
        String stickerSetName = stickerId.substring(0, _index);
        return stickerSetName;
    }

    /**
     * Maps the flat old record to the new shape with exactly one face entry; the text balloon item
     * is looked up again by its old balloonId, other fields are assigned directly.
     */
    public static StickerItemData convertItemData(StickerItemData400 itemData400) {
        StickerItemData newData = new StickerItemData();
        newData.index = itemData400.index;
        newData.id = itemData400.id;
        newData.stickerId = itemData400.stickerId;
        newData.date = itemData400.date;
        newData.thumbSquaredPngURI = itemData400.thumbSquaredPngURI;
        newData.endJpgURI = itemData400.endJpgURI;
        newData.obsIdForLine = itemData400.obsIdForLine;
        newData.obsIdForTimeline = itemData400.obsIdForTimeline;
        newData.favoriteDate = itemData400.favoriteDate;
        newData.isFavorite = itemData400.isFavorite;

        newData.faceDataList = new ArrayList<StickerItemFaceData>();
        StickerItemFaceData faceData = new StickerItemFaceData();
        faceData.setFaceJpgURI(itemData400.faceJpgURI);
        faceData.skinColor = itemData400.skinColor;
        faceData.faceInfo = itemData400.faceInfo;
        faceData.headShotHairItemName = itemData400.headShotHairItemName;
        faceData.headShotFaceItemName = itemData400.headShotFaceItemName;

        newData.faceDataList.add(faceData);
        newData.imageBalloonInfo = itemData400.imageBalloonInfo;
        newData.textBalloonInfo = itemData400.textBalloonInfo;

        if (itemData400.textBalloonItem != null) {
            String oldBalloonId = itemData400.textBalloonItem.balloonId;
            newData.textBalloonItem = JsonResourceLoader.getInstance().getBalloonItem(oldBalloonId);
        }
        newData.textBalloonLayoutInfo = itemData400.textBalloonLayoutInfo;
        return newData;
    }

    /**
     * Receives true only when the run ends through clearLeftovers with a true result; every
     * "later" path gives false.
     */
    public interface MigrationListener {
        public void onComplete(boolean complete);
    }
}
