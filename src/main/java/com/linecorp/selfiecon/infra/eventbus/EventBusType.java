package com.linecorp.selfiecon.infra.eventbus;

import android.graphics.Bitmap;

import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.infra.serverapi.StickerListContainer;

/**
 * The events posted on the default EventBus: the String ids and one class per event. Receivers
 * pick them by the parameter type of their onEvent methods.
 */
public class EventBusType {

    /**
     * Stickers were added, changed or deleted in the database.
     */
    public static final String EVENT_DATABASE_UPDATED = "event-db-updated";

    /**
     * A sticker was deleted from the detail or edit screen.
     */
    public static final String EVENT_DATABASE_DELETED_FROM_DETAIL = "event-db-deleted-from-detail";

    /*
     * server api: fromCache is true when the result was read from the local cache before the
     * request, false once the server answered.
     */

    public static class CategoryStickerListLoadedEvent {
        public final boolean result;
        public final String categoryId;
        public final boolean fromCache;

        public CategoryStickerListLoadedEvent(boolean result, String categoryId, boolean fromCache) {
            this.result = result;
            this.categoryId = categoryId;
            this.fromCache = fromCache;
        }
    }

    public static class StickerSetListLoadedEvent {
        public final boolean result;
        public final boolean fromCache;

        public StickerSetListLoadedEvent(boolean result, boolean fromCache) {
            this.result = result;
            this.fromCache = fromCache;
        }
    }

    public static class StickerSetDetailLoadedEvent {
        public final boolean result;
        public final String seriesId;
        public final boolean fromCache;

        public StickerSetDetailLoadedEvent(boolean result, String seriesId, boolean fromCache) {
            this.result = result;
            this.seriesId = seriesId;
            this.fromCache = fromCache;
        }
    }

    public static class StickerDetailLoadedEvent {
        public final String stickerId;
        public final boolean fromCache;

        public StickerDetailLoadedEvent(String stickerId, boolean fromCache) {
            this.stickerId = stickerId;
            this.fromCache = fromCache;
        }
    }

    public static class FixedShapeListLoadedEvent {
        public final boolean result;
        public final boolean fromCache;

        public FixedShapeListLoadedEvent(boolean result, boolean fromCache) {
            this.result = result;
            this.fromCache = fromCache;
        }
    }

    public static class MigrationStickerListLoadedEvent {
        public final StickerListContainer container;

        public MigrationStickerListLoadedEvent(StickerListContainer container) {
            this.container = container;
        }
    }

    /*
     * jobs
     */

    /**
     * thumb tells which zip was downloaded: the small one (true) or the big one (false).
     */
    public static class StickerDownloadedEvent {
        public final String stickerId;
        public final boolean thumb;
        public final boolean result;

        public StickerDownloadedEvent(String stickerId, boolean thumb, boolean result) {
            this.stickerId = stickerId;
            this.thumb = thumb;
            this.result = result;
        }
    }

    public static class StickerThumbMadeEvent {
        public final Bitmap previewBitmap;
        public final boolean result;

        public StickerThumbMadeEvent(Bitmap previewBitmap, boolean result) {
            this.previewBitmap = previewBitmap;
            this.result = result;
        }
    }

    public static class StickerPreviewThumbMadeEvent {
        public final Bitmap previewBitmap;

        public StickerPreviewThumbMadeEvent(Bitmap previewBitmap) {
            this.previewBitmap = previewBitmap;
        }
    }

    public static class StickerBigMadeEvent {
        public final String stickerId;
        public final boolean result;

        public StickerBigMadeEvent(String stickerId, boolean result) {
            this.stickerId = stickerId;
            this.result = result;
        }
    }

    public static class CameraDataSavedEvent {
        public final String stickerId;
        public final boolean result;

        public CameraDataSavedEvent(String stickerId, boolean result) {
            this.stickerId = stickerId;
            this.result = result;
        }
    }

    /**
     * editBitmap is null when result is false.
     */
    public static class StickerEditedEvent {
        public final Bitmap editBitmap;
        public final boolean result;

        public StickerEditedEvent(Bitmap editBitmap, boolean result) {
            this.editBitmap = editBitmap;
            this.result = result;
        }
    }

    /*
     * camera screen
     */

    /**
     * A shot was taken before the sticker's small zip arrived; it carries what is needed to finish
     * the shot later.
     */
    public static class NoSmallZipTakeShotEvent {
        public final String stickerId;
        public final Bitmap targetImage;
        public final float isoValue;
        public final int pictureIndex;

        public NoSmallZipTakeShotEvent(String stickerId, Bitmap targetImage, float isoValue, int pictureIndex) {
            this.stickerId = stickerId;
            this.targetImage = targetImage;
            this.isoValue = isoValue;
            this.pictureIndex = pictureIndex;
        }
    }

    public static class CancelTakeEvent {
    }

    public static class DeleteHistoryItemEvent {
        public final String historyPath;

        public DeleteHistoryItemEvent(String historyPath) {
            this.historyPath = historyPath;
        }
    }

    /**
     * afterError is true when the screen goes back to taking because the shot failed.
     */
    public static class ChangeToTakeScreenEvent {
        public final boolean afterError;

        public ChangeToTakeScreenEvent(boolean afterError) {
            this.afterError = afterError;
        }
    }

    public static class ResetToTakeScreenEvent {
        public final int focusIndex;
        public final boolean fromConfirmScreen;
        public final boolean animate;

        public ResetToTakeScreenEvent(int focusIndex, boolean fromConfirmScreen, boolean animate) {
            this.focusIndex = focusIndex;
            this.fromConfirmScreen = fromConfirmScreen;
            this.animate = animate;
        }
    }

    public static class ClickFaceGuideEvent {
        public final int index;

        public ClickFaceGuideEvent(int index) {
            this.index = index;
        }
    }

    /**
     * prevStickerModel is the sticker shown before the page changed.
     */
    public static class PageSelectedEvent {
        public final int position;
        public final StickerModel prevStickerModel;

        public PageSelectedEvent(int position, StickerModel prevStickerModel) {
            this.position = position;
            this.prevStickerModel = prevStickerModel;
        }
    }
}
