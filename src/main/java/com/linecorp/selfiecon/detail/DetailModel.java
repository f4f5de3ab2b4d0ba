/*
 * Holds the state of one sticker detail screen, read from the fragment arguments: the sticker id
 * and database index, the launch parameters, the StickerModel looked up from
 * StickerModelContainer, and the displayed bitmap. Creating it also starts the detail API load for
 * that sticker. saveStickerToFile writes temporary share JPEGs from the current bitmap and keeps
 * their paths for later sharing.
 */
package com.linecorp.selfiecon.detail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.core.model.LaunchMode;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
import com.linecorp.selfiecon.infra.serverapi.StickerDetailApi;
import com.linecorp.selfiecon.utils.SaveUtils;

public class DetailModel {

    /**
     * Owner Activity used when saving the sticker files
     */
    private Activity owner;

    private LaunchParam launchParam;

    public String stickerId;
    public int dbIndex;

    /**
     * Image meta data
     */
    public StickerModel stickerModel;

    /**
     * Paths of the saved temporary share files.
     */
    public String stickerJpgFilePath;
    public String stickerJpgWithWatermarkPath;

    public Bitmap stickerBitmap;

    public DetailModel(final Activity owner, final Bundle args) {
        this.owner = owner;
        // Argument keys must match those written by the launcher; launchParam must be present,
        // because isLaunchFromLine dereferences it.
        this.stickerId = args.getString("paramStickerId");
        this.dbIndex = args.getInt("paramStickerDbIndex");
        launchParam = args.getParcelable("paramLaunchParam");

        this.stickerModel = StickerModelContainer.getInstance().getSticker(this.stickerId, this.dbIndex);

        loadApi();
    }

    public void reloadStickerModel() {
        // Looks the model up again by the same id and index, so changes stored in the container
        // become visible here.
        this.stickerModel = StickerModelContainer.getInstance().getSticker(this.stickerId, this.dbIndex);
    }

    public void loadApi() {
        StickerDetailApi.getInstance().load(stickerId);
    }

    public void saveStickerToFile(final boolean isLineShare, final SaveUtils.OnSaveCompletedListener listener) {
        // Saving uses the current stickerBitmap, so setStickerBitmap must have been called first.
        new SaveUtils(owner).saveTempShareFile(stickerBitmap, stickerModel, isLineShare, new SaveUtils
                .OnSaveTempFileListner() {
            @Override
            public void onSaveTempCompleted(final boolean isSuccess, final String jpgFilePath,
                    final String jpgWithWatermarkFilePath) {
                
                // On failure the previous file paths are left unchanged and only false is
                // reported.
                if(!isSuccess) {
                    listener.onSaveCompleted(isSuccess);
                    return;
                }

                // The paths are stored before the listener runs, so the listener can read them
                // from this model.
                DetailModel.this.stickerJpgFilePath = jpgFilePath;
                DetailModel.this.stickerJpgWithWatermarkPath = jpgWithWatermarkFilePath;

                listener.onSaveCompleted(isSuccess);
            }
        });
    }

    public void setStickerBitmap(final Bitmap stickerBitmap) {
        this.stickerBitmap = stickerBitmap;
    }

    public void recycleStickerBitmap() {
        // Only drops this model's reference; the adapter then treats the sticker as having no
        // bitmap.
        this.stickerBitmap = null;
    }

    public boolean isLaunchFromLine() {
        return launchParam.launchMode == LaunchMode.FROM_LINE;
    }
}
