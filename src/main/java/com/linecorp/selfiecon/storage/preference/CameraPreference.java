/*
 * Remembers the last used camera id in the cameraSettings preferences file through a lazily
 * created singleton, and setContext must run first. The id is cached in memory, so the getter
 * reads the file only while nothing is cached, and writes go through a Runnable handed to
 * HandyExecutor.
 */
package com.linecorp.selfiecon.storage.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

public class CameraPreference {

    private static final String PREFERENCE_FILE_NAME = "cameraSettings";
    private static final int PREFERENCE_MODE = Context.MODE_PRIVATE;

    public static final String PREF_KEY_CAMERA_ID = "cameraId";

    // instance()를 사용하기 전에 여기서 컨텍스트를 설정해야 한다
    public static void setContext(Context context) {
        CameraPreference.context = context;
    }

    private static Context context;

    private static CameraPreference instance;

    private CameraPreference() {
    }

    public static CameraPreference instance() {
        if (instance == null) {
            instance = new CameraPreference();
        }

        return instance;
    }

    // 변경값 캐시
    private Integer cachedLastCameraId;

    public void setLastCameraId(final int cameraId) {
        cachedLastCameraId = cameraId;

        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
                SharedPreferences.Editor editor = preference.edit();
                // Stores the cached field as it is when the Runnable runs, so a later
                // setLastCameraId call may change what this task writes.
                editor.putInt(PREF_KEY_CAMERA_ID, cachedLastCameraId);
                editor.commit();
                editor.apply();
            }
        });
    }

    // 숫자이기때문에 null 일때 디폴트 값처리
    public int getLastCameraId(int defaultValue) {
        if (cachedLastCameraId == null) {
            // defaultValue matters only on this first load: getLastCameraId(0) with nothing stored
            // caches 0, and a later getLastCameraId(1) still returns 0.
            cachedLastCameraId = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE).getInt(PREF_KEY_CAMERA_ID, defaultValue);
        }

        return cachedLastCameraId;
    }

}
