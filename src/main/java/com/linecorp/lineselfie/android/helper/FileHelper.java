/*
 * File utilities for recursive deletion, existence checks, directory creation and byte-for-byte
 * copying, logging through the downloader's logger. Failures are not reported to the caller.
 * Results of delete and mkdirs are ignored, and copy prints any exception instead of throwing it.
 */
package com.linecorp.lineselfie.android.helper;

import com.linecorp.lineselfie.android.resource.downloader.AbstractDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class FileHelper {

    static final LogObject LOG = AbstractDownloader.LOG;

    public static void deleteRecursively(String fileOrDirectoryPath) {
        File fileOrDirectory = new File(fileOrDirectoryPath);
        deleteRecursively(fileOrDirectory);
    }

    public static void deleteRecursively(File fileOrDirectory) {
        // The path is logged only in debug builds.
        if (AppConfig.isDebug()) {
            LOG.info("FileHelper.deleteRecursively " + fileOrDirectory.getAbsolutePath());
        }
        // Children are deleted first because File.delete fails on a non-empty directory; listFiles
        // returns null when the directory cannot be read.
        if (fileOrDirectory.isDirectory()) {
            File[] nestedFiles = fileOrDirectory.listFiles();
            if (nestedFiles != null) {
                for (File child : nestedFiles) {
                    deleteRecursively(child);
                }
            }
        }
        // Runs for files and directories alike; its boolean result is discarded.
        fileOrDirectory.delete();
    }

    public static boolean isExist(String dstFile) {
        File file = new File(dstFile);
        return file.exists();
    }

    public static void checkAndmkdirs(String dstFilePath) {
        File dir = new File(dstFilePath);
        // mkdirs also creates missing parent directories; an existing path, even a plain file, is
        // left as is.
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static void copy(File file, String dst) {
        File dstFile = new File(dst);
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(file);
            // FileOutputStream truncates an existing destination before writing.
            fos = new FileOutputStream(dstFile);

            byte[] buff = new byte[1024 * 10];
            int len;
            // Copies in 10 KB chunks until read returns -1 at end of file.
            while ((len = fis.read(buff)) > 0) {
                fos.write(buff, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output be closed.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
