/*
 * Holds one gallery photo's URI string, file path and EXIF orientation value as public fields.
 */
package com.linecorp.selfiecon.camera.model;

public class GalleryPhotoItem {
	public String uriString;
	public String path;
	public int orientation;	// ExifInterface.TAG_ORIENTATION.

	public GalleryPhotoItem(String uriString, String path, int orientation) {
		this.uriString = uriString;
		this.path = path;
		this.orientation = orientation;
	}
}
