package com.linecorp.selfiecon.infra.helper;

import static org.junit.Assert.assertEquals;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Zip4JWrapperTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void unzipsAPasswordProtectedZip() throws Exception {
        File source = temp.newFolder("sticker_001");
        Files.write(new File(source, "sticker_001.json").toPath(), "{\"faces\":[]}".getBytes(StandardCharsets.UTF_8));
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        File zip = new File(temp.getRoot(), "sticker_001.zip");
        ZipFile zipFile = new ZipFile(zip, "zip-key".toCharArray());
        zipFile.addFolder(source, parameters);
        zipFile.close();
        File dest = temp.newFolder("unzipped");

        Zip4JWrapper.unZipWithPassword(zip.getAbsolutePath(), dest.getAbsolutePath(), "zip-key");

        byte[] extracted = Files.readAllBytes(new File(dest, "sticker_001/sticker_001.json").toPath());
        assertEquals("{\"faces\":[]}", new String(extracted, StandardCharsets.UTF_8));
    }
}
