/*
 * Draws the input texture as a pass-through and then multiplies a greyscale vignette image over a
 * centred quad. The quad's size comes from FilterOasisParam.collageRect relative to
 * FilterOasisParam.screenDisplaySize. The vignette image is decoded from a drawable resource on
 * the GL thread through runOnDraw. It is reduced to 64x64 and its green channel is uploaded as a
 * luminance texture. onDraw re-reads collageRect on every frame, and adjustVignetteRegion rebuilds
 * the quad's vertex buffer only when the region has changed. Until the texture id is set, onDraw
 * draws only the input.
 */
package com.linecorp.selfiecon.gl.oasis.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.linecorp.selfiecon.SelfieApplication;
import com.linecorp.selfiecon.gl.gpuimage.GPUImageFilter;
import com.linecorp.selfiecon.gl.gpuimage.OpenGlUtils;
import com.linecorp.selfiecon.gl.oasis.FilterOasisParam;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Border 를 처리함.
 * Border region 의 Texture 를 따로 관리하여 그 부분만 갱신시켜주면서 처리가 되도록 한다.
 */
public class FilterOasisInnerVignetteFilter extends GPUImageFilter {

    @SuppressWarnings("unused")
    private static final String TAG = "FilterOasisInnerVignetteFilter";

    /**
     * Border region 의 정점을 나타낸다.
     */
    private float[] vignetteAreaVertices;

    /**
     * Border region 의 정점 버퍼이다.
     */
    private FloatBuffer vignetteAreaVertexBuffer;

    /**
     * Border region rect 이다.
     */
    private Rect mVignetteRegion = new Rect(0, 0, 0, 0);

    /**
     * actual resource texture.
     */
    private int vignetteTextureId;

    /**
     * The vertex array holds four x, y pairs. The region quad is built now, while the texture
     * upload only runs later, at the next draw.
     */
    public FilterOasisInnerVignetteFilter(Rect region, int resourceId) {
        super(NO_FILTER_VERTEX_SHADER,
                "varying highp vec2 textureCoordinate;\n" +
                " \n" +
                "uniform sampler2D inputImageTexture;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}");

        vignetteAreaVertices = new float[8];
        vignetteTextureId = -1;

        setVignetteRegion(region);
        setVignetteTexture(resourceId);
    }

    @Override
    public void onInit() {
        super.onInit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the id to -1 so that a later setVignetteTexture call will schedule a new load.
        GLES20.glDeleteTextures(1, new int[]{vignetteTextureId}, 0);
        vignetteTextureId = -1;
    }

    /**
     * Border 를 포함한 Draw process 를 진행함.
     * NO filter 처럼 Inputtexture 가 뿌려지고, Border 부분이 그만큼의 Texture 로 렌더링이 된다.
     */
    @Override
    public int onDraw(final int srcTextureId, final FloatBuffer vertexBuffer,
            final FloatBuffer textureBuffer) {
        int status = 0;

        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();

        if (!isInitialized()) {
            status = -1;
        } else {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTextureId);
            GLES20.glUniform1i(mGLUniformTexture, 0);

            ((Buffer) vertexBuffer).position(0);
            GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(mGLAttribPosition);

            ((Buffer) textureBuffer).position(0);
            GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

            // No vignette texture yet: a single plain draw of the input.
            if (vignetteTextureId == -1) {
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            } else {
                // collageRect replaces the region given to the constructor. The vertex buffer is
                // rebuilt only when the rect differs from the stored one.
                setVignetteRegion(FilterOasisParam.collageRect);

                GLES20.glEnable(GLES20.GL_BLEND);
                // ONE, ZERO writes the input as it is, the same as drawing with blending off.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

                // DST_COLOR, ZERO multiplies the new colour by what is already in the framebuffer.
                // A luminance texel samples as (L, L, L, 1), so a texel of 255 keeps the pixel and
                // about 128 halves it.
                GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, vignetteTextureId);
                ((Buffer) vignetteAreaVertexBuffer).position(0);
                // The second pass uses the region quad with the same texture coordinates, so the
                // whole 64x64 vignette stretches over that quad.
                GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, vignetteAreaVertexBuffer);
                GLES20.glEnableVertexAttribArray(mGLAttribPosition);

                ((Buffer) textureBuffer).position(0);
                GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
                GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

