package com.linecorp.selfiecon.core;

import android.graphics.Rect;

/**
 * Picks image sizes from the VM heap limit once, when the class is loaded.
 */
public enum MemoryStrategy {

    LOW_MEMORY(57671680, 320, 240),
    LARGE_MEMORY(Long.MAX_VALUE, 640, 480);
    
    private final long limit;
    private final int stickerImageSize;
    private final int headShotImageSizeForFilter;
    
    public static MemoryStrategy strategy;

    /**
     * Thumbnails are made at the same size on every device.
     */
    private static final int STICKER_THUMB_SIZE = 240;

    /**
     * The face and the margins added around it when there is no face mask, on a 640 sticker. The
     * other sizes scale from these: the sticker size on the device and the thumbnail size.
     */
    private static final int FACE_SIZE_ON_640 = 250;
    private static final Rect FACE_MARGIN_ON_640 = new Rect(20, 40, 20, 10);
    
    static {
        build();
    }
    
    private MemoryStrategy(long limit, int stickerSize, int headShotImageSizeForFilter) {
        this.limit = limit;
        this.stickerImageSize = stickerSize;
        this.headShotImageSizeForFilter = headShotImageSizeForFilter;
    }
    
    static void build() {
        
        Runtime rt = Runtime.getRuntime();
        long maxMemory = rt.maxMemory();
        
        // Constants are checked in declaration order, and the first whose limit is above maxMemory
        // wins. LARGE_MEMORY's Long.MAX_VALUE limit makes it the catch-all.
        for(MemoryStrategy strategy : values()) {
            if(maxMemory < strategy.limit) {
                MemoryStrategy.strategy = strategy;
                return;
            }
        }
        MemoryStrategy.strategy = LARGE_MEMORY;
    }
    
    public static boolean isLowMemoryDevice() {
        return LOW_MEMORY.equals(strategy);
    }
    
    public static float getStickerImageScale() {
        // 320 / 640 gives 0.5 on low-memory devices and 1 otherwise.
        return isLowMemoryDevice() ? (float)LOW_MEMORY.stickerImageSize/LARGE_MEMORY.stickerImageSize : 1f;
    }
    
    public static int getStickerSize() {
        return strategy.stickerImageSize;
    }

    public static int getStickerThumbSize() {
        return STICKER_THUMB_SIZE;
    }

    public static int getHeadShotFaceSize() {
        return strategy.headShotImageSizeForFilter;
    }

    /**
     * 250 on a 640 sticker, 125 on a 320 one.
     */
    public static int getFaceSize() {
        return scaleFrom640(FACE_SIZE_ON_640, getStickerSize());
    }

    /**
     * 250 * 240 / 640, rounded: 94.
     */
    public static int getFaceThumbSize() {
        return scaleFrom640(FACE_SIZE_ON_640, STICKER_THUMB_SIZE);
    }

    /**
     * A new Rect on every call, so callers may keep or change it.
     */
    public static Rect getFaceMargin() {
        return scaleFrom640(FACE_MARGIN_ON_640, getStickerSize());
    }

    public static Rect getFaceThumbMargin() {
        return scaleFrom640(FACE_MARGIN_ON_640, STICKER_THUMB_SIZE);
    }

    private static int scaleFrom640(int length, int targetSize) {
        return Math.round(length * targetSize / 640f);
    }

    private static Rect scaleFrom640(Rect rect, int targetSize) {
        return new Rect(scaleFrom640(rect.left, targetSize), scaleFrom640(rect.top, targetSize),
                scaleFrom640(rect.right, targetSize), scaleFrom640(rect.bottom, targetSize));
    }
}
