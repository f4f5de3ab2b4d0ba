/*
 * Writes debug snapshots of bitmaps to files when the static debug switch is on, and does nothing
 * otherwise. Each instance gets its own directory under the external storage trace folder, named
 * after the instance's creation time. Files are numbered by a counter that callers advance.
 */
package com.linecorp.lineselfie.android.helper;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BitmapTracer {
	private static boolean debugEnabled = false;
	static final String OUTPUT_DIR = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/trace";
	static final String NO_MEDIA = ".nomedia";

	public static void setDebugEnabled(boolean debugEnabled) {
		BitmapTracer.debugEnabled = debugEnabled;
	}

	File dir;
	private int traceCount = 0;

	/**
	 * The directory is created only if debugging is on at construction. The empty .nomedia file
	 * tells the Android media scanner to skip the directory.
	 */
	public BitmapTracer() {
		if (debugEnabled) {
			SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");
			String dirName = sdf.format(new Date());
			dir = new File(OUTPUT_DIR + "/" + dirName);
			dir.mkdirs();
			try {
				new File(dir, NO_MEDIA).createNewFile();
			} catch (IOException e) {
			}
		}
	}

	public void traceBitmap(Bitmap bitmap) {
		// Pre-increments the counter, so the first call writes trace_1_1.jpg. The named overloads
		// reuse the current count without advancing it.
		traceBitmap(Integer.toString(++traceCount), bitmap);
	}
	
	public void incrementTraceCount() {
		traceCount++;
	}

	public void traceBitmap(String postfix, Bitmap bitmap) {
		if (debugEnabled) {
			String fileName = String.format("trace_%d_%s.jpg", traceCount,
					postfix);
			save(bitmap, fileName, Bitmap.CompressFormat.JPEG, 95);
		}
	}

	public void traceBitmapToPNG(String postfix, Bitmap bitmap) {
		if (debugEnabled) {
			String fileName = String.format("trace_%d_%s.png", traceCount,
					postfix);
			save(bitmap, fileName, Bitmap.CompressFormat.PNG, 100);
		}
	}

	private void save(Bitmap bitmap, String fileName,
			Bitmap.CompressFormat compressFormat, int compressRate) {
		File outputFile = new File(dir, fileName);

		FileOutputStream fos = null;
		// Write errors are ignored, so a failed snapshot never reaches the caller.
		try {
			fos = new FileOutputStream(outputFile);
			bitmap.compress(compressFormat, compressRate, fos);

			fos.flush();
		} catch (Exception e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
