package com.linecorp.selfiecon.detail;

import android.graphics.Bitmap;

import com.linecorp.selfiecon.core.model.StickerModel;

/**
 * Implemented by the Activity handed to DetailShareController, which casts it.
 */
public interface ShareModelProvider {
	StickerModel getStickerModel();

	/**
	 * 공유할 파일 경로를 반환.
	 * @param needWatermark 워터마크 삽입 파일인지 여부
	 */
	String getFilePath(boolean needWatermark);

	Bitmap getBitmap();

}
