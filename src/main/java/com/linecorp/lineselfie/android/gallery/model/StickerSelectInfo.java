/*
 * Pairs a chosen sticker with whether it was picked from the favorites list, and counts two
 * selections as equal only when both the sticker and that flag match.
 */
package com.linecorp.lineselfie.android.gallery.model;

import com.linecorp.lineselfie.android.edit.model.StickerInfo;

public class StickerSelectInfo {

    private final StickerInfo stickerInfo;
    private final boolean isFromFavorite;

    public StickerSelectInfo(StickerInfo stickerInfo, boolean isFromFavorite) {
        this.stickerInfo = stickerInfo;
        this.isFromFavorite = isFromFavorite;
    }

    public StickerInfo getStickerInfo() {
        return stickerInfo;
    }

    public boolean isFromFavorite() {
        return isFromFavorite;
    }

    @Override
    public boolean equals(final Object o) {
        // A null o fails the instanceof test, so the null check adds nothing; comparing the
        // stickers calls equals on this object's own stickerInfo.
        if (o != null && o instanceof StickerSelectInfo) {
            final StickerSelectInfo stickerSelectInfo = (StickerSelectInfo) o;
            return stickerInfo.equals(stickerSelectInfo.getStickerInfo())
                    && isFromFavorite == stickerSelectInfo.isFromFavorite;
        } else {
            return false;
        }
    }

}
