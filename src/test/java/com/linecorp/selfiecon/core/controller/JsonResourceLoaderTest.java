package com.linecorp.selfiecon.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.linecorp.selfiecon.camera.model.headshot.HeadShotItem;
import com.linecorp.selfiecon.core.model.BalloonItem;
import com.linecorp.selfiecon.core.model.GabalHairType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonResourceLoaderTest {

    @Before
    public void setUp() {
        JsonResourceLoader.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void readsTheBundledJson() {
        JsonResourceLoader loader = JsonResourceLoader.getInstance();

        List<BalloonItem> balloons = loader.getBalloonSetList();
        assertTrue(balloons.size() > 1);
        BalloonItem third = loader.getBalloonItem("03");
        assertEquals(3, third.balloonId);
        assertTrue(third.textRect.width() > 0);
        assertNotNull(third.getFontName());

        HeadShotItem mask = loader.getFaceMaskList().get(0);
        assertEquals(852, mask.height);
        assertFalse(mask.pathList.isEmpty());

        // The bitmap hair styles sit at their own positions among the styles read from the json.
        List<HeadShotItem> hair = loader.getHeadShotHairList();
        for (GabalHairType type : GabalHairType.values()) {
            assertTrue(hair.get(type.getPosition()).gabalHair);
        }
        assertFalse(hair.get(3).gabalHair);
        assertFalse(hair.get(3).pathList.isEmpty());
        assertTrue(loader.getHeadShotFaceList().size() > 1);
        assertFalse(loader.getHeadShotOldList().isEmpty());
    }
}
