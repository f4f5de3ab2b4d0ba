/*
 * Holds a list of sticker sets that starts empty, so callers can add to it directly.
 */
package com.linecorp.selfiecon.core.model;

import java.util.ArrayList;
import java.util.List;

public class StickerSetContainer {
	public List<StickerSetModel> stickersetList;
	public StickerSetContainer() {
		stickersetList = new ArrayList<StickerSetModel>();
	}
}
