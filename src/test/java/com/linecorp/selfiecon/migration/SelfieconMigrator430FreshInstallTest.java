package com.linecorp.selfiecon.migration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.StandInServers;
import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.storage.preference.MigrationPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * A fresh install has no sticker folders yet: its first start still ends the 4.3.0 migration, so no
 * later start runs it again.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfieconMigrator430FreshInstallTest {

    @Test
    public void theFirstStartEndsTheMigration() throws Exception {
        StandInServers.start();
        assertFalse(new File(StickerResourceName.getFileResourceDir()).exists());
        assertTrue(MigrationPreference.instance().getNeedMigrationVer430());

        AppDriver.toMainScreen();

        assertFalse(MigrationPreference.instance().getNeedMigrationVer430());
    }
}
