/*
 * Static file-system helpers that never throw checked exceptions: I/O failures are logged as
 * warnings on the infra logger, and the results of delete and mkdirs are ignored, so a caller that
 * must know the outcome checks the disk itself. Deleting and sizing walk the tree depth first.
 */
package com.linecorp.selfiecon.utils;

import com.linecorp.selfiecon.infra.LogTag;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class FileUtils {

    private static final LogObject LOG = LogTag.LOG_INFRA;

    public static void deleteRecursively(String fileOrDirectoryPath) {
        deleteRecursively(new File(fileOrDirectoryPath));
    }

    /**
     * Children go first because File.delete fails on a non-empty directory. A missing path does
     * nothing.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (AppConfig.isDebug()) {
            LOG.info("FileUtils.deleteRecursively " + fileOrDirectory.getAbsolutePath());
        }
        if (fileOrDirectory.isDirectory()) {
            File[] nestedFiles = fileOrDirectory.listFiles();
            // listFiles gives null when the directory can't be read; the children are then skipped
            // and the delete below fails quietly on the non-empty directory.
            if (nestedFiles != null) {
                for (File child : nestedFiles) {
                    deleteRecursively(child);
                }
            }
        }
        // The boolean result is ignored, so a failed delete goes unreported.
        fileOrDirectory.delete();
    }

    public static boolean isExist(String filePath) {
        return new File(filePath).exists();
    }

    public static void checkAndmkdirs(String dirPath) {
        File dir = new File(dirPath);
        // exists is also true for a plain file, which is then left as it is; mkdirs creates any
        // missing parents too.
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Overwrites dst; its parent directory must exist. Errors are logged only.
     */
    public static void copy(File src, String dst) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buff = new byte[1024 * 10];
            int len;
            // The loop ends when read returns -1 at the end of the file.
            while ((len = in.read(buff)) > 0) {
                out.write(buff, 0, len);
            }
        } catch (IOException e) {
            // dst may be left partly written.
            LOG.warn(e);
        } finally {
            // Both streams are closed whether or not the copy failed; one never opened is still
            // null and closeSafely skips it.
            closeSafely(in);
            closeSafely(out);
        }
    }

    /**
     * Moves srcDir/fileName to dstDir/fileName, keeping the name.
     */
    public static void moveFile(String srcDir, String fileName, String dstDir) {
        File src = new File(srcDir, fileName);
        File dst = new File(dstDir, fileName);
        // renameTo does not copy data, so a move to another file system fails; the failure is only
        // logged and the file stays in srcDir.
        if (!src.renameTo(dst)) {
            LOG.warn("moveFile failed: " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());
        }
    }

    /**
     * The size of a file, or the summed size of every file under a directory.
     */
    public static long getTotalLength(File fileOrDirectory) {
        if (!fileOrDirectory.isDirectory()) {
            // A missing path has length 0, so it adds nothing.
            return fileOrDirectory.length();
        }
        long total = 0;
        File[] nestedFiles = fileOrDirectory.listFiles();
        if (nestedFiles != null) {
            for (File child : nestedFiles) {
                // Directory entries add nothing themselves; a folder with a 100-byte file and a
                // subfolder holding a 50-byte file gives 150.
                total += getTotalLength(child);
            }
        }
        return total;
    }

    public static void closeSafely(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LOG.warn(e);
        }
    }
}
