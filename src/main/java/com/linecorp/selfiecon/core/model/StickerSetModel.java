/*
 * Plain data holder describing one sticker set and its new-mark flag.
 */
package com.linecorp.selfiecon.core.model;

public class StickerSetModel {
	public String stickersetId;
	public String displayName;
	public String masterImage;
	public boolean newMark;
}
