package com.linecorp.selfiecon.gl.oasis;

import android.opengl.GLES20;

import com.linecorp.selfiecon.gl.gpuimage.GPUImageFilter;

import java.nio.FloatBuffer;
import java.util.List;

/**
 * Runs its filters one after another: each draws into an offscreen texture that the next one
 * reads, and the last draws into the framebuffer that was bound when the group was drawn.
 */
public class FilterOasisGroup extends GPUImageFilter {

    protected List<GPUImageFilter> mFilters;

    /**
     * One framebuffer and texture per filter but the last.
     */
    private int[] frameBuffers;
    private int[] frameBufferTextures;

    public FilterOasisGroup(List<GPUImageFilter> filters) {
        super(NO_FILTER_VERTEX_SHADER, null);
        mFilters = filters;
    }

    /**
     * The group has no program of its own; it only initializes its filters.
     */
    @Override
    public void onInit() {
        for (GPUImageFilter filter : mFilters) {
            filter.init();
        }
    }

    @Override
    public void onDestroy() {
        destroyFrameBuffers();
        for (GPUImageFilter filter : mFilters) {
            filter.destroy();
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        for (GPUImageFilter filter : mFilters) {
            filter.onOutputSizeChanged(width, height);
        }

        destroyFrameBuffers();
        int count = mFilters.size() - 1;
        frameBuffers = new int[count];
        frameBufferTextures = new int[count];
        for (int i = 0; i < count; i++) {
            GLES20.glGenFramebuffers(1, frameBuffers, i);
            GLES20.glGenTextures(1, frameBufferTextures, i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTextures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                    frameBufferTextures[i], 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    /**
     * Every filter gets the same vertex and texture coordinates; offscreen textures come out the
     * right way up, so the coordinates that suit the input suit them too. Returns -1 if any filter
     * drew nothing.
     */
    @Override
    public int onDraw(final int srcTextureId, final FloatBuffer vertexCoordinate, final FloatBuffer textureCoordinate) {
        runPendingOnDrawTasks();
        if (!isInitialized() || frameBuffers == null) {
            return -1;
        }

        int[] boundFrameBuffer = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, boundFrameBuffer, 0);

        int status = 0;
        int inputTextureId = srcTextureId;
        int last = mFilters.size() - 1;
        for (int i = 0; i <= last; i++) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, i < last ? frameBuffers[i] : boundFrameBuffer[0]);
            GLES20.glViewport(0, 0, getOutputWidth(), getOutputHeight());
            if (i < last) {
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }

            if (mFilters.get(i).onDraw(inputTextureId, vertexCoordinate, textureCoordinate) != 0) {
                status = -1;
            }

            if (i < last) {
                inputTextureId = frameBufferTextures[i];
            }
        }
        return status;
    }

    private void destroyFrameBuffers() {
        if (frameBuffers != null) {
            GLES20.glDeleteTextures(frameBufferTextures.length, frameBufferTextures, 0);
            GLES20.glDeleteFramebuffers(frameBuffers.length, frameBuffers, 0);
            frameBuffers = null;
            frameBufferTextures = null;
        }
    }
}
