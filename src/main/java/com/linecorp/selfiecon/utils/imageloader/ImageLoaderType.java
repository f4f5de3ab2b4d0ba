/*
 * Lists the app's image loaders. Each constant pairs its own ImageLoaderEx with the Bitmap format
 * its disk cache and CustomImageDownloader encode to, plus the default display options that
 * ImageDownloaderPolicy may record on it. getLoader starts the one-time SelficonImageLoader setup
 * when the requested loader is not yet initialized.
 */
package com.linecorp.selfiecon.utils.imageloader;

import android.graphics.Bitmap;

import com.linecorp.selfiecon.SelfieApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderEx;

public enum ImageLoaderType {
    THUMB_CACHE(new ImageLoaderEx(), Bitmap.CompressFormat.PNG),
    SETMASTER_CACHE(new ImageLoaderEx(), Bitmap.CompressFormat.JPEG),
    GALLERY_RESOURCE(new ImageLoaderEx(), Bitmap.CompressFormat.PNG),
    PNG_RESOURCE(new ImageLoaderEx(), Bitmap.CompressFormat.PNG),
    JPG_RESOURCE(new ImageLoaderEx(), Bitmap.CompressFormat.JPEG);

    private ImageLoaderEx              imageLoader;
    private Bitmap.CompressFormat      compressFormat;
    /**
     * Set by the thumb, set-master and gallery policies. The PNG and JPG resource policies do not
     * set it, so it stays null for those types unless set elsewhere.
     */
    private DisplayImageOptions        displayOptions;

    public ImageLoaderEx getLoader() {
        // Initializing through SelficonImageLoader configures every type at once, not only this
        // one.
        if (imageLoader.isInited() == false) {
            SelficonImageLoader.init(SelfieApplication.getContext());
        }
        return imageLoader;
    }

    public Bitmap.CompressFormat getCompressFormat() {
        return compressFormat;
    }

    private ImageLoaderType(ImageLoaderEx imageLoader, Bitmap.CompressFormat compressFormat) {
        this.imageLoader = imageLoader;
        this.compressFormat = compressFormat;
    }

    public void setDefaultDisplayOptions(DisplayImageOptions displayOptions) {
        this.displayOptions = displayOptions;
    }

    public DisplayImageOptions getDefaultDisplayOptions() {
        return displayOptions;
    }

}
