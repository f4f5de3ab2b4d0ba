/*
 * Picks a camera preview or picture size from the sizes the camera reports: each Camera.Size is
 * wrapped as a PictureSize, the list is sorted by the matching distance score, and the
 * lowest-scoring entry is returned. The Ex variants sort the caller's list in place.
 */
package com.linecorp.lineselfie.android.camera.model;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class ProperSizeBuilder {
	private final static LogObject LOG = new LogObject("ProperSizeBuilder");

	public static PictureSize getProperPictureSizeForPicture(List<Camera.Size> camsize) {

		return getProperPictureSizeForPictureEx(populatePictureSizeFromSize(camsize));
	}



	public static PictureSize getProperPictureSizeForPreview(List<Camera.Size> previewSizes) {
		return getProperPictureSizeForPreviewEx(populatePictureSizeFromSize(previewSizes));

	}

	public static PictureSize getProperPictureSizeForPreviewEx(List<PictureSize> pictureSizes) {
		// Ascending order by getDistanceForPreview, so index 0 holds the best candidate; ties keep
		// their relative order because Collections.sort is stable.
		Collections.sort(pictureSizes, new Comparator<PictureSize>() {
			@Override
			public int compare(PictureSize lhs, PictureSize rhs) {
				return (int)(lhs.getDistanceForPreview() - rhs.getDistanceForPreview());
			}
		});

		// An empty list would throw here; the Camera.Size entry points assert non-empty input
		// before reaching this.
		PictureSize result = pictureSizes.get(0);
		if (AppConfig.isDebug()) {
			LOG.debug("getProperSize.sorted : " + pictureSizes);
			LOG.debug("estimated result : " + result);
		}

		return result;
	}

	private static ArrayList<PictureSize> populatePictureSizeFromSize(List<Camera.Size> listSupportedPictureSize) {
		// Fails fast on a null or empty list so the later get(0) has an element to return.
		AssertException.assertNotNull(listSupportedPictureSize);
		AssertException.assertTrue(listSupportedPictureSize.size() > 0);

		ArrayList<PictureSize> pictureSizes = new ArrayList<PictureSize>();

		for (Camera.Size size : listSupportedPictureSize) {
			pictureSizes.add(new PictureSize(size));
		}

		return pictureSizes;
	}

	/**
	 * Preview와 촬영시 약간 기법 차이가 있다.
	 * @param pictureSizes
	 */
	public static PictureSize getProperPictureSizeForPictureEx(List<PictureSize> pictureSizes) {
		// Same selection as the preview path but scored by getDistanceForPicture, which aims at a
		// target height rather than the largest width.
		Collections.sort(pictureSizes, new Comparator<PictureSize>() {
			@Override
			public int compare(PictureSize lhs, PictureSize rhs) {
				return (int)(lhs.getDistanceForPicture() - rhs.getDistanceForPicture());
			}
		});

		PictureSize result = pictureSizes.get(0);

		if (AppConfig.isDebug()) {
			LOG.debug("getProperPictureSizeForPictureEx.sorted : " + pictureSizes);
			LOG.debug("estimated result : " + result);
		}

		return result;
	}
}
