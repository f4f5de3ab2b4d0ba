package com.linecorp.selfiecon;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.linecorp.selfiecon.utils.device.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    @Test
    public void versionNameComesFromTheManifest() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("4.4.0", DeviceUtils.getAppVersionName(context, null));
    }
}
