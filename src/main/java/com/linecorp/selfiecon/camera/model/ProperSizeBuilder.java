/*
 * Picks preview and picture sizes from a camera's supported size lists after copying each entry
 * into a PictureSize. The preview pick sorts by PictureSize.getDistanceForPreview and takes the
 * lowest score, so a near-4:3 shape matters far more than width. The picture pick uses exact 4:3
 * sizes only: it takes the smallest one larger than 1440x1080 or, if none exists, the largest one
 * that fits within those bounds.
 */
package com.linecorp.selfiecon.camera.model;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class ProperSizeBuilder {

    private static final LogObject LOG = new LogObject("ProperSizeBuilder");
    private static final int MAX_PREVIEW_WIDTH = 1440;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    public static PictureSize getProperPictureSizeForPicture(final List<Camera.Size> sizeList) {
        return getProperPictureSizeForPictureEx(populatePictureSizeFromSize(sizeList));
    }

    public static PictureSize getProperPictureSizeForPreview(final List<Camera.Size> sizeList) {
        return getProperPictureSizeForPreviewEx(populatePictureSizeFromSize(sizeList));
    }

    private static PictureSize getProperPictureSizeForPreviewEx(final List<PictureSize> pictureSizeList) {
        Collections.sort(pictureSizeList, new Comparator<PictureSize>() {
            @Override
            public int compare(PictureSize lhs, PictureSize rhs) {
                // The lowest score sorts first; for 1280x960, (100000 - 1280) + |1.3333 - 1.33| *
                // 1e7 gives about 132053, while 1920x1080 scores about 4.58 million.
                return lhs.getDistanceForPreview() - rhs.getDistanceForPreview();
            }

        });

        // The list cannot be empty here because populatePictureSizeFromSize asserts at least one
        // entry.
        PictureSize result = pictureSizeList.get(0);

        if (AppConfig.isDebug()) {
            LOG.debug("getProperSize.sorted : " + pictureSizeList);
            LOG.debug("estimated result : " + result);
        }

        return result;
    }

    private static PictureSize getProperPictureSizeForPictureEx(final List<PictureSize> pictureSizeList) {
        PictureSize bestPreviewSize = null;
        // smallest 4:3 size that exceeds the max bounds
        for (PictureSize size : pictureSizeList) {
            // A size counts as too big when either its width is over 1440 or its height is over
            // 1080; sizes within both bounds are skipped in this pass.
            if (MAX_PREVIEW_WIDTH >= size.width && MAX_PREVIEW_HEIGHT >= size.height) {
                continue;
            }
            // Cross-multiplying tests for exact 4:3 without float error: 1440x1080 gives 4320 on
            // both sides.
            if (size.width * 3 == size.height * 4) {
                // Strict comparison keeps the first of equal-area sizes; for example, of 1600x1200
                // and 2048x1536, 1600x1200 wins.
                if (bestPreviewSize == null || bestPreviewSize.width * bestPreviewSize.height > size.width * size.height) {
                    bestPreviewSize = size;
                }
            }
        }

        // otherwise the largest 4:3 size within the max bounds
        if (bestPreviewSize == null) {
            for (PictureSize size : pictureSizeList) {
                if (MAX_PREVIEW_WIDTH < size.width || MAX_PREVIEW_HEIGHT < size.height) {
                    continue;
                }
                if (size.width * 3 == size.height * 4) {
                    if (bestPreviewSize == null || bestPreviewSize.width * bestPreviewSize.height < size.width * size.height) {
                        bestPreviewSize = size;
                    }
                }
            }
        }

        if (AppConfig.isDebug()) {
            LOG.debug("getProperPictureSizeForPictureEx.sorted : " + pictureSizeList);
            LOG.debug("estimated result : " + bestPreviewSize);
        }

        // Returns null when the list has no exact 4:3 size at all.
        return bestPreviewSize;
    }

    private static ArrayList<PictureSize> populatePictureSizeFromSize(final List<Camera.Size> sizeList) {
        AssertException.assertNotNull(sizeList);
        AssertException.assertTrue(sizeList.size() > 0);

        ArrayList<PictureSize> pictureSizeList = new ArrayList<PictureSize>();
        for (Camera.Size size : sizeList) {
            pictureSizeList.add(new PictureSize(size));
        }
        return pictureSizeList;
    }

}
