/*
 * Keeps one process-wide GalleryListContainer holding the gallery's current rows. refresh builds
 * and populates a new container on the calling thread and then swaps it in, so
 * getGalleryListContainer returns either the old container or the fully populated new one.
 */
package com.linecorp.lineselfie.android.gallery.controller;

import com.linecorp.lineselfie.android.gallery.model.GalleryListContainer;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;

public class GalleryLoader {

    static GalleryLoader galleryLoader = new GalleryLoader();
    static final LogObject LOG = new LogObject("line-selfie");

    /**
     * Volatile so a swap made in refresh is seen by other threads.
     */
    private volatile GalleryListContainer galleryListContainer = new GalleryListContainer();

    // singleton instance
    private GalleryLoader() {
    }

    public static GalleryLoader instance() {
        return galleryLoader;
    }

    public GalleryListContainer getGalleryListContainer() {
        return galleryListContainer;
    }

    public void refresh() {
        HandyProfiler profiler = new HandyProfiler(LOG);
        GalleryListContainer wrapper = new GalleryListContainer();
        wrapper.populate();
        this.galleryListContainer = wrapper;
        // Timing is logged only in debug builds.
        if (AppConfig.isDebug()) {
            profiler.tockWithInfo("GalleryLoader.refresh");
        }
    }

    public boolean isEmpty() {
        return galleryListContainer.isEmpty();
    }

}
