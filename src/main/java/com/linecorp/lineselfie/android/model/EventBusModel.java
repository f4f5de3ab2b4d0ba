/*
 * Defines payload types and ids for events passed through an event bus. StickerEditedEvent carries
 * the edited sticker info map keyed by string, an id, and whether the edit came from favorites.
 * The two empty classes carry meaning by type alone, and the two strings are event ids.
 */
package com.linecorp.lineselfie.android.model;

import com.linecorp.lineselfie.android.edit.model.StickerInfo;

import java.util.HashMap;

public class EventBusModel {

    /**
     * Immutable references; the map itself is shared with whoever created the event.
     */
    public static class StickerEditedEvent {
        final HashMap<String, StickerInfo> editedStickerInfoMap;
        final long id;
        final boolean fromFavorite;

        public StickerEditedEvent(HashMap<String, StickerInfo> editedStickerInfoMap, long id, boolean fromFavorite) {
            this.editedStickerInfoMap = editedStickerInfoMap;
            this.id = id;
            this.fromFavorite = fromFavorite;
        }

        public HashMap<String, StickerInfo> getEditedStickerInfoMap() {
            return editedStickerInfoMap;
        }

        public long getId() {
            return id;
        }

        public boolean isFromFavorite() {
            return fromFavorite;
        }
    }

    public static final String EVENT_ID_SETTING_LINE_AUTH_COMPLETED = "settingLineAuthCompleted";
    public static final String EVENT_ID_GALLERY_CHANGED_FULL_SCREEN_MODE = "changedGalleryFullScreenMode";

    public static class JobLoadBundleStickerSet {
    }

    public static class FavoriteModifiedEvent {
    }
}
