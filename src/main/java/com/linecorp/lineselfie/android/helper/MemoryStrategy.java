package com.linecorp.lineselfie.android.helper;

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
    
    public static int getStickerImageSize() {
        return strategy.stickerImageSize;
    }

    public static int getHeadShotImageSizeForFilter() {
        return strategy.headShotImageSizeForFilter;
    }
}
