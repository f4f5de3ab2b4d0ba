/*
 * Saves intermediate bitmaps as JPEG files under a "trace" folder on external storage for
 * debugging, and does nothing unless the static debug switch was on when the tracer was built.
 * Each constructor picks one output directory per instance and puts a .nomedia file in it so the
 * media scanner skips the images. The directory is named either by a timestamp to the second or by
 * the four transform values. The trace methods then build file names from a per-instance counter
 * and hand the bitmap to save.
 */
package com.linecorp.lineselfie.android.helper;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TestBitmapTracer {
    
    static final String OUTPUT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/trace";
    static final String NO_MEDIA = ".nomedia";
    
    /**
     * Shared by all instances and read both at construction and at each trace call, so call
     * setDebugEnabled before creating a tracer.
     */
    private static boolean debugEnabled = false;
    
    File dir;
    private int traceCount = 0;
    
    /**
     * 1回のインスタンス参照内での連番をつけて保存する場合はこのコンストラクタを使う
     */
    public TestBitmapTracer() {
        if(debugEnabled) {
            // Second resolution means two tracers created within the same second write into the
            // same folder.
            SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");
            dir = new File(OUTPUT_DIR + "/" + sdf.format(new Date()));
            dir.mkdirs();
            try {
                new File(dir, NO_MEDIA).createNewFile();
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * 連番ではなくパラメータの中身でかき分けしたい場合はこのコンストラクタを使う
     */
    public TestBitmapTracer(float zoom, float zoomX, float zoomY, float degree) {
        if(debugEnabled) {
            // The floats are joined as Java prints them, e.g. zoom 1.5, zoomX 0, zoomY 0, degree
            // 90 gives the folder "1.5_0.0_0.0_90.0", so equal parameters reuse one folder.
            dir = new File(OUTPUT_DIR + "/" + zoom + "_" + zoomX + "_" + zoomY + "_" + degree);
            dir.mkdirs();
            try {
                new File(dir, NO_MEDIA).createNewFile();
            } catch (IOException e) {
            }
        }
    }
    
    public static void setDebugEnabled(boolean b) {
        debugEnabled = b;
    }
    
    public void traceBitmap(Bitmap bitmap) {
        // Pre-increments, so the first unnamed trace is written as trace_1_1.jpg and the second as
        // trace_2_2.jpg.
        traceBitmap(Integer.toString(++traceCount), bitmap);
    }

    public void incrementTraceCount() {
        ++traceCount;
    }
    
    public void traceBitmap(String traceName, Bitmap bitmap) {
        if(debugEnabled) {
            // The named overload does not advance the counter: after two unnamed traces,
            // traceBitmap("crop", b) writes trace_2_crop.jpg, and incrementTraceCount lets a
            // caller move to a new number without saving.
            String fileName = String.format("trace_%d_%s.jpg", traceCount, traceName);
            save(bitmap, fileName, Bitmap.CompressFormat.JPEG, 95);
        }
    }
    
    /**
     * Any exception while writing is swallowed, and the stream is closed in finally whether or not
     * compression succeeded.
     */
    private void save(Bitmap bitmap, String fileName, Bitmap.CompressFormat compressFormat, int compressRate) {
        File file = new File(dir, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(compressFormat, compressRate, fos);
            fos.flush();
        } catch (Exception e) {
            // 失敗しても無視する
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
