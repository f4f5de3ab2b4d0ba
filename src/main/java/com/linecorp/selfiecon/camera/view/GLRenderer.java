package com.linecorp.selfiecon.camera.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.SelfieApplication;
import com.linecorp.selfiecon.camera.controller.CameraController;
import com.linecorp.selfiecon.camera.controller.camerasub.HardwareCameraController;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.camera.model.PictureSize;
import com.linecorp.selfiecon.common.graphics.Size;
import com.linecorp.selfiecon.gl.gpuimage.GPUImageFilter;
import com.linecorp.selfiecon.gl.oasis.FilterOasisGroup;
import com.linecorp.selfiecon.gl.oasis.FilterOasisParam;
import com.linecorp.selfiecon.gl.oasis.filter.FilterOasisHexFilter;
import com.linecorp.selfiecon.gl.oasis.filter.FilterOasisInnerVignetteFilter;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.linecorp.selfiecon.utils.concurrent.HandySerialAsyncTaskEx;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Shows the camera preview through the selected filter, and makes the filtered bitmaps of shots
 * and gallery pictures.
 * <p>
 * The preview runs on the GL thread: the camera fills a SurfaceTexture, and each frame is drawn
 * through the filter's GL passes. Bitmaps never wait for the GL thread: a shot is the last preview
 * frame the camera delivered, and bitmaps go through the same filters worked out on the CPU, so
 * they come back whether or not the surface ever drew a frame.
 */
public class GLRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback {
    private static final LogObject LOG = LogTag.LOG_CAMERA;

    public interface OnAppliedFilter {
        void onAppliedFilter(Bitmap filterAppliedBitmap);
    }

    public interface OnTakePicture {
        void onTakePicture(Bitmap bitmap);
    }

    /**
     * The camera filters by filter id; id 0 leaves the picture as it is.
     */
    public enum Filter {
        NONE {
            @Override
            GPUImageFilter newGLFilter() {
                return null;
            }

            @Override
            Bitmap apply(Bitmap picture) {
                return picture;
            }
        },
        INNER_VIGNETTE1 {
            @Override
            GPUImageFilter newGLFilter() {
                return new FilterOasisInnerVignetteFilter(FilterOasisParam.collageRect, R.drawable.inner_vignette1);
            }

            @Override
            Bitmap apply(Bitmap picture) {
                return applyInnerVignette(picture, R.drawable.inner_vignette1);
            }
        },
        INNER_VIGNETTE2 {
            @Override
            GPUImageFilter newGLFilter() {
                return new FilterOasisInnerVignetteFilter(FilterOasisParam.collageRect, R.drawable.inner_vignette2);
            }

            @Override
            Bitmap apply(Bitmap picture) {
                return applyInnerVignette(picture, R.drawable.inner_vignette2);
            }
        },
        HEX {
            @Override
            GPUImageFilter newGLFilter() {
                return new FilterOasisHexFilter();
            }

            @Override
            Bitmap apply(Bitmap picture) {
                return applyHex(picture);
            }
        };

        /**
         * The GL pass drawn after the camera input, or null for none. Called on the GL thread.
         */
        abstract GPUImageFilter newGLFilter();

        /**
         * The same filter on a bitmap; returns a new bitmap, or the picture itself for NONE.
         */
        abstract Bitmap apply(Bitmap picture);
    }

    public static final Filter[] FILTERS = Filter.values();

    /**
     * A full-screen strip, left-bottom, right-bottom, left-top, right-top, and the texture
     * coordinates that show a GL texture the right way up on it.
     */
    private static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    private static final float[] TEXTURE_COORDINATES = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    private final GLSurfaceView surfaceView;
    private final CameraModel model;
    private CameraController controller;

    private final FloatBuffer cubeBuffer;
    private final FloatBuffer textureBuffer;
    private final float[] textureTransform = new float[16];

    // GL thread state
    private volatile SurfaceTexture surfaceTexture;
    private int cameraTextureId;
    private CameraInputFilter cameraInputFilter;
    private FilterOasisGroup filterGroup;
    private int drawnFilterId = -1;
    private int outputWidth;
    private int outputHeight;

    private volatile int filterId;

    /**
     * The last NV21 preview frame and its size, replaced by every frame the camera delivers.
     */
    private final Object frameLock = new Object();
    private byte[] lastFrame;
    private PictureSize frameSize;