                GLES20.glDisable(GLES20.GL_BLEND);
            }

            GLES20.glDisableVertexAttribArray(mGLAttribPosition);
            GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        }

        return status;
    }

    public void setVignetteRegion(Rect region) {
        // Rect.equals compares the four edges. mVignetteRegion starts at (0, 0, 0, 0), so an empty
        // region leaves vignetteAreaVertexBuffer unbuilt, because only adjustVignetteRegion builds
        // it.
        if (!mVignetteRegion.equals(region)) {
            adjustVignetteRegion(region);
        }
    }

    /**
     * Draws src through a scaling matrix onto a new bitmap of the target size with the same
     * config. The filter flag chooses smoothed sampling; false gives nearest-pixel sampling.
     */
    public static Bitmap CreateScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter) {
        Matrix m = new Matrix();
        m.setScale((float) dstWidth / (float) src.getWidth(), (float) dstHeight / (float) src.getHeight());

        Bitmap result = Bitmap.createBitmap(dstWidth, dstHeight, src.getConfig());
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setFilterBitmap(filter);
        canvas.drawBitmap(src, m, paint);
        return result;
    }

    /**
     * Texture resource 를 생성한다. <br>
     * @param resourceId 입력은 Drawable resource ID 를 통해서 받으며, 이를 실제 Bitmap 으로 decode 한다. <br>
     */
    public void setVignetteTexture(final int resourceId) {
        // Schedules a load only while no texture exists. The work runs inside
        // runPendingOnDrawTasks during the next onDraw, where a GL context is current.
        if (vignetteTextureId == -1) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDither = true;
                    options.inScaled = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    options.inPurgeable = true;
                    Bitmap bitmap = BitmapFactory.decodeResource(SelfieApplication.getContext().getResources(), resourceId, options);
                    // Each decoded image becomes 64x64, whatever its original size.
                    bitmap = CreateScaledBitmap(bitmap, 64,64, false);

                    // One byte per pixel, 4096 bytes for 64x64. It is filled row by row from the
                    // top row, taking only the green channel.
                    ByteBuffer buffer = ByteBuffer.allocate(bitmap.getHeight() * bitmap.getWidth());

                    for (int i = 0; i < bitmap.getHeight(); ++i) {
                        for (int j = 0; j < bitmap.getWidth(); ++j) {
                            buffer.put((byte)Color.green(bitmap.getPixel(j, i)));
                        }
                    }

                    ((Buffer) buffer).position(0);

                    // GL_LUMINANCE matches the single byte per pixel. The current id, still -1 at
                    // this point, is passed along.
                    vignetteTextureId = OpenGlUtils.loadTexture(
                            buffer, bitmap.getWidth(), bitmap.getHeight(), GLES20.GL_LUMINANCE, vignetteTextureId);
                }
            });
        }
    }

    private RectF getNormalizeRegion(Rect region) {
        // Converts pixel edges to fractions of the display. On a 1080-wide display, left 135 and
        // right 945 become 0.125 and 0.875.
        return new RectF((float) region.left / FilterOasisParam.screenDisplaySize.width,
                (float) region.top / FilterOasisParam.screenDisplaySize.height,
                (float) region.right / FilterOasisParam.screenDisplaySize.width,
                (float) region.bottom / FilterOasisParam.screenDisplaySize.height);

    }

    /**
     * Border 의 정점을 조정해준다.
     */
    public void adjustVignetteRegion(Rect region) {
        // normalize
        RectF mRectF = getNormalizeRegion(region);

        // vertices[8] - x,y * 4
        if (mRectF.width() < 1.0f) {
            // The quad stays centred and keeps only the region's width, not its position. A
            // normalized width of 0.75 gives middleSpace 0.25, so x runs from -0.75 to 0.75, which
            // is 75% of the 2-unit clip-space width.
            float middleSpace = 1.0f - mRectF.width();
            // Create new vertices
            // 0 : LB
            vignetteAreaVertices[0] = -1.0f + middleSpace; // x
            vignetteAreaVertices[1] = -1.0f; // y

            // 1 : RB
            vignetteAreaVertices[2] = 1.0f - middleSpace; // x
            vignetteAreaVertices[3] = -1.0f; // y

            // 2 : LT
            vignetteAreaVertices[4] = -1.0f + middleSpace; // x
            vignetteAreaVertices[5] = 1.0f; // y

            // 3 : RT
            vignetteAreaVertices[6] = 1.0f - middleSpace; // x
            vignetteAreaVertices[7] = 1.0f; // y

        } else if (mRectF.height() < 1.0f) {
            // Reached only when the width fraction is at least 1. A height fraction of 0.8 gives y
            // from -0.8 to 0.8.
            float middleSpace = 1.0f - mRectF.height();
            // Create new vertices
            // 0 : LB
            vignetteAreaVertices[0] = -1.0f; // x
            vignetteAreaVertices[1] = -1.0f + middleSpace; // y

            // 1 : RB
            vignetteAreaVertices[2] = 1.0f; // x
            vignetteAreaVertices[3] = -1.0f + middleSpace; // y

            // 2 : LT
            vignetteAreaVertices[4] = -1.0f; // x
            vignetteAreaVertices[5] = 1.0f - middleSpace; // y

            // 3 : RT
            vignetteAreaVertices[6] = 1.0f; // x
            vignetteAreaVertices[7] = 1.0f - middleSpace; // y

        } else {
            // Create new vertices
            // 0 : LB
            vignetteAreaVertices[0] = -1.0f; // x
            vignetteAreaVertices[1] = -1.0f; // y

            // 1 : RB
            vignetteAreaVertices[2] = 1.0f; // x
            vignetteAreaVertices[3] = -1.0f; // y

            // 2 : LT
            vignetteAreaVertices[4] = -1.0f; // x
            vignetteAreaVertices[5] = 1.0f; // y

            // 3 : RT
            vignetteAreaVertices[6] = 1.0f; // x
            vignetteAreaVertices[7] = 1.0f; // y
        }
        // A new direct buffer in native byte order, as GLES20 client-side attribute arrays need.
        // Storing the region afterwards lets the next equal rect skip this rebuild.
        vignetteAreaVertexBuffer = ByteBuffer.allocateDirect(vignetteAreaVertices.length * 4).
                order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vignetteAreaVertexBuffer.put(vignetteAreaVertices)).position(0);
        mVignetteRegion.set(region);
    }
}
