/*
 * Writes and reads objects with Java's built-in object serialization, either to a file path or
 * from a raw Android resource. Every method catches its own exceptions and only logs them, so a
 * failed write leaves no sign for the caller and a failed read returns null.
 */
package com.linecorp.selfiecon.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jp.quatenex.android.commons.lang.LogObject;

public class SelfieJsonSerializer {
	static final LogObject LOG = new LogObject("ycon");

	/**
	 * obj and everything it references must implement Serializable, or writeObject throws and the
	 * error is only logged; an existing file at filePath is overwritten, and its parent directory
	 * must already exist.
	 */
	public static void serialize(Object obj, String filePath) {
		File file = new File(filePath);

		FileOutputStream out = null;
		ObjectOutputStream oos = null;

		try {
			out = new FileOutputStream(file);
			oos = new ObjectOutputStream(out);
			oos.writeObject(obj);

			LOG.debug("serialize success:" + filePath);
		} catch (Exception e) {
			LOG.error(e);
		} finally {
			FileUtils.closeSafely(out);
			FileUtils.closeSafely(oos);
		}
	}

	/**
	 * Returns null when the file is missing, truncated or names a class that cannot be loaded,
	 * which callers cannot tell apart from a stored null; the result must be cast by the caller.
	 */
	public static Object deserialize(String filePath) {
		Object objResult = null;

		FileInputStream in = null;
		ObjectInputStream ois = null;

		try {
			in = new FileInputStream(filePath);
			ois = new ObjectInputStream(in);
			objResult = ois.readObject();

			LOG.debug("deserialize success:" + filePath);

		} catch (Exception e) {
			LOG.error(e);
		} finally {
			FileUtils.closeSafely(in);
			FileUtils.closeSafely(ois);
		}

		return objResult;
	}

	/**
	 * Same read path as the file overload, but the stream comes from the app's packaged raw
	 * resource resId; an invalid id throws inside the try, so null is returned.
	 */
	public static Object deserialize(final Context context, int resId) {
		LOG.debug("deserialize(rawResourceId):" + resId);

		Object obtObject = null;

		InputStream is = null;
		ObjectInputStream ois = null;

		try {
			is = context.getResources().openRawResource(resId);
			ois = new ObjectInputStream(is);
			obtObject = ois.readObject();
		} catch (Exception e) {
			LOG.error(e);
		} finally {
			FileUtils.closeSafely(ois);
		}
		return obtObject;
	}
}
