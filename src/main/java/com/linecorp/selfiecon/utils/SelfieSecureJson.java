/*
 * Stores objects as Gson JSON that is passed through SelfieCipher.encrypt before being written to
 * a file, and reverses those steps on read. The two deserialize overloads differ only in the
 * target type: a plain Class, or a reflect Type for generic targets. Read failures are logged and
 * turn into a null result.
 */
package com.linecorp.selfiecon.utils;

import com.google.gson.Gson;
import com.linecorp.selfiecon.infra.helper.SelfieCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Type;

import jp.quatenex.android.commons.lang.LogObject;

public class SelfieSecureJson {
	static final LogObject LOG = new LogObject("ycon");

	public static void serialize(Object obj, String filePath) {
		File file = new File(filePath);

		Gson gson = new Gson();

		// Gson and the cipher run before the try, so an exception from either reaches the caller
		// instead of being logged, and no file is created.
		String json = gson.toJson(obj);
		String enc = SelfieCipher.encrypt(json);

		FileOutputStream out = null;

		try {
			out = new FileOutputStream(file);
			// getBytes here and new String on read both use the platform default charset, so a
			// file must be read under the same default it was written with.
			out.write(enc.getBytes());

			LOG.debug("secureJson success:" + filePath);
		} catch (Exception e) {
			LOG.error(e);
		} finally {
			FileUtils.closeSafely(out);
		}
	}

	public static <T> T deserialize(String filePath, Class<T> type) {
		T result = null;

		FileInputStream in = null;

		File f = new File(filePath);
		// For a missing file length() is 0, giving an empty buffer; the FileInputStream
		// constructor then throws FileNotFoundException, which is caught, and null is returned.
		int fileSize = (int) f.length();

		byte[] buff = new byte[fileSize];

		try {
			in = new FileInputStream(filePath);
			in.read(buff);

			String enc = new String(buff);
			String json = SelfieCipher.decrypt(enc);

			Gson gson = new Gson();
			result = gson.fromJson(json, type);

			LOG.debug("deSecureJson success:" + filePath);
		} catch (Exception e) {
			LOG.error(e);
		} finally {
			FileUtils.closeSafely(in);
		}
		return result;
	}

	/**
	 * Use this overload for generic targets such as a List of some element type, whose Type cannot
	 * be written as a Class literal; the result is an unchecked cast to T.
	 */
	public static <T> T deserialize(String filePath, Type type) {
		T result = null;

		FileInputStream in = null;

		File f = new File(filePath);
		int fileSize = (int) f.length();

		byte[] buff = new byte[fileSize];

		try {
			in = new FileInputStream(filePath);
			in.read(buff);

			String enc = new String(buff);
			String json = SelfieCipher.decrypt(enc);

			Gson gson = new Gson();
			result = gson.fromJson(json, type);

			LOG.debug("deSecureJson success:" + filePath);
		} catch (Exception e) {
			LOG.error(e);
		} finally {
			FileUtils.closeSafely(in);
		}
		return result;
	}
}
