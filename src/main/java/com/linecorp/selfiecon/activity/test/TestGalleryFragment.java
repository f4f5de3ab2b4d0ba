/*
 * Test activity, despite its name, that shows a CameraGalleryFragment when its button handler
 * runs. Each press constructs a GalleryController with this activity and replaces the container's
 * content with a new gallery fragment.
 */
package com.linecorp.selfiecon.activity.test;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.controller.GalleryController;
import com.linecorp.selfiecon.camera.view.CameraGalleryFragment;

public class TestGalleryFragment extends Activity {
    /**
     * Convenience launcher that opens this test screen from the given activity.
     */
    public static void startActivity(Activity owner) {
        Intent intent = new Intent(owner, TestGalleryFragment.class);
        owner.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_proto_gallery_activity);
    }

    public void onClickShowGallery(View v) {

        // The controller is created before the fragment is added, and its reference is not kept
        // here.
        new GalleryController(TestGalleryFragment.this);

        CameraGalleryFragment fragment = new CameraGalleryFragment();

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // replace swaps out any fragment already in the container, so repeated presses do not
        // stack galleries. The commit is allowed to lose state, so it does not throw after the
        // state has been saved.
        ft.replace(R.id.gallery_fragment_container, fragment,"galleryFragment");
        ft.commitAllowingStateLoss();
    }

}
