/*
 * Extends Downloader for sticker sets with bulk cancel, a pending-work count, and lock/unlock
 * pausing.
 */
package com.linecorp.lineselfie.android.resource.downloader;

import com.linecorp.lineselfie.android.model.StickerSet;

public interface StickerSetDownloader extends Downloader<StickerSet> {
    public void cancelAll();
    public int getRemainingCount();

    public void lock();
    public void unlock();
}
