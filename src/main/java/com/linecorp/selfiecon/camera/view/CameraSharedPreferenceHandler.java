/*
 * Remembers the last camera filter id in a private preferences file and restores it when the
 * handler is built. Reads and writes run on HandyExecutor. The loaded id is posted back to the
 * main looper and passed to the event controller as a filter selection. The listener registered in
 * setController saves the id of the shot at model.handlingIndex after a picture is taken. On a
 * filter change, it saves only when that id equals the model's default filter id.
 */
package com.linecorp.selfiecon.camera.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.linecorp.selfiecon.camera.controller.CameraController;
import com.linecorp.selfiecon.camera.controller.CameraModelChangedListener;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

public class CameraSharedPreferenceHandler {
    private static final String PREFERENCE_FILE_NAME = "cameraInfo";

    public static final String PREF_KEY_FILTER_ID = "filterId";
    private final Activity activity;
    private final CameraModel model;

    private CameraController controller;
    private CameraModelChangedListener listener = new CameraModelChangedListener() {

        @Override
        public void notifyPictureTaken() {
            saveFilterId(model.getTakenData(model.handlingIndex).filterId);
        }

        @Override
        public void notifySelectedFilterChanged() {
            if (model.getTakenData(model.handlingIndex).filterId == model.getDefaultFilterId()) {
                saveFilterId(model.getTakenData(model.handlingIndex).filterId);
            }
        };

    };

    public CameraSharedPreferenceHandler(Activity activity, CameraModel model) {
        this.activity = activity;
        this.model = model;
        // Loading starts in the constructor but delivers through controller, so setController must
        // have run before the posted callback executes.
        loadFilterId();
    }

    public void setController(CameraController controller) {
        this.controller = controller;

        controller.getEventController().registerModelChangedListener(listener);
    }

    private void saveFilterId(final int filterId) {
        HandyExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Each save reopens the preferences inside the background task. filterId is
                // captured as a value when the task is created.
                SharedPreferences preferences = activity.getSharedPreferences(PREFERENCE_FILE_NAME, Activity.MODE_PRIVATE);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putInt(PREF_KEY_FILTER_ID, filterId);
                edit.commit();
                edit.apply();
            }
        });
    }

    public void loadFilterId() {
        HandyExecutor.execute(new Runnable() {

            @Override
            public void run() {
                SharedPreferences preferences = activity.getSharedPreferences(PREFERENCE_FILE_NAME, Activity.MODE_PRIVATE);
                // 1 is used when no id has been saved yet.
                final int filterId = preferences.getInt(PREF_KEY_FILTER_ID, 1);

                // The read ran on an executor thread, so the selection is handed back on the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        controller.getEventController().onFilterSelected(filterId, true);

                    }
                });

            }
        });
    }
}
