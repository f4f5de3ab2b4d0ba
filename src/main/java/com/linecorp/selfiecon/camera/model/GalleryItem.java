/*
 * Holds one gallery image's URI string, file path and orientation value, all set once through the
 * constructor.
 */
package com.linecorp.selfiecon.camera.model;

public class GalleryItem {
    public String uriString;
    public String path;
    public int orientation;

    public GalleryItem(String uriString, String path, int orientation) {
        this.uriString = uriString;
        this.path = path;
        this.orientation = orientation;
    }
}
