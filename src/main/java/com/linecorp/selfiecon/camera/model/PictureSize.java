package com.linecorp.selfiecon.camera.model;

import android.hardware.Camera;

import com.linecorp.selfiecon.common.graphics.Size;

import java.io.Serializable;

/**
 * Class describing the size of selfie images.
 *
 */
public class PictureSize implements Serializable {

    /**
     * Slightly below 4/3, so an exact 4:3 size still scores about 0.0033 × 1e7 ≈ 33333.
     */
    static final float TARGET_ASPECT_RATIO = 1.33f;
    static final int MAX_IMAGE_WIDTH = 100000;
    static final int MIN_HEIGHT_OF_PICTURE = 480;
    static final float WEIGHT_ASPECT_RATIO_DISTANCE = 10000000.0f;
    public static Size screenSize;

    /**
     * The width of the image, in pixels.
     */
    public int width;


    /**
     * The height of the image, in pixels.
     */
    public int height;

    private static final long serialVersionUID = -1184666054421619147L;

    public PictureSize(Camera.Size size) {
        this(size.width, size.height);
    }

    /**
     * Create a new camera image size with the specified width and height in pixels.
     *
     * @param width  the width of the image, in pixels
     * @param height the height of the image, in pixels
     * @see #height
     * @see #width
     */
    public PictureSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public PictureSize(final PictureSize currentPictureSize) {
        this(currentPictureSize.width, currentPictureSize.height);
    }

    public float getAspectRatio() {
        // Float division, so a zero height gives Infinity or NaN rather than an exception.
        return width / (float) height;
    }

    public int getArea() {
        return width * height;
    }

    public int getDistanceForPreview() {
        // Lower is better, and aspect ratio dominates. 640x480: 99360 + 33333 ≈ 132693. 1280x720:
        // 98720 + 4477778 ≈ 4576498. Among equal ratios the wider size wins.
        return (int) (MAX_IMAGE_WIDTH - width + Math.abs(getAspectRatio() - TARGET_ASPECT_RATIO) * WEIGHT_ASPECT_RATIO_DISTANCE);
    }

    public int getDistanceForPicture() {
        // Reads the static screenSize, so it must be assigned before this is called. Target height
        // is at least 480.
        return (int) (Math.abs(Math.max(MIN_HEIGHT_OF_PICTURE, screenSize.min()) - height) + Math.abs(getAspectRatio() - TARGET_ASPECT_RATIO) * WEIGHT_ASPECT_RATIO_DISTANCE);
    }

    @Override
    public String toString() {
        return "width : " + width + ", height : " + height;
    }

}
