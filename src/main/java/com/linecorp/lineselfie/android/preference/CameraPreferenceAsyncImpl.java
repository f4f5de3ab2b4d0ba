/*
 * Wraps a CameraPreferenceImpl with an in-memory cache per setting. Setters hand the synchronous
 * write to HandyExecutor.execute and update the cache. Getters call the wrapped store only while
 * the cache is unset, then return the cache. setContext must run before the first instance() call,
 * because the wrapped store is built with whatever static context exists at construction time.
 * Gallery new-mark writes are counted while pending, so a read does not fetch a value that is
 * about to be overwritten.
 */
package com.linecorp.lineselfie.android.preference;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import com.linecorp.lineselfie.android.camera.model.FlashType;
import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

public class CameraPreferenceAsyncImpl implements CameraPreference {
    static CameraPreferenceAsyncImpl instance;

    /**
     * Read only once, when the impl field below is initialised during construction.
     */
    static Context context;

    private CameraPreferenceAsyncImpl() {
        // Make it to singleton
    }

    public static CameraPreferenceAsyncImpl instance() {
        if ( instance == null )
            instance = new CameraPreferenceAsyncImpl();
        return instance;
    }

    public static void setContext( Context context ) {
        CameraPreferenceAsyncImpl.context = context;
    }

    /**
     * Built with the static context as it is at construction time; if setContext has not been
     * called by then, later store calls fail on a null context.
     */
    CameraPreferenceImpl impl = new CameraPreferenceImpl( context );

    private FlashType flashType;
    private Integer lastCameraId;
    /**
     * A primitive boolean with false doubling as "not loaded", so false is re-read from the store
     * on each get, while true stays cached.
     */
    private boolean seen;
    private boolean galleryNewMark;
    /**
     * Counts setGalleryNewMark tasks that have been queued but not finished; the finally block
     * decrements it even if the write throws.
     */
    private final AtomicInteger pendingGalleryNewMarkWrites = new AtomicInteger();
    private Boolean silentMode;

    @Override
    public void setFlashType( final FlashType flashType ) {
        HandyExecutor.execute( new Runnable() {
            @Override
            public void run() {
                impl.setFlashType( flashType );
            }
        } );
        this.flashType = flashType;
    }

    @Override
    public FlashType getFlashType() {
        if ( flashType == null ) {
            flashType = impl.getFlashType();
        }
        return flashType;
    }

    @Override
    public void setLastCameraId( final int lastCameraId ) {
        HandyExecutor.execute( new Runnable() {
            @Override
            public void run() {
                impl.setLastCameraId( lastCameraId );
            }
        } );
        this.lastCameraId = lastCameraId;
    }

    @Override
    public int getLastCameraId( int defaultValue ) {
        if ( lastCameraId == null ) {
            // The default only matters on the first load; after that the cached id is returned and
            // any new default is ignored.
            lastCameraId = impl.getLastCameraId( defaultValue );
        }
        return lastCameraId;
    }

    @Override
    public void setSeenEmotionGuide( final boolean seen ) {
        HandyExecutor.execute( new Runnable() {
            @Override
            public void run() {
                impl.setSeenEmotionGuide( seen );
            }
        } );
        this.seen = seen;
    }

    @Override
    public boolean getSeenEmotionGuide() {
        // Example: until the store holds true, every call reads it; once true has been read or
        // set, no further reads happen.
        if ( seen == false ) {
            seen = impl.getSeenEmotionGuide();
        }
        return seen;
    }

    @Override
    public void setGalleryNewMark( final boolean newMark ) {
        // Incremented before queueing, so a getGalleryNewMark that runs before the task finishes
        // sees a non-zero count and keeps the cached value.
        pendingGalleryNewMarkWrites.incrementAndGet();
        HandyExecutor.execute( new Runnable() {
            @Override
            public void run() {
                try {
                    impl.setGalleryNewMark( newMark );
                } finally {
                    pendingGalleryNewMarkWrites.decrementAndGet();
                }
            }
        } );
        this.galleryNewMark = newMark;
    }

    @Override
    public boolean getGalleryNewMark() {
        // Like getSeenEmotionGuide: false re-reads the store once no queued write is pending, and
        // true stays cached.
        if ( galleryNewMark == false && pendingGalleryNewMarkWrites.get() == 0 ) {
            galleryNewMark = impl.getGalleryNewMark();
        }
        return galleryNewMark;
    }

    @Override
    public void setSilentMode( final boolean enabled ) {
        HandyExecutor.execute( new Runnable() {
            @Override
            public void run() {
                impl.setSilentMode( enabled );
            }
        } );
        this.silentMode = enabled;
    }

    @Override
    public boolean isSilentMode() {
        if ( silentMode == null ) {
            // The wrapped store defaults to true, so silent mode is reported as on until false is
            // stored.
            silentMode = impl.isSilentMode();
        }
        return silentMode;
    }

}
