/*
 * Reads and writes camera settings directly in the "cameraSettings" SharedPreferences file in
 * private mode. Every call opens the file and either returns the stored value with a fixed default
 * or commits a single key synchronously, so callers wait for the disk write.
 * CameraPreferenceAsyncImpl runs these calls through HandyExecutor and caches their results.
 */
package com.linecorp.lineselfie.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.linecorp.lineselfie.android.camera.model.FlashType;

/**
 * 카메라와 관련된 변수를 가져오고 저장할 때 이용할 수 있는 인터페이스 구현
 */
public class CameraPreferenceImpl implements CameraPreference {
    
    /**
     * Preference 파일 이름
     */
    public static final String PREFERENCE_FILE_NAME = "cameraSettings";
    
    /**
     * Flash 설정을 저장하기 위한 Key
     */
    public static final String PREF_KEY_FLASH = "flash";
    
    /**
     * Camera ID를 저장하기 위한 Key
     */
    public static final String PREF_KEY_CAMERA_ID = "cameraId";
    
    /**
     * 이모션 가이드를 보여주었는지 유무를 저장하기 위한 Key
     */
    public static final String PREF_KEY_SEEN_EMOTION_GUIDE = "seenEmotionGuide";
    
    /**
     * 갤러리 버튼의 New 아이콘 유무를 저장하기 위한 Key
     */
    public static final String PREF_KEY_GALLERY_NEW_MARK = "galleryNewMark";
    
    /**
     * 무음 모드를 저장하기 위한 Key
     */
    public static final String PREF_KEY_SILENT_MODE = "silentMode";
    
    /**
     * Preference를 가져오기 위한 Context
     */
    private final Context context;
    
    /**
     * Package-private, so only classes in this package, such as CameraPreferenceAsyncImpl, can
     * create one.
     */
    CameraPreferenceImpl( Context context ) {
        this.context = context;
    }
    
    @Override
    public void setSeenEmotionGuide( boolean seen ) {
        SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, Context.MODE_PRIVATE );
        Editor editor = prefs.edit();
        editor.putBoolean( PREF_KEY_SEEN_EMOTION_GUIDE, seen );
        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }
    
    @Override
    public boolean getSeenEmotionGuide() {
        SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, Context.MODE_PRIVATE );
        // Defaults to false, so the guide counts as unseen until true is stored.
        return prefs.getBoolean( PREF_KEY_SEEN_EMOTION_GUIDE, false );
    }
    
    @Override
    public void setGalleryNewMark( boolean newMark ) {
        SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, Context.MODE_PRIVATE );
        Editor editor = prefs.edit();
        editor.putBoolean( PREF_KEY_GALLERY_NEW_MARK, newMark );
        editor.commit();
    }
    
    @Override
    public boolean getGalleryNewMark() {
        SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, Context.MODE_PRIVATE );
        // Defaults to false, meaning no new mark until one is stored.
        return prefs.getBoolean( PREF_KEY_GALLERY_NEW_MARK, false );
    }
    
    @Override
    public void setFlashType( FlashType flashType ) {
        SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, Context.MODE_PRIVATE );
        Editor editor = prefs.edit();
        // Stores the type's paramName string rather than an ordinal; a null flashType throws
        // NullPointerException here.
        editor.putString( PREF_KEY_FLASH, flashType.paramName );
        editor.commit();
    }
    
    @Override
    public FlashType getFlashType() {
        SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, Context.MODE_PRIVATE );
        // When no value has been stored, AUTO's paramName is looked up, so the default flash type
        // comes from FlashType.getType of that name.
        return FlashType.getType( prefs.getString( PREF_KEY_FLASH, FlashType.AUTO.paramName ) );
    }
    
    @Override
    public int getLastCameraId( int defaultValue ) {
        SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, Context.MODE_PRIVATE );
        // The caller's default is returned whenever the key is absent.
        int cameraId = prefs.getInt( PREF_KEY_CAMERA_ID, defaultValue );
        return cameraId;
    }
    
    @Override
    public void setLastCameraId( int cameraId ) {
        SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, Context.MODE_PRIVATE );
        Editor editor = prefs.edit();
        editor.putInt( PREF_KEY_CAMERA_ID, cameraId );
        editor.commit();
    }
    
    @Override
    public void setSilentMode( boolean enabled ) {
      SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, Context.MODE_PRIVATE );
      Editor editor = prefs.edit();
      editor.putBoolean( PREF_KEY_SILENT_MODE, enabled );
      editor.commit();
    }
    
    @Override
    public boolean isSilentMode() {
      SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, Context.MODE_PRIVATE );
      // Silent mode defaults to on when nothing has been stored.
      return prefs.getBoolean( PREF_KEY_SILENT_MODE, true );
    }
    
}
