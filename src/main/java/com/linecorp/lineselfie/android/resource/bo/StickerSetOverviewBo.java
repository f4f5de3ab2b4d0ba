/*
 * Extends the overview contract for StickerSetContainer with a step that downloads master images
 * on the caller's thread for a list of sticker sets.
 */
package com.linecorp.lineselfie.android.resource.bo;

import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.resource.model.StickerSetContainer;

import java.util.List;

public interface StickerSetOverviewBo extends OverviewBo<StickerSetContainer>{

    /**
     * 引数のアイテムのmasterImageだけダウンロードする
     * 利用側のスレッドからcallされる
     *
     * @param stickerSetList
     */
    public void preDownloadMasterImage(List<StickerSet> stickerSetList);

}
