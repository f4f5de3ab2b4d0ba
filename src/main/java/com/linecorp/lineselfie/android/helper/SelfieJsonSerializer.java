/*
 * Saves and restores objects with Java object serialization, to a file path or from a raw
 * resource. Every method catches any exception and only logs it. serialize then reports nothing to
 * the caller. Both deserialize methods return null, so callers must check for null and cast the
 * result to the type they expect.
 */
package com.linecorp.lineselfie.android.helper;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jp.quatenex.android.commons.lang.LogObject;

public class SelfieJsonSerializer {

    final static LogObject LOG = new LogObject("line-selfie");

    public static void serialize(Object object, String file) {
        LOG.debug("serialize:" + file);
        File serializedFile = new File(file);
        ObjectOutputStream out;
        try {
            // FileOutputStream creates the file or empties an existing one before writing.
            FileOutputStream fileOut = new FileOutputStream(serializedFile);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(object);
            out.close();
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    public static Object deserialize(String file) {
        LOG.debug("deserialize:" + file);
        Object object = null;
        ObjectInputStream in = null;
        try {
            FileInputStream fileInput = new FileInputStream(file);
            in = new ObjectInputStream(fileInput);
            // readObject needs the stored classes on the classpath with matching serial version
            // ids; otherwise it throws, and null is returned.
            object = in.readObject();

        } catch (Exception e) {
            LOG.error(e);
        } finally {
            // Closing the ObjectInputStream also closes the stream it wraps; an error while
            // closing is ignored because the object has already been read.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return object;
    }

    public static Object deserialize(Context context, int resourceId) {
        LOG.debug("deserialize(rawResourceId):" + resourceId);
        Object object = null;
        ObjectInputStream in = null;
        try {
            // A missing resource id throws, which is caught and gives null.
            InputStream inputStream = context.getResources().openRawResource(
                    resourceId);
            in = new ObjectInputStream(inputStream);
            object = in.readObject();
        } catch (Exception e) {
            LOG.error(e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return object;
    }

}