    public GLRenderer(GLSurfaceView surfaceView, CameraModel model) {
        this.surfaceView = surfaceView;
        this.model = model;
        cubeBuffer = toFloatBuffer(CUBE);
        textureBuffer = toFloatBuffer(TEXTURE_COORDINATES);
    }

    public void setController(CameraController controller) {
        this.controller = controller;
    }

    /**
     * Selects the filter the preview is drawn with, and that shots get.
     */
    public void setFilter(int filterId) {
        this.filterId = filterId;
        surfaceView.requestRender();
    }

    /**
     * For a camera that has just opened with the given preview size: hands it the preview texture
     * if the surface has made one (otherwise onSurfaceCreated does), and takes its preview frames.
     * Both are queued on the camera's serial executor, so they run after the open and before a
     * preview start queued after this call.
     */
    public void onCameraOpened(PictureSize previewSize) {
        synchronized (frameLock) {
            lastFrame = null;
            frameSize = previewSize;
        }
        if (surfaceTexture != null) {
            controller.setPreviewTexture(surfaceTexture);
        }
        new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                synchronized (HardwareCameraController.sync) {
                    if (HardwareCameraController.camera != null) {
                        HardwareCameraController.camera.setPreviewCallback(GLRenderer.this);
                    }
                }
                return true;
            }

