/*
 * Wraps a camera width and height and scores them for choosing preview and picture sizes; lower
 * scores are better, and the gap between the aspect ratio and 1.33 is weighted by ten million so
 * it outweighs the size term.
 */
package com.linecorp.lineselfie.android.camera.model;

import android.hardware.Camera;

import com.linecorp.lineselfie.android.common.graphics.Size;

import java.io.Serializable;

public class PictureSize implements Serializable {
	static final int MAX_IMAGE_WIDTH = 100000;
	static final float TARGET_ASPECT_RATIO = 1.33f;
	final static int MIN_HEIGHT_OF_PICUTRE = 480;
	private static final long serialVersionUID = -1184666054421619147L;

	public PictureSize(Camera.Size size) {
		this(size.width, size.height);

	}

	static final float WEIGHT_ASPECT_RATIO_DISTANCE = 10000000;

	public float getAspectRatio() {
		return width / (float)height;
	}

	public int getArea() {
		return width * height;
	}

	public int width;
	public int height;

	public PictureSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public PictureSize(PictureSize currentPictureSize) {
		this(currentPictureSize.width, currentPictureSize.height);
	}

	/**
	 * 프리뷰용 (이미지 크기가 최대일 경우)
	 */
	public int getDistanceForPreview() {
		// Larger widths score lower; e.g. 640x480 gives 99360 plus about 33333 for its 1.333
		// ratio, while 1280x720 adds about 4.48 million for its 1.78 ratio.
		return (int)((MAX_IMAGE_WIDTH - width) + (Math.abs(getAspectRatio() - TARGET_ASPECT_RATIO) * WEIGHT_ASPECT_RATIO_DISTANCE));
	}

	/**
	 * 이미지 촬영용 도우,, 
	 * min 480 기준.
	 */
	public int getDistanceForPicture() {
		// Rewards a height close to the larger of 480 and screenSize.min(); screenSize must be
		// assigned before this runs.
		return (int)((Math.abs(Math.max(MIN_HEIGHT_OF_PICUTRE, screenSize.min()) - height)) + (Math.abs(getAspectRatio() - TARGET_ASPECT_RATIO) * WEIGHT_ASPECT_RATIO_DISTANCE));
	}

	public static Size screenSize;

	public String toString() {
		return "width : " + width + ", height : " + height;
	}

}
