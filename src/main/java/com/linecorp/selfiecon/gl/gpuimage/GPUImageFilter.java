package com.linecorp.selfiecon.gl.gpuimage;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * One shader pass: draws a texture over a quad with its program. init, onDraw and destroy run on
 * the GL thread; work queued with runOnDraw from any thread runs at the start of the next onDraw.
 */
public class GPUImageFilter {
    /**
     * Passes the position through and hands the texture coordinate to the fragment shader.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    private final LinkedList<Runnable> runOnDraw = new LinkedList<Runnable>();
    private final String vertexShader;
    private final String fragmentShader;

    protected int mGLProgId;
    protected int mGLAttribPosition;
    protected int mGLUniformTexture;
    protected int mGLAttribTextureCoordinate;

    private int outputWidth;
    private int outputHeight;
    private boolean isInitialized;

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public final void init() {
        onInit();
        isInitialized = true;
    }

    /**
     * Builds the program and looks up the attributes and the inputImageTexture sampler.
     * Subclasses call this first, then look up their own uniforms.
     */
    public void onInit() {
        mGLProgId = OpenGlUtils.loadProgram(vertexShader, fragmentShader);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
    }

    public final void destroy() {
        isInitialized = false;
        GLES20.glDeleteProgram(mGLProgId);
        onDestroy();
    }

    public void onDestroy() {
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * Draws srcTextureId over the 4-vertex strip into the bound framebuffer. Returns 0, or -1 when
     * the filter is not initialized and nothing was drawn.
     */
    public int onDraw(final int srcTextureId, final FloatBuffer vertexCoordinate, final FloatBuffer textureCoordinate) {
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        if (!isInitialized) {
            return -1;
        }

        ((Buffer) vertexCoordinate).position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, vertexCoordinate);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        ((Buffer) textureCoordinate).position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureCoordinate);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTextureId);
        GLES20.glUniform1i(mGLUniformTexture, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return 0;
    }

    protected void runPendingOnDrawTasks() {
        synchronized (runOnDraw) {
            while (!runOnDraw.isEmpty()) {
                runOnDraw.removeFirst().run();
            }
        }
    }

    protected void runOnDraw(final Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getProgram() {
        return mGLProgId;
    }
}
