/*
 * Wraps one pass-through filter in a FilterOasisGroup so that an incoming texture is drawn
 * unchanged to the full output size. The group is built from the list that initFilter returns.
 * mFilter keeps a typed reference to the first and only child, and setTextureTransformMatrix
 * forwards to it. The child takes its texture coordinates from its own buffer, which the caller
 * can replace, and not from the coordinates that onDraw is given.
 */
package com.linecorp.selfiecon.gl.oasis.filter;

import android.opengl.GLES20;

import com.linecorp.selfiecon.gl.gpuimage.GPUImageFilter;
import com.linecorp.selfiecon.gl.oasis.FilterOasisGroup;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * FilterOasisGroup 을 상속받는다. Oasis library 에서의 이미지 입력을 처리함.
 */
public class FilterOasisImageInputFilter extends FilterOasisGroup {
    public FilterOasisImageInputFilter() {
        // initFilter is static because it has to run inside the super(...) call, before any
        // instance field exists.
        super(initFilter());
    }

    /**
     * Field initializers run after the super constructor returns, so mFilters is already filled
     * here. Index 0 is the SurfaceTextureInputFilter that initFilter created.
     */
    SurfaceTextureInputFilter mFilter = ((SurfaceTextureInputFilter)mFilters.get(0));

    /**
     * 필터들을 리스트로 만들어 돌려준다.
     */
    public static ArrayList<GPUImageFilter> initFilter() {
        ArrayList<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        filters.add(new SurfaceTextureInputFilter());
        return filters;
    }

    /**
     * Oasis library 의 이미지 입력을 그대로 받아 뿌려준다. 마치 NO filter 처럼 바로 Texture 를 그대로 뿌려줌.
     *
     * 마치 passThrough 같은 역할을 해주게 된다.
     * -> 실제  화면에 처리된 후 그려질 buffer 에 그림을 뿌려주는 역할
     *
     */
    static class SurfaceTextureInputFilter extends GPUImageFilter {
        private FloatBuffer mTextureTransformMatrix;

        public SurfaceTextureInputFilter() {
            super(NO_FILTER_VERTEX_SHADER,
                    "varying highp vec2 textureCoordinate;\n" +
                    " \n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "}");
        }

        @Override
        public void onInit() {
            super.onInit();

            // Default coordinates: v is 1 on the first two strip vertices and 0 on the last two.
            float textureTransform[] = {
                    0.0f, 1.0f, // 0
                    1.0f, 1.0f, // 1
                    0.0f, 0.0f, // 2
                    1.0f, 0.0f, // 3
            };

            mTextureTransformMatrix = ByteBuffer.allocateDirect(textureTransform.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) mTextureTransformMatrix.put(textureTransform)).position(0);
        }

        /**
         * The values are used directly as per-vertex texture coordinates (x, y pairs), so at least
         * eight floats are needed for the four-vertex draw. onInit replaces any values set before
         * it runs.
         */
        public void setTextureTransformMatrix(float[] mtx) {
            mTextureTransformMatrix = ByteBuffer.allocateDirect(mtx.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) mTextureTransformMatrix.put(mtx)).position(0);
        }

        @Override
        public int onDraw(final int srcTextureId, final FloatBuffer vertexCoordinate, final FloatBuffer textureCoordinate) {
            int status = 0;

            // Covers the whole output, unlike the other filters here that set their own viewport.
            GLES20.glViewport(0, 0, getOutputWidth(), getOutputHeight());

            GLES20.glUseProgram(mGLProgId);
            runPendingOnDrawTasks();

            if (!isInitialized()) {
                status = -1;
            } else {
                ((Buffer) vertexCoordinate).position(0);
                GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, vertexCoordinate);
                GLES20.glEnableVertexAttribArray(mGLAttribPosition);

                ((Buffer) textureCoordinate).position(0);
                // The textureCoordinate argument is rewound but not used; the attribute reads
                // mTextureTransformMatrix.
                GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, mTextureTransformMatrix);
                GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTextureId);
                GLES20.glUniform1i(mGLUniformTexture, 0);

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

                GLES20.glDisableVertexAttribArray(mGLAttribPosition);
                GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }

            return status;
        }
    }

    /**
     * Passes the array on to the single child filter.
     */
    public void setTextureTransformMatrix(float[] textureTransformMatrix) {
        mFilter.setTextureTransformMatrix(textureTransformMatrix);
    }
}