            @Override
            public void onResult(boolean success, Exception exception) {
                if (exception != null) {
                    LOG.warn(exception);
                }
            }
        }).executeSingleThreaded();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (frameLock) {
            lastFrame = data;
        }
    }

    /**
     * Turns the last preview frame into an upright bitmap, as the preview shows it (mirrored for
     * the front camera), with the current filter, on a background thread. The callback runs on the
     * main thread; it gets null if the camera delivered no frame or the conversion failed.
     */
    public void takePicture(final OnTakePicture onTakePicture) {
        final byte[] frame;
        final PictureSize size;
        synchronized (frameLock) {
            frame = lastFrame;
            size = frameSize;
        }
        // Read now: the camera is being released, but the model keeps its last orientation.
        final int displayOrientation = model.getDisplayOrientation();
        final boolean facingFront = model.isFacingFront();
        final Filter filter = FILTERS[filterId];

        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            Bitmap picture;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                if (frame == null) {
                    LOG.warn("GLRenderer.takePicture : the camera delivered no preview frame");
                    return false;
                }
                Bitmap frameBitmap = nv21ToBitmap(frame, size.width, size.height);
                picture = filter.apply(toUpright(frameBitmap, displayOrientation, facingFront));
                return true;
            }

            @Override
            public void onResult(boolean success, Exception exception) {
                if (exception != null) {
                    LOG.error(exception);
                }
                onTakePicture.onTakePicture(picture);
            }
        }).execute();
    }

    /**
     * Runs the filter of the given id over the picture on a background thread. The callback runs
     * on the main thread; it gets null if filtering failed.
     */
    public void applyFilter(final Bitmap picture, int filterId, final OnAppliedFilter onAppliedFilter) {
        final Filter filter = FILTERS[filterId];

        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            Bitmap filtered;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                filtered = filter.apply(picture);
                return true;
            }

            @Override
            public void onResult(boolean success, Exception exception) {
                if (exception != null) {
                    LOG.error(exception);
                }
                onAppliedFilter.onAppliedFilter(filtered);
            }
        }).execute();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        cameraTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        final SurfaceTexture texture = new SurfaceTexture(cameraTextureId);
        texture.setOnFrameAvailableListener(this);
        surfaceTexture = texture;

        // A new context has none of the old programs; the next size change builds them again.
        filterGroup = null;
        drawnFilterId = -1;

        // A camera opened before the surface existed gets the texture now; with no camera open
        // the call does nothing.
        surfaceView.post(new Runnable() {
            @Override
            public void run() {
                if (controller != null) {
                    controller.setPreviewTexture(texture);
                }
            }
        });
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        outputWidth = width;
        outputHeight = height;
        GLES20.glViewport(0, 0, width, height);

        // The whole surface shows the picture.
        FilterOasisParam.screenDisplaySize = new Size(width, height);
        FilterOasisParam.collageRect = new Rect(0, 0, width, height);

        buildFilterGroup(filterId);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (surfaceTexture == null || outputWidth == 0) {
            return;
        }

        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(textureTransform);

        int currentFilterId = filterId;
        if (filterGroup == null || drawnFilterId != currentFilterId) {
            buildFilterGroup(currentFilterId);
        }
        cameraInputFilter.setTextureTransform(textureTransform);
        filterGroup.onDraw(cameraTextureId, cubeBuffer, textureBuffer);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        surfaceView.requestRender();
    }

    /**
     * The camera input, then the filter's own pass if it has one. Runs on the GL thread.
     */
    private void buildFilterGroup(int id) {
        if (filterGroup != null) {
            filterGroup.destroy();
        }

        cameraInputFilter = new CameraInputFilter();
        List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        filters.add(cameraInputFilter);
        GPUImageFilter filter = FILTERS[id].newGLFilter();
        if (filter != null) {
            filters.add(filter);
        }

        filterGroup = new FilterOasisGroup(filters);
        filterGroup.init();
        filterGroup.onOutputSizeChanged(outputWidth, outputHeight);
        if (filter instanceof FilterOasisHexFilter) {
            // Its viewport is this rect, which init leaves empty.
            ((FilterOasisHexFilter) filter).setScreenDisplayRect(new Rect(0, 0, outputWidth, outputHeight));
        }
        drawnFilterId = id;
    }

    /**
     * Draws the camera's external texture, through the SurfaceTexture's transform, which turns and
     * mirrors the frame as the camera's display orientation asks.
     */
    private static class CameraInputFilter extends GPUImageFilter {
        private static final String VERTEX_SHADER = "" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "uniform mat4 textureTransform;\n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n" +
                "}";

        private static final String FRAGMENT_SHADER = "" +
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}";

        private final float[] textureTransform = new float[16];
        private int textureTransformLocation;

        CameraInputFilter() {
            super(VERTEX_SHADER, FRAGMENT_SHADER);
            android.opengl.Matrix.setIdentityM(textureTransform, 0);
        }

        @Override
        public void onInit() {
            super.onInit();
            textureTransformLocation = GLES20.glGetUniformLocation(getProgram(), "textureTransform");
        }

        void setTextureTransform(float[] transform) {
            System.arraycopy(transform, 0, textureTransform, 0, 16);
        }

        @Override
        public int onDraw(final int srcTextureId, final FloatBuffer vertexCoordinate, final FloatBuffer textureCoordinate) {
            GLES20.glUseProgram(mGLProgId);
            runPendingOnDrawTasks();
            if (!isInitialized()) {
                return -1;
            }

            ((Buffer) vertexCoordinate).position(0);
            GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, vertexCoordinate);
            GLES20.glEnableVertexAttribArray(mGLAttribPosition);
            ((Buffer) textureCoordinate).position(0);
            GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureCoordinate);
            GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
            GLES20.glUniformMatrix4fv(textureTransformLocation, 1, false, textureTransform, 0);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, srcTextureId);
            GLES20.glUniform1i(mGLUniformTexture, 0);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            GLES20.glDisableVertexAttribArray(mGLAttribPosition);
            GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
            return 0;
        }
    }

    private static FloatBuffer toFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) buffer.put(values)).position(0);
        return buffer;
    }

    /**
     * NV21: width x height luma bytes, then one V,U pair per 2x2 block. Converted with the BT.601
     * full-range coefficients.
     */
    static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                int uvIndex = uvRow + (x & ~1);
                int v = (nv21[uvIndex] & 0xff) - 128;
                int u = (nv21[uvIndex + 1] & 0xff) - 128;

                int r = clamp(Math.round(luma + 1.402f * v));
                int g = clamp(Math.round(luma - 0.344136f * u - 0.714136f * v));
                int b = clamp(Math.round(luma + 1.772f * u));
                argb[y * width + x] = Color.rgb(r, g, b);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    /**
     * Turns a sensor frame the way the preview shows it: by the display orientation, against it
     * and then mirrored for the front camera.
     */
    static Bitmap toUpright(Bitmap frame, int displayOrientation, boolean facingFront) {
        Matrix matrix = new Matrix();
        if (facingFront) {
            matrix.postRotate(-displayOrientation);
            matrix.postScale(-1, 1);
        } else {
            matrix.postRotate(displayOrientation);
        }
        return Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
    }

    /**
     * The vignette texture of FilterOasisInnerVignetteFilter (the drawable's green channel at 64x64)
     * stretched over the picture and multiplied into it, as its blended GL pass does.
     */
    static Bitmap applyInnerVignette(Bitmap picture, int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap source = BitmapFactory.decodeResource(SelfieApplication.getContext().getResources(), resourceId, options);
        Bitmap scaled = FilterOasisInnerVignetteFilter.CreateScaledBitmap(source, 64, 64, false);

        int[] texels = new int[64 * 64];
        scaled.getPixels(texels, 0, 64, 0, 0, 64, 64);
        for (int i = 0; i < texels.length; i++) {
            int luminance = Color.green(texels[i]);
            texels[i] = Color.rgb(luminance, luminance, luminance);
        }
        Bitmap vignette = Bitmap.createBitmap(texels, 64, 64, Bitmap.Config.ARGB_8888);

        Bitmap result = picture.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        canvas.drawBitmap(vignette, null, new Rect(0, 0, result.getWidth(), result.getHeight()), paint);
        return result;
    }

    /**
     * FilterOasisHexFilter's shader run per pixel, with the face centre in the middle: hexagonal
     * cells on a virtual grid 640 high, 10 cells wide near the centre and growing with the
     * distance from it.
     */
    static Bitmap applyHex(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] source = new int[width * height];
        picture.getPixels(source, 0, width, 0, 0, width, height);
        int[] result = new int[width * height];

        float virtualWidth = 640f * width / height;
        float virtualHeight = 640f;
        float[] choice = new float[2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float s = (x + 0.5f) / width;
                float t = (y + 0.5f) / height;

                float weight = hexWeight(s, t);
                float scale = 50f * weight;
                hexColorCoordinate(s, t, virtualWidth, virtualHeight, scale, choice);

                // Cells whose neighbour above falls in another distance band are sampled at that
                // band's size, as the shader's second lookup does.
                float neighbourWeight = hexWeight(choice[0], choice[1] + scale / virtualWidth);
                if (neighbourWeight != weight) {
                    hexColorCoordinate(s, t, virtualWidth, virtualHeight, neighbourWeight * 50f, choice);
                }

                int sx = Math.min(width - 1, Math.max(0, (int) (choice[0] * width)));
                int sy = Math.min(height - 1, Math.max(0, (int) (choice[1] * height)));
                result[y * width + x] = source[sy * width + sx];
            }
        }
        return Bitmap.createBitmap(result, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Distance from the centre rounded down to a twelfth, never below 0.2.
     */
    private static float hexWeight(float s, float t) {
        float dx = s - 0.5f;
        float dy = t - 0.5f;
        float weight = (float) Math.floor(12f * (float) Math.sqrt(dx * dx + dy * dy)) / 12f;
        return weight < 0.2f ? 0.2f : weight;
    }

    /**
     * The centre of the hexagonal cell holding (s, t), in texture coordinates, into out.
     */
    private static void hexColorCoordinate(float s, float t, float virtualWidth, float virtualHeight, float scale,
                                           float[] out) {
        float texX = s * virtualWidth / scale;
        float texY = t * virtualHeight / scale;
        texY /= 0.866025404f;
        texX -= texY * 0.5f;

        float floorX = (float) Math.floor(texX);
        float floorY = (float) Math.floor(texY);
        float ceilX = (float) Math.ceil(texX);
        float ceilY = (float) Math.ceil(texY);

        float ax = ceilX;
        float ay = ceilY;
        if (texX + texY - floorX - floorY < 1.0f) {
            ax = floorX;
            ay = floorY;
        }
        float alen = barycentricDistance(texX, texY, ax, ay);
        float blen = barycentricDistance(texX, texY, ceilX, floorY);
        float clen = barycentricDistance(texX, texY, floorX, ceilY);

        float chosenX = ax;
        float chosenY = ay;
        if (alen > blen) {
            chosenX = ceilX;
            chosenY = floorY;
            alen = blen;
        }
        if (alen > clen) {
            chosenX = floorX;
            chosenY = ceilY;
        }

        chosenX += chosenY * 0.5f;
        chosenY *= 0.866025404f;
        out[0] = chosenX * scale / virtualWidth;
        out[1] = chosenY * scale / virtualHeight;
    }

    private static float barycentricDistance(float x, float y, float px, float py) {
        float dx = x - px;
        float dy = y - py;
        float dz = (1f - x - y) - (1f - px - py);
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
