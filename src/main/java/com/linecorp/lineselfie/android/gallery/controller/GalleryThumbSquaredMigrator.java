/*
 * Builds square gallery thumbnails for saved stickers that lack one, either all at once on a
 * background task or one at a time through a queue. needToMigration decides whether a sticker
 * needs work and, when it does, creates the shared singleton and starts its consumer thread.
 * migrationAsync puts a MigrationTask on the blocking queue, and the single consumer thread runs
 * each task in turn. Each task renders a new bitmap, writes it to the disk and memory caches,
 * saves the updated SaveInfo to the database and may tell the GalleryAdapter. setContext must be
 * called before any task runs, because rendering uses the static context.
 */
package com.linecorp.lineselfie.android.gallery.controller;

import android.content.Context;
import android.graphics.Bitmap;

import com.linecorp.lineselfie.android.controller.StickerMaker;
import com.linecorp.lineselfie.android.controller.StickerSaver;
import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.helper.FileHelper;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;
import com.linecorp.lineselfie.android.helper.utils.DeviceUtils;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.model.JsonInfo;
import com.linecorp.lineselfie.android.model.save.SaveInfo;
import com.linecorp.lineselfie.android.resource.bo.StickerSetOverviewBo;
import com.linecorp.lineselfie.android.resource.helper.PriorityThreadFactory;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class GalleryThumbSquaredMigrator {
    private static final LogObject LOG = new LogObject("g-migrator");
    /**
     * Static and shared by every task, and passed to StickerMaker when a thumbnail is rendered; it
     * stays null until setContext is called.
     */
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * With one thread, queued migrations run one after another in the order they were queued.
     */
    private static final int MAX_THREAD = 1;
    private static GalleryThumbSquaredMigrator instance;

    /**
     * Stays 0 until init runs; migrate uses a quarter of it as the thumbnail size.
     */
    private static int screenWidth = 0;
    private static boolean init = false;

    GalleryAdapter galleryAdapter;

    /**
     * Loads up to count stickers on a HandyAsyncTaskEx and migrates, on that same task, the ones
     * that need it, stopping once count migrations have been done. For example, with count 3 and
     * three loaded stickers of which two need it, two are migrated. The integer 5 is posted on the
     * default EventBus when the task ends, whatever the result. instance is set by the
     * needToMigration call that comes first for each migrated sticker.
     */
    public static void migrationDirectly(final int count) {
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                final DBContainer db = new DBContainer();
                final List<StickerInfo> infoList;
                // The database is closed as soon as the list is read, before any slow rendering
                // starts, and is closed even when getList throws.
                try {
                    infoList = db.stickerDao.getList(count);
                } finally {
                    db.close();
                }
                int migratedCount = 0;
                for (StickerInfo info : infoList) {
                    if (!needToMigration(info)) continue;
                    instance.migrateDirectly(info);
                    migratedCount++;
                    if (count <= migratedCount) break;
                }
                return true;
            }

            @Override
            public void onResult(boolean success, Exception e) {
                EventBus.getDefault().post(5);
            }
        }
        ).execute();
    }

    /**
     * Runs on the caller's thread and skips the queue and taskSet, with notifyOnEnd false, so the
     * adapter is never told about these migrations.
     */
    private void migrateDirectly(StickerInfo stickerInfo) {
        MigrationTask task = new MigrationTask(stickerInfo, false);
        task.migrate();
    }

    public static void setGalleryAdater(GalleryAdapter adapter) {
        if (instance != null) instance.galleryAdapter = adapter;
    }

    /**
     * A sticker needs migration when its square URI is null or empty, or when the disk cache holds
     * no PNG for that URI. A true result also makes sure the singleton exists and its consumer is
     * started, so migrationAsync and migrateDirectly only work after a call that returned true.
     */
    public static boolean needToMigration(StickerInfo gridItem) {
        final SaveInfo info = gridItem.getSaveInfo();
        boolean needToMigration = false;
        String uri = info.thumbSquaredPngURI;

        if (uri == null || uri.isEmpty()) {
            LOG.debug("needToMigration empty uri :" + gridItem);
            needToMigration = true;
        }
        if (!SelfieImageLoader.isExistOnDiscCache(SelfieImageLoader.ImageLoaderType.PNG_RESOURCE, uri)) {
            LOG.debug("needToMigration file not exist :" + gridItem);
            needToMigration = true;
        }
        if (needToMigration) {
            if (instance == null) instance = new GalleryThumbSquaredMigrator();
            instance.init();

        }
        return needToMigration;
    }

    private void init() {
        // The static flag makes sure the consumer is submitted to the executor only on the first
        // call, so repeated checks never add more consumer threads.
        if (!init) {
            init = true;
            screenWidth = DeviceUtils.getScreenDisplayWidth();
            for (int i=0; i<MAX_THREAD; ++i) {
                executor.execute(queueConsumer);
            }
        }
    }

    /**
     * Reads instance without a null check, so it depends on needToMigration having returned true
     * earlier in the process.
     */
    public static void migrationAsync(StickerInfo gridItem, boolean notifyOnEnd) {
        instance.addMigrationTask(gridItem, notifyOnEnd, false);
    }

    /**
     * The thread factory is given Thread.MIN_PRIORITY for the consumer thread.
     */
    final ExecutorService executor = Executors.newFixedThreadPool(MAX_THREAD, new PriorityThreadFactory(Thread.MIN_PRIORITY));

    /**
     * Holds the ids of stickers that are queued or being migrated, so a sticker is queued only
     * once until its task ends. It is synchronized because callers add to it while the consumer
     * removes from it.
     */
    Set<Long>taskSet = Collections.synchronizedSet(new HashSet<Long>());

    LinkedBlockingQueue<MigrationTask> blockingQueue = new LinkedBlockingQueue<MigrationTask>();

    private void addMigrationTask(StickerInfo stickerInfo, boolean notifyOnEnd, boolean bulkMigration) {
        MigrationTask task = new MigrationTask(stickerInfo, notifyOnEnd);
        String stickerId = stickerInfo.getSaveInfo().stickerId;
        // Bulk requests skip the duplicate check and are not recorded in taskSet.
        if (bulkMigration) {
            LOG.debug("g-migrate request(bulk):" + stickerId);
            blockingQueue.add(task);
        } else if (!taskSet.contains(stickerInfo.getId())) {
            LOG.debug("g-migrate request:" + stickerId);
            taskSet.add(stickerInfo.getId());
            blockingQueue.add(task);
        }
    }

    /**
     * Takes tasks in order and blocks while the queue is empty. An exception from one task is
     * logged and the loop goes on to the next task. The id is removed from taskSet only after
     * migrate returns normally.
     */
    Runnable queueConsumer = new Runnable() {
        @Override
        public void run() {
            if (AppConfig.isDebug()) LOG.info("== StickerSetDownloaderImpl.run start " + Thread.currentThread().getId());
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    MigrationTask task = blockingQueue.take();
                    task.migrate();
                    taskSet.remove(task.gridItem.getId());
                } catch (Exception e) {
                    LOG.warn("== GalleryThumbSquaredMigrator.run terminated " + Thread.currentThread().getId());
                    LOG.warn(e);
                }
            }
            if (AppConfig.isDebug()) LOG.warn("== GalleryThumbSquaredMigrator.run end " + Thread.currentThread().getId());
        }
    };

    class MigrationTask {
        boolean notifyOnEnd;
        StickerInfo gridItem;


        public  MigrationTask(StickerInfo gridItem, boolean notifyOnEnd) {
            this.gridItem = gridItem;
            this.notifyOnEnd = notifyOnEnd;
        }

        /**
         * Deletes the old rounded thumbnail file first, then points the square URI at a new name
         * made from the current time and the sticker's JsonInfo. For example, at a screen width of
         * 1080 the bitmap is rendered at 270 and kept in memory at 160x160. The database and the
         * adapter are updated only after the disk save succeeds; when it fails, the method returns
         * false and nothing is written.
         */
        public boolean migrate() {
            Date date = new Date();

            final String rounedThumbUri = gridItem.getSaveInfo().thumbRoundedPngURI;
            FileHelper.deleteRecursively(rounedThumbUri);

            final SaveInfo info;
            final String stickerSetId;
            final String stickerId;

            stickerSetId = gridItem.getSaveInfo().stickerSetId;
            stickerId = gridItem.getSaveInfo().stickerId;

            LOG.debug("g-migrate run:" + stickerId);

            final StickerSetOverviewBo stickerSetOverviewBo = BeanContainerImpl.instance().getBean(StickerSetOverviewBo.class);
            info = gridItem.getSaveInfo();
            final JsonInfo jsonInfo;

            // When the JsonInfo lookup throws, the id is removed from taskSet here so the sticker
            // can be queued again, and false is returned before anything is rendered.
            try {
                jsonInfo = stickerSetOverviewBo.getContainer().getStickerJsonInfoById(stickerSetId, stickerId);
                info.thumbRoundedPngURI = "";
                info.thumbSquaredPngURI = StickerSaver.generateURI(date,StickerSaver.URIType.THUMB_SQUARE, stickerSetId, jsonInfo);
            } catch (Exception e) {
                taskSet.remove(gridItem.getId());
                LOG.info("g-migrate failed: stickerId is not found:" + stickerId);
                return false;
            }

            StickerInfo newInfo = new StickerInfo(jsonInfo, info);
            StickerMaker stickerMaker = new StickerMaker();
            final Bitmap newThumb = stickerMaker.makeEditedSquaredThumb(context, screenWidth / 4, newInfo);
            boolean result = false;
            if (!SelfieImageLoader.saveToDiscCache(SelfieImageLoader.ImageLoaderType.PNG_RESOURCE, info.thumbSquaredPngURI, newThumb)) {
                LOG.info("g-migrate failed.");
            } else {
                result = true;
                LOG.debug("g-migrate saved to disk:" + stickerId);
                SelfieImageLoader.saveToMemoryCache(SelfieImageLoader.ImageLoaderType.PNG_RESOURCE, info.thumbSquaredPngURI, newThumb, new ImageSize(160,160));
                LOG.debug("g-migrate saved to memory:" + stickerId);

                final DBContainer db = new DBContainer();
                try {
                    db.stickerDao.insertOrUpdate(gridItem.getId(), info);
                } finally {
                    db.close();
                }
                this.notifyMigration(gridItem.getId(), info);
                LOG.debug("g-migrate success:" + stickerId);
            }
            return result;
        }

        /**
         * Updates the adapter only when one has been set through setGalleryAdater and this task
         * was created with notifyOnEnd true.
         */
        public  synchronized void notifyMigration(final long id, final SaveInfo info) {
            LOG.debug("g-migrate notify:" + info.stickerId);
            if (galleryAdapter != null && this.notifyOnEnd) {
                galleryAdapter.updateMigratedThumbSquaredImage(id, info);
            }
        }
    }
}
