package com.linecorp.selfiecon.infra.helper;

import net.lingala.zip4j.ZipFile;

import java.io.IOException;

/**
 * Unzips the downloaded sticker and fixed shape packages, which are password-protected zips.
 */
public class Zip4JWrapper {

    private Zip4JWrapper() {
    }

    /**
     * Extracts every entry of zipFilePath under destDirPath, keeping the folders of the archive. A
     * wrong password or a broken archive throws (net.lingala.zip4j.exception.ZipException is an
     * IOException).
     */
    public static void unZipWithPassword(String zipFilePath, String destDirPath, String password) throws IOException {
        ZipFile zipFile = new ZipFile(zipFilePath);
        try {
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(password.toCharArray());
            }
            zipFile.extractAll(destDirPath);
        } finally {
            zipFile.close();
        }
    }
}
