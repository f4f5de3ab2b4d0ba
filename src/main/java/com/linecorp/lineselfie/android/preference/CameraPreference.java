/*
 * Declares camera-related settings as setter and getter pairs: flash type, last camera id, emotion
 * guide seen flag, gallery new mark and silent mode. getLastCameraId takes a caller-supplied
 * default for the case where nothing has been stored.
 */
package com.linecorp.lineselfie.android.preference;

import com.linecorp.lineselfie.android.camera.model.FlashType;

/**
 * 카메라와 관련된 변수를 가져오고 저장할 때 이용할 수 있는 인터페이스
 */
public interface CameraPreference {

    void setFlashType( FlashType flashType );

    FlashType getFlashType();

    void setLastCameraId( int cameraId );

    int getLastCameraId( int defaultValue );

    void setSeenEmotionGuide( boolean seen );

    boolean getSeenEmotionGuide();

    void setGalleryNewMark( boolean newMark );

    boolean getGalleryNewMark();

    void setSilentMode( boolean enabled );

    boolean isSilentMode();

}
