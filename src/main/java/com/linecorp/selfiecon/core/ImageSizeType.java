package com.linecorp.selfiecon.core;

/**
 * Which of a face's two bitmaps is meant: the thumbnail one (for thumbnail stickers) or the
 * original-size one (for the full sticker).
 */
public enum ImageSizeType {
    THUMB,
    ORG;

    public boolean isThumb() {
        return this == THUMB;
    }
}
